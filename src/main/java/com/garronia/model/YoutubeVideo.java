/*
 * Models a video record from the app's own API and loads the list of those records. get builds the
 * endpoint from the hostname, key and token held on MyApplication, shows the calling screen's
 * progress indicator and queues an uncached GET. On reply it hides the indicator, then either
 * reports a server error when status is 0 or converts the data array through convertToArray and
 * convertToObject. Every outcome goes to the one OnResponseListener callback. The Parcelable
 * methods share one field order.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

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

public class YoutubeVideo implements Parcelable {
	
	/**
	 * The list is filled with a null error on success. A server status of 0 gives an empty list
	 * plus an error, while a parse or network failure gives a null list plus an error, so callers
	 * must handle both a null list and an empty one.
	 */
	public static interface OnResponseListener {
		public void onGetListener(List<YoutubeVideo> aVideos, ServerResponse error);
	}
	
	public int id;
	public String name;
	public String detail;
	public String youtube_key;
	public String created;
	public int status;
	public int shop;
	public CustomImage image;
	
	/**
	 * Missing keys become 0 or the empty string through optInt and optString. Only hdURL is set on
	 * the image, so smallURL and mediumURL stay at CustomImage's defaults.
	 */
	public static YoutubeVideo convertToObject(JSONObject oJson) {
		YoutubeVideo obj = (oJson == null? null : new YoutubeVideo());
		if (obj == null) return null;
		
		obj.id = oJson.optInt("id");
		obj.name = oJson.optString("name");
		obj.detail = oJson.optString("detail");
		obj.youtube_key = oJson.optString("youtube_key");
		obj.created = oJson.optString("created");
		obj.status = oJson.optInt("status");
		obj.shop = oJson.optInt("shop");
		
		obj.image = new CustomImage();
		// The thumbnail address is derived from the key: youtube_key "k1" gives a path ending in
		// /vi/k1/hqdefault.jpg, and an empty key leaves an empty path segment.
		obj.image.hdURL = "http://img.youtube.com/vi/"+obj.youtube_key+"/hqdefault.jpg";
		
		return obj;
	}
	
	/**
	 * Never returns null: a null array yields an empty list, and elements that are not JSON
	 * objects are dropped.
	 */
	public static List<YoutubeVideo> convertToArray(JSONArray jsons) {
		List<YoutubeVideo> aVideos = new ArrayList<YoutubeVideo>();
		if (jsons == null) return aVideos;
		
		YoutubeVideo video;
		int i=0, max=jsons.length();
		for (i=0; i<max; i++) {
			video = convertToObject(jsons.optJSONObject(i));
			if (video == null) continue;
			aVideos.add(video);
		}
		return aVideos;
	}
	
	
	public YoutubeVideo() {
		
	}
	
	/**
	 * Reads must follow writeToParcel's order exactly: an int, four strings, two ints, then the
	 * image.
	 */
	public YoutubeVideo(Parcel p) {
		id = p.readInt();
		name = p.readString();
		detail = p.readString();
		youtube_key = p.readString();
		created = p.readString();
		status = p.readInt();
		shop = p.readInt();
		image = p.readParcelable(CustomImage.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		
		return 0;
	}

	@Override
	public void writeToParcel(Parcel p, int flags) {
		p.writeInt(id);
		p.writeString(name);
		p.writeString(detail);
		p.writeString(youtube_key);
        p.writeString(created);
        p.writeInt(status);
        p.writeInt(shop);
        p.writeParcelable(image, flags);
	}
	
	
	public static final Parcelable.Creator<YoutubeVideo> CREATOR = new Parcelable.Creator<YoutubeVideo>() {

		@Override
		public YoutubeVideo createFromParcel(Parcel p) {
			return new YoutubeVideo(p);
		}

		@Override
		public YoutubeVideo[] newArray(int size) {
			return new YoutubeVideo[size];
		}
	};
	
	/**
	 * The context's application context must be a MyApplication, because the cast fails otherwise.
	 */
	public static void get(final Context context, final OnResponseListener listener) {
		MyApplication myApplication = (MyApplication) context.getApplicationContext();
		// The endpoint takes the form hostname/getVideo/key/token.
		String url = String.format("%s/getVideo/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		}
		
		StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
			@Override
		    public void onResponse(String response) {
				if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity) context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity) context).showProgress(false);
				}
				try {
					JSONObject oResponse = new JSONObject(response);
					ServerResponse err;
					List<YoutubeVideo> aVideos;
					// A missing status also reads as 0 through optInt, so the reply is then
					// handled as a server error.
					int status = oResponse.optInt("status");
					
					if (status == 0) {
						//Server response
						err = new ServerResponse(oResponse);
						if (listener != null) listener.onGetListener(new ArrayList<YoutubeVideo>(), err);
						return;
					}
					
					// When data is missing, optJSONArray gives null and convertToArray turns that
					// into an empty list, which is reported as a success with no error.
					JSONArray aJson = oResponse.optJSONArray("data");
					
					aVideos = YoutubeVideo.convertToArray(aJson);
					if (listener != null) listener.onGetListener(aVideos, null);
					
				} catch (JSONException e) {
					e.printStackTrace();
					ServerResponse error = new ServerResponse(context.getString(R.string.json_parse_error));
					if (listener != null) listener.onGetListener(null, error);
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
		        // Network failures give a null list, unlike the status 0 case, which gives an
		        // empty one.
		        ServerResponse err = new ServerResponse(context, error);
		        if (listener != null) listener.onGetListener(null, err);
		    }
		});
		
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}
	
	
	
}
