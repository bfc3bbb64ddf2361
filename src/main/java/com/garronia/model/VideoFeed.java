/*
 * Models one video entry from a paged JSON feed and fetches such a feed over the network. get
 * shows the calling screen's progress indicator and queues an uncached GET on the application's
 * shared request queue. On reply it hides the indicator, parses the body's items array through
 * convertToArray and convertToObject, and derives paging data from nextPageToken. Results and
 * failures both reach the one OnResponseListener callback. Instances are Parcelable, so the parcel
 * constructor and writeToParcel must keep exactly the same field order.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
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

public class VideoFeed implements Parcelable {
	
	/**
	 * On success, error is null and aVideos is a list, possibly empty. On a parse or network
	 * failure, aVideos is null, hasMore is false and nextPageToken is the empty string, so callers
	 * must check error before using the list.
	 */
	public static interface OnResponseListener {
		public void onGetListener(List<VideoFeed> aVideos, boolean hasMore, String nextPageToken, ServerResponse error);
	}
	
	/**
	 * convertToObject never fills author, content or duration, so parsed entries keep null, null
	 * and 0 there; id and videoID both receive the same resourceId videoId.
	 */
	public String id;
	public String author;
	public String content;
	public String published;
	public String title;
	public String detail;
	public String updated;
	public int duration;
	public CustomImage image;
	public String videoID;
	
	/**
	 * Returns null both for null input and for entries titled "Private video", and convertToArray
	 * drops those nulls. published and updated both take publishedAt. Each of the default, medium
	 * and high thumbnails fills smallURL, mediumURL or hdURL only when that key is present and
	 * non-null.
	 */
	public static VideoFeed convertToObject(JSONObject oJson) {
		VideoFeed obj = (oJson == null? null : new VideoFeed());
		if (obj == null) return null;
		
		JSONObject oSnippet = oJson.optJSONObject("snippet");
		obj.id = oSnippet.optJSONObject("resourceId").optString("videoId");
		obj.published = oSnippet.optString("publishedAt");
		obj.title = oSnippet.optString("title");
		// Returning here, before the remaining fields are read, is what keeps private entries out
		// of the list.
		if (obj.title.equals("Private video")) return null;
		obj.detail = oSnippet.optString("description");
		obj.updated = oSnippet.optString("publishedAt");
		JSONObject aImages = oSnippet.optJSONObject("thumbnails");
		obj.image = new CustomImage();
		if (!aImages.isNull("default"))	obj.image.smallURL = aImages.optJSONObject("default").optString("url");
		if (!aImages.isNull("medium")) obj.image.mediumURL = aImages.optJSONObject("medium").optString("url");
		if (!aImages.isNull("high")) obj.image.hdURL = aImages.optJSONObject("high").optString("url");
		obj.videoID = obj.id;
		return obj;
	}
	
	/**
	 * Never returns null: a null array gives an empty list. Elements that are not objects come
	 * back null from optJSONObject and are skipped, as are private entries, so three items with
	 * one private one yield a list of two.
	 */
	public static List<VideoFeed> convertToArray(JSONArray jsons) {
		List<VideoFeed> aVideos = new ArrayList<VideoFeed>();
		if (jsons == null) return aVideos;
		
		VideoFeed video;
		int i=0, max=jsons.length();
		for (i=0; i<max; i++) {
			video = convertToObject(jsons.optJSONObject(i));
			if (video == null) continue;
			aVideos.add(video);
		}
		return aVideos;
	}
	
	
	public VideoFeed() {
		
	}
	
	/**
	 * Reads must follow writeToParcel's order exactly (seven strings, an int, the image, then a
	 * string), or every later field is misread.
	 */
	public VideoFeed(Parcel p) {
	        id = p.readString();
	        author = p.readString();
	        content = p.readString();
	        published = p.readString();
	        title = p.readString();
	        detail = p.readString();
	        updated = p.readString();
	        duration = p.readInt();
	        image = p.readParcelable(CustomImage.class.getClassLoader());
	        videoID = p.readString();
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	/**
	 * Any field added here must also be read at the matching position in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel p, int flags) {
        p.writeString(id);
        p.writeString(author);
        p.writeString(content);
        p.writeString(published);
        p.writeString(title);
        p.writeString(detail);
        p.writeString(updated);
        p.writeInt(duration);
        p.writeParcelable(image, flags);
        p.writeString(videoID);
	}
	
	
	/**
	 * The Android Parcelable machinery uses this field to rebuild instances and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<VideoFeed> CREATOR = new Parcelable.Creator<VideoFeed>() {

		@Override
		public VideoFeed createFromParcel(Parcel p) {
			return new VideoFeed(p);
		}

		@Override
		public VideoFeed[] newArray(int size) {
			return new VideoFeed[size];
		}
	};
	
	/**
	 * The url is requested exactly as given. The progress indicator is shown only when the context
	 * is one of the two activity base classes; any other context gets none, and both callbacks run
	 * later, after this method has returned.
	 */
	public static void get(final Context context, String url, final OnResponseListener listener) {
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		}
		Log.i("TAG", "URL: "+url);
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
		    public void onResponse(String response) {
				// The indicator is hidden before parsing, so it also goes away when parsing fails.
				if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity) context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity) context).showProgress(false);
				}
				try {
					JSONObject oResponse = new JSONObject(response);
					// getJSONArray throws when items is missing, which sends control to the
					// parse-error branch.
					JSONArray aJson = oResponse.getJSONArray("items");
					String token = "";
					// An absent or null nextPageToken leaves token as ""; a token such as "abc"
					// sets hasMore to true.
					if (!oResponse.isNull("nextPageToken")) token = oResponse.optString("nextPageToken");
					boolean hasMore = false;
					if (token != null && !token.equals("")) hasMore = true;
					
					List<VideoFeed> aVideos = VideoFeed.convertToArray(aJson);
					if (listener != null) listener.onGetListener(aVideos, hasMore, token, null);
					
				} catch (JSONException e) {
					e.printStackTrace();
					ServerResponse error = new ServerResponse(context.getString(R.string.json_parse_error));
					if (listener != null) listener.onGetListener(null, false, "", error);
				}
		    }
		}, new Response.ErrorListener() {
			@Override
		    public void onErrorResponse(VolleyError error) {
				if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity) context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity) context).showProgress(false);
				}
		        // A network or HTTP failure is wrapped from the VolleyError, and the listener
		        // receives a null list.
		        ServerResponse err = new ServerResponse(context, error);
		        if (listener != null) listener.onGetListener(null, false, "", err);
		    }
		});
		
		// Caching is turned off so that each call, including a repeated page request, goes to the
		// network.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}
	
	
	
}
