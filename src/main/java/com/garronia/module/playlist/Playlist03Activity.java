/*
 * Shows a channel's playlists from the YouTube Data API in a two-column staggered grid, with the
 * first playlist as a full-width, taller header. onCreate reads the channel from the layout_param
 * JSON, sets up the grid and calls refresh, which either builds the playlists URL and calls _ready
 * or first resolves the value through _getChannelByUsername and re-enters refresh. _ready fetches
 * one page with the saved token, appends it to playlists and notifies the inner SGVAdapter, which
 * reads that list directly. The grid's scroll listener calls refresh again when the last cell
 * shows and more pages exist.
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
 * Paging state is held here; the inner SGVAdapter only reads the playlists list.
 */
public class Playlist03Activity extends AbstractActivity {

    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;

    /**
     * Shared by _ready, which appends each page, and SGVAdapter, which reads size, items and click
     * targets from it; changes must be followed by notifyDataSetChanged.
     */
    private List<Playlist> playlists = new ArrayList<Playlist>();
    /**
     * Last page token from a successful response; null or empty makes _ready fetch the first page.
     */
    private String nextPageToken;
    private String youtubeChannel;
    /**
     * Base URL without a page token, rebuilt by refresh once the channel id is known.
     */
    private String urlString = "";

    //Infinite scroll
    private boolean loadingMore = false;
    /**
     * False until the first page succeeds, so scrolling alone cannot start paging.
     */
    private boolean hasMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_column);

        this.layout_code = getIntent().getExtras().getString("layout_code");
        this.layout_name = getIntent().getExtras().getString("layout_name");

        // With the inherited forceStartSplashscreen flag set, no grid is built and nothing is
        // fetched.
        if (!forceStartSplashscreen) {

            try {
                // layout_param must be JSON holding an account key; a parse failure leaves
                // youtubeChannel null, so refresh returns at once.
                youtubeChannel = (new JSONObject(getIntent().getExtras().getString("layout_param"))).getString("account");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The adapter must exist before refresh, because the response callback notifies it.
            _outletObject();

            refresh(null);
        }
    }

    public void onDestroy() {
        if (mAdapter != null) mAdapter.clearCache();
        super.onDestroy();
    }

    /**
     * Both the initial load and each later page go through here; the page to fetch is chosen by
     * nextPageToken in _ready, not by this method.
     */
    public void refresh(View v) {

        //Check state
        if (youtubeChannel == null || youtubeChannel.equals("")) {
            return;
        }

        // A value starting with UC is used directly as a channel id; any other value is looked up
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
        // Two columns match the header span of 2 and the position % 2 padding rule in getView.
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 13, 7 visible gives 20, equal to totalItemCount after one 20-item
                // page, so the bottom is reached.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                // No cells are laid out yet; without this check an empty grid would match a total
                // of 0.
                if (lastInScreen == 0) return;

                // A further page is requested only when the server reported more, the last cell is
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

                    // On success the looked-up id replaces youtubeChannel before refresh
                    // re-enters; errors go to errorShopClose for SHOP_CLOSE_CODE and to
                    // serverFailedState otherwise.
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

        // Raised before the request so the scroll listener cannot issue a duplicate fetch while
        // this one is pending.
        loadingMore = true;
        String nextPage = urlString;

        // Example: a stored token T gives urlString + "&pageToken=T"; without one, page one is
        // requested.
        if (nextPageToken != null && !nextPageToken.equals("")) {
            nextPage = nextPage + "&pageToken=" + nextPageToken;
        }

        Playlist.get(this, nextPage, new Playlist.OnResponseListener() {
            @Override
            public void onGetListener(List<Playlist> aPlaylist, boolean isHasMore, String rsNextPageToken, ServerResponse error) {

                if (error == null) {

                    nextPageToken = rsNextPageToken;

                    normalState();

                    // New items are appended after earlier pages; the grid picks up the new count
                    // only through notifyDataSetChanged.
                    playlists.addAll(aPlaylist);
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
        private ImageLoader mImageLoader;

        public SGVAdapter(Context ctx) {

            // The image loader comes from the application object and is shared by every
            // NetworkImageView this adapter fills.
            mImageLoader = MyApplication.getInstance().getImageLoader();
            mInflater = LayoutInflater.from(ctx);

            // The bold font is loaded once here and applied only to newly inflated labels.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return playlists.size();
        }

        @Override
        public Playlist getItem(int position) {
            return playlists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Separate view types for the header and the other cells stop a full-width view from
            // being recycled into a normal cell.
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

            // Only a new view gets a ViewHolder, a hidden progress bar and the bold font; recycled
            // views take the holder from their tag.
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

            StaggeredGridView.LayoutParams lp;

            switch (position) {
                case 0:

                    // Runs on every bind, because a recycled view may have been laid out for
                    // another position: the header takes the highlight height and spans both
                    // columns, the others take the 2-column height and span 1.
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

            // The span only takes effect once these StaggeredGridView params are set on the view.
            v.setLayoutParams(lp);

            // The header and odd positions get padding on both sides; even positions from 2 on get
            // no left padding.
            if (position == 0) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 2 == 1) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 2 == 0) {
                v.setPadding(0, 1, 1, 0);
            }

            Playlist playlist = getItem(position);

            holder.lblItem.setText(playlist.title);

            // The header uses the HD thumbnail and other cells the medium one; a playlist without
            // an image shows the noimage_3column drawable.
            if (playlist.image != null) {

                if (position == 0) {

                    holder.imgItem.setImageUrl(playlist.image.hdURL, mImageLoader);
                } else {

                    holder.imgItem.setImageUrl(playlist.image.mediumURL, mImageLoader);
                }
            } else {

                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // The listener is set again on every bind so it captures the position this view now
            // shows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Playlist playlist = mAdapter.getItem(position);

                    // layout_code picks the target class in the video_feed package; if no such
                    // Activity exists, startActivity throws ActivityNotFoundException.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.video_feed." + layout_code + "Activity");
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
