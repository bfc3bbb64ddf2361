/*
 * Holds one line of a cart, together with a Product built from the same flat JSON object.
 * convertToArray and convertToObject turn the items array of a cart reply into these objects. The
 * Parcelable members let an item, including its nested product, pass between Android components.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A @ CartItem contain data as
 * Getting @ CartItem information
 *
 * Apis@
 * N/A
 */
public class CartItem implements Parcelable
{
    public Product product;
    // db@ cart item part
    public int id;
    public int cart;
    public int productID;
    public int quantity;

    /**
     * The server puts product fields at the same level as the cart-line fields, so one object
     * feeds both. The id, cart, product and quantity keys fill the line, and the rest fill a new
     * Product whose id is copied from productID.
     */
    public static CartItem convertToObject(JSONObject jo)
    {
        if (jo == null)
            return null;
        CartItem obj = new CartItem();
        obj.id = jo.optInt("id");
        obj.cart = jo.optInt("cart");
        obj.productID = jo.optInt("product");
        obj.quantity = jo.optInt("quantity");

        obj.product = new Product();
        obj.product.id = obj.productID;
        obj.product.code = jo.optString("code");
        obj.product.name = jo.optString("name");
        obj.product.detail = jo.optString("detail");
        obj.product.price = jo.optString("price");
        obj.product.price_promotion = jo.optString("price_promotion");
        obj.product.category = jo.optInt("category");
        // The image and gallery keys are parsed only when present and not JSON null. Otherwise
        // those Product fields are left unset.
        if (!jo.isNull("image"))
            obj.product.image = CustomImage.convertToObject(jo.optJSONObject("image"));
        if (!jo.isNull("gallery"))
            obj.product.galleries = GalleryImage.convertToArray(jo.optJSONArray("gallery"));
        obj.product.fit_image = jo.optInt("fit_image");
        obj.product.weight = jo.optInt("weight");
        return obj;
    }

    /**
     * Never returns null: a null array gives an empty list, and entries that are not objects are
     * skipped.
     */
    public static List<CartItem> convertToArray(JSONArray arr)
    {
        List<CartItem> items = new ArrayList<CartItem>();
        int max;
        if (arr == null)
            return items;

        max = arr.length();
        for (int i=0; i<max; i++)
        {
            JSONObject jo = arr.optJSONObject(i);
            CartItem obj = convertToObject(jo);
            if (obj != null)
                items.add(obj);
        }

        return items;
    }

    public CartItem()
    {

    }

    public CartItem(Parcel in)
    {
        // The product is read first because writeToParcel writes it first. Product's class loader
        // lets Android rebuild the nested object, and a null product written by writeParcelable
        // reads back as null.
        this.product = (Product) in.readParcelable(Product.class.getClassLoader());
        this.id = in.readInt();
        this.cart = in.readInt();
        this.productID = in.readInt();
        this.quantity = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order here must stay in step with the Parcel constructor: product, id, cart,
        // productID, quantity.
        dest.writeParcelable(this.product, flags);
        dest.writeInt(this.id);
        dest.writeInt(this.cart);
        dest.writeInt(this.productID);
        dest.writeInt(this.quantity);
    }

    public static final Parcelable.Creator<CartItem> CREATOR = new Parcelable.Creator<CartItem>()
    {

        @Override
        public CartItem createFromParcel(Parcel source)
        {
            return new CartItem(source);
        }

        @Override
        public CartItem[] newArray(int size)
        {
            return new CartItem[size];
        }
    };
}
