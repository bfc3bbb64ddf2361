/*
 * Models one shopping cart record and wraps the shop server calls that read it, change it, or turn
 * it into an order. Each of the four request methods builds a URL from the shopping host, the API
 * key and a session token. It queues a POST request through the application's Volley queue with
 * caching off and returns at once, so results arrive later through a listener. get, addToCart and
 * selectShippingMethod expect the same reply: a status field and a data object holding a cart, its
 * items and its shipping choices, which are parsed with convertToObject and the CartItem and
 * ShippingMethod converters. confirmOrder instead parses the data object as an Order. Every path
 * that shows the activity's progress indicator hides it again on both the success and the error
 * callbacks.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A @ Cart contain data as
 * Getting Cart information, Checkout
 *
 * Apis@
 * getCart
 * addToCart
 * selectShippingMethod
 * confirmOrder
 *
 * Methods@
 * get
 * addToCart
 * selectShippingMethod
 * confirmOrder
 */
public class Cart implements Parcelable
{
    // db@ cart
    public int id;
    /**
     * These fields mirror the keys of the server's cart object one to one, and convertToObject
     * fills all of them.
     */
    public int user;
    public String device_token;
    public String updated;
    public int shipping_method;
    public int user_address;
    public int total_quantity;
    public int shop;

    /**
     * Returns null only when given null. Otherwise every field is set: optInt gives 0 and
     * optString gives an empty string for a missing key, so a Cart built from {} has id 0, user 0
     * and an empty device_token.
     */
    public static Cart convertToObject(JSONObject jo)
    {
        if (jo == null)
            return null;
        Cart obj = new Cart();
        obj.id = jo.optInt("id");
        obj.user = jo.optInt("user");
        obj.device_token = jo.optString("device_token");
        obj.updated = jo.optString("updated");
        obj.shipping_method = jo.optInt("shipping_method");
        obj.user_address = jo.optInt("user_address");
        obj.total_quantity = jo.optInt("total_quantity");
        obj.shop = jo.optInt("shop");
        return obj;
    }

    /**
     * Never returns null: a null array gives an empty list. An entry that is not a JSON object
     * makes optJSONObject return null and is skipped, so [{...}, 5, {...}] becomes a list of two
     * carts.
     */
    public static List<Cart> convertToArray(JSONArray arr)
    {
        List<Cart> items = new ArrayList<Cart>();
        int max;
        if (arr == null)
            return items;

        max = arr.length();
        for (int i=0; i<max; i++)
        {
            JSONObject jo = arr.optJSONObject(i);
            Cart obj = convertToObject(jo);
            if (obj != null)
                items.add(obj);
        }

        return items;
    }

    public Cart()
    {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
     * field in one method but not the other shifts every later value, for example putting an int
     * into device_token's slot.
     */
    public Cart(Parcel in)
    {
        this.id = in.readInt();
        this.user = in.readInt();
        this.device_token = in.readString();
        this.updated = in.readString();
        this.shipping_method = in.readInt();
        this.user_address = in.readInt();
        this.total_quantity = in.readInt();
        this.shop = in.readInt();
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written into the parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.id);
        dest.writeInt(this.user);
        dest.writeString(this.device_token);
        dest.writeString(this.updated);
        dest.writeInt(this.shipping_method);
        dest.writeInt(this.user_address);
        dest.writeInt(this.total_quantity);
        dest.writeInt(this.shop);
    }

    /**
     * Android looks up this static field by name to rebuild Cart objects from a Parcel, for
     * example from an Intent extra.
     */
    public static final Parcelable.Creator<Cart> CREATOR = new Parcelable.Creator<Cart>()
    {

        @Override
        public Cart createFromParcel(Parcel source)
        {
            return new Cart(source);
        }

        @Override
        public Cart[] newArray(int size)
        {
            return new Cart[size];
        }
    };

