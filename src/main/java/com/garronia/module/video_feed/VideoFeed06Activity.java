/*
 * Shows one playlist's videos as a list that loads more pages as the user scrolls. The playlist
 * comes in the launching Intent, and its id is put into a YouTube Data API playlistItems query
 * that asks for 20 items per page. refresh fetches a page through VideoFeed.get and appends it to
 * the shared videos list that the inner adapter draws. It also stores the continuation token and
 * the hasMore flag that onScroll checks before asking for the next page. Tapping a row opens the
 * detail screen with that row's VideoFeed.
 */
package com.garronia.module.video_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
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

/**
 * Scroll events arrive here because the activity registers itself on the list in _outletObject.
 */
public class VideoFeed06Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private String urlString;
    /**
     * Page token from the last successful response; while it is null or empty, the first page is
     * requested.
     */
    private String nextPageToken;
    /**
     * Set for the whole time a request is in flight, so that onScroll does not start a second
     * request for the same page.
     */
    private boolean loadingMore = false;
    private boolean hasMore;
    /**
     * Holds every loaded page in order; the adapter and the click handler both index into this
     * list by position.
     */
    private List<VideoFeed> videos = new ArrayList<>();
    private VideoFeedAdapter mAdapter;
    private StaggeredGridView mSGV;
    private ListView mListView;
    private Playlist playlist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        // The playlist is required: with none, the activity finishes before any request is built.
        playlist = getIntent().getExtras().getParcelable("playlist");
        if(playlist==null) {
            finish();
        } else {
            // The key comes from the application object, and the page size here is the 20-item
            // batch that paging depends on.
            urlString = String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet&playlistId=%s&key=%s&maxResults=20", playlist.id, myApplication.YOUTUBE_DEVELOPER_KEY);
            // Views are wired before refresh because its callback touches mAdapter, which
            // _outletObject creates.
            if(!forceStartSplashscreen) {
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
        if(mAdapter != null)
            mAdapter.clearCache();
        super.onDestroy();
    }

    public void refresh(View v) {
        loadingMore = true;
        String nextPage = urlString;
        // Adds the token only after a first page has returned one. The first call sends the base
        // URL unchanged.
        if(nextPageToken!= null && !nextPageToken.equals("")) {
            nextPage += "&pageToken="+nextPageToken;
        }
        VideoFeed.get(this, nextPage, new VideoFeed.OnResponseListener() {
            @Override
            public void onGetListener(List<VideoFeed> aVideos, boolean isHasMore, String rsNextPageToken, ServerResponse error) {
                // Only success appends, stores the new token and clears loadingMore; on either
                // error branch loadingMore stays true, so scrolling does not fire another request.
                if(error == null) {
                    normalState();
                    // Pages are appended rather than replaced, so page two's items follow page
                    // one's in the same list.
                    videos.addAll(aVideos);
                    mAdapter.notifyDataSetChanged();
                    hasMore = isHasMore;
                    nextPageToken = rsNextPageToken;
                    loadingMore = false;
                }
                else if(error.code.equals(myApplication.SHOP_CLOSE_CODE))
                    errorShopClose(error.detail);
                else
                    serverFailedState(error.detail);
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        // Keeps the list non-null so the adapter's getCount can always call size().
        if(videos == null)
            videos = new ArrayList<>();
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        mListView = (ListView)findViewById(R.id.listView);
        mAdapter = new VideoFeedAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        mListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // The list has no header rows, so the clicked position indexes videos
                    // directly.
                    VideoFeed video = videos.get(position);
                    Intent i = new Intent(VideoFeed06Activity.this, VideoFeedDetailActivity.class);
                    i.putExtra("video", video);
                    startActivity(i);
                }
            }
        );
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Index one past the last visible row. For example, first 15 and 5 visible give 20; with
        // 20 items loaded, the end has been reached.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // The lastInScreen != 0 check stops an empty list (0 == 0) from counting as scrolled to
        // the end. The other checks need another page to exist, no load to be running, and the
        // network not to be in a failed state.
        if((lastInScreen!=0) && hasMore && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed)
            refresh(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private final class VideoFeedAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;
        private Typeface tfBold;

        public VideoFeedAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mImageLoader = MyApplication.getInstance().getImageLoader();
            // The font is loaded once per adapter, not once per row.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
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
            // Every row reports id 0, so row ids do not tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // New rows are inflated and styled only once; recycled rows reuse the ViewHolder kept
            // in their tag.
            if (null == row) {

                row = mInflater.inflate(R.layout.cell_list_layout, parent, false);

                holder = new ViewHolder();

                holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.lblName.setTextColor(myApplication.contentTopicColor);

                holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
                holder.lblDetail.setTextColor(myApplication.contentDetailColor);
                holder.progressBar = (ProgressBar)row.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfBold);

                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
                // Makes the image 3:2 from its layout width, e.g. a width of 300 gives a height of
                // 300 / 1.5 = 200.
                imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
                holder.imgItem.setLayoutParams(imageLayoutParam);

            } else {
                holder = (ViewHolder) row.getTag();
            }
            row.setTag(holder);

            VideoFeed video = videos.get(position);
            holder.lblName.setText(video.title);
            holder.lblName.setSingleLine(false);
            holder.lblName.setMaxLines(3);
            holder.lblName.setEllipsize(TextUtils.TruncateAt.END);
            holder.lblDetail.setVisibility(View.GONE);
            // Videos without image data show a bundled placeholder instead of a network image.
            if(video.image != null)
                holder.imgItem.setImageUrl(video.image.mediumURL, mImageLoader);
            else
                holder.imgItem.setImageResource(R.drawable.noimage_3column);

            return row;
        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblName;
            TextView lblDetail;
            ProgressBar progressBar;
        }

        public void clearCache()  {
        }
    }

}
