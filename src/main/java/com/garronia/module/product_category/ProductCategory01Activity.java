/*
 * Lists a chosen set of product categories in a grid and opens the next screen of a configured
 * chain when one is tapped. The category IDs come from the "category" entry of the layout_param
 * JSON. They are fetched in one request, and the result replaces the contents of the list the
 * adapter reads. layout_code holds a comma-separated chain of screen codes: the first picks the
 * activity to launch and the rest are handed on to it. When the shop enables the cart, a cart view
 * is added, and the fetched cart is stored in application-wide fields with its badge count
 * updated.
 */
package com.garronia.module.product_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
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

public class ProductCategory01Activity extends AbstractActivity {
	
	private GridView mGridView;
	/**
	 * Shared with the adapter, which reads this field on every call. The adapter's constructor
	 * replaces it with a new empty list, and refresh later fills whichever list the field then
	 * holds.
	 */
	private List<ProductCategory> mCategories;	
	private ProductCategoryAdapter mAdapter;
	private CartView cartView;
	
	private String layout_param;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_category_01);
		this.mCategories = new ArrayList<ProductCategory>();
		
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		layout_param = getIntent().getExtras().getString("layout_param");
		
		if(!forceStartSplashscreen){
			
			_outletObject();
	
			setTitleApplication(layout_name);
	        // Passing null is fine because refresh ignores its View argument.
	        refresh(null);
	        
	        // check again that shop do enable cart
			if (myApplication.shop.enable_cart == 1) {
				cartView = new CartView(this);
				ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
				viewGroup.addView(cartView);
			}
			
			// On success, the cart, its items and the shipping choices go into MyApplication's
			// static fields; a null cart leaves the badge unchanged.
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
			
			// Redraws the grid cells from the current list when the screen comes back.
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy(){
		if (mAdapter != null)
			mAdapter.clearCache();
		super.onDestroy();
	}

	/**
	 * Takes a View so it can also serve as a click handler. Example: a layout_param of
	 * {"category":"3,7"} gives the IDs ["3","7"]; invalid JSON or a missing key sends an empty
	 * array.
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
		mGridView = (GridView) findViewById(R.id.gridView);
		
		mAdapter = new ProductCategoryAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Example: a layout_code of "A,B,C" launches the class for "AActivity" and passes
				// "B,C" as its layout_code; a single code "A" passes an empty string.
				String[] listLayoutCode = layout_code.split(",");
				
				String layoutCode = "";
				for(int index = 1; index < listLayoutCode.length; index++){
					if(!layoutCode.equals(""))
						layoutCode += ",";
					layoutCode += listLayoutCode[index];
				}
				
				Intent i = new Intent().setClassName(view.getContext(),
						ApplicationInstance.getClassPackage(listLayoutCode[0] + "Activity"));
				
				i.putExtra("layout_code", layoutCode);
				// The tapped category travels as an extra, so ProductCategory must be Serializable
				// or Parcelable for putExtra to accept it.
				i.putExtra("category", mAdapter.getItem(position));

				startActivity(i);
			}
		});
		
		setTitleApplication(layout_name);
	}
	
	private class ProductCategoryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private Typeface tfBold;

		public ProductCategoryAdapter(Context ctx) {
			this.mInflater = LayoutInflater.from(ctx);
			mCategories = new ArrayList<ProductCategory>();
			
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item_grid, parent, false);
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				holder.lblItem.setTypeface(tfBold);
				
				// The image height comes from half the screen width minus 20, at a 3:2
				// width-to-height ratio. For a 720-pixel-wide screen: 720/2 = 360, minus 20 is
				// 340, and 340/1.5 truncates to 226. This sizing runs only when a cell is first
				// inflated; recycled cells keep their params.
				float width = ScreenDeviceHelper.width(ProductCategory01Activity.this) / 2.0f;
				width -= 20f;
				ViewGroup.LayoutParams param = holder.imgItem.getLayoutParams();
				param.height = (int) (width / 1.5f);
				holder.imgItem.setLayoutParams(param);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			ProductCategory item = getItem(position);
			
			// A fit_image of 1 shows the whole image inside the cell; any other value crops it to
			// fill.
			if (item.fit_image == 1)
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			else
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			holder.lblItem.setText(item.name);
			holder.lblItem.setTextColor(myApplication.contentTopicColor);
			holder.progressBar.setVisibility(View.GONE);
			if (item.image != null) {
				holder.imgItem.setImageUrl(item.image.mediumURL, mImageLoader);
			} else {
				// Clearing the URL first stops a load started for a recycled cell from later
				// replacing the placeholder.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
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
