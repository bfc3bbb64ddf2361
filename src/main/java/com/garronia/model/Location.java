/*
 * Models a shop location: it is parsed from server JSON, passed between components as a
 * Parcelable, and fetched as a list from the location endpoint. get queues a Volley request and
 * hands the body to convertToArray. convertToArray maps each element through convertToObject, and
 * the listener receives either the list or a ServerResponse. The Parcel constructor reads fields
 * in the order writeToParcel writes them.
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

public class Location implements Parcelable {

    public int id;
    public String name;
    public String detail;
    public String telephone;
    public CustomImage image;
    public String latitude;
    public String longitude;
    public String address;
    public int shop;
    public int fit_image;

    /**
     * A null object gives null, which convertToArray filters out. Latitude and longitude are kept
     * as the strings the server sent, with no numeric parsing. "fit_image" falls back to 0 when
     * absent.
     */
    public static Location convertToObject(JSONObject data) {
        Location location;

        if (data == null) {
            location = null;
        } else {
            location = new Location();
            location.id = data.optInt("id");
            location.name = data.optString("name");
            location.detail = data.optString("detail");
            location.telephone = data.optString("telephone");
            // The image is converted only when the key is present and not JSON null. Otherwise it
            // stays null, and writeToParcel records that null.
            if (!data.isNull("image")) {
                location.image = CustomImage.convertToObject(data.optJSONObject("image"));
            }

            location.latitude = data.optString("latitude");
            location.longitude = data.optString("longitude");
            location.address = data.optString("address");
            location.shop = data.optInt("shop");
            location.fit_image = data.optInt("fit_image", 0);
        }

        return location;
    }

    /**
     * A null array gives an empty list, and elements that are not objects are dropped. For
     * example, [obj, null, obj] yields two locations.
     */
    public static List<Location> convertToArray(JSONArray datas) {
        List<Location> locations = new ArrayList<Location>();
        if (datas != null) {
            final int max = datas.length();
            for (int i = 0; i < max; i++) {
                Location location = convertToObject(datas.optJSONObject(i));
                if (location != null) {
                    locations.add(location);
                }
            }
        }
        return locations;
    }

    /**
     * Receives either the parsed list with a null ServerResponse, or a null list with the
     * ServerResponse describing the failure.
     */
    public interface OnResponseListener {
        void onGetListener(List<Location> locations, ServerResponse serverResponse);
    }

    public Location() {

    }

    /**
     * Reads id, name, detail, telephone, image, latitude, longitude, address, shop and fit_image
     * in writeToParcel's order. One mismatch shifts every later read onto the wrong field.
     */
    public Location(Parcel source) {
        this.id = source.readInt();
        this.name = source.readString();
        this.detail = source.readString();
        this.telephone = source.readString();
        this.image = source.readParcelable(CustomImage.class.getClassLoader());
        this.latitude = source.readString();
        this.longitude = source.readString();
        this.address = source.readString();
        this.shop = source.readInt();
        this.fit_image = source.readInt();
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel parcel) {
            return new Location(parcel);
        }

        @Override
        public Location[] newArray(int i) {
            return new Location[i];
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
        parcel.writeString(this.telephone);
        parcel.writeParcelable(this.image, i);
        parcel.writeString(this.latitude);
        parcel.writeString(this.longitude);
        parcel.writeString(this.address);
        parcel.writeInt(this.shop);
        parcel.writeInt(this.fit_image);
    }

    /**
     * The context's application must be MyApplication for the cast to succeed. Progress is shown
     * only on the two activity base types; other contexts still receive the callback.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        final MyApplication myApplication = (MyApplication) context.getApplicationContext();
        String url = String.format("%s/location/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(final String responseString) {
                // Progress is cleared before parsing so that it is removed even when the body
                // turns out to be invalid.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    final JSONObject responseObject = new JSONObject(responseString);
                    final int status = responseObject.optInt("status");
                    // Status 0, or a missing status, is the server's failure signal. The full
                    // response object becomes the ServerResponse.
                    if (status == 0) {
                        final ServerResponse serverResponse = new ServerResponse(responseObject);
                        if (listener != null) {
                            listener.onGetListener(null, serverResponse);
                        }
                    } else {
                        // optJSONArray returns null when "data" is missing or not an array.
                        // convertToArray turns that into an empty list, so this path never passes
                        // a null list.
                        List<Location> aLocation = Location.convertToArray(responseObject.optJSONArray("data"));
                        if (listener != null) {
                            listener.onGetListener(aLocation, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unparseable JSON is reported as a ServerResponse carrying the localized
                    // parse-error message.
                    final ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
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
                // Network and HTTP failures arrive here instead of onResponse, and ServerResponse
                // builds the failure from the Volley error.
                final ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) {
                    listener.onGetListener(null, serverResponse);
                }
            }
        });

        // Volley caching is disabled, so every call fetches fresh locations from the server.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
