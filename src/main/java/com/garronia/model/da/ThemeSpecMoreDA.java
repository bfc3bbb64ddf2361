/*
 * Stores an ordered list of extra menu entries per shop in theme_spec_more, each row keyed by shop
 * and seq and mapped to a ThemeSpecTab. Reads name their columns explicitly, so cursor positions
 * are fixed by the query rather than by the table layout, and the list read returns rows sorted by
 * seq. Writes either replace one entry, updating it if getByShopAtSeq finds it and inserting
 * otherwise, or replace a shop's whole list by deleting all its rows and inserting each non-null
 * entry. Each method opens its own helper and database after createDataBase and closes both before
 * returning; the storyboard column is selected but never mapped or written.
 */
package com.garronia.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DataBaseHelper;
import com.garronia.model.ThemeSpecTab;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThemeSpecMoreDA {

	public static final String TABLE_NAME = "theme_spec_more";

	/**
	 * init List<ThemeSpecTab> from table 'theme_spec_more'
	 */
	public static List<ThemeSpecTab> initByShop(Context context, int shop){
		// Stays null rather than an empty list when no rows match, which updateByShop uses to
		// decide whether to delete first.
		List<ThemeSpecTab> moreMenus = null;
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return null;
	    }
	    final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try{
		    // Column positions follow this list: 0 shop, 1 seq, 2 feature, 3 name, 4 icon_image, 5
		    // active_icon_image, 6 layout_code, 7 parameter, 8 storyboard, 9 modify.
		    String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify"
		    		+ " FROM " + TABLE_NAME + " WHERE shop = '" + String.valueOf(shop) + "' ORDER BY seq ASC";
		    final Cursor mCur = db.rawQuery(sql, null);
		    int rowsCount = mCur.getCount(); // find the total rows in result
		    if(rowsCount > 0){
		    	moreMenus = new ArrayList<ThemeSpecTab>();
		    	mCur.moveToFirst();
		    	int idx;
		        while (!mCur.isAfterLast()) {
		        	// Reset for every row so each row's reads start again at column 1; shop comes
		        	// from the argument, not column 0.
		        	idx = 0;
		        	ThemeSpecTab menu = new ThemeSpecTab();
		        	menu.shop = shop;
		        	menu.seq = mCur.getInt(++idx);
		        	menu.feature = mCur.getInt(++idx);
		        	menu.name = mCur.getString(++idx);
		        	menu.icon_image = mCur.getString(++idx);
		        	menu.active_icon_image = mCur.getString(++idx);
		        	menu.layout_code = mCur.getString(++idx);
		        	menu.parameter = mCur.getString(++idx);
		        	// Steps over column 8 so the next pre-increment reads modify from column 9.
		        	idx++; // storyboard is not read
		        	menu.modify = mCur.getString(++idx);
		        	moreMenus.add(menu);
		        	mCur.moveToNext();
		        }
	    	}
	    	mCur.close();
	    }catch(SQLException sqle){
	        sqle.printStackTrace();
	    }finally{
	        db.close();
	        dbHelper.close();
	    }
	    
	    return moreMenus;
	}
	
	/**
	 * delete by shop
	 */
	public static void deleteByShop(Context context, int shop){
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return;
	    }
	    final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    // Removes every row for the shop; no matching rows is not an error.
	    db.delete(TABLE_NAME, "shop=?", new String[]{String.valueOf(shop)});
	    db.close();
        dbHelper.close();
	}
	
	/**
	 * delete by shop at seq
	 */
	public static void deleteByShopAtSeq(Context context, int shop, int seq){
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return;
	    }
	    final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    // Removes only rows matching both shop and seq, leaving the shop's other entries in place.
	    db.delete(TABLE_NAME, "shop=? AND seq=?", new String[]{String.valueOf(shop), String.valueOf(seq)});
	    db.close();
        dbHelper.close();
	}
	
	/**
	 * update ThemeSpecTab object to table 'theme_spec_more' at specific shop and seq
	 */
	public static void updateByShopAtSeq(Context context, int shop, int seq, ThemeSpecTab data){
		// Looked up over a separate connection that is already closed before this method opens its
		// own.
		ThemeSpecTab themeSpecMore = getByShopAtSeq(context, shop, seq);
		boolean isExists = themeSpecMore != null;
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return;
	    }
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv;
	    // The update keeps the row's shop and seq and ignores data.seq, while the insert uses
	    // data.seq, not the seq argument: with shop 3, seq 2 and data.seq 5, and no row (3, 2), a
	    // row (3, 5) is inserted.
	    if(isExists){
	    	try{
			    cv = new ContentValues();
			    cv.put("name", data.name); 
				cv.put("feature", data.feature);
				cv.put("icon_image", data.icon_image);
				cv.put("active_icon_image", data.active_icon_image);
				cv.put("layout_code", data.layout_code);
				cv.put("modify", data.modify);
				cv.put("parameter", data.parameter);
				db.update(TABLE_NAME, cv, "shop=? AND seq=?", new String[]{String.valueOf(shop), String.valueOf(seq)});
	    	}catch(SQLException sqle){
	            sqle.printStackTrace();
	        }finally{
	            db.close();
	            dbHelper.close();
	        }
	    }else{
	    	try{
		    	cv = new ContentValues();
			    cv.put("shop", shop);
			    cv.put("seq", data.seq);
			    cv.put("feature", data.feature);
			    cv.put("name", data.name); 
				cv.put("icon_image", data.icon_image);
				cv.put("active_icon_image", data.active_icon_image);
				cv.put("layout_code", data.layout_code);
				cv.put("modify", data.modify);
				cv.put("parameter", data.parameter);
				db.insert(TABLE_NAME, null, cv);
	    	}catch(SQLException sqle){
	            sqle.printStackTrace();
	        }finally{
	            db.close();
	            dbHelper.close();
	        }
	    }
	}

	/**
	 * get ThemeSpecTab by shop from table 'theme_spec_more' by specific seq
	 */
	public static ThemeSpecTab getByShopAtSeq(Context context, int shop, int seq){
		// Remains null when no row has this shop and seq, which is how updateByShopAtSeq tells
		// update from insert.
		ThemeSpecTab more = null;
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return null;
	    }
	    final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try{
		    String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify"
		    		+ " FROM " + TABLE_NAME + " WHERE shop = '" + String.valueOf(shop) + "' AND seq = '" + String.valueOf(seq) + "'" + " ORDER BY seq ASC";
		    final Cursor mCur = db.rawQuery(sql, null);
		    int rowsCount = mCur.getCount(); // find the total rows in result
		    // Only the first matching row is mapped even if several share the same shop and seq.
		    if(rowsCount > 0){
		    	mCur.moveToFirst();
		    	int idx;
		        idx = 0;
		        more = new ThemeSpecTab();
	        	more.shop = shop;
	        	more.seq = mCur.getInt(++idx);
	        	more.feature = mCur.getInt(++idx);
	        	more.name = mCur.getString(++idx);
	        	more.icon_image = mCur.getString(++idx);
	        	more.active_icon_image = mCur.getString(++idx);
	        	more.layout_code = mCur.getString(++idx);
	        	more.parameter = mCur.getString(++idx);
	        	idx++; // storyboard is not read
	        	more.modify = mCur.getString(++idx);
	    	}
	    	mCur.close();
	    }catch(SQLException sqle){
	        sqle.printStackTrace();
	    }finally{
	        db.close();
	        dbHelper.close();
	    }
	    
	    return more;
	}
	
	/**
	 * update ThemeSpecTab list to table 'theme_spec_more'
	 */
	public static void updateByShop(Context context, int shop, List<ThemeSpecTab> moreMenus){
		// The full list is loaded only to test whether any row exists; the delete and each lookup
		// run on their own connections, so entries missing from moreMenus are dropped from the
		// table.
		boolean isExists = initByShop(context, shop) != null;
		if(isExists){
			deleteByShop(context, shop);
		}
		
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return;
	    }
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv;
	    try{
	    	// moreMenus must not be null; an empty list leaves the shop with no rows after the
	    	// delete above.
	    	int size = moreMenus.size();
	    	for(int i=0; i<size; i++){
	    		ThemeSpecTab menu = moreMenus.get(i);
	    		// Null entries are skipped, and each row's seq comes from the entry itself rather
	    		// than its list index, so list order does not set stored order.
	    		if(menu != null){
			    	cv = new ContentValues();
				    cv.put("shop", shop);
				    cv.put("seq", menu.seq);
				    cv.put("feature", menu.feature);
				    cv.put("name", menu.name); 
					cv.put("icon_image", menu.icon_image);
					cv.put("active_icon_image", menu.active_icon_image);
					cv.put("layout_code", menu.layout_code);
					cv.put("modify", menu.modify);
					cv.put("parameter", menu.parameter);
					db.insert(TABLE_NAME, null, cv);
	    		}
	    	}
	    }catch(SQLException sqle){
	        sqle.printStackTrace();
	    }finally{
	        db.close();
	        dbHelper.close();
	    }
	}
}
