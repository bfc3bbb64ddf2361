/*
 * Shows an Instagram account's recent media as a list that keeps loading pages as the user
 * scrolls. onCreate reads the account from the layout_param JSON. A numeric account is used as the
 * user id directly; otherwise refresh first resolves the id through Instagram.searchUserID and
 * then calls itself again to fetch the feed. Each fetched page is appended to mFeeds, which
 * FeedAdapter renders, and the next-page URL replaces url_feed. onScroll asks for another page
 * when the last row shows, and uses loadingMore and loadedAllData to skip duplicate or pointless
 * requests.
 */
package com.garronia.module.instagram;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.DateHelper;
import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Instagram;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener in _outletObject, so paging is driven from
 * onScroll.
 */
public class Instagram01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    public static final String TAG = "Instagram01Activity";
    // ui component
    private ListView mListView;
    private FeedAdapter mAdapter;
    // data
    private String instagramAccount;
    private String instagramUserID;
    /**
     * Backing list for FeedAdapter; each successful page is appended, so rows pile up in fetch
     * order.
     */
    private List<Instagram> mFeeds = new ArrayList<Instagram>();
    /**
     * Set when a page request starts and cleared when a page arrives; while it is set, onScroll
     * requests nothing.
     */
    private boolean loadingMore = false;
    /**
     * Becomes true once a page reports no further pages, which stops scroll paging.
     */
    private boolean loadedAllData = false;
    /**
     * Starts as the first-page URL and is replaced by each response's next-page URL, so every
     * _getFeed call fetches the page after the last one shown.
     */
    private String url_feed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        // Expects the launching intent to carry extras with these keys.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // When forceStartSplashscreen is set, nothing is bound or loaded here, so mAdapter stays
        // null.
        if (forceStartSplashscreen == false) {
            try {
                // If layout_param is not valid JSON or lacks an account key, the exception is
                // printed and instagramAccount stays null, leaving refresh to search with it.
                instagramAccount = new JSONObject(getIntent().getExtras().getString("layout_param")).getString("account");
                // a purely numeric account is already the user id
                if (instagramAccount.matches("[0-9]+")) {
                    instagramUserID = instagramAccount;
                    // For an account of "12345" the URL asks for users/12345/media/recent with the
                    // app's client id, so no search request is needed.
                    url_feed = String.format("https://api.instagram.com/v1/users/%s/media/recent/?client_id=%s", instagramUserID,
                            this.myApplication.INSTAGRAM_API_CLIENT_ID);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Views and the adapter must exist before refresh, because the response callbacks use
            // mAdapter and the state helpers.
            _outletObject();
            refresh(null);
        }
    }

    @Override
    public void onDestroy() {
        // mAdapter is null when onCreate skipped _outletObject.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        this.setTitleApplication(layout_name);

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mListView = (ListView) findViewById(R.id.listView);

        mAdapter = new FeedAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
    }

    // model
    public void refresh(View v) {
        // Called from onCreate, from the search callback and from onScroll; the View argument is
        // ignored. An unresolved id sends the call to the search, which calls refresh again once
        // the id is known.
        if (instagramUserID == null || instagramUserID.equals("")) {
            _searchUserID();
        } else {
            _getFeed();
        }
    }

    private void _searchUserID() {
        Instagram.searchUserID(this, instagramAccount, new Instagram.OnResponseUserIDListener() {
            @Override
            public void onGetListener(String userID, ServerResponse error) {
                if (error == null) {
                    // The second refresh below finds the id set and goes straight to _getFeed.
                    instagramUserID = userID;
                    url_feed = String.format("https://api.instagram.com/v1/users/%s/media/recent/?client_id=%s", instagramUserID,
                            myApplication.INSTAGRAM_API_CLIENT_ID);

                    normalState();
                    refresh(null);
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    errorShopClose(error.detail);
                } else {
                    serverFailedState(error.detail);
                }
            }
        });
    }

    private void _getFeed() {
        // Raised before the request so that scroll events during the fetch do not start a second
        // request for the same url_feed.
        this.loadingMore = true;

        Instagram.get(this, url_feed, new Instagram.onResponseListener() {
            @Override
            public void onGetListener(List<Instagram> instagrams, boolean hasMore, String nextURL, ServerResponse error) {
                if (error == null) {
                    // notifyDataSetChanged has to follow the append so the list picks up the new
                    // rows.
                    mFeeds.addAll(instagrams);
                    mAdapter.notifyDataSetChanged();
                    // When hasMore is false, nextURL is still stored, but scrolling no longer
                    // requests it.
                    loadedAllData = !hasMore;
                    url_feed = nextURL;

                    normalState();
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
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // One past the last visible row: with firstVisibleItem 5, visibleItemCount 4 and
        // totalItemCount 9 it is 9, equal to the total, so the next page is requested.
        int viewablePost = firstVisibleItem + visibleItemCount;
        // load the next page once the last row comes into view
        if (viewablePost != 0) {
            // A zero sum, as when no rows are laid out yet, skips this. Otherwise a request goes
            // out only if more pages exist, the bottom row is the last row and no fetch is in
            // flight.
            if (this.loadedAllData == false && viewablePost == totalItemCount && this.loadingMore == false) {
                // After a network or server failure, scrolling alone does not retry.
                if (networkFailed == false && this.serverError == false) {
                    refresh(null);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Renders rows straight from mFeeds; the bold typeface and the image loader are created once
     * and shared by all rows.
     */
    private class FeedAdapter extends BaseAdapter {
        private ImageLoader mImageLoader;
        private LayoutInflater mInflater;
        private Typeface tfBold;

        public FeedAdapter(Context context) {
            mImageLoader = MyApplication.getInstance().getImageLoader();
            mInflater = LayoutInflater.from(context);
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        }

        @Override
        public int getCount() {
            return mFeeds.size();
        }

        @Override
        public Instagram getItem(int position) {
            return mFeeds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // A new row is inflated and its views are looked up once; recycled rows get their
            // holder back from the tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.cell_instagram_01, parent, false);

                holder = new ViewHolder();
                holder.lblUsername = (TextView) row.findViewById(R.id.lblUsername);
                holder.lblCaption = (TextView) row.findViewById(R.id.lblCaption);
                holder.lblLikeCount = (TextView) row.findViewById(R.id.lblLikeCount);
                holder.lblCreatedTime = (TextView) row.findViewById(R.id.lblCreatedTime);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.lblUsername.setTypeface(tfBold);
                holder.lblCaption.setTypeface(tfBold);
                holder.lblLikeCount.setTypeface(tfBold);
                holder.lblCreatedTime.setTypeface(tfBold);

                holder.imgPicture = (NetworkImageView) row.findViewById(R.id.imgMedia);
                // Width and height are both set to the screen width, so each media image is a
                // full-width square.
                holder.imgPicture.getLayoutParams().width = ScreenDeviceHelper.width(Instagram01Activity.this);
                holder.imgPicture.getLayoutParams().height = ScreenDeviceHelper.width(Instagram01Activity.this);

                holder.imgProfile = (NetworkImageView) row.findViewById(R.id.imgProfile);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            Instagram feed = getItem(position);

            holder.lblUsername.setText(feed.fullname);
            // 1 gives "1 like", 3 gives "3 likes" and 0 gives "0 like", since only counts above
            // one add the s.
            String totalLike = String.format("%d like%s", feed.like_count, feed.like_count > 1 ? "s" : "");
            holder.lblLikeCount.setText(totalLike);
            holder.lblCaption.setText(feed.caption);
            // created_time is epoch seconds held as a string, multiplied by 1000 for the
            // millisecond Date constructor: "1400000000" becomes 1400000000000 ms. A non-numeric
            // value throws NumberFormatException.
            holder.lblCreatedTime.setText(DateHelper.getTimeAsStringAgo(new Date(Long.parseLong(feed.created_time) * 1000)));

            // Without an image object, the picture view is given no new URL.
            if (feed.image != null) {
                holder.imgPicture.setImageUrl(feed.image.hdURL, mImageLoader);
            }
            holder.imgProfile.setImageUrl(feed.profile_picture, mImageLoader);

            // Stored on every bind so the recycled-row branch above can read it back.
            row.setTag(holder);

            return row;
        }

        public void clearCache() {

        }

        /**
         * Caches the row's child views so binding avoids repeated findViewById calls.
         */
        private class ViewHolder {
            public TextView lblUsername;
            public TextView lblCaption;
            public TextView lblCreatedTime;
            public TextView lblLikeCount;
            public ProgressBar progressBar;
            public NetworkImageView imgPicture;
            public NetworkImageView imgProfile;
        }
    }
}
