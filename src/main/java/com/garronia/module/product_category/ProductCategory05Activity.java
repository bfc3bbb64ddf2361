/*
 * Shows product categories in a one-column staggered grid, loading the categories named in the
 * intent's layout_param and the current cart when the activity starts. onCreate reads the layout
 * extras and, unless a splash restart is pending, sets up the grid through _outletObject, calls
 * refresh and fetches the cart into the static application fields that the cart badge reads.
 * refresh fills mCategories, which the inner adapter uses for every count, item and cell. Tapping
 * a cell opens the screen named by the first layout_code entry, passing the rest of the codes and
 * the tapped category.
 */
package com.garronia.module.product_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory05Activity extends AbstractActivity
{
	/**
	 * Filled only by the refresh callback; the adapter reads it directly.
	 */
	private List<ProductCategory> mCategories = new ArrayList<>();
	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	private String layout_param;
	/**
	 * Null when the shop has the cart disabled; onCreate and onResume both check for that.
	 */
	private CartView cartView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);
		// initialize intent parameter
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		// JSON text whose "category" member refresh splits on commas into category IDs.
		layout_param = getIntent().getExtras().getString("layout_param");
		
		if(!forceStartSplashscreen) {
			// Has to precede refresh, since the response callback notifies the adapter created
			// there.
			_outletObject();
			refresh(null);	
			
			if(myApplication.shop.enable_cart == 1) {
				cartView = new CartView(this);
				ViewGroup viewGroup = (ViewGroup)findViewById(R.id.rootLayout);
				viewGroup.addView(cartView);
			}
			
			// call cart api to update cart items
			Cart.get(this, false, new Cart.OnCartResponseListener() {
				@Override
				public void onEventListener(Cart cart, List<CartItem> items, List<ShippingMethod> shippings, ServerResponse error) {
					if (error == null) {
						// Static fields keep the fetched cart available outside this activity.
						MyApplication.cart = cart;
						MyApplication.cartItems = items;
						MyApplication.shippingChoices = shippings;
						// update cart badge
						if(MyApplication.cart != null && cartView != null) {
							cartView.updateBadge(MyApplication.cart.total_quantity);
						}
					} else {
						// Shop-closed errors get a dedicated screen; any other code falls back to
						// the general failure state.
						if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
							errorShopClose(error.detail);
						} else {
							serverFailedState(error.detail);
						}
					}
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!forceStartSplashscreen) {
			// Refreshes the cart view on every return to the front, provided the cart is enabled.
			if(cartView != null) {
				cartView.updateView();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		if(mAdapter != null) {
			mAdapter.clearCache();
		}
		super.onDestroy();
	}

	public void refresh(View v) {
		String[] ids;
		try {
			JSONObject jso = new JSONObject(layout_param);
			ids = jso.getString("category").split(",");
		} catch (JSONException ex) {
			// Unparsable layout_param gives an empty ID list, which is still sent to the server.
			ids = new String[]{};
			ex.printStackTrace();
		}
		
		// Each successful response clears mCategories before adding, so calling refresh again
		// replaces the list instead of appending to it.
		ProductCategory.getByIDs(this, ids, new ProductCategory.OnResponseListener() {
            @Override
            public void onGetListener(List<ProductCategory> aCategories, ServerResponse error) {
                // handle JSON response
                if (error == null) {
                    // hide progressbar
                	normalState();
                    // add new items to list
                    mCategories.clear();
                    mCategories.addAll(aCategories);
                    // notify data change
                    mAdapter.notifyDataSetChanged();
                } else {
                	if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					} else {
						serverFailedState(error.detail);
					}
                }
            }
        });
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		
		mAdapter = new SGVAdapter(this);
		mSGV = (StaggeredGridView) findViewById(R.id.grid);
		// A single column, so each cell spans the full grid width.
		mSGV.setColumnCount(1);
		mSGV.setAdapter(mAdapter);
		
		setTitleApplication(layout_name);
	}
	
	private final class SGVAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private Typeface tfBold;
		
		public SGVAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
			// Loaded once when the adapter is built and set on each label as its view is inflated.
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}

		@Override
		public int getCount() {
			return mCategories.size();
		}

		@Override
		public ProductCategory getItem(int position) {
			return mCategories.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View v, ViewGroup parent)
		{
			ViewHolder holder;
			
			// Size, span and progress-bar visibility are set only when a view is inflated;
			// recycled views keep them, which works because every cell here has the same shape.
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item, parent, false);
				// Height is the screen width divided by 1.5, e.g. 720 pixels on a 1080-pixel-wide
				// screen.
				float width = ScreenDeviceHelper.width(ProductCategory05Activity.this);
				v.getLayoutParams().height = (int) (width / 1.5f);
				
				final StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
				// A span of 1 fills the only column.
				lp.span = 1;
				
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(View.GONE);
				holder.lblItem.setTypeface(tfBold);
				v.setLayoutParams(lp);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
                        
            // Padding is applied on every bind, giving each cell 1 pixel on the left, top and
            // right.
            v.setPadding(1, 1, 1, 0);

			final ProductCategory category = getItem(position);
			
			// scaleType
			if(category.fit_image == 1) {
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			holder.lblItem.setText(category.name);
			
			if(category.image != null) {
				// Every cell uses the HD image, since each one is as wide as the screen.
				holder.imgItem.setImageUrl(category.image.hdURL, mImageLoader);
			} else {
				// Passing a null URL drops any request left from the view's previous category
				// before the placeholder is set.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The first code picks the next activity, e.g. "A,B" opens the class found for
					// "AActivity" with layout_code "B"; a lone code passes an empty string.
					String[] splitCodes = layout_code.split(",");
					String nextLayoutCode = "";
					int max = splitCodes.length;
					
					for (int i = 1; i < max; i++) {
						if (!nextLayoutCode.equals("")) nextLayoutCode += ",";
						String code = splitCodes[i];
						nextLayoutCode += code;
					}
					
					Intent i = new Intent().setClassName(v.getContext(), ApplicationInstance.getClassPackage(splitCodes[0]+"Activity"));
					i.putExtra("layout_code", nextLayoutCode);
					// Reads the category again through the adapter using the position captured at
					// bind time.
					i.putExtra("category", mAdapter.getItem(position));
					startActivity(i);
				}
			});
			
			return v;
		}
		
		public void clearCache() {}
		
		/**
		 * Caches the child views found at inflation so rebinding a recycled cell skips the
		 * lookups.
		 */
		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}
	}
}
