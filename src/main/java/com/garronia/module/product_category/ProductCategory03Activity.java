/*
 * Shows a chosen set of product categories in a three-column staggered grid. The first category is
 * a full-width highlight and the rest fill single columns. Category IDs come from the "category"
 * entry of layout_param and are fetched in one request that replaces the adapter's list. A tap on
 * a cell launches the activity named by the first code of the comma-separated layout_code, handing
 * it the remaining codes plus the tapped category. When the shop enables the cart, a cart view is
 * added, and the fetched cart is stored in application-wide fields with its badge updated.
 */
package com.garronia.module.product_category;

import android.annotation.SuppressLint;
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

@SuppressLint("NewApi")
public class ProductCategory03Activity extends AbstractActivity {
	
	private StaggeredGridView mSGV;
	/**
	 * The adapter reads this through the enclosing instance on every call, so what refresh clears
	 * and adds is what the grid shows after notifyDataSetChanged.
	 */
	private List<ProductCategory> mCategories;	
	private SGVAdapter mAdapter;
	private CartView cartView;
	
	private String layout_param;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);
		
		this.mCategories = new ArrayList<ProductCategory>();
		
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		layout_param = getIntent().getExtras().getString("layout_param");
		
		if(!forceStartSplashscreen){
			
			_outletObject();

	        // The title is already set inside _outletObject, which runs before this first request.
	        refresh(null);
	        
	        // check again that shop do enable cart
			if (myApplication.shop.enable_cart == 1) {
				cartView = new CartView(this);
				ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
				viewGroup.addView(cartView);
			}
			
			// Failures here use the same shop-closed versus server-failed split as the category
			// request.
			Cart.get(this, false, new Cart.OnCartResponseListener() {

				@Override
				public void onEventListener(Cart cart, List<CartItem> items, List<ShippingMethod> shippings,
						ServerResponse response) {
					if (response == null) {
						//update
						MyApplication.cart = cart;
						MyApplication.cartItems = items;
						MyApplication.shippingChoices = shippings;
						if (MyApplication.cart != null && cartView != null)
							cartView.updateBadge(MyApplication.cart.total_quantity);
					} else {
						if (response.code.equals(myApplication.SHOP_CLOSE_CODE)) {
							errorShopClose(response.detail);
						} else {
							serverFailedState(response.detail);
						}
					}
				}
			});
		}
	}	

	@Override
	public void onResume(){
		super.onResume();
		if(!forceStartSplashscreen){
			if(cartView != null)
				cartView.updateView();
		}
		
	}
	
	@Override
	public void onDestroy(){
		if (mAdapter != null)
			mAdapter.clearCache();
		super.onDestroy();
	}

	/**
	 * Example: {"category":"2,5,9"} requests the IDs "2", "5" and "9"; bad JSON or a missing key
	 * requests an empty array.
	 */
	public void refresh(View view){
		
		String[] categories_id;
		try {
			JSONObject json = new JSONObject(layout_param);
			categories_id = json.getString("category").split(",");
		} catch (JSONException e1) {
			categories_id = new String[]{};
			e1.printStackTrace();
		}
		
		ProductCategory.getByIDs(this, categories_id, new ProductCategory.OnResponseListener() {
			
			@Override
			public void onGetListener(List<ProductCategory> aCategories,
					ServerResponse er) {
				
				if (er == null) {
					normalState();
					mCategories.clear();
					mCategories.addAll(aCategories);
					mAdapter.notifyDataSetChanged();
				} else {
					if (er.code.equals(myApplication.SHOP_CLOSE_CODE)) { // shop close
						errorShopClose(er.detail);
					} else {
						serverFailedState(er.detail);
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
        // Three columns match the span of 3 given to the first cell, so that cell covers the full
        // width.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
		
		setTitleApplication(layout_name);
	}
	
	private final class SGVAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private Typeface tfBold;
		
		public SGVAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}

		@Override
		public int getItemViewType(int position) {
	        // The highlight cell gets its own view type, so a full-width cell is never recycled
	        // into a one-column slot or the reverse. getViewTypeCount must stay at 2 to match
	        // these two values.
	        return position == 0 ? 0 : 1;	
	    }

		@Override
		public int getViewTypeCount() {
            return 2;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
			ViewHolder holder;
			
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item, parent, false);
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				// The progress bar is hidden once, at inflation; reused cells keep that state.
				holder.progressBar.setVisibility(View.GONE);
				holder.lblItem.setTypeface(tfBold);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			StaggeredGridView.LayoutParams lp;
	        // The height is set on the existing params, which are then copied into new
	        // StaggeredGridView params so a span can be set. The highlight uses
	        // item_highlight_height and spans 3; the others use item_3column_height and span 1.
	        switch (position) {
		        case 0:
		        	v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
		            lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
		    		lp.span = 3;
		            break;
		        default:
		        	v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_3column_height);
		            lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
		    		lp.span = 1;
		    		break;
	        }
	        
	        v.setLayoutParams(lp);
	        
	        // After the highlight, padding repeats every three positions. Positions 1, 4 and 7 get
	        // right padding 0; positions 2, 5 and 8 keep both sides; positions 3, 6 and 9 get left
	        // padding 0. Bottom padding is 0 in every branch.
	        if (position == 0)
	        	v.setPadding(1, 1, 1, 0);
	        else if ((position % 3) == 1)
	        	v.setPadding(1, 1, 0, 0);
	        else if ((position % 3) == 2)
	        	v.setPadding(1, 1, 1, 0);
	        else if ((position % 3) == 0)
	        	v.setPadding(0, 1, 1, 0);
			
			ProductCategory item = getItem(position);
			
			if (item.fit_image == 1)
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			else
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.lblItem.setText(item.name);
			
			if (item.image != null) {
				// The highlight spans all three columns, so it loads the HD image; the others use
				// the medium size.
				if (position == 0)
					holder.imgItem.setImageUrl(item.image.hdURL, mImageLoader);
				else
					holder.imgItem.setImageUrl(item.image.mediumURL, mImageLoader);
			} else {
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
			// A new listener is attached on each bind so it captures this position, replacing
			// whatever listener a recycled view carried.
			v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View pView) {

						// Example: "A,B,C" starts the class for "AActivity" with layout_code
						// "B,C"; a lone "A" passes an empty string.
						String[] listLayoutCode = layout_code.split(",");
						
						String layoutCode = "";
						for(int index = 1; index < listLayoutCode.length; index++){
							if(!layoutCode.equals(""))
								layoutCode += ",";
							layoutCode += listLayoutCode[index];
						}
						
						Intent i = new Intent().setClassName(pView.getContext(),
								ApplicationInstance.getClassPackage(listLayoutCode[0] + "Activity"));

						i.putExtra("layout_code", layoutCode);
						i.putExtra("category", mAdapter.getItem(position));
						
						ProductCategory03Activity.this.startActivity(i);
					}
					
			});
			
			return v;
		}
		
		public void clearCache() {
			
		}

		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}
	}

}
