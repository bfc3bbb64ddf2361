/*
 * Represents one saved address of a user and can be passed between Android components as a
 * Parcelable. Instances come from server JSON through convertToObject, and User's address calls
 * use convertToArray to turn a reply's data array into a list. writeToParcel and the Parcel
 * constructor must handle the same six fields in the same order.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAddress implements Parcelable{

    public int id;
    public String name;
    public String email;
    public String telephone;
    public String address;
    public int user;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order (int, four strings, int) must match the Parcel constructor exactly; changing
        // one without the other shifts every later value.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(telephone);
        dest.writeString(address);
        dest.writeInt(user);
    }

    public static final Parcelable.Creator<UserAddress> CREATOR = new Parcelable.Creator<UserAddress>() {
        public UserAddress createFromParcel(Parcel in) {
            return new UserAddress(in);
        }

        public UserAddress[] newArray(int size) {
            return new UserAddress[size];
        }
    };

    public UserAddress(){}

    public UserAddress(Parcel dest) {
        id = dest.readInt();
        name = dest.readString();
        email = dest.readString();
        telephone = dest.readString();
        address = dest.readString();
        user = dest.readInt();
    }

    /**
     * Returns null only for null input; missing keys become 0 or an empty string.
     */
    public static UserAddress convertToObject(JSONObject jsonObject){
        UserAddress object = null;

        if(jsonObject != null){
            object = new UserAddress();
            object.id = jsonObject.optInt("id");
            object.name = jsonObject.optString("name");
            object.email = jsonObject.optString("email");
            object.telephone = jsonObject.optString("telephone");
            object.address = jsonObject.optString("address");
            object.user = jsonObject.optInt("user");

        }

        return object;
    }

    /**
     * Always returns a non-null list: an empty one for a null array. Entries that are not JSON
     * objects are skipped, because optJSONObject gives null for them.
     */
    public static List<UserAddress> convertToArray(JSONArray jsonArray){
        List<UserAddress> array;

        if(jsonArray == null){
            array = new ArrayList<UserAddress>();
        }
        else{
            array = new ArrayList<UserAddress>();

            int length = jsonArray.length();
            for(int i = 0 ; i < length ; i++){
                UserAddress object = UserAddress.convertToObject(jsonArray.optJSONObject(i));
                if(object != null){
                    array.add(object);
                }
            }
        }

        return array;
    }

}
