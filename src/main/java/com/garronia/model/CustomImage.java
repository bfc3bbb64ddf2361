/*
 * Holds a coupon image's four URLs and rebuilds them from a JSON object or from a Parcel, which
 * lets Coupon nest it in both of its own conversions.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CustomImage implements Parcelable {
    public String smallURL;
    public String mediumURL;
    public String hdURL;
    public String originalURL;

    /**
     * Maps the short keys "s", "m", "l" and "o" to the four URLs; a null object gives null, and
     * any missing key gives the empty string.
     */
    public static CustomImage convertToObject(JSONObject jsonObject) {
        CustomImage aImage = null;
        if(!(jsonObject == null)) {
            aImage = new CustomImage();
            aImage.smallURL = jsonObject.optString("s");
            aImage.mediumURL= jsonObject.optString("m");
            aImage.hdURL= jsonObject.optString("l");
            aImage.originalURL= jsonObject.optString("o");
        }

        return aImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CustomImage() {

    }
    /**
     * Field order must match writeToParcel exactly, since Parcel values are read back by position.
     */
    public CustomImage(Parcel in) {
        this.smallURL = in.readString();
        this.mediumURL = in.readString();
        this.hdURL = in.readString();
        this.originalURL = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.smallURL);
        dest.writeString(this.mediumURL);
        dest.writeString(this.hdURL);
        dest.writeString(this.originalURL);
    }

    public static final Parcelable.Creator<CustomImage> CREATOR = new Parcelable.Creator<CustomImage>() {
        @Override
        public CustomImage createFromParcel(Parcel in) {
            return new CustomImage(in);
        }

        @Override
        public CustomImage[] newArray(int size) {
            return new CustomImage[size];
        }
    };
}
