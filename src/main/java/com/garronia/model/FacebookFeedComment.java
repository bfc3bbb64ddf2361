/*
 * Holds one comment on a feed post and converts Graph API comment JSON into lists of them. get
 * fetches a comments page URL, such as a post's nextComment, converts its "data" array with
 * convertToArray and reports whether another page follows. Like FacebookFeed, it shows and hides
 * the calling activity's progress indicator. It is Parcelable so comments travel inside a
 * parcelled post.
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
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFeedComment implements Parcelable {
	public String id;
	public String name;
	public String profile_image;
	public String message;
	public String created_time;
	public int like_count;

	// Parcelable
	public FacebookFeedComment() {
		super();
	}

	/**
	 * Reads in the same order writeToParcel writes: five strings, then like_count.
	 */
	public FacebookFeedComment(Parcel source) {
		super();

		this.id = source.readString();
		this.name = source.readString();
		this.profile_image = source.readString();
		this.message = source.readString();
		this.created_time = source.readString();
		this.like_count = source.readInt();
	}

	public static final Parcelable.Creator<FacebookFeedComment> CREATOR = new Parcelable.Creator<FacebookFeedComment>() {
		@Override
		public FacebookFeedComment createFromParcel(Parcel source) {
			return new FacebookFeedComment(source);
		}

		@Override
		public FacebookFeedComment[] newArray(int asize) {
			return new FacebookFeedComment[asize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A field added here must be read at the same position in the Parcel constructor, or
	 * FacebookFeed's typed list of comments will read misaligned data.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.id);
		dest.writeString(this.name);
		dest.writeString(this.profile_image);
		dest.writeString(this.message);
		dest.writeString(this.created_time);
		dest.writeInt(this.like_count);
	}

	/**
	 * Non-object entries become null in convertToObject and are skipped, so the list can be
	 * shorter than the array; order is kept.
	 */
	public static List<FacebookFeedComment> convertToArray(Context context,
			JSONArray datas) {
		List<FacebookFeedComment> comments = new ArrayList<FacebookFeedComment>();

		final int max = datas.length();
		for (int i = 0; i < max; i++) {
			JSONObject data = datas.optJSONObject(i);
			FacebookFeedComment comment = convertToObject(context, data);
			if (comment != null)
				comments.add(comment);
		}
		return comments;
	}

	/**
	 * Returns null for null input. Otherwise every field is filled with optString or optInt, so
	 * missing keys give empty text or 0, and a missing or null "from" leaves name and
	 * profile_image null.
	 */
	public static FacebookFeedComment convertToObject(Context context,
			JSONObject data) {
		FacebookFeedComment comment = null;
		if (data != null) {
			comment = new FacebookFeedComment();
			comment.id = data.optString("id");
			if (!data.isNull("from")) {
				comment.profile_image = String.format(
						"https://graph.facebook.com/%s/picture", data
								.optJSONObject("from").optString("id"));
				comment.name = data.optJSONObject("from").optString("name");
			}
			comment.message = data.optString("message");
			comment.created_time = data.optString("created_time");
			comment.like_count = data.optInt("like_count");
		}
		return comment;
	}

	/**
	 * Requests one page of comments; unlike FacebookFeed.get, the paging.next URL is passed on
	 * unchanged. On either failure the listener gets a null list, hasMore false and a null next
	 * URL.
	 */
	public static void get(final Context context, String url,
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

							// A missing "data" array throws and is reported as a parse error.
							JSONArray datas = responseObject.getJSONArray("data");
							List<FacebookFeedComment> aComments = convertToArray(
									context, datas);

							String urlFeed = "";
							boolean hasMore = false;
							if (!responseObject.isNull("paging")
									&& !responseObject.getJSONObject("paging")
											.isNull("next")) {
								hasMore = true;
								urlFeed = responseObject.getJSONObject(
										"paging").getString("next");
							}

							if (listener != null)
								listener.onGetListener(aComments, hasMore,
										urlFeed, null);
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
		// One 30-second attempt with no retries, and caching is off, so each call hits the
		// network.
		int socketTimeout = 30000;
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
				0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		sr.setRetryPolicy(policy);
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	// Interface
	public interface OnResponseListener {
		/**
		 * Carries either comments with paging or an error; after a successful parse, next is empty
		 * when hasMore is false.
		 */
		public void onGetListener(List<FacebookFeedComment> comments,
				boolean hasMore, String next, ServerResponse error);
	}
}
