/*
 * Maps a tweet JSON object onto a parcelable record holding position, text, counts, author
 * details, the first media link and a URL list. convertToArray calls convertToObject for each
 * array element, drops nulls and keeps array order. isLocation, isMedia and isURL are set only
 * when the matching data is found, so callers can test them before reading the related fields. The
 * Parcel constructor mirrors writeToParcel field for field.
 */
package com.garronia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Twitter implements Parcelable{
	public float latitude;
	public float longitude;
	
	
	public String created;
	public String id_str;
	public long id;
	public String text;
	public int retweet_count;
	public String profile_image_url;
	public String user_name;
	public int favourites_count;
	/**
	 * Null after JSON conversion when the tweet has no URLs. After unparcelling it is a list,
	 * possibly empty, because the constructor creates it before filling it.
	 */
	public List<TweetURL> urls;
	public String hashtag;
	
	public String media_url;
	
	public boolean isLocation;
	public boolean isMedia;
	public boolean isURL;
	public boolean isHashtag;
	
	public static Twitter convertToObject(JSONObject json){
		Twitter tweet;
		
		if(json==null){
			tweet = null;
		}
		else{
			tweet = new Twitter();
			
			// GeoJSON stores the pair as [longitude, latitude], so element 0 is assigned to
			// longitude and element 1 to latitude here. A non-numeric value makes parseFloat
			// throw.
			if(!json.isNull("coordinates") && json.optJSONObject("coordinates") instanceof JSONObject) {
				tweet.isLocation = true;
				JSONObject geo = json.optJSONObject("coordinates");
				tweet.latitude = Float.parseFloat(geo.optJSONArray("coordinates").optString(1));
				tweet.longitude = Float.parseFloat(geo.optJSONArray("coordinates").optString(0));
			}
			tweet.created = json.optString("created_at");
			tweet.id_str = json.optString("id_str");
			tweet.id = json.optLong("id");
			tweet.text = json.optString("text");
			tweet.retweet_count = json.optInt("retweet_count");

			
			JSONObject user = json.optJSONObject("user");
			if(user != null) {
				// Replaces every "normal." in the URL with "bigger.", e.g. ".../pic_normal.jpg"
				// becomes ".../pic_bigger.jpg". A missing key gives an empty string, which is left
				// unchanged.
				tweet.profile_image_url = user.optString("profile_image_url").replace("normal.", "bigger.");
				tweet.user_name = user.optString("name"); 
			}
			
			// Uses favourites_count when it is present and non-null, and otherwise favorite_count.
			// optInt gives 0 if neither key exists.
			if(!json.isNull("favourites_count")) tweet.favourites_count = json.optInt("favourites_count");
			else tweet.favourites_count = json.optInt("favorite_count");
				
			if(!json.optJSONObject("entities").isNull("media")) {
				JSONArray medias = json.optJSONObject("entities").optJSONArray("media");
				if(medias.length() > 0) {
					tweet.isMedia = true;
					// Only the first media entry is kept. Later entries are ignored.
					tweet.media_url = medias.optJSONObject(0).optString("media_url");
				}
			}
			

			JSONArray urls = json.optJSONObject("entities").optJSONArray("urls");
			// When the array is empty, isURL stays false and urls stays null.
			if(urls.length() > 0) {
				tweet.isURL = true;
				List<TweetURL> aTweetURL = new ArrayList<TweetURL>(); 
				for(int j = 0; j < urls.length(); j++) {
					JSONObject eachURL = urls.optJSONObject(j);
					TweetURL url = new TweetURL();
					url.display_url = eachURL.optString("display_url");
					url.link = eachURL.optString("url");
					aTweetURL.add(url);
				}
				tweet.urls = aTweetURL;
			}
			
		}
		
		return tweet;
	}
	
	public static List<Twitter> convertToArray(JSONArray jsons){
		List<Twitter> aTweet = new ArrayList<Twitter>();
		
		if(jsons != null) {
			int max = jsons.length();
			for(int i = 0; i < max ;i++) {
				Twitter tweet = convertToObject(jsons.optJSONObject(i));
				if(tweet!=null) aTweet.add(tweet);
			}	
		}
		
		return aTweet;
	}
	
	
	public static final Parcelable.Creator<Twitter> CREATOR = new Parcelable.Creator<Twitter>() {
		public Twitter createFromParcel(Parcel in) { 
			return new Twitter(in); 
		}
		public Twitter[] newArray(int size) { 
			return new Twitter[size]; 
		}
	};
	
	public Twitter() {
	}
	
	/**
	 * Reads in the same order writeToParcel writes. Booleans come in as single bytes, where any
	 * non-zero value means true.
	 */
	public Twitter(Parcel in) {
		latitude = in.readFloat();
		longitude = in.readFloat();
		created = in.readString();
		id_str = in.readString();
		id = in.readLong();
		text = in.readString();
		retweet_count = in.readInt();
		profile_image_url = in.readString();
		user_name = in.readString();
		favourites_count = in.readInt();
		urls = new ArrayList<TweetURL>();
		in.readTypedList(urls, TweetURL.CREATOR);
		hashtag = in.readString();
		media_url = in.readString();
		isLocation = in.readByte()!=0;
		isMedia = in.readByte()!=0;
		isURL = in.readByte()!=0;
		isHashtag = in.readByte()!=0;
	}
	
	public int describeContents() {
		return 0;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloat(latitude);
		dest.writeFloat(longitude);
		dest.writeString(created);
		dest.writeString(id_str);
		dest.writeLong(id);
		dest.writeString(text);
		dest.writeInt(retweet_count);
		dest.writeString(profile_image_url);
		dest.writeString(user_name);
		dest.writeInt(favourites_count);
		// A null urls list, left by a tweet without URLs, is written by writeTypedList as a null
		// marker instead of items.
		dest.writeTypedList(urls);
		dest.writeString(hashtag);
		dest.writeString(media_url);
		dest.writeByte((byte) (isLocation ? 1 : 0));
		dest.writeByte((byte) (isMedia ? 1 : 0));
		dest.writeByte((byte) (isURL ? 1 : 0));
		dest.writeByte((byte) (isHashtag ? 1 : 0));
	}
	
	
}
