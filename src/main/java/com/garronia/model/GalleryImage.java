/*
 * Holds one gallery entry (an id, an optional image, a title and a detail text) built from JSON
 * and passed between components as a Parcelable. convertToArray maps each array entry through
 * convertToObject. The nested image is converted by CustomImage and is parcelled along with the
 * entry.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryImage implements Parcelable {

	public int id;
	public CustomImage image;
	public String title;
	public String detail;

	/**
	 * Returns null for null input. Missing keys give id 0 and empty title and detail, and the
	 * image stays null unless "image" is a JSON object.
	 */
	public static GalleryImage convertToObject(JSONObject data) {
		GalleryImage gallery = null;
		if (data != null) {
			gallery = new GalleryImage();
			gallery.id = data.optInt("id");

			JSONObject image = data.optJSONObject("image");
			if (image != null)
				gallery.image = CustomImage.convertToObject(image);

			gallery.title = data.optString("title");
			gallery.detail = data.optString("detail");
		}
		return gallery;
	}

	/**
	 * A null array gives an empty list; non-object entries are skipped.
	 */
	public static List<GalleryImage> convertToArray(JSONArray datas) {
		List<GalleryImage> galleries = new ArrayList<GalleryImage>();
		if (datas != null) {
			final int max = datas.length();
			for (int i = 0; i < max; i++) {
				JSONObject data = datas.optJSONObject(i);
				GalleryImage gallery = convertToObject(data);
				if (gallery != null) {
					galleries.add(gallery);
				}
			}
		}
		return galleries;
	}

	// Parcelable
	public GalleryImage() {
		super();
	}

	/**
	 * Reads in writeToParcel's order; the CustomImage class loader lets the nested image be
	 * rebuilt, and a null image comes back null.
	 */
	public GalleryImage(Parcel source) {
		super();

		this.id = source.readInt();
		this.image = source.readParcelable(CustomImage.class.getClassLoader());
		this.title = source.readString();
		this.detail = source.readString();
	}

	public static final Parcelable.Creator<GalleryImage> CREATOR = new Parcelable.Creator<GalleryImage>() {
		@Override
		public GalleryImage createFromParcel(Parcel source) {
			return new GalleryImage(source);
		}

		@Override
		public GalleryImage[] newArray(int asize) {
			return new GalleryImage[asize];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.id);
		dest.writeParcelable(this.image, flags);
		dest.writeString(this.title);
		dest.writeString(this.detail);
	}
}
