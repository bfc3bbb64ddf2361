/*
 * Represents one radio station and loads stations from the server, either a page of a category's
 * stations or a single station by id. convertToObject maps one JSON object to a station and
 * convertToArray applies it to each element of an array, while the Parcel constructor and
 * writeToParcel keep the same field order for passing stations between components. Both fetch
 * methods POST form fields to an endpoint built from the application's host, key and token. They
 * show the caller's progress indicator before queueing, hide it in both the success and error
 * callbacks, and report results through a listener with a ServerResponse for failures.
 */
package com.garronia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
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

public class RadioStation implements Parcelable {
	public int id;
	public String name;
	public String subtitle;
	public String url;
	public CustomImage image;
	public int seq;
	public int status;
	/**
	 * Filled from the "radio_category" key. get sends its category argument as the "category" form
	 * field.
	 */
	public int radio_category;
	public int fit_image;
	public String modified;

	/**
	 * Null input returns null. Otherwise every field is read, with absent ints as 0, absent
	 * strings as "", and image left null unless "image" holds a JSON object.
	 */
	public static RadioStation convertToObject(JSONObject radioStation) {
		RadioStation aRadioStation = null;
		if (radioStation != null) {
			aRadioStation = new RadioStation();
			aRadioStation.id = radioStation.optInt("id");
			aRadioStation.name = radioStation.optString("name");
			aRadioStation.subtitle = radioStation.optString("subtitle");
			aRadioStation.url = radioStation.optString("url");
			JSONObject image = radioStation.optJSONObject("image");
			if (image != null) {
				aRadioStation.image = CustomImage.convertToObject(image);
			}
			aRadioStation.seq = radioStation.optInt("seq");
			aRadioStation.status = radioStation.optInt("status");
			aRadioStation.radio_category = radioStation.optInt("radio_category");
			aRadioStation.fit_image = radioStation.optInt("fit_image", 0);
			aRadioStation.modified = radioStation.optString("modified");
		}

		return aRadioStation;
	}

	/**
	 * Always returns a non-null list. Array entries that are not JSON objects are skipped, so an
	 * empty or null array gives an empty list.
	 */
	public static List<RadioStation> convertToArray(JSONArray radioStations) {
		List<RadioStation> aRadioStation = new ArrayList<RadioStation>();

		if (radioStations != null) {
			for (int i = 0, max = radioStations.length(); i < max; i++) {
				RadioStation each = convertToObject(radioStations.optJSONObject(i));
				if (each != null) {
					aRadioStation.add(each);
				}
			}
		}
		return aRadioStation;
	}

	public interface OnResponseListener {
		public void onGetListener(List<RadioStation> aStations, ServerResponse serverResponse);
	}

	/**
	 * Single-station counterpart of OnResponseListener, used by getByID.
	 */
	public interface OnResponseGetInfoListener {
		public void onGetListener(RadioStation channel, ServerResponse serverResponse);
	}

	public RadioStation() {
		super();
	}

	/**
	 * Reads in the same order writeToParcel writes. Any new field has to go at the same position
	 * in both methods.
	 */
	public RadioStation(Parcel in) {
		this.id = in.readInt();
		this.name = in.readString();
		this.subtitle = in.readString();
		this.url = in.readString();
		this.image = in.readParcelable(CustomImage.class.getClassLoader());
		this.seq = in.readInt();
		this.status = in.readInt();
		this.radio_category = in.readInt();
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
		dest.writeString(this.subtitle);
		dest.writeString(this.url);
		// image can be null; the null is written and later read back as null.
		dest.writeParcelable(this.image, flags);
		dest.writeInt(this.seq);
		dest.writeInt(this.status);
		dest.writeInt(this.radio_category);
		dest.writeInt(this.fit_image);
		dest.writeString(this.modified);
	}

	public static final Creator<RadioStation> CREATOR = new Creator<RadioStation>() {
		public RadioStation createFromParcel(Parcel in) {
			return new RadioStation(in);
		}

		public RadioStation[] newArray(int size) {
			return new RadioStation[size];
		}
	};


