/*
 * Lists the information items of one category in pages using InformationFeed2Adapter, and opens a
 * tapped item in the detail activity named by layout_code. onCreate resolves the category from a
 * parcel or from the "category" field of "layout_param", binds the list and adapter, then requests
 * the first page. Each response appends items and either advances currentPage or marks
 * loadedAllData. Scrolling to the last row triggers the next request. loadingMore, set when a
 * request starts and cleared only on success, keeps at most one request in flight.
 */
package com.garronia.module.information_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.InformationFeed2Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;
    private InformationFeed2Adapter mAdapter;
    private InformationCategory mCategory;
    
	// data management
	private int currentPage = 0;
	
	// query initialize
	private boolean loadingMore = true;
	
	// when loadedAllData is true, there will be no loadMoreData again!!
	private boolean loadedAllData = false;

	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        if(forceStartSplashscreen == false){
        	 Bundle data = this.getIntent().getExtras();
             mCategory = data.getParcelable("category");
             // Read only when not redirected to the splash screen; the item click handler uses it
             // to build the detail class name.
             layout_code = data.getString("layout_code");
             if(mCategory == null){
        		 setTitleApplication(data.getString("layout_name"));
         		
         		// extract information category from layout params
         		String param = data.getString("layout_param");
         		mCategory = new InformationCategory();
         		JSONObject json_object;
         		try {
         			json_object = new JSONObject(param);
         			String cat = json_object.getString("category");
         			// The category ID comes as a string, e.g. "12" gives id 12; a JSONException
         			// leaves the id as the new category was created.
         			mCategory.id = Integer.parseInt(cat);
         			
         		} catch (JSONException e) {
         			e.printStackTrace();
         		}
         	}
        	else{
        		setTitleApplication(mCategory.name);
        	}

        	// Order matters: the adapter needs the resolved mCategory, and getData's callback
        	// writes into that adapter.
        	_outletObject();
            getData();
        }
    }

    @Override
    public void onDestroy()
    {
    	if (mAdapter!=null){
    		mAdapter.clearCache();
    	}
    	
        super.onDestroy();
    }
    
	public void refresh(View aView) {
		getData();
	}

	private void getData() {
		// Cleared only on success, so after an error scrolling stops loading and refresh retries
		// the same currentPage.
		loadingMore = true;

		Information.get(this, mCategory.id, currentPage,
				new Information.OnResponseListener() {
					@Override
					public void onGetListener(List<Information> aInformation,
							ServerResponse aError) {

						if (aError != null) {
							if (aError.code
									.equals(myApplication.SHOP_CLOSE_CODE)) {
								errorShopClose(aError.detail);
							} else {
								serverFailedState(aError.detail);
							}
						} else {
							// Normal OK
							InformationFeed02Activity.this.normalState();

							// Fewer than PER_PAGE items means the last page; a full page advances
							// currentPage, so an exactly full final page costs one extra request.
							if (aInformation.size() < MyApplication.PER_PAGE) {
								loadedAllData = true;
							} else {
								loadedAllData = false;
								currentPage++;
							}
							
							mAdapter.addAllItems(aInformation);

							// Released only after the items are added, so onScroll sees the new
							// total before it may fire again.
							loadingMore = false;
						}
					}

				});

	}	

	/**
     * Connect UI 
     */
	@Override
	protected void _outletObject() {
		super._outletObject();
		mListView = (ListView) findViewById(R.id.listView);
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		
		mAdapter = new InformationFeed2Adapter(this, mCategory);
    	mListView.setAdapter(mAdapter);
    	mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Information information = mAdapter.getItem(position);
				
				// E.g. layout_code "InformationDetail01" resolves to
				// com.garronia.module.information_feed.InformationDetail01Activity, which receives
				// the item under "information".
				Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.information_feed." + layout_code + "Activity");
				i.putExtra("information", information);
				startActivity(i);
			}
		});
				
    }


	/** load data while scroll */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first 30, visible 6, total 36 matches, so the next page loads; the non-zero
		// check stops an empty list with total 0 from triggering.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		if ((lastInScreen != 0) && (!loadedAllData)
				&& (lastInScreen == totalItemCount) && (loadingMore == false) && (!networkFailed)) {
			getData();
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
