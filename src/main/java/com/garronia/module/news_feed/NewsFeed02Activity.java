/*
 * Shows the news feed as an endlessly scrolling list, loading one page at a time with News.get for
 * currentPage. getData appends each page to the adapter and decides whether more pages exist,
 * while onScroll asks for the next page when the last row comes into view. loadingMore and
 * loadedAllData are shared between the two so that only one request runs at a time and loading
 * stops after the last page. Tapping a row opens the detail screen named by layout_code, passing
 * the item in the "news" extra.
 */
package com.garronia.module.news_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.NewsFeed1Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.News;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class NewsFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
	
	private ListView mListView ;
	
	private NewsFeed1Adapter mAdapter;
	
	private int currentPage = 0;
	
	/**
	 * Starts true so scroll callbacks during the first request cannot start a second one.
	 */
	private boolean loadingMore = true;
	
	private boolean loadedAllData = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_feed1);
		
		// The extras are read before the splash check, so this screen must always be started with
		// extras present.
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		
		if(forceStartSplashscreen){
			return;
		}
		
		mListView = (ListView) findViewById(R.id.listView);
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		
		mAdapter = new NewsFeed1Adapter(this);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            	News news = mAdapter.getItem(position);
    			
    			// The target class name is built from layout_code, e.g. "Detail01" gives
    			// com.garronia.module.news_feed.Detail01Activity.
    			Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.news_feed."+layout_code+"Activity");
    			i.putExtra("news", news);//send primary-content data
    			startActivity(i);
            }
        });
		
		setTitleApplication(layout_name);
		
		_outletObject();
		
		
    	getData();
	}
	
	@Override
	public void onDestroy(){
		if(mAdapter !=null) mAdapter.clearCache();
		super.onDestroy();
	}
	
    public void refresh(View v){
		getData();
	}
	
	private void getData(){
		loadingMore = true;
		
		// currentPage advances only after a full page arrives, so a refresh after an error asks
		// for the same page again and appends its results.
		News.get(this, currentPage, new News.OnResponseListener() {
			@Override
			public void onGetListener(List<News> aNews, ServerResponse error) {
				if(error == null){
					NewsFeed02Activity.this.normalState();
					
					// A short page marks the end of the feed; a full page moves to the next one.
					// Example: if PER_PAGE were 20, 20 items move currentPage from 0 to 1, while 7
					// items set loadedAllData.
					if(aNews.size() < MyApplication.PER_PAGE){
						loadedAllData = true;
					}
					else {
						loadedAllData = false;
						currentPage++;
					}
		        	
		        	mAdapter.addAllItems(aNews);
		        	
		        	loadingMore = false;
				}
				else {
					// On error loadingMore stays true, so scrolling does not retry; only refresh
					// calls getData again.
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) errorShopClose(error.detail);
					else serverFailedState(error.detail);
				}
			}
		});
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 5 and 10 visible gives 15. If the list holds 15 rows, the last
		// row is on screen and the next page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if(lastInScreen == 0) return;//No item
		
		if(loadedAllData) {
			return;
		}
		
		if(lastInScreen == totalItemCount && !loadingMore) {
			if(!networkFailed){
				getData();
			}
		}
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

}
