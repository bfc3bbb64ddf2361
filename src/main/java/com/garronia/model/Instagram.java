/*
 * Parses media entries from Instagram API JSON into plain objects, and fetches them or looks up a
 * user id with Volley GET requests. get loads one page from a caller-supplied URL, converts its
 * data array through convertToArray and convertToObject, and gives the caller the next page URL so
 * it can call get again with it. searchUserID queries the user search endpoint and returns the
 * first match's id. Both methods show the caller's progress indicator while the request runs and
 * hide it in either callback.
 */
package com.garronia.model;

import android.content.Context;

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

public class Instagram {

    public String profile_picture;
    public String fullname;
    public String from_username;
    public String created_time;
    public String link;
    public String latitude;
    public String longitude;
    public String location_name;
    /**
     * Taken from the count fields of the comments and likes objects; 0 when those objects are
     * absent.
     */
    public int comment_count;
    public int like_count;
    public CustomImage image;
    public String vdoSmall;
    public String vdoMedium;
    public String vdoHD;

    public String type;
    public String caption;
    /**
     * Filled in the same order as the JSON tags array; stays null when there is no tags array.
     */
    public String[] tags;
    public List<InstagramComment> comments;

    public String id;

    public static Instagram convertToObject(JSONObject data){
        Instagram obj = null;

        if(data == null){
            obj = null;
        }
        else{
            obj = new Instagram();

            // Any entry whose type is not image yields null, which convertToArray drops, so parsed
            // results hold image posts only.
            if(data.optString("type").equals("image")) {

                JSONArray arrayTags = data.optJSONArray("tags");
                if (arrayTags != null) {
                    obj.tags = new String[arrayTags.length()];
                    for (int i = 0, count = arrayTags.length(); i < count; i++) {
                        obj.tags[i] = arrayTags.optString(i);
                    }
                }

                JSONObject location = data.optJSONObject("location");
                if (location != null) {
                    obj.latitude = location.optString("latitude");
                    obj.longitude = location.optString("longitude");
                    obj.location_name = location.optString("name");
                }

                JSONObject comment = data.optJSONObject("comments");
                if (comment != null) {
                    obj.comments = InstagramComment.jsonArrayToList(comment.optJSONArray("data"));
                    obj.comment_count = comment.optInt("count");
                }

                obj.created_time = data.optString("created_time");

                obj.link = data.optString("link");

                JSONObject likes = data.optJSONObject("likes");
                if (likes != null) {
                    obj.like_count = likes.optInt("count");
                }

                obj.type = data.optString("type");
                if (obj.type.equals("image")) {
                    JSONObject images = data.optJSONObject("images");
                    if (images != null) {
                        obj.image = new CustomImage();
                        // Maps the three sizes onto CustomImage: thumbnail to smallURL,
                        // low_resolution to mediumURL and standard_resolution to hdURL.
                        obj.image.smallURL = images.optJSONObject("thumbnail").optString("url");
                        obj.image.mediumURL = images.optJSONObject("low_resolution").optString("url");
                        obj.image.hdURL = images.optJSONObject("standard_resolution").optString("url");
                    }
                } else if (obj.type.equals("video")) {
                    JSONObject videos = data.optJSONObject("videos");
                    if (videos != null) {
                        obj.vdoSmall = videos.optJSONObject("thumbnail").optString("url");
                        obj.vdoMedium = videos.optJSONObject("low_resolution").optString("url");
                        obj.vdoHD = videos.optJSONObject("standard_resolution").optString("url");
                    }
                }

                JSONObject caption = data.optJSONObject("caption");
                if (caption != null) {
                    obj.caption = caption.optString("text");
                }

                // The user object is read only when it is present and non-null; otherwise the
                // three user fields stay null.
                if (!data.isNull("user")) {
                    obj.from_username = data.optJSONObject("user").optString("username");
                    obj.fullname = data.optJSONObject("user").optString("full_name");
                    obj.profile_picture = data.optJSONObject("user").optString("profile_picture");
                }

                obj.id = data.optString("id");
            }
            else{
                obj = null;
            }
        }

        return obj;
    }

