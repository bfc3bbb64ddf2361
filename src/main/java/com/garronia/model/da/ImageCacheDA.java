/*
 * Maps remote image URLs to local file paths in the image_cache SQLite table. Lookups also check
 * that the recorded file still exists on disk. When it does not, the row is deleted after the read
 * connection closes, so a later add can record a new path. addCacheImage relies on existsCache to
 * avoid a second row for the same URL, and each method opens and closes its own connection.
 */
package com.garronia.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DataBaseHelper;

import java.io.File;
import java.io.IOException;

public class ImageCacheDA {

	public static String IMAGE_SIZE_SMALL = "s";
	public static String IMAGE_SIZE_MEDIUM = "m";
	public static String IMAGE_SIZE_HD = "l";
	public static String IMAGE_SIZE_ORIGINAL = "o";

	/**
	 * True only when a row exists and its path names an existing regular file. A failure in
	 * createDataBase is printed, and the method still goes on to open the database.
	 */
	public static boolean existsCache(Context context, String url) {
		
		DataBaseHelper inputHelper;
		inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		boolean isExists = false;
		boolean expired = false;
		SQLiteDatabase inputDB;
		inputDB = inputHelper.getReadableDatabase();
		try {
			String sql = "SELECT local_path FROM image_cache WHERE url = ?";
			Cursor oCursor = inputDB.rawQuery(sql, new String[] { String.valueOf(url) });

			int res = oCursor.getCount();
			if (res > 0) {
				oCursor.moveToFirst();
				
				// Only the first matching row is examined.
				String local_path = oCursor.getString(0);
				File imgFile = new File(local_path);
				if (imgFile.exists() && imgFile.isFile()) {
					isExists = true;
				} else { //image removed ---> cache expired
					expired = true;
				}
			}
			oCursor.close();
			
		} catch (SQLException exp) {
			exp.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}
		
		// The stale row is removed only after this connection is closed, because deleteCacheImage
		// opens its own writable one.
		if (expired) deleteCacheImage(context, url);
		return isExists;
	}

	/**
	 * existsCache also removes a row whose file has vanished, so the URL is then inserted again
	 * with the new local_path instead of being skipped.
	 */
	public static void addCacheImage(Context context, String url, String local_path) {
		boolean isExists = existsCache(context, url);
		if (isExists) {
			//Cache existed
			return;
		}
		DataBaseHelper inputHelper;
		inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		SQLiteDatabase inputDB;
		inputDB = inputHelper.getWritableDatabase();
		
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put("url", url);
			initialValues.put("local_path", local_path);
			inputDB.insert("image_cache", null, initialValues);
			
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}
	}
	
	/**
	 * Returns null when no row exists or when the recorded file is gone; in the second case the
	 * row is also deleted.
	 */
	public static String getImageLocalPath(Context context, String url) {
		
		DataBaseHelper inputHelper;
		inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		String local_path = null;
		boolean expired = false;
		SQLiteDatabase inputDB;
		inputDB = inputHelper.getReadableDatabase();
		try {
			String sql = "SELECT local_path FROM image_cache WHERE url = ?";
			Cursor oCursor = inputDB.rawQuery(sql, new String[] { String.valueOf(url) });

			int res = oCursor.getCount();
			if (res > 0) {
				oCursor.moveToFirst();
				
				local_path = oCursor.getString(0);
				File imgFile = new File(local_path);
				if (!(imgFile.exists() && imgFile.isFile())) { //image removed ---> cache expired
					local_path = null;
					expired = true;
				}
			}
			oCursor.close();
			
		} catch (SQLException exp) {
			exp.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}
		
		if (expired) deleteCacheImage(context, url);
		return local_path;
	}
	
	/**
	 * Deletes every row for this URL; the file on disk is left untouched.
	 */
	public static void deleteCacheImage(Context context, String url) {
		DataBaseHelper inputHelper;
		inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		SQLiteDatabase inputDB;
		inputDB = inputHelper.getWritableDatabase();
		
		try {
			inputDB.delete("image_cache", "url = ?", new String[] { url });
			
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}
	}
}
