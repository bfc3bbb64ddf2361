/*
 * Shows a single-column staggered grid of YouTube playlists for a channel named in the launching
 * intent's "layout_param" JSON. refresh resolves the account: a value starting with "UC" goes
 * straight into the playlists URL, and any other value is first looked up through
 * _getChannelByUsername, whose callback stores the returned id and calls refresh again. _ready
 * fetches one page and appends the results to mPlaylists, which SGVAdapter reads. The scroll
 * listener calls refresh again at the bottom of the grid, so pages load one at a time in order.
 * Tapping a cell opens a video feed activity whose class name is built from layout_code.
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

public class Playlist04Activity extends AbstractActivity {

    /**
     * Created in _outletObject, so it stays null if onCreate skips setup; onDestroy checks for
     * that.
     */
    private SGVAdapter mAdapter;
    /**
     * Shared with SGVAdapter, which reads it directly; pages are only ever appended, never
     * cleared.
     */
    private List<Playlist> mPlaylists = new ArrayList<Playlist>();
    private StaggeredGridView mSGV;
    /**
     * Either a channel id or an account name; _getChannelByUsername replaces a name with the
     * resolved id.
     */
    private String youtubeChannel;
    private String urlString = "";
    /**
     * Copied from each successful response; while false, the scroll listener requests nothing
     * more.
     */
    private boolean hasMore;
    /**
     * Set before each request and cleared only on success, so scrolling cannot start a second
     * request while one is pending.
     */
    private boolean loadingMore = false;
    /**
     * Token for the next page, appended to urlString by _ready; null or empty means the first page
     * is requested.
     */
    private String nextPageToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // getExtras() is dereferenced without a check, so the activity must be started with
        // extras.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // When the splash screen is forced, no views are bound and no data is loaded.
        if (!this.forceStartSplashscreen) {

            try {

                JSONObject paramJson = new JSONObject(getIntent().getExtras().getString("layout_param"));
                // A missing or malformed "account" leaves youtubeChannel null, so refresh and the
                // scroll listener do nothing.
                youtubeChannel = paramJson.getString("account");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Views and the adapter must exist before refresh, because the response callback
            // notifies mAdapter.
            _outletObject();
            refresh(null);
        }
    }

    @Override
    public void onDestroy() {

        if (mAdapter != null) {
            mAdapter.clearCache();
        }

        super.onDestroy();
    }

    /**
     * Public with a View parameter, so it can also serve as a click handler; called here with
     * null.
     */
    public void refresh(View v) {
        if (youtubeChannel != null && !youtubeChannel.equals("")) {

            // Rebuilds the first-page URL on each call; paging comes from nextPageToken, which
            // _ready adds to this URL.
            if (youtubeChannel.startsWith("UC")) {
                urlString = String.format("https://www.googleapis.com/youtube/v3/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", youtubeChannel, myApplication.YOUTUBE_DEVELOPER_KEY);
                _ready();
            } else {
                // The callback calls refresh again with the resolved id, which then takes the "UC"
                // branch when the id has that prefix.
                _getChannelByUsername();
            }

        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // One column, so each cell spans the full width.
        mSGV.setColumnCount(1);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup viewGroup, int i) {

            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 15 with 5 visible and totalItemCount 20 gives 20,
                // which equals the total, so the next page is requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Zero while nothing is laid out or the list is empty, which keeps the first load
                // from firing here.
                if (lastInScreen == 0)
                    return;
                if (!hasMore)
                    return;
                if (lastInScreen == totalItemCount) {
                    if (!loadingMore && !networkFailed) {
                        // Goes through refresh, which rebuilds urlString and then calls _ready
                        // with the stored nextPageToken.
                        if (youtubeChannel != null && !youtubeChannel.equals("")) {
                            refresh(null);
                        }
                    }
                }
            }
        });
        setTitleApplication(layout_name);
    }

    private void _getChannelByUsername() {
        Playlist.getChannelByUsername(Playlist04Activity.this, youtubeChannel, new Playlist.OnResponseChannelIDListener() {

            @Override
            public void onGetListener(String channelID, ServerResponse error) {

                if (error == null) {
                    youtubeChannel = channelID;
                    refresh(null);
                } else {
                    // A shop-closed error code gets its own screen; any other error shows the
                    // server-failure state.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }

        });
    }

    private void _ready() {

        // Set before the request is sent so that scroll events during the request are ignored.
        loadingMore = true;

        String requestUrl = this.urlString;

        if (nextPageToken != null && !nextPageToken.equals("")) {
            // Example: with token "X" the request URL ends "&maxResults=20&pageToken=X".
            requestUrl += "&pageToken=" + nextPageToken;
        }

        Playlist.get(Playlist04Activity.this, requestUrl, new Playlist.OnResponseListener() {

            @Override
            public void onGetListener(List<Playlist> aPlaylist, boolean isHasMore, String rsNextPageToken, ServerResponse error) {

                if (error == null) {
                    // Stored before the list grows, so the next scroll-triggered request asks for
                    // the following page.
                    nextPageToken = rsNextPageToken;
                    normalState();
                    mPlaylists.addAll(aPlaylist);
                    // Appends rather than replaces, so earlier pages stay in place when more
                    // arrive.
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                    hasMore = isHasMore;
                } else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }


        });
    }


    /**
     * Binds mPlaylists to grid cells and reuses each cell's view lookups through a ViewHolder kept
     * in the view tag.
     */
    private final class SGVAdapter extends BaseAdapter {

        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater mInflater;
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);

            // The typeface is loaded once per adapter and shared by every cell.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mPlaylists.size();
        }

        @Override
        public Playlist getItem(int posistion) {
            return mPlaylists.get(posistion);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                v = mInflater.inflate(R.layout.element_item, parent, false);
                // The height is set before the params are copied, so the StaggeredGridView params
                // take this fixed height.
                v.getLayoutParams().height = (int) Playlist04Activity.this.getResources().getDimension(R.dimen.item_highlight_height);

                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(
                        v.getLayoutParams());

                // A span of 1 matches the single column set in _outletObject.
                lp.span = 1;

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.lblItem.setTypeface(tfBold);

                v.setLayoutParams(lp);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Applied on every bind, so recycled views get the same padding.
            v.setPadding(1, 1, 1, 0);

            final Playlist playlist = getItem(position);

            holder.lblItem.setText(playlist.title);

            // A new listener is attached on every bind so that a recycled view opens the playlist
            // at its current position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Playlist playlist = mAdapter.getItem(position);

                    // The target class is found by name at runtime from layout_code, so this code
                    // does not refer to that class directly.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.video_feed." + layout_code + "Activity");
                    i.putExtra("playlist", playlist);
                    startActivity(i);

                }
            });

            // A playlist without an image shows a bundled placeholder; a recycled view's old URL
            // is replaced in both branches.
            if (playlist.image != null) {
                holder.imgItem.setImageUrl(playlist.image.hdURL, mImageLoader);
            } else {
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }


            return v;
        }


        public void clearCache() {
        }


        private class ViewHolder {
            ProgressBar progressBar;
            NetworkImageView imgItem;
            TextView lblItem;
        }

    }
}
