/*
 * Models one live stream entry: it is built from server JSON, passed between Android components as
 * a Parcelable, and fetched with a Volley request. The static get builds the URL from the
 * application's host, key and token, shows progress on the calling activity and queues the
 * request. It then reports either a parsed LiveStream or a ServerResponse to the listener.
 * convertToObject does the JSON mapping for both get and convertToArray. The Parcel constructor
 * and writeToParcel must keep the same field order.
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

public class LiveStream implements Parcelable {

    public int id;
    public String title;
    public String detail;
    public String link;
    public String rtsp;
    public CustomImage cover;
    public CustomImage schedule;
    public int shop;

    /**
     * Returns null for a null object so that convertToArray can drop it. Missing string keys
     * become empty strings and a missing "id" becomes 0.
     */
    public static LiveStream convertToObject(JSONObject obj) {
        LiveStream liveStream;
        if (obj == null) {
            liveStream = null;
        } else {
            liveStream = new LiveStream();
            liveStream.id = obj.optInt("id");
            liveStream.title = obj.optString("title");
            liveStream.detail = obj.optString("detail");
            liveStream.link = obj.optString("link");
            // A missing or JSON-null "rtsp" leaves the field null instead of setting it to a
            // string.
            if (!obj.isNull("rtsp")) {
                liveStream.rtsp = obj.optString("rtsp");
            }
            // cover and schedule are both nested image objects handed to
            // CustomImage.convertToObject. When either key is absent or JSON null, its field stays
            // null.
            JSONObject cover = obj.optJSONObject("cover");
            if (cover != null) {
                liveStream.cover = CustomImage.convertToObject(cover);
            }

            JSONObject schedule = obj.optJSONObject("schedule");
            if (!obj.isNull("schedule")) {
                liveStream.schedule = CustomImage.convertToObject(schedule);
            }
        }

        return liveStream;
    }

    /**
     * Expects a non-null array. An element that is not an object gives null from optJSONObject, so
     * convertToObject returns null and the entry is left out. For example, [obj, 5, obj] gives a
     * two-element list.
     */
    public static List<LiveStream> convertToArray(JSONArray datas) {
        List<LiveStream> liveStreams = new ArrayList<LiveStream>();

        for (int i = 0; i < datas.length(); i++) {
            LiveStream liveStream = convertToObject(datas.optJSONObject(i));
            if (liveStream != null) {
                liveStreams.add(liveStream);
            }
        }

        return liveStreams;
    }

    /**
     * Each finished request reports through one call with one argument null: a LiveStream
     * (possibly null) on success, or a ServerResponse on failure.
     */
    public interface OnResponseListener {
        void onGetListener(LiveStream liveStream, ServerResponse serverResponse);
    }

    public LiveStream() {

    }

    /**
     * Reads fields in the exact order writeToParcel writes them; any reordering or added field
     * must change both methods together.
     */
    public LiveStream(Parcel source) {
        this.id = source.readInt();
        this.title = source.readString();
        this.detail = source.readString();
        this.link = source.readString();
        this.rtsp = source.readString();
        this.cover = source.readParcelable(CustomImage.class.getClassLoader());
        this.schedule = source.readParcelable(CustomImage.class.getClassLoader());
        this.shop = source.readInt();
    }

    public static final Creator<LiveStream> CREATOR = new Creator<LiveStream>() {
        @Override
        public LiveStream createFromParcel(Parcel parcel) {
            return new LiveStream(parcel);
        }

        @Override
        public LiveStream[] newArray(int i) {
            return new LiveStream[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.detail);
        parcel.writeString(this.link);
        parcel.writeString(this.rtsp);
        // cover and schedule may be null. writeParcelable records the null, so readParcelable in
        // the constructor returns null for them again.
        parcel.writeParcelable(this.cover, i);
        parcel.writeParcelable(this.schedule, i);
        parcel.writeInt(this.shop);
    }

    /**
     * Requires a context whose application object is MyApplication, or the cast throws
     * ClassCastException. Progress is toggled only when the context is one of the two activity
     * bases. Any other context still gets the request and the callback.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/getLiveStream/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {
                // Progress is hidden first on every outcome, so the indicator shown before queuing
                // is cleared even when parsing fails afterwards.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    final int status = responseObject.optInt("status");
                    // A "status" of 0, or no status at all since optInt defaults to 0, marks a
                    // server-side failure. The whole response object is wrapped in a
                    // ServerResponse.
                    if (status == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        LiveStream liveStream = null;
                        // A missing or null "data" delivers a null LiveStream with no
                        // ServerResponse. A "data" that is not an object makes getJSONObject
                        // throw, which lands in the parse-error branch below.
                        if (!responseObject.isNull("data")) {
                            liveStream = LiveStream.convertToObject(responseObject.getJSONObject("data"));
                        }
                        if (listener != null) {
                            listener.onGetListener(liveStream, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON reaches the listener as a ServerResponse
                    // holding the localized parse-error string.
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, serverResponse);
                    }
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
                // Volley failures such as timeouts, HTTP error codes or no connection are turned
                // into a ServerResponse built from the context and the error.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        });

        // Caching is off, so each call goes to the server instead of being answered from a stored
        // earlier response.
        sr.setShouldCache(false);
        // The request goes on the application's shared queue and get returns at once. The result
        // arrives later through the listener.
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
