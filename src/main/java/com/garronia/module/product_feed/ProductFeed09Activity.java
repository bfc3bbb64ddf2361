/*
 * Shows one product category as a vertically scrolling list that loads more pages as the user
 * reaches the bottom, and opens a detail screen when a row is tapped. onCreate resolves the
 * category, wires the list through _outletObject, then calls getData, whose callback appends each
 * page to mProducts, the same list ProductAdapter reads. The loadingMore and loadedAllData flags,
 * shared by getData and onScroll, keep at most one page request in flight and stop requests after
 * a short page. An optional cart view is attached when the shop enables carts and refreshed on
 * every resume.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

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

public class ProductFeed09Activity extends AbstractActivity implements AbsListView.OnScrollListener{
	
	private CartView cartView;
	
	private ListView mListView;
	private ProductAdapter mAdapter;
	private int currentPage = 0;
	private List<Product> mProducts = new ArrayList<Product>();
	private ProductCategory mCategory;
	private boolean loadingMore = true;
	private boolean loadedAllData = false;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        
        // When forceStartSplashscreen is set, every setup step below is skipped, so cartView and
        // mAdapter stay null; onResume and onDestroy check for that.
        if(!forceStartSplashscreen) {
        	Bundle data = this.getIntent().getExtras();
            mCategory = data.getParcelable("category");
            layout_code = data.getString("layout_code");
            // With no category parcelable, the id comes from the "category" string in the
            // layout_param JSON, for example {"category":"12"} gives id 12; if the JSON fails to
            // parse, the id keeps the ProductCategory default.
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
            
            // Must run before getData, because the response callback calls
            // mAdapter.notifyDataSetChanged.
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
    	
    	// cartView is null when carts are disabled, so the update only runs for screens that
    	// attached one.
    	if(!forceStartSplashscreen && cartView != null) {
    		cartView.updateView();
    	}
    }
	
	@Override
	public void onDestroy() {
		// mAdapter is null if onCreate skipped setup.
		if(mAdapter != null) {
			mAdapter.clearCache();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Requests currentPage again, which is the manual retry after a failed load, since a failure
	 * leaves loadingMore true and scrolling will not fetch.
	 */
	public void refresh(View v) {
		getData();
	}
	
	private void getData() {
		
		// Set before the request so onScroll cannot start a second request for the same page while
		// this one is pending.
		loadingMore = true;
		
		Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {

			@Override
			public void onGetListener(List<Product> aProduct, ServerResponse error) {
				if(error == null) {
					normalState();
					// A page shorter than PER_PAGE marks the end and leaves currentPage unchanged;
					// a full page advances it, for example from 0 to 1, so the next call fetches
					// the following page.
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
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mListView = (ListView)findViewById(R.id.listView);
		mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
		
		mAdapter = new ProductAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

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

		// Position just past the last visible row, for example first 15 plus 5 visible gives 20;
		// equal to a total of 20 means the bottom is reached.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		
		// Zero happens before any rows exist, so no extra request fires on an empty list.
		if(lastInScreen != 0 && loadedAllData == false) {
			if((lastInScreen == totalItemCount) && (loadingMore == false) && networkFailed == false) {
				getData();	
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
	
	
	/**
	 * Rows are read straight from the activity's mProducts, so appending there plus
	 * notifyDataSetChanged is all that updating needs.
	 */
	private class ProductAdapter extends BaseAdapter {

		private Context mContext;
		private Typeface tfBold;
		private Typeface tfNormal;
		private LayoutInflater mInflater;

		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		private  class ViewHolder {
			public TextView lblName;
			public NetworkImageView imgItem;
			public TextView lblDetail;
			public ProgressBar progressBar;
		}
		
		public ProductAdapter(Context context) {
			
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			tfBold = Typeface
					.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
			tfNormal = Typeface
					.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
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
			// Every row reports 0; the click handler looks products up by position instead.
			return 0;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Recycled rows reuse their ViewHolder, so fonts and image height are set only when a
			// row is first inflated.
			View row = convertView;
			ViewHolder holder = null;

			if (row == null) {

				row = mInflater.inflate(R.layout.cell_list_layout, parent, false);
				
				holder = new ViewHolder();
				
				holder.lblName = (TextView) row.findViewById(R.id.lblName);
				holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
				holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
				holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
				
				holder.lblName.setTypeface(tfBold);
				holder.lblDetail.setTypeface(tfNormal);
				
				// Keep the image at a 3:2 aspect ratio
				ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
				// For example a width of 300 gives a height of 200.
				imageLayoutParam.height = (int)(( (float)imageLayoutParam.width / 1.5f ));
				holder.imgItem.setLayoutParams(imageLayoutParam);
				
			} else {

				holder = (ViewHolder) row.getTag();
			}
			Product item = mProducts.get(position);
			
			// fit_image of 1 shows the whole image letterboxed; any other value fills and crops.
			if(item.fit_image == 1) {
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
	    	}
	    	else {
	    		holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    	}
			
			holder.lblName.setText(item.name);
			
			int maxLength = 150;
			String detail = StringHelper.stripHTML(item.detail).replace("\n", " ");
			// Text of 150 or more characters is cut to its first 150 and gets "..." appended, so a
			// 200-character detail shows 153 characters.
			if(detail.length() >= maxLength){
				detail = String.format("%s...", detail.substring(0, maxLength));
			}
			holder.lblDetail.setText(detail);

			holder.lblName.setTextColor(myApplication.contentTopicColor);
			holder.lblDetail.setTextColor(myApplication.contentDetailColor);
			holder.progressBar.setVisibility(View.GONE);
			
			if(item.image != null){
				holder.imgItem.setImageUrl(item.image.mediumURL, mImageLoader);
			}
			else {
				// Clearing the URL first keeps a recycled row from loading its previous product's
				// image over the placeholder.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}

			// Tagging on every bind keeps the holder attached to new and recycled rows alike.
			row.setTag(holder);
			
			return row;
		}
		
		public void clearCache() {
			
		}

	}
}
