/*
 * Shows a Twitter user's timeline as an endlessly scrolling list. onCreate reads the account name
 * from the "layout_param" JSON extra, wires the list to a TweetAdapter and starts the first
 * GetTweetTask. That task first obtains an application bearer token, then fetches up to 20 tweets
 * older than the last row shown and appends them to the adapter. onScroll asks for the next page
 * when the last row comes into view. The mTweetTask, loadingMore, loadedAllData and inherited
 * networkFailed flags allow only one fetch at a time and stop paging once a page comes back empty.
 */
package com.garronia.module.twitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.th.nister.libraryproject.DateHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Twitter;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.FullScreenImageActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Twitter01Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListView mListView;
    private TweetAdapter mAdapter;
    /**
     * Holds the list returned by the most recent fetch; doInBackground replaces it on every run,
     * and onPostExecute appends it to the adapter.
     */
    private List<Twitter> mTweets;
    private String twitterAccount;
    /**
     * Non-null only while a fetch is running; refresh uses it as a single-flight guard, and
     * onPostExecute and onCancelled clear it.
     */
    private GetTweetTask mTweetTask;
    /**
     * Set in onPreExecute so that scroll events arriving during a fetch do not queue another page.
     */
    private boolean loadingMore = false;
    /**
     * Becomes true after a page returns no tweets; from then on onScroll never requests more.
     */
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // When the inherited forceStartSplashscreen flag is set, no layout, list or fetch is
        // created here.
        if(!forceStartSplashscreen){
            try {
                JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("layout_param"));
                // If the JSON cannot be parsed, the error is only logged and twitterAccount stays
                // null.
                twitterAccount = jsonObject.getString("account");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setContentView(R.layout.activity_list_layout);

            // Must run after setContentView, because it looks up the list and the failure layout
            // by id.
            _outletObject();

            refresh(null);
        }
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background request, and Android then calls onCancelled
        // instead of onPostExecute.
        if(mTweetTask != null) {
            mTweetTask.cancel(true);
            mTweetTask = null;
        }
        if(mAdapter != null) {
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    /**
     * Takes a View so it can double as a click handler; calls made while a task is running are
     * ignored.
     */
    public void refresh(View v){
        if(mTweetTask == null){
            mTweetTask = new GetTweetTask();
            mTweetTask.execute(twitterAccount);
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        setTitleApplication(layout_name);

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setOnScrollListener(this);

        mAdapter = new TweetAdapter(this);
        mListView.setAdapter(mAdapter);

        // Action
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Looks the tweet up by position, since getItemId returns 0 for every row.
                Twitter tweet = mAdapter.getItem(position);

                Intent i = null;
                try {
                    i = new Intent("android.intent.action.VIEW",
                            Uri.parse("twitter://status?status_id=" + tweet.id_str));
                    startActivity(i);
                }catch(Exception e) {
                    i = new Intent("android.intent.action.VIEW",
                            Uri.parse("http://twitter.com/example_user/status/" + tweet.id_str));
                    startActivity(i);
                }

            }
        });
    }

    // Load more
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts the rows up to the end of the screen; e.g. first visible 12 plus 8 visible gives
        // 20, and with 20 rows loaded the next page is requested.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        // The lastInScreen != 0 test stops an empty list, where 0 equals a total of 0, from
        // counting as scrolled to the bottom.
        if((lastInScreen != 0) && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed){
            refresh(null);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private class TweetAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Twitter> mTweets;
        /**
         * Shared application ImageLoader, used by the NetworkImageViews for profile and media
         * pictures.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        private Typeface tfBold;
        private Typeface tfNormal;

        public TweetAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            // Starts empty, so getCount returns 0 before the first page arrives.
            mTweets = new ArrayList<>();

            tfBold = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mTweets.size();
        }

        @Override
        public Twitter getItem(int position) {
            return mTweets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Uses the view-holder pattern: a new row is inflated and its child views are looked
            // up only when the list has no row to recycle.
            View row = convertView;
            ViewHolder holder;
            if(row == null) {
                row = mInflater.inflate(R.layout.cell_tweet_01, parent, false);
                holder = new ViewHolder();

                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.lblText = (TextView) row.findViewById(R.id.lblText);
                holder.lblRetweetCount = (TextView) row.findViewById(R.id.lblRetweetCount);
                holder.lblFavoriteCount = (TextView) row.findViewById(R.id.lblFavoriteCount);
                holder.lblDate = (TextView) row.findViewById(R.id.lblDate);

                holder.imgProfile = (NetworkImageView) row.findViewById(R.id.imgProfile);
                holder.imgLink = (ImageView) row.findViewById(R.id.imgLink);
                holder.imgTweet = (NetworkImageView) row.findViewById(R.id.imgTweet);

                // Typefaces are set only on newly inflated rows; recycled rows keep the ones they
                // already have.
                holder.lblName.setTypeface(tfBold);
                holder.lblText.setTypeface(tfNormal);
                holder.lblRetweetCount.setTypeface(tfNormal);
                holder.lblFavoriteCount.setTypeface(tfNormal);
                holder.lblDate.setTypeface(tfNormal);
            }else{
                holder = (ViewHolder)row.getTag();
            }
            row.setTag(holder);

            final Twitter tweet = getItem(position);
            holder.lblName.setText(tweet.user_name);
            holder.lblText.setText(tweet.text);

            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblText.setTextColor(myApplication.contentDetailColor);
            holder.lblRetweetCount.setTextColor(myApplication.contentDetailColor);
            holder.lblFavoriteCount.setTextColor(myApplication.contentDetailColor);
            holder.lblDate.setTextColor(myApplication.contentDetailColor);

            // Date for Twitter
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy", Locale.ENGLISH);
            try {
                // On a parse failure the date label is emptied, so a recycled row does not keep a
                // previous tweet's date.
                holder.lblDate.setText(DateHelper.getTimeAsStringAgo(dateFormatter.parse(tweet.created)));
            } catch (ParseException e) {
                holder.lblDate.setText("");
                e.printStackTrace();
            }

            holder.lblRetweetCount.setText(String.format("%d %s", tweet.retweet_count, getString(R.string.retweet)));
            // Appends "s" only when the count is above 1, so 1 gives "1 favorite", 2 gives "2
            // favorites" and 0 gives "0 favorite".
            holder.lblFavoriteCount.setText(String.format("%d %s%s",
                    tweet.favourites_count,
                    getString(R.string.favorite),
                    tweet.favourites_count>1?"s":"")
            );

            // Listeners are reassigned on every bind because a recycled row now shows a different
            // tweet, captured here as the final tweet.
            holder.imgLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With several links, the whole tweet goes to a chooser activity; with exactly
                    // one, its page opens directly; with none, the click does nothing.
                    if(tweet.urls.size() > 1){
                        // Go to dialog
                        Intent i = new Intent(v.getContext(), TwitterLinkActivity.class);
                        i.putExtra("tweet", tweet);
                        startActivity(i);
                    }
                    else if(tweet.urls.size() == 1){
                        // Go to website
                        Intent i = new Intent(v.getContext(), WebsiteActivity.class);
                        i.putExtra("layout_name", tweet.urls.get(0).display_url);
                        i.putExtra("website_url", tweet.urls.get(0).link);
                        startActivity(i);
                    }
                }
            });

            holder.imgTweet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Go to full-screen
                    Intent fullScreenIntent = new Intent(v.getContext(), FullScreenImageActivity.class);
                    fullScreenIntent.putExtra("image_url", tweet.media_url);
                    startActivity(fullScreenIntent);
                }
            });

            holder.imgProfile.setImageUrl(tweet.profile_image_url, mImageLoader);
            // Visibility is set in both branches because a recycled row may still show the
            // previous tweet's image or link icon.
            if(tweet.isMedia){
                holder.imgTweet.setVisibility(View.VISIBLE);
                holder.imgTweet.setImageUrl(tweet.media_url, mImageLoader);
            } else{
                holder.imgTweet.setVisibility(View.GONE);
            }
            if(tweet.isURL){
                holder.imgLink.setVisibility(View.VISIBLE);
            } else{
                holder.imgLink.setVisibility(View.GONE);
            }

            return row;
        }

        /**
         * Replaces the list reference itself, so later addItems calls append to the caller's list.
         */
        public void setItems(List<Twitter> mTweets) {
            this.mTweets = mTweets;
            notifyDataSetChanged();
        }

        public void addItem(Twitter item) {
            if(mTweets == null){
                mTweets = new ArrayList<Twitter>();
            }
            mTweets.add(item);

            notifyDataSetChanged();
        }

        /**
         * On a null list the given list is adopted as is rather than copied; otherwise the new
         * items are appended after the rows already shown.
         */
        public void addItems(List<Twitter> tweets) {
            if(mTweets == null){
                mTweets = tweets;
            }
            else{
                mTweets.addAll(tweets);
            }

            notifyDataSetChanged();
        }

        public void clearCache() {}

        private class ViewHolder {
            public TextView lblName;
            public TextView lblText;
            public TextView lblRetweetCount;
            public TextView lblFavoriteCount;
            public TextView lblDate;

            public NetworkImageView imgProfile;
            public ImageView imgLink;
            public NetworkImageView imgTweet;

        }

    }

    private class GetTweetTask extends AsyncTask<String, Void, List<Twitter>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Resets the inherited error flags before the request, so a retry starts from a normal
            // state.
            showProgress(true);
            networkFailed = false;
            serverError = false;
            serverResponse = null;

            loadingMore = true;
        }

        @Override
        protected List<Twitter> doInBackground(String... params) {
            String screenName = params[0];

            HttpURLConnection urlConnection = null;
            mTweets = new ArrayList<Twitter>();

            try {
                String additionParam = "";
                // On later pages, asks only for tweets older than the last row; e.g. a last id of
                // 1000 gives max_id=999, so that tweet is not returned again.
                if(mAdapter.getCount() > 0) {
                    Twitter lastTweet = mAdapter.getItem(mAdapter.getCount() - 1);
                    // Tweet ids exceed the int range, so the string id is parsed as a long.
                    long lastID = Long.parseLong(lastTweet.id_str) - 1;
                    additionParam = "&max_id=" + String.valueOf(lastID);
                }

                // The timeline URL ends in "screen_name=", so the account is appended directly,
                // followed by the page size.
                URL url = new URL(URL_USER_TIMELINE + screenName + "&count=20" + additionParam);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // A new token is requested for every page; if that fails, the empty string makes
                // new JSONObject throw, and the catch below marks the network as failed.
                String responseAuth = authenticateApp();
                JSONObject jsonAccess = new JSONObject(responseAuth);
                // Builds the Authorization header from the token type and access token, separated
                // by a space.
                String tokenPortador = jsonAccess.getString("token_type") + " " + jsonAccess.getString("access_token");
                urlConnection.setRequestProperty("Authorization", tokenPortador);
                urlConnection.setRequestProperty("Content-Type","application/json");
                urlConnection.connect();

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((urlConnection.getInputStream())));
                StringBuilder sb = new StringBuilder();
                String output;
                // readLine strips line breaks, and dropping them does not change how the JSON
                // array parses.
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }

                JSONArray jsonArray = new JSONArray(sb.toString());
                mTweets = Twitter.convertToArray(jsonArray);

            } catch (Exception e) {
                // Any failure, whether I/O, HTTP or JSON, is reported the same way, and the list
                // returned is the empty one created above.
                networkFailed = true;
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return mTweets;
        }

        @Override
        protected void onCancelled() {
            // Clears the guard so a later refresh can start a new task.
            showProgress(false);
            mTweetTask = null;
            loadingMore = false;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(List<Twitter> tweets) {
            showProgress(false);
            mTweetTask = null;

            // On failure loadingMore stays true; onScroll is blocked anyway by networkFailed, and
            // the next refresh resets both flags in onPreExecute.
            if(networkFailed){
                networkFailedState();
            }
            else {
                normalState();

                // An empty page means the timeline is exhausted, so scrolling stops triggering
                // loads.
                if(tweets.isEmpty()){
                    loadedAllData = true;
                }
                else {
                    mAdapter.addItems(mTweets);
                }
                loadingMore = false;
            }
        }

        // Returns whatever was read before a failure, or "" if nothing was read
        private String authenticateApp(){
            HttpURLConnection connection = null;
            StringBuilder sb = null;
            String paramAu = "grant_type=client_credentials";

            // Application-only OAuth2: the consumer key and secret, joined by a colon and Base64
            // encoded, are sent as Basic credentials.
            String credentialAccess = myApplication.TWITTER_CONSUMER_KEY + ":" + myApplication.TWITTER_CONSUMER_SECRET;
            // NO_WRAP keeps the encoded value on one line, since a line break would split the HTTP
            // header.
            String authorization = "Basic " + Base64.encodeToString(credentialAccess.getBytes(), Base64.NO_WRAP);

            try {
                URL url = new URL(URL_AUTH);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.addRequestProperty("Authorization", authorization);
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
                connection.connect();

                // The grant_type body is written after connect and before the response is read,
                // because the token is in the response to this POST.
                OutputStream os = connection.getOutputStream();
                os.write(paramAu.getBytes());
                os.flush();
                os.close();

                BufferedReader br = new BufferedReader(
                        new InputStreamReader((connection.getInputStream())));
                sb = new StringBuilder();
                String output;
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
            } catch (Exception e) {
                Log.e("Error POST", Log.getStackTraceString(e));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return sb == null ? "" : sb.toString();
        }

        private static final String URL_BASE = "https://api.twitter.com";
        /**
         * The token endpoint answers with a JSON object carrying the token_type and access_token
         * fields that doInBackground reads.
         */
        private static final String URL_AUTH = URL_BASE + "/oauth2/token";
        private static final String URL_USER_TIMELINE = URL_BASE + "/1.1/statuses/user_timeline.json?screen_name=";
    }
}
