/*
 * Models one radio category and loads lists of them from the server. Response JSON is turned into
 * instances by convertToObject and convertToArray, and the Parcelable methods let instances travel
 * in Intents and Bundles. get and getByIDs both show the caller's progress indicator, queue an
 * uncached Volley request to an endpoint built from the application's host, key and token, then
 * hide progress. Each then reports either a list or a ServerResponse error to an
 * OnResponseListener.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.Request.Method;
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

public class RadioCategory implements Parcelable{
	public int id;
	public String name;
	public String detail;
	public CustomImage image;
	/**
	 * seq, status and modified are not read by convertToObject, so on objects built from JSON they
	 * keep 0, 0 and null. Only the Parcel path carries them.
	 */
	public int seq;
	public int status;
	public int shop;
	public int fit_image;
	public String modified;

	/**
	 * Null input gives null. For an object, absent numeric keys become 0, absent strings become
	 * "", and image is set only when "image" is a JSON object.
	 */
	public static RadioCategory convertToObject(JSONObject radioCategory){
		RadioCategory aRadioCategory = null;
		if(radioCategory!=null){
			aRadioCategory = new RadioCategory();
			aRadioCategory.id = radioCategory.optInt("id");
			aRadioCategory.name = radioCategory.optString("name");
			aRadioCategory.detail = radioCategory.optString("detail");
			JSONObject image = radioCategory.optJSONObject("image");
			if(image!=null){
				aRadioCategory.image = CustomImage.convertToObject(image);
			}
			aRadioCategory.shop = radioCategory.optInt("shop");
			aRadioCategory.fit_image = radioCategory.optInt("fit_image",0);
		}

		return aRadioCategory;
	}

	/**
	 * Never returns null. A null array yields an empty list, and entries that are not objects are
	 * dropped, so the list can be shorter than the array.
	 */
	public static List<RadioCategory> convertToArray(JSONArray radioCategorys){
		List<RadioCategory> aRadioCategory = new ArrayList<RadioCategory>();

		if(radioCategorys!=null){
			for(int i=0,max=radioCategorys.length();i<max;i++){
				RadioCategory each = convertToObject(radioCategorys.optJSONObject(i));
				if(each!=null){
					aRadioCategory.add(each);
				}
			}
		}
		return aRadioCategory;
	}

	/**
	 * Exactly one argument is non-null on each call: the list on success, the ServerResponse on
	 * failure.
	 */
	public interface OnResponseListener {
		public void onGetListener(List<RadioCategory> aCategories, ServerResponse serverResponse);
	}

	public RadioCategory() {
		super();
	}

	/**
	 * Field order here must mirror writeToParcel one for one, including the three fields that JSON
	 * conversion leaves unset.
	 */
	public RadioCategory(Parcel in){
		this.id = in.readInt();
		this.name = in.readString();
		this.detail = in.readString();
		this.image = in.readParcelable(CustomImage.class.getClassLoader());
		this.seq = in.readInt();
		this.status = in.readInt();
		this.shop = in.readInt();
		this.fit_image = in.readInt();
		this.modified = in.readString();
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
		// A null image is written as a null marker and read back as null.
		dest.writeParcelable(this.image,flags);
		dest.writeInt(this.seq);
		dest.writeInt(this.status);
		dest.writeInt(this.shop);
		dest.writeInt(this.fit_image);
		dest.writeString(this.modified);
	}

	public static final Creator<RadioCategory> CREATOR = new Creator<RadioCategory>() {
		public RadioCategory createFromParcel(Parcel in) {
			return new RadioCategory(in);
		}

		public RadioCategory[] newArray(int size) {
			return new RadioCategory[size];
		}
	};


	/**
	 * Fetches all radio categories by GET from host/radioCategory/key/token.
	 * context.getApplicationContext() must be a MyApplication. Only AbstractFragmentActivity and
	 * AbstractActivity contexts get a progress indicator.
	 */
	public static void get(final Context context, final OnResponseListener listener) {
		MyApplication myApplication = ((MyApplication) context.getApplicationContext());
		String url = String.format("%s/radioCategory/%s/%s",myApplication.API_HOSTNAME,myApplication.API_KEY,myApplication.API_TOKEN);
		if(context instanceof AbstractFragmentActivity){
			((AbstractFragmentActivity) context).showProgress(true);
		}else if(context instanceof AbstractActivity){
			((AbstractActivity) context).showProgress(true);
		}
		StringRequest sr = new StringRequest(Method.GET,url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity) context).showProgress(false);
				}else if(context instanceof AbstractActivity){
					((AbstractActivity) context).showProgress(false);
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					// The outer status, not the per-item status field, decides the branch. A value
					// of 0 or an absent key means the server reported an error.
					if(jsonObj.optInt("status")==0) {
						ServerResponse serverResponse = new ServerResponse(jsonObj);
						if(listener!=null){
							listener.onGetListener(null,serverResponse);
						}
					} else{
						// A missing "data" array gives an empty list, so the listener can tell an
						// empty result from a failure by the null ServerResponse.
						List<RadioCategory> aCategories = convertToArray(jsonObj.optJSONArray("data"));
						if(listener!=null){
							listener.onGetListener(aCategories,null);
						}
					}
				} catch (JSONException e1) {
					// Unparseable bodies become a ServerResponse carrying the app's
					// json_parse_error string.
					e1.printStackTrace();
					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
					if(listener!=null){
						listener.onGetListener(null,serverResponse);
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity) context).showProgress(false);
				}else if(context instanceof AbstractActivity){
					((AbstractActivity) context).showProgress(false);
				}
				// Volley's network and HTTP errors are converted by ServerResponse using the
				// context.
				ServerResponse serverResponse = new ServerResponse(context,error);
				if(listener!=null){
					listener.onGetListener(null,serverResponse);
				}
			}
		}) ;
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	/**
	 * Posts the requested ids to host/radioCategoryByIDs/key/token and parses the reply exactly as
	 * get does. A null ids array throws only when Volley builds the request body, not at this
	 * call.
	 */
	public static void getByIDs(final Context context,final String[] ids, final OnResponseListener listener) {
		MyApplication myApplication = ((MyApplication) context.getApplicationContext());
		String url = String.format("%s/radioCategoryByIDs/%s/%s",myApplication.API_HOSTNAME,myApplication.API_KEY,myApplication.API_TOKEN);
		if(context instanceof AbstractFragmentActivity){
			((AbstractFragmentActivity) context).showProgress(true);
		}else if(context instanceof AbstractActivity){
			((AbstractActivity) context).showProgress(true);
		}

		StringRequest sr = new StringRequest(Method.POST,url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity) context).showProgress(false);
				}else if(context instanceof AbstractActivity){
					((AbstractActivity) context).showProgress(false);
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					if(jsonObj.optInt("status")==0) {
						ServerResponse serverResponse = new ServerResponse(jsonObj);
						if(listener!=null){
							listener.onGetListener(null,serverResponse);
						}
					} else{
						List<RadioCategory> aCategories = convertToArray(jsonObj.optJSONArray("data"));
						if(listener!=null){
							listener.onGetListener(aCategories,null);
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
					if(listener!=null){
						listener.onGetListener(null,serverResponse);
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(context instanceof AbstractFragmentActivity){
					((AbstractFragmentActivity) context).showProgress(false);
				}else if(context instanceof AbstractActivity){
					((AbstractActivity) context).showProgress(false);
				}
				ServerResponse serverResponse = new ServerResponse(context,error);
				if(listener!=null){
					listener.onGetListener(null,serverResponse);
				}
			}
		}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String>  params = new HashMap<String, String>();
					// Each id is sent under its position: {"12"} becomes ids[0]=12. No ids means
					// an empty form body.
					for(int i=0,max = ids.length;i<max;i++){
								params.put("ids["+i+"]",ids[i]);
						}
				return params;
			}
		};
		// Caching is disabled so a repeated id lookup always reaches the server.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);

	}
}
