/*
 * Shows one Facebook post passed in the launching Intent, followed by its comments, in a single
 * ListView, and fetches further comment pages from the Graph API as the user reaches the bottom.
 * onCreate puts an empty comment list and the first page URL on the shared mFeed object. onScroll
 * calls refresh and then _getComment once the last row is visible, and the response callback
 * appends the comments, stores the next page URL (empty when done) and notifies the adapter. The
 * adapter shows row 0 as the post, row 1 as a separator and rows from 2 as comments. Tapping the
 * post picture opens a web page, a YouTube player or a full-screen image, depending on the post
 * type.
 */
package com.garronia.module.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.th.nister.libraryproject.DateHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.FacebookFeed;
import com.garronia.model.FacebookFeedComment;
import com.garronia.model.ServerResponse;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.FullScreenImageActivity;
import com.garronia.single_theme.YoutubePlayerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements OnScrollListener itself so that reaching the end of the list drives pagination; mFeed
 * is read and written by the adapter, the loader callback and the scroll handler alike.
 */
public class FacebookDetailActivity extends AbstractActivity implements AbsListView.OnScrollListener {

    public static final String TAG = "FacebookDetailActivity";
    private ListView mListView;
    private FeedAdapter mAdapter;
    private FacebookFeed mFeed;
    /**
     * Graph API token from the Intent extras, appended to the first comments URL built in
     * onCreate.
     */
    private String ACCESS_TOKEN;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_post);

        /** Get Bundle **/
        Bundle data = getIntent().getExtras();
        if (data != null) {
            ACCESS_TOKEN = data.getString("access_token");
        }

        // forceStartSplashscreen is inherited from AbstractActivity; when it is set, no feed is
        // read and the list is never built, so mAdapter stays null.
        if (!forceStartSplashscreen) {
            mFeed = getIntent().getExtras().getParcelable("feed");
            if (mFeed == null) {
                finish();
            } else {
                // Comments always start empty here, whatever the parcel carried, and the first
                // page URL is built from the post id. Nothing is fetched yet; the first request
                // comes from onScroll once the short two-row list fits on screen.
                mFeed.comments = new ArrayList<FacebookFeedComment>();
                mFeed.nextComment = "https://graph.facebook.com/" + mFeed.id + "/comments?access_token=" + ACCESS_TOKEN;
                // Must run after mFeed is set, because the adapter reads mFeed on every count and
                // row.
                _outletObject();
            }
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        setTitleApplication("Feed's Detail");
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        /** Find Resource **/
        mListView = (ListView) findViewById(R.id.listView);

        mAdapter = new FeedAdapter(this);
        mListView.setOnScrollListener(this);
        mListView.setAdapter(mAdapter);

    }

    @Override
    public void onDestroy() {
        // mAdapter is null when the activity finished early or skipped setup, hence the check.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Load more event
     **/
    public void refresh(View v) {
        // A null or empty nextComment means the last page has arrived. The View argument is
        // ignored; onScroll passes null.
        if (mFeed.nextComment != null && !mFeed.nextComment.equals("")) {
            _getComment();
        }
    }

    /**
     * Set when a request starts and cleared only on a successful response; while it is true,
     * onScroll starts no new request, though refresh itself does not check it.
     */
    private boolean loadingMore = false;

    private void _getComment() {
        loadingMore = true;
        // Requests the URL held in mFeed.nextComment, which the callback then overwrites with the
        // following page's URL.
        FacebookFeedComment.get(this, mFeed.nextComment, new FacebookFeedComment.OnResponseListener() {
            @Override
            public void onGetListener(List<FacebookFeedComment> feeds, boolean isHasMore, String nextURL, ServerResponse error) {
                if (error == null) {
                    // Check there have more data?
                    if (isHasMore) {
                        // Storing "" rather than a URL on the last page is what refresh and
                        // onScroll test to stop further requests.
                        mFeed.nextComment = nextURL;
                    } else {
                        mFeed.nextComment = "";
                    }

                    // Pages are appended in arrival order, and notifyDataSetChanged makes getCount
                    // grow by the page size, e.g. from 2 rows to 27 after a first page of 25
                    // comments.
                    mFeed.comments.addAll(feeds);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                    normalState();

                } else {
                    // On error, nextComment and the list are left unchanged; a code equal to the
                    // application's shop-closed code gets its own handler, and any other code
                    // shows the server-failure state.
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
     * Maps list positions onto mFeed: row 0 is the post itself, row 1 a separator, and row n from
     * 2 onward is comment n-2.
     */
    private class FeedAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;
        private Typeface tfBold;
        private Typeface tfNormal;

        public FeedAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mImageLoader = MyApplication.getInstance().getImageLoader();
            // Both fonts are loaded once per adapter and shared by all rows.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        public int getCount() {
            // Get Main Row + Self-Separator
            return (mFeed.comments != null) ? mFeed.comments.size() + 2 : 1;
        }

        public FacebookFeedComment getItem(int position) {
            // Position 2 maps to comments index 0 and position 4 to index 2; position 0 returns
            // null because the post row has no comment.
            return (position <= 0) ? null : mFeed.comments.get(position - 2);
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Each call inflates a fresh row without reusing convertView, so the layout is chosen
         * purely by position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            if (position == 0) {
                /* First Row */
                row = mInflater.inflate(R.layout.cell_facebook_feed_showlike_01, parent, false);
                ViewHolder holder = new ViewHolder();
                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.lblText = (TextView) row.findViewById(R.id.lblText);
                holder.lblCaption = (TextView) row.findViewById(R.id.lblCaption);
                holder.lblLikeCount = (TextView) row.findViewById(R.id.lblLikeCount);
                holder.lblCommentCount = (TextView) row.findViewById(R.id.lblCommentCount);
                holder.lblDate = (TextView) row.findViewById(R.id.lblDate);
                holder.imgProfile = (NetworkImageView) row.findViewById(R.id.imgProfile);
                holder.imgPicture = (NetworkImageView) row.findViewById(R.id.imgPicture);

                holder.lblName.setTypeface(tfBold);
                holder.lblText.setTypeface(tfNormal);
                holder.lblCaption.setTypeface(tfNormal);
                holder.lblLikeCount.setTypeface(tfNormal);
                holder.lblCommentCount.setTypeface(tfNormal);
                holder.lblDate.setTypeface(tfNormal);

                // Check Type => If Link OR Video has caption
                if (mFeed.type.equals("link") || mFeed.type.equals("video")) {
                    holder.lblCaption.setVisibility(View.VISIBLE);
                    holder.lblCaption.setText(mFeed.link_name);
                }else{
                    holder.lblCaption.setVisibility(View.GONE);
                }

                if (mFeed.picture != null && !mFeed.picture.equals("")) {
                    /** Has Picture **/
                    holder.imgPicture.setVisibility(View.VISIBLE);
                    holder.imgPicture.setImageUrl(mFeed.picture, mImageLoader);

                    // The click target depends on post type: a link opens in WebsiteActivity, a
                    // video passes the extracted YouTube id to the player (which is "" when the
                    // link is not a recognised YouTube URL), and anything else shows the picture
                    // full screen.
                    holder.imgPicture.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mFeed.type.equals("link")) {
                                Intent i = new Intent(v.getContext(), WebsiteActivity.class);
                                i.putExtra("layout_name", mFeed.link_name);
                                i.putExtra("website_url", mFeed.link);
                                startActivity(i);
                            } else if (mFeed.type.equals("video")) {
                                Intent i = new Intent(FacebookDetailActivity.this, YoutubePlayerActivity.class);
                                i.putExtra("videoID", getYoutubeVideoId(mFeed.link));
                                startActivity(i);
                            } else {
                                Intent fullScreenIntent = new Intent(v.getContext(), FullScreenImageActivity.class);
                                fullScreenIntent.putExtra("image_url", mFeed.picture);
                                startActivity(fullScreenIntent);
                            }
                        }
                    });

                } else {
                    /** Has Not Picture **/
                    holder.imgPicture.setVisibility(View.GONE);
                }

                holder.lblName.setText(mFeed.pageName);
                holder.lblText.setText(mFeed.message);
                holder.lblName.setTextColor(myApplication.contentTopicColor);
                holder.lblText.setTextColor(myApplication.contentDetailColor);

                holder.lblLikeCount.setTextColor(myApplication.contentDetailColor);
                holder.lblCommentCount.setTextColor(myApplication.contentDetailColor);
                holder.lblDate.setTextColor(myApplication.contentDetailColor);

                // Set Date
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                try {
                    holder.lblDate.setText(DateHelper.getTimeAsStringAgo(dateFormatter.parse(mFeed.created_time)));
                } catch (ParseException e) {
                    holder.lblDate.setText("");
                    e.printStackTrace();
                }

                // Format String Total
                String totalLike = String.format("%d like%s", mFeed.like_count, (mFeed.like_count > 1) ? "s" : "");
                String totalComment = String.format("%d comment%s", mFeed.comment_count, (mFeed.comment_count > 1) ? "s" : "");

                // Set Total
                holder.lblLikeCount.setText(totalLike);
                holder.lblCommentCount.setText(totalComment);

                // Set Profile
                holder.imgProfile.setImageUrl(mFeed.pagePicture, mImageLoader);
                row.setTag(holder);

            } else if (position == 1) {
                /* Self Separator */
                row = mInflater.inflate(R.layout.cell_separator, parent, false);

            } else {
                /* Each Row */
                row = mInflater.inflate(R.layout.cell_facebook_comment, parent, false);
                // comment is non-null here because position is at least 2.
                FacebookFeedComment comment = getItem(position);

                ViewHolder holder = new ViewHolder();
                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.lblText = (TextView) row.findViewById(R.id.lblText);
                holder.lblLikeCount = (TextView) row.findViewById(R.id.lblLikeCount);
                holder.lblDate = (TextView) row.findViewById(R.id.lblDate);
                holder.imgProfile = (NetworkImageView) row.findViewById(R.id.imgProfile);

                holder.lblName.setTypeface(tfBold);
                holder.lblText.setTypeface(tfNormal);
                holder.lblLikeCount.setTypeface(tfNormal);
                holder.lblDate.setTypeface(tfNormal);

                holder.lblName.setText(comment.name);
                holder.lblText.setText(comment.message);
                holder.lblName.setTextColor(myApplication.contentTopicColor);
                holder.lblText.setTextColor(myApplication.contentDetailColor);

                holder.lblLikeCount.setTextColor(myApplication.contentDetailColor);
                holder.lblDate.setTextColor(myApplication.contentDetailColor);

                // Set Date
                SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
                try {
                    holder.lblDate.setText(DateHelper.getTimeAsStringAgo(dateFormatter.parse(comment.created_time)));
                } catch (ParseException e) {
                    holder.lblDate.setText("");
                    e.printStackTrace();
                }

                // Format String Total
                String totalLike = String.format("%d like%s", comment.like_count, (comment.like_count > 1) ? "s" : "");
                holder.lblLikeCount.setText(totalLike);

                // Set Profile
                holder.imgProfile.setImageUrl(comment.profile_image, mImageLoader);
                row.setTag(holder);
            }
            return row;
        }

        private class ViewHolder {
            public TextView lblName, lblText, lblLikeCount, lblCommentCount, lblDate, lblCaption;
            public NetworkImageView imgPicture, imgProfile;
        }

        public void clearCache() {
        }
    }

    /**
     * Returns "" unless the URL is non-blank, starts with "http" and matches the pattern with an
     * 11-character id.
     */
    public static String getYoutubeVideoId(String youtubeUrl) {
        String video_id = "";
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            String expression = "^.*((youtu.be" + "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);
            if (matcher.matches()) {
                String candidateId = matcher.group(7);
                // Candidates of any other length are dropped, so the result is either an
                // 11-character id or "".
                if (candidateId != null && candidateId.length() == 11)
                    video_id = candidateId;
            }
        }
        return video_id;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first visible item 3 with 4 items visible out of 7 gives 7, equal to the total,
        // so the bottom row is on screen.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // Zero means nothing is laid out yet, so there is no bottom to test.
        if (lastInScreen == 0)
            return;
        if (mFeed.nextComment != null && !mFeed.nextComment.equals("")) {
            // Loads only when the bottom is reached, no request is already running and the
            // inherited networkFailed flag is clear.
            if ((lastInScreen == totalItemCount) && !(loadingMore) && !networkFailed) {
                refresh(null);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