    /**
     * Shared callback for get, addToCart and selectShippingMethod. On success oSR is null and the
     * cart data is filled. On a status 0 reply, a parse error or a network error, the three data
     * arguments are null and oSR is set. If the reply has no data object, all four arguments are
     * null.
     */
    public interface OnCartResponseListener
    {
        public void onEventListener(Cart aCart, List<CartItem> aCartItem, List<ShippingMethod> aShippingMethod, ServerResponse oSR);
    }
    /**
     * Fetches the current cart. The POST body holds only the device token, and the session goes in
     * the URL path. The showProgress flag decides whether the indicator is toggled, and only
     * contexts that are one of the two activity types can show it. Contexts of any other type,
     * such as an application context, run the request silently.
     */
    public static void get(final Context context, final boolean showProgress, final OnCartResponseListener listener)
    {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        // Determine user session token
        String sessionToken = myApplication.API_TOKEN;
        // When a user is signed in, their session replaces the app-wide API token in the URL, so
        // the request is made as that user rather than with the shared token.
        if (ApplicationInstance.user != null)
            sessionToken = ApplicationInstance.user.session;

        // With host H, key K and session S the URL becomes H/getCart/K/S. Only the slashes in the
        // format separate the parts, so none of the three values may end with its own slash.
        final String url = String.format("%s/getCart/%s/%s", myApplication.API_HOSTNAME_SHOPPING, myApplication.API_KEY, sessionToken);
        if (showProgress)
        {
            if (context instanceof AbstractFragmentActivity)
                ((AbstractFragmentActivity) context).showProgress(true);
            else if (context instanceof AbstractActivity)
                ((AbstractActivity) context).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
        {
            @Override
            public void onResponse(String sJSON)
            {
                Log.i("TAG", "ON RESPONSE CART: " + sJSON);
                // The hide is guarded by the same flag as the show, so a call with showProgress
                // false never hides an indicator that another request may have shown.
                if (showProgress)
                {
                    if (context instanceof AbstractFragmentActivity)
                        ((AbstractFragmentActivity) context).showProgress(false);
                    else if (context instanceof AbstractActivity)
                        ((AbstractActivity) context).showProgress(false);
                }

                try {
                    JSONObject jo = new JSONObject(sJSON);
                    // optInt also returns 0 when status is missing or not a number, so a reply
                    // such as {"data":{...}} with no status is treated as a failure and its data
                    // is ignored.
                    if (jo.optInt("status") == 0)
                    {
                        // The whole reply object goes to ServerResponse, and the listener gets no
                        // cart data for this status.
                        ServerResponse oSR = new ServerResponse(jo);
                        if (listener != null)
                            listener.onEventListener(null, null, null, oSR);
                    }
                    else
                    {
                        // Get data
                        JSONObject data = jo.optJSONObject("data");
                        // A reply with a non-zero status but no data object gives the listener
                        // four nulls. This is the one case where a failure-free reply carries
                        // nothing, so callers must tell it apart from a success by checking aCart.
                        if (data != null)
                        {
                            // A missing cart key gives a null aCart, while the item and shipping
                            // lists come back empty rather than null because their converters
                            // never return null.
                            Cart aCart = convertToObject(data.optJSONObject("cart"));
                            List<CartItem> aCartItem = CartItem.convertToArray(data.optJSONArray("items"));
                            List<ShippingMethod> aShippingMethod = ShippingMethod.convertToArray(data.optJSONArray("shipping_choices"));

                            // Send callback
                            if (listener != null)
                                listener.onEventListener(aCart, aCartItem, aShippingMethod, null);
                        }
                        else if (listener != null)
                            listener.onEventListener(null, null, null, null);
                    }
                }
                catch (JSONException e)
                {
                    // Malformed JSON is caught here and reported through the listener with a
                    // localized parse-error message, so callers never see the exception.
                    e.printStackTrace();
                    ServerResponse oSR = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null)
                        listener.onEventListener(null, null, null, oSR);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                // Progress is hidden before the listener runs, both here and in onResponse, so a
                // listener that starts another request can show the indicator again without it
                // being cleared afterwards.
                if (showProgress)
                {
                    if (context instanceof AbstractFragmentActivity)
                        ((AbstractFragmentActivity) context).showProgress(false);
                    else if (context instanceof AbstractActivity)
                        ((AbstractActivity) context).showProgress(false);
                }

                // Volley sends network failures, timeouts and HTTP error statuses here. Each
                // reaches the listener as a ServerResponse built from the context and the error.
                ServerResponse oSR = new ServerResponse(context, volleyError);
                if (listener != null)
                    listener.onEventListener(null, null, null, oSR);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                // Volley calls getParams when it builds the POST body and form-encodes the map.
                // Because this happens when the request is sent, the device token read here is the
                // value current at send time, not when get was called.
                Map<String, String> params = new HashMap<String, String>();
                MyApplication myApplication = (MyApplication) context.getApplicationContext();

                params.put("device_token", myApplication.GCM_REGISTRATION_ID);
                return params;
            }

        };
        // Caching is off so every call reflects the cart's current state on the server rather than
        // an earlier stored reply.
        sr.setShouldCache(false);
        // The request is only queued here. get returns before any network work is done, and all
        // results come back through the listener.
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Posts a cart id, a product id and an optional quantity, then delivers the updated cart
     * through the same callback shape and parsing as get. Unlike get, there is no flag: the
     * progress indicator is always shown and hidden when the context is one of the two activity
     * types.
     */
    public static void addToCart(final Context context, final int cart, final int product, final int quantity, final OnCartResponseListener listener)
    {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        // Determine user session token
        String sessionToken = myApplication.API_TOKEN;
        if (ApplicationInstance.user != null)
            sessionToken = ApplicationInstance.user.session;

        // The URL differs from get's only in the endpoint name, so the same session rule applies:
        // the user's session when signed in, otherwise the API token.
        final String url = String.format("%s/addToCart/%s/%s", myApplication.API_HOSTNAME_SHOPPING, myApplication.API_KEY, sessionToken);
        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).showProgress(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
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
                    // The status, data and parse-error handling below match get exactly, so
                    // changing the reply format means editing all three cart methods.
                    if (jo.optInt("status") == 0)
                    {
                        ServerResponse oSR = new ServerResponse(jo);
                        if (listener != null)
                            listener.onEventListener(null, null, null, oSR);
                    }
                    else
                    {
                        // Get data
                        JSONObject data = jo.optJSONObject("data");
                        if (data != null)
                        {
                            Cart aCart = convertToObject(data.optJSONObject("cart"));
                            List<CartItem> aCartItem = CartItem.convertToArray(data.optJSONArray("items"));
                            List<ShippingMethod> aShippingMethod = ShippingMethod.convertToArray(data.optJSONArray("shipping_choices"));

                            // Send callback
                            if (listener != null)
                                listener.onEventListener(aCart, aCartItem, aShippingMethod, null);
                        }
                        else if (listener != null)
                            listener.onEventListener(null, null, null, null);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ServerResponse oSR = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null)
                        listener.onEventListener(null, null, null, oSR);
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

                ServerResponse oSR = new ServerResponse(context, volleyError);
                if (listener != null)
                    listener.onEventListener(null, null, null, oSR);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                MyApplication myApplication = (MyApplication) context.getApplicationContext();

                // The ids are sent as decimal strings, so cart 12 and product 305 become "12" and
                // "305".
                params.put("cart", String.valueOf(cart));
                params.put("product", String.valueOf(product));
                // -1 leaves the quantity to the server
                if (quantity != -1)
                    params.put("quantity", String.valueOf(quantity));
                // Every request in this class sends the device token in the body in addition to
                // the session in the URL.
                params.put("device_token", myApplication.GCM_REGISTRATION_ID);
                return params;
            }

        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Sends the chosen shipping method id and returns the refreshed cart, items and shipping
     * choices with the same parsing as get. Progress is always toggled for activity contexts.
     */
    public static void selectShippingMethod(final Context context, final int shipping_method, final OnCartResponseListener listener)
    {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        // Determine user session token
        String sessionToken = myApplication.API_TOKEN;
        if (ApplicationInstance.user != null)
            sessionToken = ApplicationInstance.user.session;

        final String url = String.format("%s/selectShippingMethod/%s/%s", myApplication.API_HOSTNAME_SHOPPING, myApplication.API_KEY, sessionToken);
        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).showProgress(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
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
                    // A status of 0, or a missing status, reports failure through oSR with null
                    // cart data, as in the other cart calls.
                    if (jo.optInt("status") == 0)
                    {
                        ServerResponse oSR = new ServerResponse(jo);
                        if (listener != null)
                            listener.onEventListener(null, null, null, oSR);
                    }
                    else
                    {
                        // Get data
                        JSONObject data = jo.optJSONObject("data");
                        if (data != null)
                        {
                            Cart aCart = convertToObject(data.optJSONObject("cart"));
                            List<CartItem> aCartItem = CartItem.convertToArray(data.optJSONArray("items"));
                            List<ShippingMethod> aShippingMethod = ShippingMethod.convertToArray(data.optJSONArray("shipping_choices"));

                            // Send callback
                            if (listener != null)
                                listener.onEventListener(aCart, aCartItem, aShippingMethod, null);
                        }
                        else if (listener != null)
                            listener.onEventListener(null, null, null, null);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ServerResponse oSR = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null)
                        listener.onEventListener(null, null, null, oSR);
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

                ServerResponse oSR = new ServerResponse(context, volleyError);
                if (listener != null)
                    listener.onEventListener(null, null, null, oSR);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                MyApplication myApplication = (MyApplication) context.getApplicationContext();

                // The id is sent as a decimal string, so method 3 is posted as "3".
                params.put("shipping_method", String.valueOf(shipping_method));
                params.put("device_token", myApplication.GCM_REGISTRATION_ID);
                return params;
            }

        };
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }

