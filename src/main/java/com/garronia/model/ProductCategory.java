/*
 * Holds one product category record and fetches lists of them from the server. JSON objects in a
 * response's "data" array become instances through convertToObject, which convertToArray calls
 * once per element, and instances are passed between Android components as Parcelables. The two
 * static fetch methods share one flow: show the calling activity's progress indicator, queue an
 * uncached Volley request whose URL carries the application's host, key and token, then hide
 * progress and call the listener. The listener gets either a category list or a ServerResponse
 * describing the failure, never both.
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

public class ProductCategory implements Parcelable{
	public int id;
	public String name;
	public String detail;
	public CustomImage image;
	public int item;
	public int shop;
	public int fit_image;

	/**
	 * Returns null for null input. Otherwise missing numeric keys read as 0 and missing text keys
	 * as the empty string, following org.json opt* rules, and image stays null unless "image"
	 * holds a JSON object.
	 */
	public static ProductCategory convertToObject(JSONObject productCategory){
		ProductCategory aProductCategory = null;
		if(productCategory!=null){
			aProductCategory = new ProductCategory();
			aProductCategory.id = productCategory.optInt("id");
			aProductCategory.name = productCategory.optString("name");
			aProductCategory.detail = productCategory.optString("detail");
			JSONObject image = productCategory.optJSONObject("image");
			if(image!=null){
				aProductCategory.image = CustomImage.convertToObject(image);
			}
			aProductCategory.item = productCategory.optInt("item");
			aProductCategory.shop = productCategory.optInt("shop");
			aProductCategory.fit_image = productCategory.optInt("fit_image",0);
		}

		return aProductCategory;
	}

	/**
	 * Always returns a list, empty for a null array. Elements that are not JSON objects give null
	 * from optJSONObject and are skipped, so [{...}, 5, {...}] yields two categories.
	 */
	public static List<ProductCategory> convertToArray(JSONArray productCategorys){
		List<ProductCategory> aProductCategory = new ArrayList<ProductCategory>();

		if(productCategorys!=null){
			for(int i=0,max=productCategorys.length();i<max;i++){
				ProductCategory each = convertToObject(productCategorys.optJSONObject(i));
				if(each!=null){
					aProductCategory.add(each);
				}
			}
		}
		return aProductCategory;
	}

	/**
	 * For each request, when a listener was given it is called once, with the list on success or
	 * the ServerResponse on any failure, and the other argument null.
	 */
	public interface OnResponseListener {
		public void onGetListener(List<ProductCategory> aCategories, ServerResponse serverResponse);
	}

	public ProductCategory() {
		super();
		
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field in
	 * one method without the other shifts every later read.
	 */
	public ProductCategory(Parcel in){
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
		// image may be null; writeParcelable records the null and readParcelable in the Parcel
		// constructor gives it back as null.
		dest.writeParcelable(this.image,flags);
		dest.writeInt(this.item);
		dest.writeInt(this.shop);
		dest.writeInt(this.fit_image);
	}
	
	/**
	 * Parcelable requires this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ProductCategory> CREATOR = new Parcelable.Creator<ProductCategory>() {
        public ProductCategory createFromParcel(Parcel in) {
            return new ProductCategory(in); 
        }
 
        public ProductCategory[] newArray(int size) {
            return new ProductCategory[size];
        }
    };


	/**
	 * Fetches every category with a GET to host/category/key/token. The context's application must
	 * be a MyApplication or the cast throws. Progress is shown only when the context is one of the
	 * two activity types, so any other context fetches without a visible indicator.
	 */
	public static void get(final Context context, final OnResponseListener listener) {
		MyApplication myApplication = ((MyApplication) context.getApplicationContext());
		String url = String.format("%s/category/%s/%s",myApplication.API_HOSTNAME,myApplication.API_KEY,myApplication.API_TOKEN);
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
					// A status of 0, or a missing status key, which optInt also reads as 0, counts
					// as a server-side error and the whole body goes to ServerResponse.
					if(jsonObj.optInt("status")==0) {
						ServerResponse serverResponse = new ServerResponse(jsonObj);
						if(listener!=null){
							listener.onGetListener(null,serverResponse);
						}
					} else{
						// A missing or non-array "data" gives an empty list rather than null.
						List<ProductCategory> aCategories = convertToArray(jsonObj.optJSONArray("data"));
						if(listener!=null){
							listener.onGetListener(aCategories,null);
						}
					}
				} catch (JSONException e1) {
					// A body that is not valid JSON is reported to the listener as the local
					// parse-error string, not as the exception.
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
				// Network and HTTP failures from Volley end here, after progress has been hidden
				// like in the success path.
				ServerResponse serverResponse = new ServerResponse(context,error);
				if(listener!=null){
					listener.onGetListener(null,serverResponse);
				}
			}
		}) ;
		// With caching off, every call reaches the server instead of reusing an earlier body.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	/**
	 * Same response handling as get, but the request is a POST that sends the wanted ids as form
	 * fields. ids must not be null.
	 */
	public static void getByIDs(final Context context,final String[] ids, final OnResponseListener listener) {
		MyApplication myApplication = ((MyApplication) context.getApplicationContext());
		String url = String.format("%s/categoryByIDs/%s/%s",myApplication.API_HOSTNAME,myApplication.API_KEY,myApplication.API_TOKEN);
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
						List<ProductCategory> aCategories = convertToArray(jsonObj.optJSONArray("data"));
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
				// Keys use array notation, so {"4","9"} is sent as ids[0]=4 and ids[1]=9. An empty
				// array sends no fields.
				for(int i=0,max = ids.length;i<max;i++){
					params.put("ids["+i+"]",ids[i]);
				}
				return params;
			}
		};
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);

	}
}
