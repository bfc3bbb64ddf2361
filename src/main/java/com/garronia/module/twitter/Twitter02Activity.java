/*
 * Shows a paged list of one account's recent posts, read from the Twitter v1.1 user timeline on a
 * background task. onCreate reads the account name from the layout_param JSON extra, builds the
 * list and starts the first load through refresh. onScroll calls refresh again when the last row
 * comes into view. GetTweetTask gets an app-only bearer token, asks for up to 20 posts older than
 * the last one shown, and appends them to TweetAdapter. The fields mTweetTask, loadingMore and
 * loadedAllData, with the inherited networkFailed flag, keep at most one load running and decide
 * when scrolling may ask for another page.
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

public class Twitter02Activity extends AbstractActivity implements AbsListView.OnScrollListener {
	/**
	 * Holds the page GetTweetTask fetched most recently. doInBackground replaces it with a new
	 * list on each run, and onPostExecute appends it to the adapter, which keeps its own list.
	 */
	private List<Twitter> mTweets;
	private TweetAdapter mAdapter;
	private ListView mListView;
	
	/**
	 * Non-null only while a fetch is running. refresh starts a task only when this is null, and
	 * onPostExecute and onCancelled set it back to null.
	 */
	private GetTweetTask mTweetTask;
	private String twitterAccount;
	
	/**
	 * Set in onPreExecute and cleared when the result or a cancel is handled, so onScroll cannot
	 * queue a second page while one is loading.
	 */
	private boolean loadingMore=false;
	/**
	 * Becomes true once a page comes back empty. From then on onScroll stops calling refresh for
	 * the life of the activity.
	 */
	private boolean loadedAllData = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		setContentView(R.layout.activity_list_layout);
		// Setup runs only while the inherited forceStartSplashscreen flag is clear; otherwise no
		// list is built and nothing is fetched.
		if (!forceStartSplashscreen) {
			try {
				// If layout_param is not valid JSON or has no account key, the exception is only
				// printed and twitterAccount stays null. The task then appends the text null to
				// the timeline URL.
				JSONObject jsonObject = new JSONObject(getIntent().getExtras().getString("layout_param"));
				twitterAccount =  jsonObject.getString("account");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			_outletObject();
			refresh(null);
		}
	}

	@Override
	public void onDestroy() {
		// cancel(true) interrupts the background work and makes the task run onCancelled instead
		// of onPostExecute, so no result reaches the adapter after the activity is gone.
		if (mTweetTask != null) {
			mTweetTask.cancel(true);
			mTweetTask = null;
		}
		if (mAdapter != null) {
            mAdapter.clearCache();
        }
		super.onDestroy();
	}
	
	/**
	 * The View argument is ignored, so code callers pass null. The null check means a call made
	 * while a load is running does nothing.
	 */
	public void refresh(View btnRefresh) {
		if (mTweetTask == null) {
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
		// onScroll below drives paging, so the list must report its scroll position to this
		// activity.
		mListView.setOnScrollListener(this);
		mListView.setDivider(null);
		mAdapter = new TweetAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Twitter tweet = mAdapter.getItem(position);
				try {
				    // Tries the installed app's URI scheme first. startActivity throws when no app
				    // handles that scheme, which falls through to the web link below.
				    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://status?status_id=" + tweet.id_str));
				    startActivity(i);
				} catch (Exception e) {
				    // Twitter app not installed: open the tweet in the browser
				    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/sampleaccount/status/" + tweet.id_str));
				    startActivity(i);
				}
			}
		});
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// For example, with firstVisibleItem 15, visibleItemCount 5 and totalItemCount 20,
		// lastInScreen is 20. That equals the total, so the next page is requested.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		// An empty list gives 0 == 0 below, and this return keeps that from counting as reaching
		// the end.
		if (lastInScreen == 0) return;
		if (!loadedAllData && lastInScreen == totalItemCount && !loadingMore && !networkFailed) {
			refresh(null);
		}
	}
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	
	/**
	 * Binds Twitter items to cell_tweet_02 rows and recycles rows through a ViewHolder kept in the
	 * row's tag.
	 */
	private class TweetAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<Twitter> mTweets;
		private Typeface tfBold, tfNormal, tfLight;
		/**
		 * Shared Volley image loader from the application singleton, used by every
		 * NetworkImageView in the rows.
		 */
		private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
		public TweetAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mTweets = new ArrayList<Twitter>();
			// The three typefaces are loaded from assets once per adapter and only applied to
			// newly inflated rows.
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
			tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
			tfLight = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Light.ttf");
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
			// Every row reports id 0; nothing here looks items up by id.
			return 0;
		}
		
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder = null;
			// Fonts are set only when a row is first built, because they don't change with the
			// data. Recycled rows get back the same holder from the tag.
			if (row == null) {
				row = mInflater.inflate(R.layout.cell_tweet_02, parent, false);
				holder = new ViewHolder();
				holder.lblName = (TextView) row.findViewById(R.id.lblName);
				holder.lblText = (TextView) row.findViewById(R.id.lblText);
				holder.lblRetweetCount = (TextView) row.findViewById(R.id.lblRetweetCount);
				holder.lblFavoriteCount = (TextView) row.findViewById(R.id.lblFavoriteCount);
				holder.lblDate = (TextView) row.findViewById(R.id.lblDate);
				holder.imgProfile = (NetworkImageView) row.findViewById(R.id.imgProfile);
				holder.imgLink = (ImageView) row.findViewById(R.id.imgLink);
				holder.imgTweet = (NetworkImageView) row.findViewById(R.id.imgTweet);
				holder.lblName.setTypeface(tfBold);
				holder.lblText.setTypeface(tfNormal);
				holder.lblRetweetCount.setTypeface(tfNormal);
				holder.lblFavoriteCount.setTypeface(tfNormal);
				holder.lblDate.setTypeface(tfLight);
			}
			else 
				holder = (ViewHolder) row.getTag();
			row.setTag(holder);

			final Twitter tweet = getItem(position);
			holder.lblName.setText(tweet.user_name);
			holder.lblText.setText(tweet.text);
			// Colors come from the application's theme values and are applied on every bind.
			holder.lblName.setTextColor(myApplication.contentTopicColor);
			holder.lblText.setTextColor(myApplication.contentDetailColor);
			holder.lblRetweetCount.setTextColor(myApplication.contentDetailColor);
			holder.lblFavoriteCount.setTextColor(myApplication.contentDetailColor);
			holder.lblDate.setTextColor(myApplication.contentDetailColor);
			// The pattern matches the API's created_at text, such as "Wed Aug 27 13:08:45 +0000
			// 2008". Locale.US lets the English day and month names parse on a device set to any
			// language. On a parse failure the date is left blank.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy",Locale.US);
			try {
				holder.lblDate.setText(DateHelper.getTimeAsStringAgo(dateFormatter.parse(tweet.created)));
			} catch (ParseException e) {
				holder.lblDate.setText("");
				e.printStackTrace();
			}
			// For example, retweet_count 3 gives "3 " followed by the localized retweet word.
			holder.lblRetweetCount.setText(String.format("%d %s", tweet.retweet_count, getString(R.string.retweet)));
			// The "s" is added only for counts above 1, so 0 and 1 keep the singular word.
			holder.lblFavoriteCount.setText(String.format("%d %s%s", tweet.favourites_count, getString(R.string.favorite), (tweet.favourites_count > 1 ? "s" : "")));
			// Listeners are reset on every bind because rows are recycled, and each closure
			// captures this position's tweet. More than one link opens the link list, exactly one
			// opens WebsiteActivity directly, and none does nothing.
			holder.imgLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (tweet.urls.size() > 1) {
						Intent intent = new Intent(v.getContext(), TwitterLinkActivity.class);
						intent.putExtra("tweet", tweet);
						startActivity(intent);
					} else if (tweet.urls.size() == 1) {
						Intent intent = new Intent(v.getContext(), WebsiteActivity.class);
						intent.putExtra("layout_name", tweet.urls.get(0).display_url);
						intent.putExtra("website_url", tweet.urls.get(0).link);
						startActivity(intent);
					}
				}
			});
			holder.imgTweet.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent fullScreenIntent = new Intent(v.getContext(), FullScreenImageActivity.class);
					fullScreenIntent.putExtra("image_url", tweet.media_url);
					startActivity(fullScreenIntent);
				}
			});
			// Setting the URL on every bind replaces the image a recycled row was showing.
			holder.imgProfile.setImageUrl(tweet.profile_image_url, mImageLoader);
			// Visibility is set in both branches so a recycled row never keeps the previous
			// tweet's media or link icon.
			if (tweet.isMedia) {
				holder.imgTweet.setVisibility(View.VISIBLE);
				holder.imgTweet.setImageUrl(tweet.media_url, mImageLoader);
			} else
				holder.imgTweet.setVisibility(View.GONE);
			if(tweet.isURL) holder.imgLink.setVisibility(View.VISIBLE);
			else holder.imgLink.setVisibility(View.GONE);
			
			return row;
		}

		/**
		 * Adopts the given list itself rather than a copy, then redraws.
		 */
		public void setItems(List<Twitter> tweets) {
			mTweets = tweets;
			notifyDataSetChanged();
		}
		
		public void addItem(Twitter tweet) {
			if (mTweets == null) {
				mTweets = new ArrayList<Twitter>();
			}
			mTweets.add(tweet);
			notifyDataSetChanged();
		}

		/**
		 * When no list exists the passed list becomes the adapter's list; otherwise its items are
		 * appended and the list is redrawn.
		 */
		public void addItems(List<Twitter> tweet) {
			if (mTweets == null) {
				mTweets = tweet;
			}
			else mTweets.addAll(tweet);
			notifyDataSetChanged();
		}
		
		public void clearCache() {
		}

		private class ViewHolder {
			public TextView lblName, lblText, lblDate, lblRetweetCount, lblFavoriteCount;
			public ImageView imgLink;
			public NetworkImageView imgProfile, imgTweet;
		}

	}
	
	/**
	 * Takes the screen name as its single parameter and returns one page of posts.
	 */
	private class GetTweetTask extends AsyncTask<String, Void, List<Twitter>> {
		private static final String URL_BASE		= "https://api.twitter.com";
		private static final String URL_AUTH		= URL_BASE + "/oauth2/token";
		private static final String URL_USER_TIMELINE		= URL_BASE + "/1.1/statuses/user_timeline.json?screen_name=";
		/**
		 * Gets an app-only token through the OAuth2 client-credentials flow: it posts
		 * grant_type=client_credentials with Basic auth made from the consumer key and secret, and
		 * returns the raw JSON body. It returns "" when the call fails before any body was read.
		 */
		private String authenticateApp() {
			HttpURLConnection connection = null;
			StringBuilder builder = null;
			try {
				URL twitterUrl = new URL(URL_AUTH);
				connection = (HttpURLConnection) twitterUrl.openConnection();
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setDoInput(true);
				String cred = myApplication.TWITTER_CONSUMER_KEY + ":" + myApplication.TWITTER_CONSUMER_SECRET;
				// NO_WRAP keeps the encoded credentials on one line, as an HTTP header value
				// requires.
				String auth = "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
				String params = "grant_type=client_credentials";
				connection.addRequestProperty("Authorization", auth);
				connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
				connection.connect();
				OutputStream output = connection.getOutputStream();
				output.write(params.getBytes());
				output.flush();
				output.close();
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				builder = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					builder.append(line);
				}
			} catch (Exception e) {
				Log.e("Error POST", Log.getStackTraceString(e));
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return builder == null ? "" : builder.toString();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
			// Flags are reset before each load, so an earlier failure does not block this one or
			// leave the error state showing.
			networkFailed = false;
			serverError = false;
			serverResponse = null;
			loadingMore = true;
		}
		
		@Override
		protected List<Twitter> doInBackground(String... params) {
			String screenName = params[0];
			HttpURLConnection connection = null;
			// Starts from an empty list, so a failed fetch returns an empty page and networkFailed
			// decides how it is handled.
			mTweets = new ArrayList<Twitter>();
			try {
				String additionParam = "";
				// page on: only ask for tweets older than the last one already shown
				if (mAdapter.getCount() > 0) {
					Twitter lastTweet = mAdapter.getItem(mAdapter.getCount()-1);
					// For example, a last id_str of 1000 gives max_id=999, so the post already
					// shown is not fetched again.
					long lastID = Long.parseLong(lastTweet.id_str) - 1;
					additionParam = "&max_id=" + String.valueOf(lastID);
				}
				URL twitterUrl = new URL(URL_USER_TIMELINE + screenName + "&count=20" + additionParam);
				connection = (HttpURLConnection) twitterUrl.openConnection();
				connection.setRequestMethod("GET");
				// A new token is requested for every page. If authenticateApp returned "", the
				// JSONObject constructor throws and the load is marked failed.
				String jsonString = authenticateApp();
				JSONObject jsonAccess = new JSONObject(jsonString);
				// Builds the Authorization value from the response, as the token type, a space,
				// then the access token.
				String tokenPortador = jsonAccess.getString("token_type") + " " + jsonAccess.getString("access_token");
				connection.setRequestProperty("Authorization", tokenPortador);
				connection.setRequestProperty("Content-Type", "application/json");
				connection.connect();
				BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					builder.append(line);
				}
				// The timeline response is a JSON array of post objects, which
				// Twitter.convertToArray turns into model objects.
				JSONArray jsonTweetArray = new JSONArray(builder.toString());
				mTweets = Twitter.convertToArray(jsonTweetArray);
			} catch (Exception e) {
				// Any failure here, whether connection, HTTP error on getInputStream, or JSON
				// parsing, marks the network as failed for onPostExecute and onScroll.
				networkFailed = true;
				e.printStackTrace();
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return mTweets;
		}
		
		@Override
		protected void onCancelled() {
			// Clears the running task and loadingMore so a later refresh can start a new load.
			showProgress(false);
			mTweetTask = null;
			loadingMore = false;
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(List<Twitter> result) {
			showProgress(false);
			mTweetTask = null;
			if (networkFailed) {
				networkFailedState();
			} else {
				normalState();
				// An empty page means the timeline is exhausted, so scrolling stops requesting
				// more.
				if (result.isEmpty())
					loadedAllData = true;
				else {
					mAdapter.addItems(mTweets);
				}
				loadingMore = false;
			}
		}

	}
	
}
