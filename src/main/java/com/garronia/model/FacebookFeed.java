/*
 * Holds one Graph API feed post and turns the "data" array of a feed response into a filtered list
 * of posts, each with its first page of comments. accessToken requests an app token with the
 * client-credentials grant and hands it to a listener. get fetches a feed URL, converts it with
 * convertToArray and reports whether another page exists and its URL. Both network calls go
 * through the shared application request queue and switch the calling activity's progress
 * indicator on at the start and off in either callback. Posts and their comments are Parcelable so
 * lists can move between Android components.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.da.FBPagePostDA;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeed implements Parcelable{
	public String id;
	public String message;

	public String link;
	public String picture;
	public String source;

	public String link_name;
	public String link_desc;
	public String link_caption;

	public String pageName;
	public String pageID;
	public String pagePicture;

	public String type;
	public String status_type;
	public String object_id;

	public String created_time;

	/**
	 * Stays 0 when the post carries no likes or comments summary.
	 */
	public int like_count;
	public int comment_count;
	/**
	 * Set only when the post JSON holds a comments "data" array; otherwise null.
	 */
	public List<FacebookFeedComment> comments;
	/**
	 * Graph paging URL for the next page of this post's comments, or empty text when paging has no
	 * next entry; null when there is no paging object.
	 */
	public String nextComment;

	/**
	 * Walks the array once and keeps response order, skipping non-object entries and posts that
	 * fail the filter; an empty array yields an empty list. The application context supplies
	 * SHOP_ID for the page-post lookup.
	 */
	public static List<FacebookFeed> convertToArray(Context context,
			JSONArray datas) {
		MyApplication myApplication = (MyApplication) context
				.getApplicationContext();

		List<FacebookFeed> feeds = new ArrayList<FacebookFeed>();
		final int max = datas.length();
		for (int i = 0; i < max; i++) {
			JSONObject eachFeed = datas.optJSONObject(i);
			if (eachFeed != null) {
				// Keeps only status, photo, link and video posts, drops a status whose message is
				// empty, and keeps a post that has a "to" field only when FBPagePostDA.isPostID
				// matches its id for this shop. For example {"type":"status","message":""} is
				// dropped, while {"type":"photo","to":{...}} survives only if the lookup returns
				// true; the lookup runs only when "to" is present.
				if (((eachFeed.optString("type").equals("status"))
						|| (eachFeed.optString("type").equals("photo"))
						|| (eachFeed.optString("type").equals("link")) || (eachFeed
						.optString("type").equals("video")))
						&& (!eachFeed.optString("type").equals("status") || !eachFeed
								.optString("message").equals(""))
						&& (eachFeed.isNull("to") || FBPagePostDA.isPostID(
								context, eachFeed.optString("id"),
								myApplication.SHOP_ID))) {
					FacebookFeed feed = new FacebookFeed();
					feed.id = eachFeed.optString("id");

					JSONObject from = eachFeed.optJSONObject("from");
					if (from != null) {
						feed.pageName = from.optString("name");
						feed.pageID = from.optString("id");
					}

					// Built even when "from" is absent, in which case pageID is null and formats
					// as the text null.
					feed.pagePicture = String.format(
							"https://graph.facebook.com/%s/picture",
							feed.pageID);
					feed.message = eachFeed.optString("message");
					feed.picture = eachFeed.optString("picture");
					if (eachFeed.optString("type").equals("photo")
							|| eachFeed.optString("type").equals("video")) {
						String object_id = eachFeed.optString("object_id");
						feed.picture = "https://graph.facebook.com/"
								+ object_id + "/picture?type=normal";
					}

					feed.link = eachFeed.optString("link");
					feed.source = eachFeed.optString("source");

					feed.link_name = eachFeed.optString("name");
					feed.link_desc = eachFeed.optString("description");
					feed.link_caption = eachFeed.optString("caption");

					feed.type = eachFeed.optString("type");
					feed.status_type = eachFeed.optString("status_type");

					feed.created_time = eachFeed.optString("created_time");

					// Reads likes.summary.total_count; both levels must be present and non-null.
					if (!eachFeed.isNull("likes")
							&& !eachFeed.optJSONObject("likes").isNull(
									"summary")) {
						feed.like_count = eachFeed.optJSONObject("likes")
								.optJSONObject("summary")
								.optInt("total_count");
					}

					if (!eachFeed.isNull("comments")
							&& !eachFeed.optJSONObject("comments").isNull(
									"summary")) {
						feed.comment_count = eachFeed.optJSONObject("comments")
								.optJSONObject("summary")
								.optInt("total_count");
					}

					// Comments are parsed inline rather than through
					// FacebookFeedComment.convertToObject; entries that are not objects are
					// skipped, and an absent "from" leaves name and profile_image null.
					JSONObject comments = eachFeed.optJSONObject("comments");
					if (comments != null) {
						JSONObject paging = comments.optJSONObject("paging");
						if (paging != null) {
							feed.nextComment = paging.optString("next");
						}

						JSONArray dataComments = comments.optJSONArray("data");
						if (dataComments != null) {
							List<FacebookFeedComment> aComments = new ArrayList<FacebookFeedComment>();
							final int maxComment = dataComments.length();
							for (int j = 0; j < maxComment; j++) {
								JSONObject eachComment = dataComments
										.optJSONObject(j);
								if (eachComment != null) {
									FacebookFeedComment comment = new FacebookFeedComment();
									JSONObject commentFrom = eachComment
											.optJSONObject("from");
									comment.id = eachComment
											.optString("id");
									if (commentFrom != null) {
										comment.name = commentFrom
												.optString("name");
										comment.profile_image = String
												.format("https://graph.facebook.com/%s/picture",
														commentFrom
																.optString("id"));
									}
									comment.message = eachComment
											.optString("message");
									comment.created_time = eachComment
											.optString("created_time");
									comment.like_count = eachComment
											.optInt("like_count");

									aComments.add(comment);
								}
							}

							feed.comments = aComments;
						}
					}

					feeds.add(feed);
				}
			}
		}
		return feeds;
	}

	// Parcelable
	public FacebookFeed() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; a change to one must be
	 * mirrored in the other or every later field shifts. The comment list is always created here,
	 * so a post read from a parcel never has null comments.
	 */
	public FacebookFeed(Parcel source) {
		super();

		this.id = source.readString();
		this.pageName = source.readString();
		this.pageID = source.readString();
		this.pagePicture = source.readString();
		this.message = source.readString();
		this.picture = source.readString();
		this.link = source.readString();
		this.source = source.readString();
		this.link_name = source.readString();
		this.link_desc = source.readString();
		this.link_caption = source.readString();
		this.type = source.readString();
		this.status_type = source.readString();
		this.object_id = source.readString();
		this.created_time = source.readString();

		this.like_count = source.readInt();
		this.comment_count = source.readInt();

		this.nextComment = source.readString();

		this.comments = new ArrayList<FacebookFeedComment>();
		source.readTypedList(this.comments, FacebookFeedComment.CREATOR);
	}

	/**
	 * Lets Android rebuild posts, and arrays of them, from a parcel.
	 */
	public static final Parcelable.Creator<FacebookFeed> CREATOR = new Parcelable.Creator<FacebookFeed>() {
		@Override
		public FacebookFeed createFromParcel(Parcel source) {
			return new FacebookFeed(source);
		}

		@Override
		public FacebookFeed[] newArray(int asize) {
			return new FacebookFeed[asize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Defines the parcel layout: fifteen strings from id to created_time, the two counts,
	 * nextComment, then the typed comment list.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.pageName);
		dest.writeString(this.pageID);
		dest.writeString(this.pagePicture);

		dest.writeString(this.message);
		dest.writeString(this.picture);
		dest.writeString(this.link);
		dest.writeString(this.source);

		dest.writeString(this.link_name);
		dest.writeString(this.link_desc);
		dest.writeString(this.link_caption);

		dest.writeString(this.type);
		dest.writeString(this.status_type);
		dest.writeString(this.object_id);
		dest.writeString(this.created_time);

		dest.writeInt(this.like_count);
		dest.writeInt(this.comment_count);

		dest.writeString(this.nextComment);

		dest.writeTypedList(this.comments);
	}


	/**
	 * Requests an app access token using the app id and secret held by the application object. The
	 * listener gets either the token or a ServerResponse built from the Volley error, never both.
	 */
	public static void accessToken(final Context context, final OnAccessTokenResponseListener listener) {
		final MyApplication myApplication = (MyApplication) context
				.getApplicationContext();
		// Only the two activity base classes have a progress indicator; other contexts run the
		// request without one.
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		}

		String url = String
				.format("https://graph.facebook.com/oauth/access_token?client_id=%s&client_secret=%s&grant_type=client_credentials",
						myApplication.FACEBOOK_API_APP_ID,
						myApplication.FACEBOOK_API_APP_SECRET);

		StringRequest sr = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (context instanceof AbstractFragmentActivity) {
							((AbstractFragmentActivity) context)
									.showProgress(false);
						} else if (context instanceof AbstractActivity) {
							((AbstractActivity) context).showProgress(false);
						}

						// Treats the body as access_token=<token> text and strips the key, so a
						// body "access_token=abc" yields "abc"; a body in another format passes
						// through with only that substring removed.
						String accessToken = response.replace("access_token=", "");

						if (listener != null)
							listener.onGetListener(accessToken, null);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (context instanceof AbstractFragmentActivity) {
							((AbstractFragmentActivity) context)
									.showProgress(false);
						} else if (context instanceof AbstractActivity) {
							((AbstractActivity) context).showProgress(false);
						}

						ServerResponse serverResponse = new ServerResponse(
								context, error);

						if (listener != null)
							listener.onGetListener(null, serverResponse);
					}
				});
		// Caching is off, so each call goes to the network.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	/**
	 * Fetches one page from a feed URL and reports the converted posts plus paging. accessToken
	 * must be the token embedded in the URL so the next-page link can be rewritten. A JSON error
	 * yields a parse-error ServerResponse and a network error a ServerResponse from the Volley
	 * error; both report hasMore false and a null next URL.
	 */
	public static void get(final Context context, String url, final String accessToken,
			final OnResponseListener listener) {
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		}

		StringRequest sr = new StringRequest(Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (context instanceof AbstractFragmentActivity) {
							((AbstractFragmentActivity) context)
									.showProgress(false);
						} else if (context instanceof AbstractActivity) {
							((AbstractActivity) context).showProgress(false);
						}

						try {
							JSONObject responseObject = new JSONObject(response);

							// getJSONArray throws when "data" is missing, which lands in the
							// parse-error branch below.
							JSONArray datas = responseObject.getJSONArray("data");
							List<FacebookFeed> mFeeds = convertToArray(context,
									datas);

							// Stays empty, with hasMore false, when the response has no
							// paging.next.
							String urlFeed = "";
							boolean hasMore = false;
							if (!responseObject.isNull("paging")
									&& !responseObject.getJSONObject("paging").isNull("next")) {
								hasMore = true;
								String urlString = responseObject.getJSONObject(
										"paging").getString("next");
								
								try {
									// Swaps the raw token inside the next URL for its UTF-8
									// URL-encoded form, so a token such as a|b becomes a%7Cb
									// before the URL is requested again.
									urlString = urlString.replace(accessToken, URLEncoder.encode(accessToken, "UTF-8"));

									urlFeed = urlString;
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();

									// Without a usable next URL the caller is told there are no
									// more pages.
									hasMore = false;
								}
							}

							if (listener != null)
								listener.onGetListener(mFeeds, hasMore, urlFeed,
										null);
						} catch (JSONException e) {
							e.printStackTrace();

							ServerResponse serverResponse = new ServerResponse(
									context
											.getString(R.string.json_parse_error));

							if (listener != null)
								listener.onGetListener(null, false, null,
										serverResponse);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (context instanceof AbstractFragmentActivity) {
							((AbstractFragmentActivity) context)
									.showProgress(false);
						} else if (context instanceof AbstractActivity) {
							((AbstractActivity) context).showProgress(false);
						}

						ServerResponse serverResponse = new ServerResponse(
								context, error);

						if (listener != null)
							listener.onGetListener(null, false, null,
									serverResponse);
					}
				});
		// One 30-second attempt and zero retries, so a slow response fails once rather than being
		// sent again.
		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		sr.setRetryPolicy(policy);
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	// Interface
	public interface OnAccessTokenResponseListener {
		/**
		 * Exactly one of accessToken and error is non-null.
		 */
		public void onGetListener(String accessToken, ServerResponse error);
	}

	/**
	 * Receives one page of posts; next is the URL to pass to get for the following page and is
	 * meaningful only when hasMore is true.
	 */
	public interface OnResponseListener {
		public void onGetListener(List<FacebookFeed> feeds, boolean hasMore,
				String next, ServerResponse error);
	}
}