    /**
     * Callback for confirmOrder. On success oOrder holds the parsed order and oSR is null. On a
     * status 0 reply, a parse error or a network error, oOrder is null and oSR is set.
     */
    public interface OnConfirmOrderResponseListener
    {
        public void onEventListener(Order oOrder, ServerResponse oSR);
    }

    /**
     * Places an order for the current session's cart. It posts the shipping address id, a
     * free-text message, a fixed channel value and the device token. Unlike the cart calls, the
     * reply's data object is parsed straight into an Order, and there is no separate branch for a
     * missing data object.
     */
    public static void confirmOrder(final Context context, final int shipping_address, final String message, final OnConfirmOrderResponseListener listener)
    {
        MyApplication myApplication = (MyApplication) context.getApplicationContext();

        // Determine user session token
        String sessionToken = myApplication.API_TOKEN;
        if (ApplicationInstance.user != null)
            sessionToken = ApplicationInstance.user.session;

        final String url = String.format("%s/confirmOrder/%s/%s", myApplication.API_HOSTNAME_SHOPPING, myApplication.API_KEY, sessionToken);
        if (context instanceof AbstractFragmentActivity)
            ((AbstractFragmentActivity) context).showProgress(true);
        else if (context instanceof AbstractActivity)
            ((AbstractActivity) context).showProgress(true);

        StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>()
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
                    // As in the cart calls, a missing status reads as 0 through optInt and is
                    // reported as a failure.
                    if (jo.optInt("status") == 0)
                    {
                        ServerResponse oSR = new ServerResponse(jo);
                        if (listener != null)
                            listener.onEventListener(null, oSR);
                    }
                    else
                    {
                        // Get data
                        Order oOrder = Order.convertToObject(jo.optJSONObject("data"));
                        // If the reply has no data object, Order.convertToObject receives null,
                        // and the listener gets whatever that method returns for null, together
                        // with a null oSR.
                        if (listener != null)
                            listener.onEventListener(oOrder, null);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    ServerResponse oSR = new ServerResponse(context.getString(R.string.json_parse_error));
                    if (listener != null)
                        listener.onEventListener(null, oSR);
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

                ServerResponse oSR = new ServerResponse(context, volleyError);
                if (listener != null)
                    listener.onEventListener(null, oSR);
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                MyApplication myApplication = (MyApplication) context.getApplicationContext();

                params.put("shipping_address", String.valueOf(shipping_address));
                params.put("message", message);
                // The channel is always the literal android for orders placed from this client.
                params.put("channel", "android");
                params.put("device_token", myApplication.GCM_REGISTRATION_ID);
                Log.i("DEBUG_PARAM", "SHIPPING_ADDRESS: " + String.valueOf(shipping_address));
                Log.i("DEBUG_PARAM", "MESSAGE: " + message);
                Log.i("DEBUG_PARAM", "CHANNEL: " + "android");
                return params;
            }
        };
        // Caching is off, as in the other requests, so a reply to an earlier order is never
        // reused.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
