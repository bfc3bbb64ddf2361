/*
 * Holds one link from a tweet, its shown text and its target, and sends it through an Android
 * Parcel by writing and reading both strings in the same order.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TweetURL implements Parcelable{
	
	public String display_url;
	public String link;

	public static final Parcelable.Creator<TweetURL> CREATOR = new Parcelable.Creator<TweetURL>() {
		public TweetURL createFromParcel(Parcel in) { 
			return new TweetURL(in); 
		}
		public TweetURL[] newArray(int size) { 
			return new TweetURL[size]; 
		}
	};
	
	public TweetURL() {
	}
	
	public TweetURL(Parcel in) {
		display_url = in.readString();
		link = in.readString();
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(display_url);
		dest.writeString(link);
	}
	
}
