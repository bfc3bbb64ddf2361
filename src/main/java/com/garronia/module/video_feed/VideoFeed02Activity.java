/*
 * Shows the items of one playlist, passed as the parcelable extra "playlist", in a three-column
 * staggered grid whose first cell spans the full width, and loads further pages as the user
 * scrolls. onCreate builds the base request URL from the playlist id and the application's
 * developer key. refresh appends the stored page token when there is one and asks VideoFeed.get
 * for that page. Each successful page is appended to videos and updates hasMore and nextPageToken,
 * which the scroll listener checks before it requests the next page. Tapping a cell opens
 * VideoFeedDetailActivity with that item.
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

public class VideoFeed02Activity extends AbstractActivity {

    private List<VideoFeed> videos = new ArrayList<VideoFeed>();
    private StaggeredGridView mSGV;
    private SGVAdapter mAdapter;
    private Playlist playlist;

    /**
     * Paging state: hasMore and nextPageToken come from the last successful response. loadingMore
     * is true while a request is outstanding, so scroll events don't start a second one.
     */
    private boolean hasMore;
    private String nextPageToken;
    private boolean loadingMore = false;

    private String urlString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        playlist = getIntent().getExtras().getParcelable("playlist");
        // Without a playlist the activity closes at once and no request is built.
        if(playlist == null){
            finish();
        }else {
            // Requests playlist items from the YouTube Data API, up to 20 per page; refresh adds
            // the page token later.
            urlString = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20",
                    playlist.id, myApplication.YOUTUBE_DEVELOPER_KEY);
            if(!forceStartSplashscreen){
                _outletObject();
                // refresh needs mAdapter, so _outletObject must run first.
                refresh(null);
                setTitleApplication(playlist.title);
            }
        }
    }

    public void back(View v){
        finish();
    }

    @Override
    public void onDestroy() {
        // mAdapter is null when onCreate finished early or skipped _outletObject.
        if(mAdapter != null){
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Never clears videos. The first call, with no token, fetches the first page, and each later
     * call, whether from the scroll listener or a View-bound handler, fetches the page after the
     * last one loaded. Only a successful response clears loadingMore, so after a failure the
     * scroll listener requests no further pages.
     */
    public void refresh(View v){
        loadingMore = true;
        String nextPage;
        // A null or empty token means the base URL is used unchanged, which requests the first
        // page.
        if(nextPageToken != null && !nextPageToken.equals("")){
            nextPage = urlString + "&pageToken=" + nextPageToken;
        }else {
            nextPage = urlString;
        }
        VideoFeed.get(VideoFeed02Activity.this, nextPage, new VideoFeed.OnResponseListener() {
            @Override
            public void onGetListener(List<VideoFeed> aVideos, boolean isHasMore, String rsNextPageToken, ServerResponse error) {
                if (error == null) {
                    normalState();
                    videos.addAll(aVideos);
                    mAdapter.notifyDataSetChanged();
                    hasMore = isHasMore;
                    nextPageToken = rsNextPageToken;
                    loadingMore = false;
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    errorShopClose(error.detail);
                } else {
                    serverFailedState(error.detail);
                }
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        if (videos == null) {
            videos = new ArrayList<>();
        }

        // Fills the inherited mNetworkFailedLayout field from this screen's layout.
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Three columns match the header span of 3 and the position % 3 padding pattern in
        // getView.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {

            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last visible cell is the last item. With 21 items,
                // 15 as the first visible and 6 visible, 21 == 21, so a request starts if hasMore
                // is true, none is pending and the inherited networkFailed flag is clear. A
                // lastInScreen of 0, when nothing is laid out, never triggers a load.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen != 0) && (hasMore) && (lastInScreen == totalItemCount) && (!loadingMore) && (!networkFailed)) {
                    refresh(null);
                }
            }
        });

    }
    private final class SGVAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;


        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // Created once per adapter and applied to each newly inflated cell's label.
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
        public int getItemViewType(int position) {
            int type;
            switch (position){
                case 0:
                    type = 0;
                    break;
                default:
                    type = 1;
                    break;
            }
            return type;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;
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

            // Height and span are reset on every bind. Position 0 gets the highlight height and
            // spans all 3 columns; every other position gets the 3-column height and one column.
            StaggeredGridView.LayoutParams lp;
            switch (position) {
                case 0:
                    v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_highlight_height);
                    lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                    lp.span = 3;
                    break;
                default:
                    v.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_3column_height);
                    lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                    lp.span = 1;
                    break;
            }
            v.setLayoutParams(lp);
            // The padding forms 1 px gutters and assumes that, after the header, positions 1, 2
            // and 3 make up a row. A position % 3 of 1 is a left cell with no right padding, 2 is
            // a middle cell padded on both sides, and 0 is a right cell with no left padding.
            // Position 4 starts the next row because 4 % 3 = 1.
            if(position == 0){
                v.setPadding(1,1,1,0);
            }else {
                if(position % 3 == 1){
                    v.setPadding(1,1,0,0);
                }else if(position % 3 == 2){
                    v.setPadding(1,1,1,0);
                }else if(position % 3 == 0){
                    v.setPadding(0, 1, 1, 0);
                }
            }

            VideoFeed video = getItem(position);
            holder.lblItem.setText(video.title);

            // The header loads the HD image URL and other cells the medium one. Without an image,
            // the placeholder also overwrites any image a recycled cell still showed.
            if (video.image != null) {
                switch (position) {
                    case 0:
                        holder.imgItem.setImageUrl(video.image.hdURL, mImageLoader);
                        break;
                    default:
                        holder.imgItem.setImageUrl(video.image.mediumURL, mImageLoader);
                        break;
                }

            } else {
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is set on every bind, replacing the one from the cell's previous
            // position, so a tap opens the item currently shown there.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VideoFeed video = mAdapter.getItem(position);
                    Intent i = new Intent(VideoFeed02Activity.this, VideoFeedDetailActivity.class);
                    i.putExtra("video", video);
                    startActivity(i);
                }
            });

            return v;
        }

        public void clearCache(){

        }

        /**
         * Holds a cell's child views in its tag so recycled cells skip findViewById.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
