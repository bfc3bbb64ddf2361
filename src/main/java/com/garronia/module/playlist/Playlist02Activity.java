/*
 * Shows a channel's playlists from the YouTube Data API in a three-column staggered grid. The
 * first playlist is drawn as a wide, taller header across all columns, and the rest fill single
 * cells. onCreate reads the channel from the layout_param JSON, builds the grid and calls refresh;
 * refresh either builds the playlists URL and calls _ready, or first resolves the value through
 * _getChannelByUsername, whose callback calls refresh again. _ready appends each page to
 * mPlaylists and notifies the inner SGVAdapter, which reads that list directly, and the grid's
 * scroll listener requests the next page at the bottom.
 */
package com.garronia.module.playlist;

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
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All paging state lives in this activity's fields; the inner adapter only reads mPlaylists.
 */
public class Playlist02Activity extends AbstractActivity {

    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;

    /**
     * The one data list: _ready appends to it and SGVAdapter reads count, items and click targets
     * from it, so it must only change before notifyDataSetChanged is called.
     */
    private List<Playlist> mPlaylists = new ArrayList<Playlist>();
    /**
     * Token from the last successful response; while null or empty, _ready requests the first
     * page.
     */
    private String nextPageToken;
    private String youtubeChannel;
    /**
     * Base URL without a page token, rebuilt by refresh whenever a channel id is known.
     */
    private String urlString = "";

