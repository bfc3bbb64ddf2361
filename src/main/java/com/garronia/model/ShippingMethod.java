/*
 * Maps one server record about a shipping option to a Parcelable value object so it can be passed
 * between Android components. convertToArray feeds each JSON array element through
 * convertToObject. writeToParcel and the Parcel constructor move the same ten fields in the same
 * order.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// ID 	shipping_method 	shop 	condition 	params 	name 	lang_code 	customizable 	detail 	current_cost 

public class ShippingMethod implements Parcelable {
	
	public int id;
	public int shippingMethod;
	public int shop;
	public String condition;
	public String params;
	public String name;
	public String lang_code;
	public int customizable;
	public String detail;
	public int current_cost;
	
	/**
	 * The opt* getters never throw: a missing or non-numeric int key becomes 0 and a missing
	 * string key becomes "". A record with no fields therefore still produces an object, only with
	 * default values.
	 */
	public static ShippingMethod convertToObject(JSONObject json_object) {
		if (json_object == null) {
			return null;
		}
		
		ShippingMethod object = new ShippingMethod();
		object.id = json_object.optInt("id");
		object.shippingMethod = json_object.optInt("shipping_method");
		object.shop = json_object.optInt("shop");
		object.condition = json_object.optString("condition");
		object.params = json_object.optString("params");
		object.name = json_object.optString("name");
		object.lang_code = json_object.optString("lang_code");
		object.customizable = json_object.optInt("customizable");
		object.detail = json_object.optString("detail");
		object.current_cost = json_object.optInt("current_cost");
		
		return object;
	}
	
	/**
	 * A null array gives an empty list, never null. Elements that are not JSON objects make
	 * optJSONObject return null, which convertToObject passes back, and they are skipped. For
	 * example, [ {...}, 5, {...} ] yields a list of two.
	 */
	public static List<ShippingMethod> convertToArray(JSONArray json_array) {
		if (json_array == null) {
			return new ArrayList<ShippingMethod>();
		}
		
		List<ShippingMethod> object_array = new ArrayList<ShippingMethod>();
		
		ShippingMethod object;
		for (int i = 0, max = json_array.length(); i < max; i++) {
			object = ShippingMethod.convertToObject(json_array.optJSONObject(i));
			if (object != null) {
				object_array.add(object);
			}
		}
		
		return object_array;
	}
	
	public ShippingMethod() {
		super();
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them (int, int, int, four strings,
	 * int, string, int). Reordering either side without the other shifts every later value.
	 */
	public ShippingMethod(Parcel in) {
		this.id = in.readInt();
		this.shippingMethod = in.readInt();
		this.shop = in.readInt();
		this.condition = in.readString();
		this.params = in.readString();
		this.name = in.readString();
		this.lang_code = in.readString();
		this.customizable = in.readInt();
		this.detail = in.readString();
		this.current_cost = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeInt(this.shippingMethod);
		out.writeInt(this.shop);
		out.writeString(this.condition);
		out.writeString(this.params);
		out.writeString(this.name);
		out.writeString(this.lang_code);
		out.writeInt(this.customizable);
		out.writeString(this.detail);
		out.writeInt(this.current_cost);
	}
	
	/**
	 * Android's Parcelable contract looks up this static CREATOR to rebuild instances and typed
	 * arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ShippingMethod> CREATOR = new Parcelable.Creator<ShippingMethod>() {

		@Override
		public ShippingMethod createFromParcel(Parcel source) {
			return new ShippingMethod(source);
		}

		@Override
		public ShippingMethod[] newArray(int size) {
			return new ShippingMethod[size];
		}
	};

}
