/*
 * Records which post IDs have been stored for a shop in the local SQLite table fb_page_post, and
 * answers whether a given pair is present. Each call builds its own DataBaseHelper, ensures the
 * database exists through createDataBase, runs one insert or one query, and then closes both the
 * database and the helper, so calls share no open connection.
 */
package com.garronia.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DataBaseHelper;

import java.io.IOException;

public class FBPagePostDA {

	public static final String TABLE_NAME = "fb_page_post";
	
	/**
	 * No duplicate check is made before the insert. When createDataBase fails, the method returns
	 * without writing anything.
	 */
	public static void addPostID(Context context, String post_id, int shop) {
    	
    	DataBaseHelper inputHelper;
    	inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
			return;
		}
    	SQLiteDatabase inputDB;
		inputDB = inputHelper.getWritableDatabase();
		
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("post_id", post_id);
			initialValues.put("shop", shop);
			inputDB.insert(TABLE_NAME, null, initialValues);
			
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}
	}
	
	/**
	 * Returns true when at least one row matches both shop and post_id. It returns false when none
	 * matches, when the query fails or when createDataBase fails. The shop number is bound as its
	 * string form.
	 */
	public static boolean isPostID(Context context, String post_id, int shop) {
    	
    	DataBaseHelper inputHelper;
    	inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
			return false;
		}
    	SQLiteDatabase inputDB;
		inputDB = inputHelper.getReadableDatabase();
		boolean isShop = false;
		
		try {
			String sql = "SELECT * FROM "+TABLE_NAME+" WHERE shop = ? AND post_id = ?";
			Cursor oCursor = inputDB.rawQuery(sql, new String[] { String.valueOf(shop), String.valueOf(post_id) });
			
			if (oCursor.getCount() > 0) {
				isShop = true;
			}
			oCursor.close();
			
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}
		return isShop;
	}
}
