/*
 * Shows the items of one playlist, taken from the launching intent, as a two-column staggered grid
 * whose first item spans both columns at a taller height. onCreate builds the playlistItems
 * request URL, wires the grid through _outletObject and fetches the first page with refresh. The
 * scroll listener calls refresh again once the last item is on screen. Each page is appended to
 * the shared videos list, and its hasMore and nextPageToken decide whether and how the next page
 * is requested. Tapping a cell opens VideoFeedDetailActivity with that video.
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

public class VideoFeed03Activity extends AbstractActivity{

	
	
	
	/**
	 * Base request URL with no page token, built once in onCreate and asking for up to 20 items
	 * per page.
	 */
	private String urlString;
	private Playlist playlist;
	private StaggeredGridView mSGV;
	private SGVAdapter mAdapter;
	/**
	 * Every page received is appended here. The adapter reads this list directly, so each change
	 * is followed by notifyDataSetChanged.
	 */
	private List<VideoFeed> videos = new ArrayList<VideoFeed>();
	private boolean hasMore;
	/**
	 * Token from the last successful response. When it is null or empty, the next refresh requests
	 * the first page again.
	 */
	private String nextPageToken;
	/**
	 * Blocks overlapping page requests. It is set by refresh and cleared only when a page arrives
	 * without error.
	 */
	private boolean loadingMore = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_multiple_column);

		
		// A missing playlist extra finishes the activity before any URL or view is built.
		playlist = getIntent().getExtras().getParcelable("playlist");
		if (playlist == null) {
			finish();
		} else {
			urlString = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",playlist.id,myApplication.YOUTUBE_DEVELOPER_KEY);
			
			// While the base class forces the splash screen, no views are wired and no request is
			// made here.
			if (!forceStartSplashscreen) {
				
				
				// This must run before refresh, because the response callback calls
				// notifyDataSetChanged on the adapter created here.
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
				
				// On success the new items are added after earlier pages and the paging state is
				// updated. On error the list and paging state stay as they were; a code equal to
				// SHOP_CLOSE_CODE goes to errorShopClose and any other code to serverFailedState.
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
		// Two columns, so span-1 cells sit side by side and the span-2 first cell covers the full
		// width.
		mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(ViewGroup view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(ViewGroup view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 14 and 6 visible gives lastInScreen 20. If totalItemCount
				// is also 20, the next page loads, provided hasMore is true and no request or
				// network failure is pending. A value of 0 is excluded so an empty grid does not
				// trigger a load.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen != 0) && hasMore
						&& (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
					refresh(null);
				}
				
			}
		});

	}
	

	/**
	 * Adapter over the activity's videos list. It keeps no copy, so getCount and getItem reflect
	 * the list at each call.
	 */
	private final class SGVAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private Typeface tfBold;

		/**
		 * Loads the bold typeface from assets once per adapter, so every inflated cell reuses it.
		 */
		public SGVAdapter(Context ctx) {
			mImageLoader = MyApplication.getInstance().getImageLoader();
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

		/**
		 * Position 0 is its own view type, so the full-width highlight cell is recycled apart from
		 * the regular cells.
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
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			final ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.element_item, parent, false);

				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
				holder.lblItem = (TextView)v.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
				// The cell layout's progress bar is hidden for every cell.
				holder.progressBar.setVisibility(View.GONE);
				
				holder.lblItem.setTypeface(tfBold);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			StaggeredGridView.LayoutParams lp ;
			
			// Height and span are reapplied on every bind. Position 0 gets the highlight height
			// with span 2, and every other position gets the two-column height with span 1. The
			// new LayoutParams are copied from the current ones, so the other settings carry over.
			switch (position) {
			case 0:
				v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
				lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
				lp.span = 2;
				break;

			default:
				v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_2column_height);
				lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
				lp.span = 1;
				break;
			}
			v.setLayoutParams(lp);
			// Positions 0 and odd positions get 1px left padding, and even positions after 0 get
			// none; top and right are 1px, bottom 0.
			if (position ==  0) {
				v.setPadding(1, 1, 1, 0);
			}else if(position % 2 == 1)v.setPadding(1, 1, 1, 0);
			else if(position % 2 == 0) v.setPadding(0, 1, 1, 0);
			
			
			
			
			final VideoFeed video = getItem(position);
			holder.lblItem.setText(video.title);
			// The highlight cell loads the hdURL image and the others load mediumURL, both through
			// the application's shared ImageLoader.
			if (position == 0) holder.imgItem.setImageUrl(video.image.hdURL, mImageLoader);
			else holder.imgItem.setImageUrl(video.image.mediumURL, mImageLoader);
			
			// A new listener is set on each bind, so a recycled cell opens the video at the
			// position it now shows.
			v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					VideoFeed video = mAdapter.getItem(position);
					Intent i = new Intent(VideoFeed03Activity.this,VideoFeedDetailActivity.class);
					i.putExtra("video", video);
					startActivity(i);
				}
			});
			
			return v;
		}

		/**
		 * Keeps the cell's child views in the view tag, so recycled cells skip findViewById.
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
