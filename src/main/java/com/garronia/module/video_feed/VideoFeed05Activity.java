/*
 * Shows the items of one playlist from the launching intent as an evenly sized two-column
 * staggered grid. Cells alternate their left padding by position and show the HD image, or a
 * placeholder when the item has no image data. onCreate builds the playlistItems URL,
 * _outletObject wires the grid and scroll listener, and refresh fetches pages into the shared
 * videos list. nextPageToken and hasMore from each successful page control the next request, which
 * scrolling to the last item triggers. A tapped cell opens VideoFeedDetailActivity with its video.
 */
package com.garronia.module.video_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Playlist;
import com.garronia.model.ServerResponse;
import com.garronia.model.VideoFeed;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class VideoFeed05Activity extends AbstractActivity{

	
	
	
	/**
	 * Base request URL with no page token, built once in onCreate and requesting up to 20 items
	 * per page.
	 */
	private String urlString;
	private Playlist playlist;
	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	/**
	 * Accumulates all pages received. The adapter reads it directly after each
	 * notifyDataSetChanged.
	 */
	private List<VideoFeed> videos = new ArrayList<VideoFeed>();
	private boolean hasMore;
	/**
	 * The next page's token from the last successful response. When it is null or empty, refresh
	 * requests the first page.
	 */
	private String nextPageToken;
	/**
	 * Set when a request starts and cleared only on a successful response, so scrolling cannot
	 * start a second request meanwhile.
	 */
	private boolean loadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);

		
		// A missing playlist extra ends the activity at once.
		playlist = getIntent().getExtras().getParcelable("playlist");
		if (playlist == null) {
			finish();
		} else {
			urlString = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",playlist.id,myApplication.YOUTUBE_DEVELOPER_KEY);
			
			// While the splash screen is forced, no views are wired and no page is requested.
			if (!forceStartSplashscreen) {
				
				
				// This creates mAdapter, which refresh's callback notifies, so it has to come
				// first.
				_outletObject();
		        refresh(null);
				setTitleApplication(playlist.title);

			}
		}
	}

	public void back(View v) {
		
		finish();
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
            mAdapter.clearCache();
        }
		super.onDestroy();
	}

	/**
	 * With nextPageToken "abc" the request URL becomes urlString + "&pageToken=abc"; otherwise the
	 * base URL is used.
	 */
	public void refresh(View v) {
		
		loadingMore = true;
		String nextPage;
		if ((nextPageToken != null && !nextPageToken.equals("")))
			nextPage = urlString+ "&pageToken="+nextPageToken;
        else
        	nextPage = urlString;
		
		VideoFeed.get(this,nextPage, new  VideoFeed.OnResponseListener() {
			
			@Override
			public void onGetListener(List<VideoFeed> aVideos, boolean isHasMore,
					String rsNextPageToken, ServerResponse error) {
				
				// On success the page is appended and the paging state is stored. On error the
				// list is left unchanged and the error is shown either as a closed shop or as a
				// server failure, depending on its code.
				if (error == null) {
					normalState();
					videos.addAll(aVideos);
					mAdapter.notifyDataSetChanged();
					hasMore = isHasMore;
					nextPageToken = rsNextPageToken;
					loadingMore = false;
				}else {
					if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					}else {
						serverFailedState(error.detail);
					}
				}
				
				
				
			}
		});
		
	}
	

	@Override
	protected void _outletObject() {
		super._outletObject();
		
		if (videos == null) videos = new ArrayList<VideoFeed>();

		mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);

		
		
		mAdapter = new SGVAdapter(this);
		mSGV = (StaggeredGridView)findViewById(R.id.grid);
		// Two columns of span-1 cells that all share the two-column height.
		mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(ViewGroup view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(ViewGroup view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 16 and 4 visible makes 20. If the total is also 20, the
				// next page loads while hasMore is true and neither a request nor a network
				// failure is pending. A sum of 0 never loads.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen != 0) && hasMore
						&& (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
					refresh(null);
				}
				
			}
		});

	}
	

	/**
	 * Adapter over the activity's videos list, with a single view type for all cells.
	 */
	private final class SGVAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoader imageLoader;
		private Typeface tfBold;

		public SGVAdapter(Context ctx) {
			imageLoader = MyApplication.getInstance().getImageLoader();
			mInflater = LayoutInflater.from(ctx);
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}

		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public VideoFeed getItem(int position) {
			return videos.get(position);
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
				v = mInflater.inflate(R.layout.element_item, parent, false);

				// Height and span are set only when a cell is inflated, which works because every
				// position uses the same values.
				v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_2column_height);
				StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
				lp.span = 1;
				v.setLayoutParams(lp);
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView)v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(View.GONE);
				
				holder.lblItem.setTypeface(tfBold);
				
				v.setTag(holder);
				
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			
			
			// Even positions get 1px left padding and odd ones none. For example, positions 0 and
			// 2 get (1,1,1,0), while 1 and 3 get (0,1,1,0).
			if (position % 2 == 0)v.setPadding(1, 1, 1, 0);
			else v.setPadding(0, 1, 1, 0);
			
			
			
			final VideoFeed video = getItem(position);
			holder.lblItem.setText(video.title);
			
			// Items without image data fall back to the bundled placeholder drawable.
			if (video.image != null) holder.imgItem.setImageUrl(video.image.hdURL, imageLoader);
			else holder.imgItem.setImageResource(R.drawable.noimage_3column);
			
			// Rebinding replaces the listener, so a recycled cell opens the video it now shows.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					VideoFeed video = mAdapter.getItem(position);
					Intent i = new Intent(VideoFeed05Activity.this,VideoFeedDetailActivity.class);
					i.putExtra("video", video);
					startActivity(i);
				}
			});
			
			return v;
		}

		/**
		 * Keeps the cell's views in its tag so rebinding a recycled cell needs no lookups.
		 */
		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}
		
		public void clearCache() {
        }
	}


	

}
