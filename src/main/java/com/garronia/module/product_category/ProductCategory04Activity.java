/*
 * Shows a two-column staggered grid of product categories whose IDs come from the launching
 * intent, with the first category stretched across both columns. onCreate reads the layout extras
 * and, unless a splash restart is pending, wires the grid in _outletObject, loads the categories
 * through refresh and fetches the cart into the application-wide cart fields. Loaded categories go
 * into mCategories, which the inner adapter reads for every count, item and cell. Tapping a cell
 * opens the activity named by the first entry of layout_code and passes on the remaining entries
 * plus the tapped category.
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

public class ProductCategory04Activity extends AbstractActivity
{
	/**
	 * Backing list shared with SGVAdapter; refresh replaces its contents and the adapter reads it
	 * directly for count, items and cells.
	 */
	private List<ProductCategory> mCategories = new ArrayList<>();
	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	private String layout_param;
	/**
	 * Stays null when the shop has the cart turned off, so every use checks for null first.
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
		// JSON text whose "category" member refresh reads as a comma-separated list of category
		// IDs.
		layout_param = getIntent().getExtras().getString("layout_param");
		
		// When a splash restart is forced, no views are wired and no requests are sent, and
		// onResume skips its cart update as well.
		if(!forceStartSplashscreen) {
			// Must run before refresh, because the category callback calls notifyDataSetChanged on
			// the adapter created here.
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
						// Stored in static application fields, so the cart is shared beyond this
						// activity.
						MyApplication.cart = cart;
						MyApplication.cartItems = items;
						MyApplication.shippingChoices = shippings;
						// update cart badge
						if(MyApplication.cart != null && cartView != null) {
							cartView.updateBadge(MyApplication.cart.total_quantity);
						}
					} else {
						// A shop-closed code gets its own handler; any other error shows the
						// generic server failure state.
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
			// Redraws the cart view each time the screen returns to the front; skipped when the
			// cart is disabled.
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

	/**
	 * The View argument is not used. A layout_param of {"category":"3,7,9"} yields the IDs "3",
	 * "7" and "9", which are sent to the server in one request.
	 */
	public void refresh(View v) {
		String[] ids;
		try {
			JSONObject jso = new JSONObject(layout_param);
			ids = jso.getString("category").split(",");
		} catch (JSONException ex) {
			// Bad or missing JSON falls back to an empty ID list, and the request below is still
			// sent with it.
			ids = new String[]{};
			ex.printStackTrace();
		}
		
		// Results replace the current list, so a second refresh call does not add the same
		// categories again.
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
		// Two columns: the first cell spans both and every later cell takes one, as set in
		// getView.
		mSGV.setColumnCount(2);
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
			// Font is loaded once per adapter and applied to each newly inflated label.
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
		public int getItemViewType(int position) {
			// Gives the full-width first cell its own view type, so the list recycles its view
			// separately from the half-width cells.
			return (position == 0) ? 0 : 1;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public View getView(final int position, View v, ViewGroup parent)
		{
			ViewHolder holder;
			float width = 0;
			
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item, parent, false);
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				holder.lblItem.setTypeface(tfBold);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			// Height is the expected cell width divided by 1.5: on a 1080-pixel-wide screen
			// position 0 gets 720, and every other cell gets 540 / 1.5 = 360.
			switch (position) {
				case 0:
					width = ScreenDeviceHelper.width(ProductCategory04Activity.this);
					v.getLayoutParams().height = (int) (width / 1.5f);
					
					// Copying into StaggeredGridView.LayoutParams makes span settable; 2 makes
					// this cell cover both columns.
					final StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
					lp.span = 2;
					v.setLayoutParams(lp);
				break;
					
				default:
					width = ScreenDeviceHelper.width(ProductCategory04Activity.this) / 2.0f;
					v.getLayoutParams().height = (int) (width / 1.5f);
					
					final StaggeredGridView.LayoutParams lp2 = new StaggeredGridView.LayoutParams(v.getLayoutParams());
					lp2.span = 1;
					v.setLayoutParams(lp2);
			}
			
			// Position 0 and odd positions get 1 pixel on the left, top and right; even positions
			// from 2 up get no left padding.
			if (position == 0) {
				v.setPadding(1, 1, 1, 0);
			} else if (position % 2 == 1) {
				v.setPadding(1, 1, 1, 0);
			} else if (position % 2 == 0) {
				v.setPadding(0, 1, 1, 0);
			}
            
			final ProductCategory category = getItem(position);
			
			// scaleType
			if(category.fit_image == 1) {
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			holder.lblItem.setText(category.name);
			holder.progressBar.setVisibility(View.GONE);
			
			// The wide first cell loads the HD image and every other cell the medium-size one.
			if(category.image != null) {
				if (position == 0) {
					holder.imgItem.setImageUrl(category.image.hdURL, mImageLoader);
				} else {
					holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
				}
			} else {
				// Clearing the URL first makes a recycled view drop its previous request before
				// the placeholder is shown.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// layout_code is a comma list of screen codes: for "A,B,C" this opens the
					// class found for "AActivity" and hands on "B,C"; with a single code the next
					// screen gets an empty string.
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
					// The category is looked up again through the adapter by the position captured
					// when the cell was bound.
					i.putExtra("category", mAdapter.getItem(position));
					startActivity(i);
				}
			});
			
			return v;
		}
		
		public void clearCache() {}
		
		/**
		 * Holds the child views looked up once at inflation and kept in the cell's tag.
		 */
		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}
	}
}
