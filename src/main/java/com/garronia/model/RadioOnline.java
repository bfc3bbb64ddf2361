package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Cover image and title of a radio:// link in a content web view, passed to RadioPlayerActivity
 * as the "radioOnline" extra.
 */
public class RadioOnline implements Parcelable {
    public CustomImage image;
    public String name;

    public RadioOnline() {

    }

    /**
     * Reads in the same order writeToParcel writes; image may be null.
     */
    public RadioOnline(Parcel in) {
        this.image = in.readParcelable(CustomImage.class.getClassLoader());
        this.name = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write in the same order the Parcel constructor reads. Swapping the two fields would
        // read the image's data as the name.
        dest.writeParcelable(this.image, flags);
        dest.writeString(this.name);
    }

    /**
     * Parcelable looks up this public static CREATOR field to rebuild the object.
     */
    public static final Parcelable.Creator<RadioOnline> CREATOR = new Parcelable.Creator<RadioOnline>() {
        @Override
        public RadioOnline createFromParcel(Parcel in) {
            return new RadioOnline(in);
        }

        @Override
        public RadioOnline[] newArray(int size) {
            return new RadioOnline[size];
        }
    };
}
