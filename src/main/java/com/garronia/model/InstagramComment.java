/*
 * Turns a JSON array of comment objects into a list of InstagramComment holders. Each holder
 * copies the creation time and text, plus the username and profile picture from the nested "from"
 * object.
 */
package com.garronia.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramComment {

    public String created_time;
    public String text;
    public String from_username;
    public String profile_picture;

    public static List<InstagramComment> jsonArrayToList(JSONArray datas) {
        List<InstagramComment> instagramComments = new ArrayList<>();
        // A null array yields an empty list rather than null. Elements that are not JSON objects
        // are skipped, so the result can be shorter than the input.
        if(datas != null) {
            final int max = datas.length();
            for (int i = 0; i < max; i++) {
                final JSONObject eachComment = datas.optJSONObject(i);
                if(eachComment != null) {
                    final InstagramComment instagramComment = new InstagramComment();
                    instagramComment.created_time = eachComment.optString("created_time");
                    instagramComment.text = eachComment.optString("text");
                    // Without a "from" object the username and picture stay null, while missing
                    // top-level keys become empty strings through optString.
                    final JSONObject from = eachComment.optJSONObject("from");
                    if(from != null) {
                        instagramComment.from_username = from.optString("username");
                        instagramComment.profile_picture = from.optString("profile_picture");
                    }
                    instagramComments.add(instagramComment);
                }
            }
        }
        return instagramComments;
    }
}
