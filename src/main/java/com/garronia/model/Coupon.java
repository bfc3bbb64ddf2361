/*
 * Models a coupon record and wraps the coupon web calls around it. Server JSON becomes Coupon
 * objects through convertToObject and convertToArray, and Parcelable support lets those objects
 * travel between Android components. Each of the five static request methods builds a URL from
 * MyApplication settings. Each shows the host activity's progress indicator when the context is
 * one of two activity types, then queues an uncached Volley StringRequest; when the request
 * completes, it hides the indicator and calls its listener with either the parsed data or a
 * ServerResponse error. my, receive and use also require a signed-in user in
 * ApplicationInstance.user, put that user's session in the URL, and drop the user when the server
 * reports a session timeout.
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
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.da.UserDA;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon implements Parcelable {

    /**
     * Callback for get: on success data is the parsed list and error is null; on any failure data
     * is null and error describes it.
     */
    public interface OnResponseListener {
        void onGetListener(List<Coupon> data, ServerResponse error);
    }
    /**
     * Callback for getByID; even on success data can be null when the reply's "data" is missing or
     * is not an object, because convertToObject returns null for that.
     */
    public interface OnResponseGetInfoListener {
        void onGetListener(Coupon data, ServerResponse error);
    }
    /**
     * Callback for my, with the same data-or-error split as the other listeners.
     */
    public interface OnMyCouponResponseListener {
        void onMyCouponGetListener(List<Coupon> data, ServerResponse error);
    }
    /**
     * Callback for receive; data is the coupon object from the reply on success.
     */
    public interface OnReceiveCouponResponseListener {
        void onReceiveListener(Coupon data, ServerResponse error);
    }
    /**
     * Callback for use; data is the coupon object from the reply on success.
     */
    public interface OnUseCouponResponseListener {
        void onUseListener(Coupon data, ServerResponse error);
    }

    /**
     * Public fields are filled straight from JSON keys of the same name, except oneTimeUse and
     * usedDate; absent numeric keys become 0 and absent string keys become the empty string
     * through optInt and optString.
     */
    public int id;
    public String name;
    public String detail;
    public CustomImage image;
    public String code;
    public int quantity;
    public int used;
    public String date_use_start;
    public String date_use_expire;
    /**
     * Read from the key "one_time_use".
     */
    public int oneTimeUse;
    public int status;
    public String message;
    /**
     * Read from "used_date"; stays null when that key is absent or holds JSON null.
     */
    public String usedDate;
    public int shop;
    /**
     * Both fit_image and is_scan_receive fall back to 0 when their keys are missing.
     */
    public int fit_image;
    public int is_scan_receive;

    /**
     * Returns null only for a null input; otherwise every field is set, with missing keys falling
     * back to 0 or the empty string, so even an empty object yields a Coupon whose id is 0.
     */
    public static Coupon convertToObject(JSONObject jsonObject) {
        Coupon coupon = null;
        if(!(jsonObject == null)) {
            coupon = new Coupon();
            coupon.id = jsonObject.optInt("id");
            coupon.name = jsonObject.optString("name");
            coupon.detail = jsonObject.optString("detail");
            // image stays null unless "image" holds a JSON object; a string or number under that
            // key is ignored.
            JSONObject json_image = jsonObject.optJSONObject("image");
            if(json_image != null) {
                coupon.image = CustomImage.convertToObject(json_image);
            }
            coupon.code = jsonObject.optString("code");
            coupon.quantity = jsonObject.optInt("quantity");
            coupon.used = jsonObject.optInt("used");
            coupon.date_use_start = jsonObject.optString("date_use_start");
            coupon.date_use_expire = jsonObject.optString("date_use_expire");
            coupon.oneTimeUse = jsonObject.optInt("one_time_use");
            coupon.status = jsonObject.optInt("status");
            coupon.message = jsonObject.optString("message");
            // The isNull check is needed because optString on a JSON null yields the text "null"
            // instead of leaving usedDate unset.
            if(jsonObject.isNull("used_date") == false) {
                coupon.usedDate = jsonObject.optString("used_date");
            }
            coupon.shop = jsonObject.optInt("shop");
            coupon.fit_image = jsonObject.optInt("fit_image", 0);
            coupon.is_scan_receive = jsonObject.optInt("is_scan_receive", 0);
        }
        return coupon;
    }

    /**
     * Never returns null: a null array gives an empty list, which callers receive as a successful
     * result.
     */
    public static List<Coupon> convertToArray(JSONArray jsonArray) {
        List<Coupon> array = new ArrayList<>();
        Coupon temp;
        JSONObject json_data;
        int length;
        if(!(jsonArray == null)) {
            length = jsonArray.length();
            for(int i=0; i<length; i++) {
                // Entries that are not objects give null here and are skipped, so an array like
                // [{...}, 5, {...}] produces a list of two coupons.
                json_data = jsonArray.optJSONObject(i);
                temp = Coupon.convertToObject(json_data);
                if(!(temp == null)) {
                    array.add(temp);
                }
            }
        }
        return array;
    }

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are among the written values.
        return 0;
    }

    public Coupon() {

    }
    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field in
     * one method without the other scrambles every value after it.
     */
    public Coupon(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.detail = in.readString();
        this.image = in.readParcelable(CustomImage.class.getClassLoader());
        this.code = in.readString();
        this.quantity = in.readInt();
        this.used = in.readInt();
        this.date_use_start = in.readString();
        this.date_use_expire = in.readString();
        this.oneTimeUse = in.readInt();
        this.status = in.readInt();
        this.message = in.readString();
        this.usedDate = in.readString();
        this.shop = in.readInt();
        this.fit_image = in.readInt();
        this.is_scan_receive = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor above field for field.
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeString(this.detail);
        // A null image is written as a null marker and read back as null, so coupons without an
        // image survive the round trip.
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.code);
        dest.writeInt(this.quantity);
        dest.writeInt(this.used);
        dest.writeString(this.date_use_start);
        dest.writeString(this.date_use_expire);
        dest.writeInt(this.oneTimeUse);
        dest.writeInt(this.status);
        dest.writeString(this.message);
        dest.writeString(this.usedDate);
        dest.writeInt(this.shop);
        dest.writeInt(this.fit_image);
        dest.writeInt(this.is_scan_receive);
    }

    /**
     * Android uses CREATOR to rebuild a Coupon from a Parcel, for example from Intent extras, and
     * to allocate typed arrays.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {
        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    /************************GET Coupon from Shop********************************/
    public static void get(final Context context, final OnResponseListener listener) {
        String url;
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // Example: hostname H, key K and token T give H/coupon/K/T; this call sends no parameters
        // of its own.
        url = String.format("%s/coupon/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        // The indicator is shown only when the context is one of these two activity types, with
        // AbstractFragmentActivity tested first; any other Context gets no indicator, but the
        // request still runs.
        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        // Volley calls exactly one of the two listeners below for this request, so the caller's
        // listener runs once per completed request.
        StringRequest sr = new StringRequest(Request.Method.GET, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hiding runs first on every outcome, including the parse-error path, so the
                // indicator is never left showing once the listener is notified.
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "status" key reads as 0 and is treated as an error, so only a
                    // nonzero status counts as success.
                    int status = jsonObject.optInt("status");
                    if(status == 0) {
                        //Error
                        ServerResponse errorRes = new ServerResponse(jsonObject);
                        if(listener != null) {
                            listener.onGetListener(null, errorRes);
                        }
                    } else {
                        //Success
                        List<Coupon> aCoupon = Coupon.convertToArray(jsonObject.optJSONArray("data"));
                        if(listener != null) {
                            listener.onGetListener(aCoupon, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not a JSON object lands here and is reported with the
                    // localized parse-error string instead of the server's text.
                    ServerResponse errorRes = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) {
                        listener.onGetListener(null, errorRes);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }
                // Network failures, timeouts and HTTP error status codes arrive here rather than
                // in the JSON branches above.
                ServerResponse errorRes = new ServerResponse(context, error);
                if(listener != null) {
                    listener.onGetListener(null, errorRes);
                }
            }
        });
        // With caching off, a repeated call is never answered from Volley's response cache.
        sr.setShouldCache(false);
        // The request runs asynchronously, so get returns before any listener call.
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /******************************Get Coupon Info************************************************/
    public static void getByID(final Context context, final int coupon, final OnResponseGetInfoListener listener) {
        String url;
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // The coupon id is not part of the URL; it travels as the POST form field "coupon" built
        // in getParams.
        url = String.format("%s/couponByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        // POST is needed because Volley writes getParams into the request body only for methods
        // that carry one.
        StringRequest sr = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if(status == 0) {
                        //Error
                        ServerResponse errorRes = new ServerResponse(jsonObject);
                        if(listener != null) {
                            listener.onGetListener(null, errorRes);
                        }
                    } else {
                        //Success
                        Coupon aCoupon = Coupon.convertToObject(jsonObject.optJSONObject("data"));
                        if(listener != null) {
                            listener.onGetListener(aCoupon, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse errorRes = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) {
                        listener.onGetListener(null, errorRes);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }
                ServerResponse errorRes = new ServerResponse(context, error);
                if(listener != null) {
                    listener.onGetListener(null, errorRes);
                }
            }
        }) {
            // Volley sends these params form-encoded in the body; the id goes as decimal text, so
            // 42 becomes "42".
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("coupon", String.valueOf(coupon));
                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /********************************** My Coupon************************************************/
    public static void my(final Context context, final int status, final int page, final OnMyCouponResponseListener listener) {
        // Checked before any request: with no signed-in user or an empty session, the listener is
        // called synchronously with an error and nothing is shown or queued.
        if(ApplicationInstance.user == null || ApplicationInstance.user.session.equals("")) {
            ServerResponse errorRes = new ServerResponse("Invalid user session! Please re-login again.");
            if(listener != null) {
                listener.onMyCouponGetListener(null, errorRes);
            }
            return;
        }

        String url;
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // The user's session takes the place of the API token here, so key K and session S give
        // H/myCoupon/K/S.
        url = String.format("%s/myCoupon/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, ApplicationInstance.user.session);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // This local status is the reply's status and hides the status parameter
                    // inside onResponse; the filter value sent to the server still comes from
                    // getParams.
                    int status = jsonObject.optInt("status");
                    if(status == 0) {
                        //Error
                        ServerResponse errorRes = new ServerResponse(jsonObject);
                        // Error code 3500 means the session is invalid: the in-memory user is
                        // cleared and the stored login removed before the listener runs, so a
                        // listener reading ApplicationInstance.user sees null. If "error" is
                        // absent, the session check is skipped and only the error is reported.
                        if(jsonObject.optJSONObject("error") != null && jsonObject.optJSONObject("error").optInt("code") == ServerResponse.SESSION_TIMEOUT) {
                            //Invalid session login.
                            ApplicationInstance.user = null;
                            MyApplication myApplication = (MyApplication) context.getApplicationContext();
                            UserDA.removeUserLogin(context, myApplication.SHOP_ID);
                        }
                        if(listener != null) {
                            listener.onMyCouponGetListener(null, errorRes);
                        }
                    } else {
                        //Success
                        List<Coupon> aCoupon = Coupon.convertToArray(jsonObject.optJSONArray("data"));
                        if(listener != null) {
                            listener.onMyCouponGetListener(aCoupon, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse errorRes = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) {
                        listener.onMyCouponGetListener(null, errorRes);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }
                ServerResponse errorRes = new ServerResponse(context, error);
                if(listener != null) {
                    listener.onMyCouponGetListener(null, errorRes);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Both filters go as decimal strings, so page 2 with status 1 sends "2" and "1".
                params.put("page", String.valueOf(page));
                params.put("status", String.valueOf(status));
                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /********************************** Receive Coupon************************************************/
    public static void receive(final Context context, final String code, final OnReceiveCouponResponseListener listener) {
        // Same session precheck as in my; on failure the listener gets the error before receive
        // returns.
        if(ApplicationInstance.user == null || ApplicationInstance.user.session.equals("")) {
            ServerResponse errorRes = new ServerResponse("Invalid user session! Please re-login again.");
            if(listener != null) {
                listener.onReceiveListener(null, errorRes);
            }
            return;
        }

        String url;
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // Example: key K and session S give H/receiveCoupon/K/S.
        url = String.format("%s/receiveCoupon/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, ApplicationInstance.user.session);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if(status == 0) {
                        //Error
                        ServerResponse errorRes = new ServerResponse(jsonObject);
                        // Mirrors the session-timeout branch in my and removes the stored login
                        // for the same SHOP_ID, so a timeout here also leaves the user signed out.
                        if(jsonObject.optJSONObject("error") != null && jsonObject.optJSONObject("error").optInt("code") == ServerResponse.SESSION_TIMEOUT) {
                            //Invalid session login.
                            ApplicationInstance.user = null;
                            MyApplication myApplication = (MyApplication) context.getApplicationContext();
                            UserDA.removeUserLogin(context, myApplication.SHOP_ID);
                        }
                        if(listener != null) {
                            listener.onReceiveListener(null, errorRes);
                        }
                    } else {
                        //Success
                        Coupon aCoupon = Coupon.convertToObject(jsonObject.optJSONObject("data"));
                        if(listener != null) {
                            listener.onReceiveListener(aCoupon, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse errorRes = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) {
                        listener.onReceiveListener(null, errorRes);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }
                ServerResponse errorRes = new ServerResponse(context, error);
                if(listener != null) {
                    listener.onReceiveListener(null, errorRes);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The code is sent exactly as given; no trimming or checks happen on this side.
                params.put("code", code);
                return params;
            }
        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /********************************** Use Coupon************************************************/
    public static void use(final Context context, final String code, final int couponID, final OnUseCouponResponseListener listener) {
        // use needs a signed-in user because the session is part of its URL.
        if(ApplicationInstance.user == null || ApplicationInstance.user.session.equals("")) {
            ServerResponse errorRes = new ServerResponse("Invalid user session! Please re-login again.");
            if(listener != null) {
                listener.onUseListener(null, errorRes);
            }
            return;
        }

        String url;
        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        // Example: key K and session S give H/useCoupon/K/S.
        url = String.format("%s/useCoupon/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, ApplicationInstance.user.session);

        if (context instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity) context).showProgress(true);
        } else if(context instanceof AbstractActivity) {
            ((AbstractActivity) context).showProgress(true);
        }

        StringRequest sr = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.optInt("status");
                    if(status == 0) {
                        //Error
                        ServerResponse errorRes = new ServerResponse(jsonObject);
                        if(jsonObject.optJSONObject("error") != null && jsonObject.optJSONObject("error").optInt("code") == ServerResponse.SESSION_TIMEOUT) {
                            //Invalid session login.
                            ApplicationInstance.user = null;
                            MyApplication myApplication = (MyApplication) context.getApplicationContext();
                            UserDA.removeUserLogin(context, myApplication.SHOP_ID);
                        }
                        if(listener != null) {
                            listener.onUseListener(null, errorRes);
                        }
                    } else {
                        //Success
                        Coupon aCoupon = Coupon.convertToObject(jsonObject.optJSONObject("data"));
                        if(listener != null) {
                            listener.onUseListener(aCoupon, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ServerResponse errorRes = new ServerResponse(context.getString(R.string.json_parse_error));
                    if(listener != null) {
                        listener.onUseListener(null, errorRes);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (context instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity) context).showProgress(false);
                } else if(context instanceof AbstractActivity) {
                    ((AbstractActivity) context).showProgress(false);
                }
                ServerResponse errorRes = new ServerResponse(context, error);
                if(listener != null) {
                    listener.onUseListener(null, errorRes);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("code", code);
                // Both the code and the numeric coupon id are sent, the id as decimal text.
                params.put("coupon", String.valueOf(couponID));
                return params;
            }
        };
        // Caching is off here, as in every request in this class, so each use call reaches the
        // network.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
