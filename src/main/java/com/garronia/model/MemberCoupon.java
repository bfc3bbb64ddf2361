/*
 * Holds one coupon a member owns, with the coupon's own fields and the member-specific claim data,
 * built from a JSON array and passed between components as a Parcelable. jsonArrayToList fills
 * each field from the matching JSON key. The Parcel constructor and writeToParcel use one shared
 * order: the coupon fields first, then the member fields.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberCoupon implements Parcelable {

    public int id;
    public String date_get;
    public String date_use;
    public String code;
    public String status;
    public int smember;
    public int coupon;
    public int smember_coupon_id;
    public int coupon_id;
    public String coupon_name;
    public int coupon_status;
    public String coupon_message;
    public String coupon_code;
    /**
     * The three image URLs come from the nested "image" object's keys "o", "s" and "m"
     * respectively.
     */
    public String imageHD;
    public String imageSmall;
    public String imageMedium;
    public String coupon_date_get_start;
    public String coupon_date_get_expire;
    public String coupon_date_use_start;
    public String coupon_date_use_expire;

    /**
     * Expects a non-null array and does no null check. Elements that are not JSON objects are
     * skipped, so the list can be shorter than the array.
     */
    public static List<MemberCoupon> jsonArrayToList(JSONArray datas) {
        final List<MemberCoupon> memberCoupons = new ArrayList<>();
        final int max = datas.length();
        for(int i = 0; i < max; i++) {
            // A holder is created before the element check. It is simply discarded when the
            // element is not an object.
            final MemberCoupon memberCoupon  = new MemberCoupon();
            final JSONObject eachCoupon = datas.optJSONObject(i);
            if(eachCoupon != null) {
                memberCoupon.coupon_id = eachCoupon.optInt("coupon_id");
                memberCoupon.coupon_name = eachCoupon.optString("coupon_name");
                memberCoupon.coupon_status = eachCoupon.optInt("coupon_status");
                memberCoupon.coupon_message = eachCoupon.optString("coupon_message");
                memberCoupon.coupon_code = eachCoupon.optString("coupon_code");
                final JSONObject image = eachCoupon.optJSONObject("image");
                // Without an "image" object all three image fields stay null. Missing string keys
                // elsewhere become empty strings and missing int keys become 0.
                if(image != null) {
                    memberCoupon.imageHD = image.optString("o");
                    memberCoupon.imageSmall = image.optString("s");
                    memberCoupon.imageMedium = image.optString("m");
                }
                memberCoupon.coupon_date_get_start = eachCoupon.optString("coupon_date_get_start");
                memberCoupon.coupon_date_get_expire = eachCoupon.optString("coupon_date_get_expire");
                memberCoupon.coupon_date_use_start = eachCoupon.optString("coupon_date_use_start");
                memberCoupon.coupon_date_use_expire = eachCoupon.optString("coupon_date_use_expire");
                memberCoupon.id = eachCoupon.optInt("id");
                memberCoupon.date_get = eachCoupon.optString("date_get");
                memberCoupon.date_use = eachCoupon.optString("date_use");
                memberCoupon.code = eachCoupon.optString("code");
                memberCoupon.status = eachCoupon.optString("status");
                memberCoupon.smember = eachCoupon.optInt("smember");
                memberCoupon.coupon = eachCoupon.optInt("coupon");
                memberCoupon.smember_coupon_id = eachCoupon.optInt("smember_coupon_id");
                memberCoupons.add(memberCoupon);
            }
        }
        return memberCoupons;
    }

    public MemberCoupon() {

    }

    /**
     * The read order here is the write order of writeToParcel, which differs from the field
     * declaration order. coupon_id comes first and smember_coupon_id last, and any edit must
     * change both methods in step.
     */
    public MemberCoupon(Parcel source) {
        this.coupon_id = source.readInt();
        this.coupon_name = source.readString();
        this.coupon_status = source.readInt();
        this.coupon_message = source.readString();
        this.coupon_code = source.readString();
        this.imageHD = source.readString();
        this.imageSmall = source.readString();
        this.imageMedium = source.readString();
        this.coupon_date_get_start = source.readString();
        this.coupon_date_get_expire = source.readString();
        this.coupon_date_use_start = source.readString();
        this.coupon_date_use_expire = source.readString();
        this.id = source.readInt();
        this.date_get = source.readString();
        this.date_use = source.readString();
        this.code = source.readString();
        this.status = source.readString();
        this.smember = source.readInt();
        this.coupon = source.readInt();
        this.smember_coupon_id = source.readInt();
    }

    public static final Creator<MemberCoupon> CREATOR = new Creator<MemberCoupon>() {
        public MemberCoupon createFromParcel(Parcel source) {
            return new MemberCoupon(source);
        }
        public MemberCoupon[] newArray(int size) {
            return new MemberCoupon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.coupon_id);
        dest.writeString(this.coupon_name);
        dest.writeInt(this.coupon_status);
        dest.writeString(this.coupon_message);
        dest.writeString(this.coupon_code);
        dest.writeString(this.imageHD);
        dest.writeString(this.imageSmall);
        dest.writeString(this.imageMedium);
        dest.writeString(this.coupon_date_get_start);
        dest.writeString(this.coupon_date_get_expire);
        dest.writeString(this.coupon_date_use_start);
        dest.writeString(this.coupon_date_use_expire);
        dest.writeInt(this.id);
        dest.writeString(this.date_get);
        dest.writeString(this.date_use);
        dest.writeString(this.code);
        dest.writeString(this.status);
        dest.writeInt(this.smember);
        dest.writeInt(this.coupon);
        dest.writeInt(this.smember_coupon_id);
    }
}
