/*
 * Describes a bank account entry attached to a shop and loads the full list of them from the
 * server. get issues a GET whose path carries API_KEY and API_TOKEN, toggles a progress indicator
 * on known activity types, and parses the reply. A status of 0 becomes a ServerResponse error;
 * otherwise the "data" array goes through convertToArray and convertToObject. The class is also
 * Parcelable, with writeToParcel and the Parcel constructor moving the eight fields in matching
 * order.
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
import com.garronia.manager.LoginManagerUserPasswordActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.AbstractFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingBank implements Parcelable {
	
	/**
	 * On failure the list is null and error is set. On success error is null and the list is never
	 * null, though it may be empty.
	 */
	public interface OnResponseListener {
		public void onGetListener(List<ShoppingBank> objects, ServerResponse error);
	}
	
	public String bank_name;
	public int shopping_bank_id;
	public String branch;
	public String name;
	public String number;
	public int bank;
	public int shop;
	public String imageURL;
	
	/**
	 * The JSON key "id" fills shopping_bank_id and "bank_image" fills imageURL; the other keys
	 * match the field names. Missing ints become 0 and missing strings "".
	 */
	public static ShoppingBank convertToObject(JSONObject json_object) {
		if (json_object == null) {
			return null;
		}
		
		ShoppingBank object = new ShoppingBank();
		object.bank_name = json_object.optString("bank_name");
		object.shopping_bank_id = json_object.optInt("id");
		object.branch = json_object.optString("branch");
		object.name = json_object.optString("name");
		object.number = json_object.optString("number");
		object.bank = json_object.optInt("bank");
		object.shop = json_object.optInt("shop");
		object.imageURL = json_object.optString("bank_image");
		
		return object;
	}
	
	/**
	 * Returns an empty list for a null array and skips elements that are not JSON objects.
	 */
	public static List<ShoppingBank> convertToArray(JSONArray json_array) {
		List<ShoppingBank> object_array = new ArrayList<ShoppingBank>();
		
		if (json_array != null) {
			ShoppingBank object;
			for (int i = 0, max = json_array.length(); i < max; i++) {
				object = ShoppingBank.convertToObject(json_array.optJSONObject(i));
				if (object != null) {
					object_array.add(object);
				}
			}
		}
		
		return object_array;
	}
	
	public ShoppingBank() {
		super();
	}
	
	/**
	 * Must read in the same order writeToParcel writes (string, int, three strings, int, int,
	 * string), or every later field is read into the wrong slot.
	 */
	public ShoppingBank(Parcel in) {
		this.bank_name = in.readString();
		this.shopping_bank_id = in.readInt();
		this.branch = in.readString();
		this.name = in.readString();
		this.number = in.readString();
		this.bank = in.readInt();
		this.shop = in.readInt();
		this.imageURL = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(this.bank_name);
		out.writeInt(this.shopping_bank_id);
		out.writeString(this.branch);
		out.writeString(this.name);
		out.writeString(this.number);
		out.writeInt(this.bank);
		out.writeInt(this.shop);
		out.writeString(this.imageURL);
	}
	
	/**
	 * Android's Parcelable contract uses this static CREATOR to recreate single instances and
	 * typed arrays.
	 */
	public static final Parcelable.Creator<ShoppingBank> CREATOR = new Parcelable.Creator<ShoppingBank>() {

		@Override
		public ShoppingBank createFromParcel(Parcel source) {
			return new ShoppingBank(source);
		}

		@Override
		public ShoppingBank[] newArray(int size) {
			return new ShoppingBank[size];
		}
	};
	
	public static void get(final Context context, OnResponseListener listener) {
		MyApplication application = ((MyApplication)context.getApplicationContext());
		
		final OnResponseListener listener_constant = listener;
		
		String api_url = String.format("%s/getShoppingBank/%s/%s", application.API_HOSTNAME, application.API_KEY, application.API_TOKEN);
		
		// Only these three activity types get a progress indicator.
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity)context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity)context).showProgress(true);
		} else if (context instanceof LoginManagerUserPasswordActivity) {
			((LoginManagerUserPasswordActivity)context).showProgress(true);
		}
		
		StringRequest sr = new StringRequest(Request.Method.GET, api_url, new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		        // The indicator is hidden before parsing so it clears whichever branch runs.
		        if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity)context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity)context).showProgress(false);
				} else if (context instanceof LoginManagerUserPasswordActivity) {
					((LoginManagerUserPasswordActivity)context).showProgress(false);
				}
		        
		        try {
		        	JSONObject json_response = new JSONObject(response);
		        	// A missing or non-numeric "status" also reads as 0 and is treated as a
		        	// failure.
		        	if (json_response.optInt("status") == 0) {
		        		ServerResponse server_response_error = new ServerResponse(json_response);
		        		if (listener_constant != null) {
							listener_constant.onGetListener(null, server_response_error);
						}
		        	} else {
		        		List<ShoppingBank> object_array = null;
		        		// If "data" is absent or not an array, optJSONArray gives null and
		        		// convertToArray returns an empty list, so success always delivers a list.
		        		object_array = ShoppingBank.convertToArray(json_response.optJSONArray("data"));
		        		
		        		if (listener_constant != null) {
							listener_constant.onGetListener(object_array, null);
						}
		        	}
		        } catch (JSONException e) {
		            // Unparsable bodies end here; the listener gets the localized parse-error text
		            // with a null list.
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
		        
		        // Transport failures are mapped to localized messages by the Volley-error
		        // constructor.
		        ServerResponse server_response_error = new ServerResponse(context, error);
				
				if (listener_constant != null) {
					listener_constant.onGetListener(null, server_response_error);
				}
		    }
		});
		
		// Caching is off so each call fetches the current list from the server.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

}
