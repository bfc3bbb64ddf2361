/*
 * Shows one product category as a two-column-style grid of image cards that pages in more products
 * while scrolling and opens a detail screen on tap. onCreate resolves the category from the
 * intent, builds the grid and adapter in _outletObject, then calls getData, whose callback appends
 * each page to mProducts, which the adapter reads. The loadingMore and loadedAllData flags, set by
 * getData and checked by onScroll, allow one pending request at a time and stop once a short page
 * arrives. A cart view is added only when the shop enables carts and is refreshed on resume.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeed10Activity extends AbstractActivity implements AbsListView.OnScrollListener{
	
	private CartView cartView;

	private GridView mGridView;
	private ProductFeed10Adapter mAdapter;
	private int currentPage = 0;
	private List<Product> mProducts = new ArrayList<Product>();
	private ProductCategory mCategory;
	private boolean loadingMore = true;
	private boolean loadedAllData = false;

	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);
        
        // Skipping setup here leaves cartView and mAdapter null, which onResume and onDestroy
        // guard against.
        if(!forceStartSplashscreen) {
        	Bundle data = this.getIntent().getExtras();
            mCategory = data.getParcelable("category");
            layout_code = data.getString("layout_code");
            
            // Without a category parcelable, the id is parsed from the "category" string of the
            // layout_param JSON; a JSON failure leaves the default id.
            if(mCategory == null) {
            	
            	setTitleApplication(data.getString("layout_name"));
            	String param = data.getString("layout_param");
            	mCategory =  new ProductCategory();
            	
            	try {
            		
					JSONObject dataObj = new JSONObject(param);
					String categoryParam = dataObj.getString("category");
					mCategory.id =  Integer.parseInt(categoryParam);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
            	
            } else {
            	setTitleApplication(mCategory.name);
            }
            
            // Has to precede getData because the callback uses mAdapter.
            _outletObject();
            
    		getData();
    		
    		if(myApplication.shop.enable_cart == 1) {
    			cartView = new CartView(this);
    			ViewGroup rootView = (ViewGroup)findViewById(R.id.rootLayout);
    			rootView.addView(cartView);
    		}
        }
    }
	
	@Override
    public void onResume() {
    	super.onResume();
    	
    	if(!forceStartSplashscreen && cartView != null) {
    		cartView.updateView();
    	}
    }
	
	@Override
	public void onDestroy() {
		if(mAdapter != null) {
			mAdapter.clearCache();
		}
		
		super.onDestroy();
	}
	
	private void getData() {
		
		// Blocks onScroll from issuing another request until this page's callback clears the flag.
		loadingMore = true;
		
		Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {

			@Override
			public void onGetListener(List<Product> aProduct, ServerResponse error) {
				if(error == null) {
					normalState();
					// Fewer than PER_PAGE items means no further pages; only a full page moves
					// currentPage forward.
					if(aProduct.size() < MyApplication.PER_PAGE) {
						loadedAllData = true;
					}
					else {
						loadedAllData = false;
						currentPage++;
					}
					
					mProducts.addAll(aProduct);
					mAdapter.notifyDataSetChanged();
					
					loadingMore = false;
				}
				else {
					// A shop-closed code gets its own screen; any other error goes to the failed
					// state, after which loadingMore stays true until refresh is used.
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					}
					else {
						serverFailedState(error.detail);
					}
				}
			}
		});
	}
	
	/**
	 * Retries the current page after a failure.
	 */
	public void refresh(View v) {
		getData();
	}
	
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
		
		mGridView = (GridView)findViewById(R.id.gridView);
        mAdapter = new ProductFeed10Adapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
				
				Product product = mAdapter.getItem(position);
				Intent i = new Intent()
				.setClassName(view.getContext(), "com.garronia.module.product_feed."+layout_code+"Activity");
				i.putExtra("product", product);
				startActivity(i);
			}
		});
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// For example first 10 plus 6 visible is 16, equal to a total of 16, so the last cell is
		// on screen and the next page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		
		if(lastInScreen != 0 && loadedAllData == false) {
			if((lastInScreen == totalItemCount) && (loadingMore == false) && networkFailed == false) {
				
				getData();	
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	private class ProductFeed10Adapter extends BaseAdapter {

		private Typeface tfBold;
		private LayoutInflater mInflater;
		
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}

		public ProductFeed10Adapter(Context ctx) {

			mInflater = LayoutInflater.from(ctx);
			// Replaces the activity's list before getData runs, so the adapter and the response
			// callback work on the same list instance.
			mProducts = new ArrayList<Product>();
			
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
		}
		
		@Override
		public int getCount() {
			return mProducts.size();
		}

		@Override
		public Product getItem(int position) {
			return mProducts.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All cells report id 0; clicks use the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {

				row = mInflater.inflate(R.layout.element_item_grid, parent, false);
				holder = new ViewHolder();
				
				holder.imgItem = (NetworkImageView)row.findViewById(R.id.imgItem);
				holder.lblItem = (TextView)row.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(View.GONE);
				holder.lblItem.setTypeface(tfBold);
				
				// Card width is half the screen minus 20, and the height keeps width to height at
				// 1.5, so a 1080-pixel screen gives 520 and a height of 346.
				float thumbSize = ((float)ScreenDeviceHelper.width(ProductFeed10Activity.this) / 2f) - 20.0f;
				
				ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
				imageLayoutParam.height = (int)( thumbSize / 1.5f );
				holder.imgItem.setLayoutParams(imageLayoutParam);
				
				// Tagged only when inflated, so recycled cells return the same holder below.
				row.setTag(holder);

			} else {

				holder = (ViewHolder) row.getTag();
			}
			
			Product product = getItem(position);
			
			// fit_image of 1 shows the whole image; otherwise it is cropped to fill.
			if(product.fit_image == 1) {
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	}
	    	else {
	    		holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	}
			
			holder.lblItem.setText(product.name);
			holder.lblItem.setTextColor(myApplication.contentTopicColor);

			if(product.image != null) {
				holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
			}
			else {
				// Clearing the URL stops a recycled cell from loading the earlier product's image
				// over the placeholder.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
			return row;
		}
		
		public void clearCache() {
			
		}

	}
}