	/**
	 * POSTs page and category to host/radioStation/key/token. The application context must be a
	 * MyApplication, and only the two activity types show progress.
	 */
	public static void get(final Context context, final int category, int page, final OnResponseListener listener) {
		MyApplication myApplication = ((MyApplication) context.getApplicationContext());
		String url = String.format("%s/radioStation/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		}

		// The anonymous request class can only capture final locals, and page is not declared
		// final, so this copy is what getParams reads.
		final int final_page = page;
		StringRequest sr = new StringRequest(Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity) context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity) context).showProgress(false);
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					// An outer status of 0, or none at all, routes the whole body to
					// ServerResponse as an error.
					if (jsonObj.optInt("status") == 0) {
						ServerResponse serverResponse = new ServerResponse(jsonObj);
						if (listener != null) {
							listener.onGetListener(null, serverResponse);
						}
					} else {
						// A missing "data" array gives an empty list, still reported as success.
						List<RadioStation> aRadioStation = RadioStation.convertToArray(jsonObj.optJSONArray("data"));
						if (listener != null) {
							listener.onGetListener(aRadioStation, null);
						}
					}
				} catch (JSONException e1) {
					// Invalid JSON is turned into the app's json_parse_error message for the
					// listener.
					e1.printStackTrace();
					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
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
				// Volley network and HTTP failures reach the listener only as a ServerResponse.
				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onGetListener(null, serverResponse);
				}
			}
		}
		) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// Both values go as decimal strings, e.g. page 2 and category 7 send page=2 and
				// category=7.
				params.put("page", String.valueOf(final_page));
				params.put("category", String.valueOf(category));
				return params;
			}
		};

		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}

	/**
	 * POSTs the station id to host/radioStationByID/key/token and expects a single object, not an
	 * array, under "data".
	 */
	public static void getByID(final Context context, final int radioID, final OnResponseGetInfoListener onResponseGetInfoListener) {
		MyApplication myApplication = ((MyApplication) context.getApplicationContext());
		String url = String.format("%s/radioStationByID/%s/%s", myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);
		if (context instanceof AbstractFragmentActivity) {
			((AbstractFragmentActivity) context).showProgress(true);
		} else if (context instanceof AbstractActivity) {
			((AbstractActivity) context).showProgress(true);
		}

		StringRequest sr = new StringRequest(Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (context instanceof AbstractFragmentActivity) {
					((AbstractFragmentActivity) context).showProgress(false);
				} else if (context instanceof AbstractActivity) {
					((AbstractActivity) context).showProgress(false);
				}
				try {
					JSONObject jsonObj = new JSONObject(response);
					if (jsonObj.optInt("status") == 0) {
						ServerResponse serverResponse = new ServerResponse(jsonObj);
						if (onResponseGetInfoListener != null) {
							onResponseGetInfoListener.onGetListener(null, serverResponse);
						}
					} else {
						// If "data" is absent or not an object, convertToObject returns null and
						// the listener receives null for both arguments.
						RadioStation aRadioStation = RadioStation.convertToObject(jsonObj.optJSONObject("data"));
						if (onResponseGetInfoListener != null) {
							onResponseGetInfoListener.onGetListener(aRadioStation, null);
						}
					}
				} catch (JSONException e1) {
					// Parse failures are reported with the local json_parse_error string.
					e1.printStackTrace();
					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.json_parse_error));
					if (onResponseGetInfoListener != null) {
						onResponseGetInfoListener.onGetListener(null, serverResponse);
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
				ServerResponse serverResponse = new ServerResponse(context, error);
				if (onResponseGetInfoListener != null) {
					onResponseGetInfoListener.onGetListener(null, serverResponse);
				}
			}
		}
		) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				// The id is sent as the "radio" form field in decimal form, e.g. 15 becomes
				// radio=15.
				params.put("radio", String.valueOf(radioID));
				return params;
			}
		};
		// Caching is turned off so repeated lookups of the same station fetch fresh data.
		sr.setShouldCache(false);
		MyApplication.getInstance().addToRequestQueue(sr);
	}
}
