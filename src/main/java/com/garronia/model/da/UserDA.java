/*
 * Keeps a login token per shop in the user_login table. setUserLogin deletes the shop's previous
 * rows through removeUserLogin, then inserts the new token, and checkLogin reads it back into a
 * User. Each call opens its own DataBaseHelper, runs createDataBase first, and closes the database
 * and helper in a finally block.
 */
package com.garronia.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garronia.helper.DataBaseHelper;
import com.garronia.model.User;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDA {
    public static final String TABLE_NAME = "user_login";

    /**
     * Deletes all login rows for the shop. A failure of createDataBase returns without deleting
     * anything.
     */
    public static void removeUserLogin(Context context, int shop) {
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {
            db.delete(UserDA.TABLE_NAME, "shop=?", new String[]{String.valueOf(shop)});
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    public static void setUserLogin(Context context, String token, int shop) {
        // Clearing first leaves at most one token row for the shop, as long as rows are written
        // only through this method.
        removeUserLogin(context, shop);

        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);
        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dataBaseHelper.getWritableDatabase();

        try {

            ContentValues values = new ContentValues();
            // The token string is stored as given; checkLogin later parses it as JSON holding a
            // data object.
            values.put("token", token);
            values.put("shop", shop);

            db.insert(UserDA.TABLE_NAME, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
    }

    /**
     * Returns the User built from the stored token's data object. It returns null when no row
     * exists, createDataBase fails, or the token is not valid JSON.
     */
    public static User checkLogin(Context context, int shop) {
        User model = null;
        Log.i("UserDA", "CHECK LOGIN");
        DataBaseHelper dataBaseHelper = new DataBaseHelper(context);

        try {
            dataBaseHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return model;
        }
        SQLiteDatabase db = dataBaseHelper.getReadableDatabase();

        try {
            String sql = "SELECT * FROM "+UserDA.TABLE_NAME+" WHERE shop = '" + String.valueOf(shop)+"'";
            Cursor cursor = db.rawQuery(sql, null);
            Log.i("UserDA", "TOTAL: "+cursor.getCount());
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Because the query uses SELECT *, column 0 is taken to be the token column. If
                // several rows exist, only the first is used.
                String token = cursor.getString(0);
                try {
                    JSONObject jsonObject = new JSONObject(token);
                    // optJSONObject returns null when data is absent or not an object, and that
                    // null is passed on to User.convertToObject.
                    model = User.convertToObject(jsonObject.optJSONObject("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            cursor.close();
        } catch (SQLException e1) {
            e1.printStackTrace();
        } finally {
            db.close();
            dataBaseHelper.close();
        }
        return model;
    }
}
