/*
 * Turns list-style JSON items into Playlist objects, moves them between components as Parcels, and
 * fetches them over the network with Volley. Both network methods follow the same pattern: show a
 * progress indicator when the context is one of the two activity base classes, queue a non-cached
 * GET, then hide the indicator in whichever callback fires before reporting to the listener. get()
 * parses an "items" array plus an optional "nextPageToken" for paging. getChannelByUsername() asks
 * the YouTube channels endpoint for only the id of a named channel. The Parcel writer and the
 * Parcel constructor must keep the same field order.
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

public class Playlist implements Parcelable {

    /**
     * Only id, title, summary and image are filled by convertToObject; the other fields stay null
     * or 0 unless they come in through a Parcel.
     */
    public String id;
    public String published;
    public String updated;

    public String title;
    public String summary;
    public String content;
    public String author;

    public int totalVideo;
    public CustomImage image;

    // Parcelable
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /* Parcelable */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one by one;
        // moving or adding a field on one side only shifts every value after it.
        dest.writeString(this.id);
        dest.writeString(this.published);
        dest.writeString(this.updated);

        dest.writeString(this.title);
        dest.writeString(this.summary);
        dest.writeString(this.content);
        dest.writeString(this.author);

        dest.writeInt(this.totalVideo);
        // A null image is written as a null marker, and readParcelable then returns null.
        dest.writeParcelable(this.image, flags);
    }

    /* Parcelable */
    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        public Playlist createFromParcel(Parcel source) {
            // Delegates to the Parcel constructor, which reads fields in the same order
            // writeToParcel wrote them.
            return new Playlist(source);
        }

        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };

    /* Parcelable */
    public Playlist(Parcel source) {
        this.id = source.readString();
        this.published = source.readString();
        this.updated = source.readString();

        this.title = source.readString();
        this.summary = source.readString();
        this.content = source.readString();
        this.author = source.readString();

        this.totalVideo = source.readInt();
        // The CustomImage class loader lets the Parcel find and build the nested CustomImage.
        this.image = (CustomImage) source.readParcelable(CustomImage.class.getClassLoader());
    }

    /**
     * Used by convertToObject; every field starts null or 0.
     */
    public Playlist() {}

    /**
     * Builds a Playlist from one YouTube-style item. A null object yields null. A missing
     * "snippet" or "thumbnails" object is treated as an empty object, so its fields stay empty.
     */
    public static Playlist convertToObject(JSONObject object) {
        Playlist o = null;
        if (object == null) {
            o = null;
        } else {
            o = new Playlist();
            // optString gives an empty string when "id" is missing, so a parsed playlist never has
            // a null id.
            o.id = object.optString("id");

            JSONObject snippet = object.optJSONObject("snippet");
            if (snippet == null) {
                snippet = new JSONObject();
            }
            o.title = snippet.optString("title");
            // isNull is true for a missing key or a JSON null, so in those cases summary stays
            // null; title, in contrast, becomes an empty string when missing.
            if (!snippet.isNull("description")) {
                o.summary = snippet.optString("description");
            }

            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            if (thumbnails == null) {
                thumbnails = new JSONObject();
            }
            // An image object is always created, even with no thumbnails, so callers get a
            // non-null image whose URLs may be null.
            o.image = new CustomImage();
            if (!thumbnails.isNull("default")) {
                o.image.smallURL = thumbnails.optJSONObject("default").optString("url");
            }

            if (!thumbnails.isNull("medium")) {
                o.image.mediumURL = thumbnails.optJSONObject("medium").optString("url");
            }

            if (!thumbnails.isNull("high")) {
                o.image.hdURL = thumbnails.optJSONObject("high").optString("url");
            }

        }
        // Null is returned only when the input object itself was null.
        return o;
    }

    /**
     * Never returns null: a null array gives an empty list. Entries that are not JSON objects make
     * optJSONObject return null and are dropped, so [{...}, 5, {...}] yields two playlists.
     */
    public static List<Playlist> convertToArray(JSONArray objects) {
        List<Playlist> aPlaylist = new ArrayList<>();
        if (objects != null) {
            int max = objects.length();
            for (int i = 0; i < max; i++) {
                Playlist o = convertToObject(objects.optJSONObject(i));
                if (o != null) {
                    aPlaylist.add(o);
                }
            }
        }
        return aPlaylist;
    }

    /**
     * The URL is used exactly as given, so paging parameters such as a page token must already be
     * in it; results arrive only through the listener.
     */
    public static void get(final Context context, String url, final OnResponseListener listener) {

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(string);
                    // getJSONArray throws when "items" is missing, which sends the response to the
                    // parse-error branch rather than yielding an empty list.
                    JSONArray items = object.getJSONArray("items");
                    List<Playlist> aPlaylist = convertToArray(items);

                    // The token defaults to an empty string so the listener never receives null.
                    // For example {"nextPageToken":"ABC"} gives loadMore true and token "ABC";
                    // with no token it gives false and "".
                    String nextPageToken = "";
                    if (!object.isNull("nextPageToken")) {
                        nextPageToken = object.optString("nextPageToken");
                    }

                    boolean loadMore = false;
                    if (nextPageToken != null && !nextPageToken.equals("")) {
                        loadMore = true;
                    }

                    if (listener != null) {
                        // A null ServerResponse marks success.
                        listener.onGetListener(aPlaylist, loadMore, nextPageToken, null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // A body that is not valid JSON, or has no "items" array, is reported as a
                    // null list with the localized parse-error message.
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onGetListener(null, false, "", serverResponse);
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

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, false, "", serverResponse);
                }
            }
        });

        // Caching is off so every call goes to the network.
        sr.setShouldCache(false);
        // Queued on the application-wide request queue; the method returns at once.
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    public static void getChannelByUsername(final Context context, String username, final OnResponseChannelIDListener listener) {

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // part=id limits the response to channel ids; the developer key comes from the application
        // object.
        String url = String.format("https://www.googleapis.com/youtube/v3/channels?key=%s&forUsername=%s&part=id", myApplication.YOUTUBE_DEVELOPER_KEY, username);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObj = new JSONObject(string);
                    JSONObject pageInfo = responseObj.optJSONObject("pageInfo");
                    int totalResults = pageInfo.optInt("totalResults");
                    // Zero results is reported as an empty channel id with no error, which the
                    // listener can tell apart from the null id sent on a network error.
                    if (totalResults == 0) {
                        listener.onGetListener("", null);
                    } else {
                        JSONArray items = responseObj.optJSONArray("items");
                        // Only the first matching item is used.
                        JSONObject aObject = items.optJSONObject(0);
                        String channelID = aObject.optString("id");
                        listener.onGetListener(channelID, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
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

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    // A network failure yields a null channel id plus the error.
                    listener.onGetListener(null, serverResponse);
                }
            }
        });

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);

    }

    public interface OnResponseListener {
        /**
         * loadMore is true only when nextPageToken is non-empty; on failure the list is null and
         * serverResponse is set.
         */
        void onGetListener(List<Playlist> playlist, boolean loadMore, String nextPageToken, ServerResponse serverResponse);
    }

    public interface OnResponseChannelIDListener {
        /**
         * channelID is "" when nothing matched and null on a network error.
         */
        void onGetListener(String channelID, ServerResponse serverResponse);
    }

}