    /**
     * Keeps the array's order while skipping nulls from convertToObject; three entries of which
     * one is not an image give a list of two.
     */
    public static List<Instagram> convertToArray(JSONArray datas){
        List<Instagram> objs = new ArrayList<Instagram>();

        Instagram obj;

        for(int i=0,icount=datas.length(); i<icount; i++){
            obj = Instagram.convertToObject(datas.optJSONObject(i));
            if(obj != null){
                objs.add(obj);
            }
        }

        return objs;
    }

    /**
     * On success aInstagram, hasMore and url_feed are set and serverResponse is null; on failure
     * the list and URL are null, hasMore is false, and serverResponse describes the error.
     */
    public interface onResponseListener{
        public void onGetListener(List<Instagram> aInstagram, boolean hasMore, String url_feed, ServerResponse serverResponse);
    }
    /**
     * URL is used exactly as given, so it can be a first-page URL or the url_feed returned by an
     * earlier call.
     */
    public static void get(final Context context, final String URL, final onResponseListener listener){
        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity)context).showProgress(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity)context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity)context).showProgress(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity)context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(response);

                    if(!object.isNull("data")) {
                        JSONArray data = object.getJSONArray("data");
                        List<Instagram> mFeeds = Instagram.convertToArray(data);

                        // hasMore starts true and turns false only when pagination exists without
                        // next_url. Example: pagination holding next_url X gives hasMore true and
                        // url_feed X; pagination with no next_url gives false and an empty
                        // url_feed; no pagination at all leaves true and an empty url_feed.
                        boolean hasMore = true;
                        String url_feed = "";

                        if (!object.isNull("pagination")) {
                            JSONObject pagination = object.getJSONObject("pagination");

                            if (!pagination.isNull("next_url")) {
                                url_feed = pagination.getString("next_url");
                            } else {
                                hasMore = false;
                            }
                        }

                        if (listener != null) listener.onGetListener(mFeeds, hasMore, url_feed, null);
                    }
                }catch (JSONException e){
                    // getJSONArray and getString throw on a missing key or wrong type, ending
                    // here, where the failure is reported with json_parse_error.
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) listener.onGetListener(null, false, null, serverResponse);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity)context).showProgress(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity)context).showProgress(false);
                }

                ServerResponse serverResponse = new ServerResponse(context, error);
                if(listener != null) listener.onGetListener(null, false, null, serverResponse);
            }
        });
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    public interface OnResponseUserIDListener {
        public void onGetListener(String instagramUserID, ServerResponse serverResponse);
    }
    /**
     * instagramAccount is placed into the query string as given, and client_id comes from the
     * application object.
     */
    public static void searchUserID(final Context context, final String instagramAccount, final OnResponseUserIDListener listener){
        final MyApplication mApplication = (MyApplication)context.getApplicationContext();
        final String URL = String.format("https://api.instagram.com/v1/users/search?q=%s&client_id=%s", instagramAccount, mApplication.INSTAGRAM_API_CLIENT_ID);

        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity)context).showProgress(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity)context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity)context).showProgress(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity)context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(response);

                    if(!object.isNull("data")) {
                        JSONArray data = object.getJSONArray("data");
                        // Only the first search result is used; an empty result array is reported
                        // as a ServerResponse with a fixed message instead of an id.
                        if (data.length() > 0) {
                            // getString throws if the first result has no id, which ends in the
                            // json_parse_error branch.
                            String instagramUserID = data.getJSONObject(0).getString("id");
                            if (listener != null) listener.onGetListener(instagramUserID, null);
                        } else {
                            ServerResponse serverResponse = new ServerResponse("Not found instagram account!");
                            if (listener != null) listener.onGetListener(null, serverResponse);
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) listener.onGetListener(null, serverResponse);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity)context).showProgress(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity)context).showProgress(false);
                }

                ServerResponse serverResponse = new ServerResponse(context, error);
                if(listener != null) listener.onGetListener(null, serverResponse);
            }
        });
        // Caching is disabled here as in get, so every lookup queries the service.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
