/*
 * Shows a Facebook page's posts as an endlessly scrolling list. onCreate reads the page account
 * from the "layout_param" JSON extra, builds the list and calls refresh. The first refresh fetches
 * an access token. The token callback builds the first Graph API URL and calls refresh again,
 * which reaches _getFeed. Each feed response is appended to mFeeds and leaves the next-page URL in
 * url_feed. onScroll calls refresh again when the last row shows, guarded by the loadingMore and
 * loadedAllData flags. Tapping a row opens the post detail, and tapping its picture opens a page,
 * a video or a full-screen image, depending on the post type.
 */
package com.garronia.module.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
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
import com.garronia.model.ServerResponse;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.FullScreenImageActivity;
import com.garronia.single_theme.YoutubePlayerActivity;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Facebook01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListView mListView;
    private FeedAdapter mAdapter;
    private List<FacebookFeed> mFeeds = new ArrayList<>();

    public final static String TAG = "Facebook01Activity";

    /**
     * Set when a page request starts and cleared when it succeeds, so scroll callbacks during a
     * pending request don't start a second one.
     */
    private boolean loadingMore = false;
    /**
     * Becomes true once a response reports no next page; onScroll then stops loading.
     */
    private boolean loadedAllData = false;
    /**
     * Holds the first-page URL built after the token arrives, then each response's next-page URL.
     */
    private String url_feed;

    /**
     * Stays null until the token callback sets it; refresh uses that to choose between fetching a
     * token and fetching the feed.
     */
    private String ACCESS_TOKEN;

    private String facebookAccount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_feed);

        // The launching Intent must carry extras; getExtras() returning null would throw here.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        try {
            // If layout_param is not valid JSON or lacks "account", the exception is only logged
            // and facebookAccount stays null.
            facebookAccount = new JSONObject(getIntent().getExtras().getString("layout_param")).getString("account");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Views are built and the first load starts only when forceStartSplashscreen is not set.
        if (!forceStartSplashscreen){
            _outletObject();
            refresh(null);
        }

    }

    /**
     * The first call goes to _getPageToken, whose callback calls refresh again. Every later call,
     * such as from onScroll, loads the next page through _getFeed.
     */
    public void refresh(View v){

        if (ACCESS_TOKEN == null || ACCESS_TOKEN.equals("")){
            _getPageToken();
        } else {
            _getFeed();
        }

    }

    private void _getPageToken(){
        FacebookFeed.accessToken(Facebook01Activity.this, new FacebookFeed.OnAccessTokenResponseListener() {
            @Override
            public void onGetListener(String access_token, ServerResponse error) {
                if (error == null){
                    normalState();
                    ACCESS_TOKEN = access_token;

                    try {
                        // Asks for 20 posts per page, with comment and like summaries for the
                        // counts. The token is URL-encoded as UTF-8. If encoding fails, refresh is
                        // not called and the list stays empty.
                        url_feed = String.format("https://graph.facebook.com/%s/posts?fields=from,object_id,link,message,story,picture,name,caption,description,comments.limit(1).summary(true),likes.limit(1).summary(true),shares,type&limit=20&access_token=%s", facebookAccount, URLEncoder.encode(ACCESS_TOKEN, "utf-8"));
                        refresh(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }



                } else {
                    // A shop-closed code gets its own screen; any other error shows the generic
                    // failure state.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)){
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }

    private void _getFeed(){
        // Set before the request goes out, so scroll events that arrive before the callback are
        // ignored.
        loadingMore = true;

        FacebookFeed.get(Facebook01Activity.this, url_feed, ACCESS_TOKEN, new FacebookFeed.OnResponseListener() {
            @Override
            public void onGetListener(List<FacebookFeed> feeds, boolean hasNextPage, String nextPage, ServerResponse error) {
                if (error == null){
                    // Pages are appended, never replaced, and nothing in this class clears mFeeds,
                    // so posts build up in load order.
                    mFeeds.addAll(feeds);
                    mAdapter.notifyDataSetChanged();
                    loadedAllData = !hasNextPage;
                    // The next URL is stored even on the last page; loadedAllData keeps it from
                    // being used.
                    url_feed = nextPage;
                    normalState();
                    loadingMore = false;
                } else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)){
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }



    @Override
    public void onDestroy() {
        // mAdapter is null when _outletObject never ran because the splash screen was forced.
        if (mAdapter != null) {
            mAdapter.clearCache();
        }

        super.onDestroy();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        setTitleApplication(layout_name);

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mListView = (ListView) findViewById(R.id.listView);
        // The adapter reads mFeeds directly, so notifyDataSetChanged after addAll is what redraws
        // the list.
        mAdapter = new FeedAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen gets the current token and the tapped post, looked up by
                // position.
                Intent i = new Intent(view.getContext(), FacebookDetailActivity.class);
                i.putExtra("access_token", ACCESS_TOKEN);
                i.putExtra("feed", mAdapter.getItem(position));
                startActivity(i);
            }
        });
    }

    /**
     * Adapter over the activity's mFeeds. It recycles row views through a ViewHolder kept in each
     * row's tag.
     */
    private class FeedAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Typeface tfBold, tfNormal;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        public FeedAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // tfBold loads the Black font file and tfNormal the Bold one, once per adapter.
            tfBold = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mFeeds.size();
        }

        @Override
        public FacebookFeed getItem(int position) {
            return mFeeds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click handler uses position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A new row is inflated and gets its typefaces once. A recycled row reuses the holder
            // stored by setTag at the end of this method.
            if (v == null) {
                v = mInflater.inflate(R.layout.cell_facebook_feed_01, parent, false);

                holder = new ViewHolder();
                holder.lblName = (TextView) v.findViewById(R.id.lblName);
                holder.lblText = (TextView) v.findViewById(R.id.lblText);
                holder.lblCaption = (TextView) v.findViewById(R.id.lblCaption);
                holder.lblLikeCount = (TextView) v.findViewById(R.id.lblLikeCount);
                holder.lblCommentCount = (TextView) v.findViewById(R.id.lblCommentCount);
                holder.lblDate = (TextView) v.findViewById(R.id.lblDate);

                holder.imgProfile = (NetworkImageView) v.findViewById(R.id.imgProfile);
                holder.imgPicture = (NetworkImageView) v.findViewById(R.id.imgPicture);

                holder.lblName.setTypeface(tfBold);
                holder.lblText.setTypeface(tfNormal);
                holder.lblCaption.setTypeface(tfNormal);
                holder.lblLikeCount.setTypeface(tfNormal);
                holder.lblCommentCount.setTypeface(tfNormal);
                holder.lblDate.setTypeface(tfNormal);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final FacebookFeed feed = getItem(position);

            // The caption shows only for link and video posts. feed.type must be non-null here.
            if (feed.type.equals("link") || feed.type.equals("video")){
                holder.lblCaption.setVisibility(View.VISIBLE);
                holder.lblCaption.setText(feed.link_name);
            } else {
                holder.lblCaption.setVisibility(View.GONE);

            }

            // The click listener is set again on each bind, so a recycled row opens the post it
            // now shows, not an earlier one.
            if (feed.picture !=null && !feed.picture.equals("")){
                holder.imgPicture.setVisibility(View.VISIBLE);
                holder.imgPicture.setImageUrl(feed.picture, mImageLoader);
                holder.imgPicture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (feed.type.equals("link")){
                            Intent i = new Intent(v.getContext(), WebsiteActivity.class);
                            i.putExtra("layout_name", feed.link_name);
                            i.putExtra("website_url", feed.link);
                            startActivity(i);
                        } else if (feed.type.equals("video")){
                            // A URL with an 11-character YouTube id opens the in-app player.
                            // Otherwise the link goes to any app that handles ACTION_VIEW.
                            String videoID = getYoutubeVideoId(feed.link);
                            if (videoID == null || videoID.equals("")){
                                Intent playVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.link));
                                startActivity(playVideo);
                            } else {
                                Intent i = new Intent(Facebook01Activity.this, YoutubePlayerActivity.class);
                                i.putExtra("videoID", videoID);
                                startActivity(i);
                            }
                        } else {
                            Intent i = new Intent(v.getContext(), FullScreenImageActivity.class);
                            i.putExtra("image_url", feed.picture);
                            startActivity(i);
                        }
                    }
                });
            } else {
                holder.imgPicture.setVisibility(View.GONE);
            }

            holder.lblName.setText(feed.pageName);
            holder.lblText.setText(feed.message);

            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblText.setTextColor(myApplication.contentDetailColor);
            holder.lblLikeCount.setTextColor(myApplication.contentDetailColor);
            holder.lblCommentCount.setTextColor(myApplication.contentDetailColor);
            holder.lblDate.setTextColor(myApplication.contentDetailColor);

            // If the date does not parse, the label is blanked, so a recycled row keeps no stale
            // date.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.getDefault());
            try {
                holder.lblDate.setText(DateHelper.getTimeAsStringAgo(dateFormatter.parse(feed.created_time)));
            } catch (ParseException e) {
                holder.lblDate.setText("");
                e.printStackTrace();
            }

            // Plural only above one: 0 gives "0 like", 1 gives "1 like", 2 gives "2 likes".
            String totalLike = String.format("%d like%s", feed.like_count, feed.like_count>1?"s":"");
            String totalComment = String.format("%d comment%s", feed.comment_count, feed.comment_count>1?"s":"");

            holder.lblLikeCount.setText(totalLike);
            holder.lblCommentCount.setText(totalComment);

            holder.imgProfile.setImageUrl(feed.pagePicture, mImageLoader);

            // Storing the holder here lets a recycled row skip the findViewById calls.
            v.setTag(holder);

            return v;
        }

        private class ViewHolder {
            public TextView lblName;
            public TextView lblText;
            public TextView lblCaption;
            public TextView lblLikeCount;
            public TextView lblCommentCount;
            public TextView lblDate;


            public NetworkImageView imgProfile;
            public NetworkImageView imgPicture;

        }

        public void clearCache() {
        }
    }

    public static String getYoutubeVideoId(String youtubeUrl)
    {
        String video_id="";

        // The "http" prefix check is case-sensitive, unlike the pattern.
        if (youtubeUrl != null && youtubeUrl.trim().length() > 0 && youtubeUrl.startsWith("http")) {

            String expression = "^.*((youtu.be"+ "\\/)" + "|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
            CharSequence input = youtubeUrl;

            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(input);

            if (matcher.matches()) {

                // group 7 holds the candidate video id; YouTube ids are 11 characters long
                String candidateId = matcher.group(7);
                if(candidateId!=null && candidateId.length()==11)
                    video_id = candidateId;
            }
        }

        return video_id;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, with 20 rows loaded, first visible row 15 and 5 visible, lastInScreen is
        // 20, which equals totalItemCount, so the next page loads. The check for zero stops a load
        // while the list is still empty, when 0 + 0 equals a total of 0.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if ((lastInScreen != 0) && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore) {
            // No automatic load while the inherited network or server error flags are set.
            if (!networkFailed && !serverError){
                refresh(null);
            }
        }
    }
}
