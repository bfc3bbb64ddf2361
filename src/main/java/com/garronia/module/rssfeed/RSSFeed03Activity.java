package com.garronia.module.rssfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.th.nister.libraryproject.DateHelper;

import com.garronia.app.R;
import com.garronia.model.RssFeed;
import com.garronia.model.RssItem;
import com.garronia.model.ServerResponse;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nl.matshofman.saxrssreader.RssReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class RSSFeed03Activity extends AbstractActivity {
	public static final String TAG = "RSSFeed03Activity";
	
	private ListView mListView;
	private RSSFeedAdapter mAdapter;
	
	// network
	private GetFeedTask mGetFeedTask;
	/**
	 * Remains null if the "layout_param" JSON cannot be read or lacks a "url" key.
	 */
	private String feed_url;
	/**
	 * Filled by the background read; onPostExecute uses it only when no failure was flagged.
	 */
	private RssFeed mFeed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		
		// The Intent's extras are read without a null check, so they must be present.
		layout_name = getIntent().getExtras().getString("layout_name");
		
		// If the inherited forceStartSplashscreen flag is set, setup stops here and no feed is
		// requested.
		if(!forceStartSplashscreen){
			try {
				feed_url = new JSONObject(getIntent().getExtras().getString("layout_param")).getString("url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if(feed_url != null && !feed_url.contains("http://") && !feed_url.contains("https://"))
				feed_url = "http://" + feed_url;
			
			// Creates mAdapter, which onPostExecute fills, so it has to run before the first
			// refresh.
			_outletObject();
			refresh(null);
		}
	}
	
	/**
	 * v is not used; onCreate passes null.
	 */
	public void refresh(View v){
		_getFeed();
	}
	
	private void _getFeed(){
		// At most one task runs at a time; the field returns to null in onPostExecute and
		// onCancelled.
		if(mGetFeedTask == null){
			mGetFeedTask = new GetFeedTask();
			mGetFeedTask.execute();
		}
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication(layout_name);
		
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		mListView = (ListView) findViewById(R.id.listView);
		mListView.setDivider(null);
		mAdapter = new RSSFeedAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends the entry's link as website_url and its title as layout_name to
				// WebsiteActivity.
				RssItem item = mAdapter.getItem(position);
				Intent i = new Intent(view.getContext(), WebsiteActivity.class);
				i.putExtra("website_url", item.getLink());
				i.putExtra("layout_name", item.getTitle());
				startActivity(i);
			}
		});
	}
	
	@Override
	public void onDestroy() {
		// After cancel(true), AsyncTask calls onCancelled in place of onPostExecute, so no items
		// reach the list once the screen is destroyed.
		if(mGetFeedTask != null){
			mGetFeedTask.cancel(true);
			mGetFeedTask = null;
		}
		
		super.onDestroy();
	}
	
	private class GetFeedTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL url = new URL(feed_url);
				mFeed = RssReader.read(url);
			} catch (MalformedURLException e) {
				serverError = true;
				serverResponse = new ServerResponse("RSS Feed URL invalid format");
				e.printStackTrace();
			} catch (SAXException e) {
				serverError = true;
				serverResponse = new ServerResponse("Can not read rss feed from url");
				e.printStackTrace();
			} catch (IOException e) {
				networkFailed = true;
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onCancelled() {
			mGetFeedTask = null;
			showProgress(false);
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(final Void v) {
			// Released before branching so that a later refresh can always start.
			mGetFeedTask = null;
			showProgress(false);
			
			// failed
			if (networkFailed) {
				networkFailedState();
			}else if(serverError){
				// A shop-close code is routed to its own handler and returns without resetting the
				// flags below.
				if(serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE)){
					errorShopClose(serverResponse.detail);
					return;
				}
				serverFailedState(serverResponse.detail);
			}else{
				// Adds to what is already listed, so each successful refresh appends the feed's
				// entries again.
				mAdapter.addItems(mFeed.getRssItems());
			}
			
			// Clears one load's failure so the next load does not report it.
			networkFailed = false;
			serverError = false;
			serverResponse = null;
			super.onPostExecute(v);
		}
		
		@Override
		protected void onPreExecute() {
			showProgress(true);
			super.onPreExecute();
		}
	}
	
	/**
	 * Backs the list with feed entries and builds each row from cell_rss_feed03, caching the row's
	 * three labels in a ViewHolder kept as the view's tag.
	 */
	private class RSSFeedAdapter extends BaseAdapter {
		private List<RssItem> mItems;
		private LayoutInflater mInflater;
		private Typeface tfBold;
		private Typeface tfNormal;
		
		public RSSFeedAdapter(Context c){
			mInflater = LayoutInflater.from(c);
			mItems = new ArrayList<RssItem>();
			// Both faces are loaded once here and shared by all rows.
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
			tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public RssItem getItem(int index) {
			return mItems.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int index, View v, ViewGroup vg) {
			ViewHolder holder;
			
			// New rows are inflated, looked up and given fonts once; recycled rows reuse the
			// holder saved in their tag.
			if(v == null){
				v = mInflater.inflate(R.layout.cell_rss_feed03, vg, false);
				holder = new ViewHolder();
				holder.lblTitle = (TextView) v.findViewById(R.id.lblTitle);
				holder.lblDate = (TextView) v.findViewById(R.id.lblDate);
				holder.lblDesc = (TextView) v.findViewById(R.id.lblDescription);
				
				holder.lblTitle.setTypeface(tfBold);
				holder.lblDesc.setTypeface(tfNormal);
				holder.lblDate.setTypeface(tfNormal);
			}else{
				holder = (ViewHolder) v.getTag();
			}
			
			RssItem item = mItems.get(index);
			holder.lblTitle.setText(item.getTitle());
			holder.lblDesc.setText(item.getDescription());
			// Both branches set visibility, since a recycled row may carry a hidden date from an
			// earlier entry.
			if(item.getPubDate() == null)
				holder.lblDate.setVisibility(View.GONE);
			else{
				holder.lblDate.setVisibility(View.VISIBLE);
				holder.lblDate.setText(DateHelper.getTimeAsStringAgo(item.getPubDate()));
			}
			
			// Saving the holder lets the recycled-row branch above retrieve it later.
			v.setTag(holder);
			
			return v;
		}
		
		/**
		 * The list object passed in becomes the backing list itself.
		 */
		public void setItems(List<RssItem> i){
			mItems = i;
			notifyDataSetChanged();
		}
		
		public void addItem(RssItem r){
			if(mItems == null)
				mItems = new ArrayList<RssItem>();
			mItems.add(r);
			notifyDataSetChanged();
		}
		
		/**
		 * With no list held, the passed list is used directly; otherwise its entries are added
		 * after the current ones.
		 */
		public void addItems(List<RssItem> r){
			if(mItems == null)
				mItems = r;
			else
				mItems.addAll(r);
			notifyDataSetChanged();
		}
		
		private class ViewHolder{
			public TextView lblTitle, lblDate, lblDesc;
		}
	}
}
