/*
 * Models an information category parsed from server JSON, carries it between Android components as
 * a Parcelable, and loads categories over HTTP with Volley. get sends a GET request with no form
 * fields, while getByIDs posts a list of ids. Both show the caller's progress indicator, hide it
 * on reply, and pass either a parsed list or a ServerResponse to the shared OnResponseListener.
 * Parsing runs from convertToArray into convertToObject, and the Parcel constructor must read
 * fields in the order writeToParcel writes them.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationCategory implements Parcelable {

    public int id;
    public String name;
    public String detail;
    public CustomImage image;
    /**
     * Read with optInt, so it is 0 when absent; like shop below, it is parsed, parcelled and
     * restored here without further use in this class.
     */
    public int item;
    public int shop;

    /**
     * Explicitly defaults to 0 when the key is absent.
     */
    public int fit_image;

    public InformationCategory() {
    }

    /**
     * Returns null only for null input. Otherwise every field gets a value: optInt and optString
     * supply 0 and an empty string for missing keys, and image stays null when its key is not an
     * object.
     */
    public static InformationCategory convertToObject(JSONObject data) {
        InformationCategory obj = null;

        if (data == null) {
            obj = null;
        } else {
            obj = new InformationCategory();
            obj.id = data.optInt("id");
            obj.name = data.optString("name");
            obj.detail = data.optString("detail");
            JSONObject objImage = data.optJSONObject("image");
            if (objImage != null) {
                obj.image = CustomImage.convertToObject(objImage);
            }
            obj.item = data.optInt("item");
            obj.shop = data.optInt("shop");

            obj.fit_image = data.optInt("fit_image", 0);
        }

        return obj;
    }

    public static List<InformationCategory> convertToArray(JSONArray datas) {
        List<InformationCategory> objs = new ArrayList<InformationCategory>();

        if (datas != null) {
            InformationCategory obj;

            // An element that is not an object parses to null and is skipped, so the list can be
            // shorter than the array; a null array gives an empty list, never null.
            for (int i = 0, icount = datas.length(); i < icount; i++) {
                obj = InformationCategory.convertToObject(datas.optJSONObject(i));
                if (obj != null) {
                    objs.add(obj);
                }
            }
        }

        return objs;
    }

    /**
     * Field order must match writeToParcel exactly: id, name, detail, image, item, shop,
     * fit_image. image is read with CustomImage's class loader so the nested Parcelable can be
     * recreated.
     */
    public InformationCategory(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(CustomImage.class.getClassLoader());
        this.item = in.readInt();
        this.shop = in.readInt();
        this.fit_image = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        dest.writeParcelable(this.image, flags);
        dest.writeInt(this.item);
        dest.writeInt(this.shop);
        dest.writeInt(this.fit_image);
    }

    public final static Creator<InformationCategory> CREATOR = new Creator<InformationCategory>() {
        @Override
        public InformationCategory createFromParcel(Parcel source) {
            return new InformationCategory(source);
        }

        @Override
        public InformationCategory[] newArray(int size) {
            return new InformationCategory[size];
        }
    };

    /**
     * For each finished request from get or getByIDs, aCategories is non-null (possibly empty) on
     * success and serverResponse is non-null on failure, never both.
     */
    public interface OnResponseListener {
        public void onGetListener(List<InformationCategory> aCategories, ServerResponse serverResponse);
    }

    /**
     * Uses GET with no form fields, so the key and token travel only in the URL path.
     */
    public static void get(final Context context, final OnResponseListener listener) {
        final MyApplication mApplication = (MyApplication) context.getApplicationContext();
        final String URL = String.format("%s/infoCategory/%s/%s", mApplication.API_HOSTNAME, mApplication.API_KEY, mApplication.API_TOKEN);

        // Progress is shown only for the two activity base classes, with the fragment activity
        // checked first, and both callbacks below hide it again.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.GET, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.optInt("status");

                    // A status of 0 marks failure, and the whole reply becomes the ServerResponse;
                    // any other status is success, and data is parsed as an array.
                    if (status == 0) {
                        ServerResponse serverResponse = new ServerResponse(object);
                        if (listener != null) listener.onGetListener(null, serverResponse);
                    } else {
                        List<InformationCategory> aCategories = InformationCategory.convertToArray(object.optJSONArray("data")); //JSON to Object
                        if (listener != null) listener.onGetListener(aCategories, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) listener.onGetListener(null, serverResponse);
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

                // The failure is built from the context and the Volley error together, whereas
                // getByIDs below uses only the error's message text.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if (listener != null) listener.onGetListener(null, serverResponse);
            }
        });
        // With caching off, each call goes to the server instead of reusing an earlier reply.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts the given category ids and delivers the returned categories through the same listener
     * type as get.
     */
    public static void getByIDs(final Context context, final String[] ids, final OnResponseListener listener) {
        final MyApplication mApplication = (MyApplication) context.getApplicationContext();
        final String URL = String.format("%s/infoCategoryByIDs/%s/%s", mApplication.API_HOSTNAME, mApplication.API_KEY, mApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if (context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if (context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.optInt("status");

                    if (status == 0) {
                        ServerResponse serverResponse = new ServerResponse(object);
                        if (listener != null) listener.onGetListener(null, serverResponse);
                    } else {
                        List<InformationCategory> aCategories = InformationCategory.convertToArray(object.optJSONArray("data")); //JSON to Object
                        if (listener != null) listener.onGetListener(aCategories, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null) listener.onGetListener(null, serverResponse);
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

                ServerResponse serverResponse = new ServerResponse(error.getMessage());
                if (listener != null) listener.onGetListener(null, serverResponse);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Each id becomes an indexed form field; for ids {"4","9"} the body carries
                // ids[0]=4 and ids[1]=9, and an empty array sends no fields.
                int maxID = ids.length;
                for (int i = 0; i < maxID; i++) {
                    params.put("ids[" + i + "]", ids[i]);
                }

                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

}
