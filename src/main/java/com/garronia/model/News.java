/*
 * Models a news item: it is parsed from server JSON, passed between components as a Parcelable,
 * and fetched either as a paged list or singly by id through Volley POST requests. Both fetch
 * methods show progress on the calling activity, parse the body, and call their listener with
 * either data or a ServerResponse. convertToObject builds the gallery list with the cover image
 * placed first. That merged list is what the Parcel round trip carries.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News implements Parcelable {

    public int id;
    public String name;
    public String detail;
    public CustomImage image;
    public String create;
    public int shop;
    public int fit_image;
    public List<GalleryImage> galleries;

    /**
     * A null object gives null. Missing string keys become empty strings, and "fit_image" defaults
     * to 0.
     */
    public static News convertToObject(JSONObject data) {
        News news;

        if (data == null) {
            news = null;
        } else {
            news = new News();
            news.id = data.optInt("id");
            news.name = data.optString("name");
            news.detail = data.optString("detail");
            JSONObject image = data.optJSONObject("image");
            if (image != null) {
                news.image = CustomImage.convertToObject(image);
            }
            news.create = data.optString("create");
            news.shop = data.optInt("shop");
            news.fit_image = data.optInt("fit_image", 0);

            // The cover image is prepended to the gallery list. For example, a "gallery" of two
            // images plus an "image" object gives three entries with the cover at index 0. Without
            // a cover the gallery keeps only its own entries.
            news.galleries = GalleryImage.convertToArray(data.optJSONArray("gallery"));
            if(news.image != null) {
                final GalleryImage galleryImage = new GalleryImage();
                galleryImage.image = news.image;
                news.galleries.add(0, galleryImage);
            }
        }

        return news;
    }

    /**
     * A null array gives an empty list, and elements that are not objects, or convert to null, are
     * dropped.
     */
    public static List<News> convertToArray(JSONArray datas) {
        List<News> newsList = new ArrayList<News>();
        if (datas != null) {
            final int max = datas.length();
            for (int i = 0; i < max; i++) {
                News news = convertToObject(datas.optJSONObject(i));
                if (news != null) {
                    newsList.add(news);
                }
            }
        }
        return newsList;
    }

    /**
     * Used by get: receives the page of news or a ServerResponse, with the other argument null.
     */
    public interface OnResponseListener {
        void onGetListener(List<News> newsList, ServerResponse serverResponse);
    }

    /**
     * Used by getByID. On success both arguments can be null when the response has no "data"
     * object.
     */
    public interface OnResponseGetInfoListener {
        void onGetListener(News news, ServerResponse serverResponse);
    }

    public News() {

    }

    /**
     * Reads the scalar fields in writeToParcel's order, then the galleries last.
     */
    public News(Parcel source) {
        this.id = source.readInt();
        this.name = source.readString();
        this.detail = source.readString();
        this.image = source.readParcelable(CustomImage.class.getClassLoader());
        this.create = source.readString();
        this.shop = source.readInt();
        this.fit_image = source.readInt();

        // readTypedList fills an existing list, so an empty list is created first. The parcelled
        // galleries already include the cover, and it is not prepended again, so a round trip does
        // not duplicate it.
        this.galleries = new ArrayList<>();
        source.readTypedList(this.galleries, GalleryImage.CREATOR);
    }

    public static final Creator<News> CREATOR = new Creator<News>() {
        @Override
        public News createFromParcel(Parcel parcel) {
            return new News(parcel);
        }

        @Override
        public News[] newArray(int i) {
            return new News[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.name);
        parcel.writeString(this.detail);
        parcel.writeParcelable(this.image, i);
        parcel.writeString(this.create);
        parcel.writeInt(this.shop);
        parcel.writeInt(this.fit_image);

        // Writes the merged galleries after the scalar fields; the constructor reads them back
        // with GalleryImage.CREATOR.
        parcel.writeTypedList(this.galleries);
    }

    /**
     * The context's application must be MyApplication. page is sent as a form field, so each call
     * fetches one page and the caller keeps track of paging.
     */
    public static void get(final Context context, final int page, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/news/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        // POST is used so that getParams below supplies the body. Volley reads getParams only for
        // requests that carry a body.
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {
                // Progress is hidden on every outcome before parsing starts.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    final int status = responseObject.optInt("status");
                    // Status 0, or a missing status, marks a server failure reported through a
                    // ServerResponse built from the whole response object.
                    if (status == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        // A missing or non-array "data" becomes an empty list through
                        // convertToArray, so success never passes a null list.
                        List<News> aNews = News.convertToArray(responseObject.optJSONArray("data"));
                        if (listener != null) {
                            listener.onGetListener(aNews, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Invalid JSON is reported with the localized parse-error message.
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
                // Volley network and HTTP failures are wrapped into a ServerResponse using the
                // context.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));
                return params;
            }

        };

        // Caching is off, so repeated calls for the same page always reach the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Fetches a single news item by id using the same progress, parsing and error flow as get,
     * with the id as the "news" form field.
     */
    public static void getByID(final Context context, final int news, final OnResponseGetInfoListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/newsByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject responseObject = new JSONObject(responseString);
                    final int status = responseObject.optInt("status");
                    if (status == 0) {
                        ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        // optJSONObject returns null when "data" is missing or not an object.
                        // convertToObject then returns null, and the listener gets null for both
                        // arguments.
                        final News news = News.convertToObject(responseObject.optJSONObject("data"));
                        if (listener != null) {
                            listener.onGetListener(news, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable bodies produce a ServerResponse carrying the parse-error string.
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
                // Transport and HTTP errors are turned into a ServerResponse from the Volley
                // error.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // The id is sent as its decimal string. For example, news 42 becomes news=42.
                params.put("news", String.valueOf(news));
                return params;
            }

        };

        // Caching is disabled and the request is queued on the shared application queue. The
        // method returns before the listener fires.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