    //Infinite scroll
    private boolean loadingMore = false;
    /**
     * Stays false until the first successful page, so scrolling cannot trigger paging before that.
     */
    private boolean hasMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_column);

        this.layout_code = getIntent().getExtras().getString("layout_code");
        this.layout_name = getIntent().getExtras().getString("layout_name");

        // When the inherited forceStartSplashscreen flag is set, the grid is not built and nothing
        // is requested.
        if (!forceStartSplashscreen) {

            try {
                // layout_param must be JSON with an account key; on a parse failure youtubeChannel
                // stays null and refresh does nothing.
                youtubeChannel = (new JSONObject(getIntent().getExtras().getString("layout_param"))).getString("account");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter has to exist before refresh, because the response callback notifies it.
            _outletObject();

            refresh(null);
        }
    }

    public void onDestroy() {
        if (mAdapter != null) mAdapter.clearCache();
        super.onDestroy();
    }

    /**
     * Called once from onCreate and again for each further page; the base URL is rebuilt the same
     * way each time, and paging comes from the stored nextPageToken.
     */
    public void refresh(View v) {

        //Check state
        if (youtubeChannel == null || youtubeChannel.equals("")) {
            return;
        }

        // A value starting with UC is used directly as a channel id; anything else is looked up
        // first and refresh re-enters with the result.
        if (youtubeChannel.startsWith("UC") ) {
            urlString = String.format("https://www.googleapis.com/youtube/v3/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", youtubeChannel, myApplication.YOUTUBE_DEVELOPER_KEY);
            _ready();
        } else {
            _getChannelByUsername();
        }
    }

    @Override
    protected void _outletObject() {

        super._outletObject();

        this.mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Three columns match the header's span of 3 and the position % 3 padding rule in getView.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 11, 9 visible gives 20, which equals totalItemCount after one
                // 20-item page.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // Nothing is laid out yet; without this check an empty grid would match a total of
                // 0.
                if (lastInScreen == 0) return;

                // Requests the next page only when the server reported more, the last cell is
                // visible, no fetch is pending, the network-failed flag is clear and a channel is
                // set.
                if (hasMore && lastInScreen == totalItemCount && !loadingMore && !networkFailed && youtubeChannel != null && !youtubeChannel.equals("")) {
                    refresh(null);
                }
            }
        });

        // UI
        setTitleApplication(this.layout_name);
    }

    // ************ STEP ************
    private void _getChannelByUsername() {

        Playlist.getChannelByUsername(this, youtubeChannel, new Playlist.OnResponseChannelIDListener() {
            @Override
            public void onGetListener(String channelID, ServerResponse error) {

                if (error == null) {

                    // An error with SHOP_CLOSE_CODE goes to errorShopClose and any other error to
                    // serverFailedState; on success the id replaces youtubeChannel and refresh
                    // runs again.
                    youtubeChannel = channelID;
                    refresh(null);

                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {

                    errorShopClose(error.detail);
                } else {

                    serverFailedState(error.detail);
                }
            }
        });
    }

    private void _ready() {

        // Set before the request so the scroll listener cannot fire a duplicate fetch for the same
        // page.
        loadingMore = true;
        String nextPage = urlString;

        // Example: with a stored token T, the request becomes urlString + "&pageToken=T"; with
        // none, the first page is fetched.
        if (nextPageToken != null && !nextPageToken.equals("")) {
            nextPage = nextPage + "&pageToken=" + nextPageToken;
        }

        Playlist.get(this, nextPage, new Playlist.OnResponseListener() {
            @Override
            public void onGetListener(List<Playlist> aPlaylist, boolean isHasMore, String rsNextPageToken, ServerResponse error) {

                if (error == null) {

                    nextPageToken = rsNextPageToken;

                    normalState();

                    // Appending, not replacing, keeps earlier pages in the grid; the adapter sees
                    // the new size only after notifyDataSetChanged.
                    mPlaylists.addAll(aPlaylist);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                    hasMore = isHasMore;

                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {

                    errorShopClose(error.detail);
                } else {

                    serverFailedState(error.detail);
                }
            }
        });
    }

    // ************ ADAPTER ************
    /**
     * Private classes
     */
    private final class SGVAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Typeface tfBold;
        /**
         * Image loader taken from the application object, shared by every NetworkImageView this
         * adapter fills.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);

            // The bold font is loaded once per adapter and applied only when a cell is first
            // inflated.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mPlaylists.size();
        }

        @Override
        public Playlist getItem(int position) {
            return mPlaylists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the wide header view from being recycled into a normal cell and
            // the reverse.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            final ViewHolder holder;

            // Only a freshly inflated view gets a ViewHolder, a hidden progress bar and the bold
            // font; recycled views reuse the holder from their tag.
            if (v == null) {

                v = mInflater.inflate(R.layout.element_item_large, parent, false);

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

            StaggeredGridView.LayoutParams lp;

            switch (position) {
                case 0:

                    // Height and span are set on every call, recycled or new: the header uses the
                    // highlight height and spans all 3 columns, every other cell uses the 3-column
                    // height and spans 1.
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

            // The converted StaggeredGridView.LayoutParams must be set for span to reach the grid.
            v.setLayoutParams(lp);

            // Position 0 gets padding on both sides; after it, position % 3 picks the padding: 1,
            // 4, 7 have no right padding, 2, 5, 8 have both sides, and 3, 6, 9 have no left
            // padding.
            if (position == 0) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 3 == 1) {
                v.setPadding(1, 1, 0, 0);
            } else if (position % 3 == 2) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 3 == 0) {
                v.setPadding(0, 1, 1, 0);
            }

            Playlist playlist = getItem(position);

            holder.lblItem.setText(playlist.title);

            // The header loads the HD thumbnail and other cells the medium one; without an image,
            // the local no-image drawable is shown.
            if (playlist.image != null) {

                if (position == 0) {

                    holder.imgItem.setImageUrl(playlist.image.hdURL, mImageLoader);
                } else {

                    holder.imgItem.setImageUrl(playlist.image.mediumURL, mImageLoader);
                }
            } else {

                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // The listener is replaced on every bind, so it always captures the position the view
            // currently shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Playlist playlist = mAdapter.getItem(position);

                    // The class name comes from layout_code, so a code with no matching Activity
                    // in the video_feed package makes startActivity throw
                    // ActivityNotFoundException.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.video_feed." + Playlist02Activity.this.layout_code + "Activity");
                    i.putExtra("playlist", playlist);
                    startActivity(i);
                }
            });

            return v;
        }

        public void clearCache() {
        }

        private class ViewHolder {
            // Init view
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
