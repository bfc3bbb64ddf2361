/*
 * Maps poster JSON into a small model and looks up a single poster from the app's own API.
 * convertToObject and convertToArray do the parsing; getByID sends a form POST to a URL built from
 * the host, key and token held by the application object. The reply is a status/data envelope. A
 * status of 0 becomes a ServerResponse error, and any other status has its "data" object parsed
 * into a Poster. The progress indicator on the calling activity is shown before the request and
 * hidden in both callbacks.
 */
package com.garronia.model;

import android.content.Context;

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

public class Poster {

    public int id;
    public String name;
    public CustomImage image;

    public static Poster convertToObject(JSONObject object) {
        Poster o = null;
        if (object == null) {
            o = null;
        } else {
            o = new Poster();
            o.id = object.optInt("id");
            // Name falls back to an empty string when missing.
            o.name = object.optString("name", "");
            // The image is parsed only when the key exists and is not JSON null; otherwise image
            // stays null.
            if (!object.isNull("image")) {
                JSONObject image = object.optJSONObject("image");
                o.image = CustomImage.convertToObject(image);
            }
        }
        return o;
    }

    /**
     * Always returns a new list; a null array gives an empty one.
     */
    public static List<Poster> convertToArray(JSONArray objects) {
        List<Poster> posters = null;
        if (objects == null) {
            posters = new ArrayList<>();
        } else {
            posters = new ArrayList<>();
            int max = objects.length();
            for (int i = 0; i < max; i++) {
                // Non-object entries produce null here and are skipped.
                Poster o = convertToObject(objects.optJSONObject(i));
                if (o != null) {
                    posters.add(o);
                }
            }
        }
        return posters;
    }

    public static void getByID(final Context context, final int poster, final OnResponseGetInfoListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // The key and token travel in the URL path, while the poster id goes in the POST body
        // through getParams.
        String url = String.format("%s/posterByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {

                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                ServerResponse serverResponse;

                try {
                    JSONObject responseObject = new JSONObject(string);
                    // optInt returns 0 when "status" is missing, so a reply without a status is
                    // handled as a failure. For example {"status":1,"data":{...}} yields a Poster.
                    if (responseObject.optInt("status") == 0) {
                        serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        JSONObject data = responseObject.optJSONObject("data");
                        // If "data" is missing or not an object, the listener gets a null Poster
                        // and a null ServerResponse.
                        Poster aPoster = Poster.convertToObject(data);
                        if (listener != null) {
                            listener.onGetListener(aPoster, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed body is reported with the localized parse-error message.
                    serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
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

                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as a decimal string, so poster 42 becomes "42".
                params.put("poster", String.valueOf(poster));
                return params;
            }
        };

        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);

    }

    // Interface
    public interface OnResponseGetInfoListener {
        /**
         * A non-null serverResponse means failure; a null poster with a null serverResponse means
         * the server sent no data object.
         */
        void onGetListener(Poster poster, ServerResponse serverResponse);
    }

}
