/*
 * Models an information item parsed from the server's JSON, passes it between Android components
 * as a Parcelable, and fetches such items over HTTP with Volley. The static get and getByID
 * methods show a progress indicator on the calling activity and post form fields to an endpoint
 * built from the application's host, key and token. On reply they hide the indicator, parse the
 * body, and hand the listener either parsed objects or a ServerResponse. Parsing runs from
 * convertToArray into convertToObject, which also puts the main image at the front of the gallery
 * list, and Parcel reads and writes must keep the same field order.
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

public class Information implements Parcelable {

    public int id;
    public String name;
    public String detail;
    public CustomImage image;

    /**
     * Read with optInt, so it is 0 when the key is missing or not a number.
     */
    public int category;

    /**
     * Explicitly defaults to 0 when the key is absent; it is only stored, parcelled and restored
     * in this class.
     */
    public int fit_image;
    /**
     * After JSON parsing this list begins with the main image when one exists, so it can hold one
     * more entry than the server's gallery array.
     */
    public List<GalleryImage> galleries;

    public static Information convertToObject(JSONObject data){
        Information obj = null;

        // A null input yields null, and convertToArray then skips that entry rather than adding
        // it.
        if(data == null){
            obj = null;
        }
        else{
            obj = new Information();
            // optInt and optString fall back to 0 and an empty string, so a partial object still
            // parses without throwing.
            obj.id = data.optInt("id");
            obj.name = data.optString("name");
            obj.detail = data.optString("detail");
            JSONObject objImage = data.optJSONObject("image");
            if(objImage != null){
                obj.image = CustomImage.convertToObject(objImage);
            }

            obj.category = data.optInt("category");

            obj.fit_image = data.optInt("fit_image", 0);
            // isNull is true both for a missing key and for a JSON null; in that case an empty
            // list is made so the main image can still be prepended below.
            if(!data.isNull("gallery")){
                obj.galleries = GalleryImage.convertToArray(data.optJSONArray("gallery"));
            }else{
                obj.galleries = new ArrayList<GalleryImage>();
            }

            // Example: a gallery of two images plus a main image gives three entries, with the
            // main image wrapped in a new GalleryImage at index 0 and then the two gallery images
            // in server order.
            if(obj.image != null){
                GalleryImage galleryImage = new GalleryImage();
                galleryImage.image = obj.image;
                obj.galleries.add(0, galleryImage);
            }
        }

        return obj;
    }

    public static List<Information> convertToArray(JSONArray datas){
        List<Information> objs = new ArrayList<Information>();

        if(datas != null){
            Information obj;

            // The length is read once; an element that is not a JSON object comes back from
            // optJSONObject as null, convertToObject returns null for it, and it is dropped, so
            // the result can be shorter than the input but is never null.
            for(int i=0,icount=datas.length(); i<icount; i++){
                obj = Information.convertToObject(datas.optJSONObject(i));
                if(obj != null){
                    objs.add(obj);
                }
            }
        }

        return objs;
    }

    public Information(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other would shift every later value. The gallery list is created before readTypedList fills
     * it, so it is non-null after unparcelling.
     */
    public Information(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(CustomImage.class.getClassLoader());
        this.category = in.readInt();
        this.fit_image = in.readInt();
        this.galleries = new ArrayList<GalleryImage>();
        in.readTypedList(this.galleries, GalleryImage.CREATOR);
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
        dest.writeInt(this.category);
        dest.writeInt(this.fit_image);
        dest.writeTypedList(this.galleries);
    }

    public final static Parcelable.Creator<Information> CREATOR = new Parcelable.Creator<Information>() {
        @Override
        public Information createFromParcel(Parcel source) {
            return new Information(source);
        }

        @Override
        public Information[] newArray(int size) {
            return new Information[size];
        }
    };

    /**
     * For each finished request from get, exactly one argument is non-null: the parsed list
     * (possibly empty) on success, or a ServerResponse describing the failure.
     */
    public interface OnResponseListener {
        public void onGetListener(List<Information> aInformation, ServerResponse serverResponse);
    }
    /**
     * Sends page and category as POST form fields and reports the result through listener; the
     * application context must be a MyApplication, since the cast is unconditional.
     */
    public static void get(final Context context, final int category, final int page, final OnResponseListener listener){
        final MyApplication mApplication = (MyApplication)context.getApplicationContext();
        final String URL = String.format("%s/information/%s/%s", mApplication.API_HOSTNAME, mApplication.API_KEY, mApplication.API_TOKEN);

        // AbstractFragmentActivity is checked first, and a context of neither type shows no
        // progress; both callbacks repeat the same check to hide it, so the indicator clears on
        // success and failure alike.
        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity)context).showProgress(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity)context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity)context).showProgress(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity)context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.optInt("status");

                    // A status of 0 is treated as failure, and the whole reply becomes the
                    // ServerResponse; any other value is treated as success, and data is parsed.
                    if(status == 0){
                        ServerResponse serverResponse = new ServerResponse(object);
                        if(listener != null) listener.onGetListener(null, serverResponse);
                    }else{
                        List<Information> aInformation = Information.convertToArray(object.optJSONArray("data")); //JSON to Object
                        if(listener != null) listener.onGetListener(aInformation, null);
                    }
                } catch (JSONException e) {
                    // An unparseable body is reported with the localized json_parse_error string
                    // instead of the exception propagating.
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
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Volley form-encodes these into the POST body; with page 2 and category 5 the
                // body carries page=2 and category=5.
                Map<String, String> params = new HashMap<String, String>();
                params.put("page", String.valueOf(page));
                params.put("category", String.valueOf(category));

                return params;
            }
        };
        // With caching off, every call reaches the server, so paging and refreshing never see a
        // stored reply.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Unlike the list listener, information can be null even on a successful reply, because
     * convertToObject returns null when data is missing or not an object.
     */
    public interface OnResponseGetInfoListener {
        public void onGetListener(Information information, ServerResponse serverResponse);
    }
    /**
     * Follows the same flow as get but posts a single information id and parses data as one object
     * rather than an array.
     */
    public static void getByID(final Context context, final int information, final OnResponseGetInfoListener listener) {
        final MyApplication mApplication = (MyApplication)context.getApplicationContext();
        final String URL = String.format("%s/informationByID/%s/%s", mApplication.API_HOSTNAME, mApplication.API_KEY, mApplication.API_TOKEN);

        if(context instanceof AbstractFragmentActivity){
            ((AbstractFragmentActivity)context).showProgress(true);
        }else if(context instanceof AbstractActivity){
            ((AbstractActivity)context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST,URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(context instanceof AbstractFragmentActivity){
                    ((AbstractFragmentActivity)context).showProgress(false);
                }else if(context instanceof AbstractActivity){
                    ((AbstractActivity)context).showProgress(false);
                }

                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.optInt("status");

                    if(status == 0){
                        ServerResponse serverResponse = new ServerResponse(object);
                        if(listener != null) listener.onGetListener(null, serverResponse);
                    }else{
                        Information o = Information.convertToObject(object.optJSONObject("data")); //JSON to Object
                        if(listener != null) listener.onGetListener(o, null);
                    }
                } catch (JSONException e) {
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

                // Here the ServerResponse is built from the error's message text alone, not from
                // the context and error pair that get uses.
                ServerResponse serverResponse = new ServerResponse(error.getMessage());
                if(listener != null) listener.onGetListener(null, serverResponse);
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("information", String.valueOf(information));

                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
	}
}
