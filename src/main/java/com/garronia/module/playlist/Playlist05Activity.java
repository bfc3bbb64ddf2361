/*
 * Lists YouTube playlists for the channel named in the launching intent's "layout_param" JSON in a
 * ListView with one row per playlist. refresh builds the playlists URL when the account starts
 * with "UC"; otherwise _getChannelByUsername resolves an id and calls refresh again. _ready
 * fetches one page, adding the saved page token, and its callback appends the results to
 * mPlaylists. PlaylistAdapter holds the same list. The activity is also the ListView's scroll
 * listener: onScroll calls refresh when the last row is visible, so pages load one at a time.
 * Tapping a row opens a video feed activity whose class name is built from layout_code.
 */
package com.garronia.module.playlist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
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
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist05Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    /**
     * The same list object is handed to PlaylistAdapter, so appending here plus
     * notifyDataSetChanged updates the rows.
     */
    private List<Playlist> mPlaylists = new ArrayList<Playlist>();

    private PlaylistAdapter adapter;

    private ListView listView;
    /**
     * Holds either a channel id or an account name until _getChannelByUsername swaps in the
     * resolved id.
     */
    private String youtubeChannel;
    private String urlString = "";
    /**
     * Taken from each successful page; onScroll stops requesting once it is false.
     */
    private boolean hasMore;
    /**
     * True from the start of a request until a successful response; an error leaves it true, so
     * scrolling sends no further requests.
     */
    private boolean loadingMore = false;
    /**
     * Null or empty means _ready requests the first page.
     */
    private String nextPageToken;

    public Playlist05Activity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        // Requires extras on the intent; getExtras() is used without a null check.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");
        // With the splash screen forced, views are not bound and nothing is fetched.
        if (!this.forceStartSplashscreen) {
            try {

                JSONObject paramJson = new JSONObject(getIntent().getExtras().getString("layout_param"));
                // If parsing fails, youtubeChannel stays null and both refresh and onScroll do
                // nothing.
                youtubeChannel = paramJson.getString("account");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Binds the list and adapter before refresh, because the response callback notifies
            // the adapter.
            _outletObject();
            setTitleApplication(layout_name);
            refresh(null);
        }
    }

    public void refresh(View v) {
        // A null or empty account skips loading entirely; no error state is shown.
        if (youtubeChannel != null && !youtubeChannel.equals("")) {

            if (youtubeChannel.startsWith("UC")) {
                // The base URL asks for 20 playlists per page; _ready adds the page token when one
                // is stored.
                urlString = String.format("https://www.googleapis.com/youtube/v3/playlists?part=snippet&channelId=%s&key=%s&maxResults=20", youtubeChannel, myApplication.YOUTUBE_DEVELOPER_KEY);
                _ready();
            } else {
                // The lookup's callback calls refresh again with the id it returns.
                _getChannelByUsername();
            }
        }
    }

    @Override
    public void onDestroy() {

        if (adapter != null) {
            adapter.clearCache();
        }

        super.onDestroy();
    }

    @Override
    protected void normalState() {
        super.normalState();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        this.mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        listView = (ListView) findViewById(R.id.listView);
        adapter = new PlaylistAdapter(this, this.mPlaylists);
        listView.setAdapter(adapter);
        // The activity handles scrolling itself through onScroll below.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

                // The position indexes mPlaylists directly, which works because the adapter shows
                // that list in order with no header rows.
                final Playlist playlist = mPlaylists.get(position);

                // The target activity is resolved by class name at runtime from layout_code.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.video_feed." + layout_code + "Activity");
                i.putExtra("playlist", playlist);
                startActivity(i);

            }
        });
    }

    private void _getChannelByUsername() {
        Playlist.getChannelByUsername(Playlist05Activity.this, youtubeChannel, new Playlist.OnResponseChannelIDListener() {

            @Override
            public void onGetListener(String channelID, ServerResponse error) {

                if (error == null) {
                    youtubeChannel = channelID;
                    refresh(null);
                } else {
                    // A shop-closed code leads to its own screen; other errors show the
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

        // Marked before sending so onScroll skips this page while it is in flight.
        loadingMore = true;

        String requestUrl = this.urlString;

        if (nextPageToken != null && !nextPageToken.equals("")) {
            // Example: token "X" turns the URL into "...&maxResults=20&pageToken=X".
            requestUrl += "&pageToken=" + nextPageToken;
        }

        Playlist.get(Playlist05Activity.this, requestUrl, new Playlist.OnResponseListener() {

            @Override
            public void onGetListener(List<Playlist> aPlaylist, boolean isHasMore, String rsNextPageToken, ServerResponse error) {

                if (error == null) {
                    // Saved first so that the next request continues from the page after this one.
                    nextPageToken = rsNextPageToken;
                    normalState();
                    // New rows go after existing ones; the list is never cleared here.
                    mPlaylists.addAll(aPlaylist);
                    adapter.notifyDataSetChanged();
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

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 35 with 5 visible and totalItemCount 40 gives 40, equal to the
        // total, so the next page loads.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // Zero until the list has laid out rows, so an empty list triggers nothing.
        if (lastInScreen == 0)
            return;
        if (!hasMore)
            return;
        if (lastInScreen == totalItemCount) {
            // networkFailed comes from AbstractActivity; while it is set, scrolling sends no
            // requests.
            if (!loadingMore && !networkFailed) {
                if (youtubeChannel != null && !youtubeChannel.equals("")) {
                    refresh(null);
                }
            }
        }
    }

    /**
     * Renders rows from the list passed in its constructor, caching each row's child views in a
     * ViewHolder stored as the row tag.
     */
    private class PlaylistAdapter extends BaseAdapter {

        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        private List<Playlist> playlists;
        private LayoutInflater mInflater;
        private Typeface tfBold;

        public PlaylistAdapter(Context context, List<Playlist> playlists) {
            this.playlists = playlists;
            mInflater = LayoutInflater.from(context);
            // Loaded once per adapter and used for both the title and the detail text of every
            // row.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            if (row == null) {
                row = mInflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ViewHolder();

                holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
                holder.txtName = (TextView) row.findViewById(R.id.lblName);
                // The title colour comes from the application's settings and is set once, when the
                // row is inflated.
                holder.txtName.setTextColor(myApplication.contentTopicColor);
                holder.txtDetail = (TextView) row.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.txtName.setTypeface(tfBold);
                holder.txtDetail.setTypeface(tfBold);

                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
                // Example: a width of 300 gives a height of 200 (300 / 1.5). This uses the width
                // in the layout params, not the measured width.
                imageLayoutParam.height = (int) ((float) imageLayoutParam.width / 1.5f);

                holder.imgItem.setLayoutParams(imageLayoutParam);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Runs for both new and recycled rows, so a recycled row keeps the holder it already
            // had.
            row.setTag(holder);

            Playlist playlist = playlists.get(position);

            holder.txtName.setText(playlist.title);

            // Rows whose playlist has no image show the bundled placeholder instead.
            if (playlist.image != null) {
                holder.imgItem.setImageUrl(playlist.image.hdURL, mImageLoader);
            } else {
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // The detail text is hidden on every bind, so rows show only the image and the title.
            holder.txtDetail.setVisibility(View.GONE);

            return row;
        }

        public void clearCache() {
        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView txtName;
            TextView txtDetail;
            ProgressBar progressBar;
        }

    }

}
