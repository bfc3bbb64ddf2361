/*
 * Shows a channel's playlists from the YouTube Data API in a ListView, twenty per request, and
 * loads further pages as the user scrolls to the bottom. onCreate reads the channel from the
 * layout_param JSON, binds the views and calls refresh. refresh either builds the playlists URL
 * and calls _ready, or first resolves the value through _getChannelByUsername, whose callback
 * calls refresh again. _ready adds the saved page token and hands results to the adapter, and
 * onScroll calls refresh when the last row is on screen, more pages exist and no request is
 * pending.
 */
package com.garronia.module.playlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.PlaylistAdapter;
import com.garronia.app.R;
import com.garronia.model.Playlist;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener, registered in _outletObject, so onScroll is what drives
 * paging.
 */
public class Playlist01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private boolean networkFailed = false;

    //Single Theme
    private List<Playlist> playlists;
    /**
     * Token returned by the last successful page; while null or empty, _ready requests the first
     * page.
     */
    private String nextPageToken;
    private ListView listView;
    private PlaylistAdapter adapter;
    /**
     * Copied from each successful response and false until the first page arrives, so onScroll
     * cannot request more before then.
     */
    private boolean hasMore;
    private String youtubeChannel;
    /**
     * Base playlists URL without a page token, rebuilt by every refresh once a channel id is
     * known.
     */
    private String urlString = "";

    //Infinite scroll
    private boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);

        // The intent must carry extras; layout_code later forms the class name of the activity
        // opened on item click.
        this.layout_code = getIntent().getExtras().getString("layout_code");
        this.layout_name = getIntent().getExtras().getString("layout_name");

        // When the inherited forceStartSplashscreen flag is set, no views are bound and no request
        // is made.
        if (!forceStartSplashscreen) {

            try {
                // layout_param must be a JSON object with an account key; if parsing fails,
                // youtubeChannel stays null and refresh returns without a request.
                youtubeChannel = (new JSONObject(getIntent().getExtras().getString("layout_param"))).getString("account");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Views must exist before refresh, because the response callback writes into adapter.
            _outletObject();

            // UI
            setTitleApplication(this.layout_name);

            refresh(null);
        }
    }

    /**
     * Also the paging entry point for onScroll: each call rebuilds the same base URL and _ready
     * appends the stored token, so repeated calls move forward through pages instead of starting
     * over.
     */
    public void refresh(View v) {

        //Check state
        if (youtubeChannel == null || youtubeChannel.equals("")) {
            return;
        }

        // A value starting with UC is used directly as a channel id; any other value is first
        // looked up through _getChannelByUsername.
        if (youtubeChannel.startsWith("UC") ) {
            urlString = String.format("https://www.googleapis.com/youtube/v3/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", youtubeChannel, myApplication.YOUTUBE_DEVELOPER_KEY);
            _ready();
        } else {
            _getChannelByUsername();
        }
    }

    public void onDestroy() {
        if (adapter != null) adapter.clearCache();
        super.onDestroy();
    }

    @Override
    protected void _outletObject() {

        super._outletObject();

        this.mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        listView = (ListView) findViewById(R.id.listView);

        // Data Source
        if (this.playlists == null) this.playlists = new ArrayList<>();

        // Apply adapter to ListView
        adapter = new PlaylistAdapter(this, playlists);
        // The adapter is created around the same playlists list that the click listener reads by
        // position.
        listView.setAdapter(adapter);
        listView.setDivider(null);

        // Scroller
        listView.setOnScrollListener(this);

        // Action
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                Playlist playlist = playlists.get(position);

                // The target class name is built from layout_code, so each code needs a matching
                // Activity class in the video_feed package, or startActivity throws
                // ActivityNotFoundException.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.video_feed." + Playlist01Activity.this.layout_code + "Activity");
                i.putExtra("playlist", playlist);
                startActivity(i);
            }
        });
    }

    // ************ STEP ************
    private void _getChannelByUsername() {

        Playlist.getChannelByUsername(this, youtubeChannel, new Playlist.OnResponseChannelIDListener() {
            @Override
            public void onGetListener(String channelID, ServerResponse error) {

                // On success the looked-up id replaces youtubeChannel and refresh runs again; an
                // error whose code equals SHOP_CLOSE_CODE goes to errorShopClose, and any other
                // error goes to serverFailedState.
                if (error == null) {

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

        // Set before the request so onScroll cannot start a second fetch of the same page while
        // this one is pending.
        loadingMore = true;
        String nextPage = urlString;

        // Example: after a page returns token T, the next call requests urlString plus
        // "&pageToken=T"; with no token the base URL fetches page one.
        if (nextPageToken != null && !nextPageToken.equals("")) {
            nextPage = nextPage + "&pageToken=" + nextPageToken;
        }

        Playlist.get(this, nextPage, new Playlist.OnResponseListener() {
            @Override
            public void onGetListener(List<Playlist> aPlaylist, boolean isHasMore, String rsNextPageToken, ServerResponse error) {

                if (error == null) {

                    nextPageToken = rsNextPageToken;

                    normalState();

                    adapter.addItems(aPlaylist);
                    loadingMore = false;
                    // Once the response reports no further page, onScroll stops calling refresh.
                    hasMore = isHasMore;

                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {

                    errorShopClose(error.detail);
                } else {

                    serverFailedState(error.detail);
                }
            }
        });
    }

    // ************ EVENT ************
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example: with rows 12 to 19 visible, 12 + 8 = 20, which equals totalItemCount after one
        // 20-item page, so the bottom has been reached.
        int lastInScreen = firstVisibleItem + visibleItemCount;

        // Zero means no rows are laid out yet; without this check an empty list would match
        // totalItemCount of 0.
        if (lastInScreen == 0) return;

        // Pages only when the server reported more, the last row is visible, no fetch is in flight
        // and a channel is set.
        if (hasMore && lastInScreen == totalItemCount && !loadingMore && !networkFailed && youtubeChannel != null && !youtubeChannel.equals("")) {
            refresh(null);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
