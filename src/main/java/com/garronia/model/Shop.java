/*
 * Describes a shop returned by the server and provides two calls that fetch one by login
 * credentials or by preview code. Each call builds a POST to API_HOSTNAME plus an endpoint and
 * API_TOKEN, shows a progress indicator on known activity types, and queues the request on the
 * application's Volley queue. The reply is parsed on the callback: status 0 becomes a
 * ServerResponse error, any other status has its "data" object turned into a Shop by
 * convertToObject. Every outcome hides the progress indicator before the OnResponseListener, if
 * given, receives either a shop or an error.
 */
package com.garronia.model;

import android.content.Context;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Shop {
	
	/**
	 * On failure the shop argument is null and error is set. On success error is null, though the
	 * shop is also null when the reply carries no "data" object.
	 */
	public interface OnResponseListener {
		public void onGetListener(Shop object, ServerResponse error);
	}
	
	public int shop;
	public String name;
	public String detail;
	public String logo;
	public String theme_modify;
	public String email;
	/**
	 * These initial values hold only for instances built directly; convertToObject overwrites
	 * currency and the int flags with what optString/optInt return, so a missing "currency"
	 * becomes "" there, not "$".
	 */
	public String currency = "$";
	public int coupon_using;
	public String coupon_passcode;
	public String telephone;
	public String logo_app;
	public String api_key;
	public String contact_label;
	public int contact_show = 0;
	public String info_scanner_label;
	public int enable_html_detail = 0;
	public int enable_cart = 0;
	public int can_save_image = 0;
	public int is_white_label = 0;
	public int is_radio_lockscreen_supported = 0;
	
	public int theme_doing;
	
	/**
	 * The JSON key "id" fills the field named shop. Missing int keys become 0 and missing string
	 * keys become "".
	 */
	public static Shop convertToObject(JSONObject json_object) {
		if (json_object == null) {
			return null;
		}
		
		Shop object = new Shop();
		object.shop = json_object.optInt("id");
		object.name = json_object.optString("name");
		object.detail = json_object.optString("detail");
		object.logo = json_object.optString("logo");
		object.theme_modify = json_object.optString("theme_modify");
		object.theme_doing = json_object.optInt("theme_doing");
		object.email = json_object.optString("email");
		object.currency = json_object.optString("currency");
		object.coupon_using = json_object.optInt("coupon_using");
		object.coupon_passcode = json_object.optString("coupon_passcode");
		object.telephone = json_object.optString("telephone");
		object.logo_app = json_object.optString("logo_app");
		object.api_key = json_object.optString("api_key");
		object.contact_show = json_object.optInt("contact_show");
		object.enable_cart = json_object.optInt("enable_cart");
		object.can_save_image = json_object.optInt("can_save_image");
		// The isNull guard leaves these two labels null when the key is missing or holds JSON
		// null, instead of storing the text optString would return for that case.
		if (!json_object.isNull("contact_label")) {
			object.contact_label = json_object.optString("contact_label");
		}
		if (!json_object.isNull("info_scanner_label")) {
			object.info_scanner_label = json_object.optString("info_scanner_label");
		}
		object.enable_html_detail = json_object.optInt("enable_html_detail");
		object.is_white_label = json_object.optInt("is_white_label");
		object.is_radio_lockscreen_supported = json_object.optInt("is_radio_lockscreen_supported");
		
		return object;
	}
	
	/**
	 * Returns an empty list for a null array and drops elements that are not JSON objects, so
	 * callers can iterate without a null check.
	 */
	public static List<Shop> convertToArray(JSONArray json_array) {
		List<Shop> object_array = new ArrayList<Shop>();
		
		if (json_array != null) {
			Shop object;
			for (int i = 0, max = json_array.length(); i < max; i++) {
				object = Shop.convertToObject(json_array.optJSONObject(i));
				if (object != null) {
					object_array.add(object);
				}
			}
		}
		
		return object_array;
	}
	
	/**
	 * Requires the application context to be MyApplication, since the cast below fails otherwise.
	 * The context is also kept by the callbacks to hide the indicator and to read the parse-error
	 * string when the reply arrives.
	 */
	public static void loginToShop(final Context context, final String email, final String password, OnResponseListener listener) {
		MyApplication application = ((MyApplication)context.getApplicationContext());
		
		final OnResponseListener listener_constant = listener;
		
		String api_url = String.format("%s/loginToShop/%s", application.API_HOSTNAME, application.API_TOKEN);
		
		// Only these three activity types get a progress indicator; any other context sends the
		// request silently.
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity)context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity)context).showProgress(true);
		} else if (context instanceof LoginManagerUserPasswordActivity) {
			((LoginManagerUserPasswordActivity)context).showProgress(true);
		}
		
		StringRequest sr = new StringRequest(Request.Method.POST, api_url, new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		        // Hides the indicator first so it is cleared on both the success and error
		        // branches below.
		        if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity)context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity)context).showProgress(false);
				} else if (context instanceof LoginManagerUserPasswordActivity) {
					((LoginManagerUserPasswordActivity)context).showProgress(false);
				}
		        
		        try {
		        	JSONObject json_response = new JSONObject(response);
		        	// optInt returns 0 for a missing or non-numeric "status", so such replies are
		        	// also treated as failures and routed to ServerResponse(JSONObject).
		        	if (json_response.optInt("status") == 0) {
		        		ServerResponse server_response_error = new ServerResponse(json_response);
		        		if (listener_constant != null) {
							listener_constant.onGetListener(null, server_response_error);
						}
		        	} else {
		        		Shop shop_object = null;
		        		// A missing "data" object makes convertToObject return null, which reaches
		        		// the listener together with a null error.
		        		shop_object = Shop.convertToObject(json_response.optJSONObject("data"));
		        		
		        		if (listener_constant != null) {
							listener_constant.onGetListener(shop_object, null);
						}
		        	}
		        } catch (JSONException e) {
		            e.printStackTrace();
		            
		            ServerResponse server_response_error = new ServerResponse(context.getString(R.string.json_parse_error));
		            if (listener_constant != null) {
		            	listener_constant.onGetListener(null, server_response_error);
		            }
		        }
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		        // Transport failures (timeout, no connection, HTTP error status) arrive here
		        // instead of onResponse; the indicator must be hidden on this path too.
		        if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity)context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity)context).showProgress(false);
				} else if (context instanceof LoginManagerUserPasswordActivity) {
					((LoginManagerUserPasswordActivity)context).showProgress(false);
				}
		        
		        ServerResponse server_response_error = new ServerResponse(context, error);
				
				if (listener_constant != null) {
					listener_constant.onGetListener(null, server_response_error);
				}
		    }
		}) {
		    @Override
		    protected Map<String, String> getParams() throws AuthFailureError {
		        Map<String, String> params  = new HashMap<String, String>();
		        params.put("email", email);
		        params.put("password", StringHelper.md5(password));
		        
		        return params;
		    }
		};
		
		// Disables Volley's response cache so each call reaches the server instead of returning a
		// stored reply.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}
	
	/**
	 * Follows the same flow as loginToShop against the searchByPreviewCode endpoint, sending only
	 * preview_code in the POST body. The listener receives the matching shop or an error.
	 */
	public static void searchByPreviewCode(final Context context, final String preview_code, OnResponseListener listener) {
		MyApplication application = ((MyApplication)context.getApplicationContext());
		
		final OnResponseListener listener_constant = listener;
		
		String api_url = String.format("%s/searchByPreviewCode/%s", application.API_HOSTNAME, application.API_TOKEN);
		
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity)context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity)context).showProgress(true);
		} else if (context instanceof LoginManagerUserPasswordActivity) {
			((LoginManagerUserPasswordActivity)context).showProgress(true);
		}
		
		StringRequest sr = new StringRequest(Request.Method.POST, api_url, new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		        if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity)context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity)context).showProgress(false);
				} else if (context instanceof LoginManagerUserPasswordActivity) {
					((LoginManagerUserPasswordActivity)context).showProgress(false);
				}
		        
		        try {
		        	JSONObject json_response = new JSONObject(response);
		        	if (json_response.optInt("status") == 0) {
		        		ServerResponse server_response_error = new ServerResponse(json_response);
		        		if (listener_constant != null) {
							listener_constant.onGetListener(null, server_response_error);
						}
		        	} else {
		        		Shop shop_object = null;
		        		shop_object = Shop.convertToObject(json_response.optJSONObject("data"));
		        		
		        		if (listener_constant != null) {
							listener_constant.onGetListener(shop_object, null);
						}
		        	}
		        } catch (JSONException e) {
		            e.printStackTrace();
		            
		            ServerResponse server_response_error = new ServerResponse(context.getString(R.string.json_parse_error));
		            if (listener_constant != null) {
		            	listener_constant.onGetListener(null, server_response_error);
		            }
		        }
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error) {
		        if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity)context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity)context).showProgress(false);
				} else if (context instanceof LoginManagerUserPasswordActivity) {
					((LoginManagerUserPasswordActivity)context).showProgress(false);
				}
		        
		        ServerResponse server_response_error = new ServerResponse(context, error);
				
				if (listener_constant != null) {
					listener_constant.onGetListener(null, server_response_error);
				}
		    }
		}) {
		    @Override
		    protected Map<String, String> getParams() throws AuthFailureError {
		        Map<String, String> params  = new HashMap<String, String>();
		        params.put("preview_code", preview_code);
		        
		        return params;
		    }
		};
		
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

}
