/*
 * Shows the news feed as a three-column staggered grid. The first item spans the full width as a
 * taller highlight, and the rest fill single cells. refresh serves both the first load and every
 * later page: it appends each page to mNewsList, which the inner adapter reads directly, and then
 * notifies it. The grid's scroll listener calls refresh when the last cell becomes visible,
 * guarded by loadingMore, loadedAllData and networkFailed. Tapping a cell opens the detail screen
 * named by layout_code with the item in the "news" extra.
 */
package com.garronia.module.news_feed;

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
import com.garronia.model.News;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsFeed03Activity extends AbstractActivity {
	
	private StaggeredGridView mSGV;

	private SGVAdapter mAdapter;
	
	/**
	 * Holds every page loaded so far; the adapter's count and items come straight from this list.
	 */
	private List<News> mNewsList = new ArrayList<News>();
	
	private int
		currentPage = 0;
	
	private boolean loadingMore = true;
	
	private boolean loadedAllData = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		if(forceStartSplashscreen){
			return;
		}
		
		_outletObject();
		
		// The first page is loaded through the same method that scrolling uses for later pages.
		refresh(null);
		
	}
	
	@Override
	public void onDestroy(){
		if(mAdapter !=null) mAdapter.clearCache();
		super.onDestroy();
	}
	
    public void refresh(View v){
		loadingMore = true;
		
		News.get(this, currentPage, new News.OnResponseListener() {
			@Override
			public void onGetListener(List<News> aNews, ServerResponse error) {
				if(error == null){
					NewsFeed03Activity.this.normalState();
					
					// A page shorter than PER_PAGE ends paging; a full one advances currentPage
					// for the next call. On error loadingMore stays true, which blocks further
					// scroll loads.
					if(aNews.size() < MyApplication.PER_PAGE){
						loadedAllData = true;
					}
					else {
						loadedAllData = false;
						currentPage++;
					}
		        	
		        	mNewsList.addAll(aNews);
		        	
		        	mAdapter.notifyDataSetChanged();
		        	
		        	loadingMore = false;
				}
				else {
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) errorShopClose(error.detail);
					else serverFailedState(error.detail);
				}
			}
		});
	}
    
	@Override
    protected void _outletObject() {
		super._outletObject();
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		
		mAdapter = new SGVAdapter(this);
		mSGV = (StaggeredGridView)findViewById(R.id.grid);
		// Three columns match the highlight's span of 3 in getView, so the first item fills a
		// whole row.
		mSGV.setColumnCount(3);
		mSGV.setAdapter(mAdapter);
		mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(ViewGroup view, int scrollState) {}

			@Override
			public void onScroll(ViewGroup parent, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Request the next page only when the last cell is on screen, no load is running,
				// more pages remain and the network has not failed.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if(lastInScreen == 0) return;//No item
				
				if(loadedAllData) {
					return;
				}
				
				if(lastInScreen == totalItemCount && !loadingMore) {
					if(!networkFailed){
						refresh(null);
					}
				}
			}
		});
		
		setTitleApplication(layout_name);
	}
	
    private final class SGVAdapter extends BaseAdapter {
    	/**
    	 * Images load through the application's shared Volley ImageLoader.
    	 */
    	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
    			
		private LayoutInflater mInflater;
		private Typeface tfBold;
		public SGVAdapter(Context ctx){
			mInflater = LayoutInflater.from(ctx);
			// The bold typeface is loaded from assets once per adapter and applied to each cell
			// only when it is first inflated.
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}
		
		//two view types: first item is the highlight, the rest are grid cells
		@Override
		public int getItemViewType(int position){
			
			return position == 0 ? 0:1;
		}
		@Override
		public int getViewTypeCount(){
			return 2;
		}

		@Override
		public int getCount() {
			return mNewsList.size();
		}

		@Override
		public News getItem(int position) {
			return mNewsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View v = convertView;
	        ViewHolder holder;
	        // Recycled views keep their ViewHolder in the tag, so the lookups run only for newly
	        // inflated cells.
	        if (v == null) {
	            v = mInflater.inflate(R.layout.element_item, parent, false);

	            holder = new ViewHolder();
	            holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
	            holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
	            holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
	            
	            holder.progressBar.setVisibility(View.GONE);
	            
	            holder.lblItem.setTypeface(tfBold);
	            
	            
	            v.setTag(holder);
	        } else {
	            holder = (ViewHolder) v.getTag();
	        }
	        
	        StaggeredGridView.LayoutParams lp;
	        switch(position){
	        case 0:
	        	// Height and span are set on every bind because a recycled view may have served
	        	// the other view type before. The highlight takes the taller dimension across 3
	        	// columns; the others take the cell height and 1 column.
	        	v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
	        	lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
	        	lp.span = 3;
	        	break;
	        default:
	        	v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_3column_height);
	        	lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
	        	lp.span = 1;
	        }
	        v.setLayoutParams(lp);
	        
	        
	        //margin
	        if (position == 0) {//row first
	        	// Padding leaves one-pixel gaps between cells: position % 3 is treated as the
	        	// column, so 1 (left) drops right padding, 0 (right) drops left padding, and 2
	        	// (middle) keeps both.
	        	v.setPadding(1, 1, 1, 0);
	        }
	        else if(position % 3 == 1){//position 1,4,7
	        	v.setPadding(1, 1, 0, 0);
	        }
	        else if(position % 3 == 2){//position 2,5,8
	        	v.setPadding(1, 1, 1, 0);
	        }
	        else if(position % 3 == 0){//position 3,6,9
	        	v.setPadding(0, 1, 1, 0);
	        }
	        
	        //Content
	        News news = getItem(position);
	        // A fit_image of 1 shows the whole picture letterboxed; any other value crops it to
	        // fill the cell.
	        if(news.fit_image == 1) {
	        	holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			else{
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
	        
	        holder.lblItem.setText(news.name);
	        
	        //รูปภาพ
	        if(news.image != null){
        		// The highlight loads the HD image and grid cells load the medium one.
        		if(position == 0) holder.imgItem.setImageUrl(news.image.hdURL, mImageLoader);
        		else holder.imgItem.setImageUrl(news.image.mediumURL, mImageLoader);
	        }
	        else {
	        	// Clearing the URL first stops a request left from a recycled cell from replacing
	        	// the placeholder.
	        	holder.imgItem.setImageUrl(null, mImageLoader);
	        	holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
	        
	        v.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The final position is captured per bind, so a recycled view always opens the
	            	// item it currently shows.
	            	News news = mAdapter.getItem(position);
	    			
	    			Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.news_feed."+layout_code+"Activity");
	    			i.putExtra("news", news);//send primary-content data
	    			startActivity(i);
	            }
	        });
	        
	        return v;
		}
		
		private class ViewHolder {
			NetworkImageView imgItem;
	        TextView lblItem;
	        ProgressBar progressBar;
	    }
		
		public void clearCache() {
		}
	}

}
