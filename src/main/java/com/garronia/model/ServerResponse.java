/*
 * Turns three kinds of failure into one code/detail pair that the request callbacks in this
 * package pass to their listeners. The three sources are a Volley transport error mapped to a
 * localized string resource, a server JSON reply whose "error" object supplies both fields, or a
 * plain message string. Both fields start as empty strings and are overwritten only by the
 * constructor that applies.
 */
package com.garronia.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.garronia.app.R;

import org.json.JSONObject;

public class ServerResponse {
	
	public final static int SESSION_TIMEOUT = 3500;
	
	public String code = "";
	public String detail = "";
	
	/**
	 * Volley's NoConnectionError is a subclass of NetworkError, so it is tested before
	 * NetworkError and gets the timeout message. Any VolleyError subtype not listed here leaves
	 * detail as the empty string.
	 */
	public ServerResponse(Context context, VolleyError volleyError) {
		if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
            this.detail = context.getString(R.string.error_network_timeout);
        } else if (volleyError instanceof AuthFailureError) {
        	this.detail = context.getString(R.string.error_auth_failure);
        } else if (volleyError instanceof ServerError) {
        	this.detail = context.getString(R.string.error_server);
        } else if (volleyError instanceof NetworkError) {
        	this.detail = context.getString(R.string.error_network);
        } else if (volleyError instanceof ParseError) {
        	this.detail = context.getString(R.string.error_json_parse);
        }
	}
	
	/**
	 * If the reply has no "error" object, code stays empty and the fixed fallback text is used. If
	 * "error" is present but lacks a key, optString gives "" for that field.
	 */
	public ServerResponse(JSONObject json_object) {
		JSONObject error_object = json_object.optJSONObject("error");
		if (error_object == null) {
			this.code = "";
			this.detail = "Service Unavailable! Please contact administrator";
		} else {
			this.code = error_object.optString("code");
			this.detail = error_object.optString("detail");
		}
	}
	
	/**
	 * A null or empty message is replaced by the fallback text, so detail is never empty after
	 * this constructor; code stays "".
	 */
	public ServerResponse(String error_detail) {
		this.detail = error_detail;
		if (this.detail == null || this.detail.equals("")) {
			this.detail = "Service Unavailable! Please contact administrator";
		}
	}

}
