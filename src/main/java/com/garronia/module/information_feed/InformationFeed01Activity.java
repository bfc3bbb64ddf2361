/*
 * Lists the information items of one category page by page and opens a tapped item in a detail
 * activity. The category arrives as a parcel or is built from the "category" field of the
 * "layout_param" JSON. _outletObject then builds the adapter for it, and getData requests page
 * currentPage. Each successful response is appended to the adapter and either advances currentPage
 * or, on a short page, sets loadedAllData. onScroll calls getData again once the last row is
 * visible, with loadingMore blocking overlapping requests.
 */
package com.garronia.module.information_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.InformationFeed1Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationFeed01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private ListView mListView;
    private InformationFeed1Adapter mAdapter;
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
        
        Bundle data = this.getIntent().getExtras();
        // Read before the splash check; it names the detail activity opened on item click.
        layout_code = data.getString("layout_code");
        
        if(forceStartSplashscreen == false){
        	mCategory = data.getParcelable("category");
        	if (mCategory == null) {
        		setTitleApplication(data.getString("layout_name"));
				
				// extract information category from layout params
				String param = data.getString("layout_param");
				mCategory = new InformationCategory();
				JSONObject json_object;
				try {
					json_object = new JSONObject(param);
					String cat = json_object.getString("category");
					// The ID arrives as a string, e.g. "7" gives id 7; on a JSONException the new
					// category keeps the id it was created with.
					mCategory.id = Integer.parseInt(cat);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        	else{
        		setTitleApplication(mCategory.name);
        	}

        	// Must follow category resolution, since the adapter is built with mCategory, and
        	// precede getData, whose callback appends to mAdapter.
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
		// Set before the request so onScroll cannot start a second one; on error it stays true, so
		// only refresh asks again, for the same page.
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
							InformationFeed01Activity.this.normalState();

							// A page shorter than PER_PAGE is the last; a full page moves
							// currentPage on. If the final page is exactly full, one more request
							// returns fewer items and ends paging.
							if (aInformation.size() < MyApplication.PER_PAGE) {
								loadedAllData = true;
							} else {
								loadedAllData = false;
								currentPage++;
							}
							
							mAdapter.addAllItems(aInformation);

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
		
		mAdapter = new InformationFeed1Adapter(this, mCategory);
    	mListView.setAdapter(mAdapter);
    	mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Information information = mAdapter.getItem(position);
				
				// Builds the target from layout_code, e.g. "InformationDetail01" gives
				// com.garronia.module.information_feed.InformationDetail01Activity, which reads
				// the "information" extra.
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
		// Example: first 15, visible 5, total 20 gives 20 == 20, so the next page loads;
		// lastInScreen != 0 keeps an empty list from matching a total of 0.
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
