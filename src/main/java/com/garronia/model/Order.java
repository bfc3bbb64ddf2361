/*
 * Models a shop order and fetches orders from the shopping API. Order objects come from two
 * sources: server JSON, through convertToObject and convertToArray, or a Parcel, through CREATOR
 * and the Parcel constructor, which mirrors writeToParcel. The static request methods build a URL
 * from the host, the API key and the logged-in user's session, show the calling activity's
 * progress indicator, and queue a Volley StringRequest on the application's request queue. Each
 * reply hides the indicator and reaches the caller's listener exactly once, carrying either the
 * data or a ServerResponse error. A reply whose "status" is 0 or missing counts as a server error.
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
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements Parcelable {
	/**
	 * Numeric codes for the status field as read from the server; the shown code only stores
	 * status and never compares it with these constants.
	 */
	public static final int ORDER_STATUS_UNPAID				= 1;
	public static final int ORDER_STATUS_PAYMENT_REJECT		= 2;
	public static final int ORDER_STATUS_REVIEW_PAYMENT		= 3;
	public static final int ORDER_STATUS_PREPARE_SHIPPING	= 4;
	public static final int ORDER_STATUS_SHIPPED			= 5;
	public static final int ORDER_STATUS_CANCELLED			= 6;
	public static final int ORDER_STATUS_DELETED			= 7;
	public static final int ORDER_STATUS_EXPIRED			= 8;

	/**
	 * Returns null only for a null input. A key that is absent gives 0 for optInt fields and an
	 * empty string for optString fields. The isNull guards below treat an absent key and an
	 * explicit JSON null alike, so those fields keep their defaults (0 or null) rather than being
	 * overwritten.
	 */
	public static Order convertToObject(JSONObject jsonObject) {
		Order objItem = null;
		if (jsonObject == null) { return null; }
		else {
			objItem 						= new Order();
            objItem.user_name   			= jsonObject.optString("user_name");
            objItem.user_lastname           = jsonObject.optString("user_lastname");
			objItem.orderID 				= jsonObject.optInt("id");
			objItem.orderNumber 			= jsonObject.optInt("order_number");
			if (!jsonObject.isNull("user")) {
				objItem.user 				= jsonObject.optInt("user");
			}
			objItem.created 				= jsonObject.optString("created");
			objItem.updated 			 	= jsonObject.optString("updated");
			if (!jsonObject.isNull("shipping_method")) {
				objItem.shipping_method		= jsonObject.optInt("shipping_method");
			}
			if (!jsonObject.isNull("user_address")) {
				objItem.user_address 		= jsonObject.optInt("user_address");
			}
			objItem.total_quantity 			= jsonObject.optInt("total_quantity");
			// optDouble yields NaN, not 0, when "total_price" is missing or not numeric, so
			// callers formatting the price should expect NaN.
			objItem.total_price 			= jsonObject.optDouble("total_price");
			objItem.total_weight 		 	= jsonObject.optInt("total_weight");
			objItem.shipping_cost 			= jsonObject.optInt("shipping_cost");
			objItem.message 		 		= jsonObject.optString("message");
			objItem.shop 				 	= jsonObject.optInt("shop");
			objItem.status 					= jsonObject.optInt("status");
			// Without this guard, an explicit JSON null would be stored through optString as the
			// text "null" instead of leaving the field null.
			if (!jsonObject.isNull("tracking_code")) {
				objItem.tracking_code		= jsonObject.optString("tracking_code");
			}
			if (!jsonObject.isNull("shipping_message")) {
				objItem.shipping_message		= jsonObject.optString("shipping_message");
			}
			if (!jsonObject.isNull("channel")) {
				objItem.channel					= jsonObject.optString("channel");
			}
		}
		return objItem;
	}
	/**
	 * Never returns null: a null array gives an empty list. Entries that are not JSON objects make
	 * optJSONObject return null, and they are dropped, so the list can be shorter than the array.
	 * For example, [{...}, 5, {...}] yields two orders.
	 */
	public static List<Order> convertToArray(JSONArray jsonArray) {
		List<Order> arrList = null;
		if (jsonArray == null) {
			return new ArrayList<Order>();
		} else {
			arrList = new ArrayList<Order>();
			int len = jsonArray.length();
			for (int i=0; i<len; ++i) {
				Order obj = Order.convertToObject(jsonArray.optJSONObject(i));
				if (obj != null) {
					arrList.add(obj);
				}
			}
			return arrList;
		}
	}

    /**
     * Public mutable fields filled by convertToObject or the Parcel constructor; nullable ints
     * such as user, shipping_method and user_address stay 0 when the server sent null.
     */
    public String user_name;
    public String user_lastname;
	public int orderID;
	public int orderNumber;
	public int user;
	public String created;
	public String updated;
	public int shipping_method;
	public int user_address;
	public int total_quantity;
	public double total_price;
	public int total_weight;
	public int shipping_cost;
	public String message;
	public int shop;
	public int status;
	public String channel;
	public String tracking_code;
	public String shipping_message;

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
	 * a field in one method without the other shifts every later value, for example reading a
	 * string where an int was written.
	 */
	public Order(Parcel in) {
        user_name			= in.readString();
        user_lastname		= in.readString();
		orderID				= in.readInt();
		orderNumber			= in.readInt();
		user				= in.readInt();
		created				= in.readString();
		updated				= in.readString();
		shipping_method		= in.readInt();
		user_address		= in.readInt();
		total_quantity		= in.readInt();
		total_price			= in.readDouble();
		total_weight		= in.readInt();
		shipping_cost		= in.readInt();
		message				= in.readString();
		shop				= in.readInt();
		status				= in.readInt();
		channel				= in.readString();
		tracking_code		= in.readString();
		shipping_message	= in.readString();
	}

	/**
	 * Empty constructor used by convertToObject, which assigns fields one by one afterwards.
	 */
	public Order() {

    }

	@Override
	public int describeContents() {
		// No file descriptors are written to the parcel, so no content flags are needed.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_name);
        dest.writeString(user_lastname);
		dest.writeInt(orderID);
		dest.writeInt(orderNumber);
		dest.writeInt(user);
		dest.writeString(created);
		dest.writeString(updated);
		dest.writeInt(shipping_method);
		dest.writeInt(user_address);
		dest.writeInt(total_quantity);
		dest.writeDouble(total_price);
		dest.writeInt(total_weight);
		dest.writeInt(shipping_cost);
		dest.writeString(message);
		dest.writeInt(shop);
		dest.writeInt(status);
		dest.writeString(channel);
		dest.writeString(tracking_code);
		dest.writeString(shipping_message);
	}

	/**
	 * Required by Parcelable so an Order can be passed in Intents or Bundles and rebuilt through
	 * the Parcel constructor.
	 */
	public static final Parcelable.Creator<Order> CREATOR = new Parcelable.Creator<Order>() {
		@Override
		public Order createFromParcel(Parcel source) {
			return new Order(source);
		}

		@Override
		public Order[] newArray(int size) {
			return new Order[size];
		}	
	};

    /**
     * Receives the order list or an error; exactly one of the two arguments is non-null on each
     * call.
     */
    public interface OnOrderListResponseListener{
        public void onEventListener(List<Order> result, ServerResponse error);
    }

	/**
	 * Fetches the current user's orders. With no logged-in user it reports a session error right
	 * away and sends no request. Otherwise it sends a GET with the session in the URL path and
	 * delivers the parsed "data" array later, from Volley's response callback.
	 */
	public static void get(final Context ctx, final OnOrderListResponseListener listener) {
        if (ApplicationInstance.user == null) {
            // This path calls listener without the null checks used in the callbacks below, so
            // callers must pass a listener.
            ServerResponse error = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null, error);
        } else {
            MyApplication application = (MyApplication) ctx.getApplicationContext();
            // The URL takes the form host/getOrderList/key/session, so the session token travels
            // in the path rather than as a parameter.
            String url = String.format("%s/getOrderList/%s/%s"
                    , application.API_HOSTNAME_SHOPPING
                    , application.API_KEY
                    , ApplicationInstance.user.session);
            // Only these two activity base classes have a progress indicator to drive; any other
            // Context sends the request without one.
            if (ctx instanceof AbstractFragmentActivity) {
                ((AbstractFragmentActivity)ctx).showProgress(true);
            } else if (ctx instanceof AbstractActivity) {
                ((AbstractActivity)ctx).showProgress(true);
            }
            StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The indicator is hidden before parsing, so it clears even when parsing
                    // fails.
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // optInt returns 0 when "status" is missing or not a number, so such a
                        // reply is reported as an error built from the whole JSON object.
                        if (jObj.optInt("status") == 0) {
                            ServerResponse error = new ServerResponse(jObj);
                            if (listener != null) {
                                listener.onEventListener(null, error);
                            }
                        } else {
                            // A missing or non-array "data" makes optJSONArray return null, and
                            // convertToArray then returns an empty list, so the caller sees
                            // success with no orders.
                            List<Order> result = Order.convertToArray(jObj.optJSONArray("data"));
                            if (listener != null) {
                                listener.onEventListener(result, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerResponse error = new ServerResponse(ctx.getString(R.string.json_parse_error));
                        if (listener != null) {
                            listener.onEventListener(null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    // Network, timeout and HTTP errors reach this callback instead of onResponse;
                    // ServerResponse wraps the Volley error with the context.
                    ServerResponse error1 = new ServerResponse(ctx, error);
                    if (listener != null) {
                        listener.onEventListener(null, error1);
                    }
                }
            });
            // Disables Volley's response cache so each call asks the server again and never
            // returns a stale list.
            sr.setShouldCache(false);
            // Queues the request asynchronously; get returns before any listener call.
            MyApplication.getInstance().addToRequestQueue(sr);
        }
	}

    /**
     * Carries the order, its items and its shipping method, or an error alone; shipping can be
     * null on success when the server sends none.
     */
    public interface OnOrderDetailResponseListener {
        public void onEventListener(Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse error);
    }

    /**
     * Loads one order with its items and shipping. The order id goes in the POST body through
     * getParams, while the session stays in the URL path.
     */
    public static void getDetail(final Context ctx, final int orderID, final OnOrderDetailResponseListener listener) {
        if (ApplicationInstance.user == null) {
            ServerResponse error = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null, null, null, error);
        } else {
            MyApplication application 	= (MyApplication) ctx.getApplicationContext();
            String url 					= String.format("%s/getOrderDetail/%s/%s"
                    , application.API_HOSTNAME_SHOPPING
                    , application.API_KEY
                    , ApplicationInstance.user.session);
            if (ctx instanceof AbstractFragmentActivity) {
                ((AbstractFragmentActivity)ctx).showProgress(true);
            } else if (ctx instanceof AbstractActivity) {
                ((AbstractActivity)ctx).showProgress(true);
            }
            // POST is used so that getParams below supplies a form body; Volley reads getParams
            // only for POST or PUT requests.
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    try {
                        JSONObject jObj = new JSONObject(response);
                        if (jObj.optInt("status") == 0) {
                            ServerResponse error = new ServerResponse(jObj);
                            if (listener != null) {
                                listener.onEventListener(null, null, null, error);
                            }
                        } else {
                            // "data" is read twice, once for the Order fields and once for the
                            // nested items and shipping. If status is non-zero but "data" is
                            // missing, getJSONObject throws a JSONException and the listener
                            // gets a parse error.
                            Order order = Order.convertToObject(jObj.optJSONObject("data"));
                            JSONObject jsonObject = jObj.getJSONObject("data");
                            // Items come from the nested "items" array; a missing array gives an
                            // empty list rather than null.
                            List<OrderItem> items = OrderItem.convertToArray(jsonObject.optJSONArray("items"));
                            // The shipping object is parsed only when present and not null;
                            // otherwise the listener gets a null shipping on a successful reply.
                            if (!jsonObject.isNull("shipping")) {
                                ShippingMethod shipping = ShippingMethod.convertToObject(jsonObject.optJSONObject("shipping"));
                                if (listener != null) {
                                    listener.onEventListener(order, items, shipping, null);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onEventListener(order, items, null, null);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerResponse error = new ServerResponse(ctx.getString(R.string.json_parse_error));
                        if (listener != null) {
                            listener.onEventListener(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    ServerResponse error1 = new ServerResponse(ctx, error);
                    if (listener != null) {
                        listener.onEventListener(null, null, null, error1);
                    }
                }
            }) {
                // Sent form-encoded in the request body; for example, orderID 42 becomes
                // order_id=42.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("order_id", String.valueOf(orderID));
                    return params;
                }
            };
            sr.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(sr);
        }
    }

    /**
     * Asks the server to cancel the order. The reply has the same shape as getDetail, so the
     * listener gets the updated order, its items and its shipping method. A missing "data" is
     * reported as a parse error, as in getDetail.
     */
    public static void cancel(final Context ctx, final int orderID, final OnOrderDetailResponseListener listener) {
        // Same session guard as get: no request is made without a logged-in user, and the listener
        // must not be null here.
        if (ApplicationInstance.user == null) {
            ServerResponse error = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null, null, null, error);
        } else {
            MyApplication application 	= (MyApplication) ctx.getApplicationContext();
            // Only the endpoint differs from getDetail; the session, the key and the order_id body
            // are sent the same way.
            String url 					= String.format("%s/cancelOrder/%s/%s"
                    , application.API_HOSTNAME_SHOPPING
                    , application.API_KEY
                    , ApplicationInstance.user.session);
            if (ctx instanceof AbstractFragmentActivity) {
                ((AbstractFragmentActivity)ctx).showProgress(true);
            } else if (ctx instanceof AbstractActivity) {
                ((AbstractActivity)ctx).showProgress(true);
            }
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    try {
                        JSONObject jObj = new JSONObject(response);
                        if (jObj.optInt("status") == 0) {
                            ServerResponse error = new ServerResponse(jObj);
                            if (listener != null) {
                                listener.onEventListener(null, null, null, error);
                            }
                        } else {
                            // A successful cancellation returns the full order, so callers can
                            // refresh the order, its items and its shipping from the result.
                            Order order = Order.convertToObject(jObj.optJSONObject("data"));
                            JSONObject jsonObject = jObj.getJSONObject("data");
                            List<OrderItem> items = OrderItem.convertToArray(jsonObject.optJSONArray("items"));
                            if (!jsonObject.isNull("shipping")) {
                                ShippingMethod shipping = ShippingMethod.convertToObject(jsonObject.optJSONObject("shipping"));
                                if (listener != null) {
                                    listener.onEventListener(order, items, shipping, null);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onEventListener(order, items, null, null);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerResponse error = new ServerResponse(ctx.getString(R.string.json_parse_error));
                        if (listener != null) {
                            listener.onEventListener(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    ServerResponse error1 = new ServerResponse(ctx, error);
                    if (listener != null) {
                        listener.onEventListener(null, null, null, error1);
                    }
                }
            }) {
                // The order to cancel is identified only by this form field.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("order_id", String.valueOf(orderID));
                    return params;
                }
            };
            sr.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(sr);
        }
    }

    /**
     * Asks the server to cancel the payment on an order. Its request shape, reply parsing and
     * error handling match cancel, and the listener receives the refreshed order, its items and
     * its shipping method.
     */
    public static void cancelPayment(final Context ctx, final int orderID, final OnOrderDetailResponseListener listener) {
        if (ApplicationInstance.user == null) {
            ServerResponse error = new ServerResponse("Session timeout! Please re-login again");
            listener.onEventListener(null, null, null, error);
        } else {
            MyApplication application 	= (MyApplication) ctx.getApplicationContext();
            // Endpoint cancelPayment, with the key and the session in the path and order_id in the
            // POST body.
            String url 					= String.format("%s/cancelPayment/%s/%s"
                    , application.API_HOSTNAME_SHOPPING
                    , application.API_KEY
                    , ApplicationInstance.user.session);
            if (ctx instanceof AbstractFragmentActivity) {
                ((AbstractFragmentActivity)ctx).showProgress(true);
            } else if (ctx instanceof AbstractActivity) {
                ((AbstractActivity)ctx).showProgress(true);
            }
            StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    try {
                        JSONObject jObj = new JSONObject(response);
                        if (jObj.optInt("status") == 0) {
                            ServerResponse error = new ServerResponse(jObj);
                            if (listener != null) {
                                listener.onEventListener(null, null, null, error);
                            }
                        } else {
                            // A missing "data" on a non-zero status ends in the JSONException
                            // handler below and is reported as a parse error.
                            Order order = Order.convertToObject(jObj.optJSONObject("data"));
                            JSONObject jsonObject = jObj.getJSONObject("data");
                            List<OrderItem> items = OrderItem.convertToArray(jsonObject.optJSONArray("items"));
                            if (!jsonObject.isNull("shipping")) {
                                ShippingMethod shipping = ShippingMethod.convertToObject(jsonObject.optJSONObject("shipping"));
                                if (listener != null) {
                                    listener.onEventListener(order, items, shipping, null);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onEventListener(order, items, null, null);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ServerResponse error = new ServerResponse(ctx.getString(R.string.json_parse_error));
                        if (listener != null) {
                            listener.onEventListener(null, null, null, error);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (ctx instanceof AbstractFragmentActivity) {
                        ((AbstractFragmentActivity)ctx).showProgress(false);
                    } else if (ctx instanceof AbstractActivity) {
                        ((AbstractActivity)ctx).showProgress(false);
                    }
                    ServerResponse error1 = new ServerResponse(ctx, error);
                    if (listener != null) {
                        listener.onEventListener(null, null, null, error1);
                    }
                }
            }) {
                // Sends the order id as order_id in the form body, as getDetail and cancel do.
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("order_id", String.valueOf(orderID));
                    return params;
                }
            };
            sr.setShouldCache(false);
            MyApplication.getInstance().addToRequestQueue(sr);
        }
    }

    public interface OnOrderResponseListener{
        public void onEventListener(Order order, ServerResponse error);
    }

    /**
     * Receives the payment instructions as a raw string, or an error alone.
     */
    public interface OnHowToPaymentResponseListener{
        public void onEventListener(String result, ServerResponse error);
    }

    /**
     * Fetches the payment instructions text. Unlike the order calls it has no session check: it
     * uses the application's API_TOKEN in the path, so it can run without a logged-in user.
     */
    public static void howToPayment(final Context ctx, final OnHowToPaymentResponseListener listener) {
        MyApplication application = (MyApplication) ctx.getApplicationContext();
        String url = String.format("%s/getHowToPayment/%s/%s"
                , application.API_HOSTNAME_SHOPPING
                , application.API_KEY
                , application.API_TOKEN);
        if (ctx instanceof AbstractFragmentActivity) {
            ((AbstractFragmentActivity)ctx).showProgress(true);
        } else if (ctx instanceof AbstractActivity) {
            ((AbstractActivity)ctx).showProgress(true);
        }
        StringRequest sr = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (ctx instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)ctx).showProgress(false);
                } else if (ctx instanceof AbstractActivity) {
                    ((AbstractActivity)ctx).showProgress(false);
                }
                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.optInt("status") == 0) {
                        ServerResponse error = new ServerResponse(jObj);
                        if (listener != null) {
                            listener.onEventListener(null, error);
                        }
                    } else {
                        // optString gives an empty string when "data" is missing; if "data" is an
                        // object or array, its JSON text is passed on as is.
                        String result = jObj.optString("data");
                        if (listener != null) {
                            listener.onEventListener(result, null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any non-JSON body, for example an HTML error page, ends here with a
                    // localized parse-error message.
                    ServerResponse error = new ServerResponse(ctx.getString(R.string.json_parse_error));
                    if (listener != null) {
                        listener.onEventListener(null, error);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (ctx instanceof AbstractFragmentActivity) {
                    ((AbstractFragmentActivity)ctx).showProgress(false);
                } else if (ctx instanceof AbstractActivity) {
                    ((AbstractActivity)ctx).showProgress(false);
                }
                ServerResponse error1 = new ServerResponse(ctx, error);
                if (listener != null) {
                    listener.onEventListener(null, error1);
                }
            }
        });
        // No caching, as in the other calls, so edited instructions show up on the next request.
        sr.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(sr);
    }
}
