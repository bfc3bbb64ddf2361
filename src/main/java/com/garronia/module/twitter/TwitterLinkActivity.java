/*
 * Lists every link attached to one post and opens the chosen link in WebsiteActivity. onCreate
 * takes the Twitter parcelable from the "tweet" extra, and TwitterLinkAdapter reads that post's
 * urls list directly for its count, items and row text. Each row shows display_url, and a tap
 * passes display_url as the page title and link as the address. Twitter02Activity opens this
 * screen only for posts with more than one link.
 */
package com.garronia.module.twitter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.model.TweetURL;
import com.garronia.model.Twitter;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

public class TwitterLinkActivity extends AbstractActivity {

	/**
	 * Set in onCreate before _outletObject creates the adapter, because the adapter reads its urls
	 * on every call.
	 */
	private Twitter mTweet;
	private TwitterLinkAdapter mAdapter;
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		// Same inherited flag as the other screens: when it is set, no tweet is read and no list
		// is built.
		if (!forceStartSplashscreen) {
			mTweet = (Twitter) getIntent().getExtras().getParcelable("tweet");
			_outletObject();
		}
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		setTitleApplication("Tweet's Links");
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new TwitterLinkAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setDivider(null);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
				// Rows map one to one onto the post's urls, so the position indexes that list
				// directly.
				TweetURL url = mAdapter.getItem(position);
				Intent intent = new Intent(row.getContext(), WebsiteActivity.class);
				intent.putExtra("layout_name", url.display_url);
				intent.putExtra("website_url", url.link);
				startActivity(intent);
			}
		});
	}
	
	private class TwitterLinkAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public TwitterLinkAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reads mTweet.urls on each call instead of keeping its own list.
			return mTweet.urls.size();
		}

		@Override
		public TweetURL getItem(int position) {
			return mTweet.urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder = null;
			// New rows get a fresh holder; recycled rows reuse the one stored in their tag.
			if (row == null) {
				row = mInflater.inflate(R.layout.cell_tweet_link, parent, false);
				holder = new ViewHolder();
				holder.lblDisplay = (TextView) row.findViewById(R.id.lblDisplay);
			}
			else 
				holder = (ViewHolder) row.getTag();
			row.setTag(holder);
			
			TweetURL url = getItem(position);
			holder.lblDisplay.setText(url.display_url);
			
			return row;
		}
	
		private class ViewHolder {
			TextView lblDisplay;
		}
	}
}
