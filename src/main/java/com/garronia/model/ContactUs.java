/*
 * Parses contact entries and fetches them from the server. get sends a GET request to the general
 * API host, not the shopping host, and always uses the application's API token rather than a user
 * session. It passes the data array to convertToArray before calling the listener. The activity
 * progress indicator is shown around the request. A status 0 reply, a parse error and a network
 * error all reach the same listener with a null list and a set ServerResponse.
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

/**
 * A @ ContactUs contain data as
 *
 *
 * Apis@
 * getContactUs
 *
 * Methods@
 * get
 */
public class ContactUs
{
    public int id;
    public String name;
    public String value;
    public String type;

    /**
     * Returns null only for a null object. Missing keys become 0 for id and empty strings for
     * name, value and type.
     */
    public static ContactUs convertToObject(JSONObject jo)
    {
        if (jo == null)
            return null;
        ContactUs obj = new ContactUs();
        obj.id = jo.optInt("id");
        obj.name = jo.optString("name");
        obj.value = jo.optString("value");
        obj.type = jo.optString("type");
        return obj;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not JSON objects
     * are skipped, so [{...}, "x"] yields one contact.
     */
    public static List<ContactUs> convertToArray(JSONArray arr)
    {
        List<ContactUs> contacts = new ArrayList<ContactUs>();
        int max;
        if (arr == null)
            return contacts;

        max = arr.length();
        for (int i=0; i<max; i++)
        {
            JSONObject jo = arr.optJSONObject(i);
            ContactUs obj = convertToObject(jo);
            if (obj != null)
                contacts.add(obj);
        }

        return contacts;
    }

    /**
     * On success the list is set and oSR is null; the list is empty rather than null when data is
     * missing or not an array. On failure the list is null and oSR is set.
     */
    public interface OnResponseListener
    {
        public void onGetListener(List<ContactUs> aContactUs, ServerResponse oSR);
    }
    /**
     * Requests the contact list. As a GET request with no getParams override, it sends no body, so
     * only the URL carries the key and token. The indicator is toggled only for contexts of the
     * two activity types.
     */
    public static void get(final Context context, final OnResponseListener listener)
    {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();
        // The session part is always the app-wide API token, even when a user is signed in, unlike
        // the cart requests.
        final String url = String.format("%s/getContactUs/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);
        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).showProgress(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String sJSON)
            {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).showProgress(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).showProgress(false);

                try {
                    JSONObject jo = new JSONObject(sJSON);
                    // A missing or non-numeric status also reads as 0 and is treated as a failure.
                    if (jo.optInt("status") == 0)
                    {
                        ServerResponse oSR = new ServerResponse(jo);
                        if (listener != null)
                            listener.onGetListener(null, oSR);
                    }
                    else
                    {
                        // Get data
                        List<ContactUs> aContactUs = ContactUs.convertToArray(jo.optJSONArray("data"));
                        if (listener != null)
                            listener.onGetListener(aContactUs, null);
                    }
                }
                catch (JSONException e)
                {
                    // Malformed JSON is reported as a localized parse-error message instead of
                    // being thrown to the caller.
                    e.printStackTrace();
                    ServerResponse oSR = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null)
                        listener.onGetListener(null, oSR);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                if (context instanceof AbstractFragmentActivity)
                    ((AbstractFragmentActivity) context).showProgress(false);
                else if (context instanceof AbstractActivity)
                    ((AbstractActivity) context).showProgress(false);

                // Network failures and HTTP error statuses reach the listener as a ServerResponse
                // built from the context and the Volley error.
                ServerResponse oSR = new ServerResponse(context, volleyError);
                if (listener != null)
                    listener.onGetListener(null, oSR);
            }
        });
        // Caching is off, so each call fetches the current contact list from the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
