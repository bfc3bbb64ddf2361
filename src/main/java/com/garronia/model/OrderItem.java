/*
 * Models one line of an order, a product with a quantity, built from server JSON or restored from
 * a Parcel. convertToObject turns the flat item JSON into an OrderItem holding its own nested
 * Product, and convertToArray maps an item array through it. The Parcel constructor reads fields
 * in the same order that writeToParcel writes them.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem implements Parcelable {
	/**
	 * Returns null only for null input. The product fields sit at the top level of the item JSON,
	 * not in a nested object, so a new Product is built here from those keys.
	 */
	public static OrderItem convertToObject(JSONObject jsonObject) {
		OrderItem objItem = null;
		if (jsonObject == null) { return null; }
		else {
			objItem 					= new OrderItem();
			objItem.id					= jsonObject.optInt("id");
			objItem.order 				= jsonObject.optInt("order");
			objItem.productID 			= jsonObject.optInt("product");
			objItem.quantity 			= jsonObject.optInt("quantity");
			objItem.product  			= new Product();
			// Copies productID so that product.id and the item's productID always match after
			// parsing.
			objItem.product.id 			= objItem.productID;
			objItem.product.code 		= jsonObject.optString("code");
			objItem.product.name 		= jsonObject.optString("name");
			objItem.product.detail 		= jsonObject.optString("detail");
			objItem.product.price 		= jsonObject.optString("price");
			objItem.product.price_promotion = jsonObject.optString("price_promotion");
			objItem.product.category 	= jsonObject.optInt("category");
			// Image and gallery are parsed only when present and not null; otherwise those Product
			// fields keep the defaults Product gives them.
			if (!jsonObject.isNull("image")) {
				objItem.product.image 	= CustomImage.convertToObject(jsonObject.optJSONObject("image"));
			}
			if (!jsonObject.isNull("gallery")) {
				objItem.product.galleries = GalleryImage.convertToArray(jsonObject.optJSONArray("gallery"));
			}
			objItem.product.fit_image	= jsonObject.optInt("fit_image");
			objItem.product.weight  	= jsonObject.optInt("weight");
		}
		return objItem;
	}
	/**
	 * Never returns null; a null array gives an empty list, and entries that are not objects are
	 * skipped.
	 */
	public static List<OrderItem> convertToArray(JSONArray jsonArray) {
		List<OrderItem> arrList = null;
		if (jsonArray == null) {
			return new ArrayList<OrderItem>();
		} else {
			arrList = new ArrayList<OrderItem>();
			int len = jsonArray.length();
			for (int i=0; i<len; ++i) {
				OrderItem obj = OrderItem.convertToObject(jsonArray.optJSONObject(i));
				if (obj != null) {
					arrList.add(obj);
				}
			}
			return arrList;
		}
	}

	public Product product;
	public int id;
	public int order;
	public int productID;
	public int quantity;
	
	public OrderItem(Parcel in) {
		// The product comes first because writeToParcel writes it first; Product's class loader is
		// needed to rebuild it as the right type.
		product				=(Product)in.readParcelable(Product.class.getClassLoader());
		id					= in.readInt();
		order				= in.readInt();
		productID			= in.readInt();
		quantity			= in.readInt();
	}
	
	public OrderItem() {
		
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order of writes must match the Parcel constructor's reads, with the product first.
		dest.writeParcelable(product, flags);
		dest.writeInt(id);
		dest.writeInt(order);
		dest.writeInt(productID);
		dest.writeInt(quantity);
	}
	
	public static final Parcelable.Creator<OrderItem> CREATOR = new Parcelable.Creator<OrderItem>() {
		@Override
		public OrderItem createFromParcel(Parcel source) {
			return new OrderItem(source);
		}
	
		@Override
		public OrderItem[] newArray(int size) {
			return new OrderItem[size];
		}	
	};
}
