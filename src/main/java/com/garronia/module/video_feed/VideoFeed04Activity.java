/*
 * Shows the items of one playlist from the launching intent as a single-column staggered grid of
 * tall cells. Each cell shows the video's HD image, or a bundled placeholder when the item has no
 * image data. onCreate builds the playlistItems URL, wires the grid in _outletObject and loads the
 * first page through refresh. Scrolling to the last item requests the next page using the stored
 * nextPageToken. The loadingMore flag, set before a request and cleared on success, stops
 * overlapping requests. A tapped cell opens VideoFeedDetailActivity with its video.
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

public class VideoFeed04Activity extends AbstractActivity{

	
	
	
	/**
	 * Base request URL with no page token, asking for up to 20 items per page.
	 */
	private String urlString;
	private Playlist playlist;
	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	/**
	 * Holds every page received so far, in arrival order. The adapter reads this list directly.
	 */
	private List<VideoFeed> videos = new ArrayList<VideoFeed>();
	private boolean hasMore;
	/**
	 * Token of the next page from the last successful response. Null or empty means the base URL
	 * is requested.
	 */
	private String nextPageToken;
	/**
	 * True from the start of a request until a page arrives without error.
	 */
	private boolean loadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);

		// Without a playlist extra the activity finishes and nothing else is set up.
		playlist = getIntent().getExtras().getParcelable("playlist");
		if (playlist == null) {
			finish();
		} else {
			urlString = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",playlist.id,myApplication.YOUTUBE_DEVELOPER_KEY);
			

			// When the base class forces the splash screen, the views, the first request and the
			// title are all skipped.
			if (!forceStartSplashscreen) {
				
				
				// The adapter must exist before refresh, since its callback notifies mAdapter.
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
				
				// On success new items are appended rather than replacing earlier ones. On error
				// nothing changes, and the SHOP_CLOSE_CODE case is shown apart from other server
				// failures.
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
		// One column, so every span-1 cell fills the width.
		mSGV.setColumnCount(1);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(ViewGroup view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(ViewGroup view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 8 and 12 visible gives lastInScreen 20, which equals a
				// total of 20, so the next page loads if hasMore is true and no request or network
				// failure is pending. A sum of 0 is ignored.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen != 0) && hasMore
						&& (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
					refresh(null);
				}
				
			}
		});

	}
	

	/**
	 * Adapter bound to the activity's videos list, with each cell holding a title and one image.
	 */
	private final class SGVAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private Typeface tfBold;

		public SGVAdapter(Context ctx) {
			mImageLoader = MyApplication.getInstance().getImageLoader();
			mInflater = LayoutInflater.from(ctx);
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
		}

		/**
		 * Position 0 is reported as a separate view type, so its cell is never recycled for later
		 * positions or the reverse.
		 */
		@Override
		public int getItemViewType(int position) {
			
			return (position == 0) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			
			return 2;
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
			final ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item, parent, false);

				// Height and span are set only when a cell is inflated. Recycled cells keep them,
				// and every position uses the same highlight height with span 1.
				v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
				StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
				lp.span = 1;
				
				
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView)v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
				holder.progressBar.setVisibility(View.GONE);
				
				holder.lblItem.setTypeface(tfBold);
				v.setLayoutParams(lp);
				v.setTag(holder);
				
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			
			// Every cell gets the same padding: 1px left, top and right, and none at the bottom.
			v.setPadding(1, 1, 1, 0);
			
			
			final VideoFeed video = getItem(position);
			holder.lblItem.setText(video.title);
			// Items without image data show the bundled placeholder instead of a network image.
			if (video.image != null) holder.imgItem.setImageUrl(video.image.hdURL, mImageLoader);
			else holder.imgItem.setImageResource(R.drawable.noimage_3column);
			
			// The listener is replaced on each bind, so a recycled cell opens the video for its
			// current position.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					VideoFeed video = mAdapter.getItem(position);
					Intent i = new Intent(VideoFeed04Activity.this,VideoFeedDetailActivity.class);
					i.putExtra("video", video);
					startActivity(i);
				}
			});
			
			return v;
		}

		/**
		 * Keeps the cell's child views in the view tag so rebinding skips the lookups.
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
