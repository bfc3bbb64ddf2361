/*
 * Reads and writes one row of theme settings per shop in the theme_spec table, mapping it to and
 * from a ThemeSpec object. Each static method builds its own DataBaseHelper, calls createDataBase
 * before opening the database, and closes both the database and the helper before it returns, so
 * no connection is kept between calls. The read maps cursor columns by position, so it depends on
 * the table's column order. The write first calls the read to test whether the shop has a row,
 * then updates that row or inserts a new one. IOException and SQLException are printed, not
 * rethrown.
 */
package com.garronia.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garronia.helper.DataBaseHelper;
import com.garronia.model.ThemeSpec;

import java.io.IOException;

public class ThemeSpecDA {

	/**
	 * Used both in the raw SELECT string and in the update and insert calls, so renaming the table
	 * only needs this constant.
	 */
	public static final String TABLE_NAME = "theme_spec";
	
	/**
	 * Only makes sure the database exists through createDataBase and keeps no reference to the
	 * helper; the static methods below each build their own helper, so they do not rely on an
	 * instance.
	 */
	public ThemeSpecDA(Context context){
        final DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
	}
	
	/**
	 * init ThemeSpec object from table 'theme_spec'
	 */
	public static ThemeSpec initThemeSpecByShop(Context context, int shop){
		// Stays null when createDataBase fails or no row matches, and updateThemeSpecByShop treats
		// null as "no row for this shop yet".
		ThemeSpec themeSpec = null;
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        // createDataBase has to run before getReadableDatabase; on IOException the method
	        // returns null without opening the database.
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return null;
	    }
	    final SQLiteDatabase db = dbHelper.getReadableDatabase();
	    try{
		    // SELECT * returns columns in table order, and the reads below depend on that order
		    // rather than on column names.
		    String sql = "SELECT * FROM " + TABLE_NAME + " WHERE shop = '" + String.valueOf(shop) + "'";
		    final Cursor mCur = db.rawQuery(sql, null);
		    int rowsCount = mCur.getCount(); // find the total rows in result
		    // If several rows share the shop, only the first one the cursor returns is mapped.
		    if(rowsCount > 0){
		    	mCur.moveToFirst();
		    	themeSpec = new ThemeSpec();
		    	// Column 0 is skipped and shop comes from the argument instead; pre-increment
		    	// makes the first read column 1, so the 28 reads run from column 1 (top_bg) to
		    	// column 28 (num_menus), and the table needs at least 29 columns.
		    	int idx = 0;
		    	themeSpec.shop = shop;
		    	themeSpec.top_bg = mCur.getString(++idx);
		    	themeSpec.top_font_color = mCur.getString(++idx);
		    	themeSpec.top_modify = mCur.getString(++idx);
		    	themeSpec.tab_bg = mCur.getString(++idx);
		    	themeSpec.tab_bg_active = mCur.getString(++idx);
		    	themeSpec.tab_font_color = mCur.getString(++idx);
		    	themeSpec.tab_font_color_active = mCur.getString(++idx);
		    	themeSpec.tab_modify = mCur.getString(++idx);
		    	themeSpec.content_bg = mCur.getString(++idx);
		    	themeSpec.content_topic_color = mCur.getString(++idx);
		    	themeSpec.content_detail_color = mCur.getString(++idx);
		    	themeSpec.content_modify = mCur.getString(++idx);
		    	themeSpec.button_bar_image = mCur.getString(++idx);
		    	themeSpec.button_bar_color = mCur.getString(++idx);
		    	themeSpec.button_bar_modify = mCur.getString(++idx);
		    	themeSpec.back_button_image = mCur.getString(++idx);
		    	themeSpec.back_button_color = mCur.getString(++idx);
		    	themeSpec.back_button_modify = mCur.getString(++idx);
		    	themeSpec.type = mCur.getInt(++idx);
		    	themeSpec.content_menu_image = mCur.getString(++idx);
		    	themeSpec.menu_background_active = mCur.getInt(++idx);
		    	themeSpec.menu_background_color = mCur.getString(++idx);
		    	themeSpec.menu_background_alpha = mCur.getDouble(++idx);
		    	themeSpec.is_show_title = mCur.getInt(++idx);
		    	themeSpec.is_icon = mCur.getInt(++idx);
		    	themeSpec.alias = mCur.getString(++idx);
		    	themeSpec.is_tab = mCur.getInt(++idx);
		    	themeSpec.num_menus = mCur.getInt(++idx);
		    }
	    	mCur.close();
	    }catch(SQLException sqle){
	        sqle.printStackTrace();
	    }finally{
	        // Runs after both a normal read and a caught SQLException, so the database and helper
	        // are closed on either path.
	        db.close();
	        dbHelper.close();
	    }
	    
	    return themeSpec;
	}
	
	/**
	 * update ThemeSpec object to table 'theme_spec'
	 */
	public static void updateThemeSpecByShop(Context context, int shop, ThemeSpec themeSpec){
		// The existence check opens and closes its own connection before this method opens a
		// writable one; if that check cannot create the database it returns null and this method
		// takes the insert branch.
		boolean isExists = initThemeSpecByShop(context, shop) != null;
		final DataBaseHelper dbHelper = new DataBaseHelper(context);
	    try {
	        dbHelper.createDataBase();
	    } catch (IOException ioe) {
	        ioe.printStackTrace();
	        return;
	    }
	    final SQLiteDatabase db = dbHelper.getWritableDatabase();
	    ContentValues cv;
	    // The update branch leaves out shop because it is the WHERE key; the insert branch below
	    // adds it so the new row can be found by shop later.
	    if(isExists){
	    	try{
			    cv = new ContentValues();
			    cv.put("top_bg", themeSpec.top_bg); 
				cv.put("top_font_color", themeSpec.top_font_color);
				cv.put("top_modify", themeSpec.top_modify);
				cv.put("tab_bg", themeSpec.tab_bg);
				cv.put("tab_bg_active", themeSpec.tab_bg_active);
				cv.put("tab_font_color", themeSpec.tab_font_color);
				cv.put("tab_font_color_active", themeSpec.tab_font_color_active);
				cv.put("tab_modify", themeSpec.tab_modify);
				cv.put("content_bg", themeSpec.content_bg);
				cv.put("content_topic_color", themeSpec.content_topic_color);
				cv.put("content_detail_color", themeSpec.content_detail_color);
				cv.put("content_modify", themeSpec.content_modify);
				cv.put("button_bar_image", themeSpec.button_bar_image);
				cv.put("button_bar_color", themeSpec.button_bar_color);
				cv.put("button_bar_modify", themeSpec.button_bar_modify);
				cv.put("back_button_image", themeSpec.back_button_image);
				cv.put("back_button_color", themeSpec.back_button_color);
				cv.put("back_button_modify", themeSpec.back_button_modify);
				// Numeric fields are stored as their String.valueOf text, and each value is put
				// under its column name, so unlike the read this does not depend on column order.
				cv.put("type", String.valueOf(themeSpec.type));
				cv.put("content_menu_image", String.valueOf(themeSpec.content_menu_image));
				cv.put("menu_background_active", String.valueOf(themeSpec.menu_background_active));
				cv.put("menu_background_color", themeSpec.menu_background_color);
				cv.put("menu_background_alpha", String.valueOf(themeSpec.menu_background_alpha));
				cv.put("is_show_title", String.valueOf(themeSpec.is_show_title));
				cv.put("is_icon", String.valueOf(themeSpec.is_icon));
				cv.put("alias", themeSpec.alias);
				cv.put("is_tab", String.valueOf(themeSpec.is_tab));
				cv.put("num_menus", String.valueOf(themeSpec.num_menus));
				
				// Changes every row whose shop matches the bound argument.
				db.update(TABLE_NAME, cv, "shop=?", new String[]{String.valueOf(shop)});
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
			    cv.put("top_bg", themeSpec.top_bg); 
				cv.put("top_font_color", themeSpec.top_font_color);
				cv.put("top_modify", themeSpec.top_modify);
				cv.put("tab_bg", themeSpec.tab_bg);
				cv.put("tab_bg_active", themeSpec.tab_bg_active);
				cv.put("tab_font_color", themeSpec.tab_font_color);
				cv.put("tab_font_color_active", themeSpec.tab_font_color_active);
				cv.put("tab_modify", themeSpec.tab_modify);
				cv.put("content_bg", themeSpec.content_bg);
				cv.put("content_topic_color", themeSpec.content_topic_color);
				cv.put("content_detail_color", themeSpec.content_detail_color);
				cv.put("content_modify", themeSpec.content_modify);
				cv.put("button_bar_image", themeSpec.button_bar_image);
				cv.put("button_bar_color", themeSpec.button_bar_color);
				cv.put("button_bar_modify", themeSpec.button_bar_modify);
				cv.put("back_button_image", themeSpec.back_button_image);
				cv.put("back_button_color", themeSpec.back_button_color);
				cv.put("back_button_modify", themeSpec.back_button_modify);
				cv.put("type", String.valueOf(themeSpec.type));
				cv.put("content_menu_image", String.valueOf(themeSpec.content_menu_image));
				cv.put("menu_background_active", String.valueOf(themeSpec.menu_background_active));
				cv.put("menu_background_color", themeSpec.menu_background_color);
				cv.put("menu_background_alpha", String.valueOf(themeSpec.menu_background_alpha));
				cv.put("is_show_title", String.valueOf(themeSpec.is_show_title));
				cv.put("is_icon", String.valueOf(themeSpec.is_icon));
				cv.put("alias", themeSpec.alias);
				cv.put("is_tab", String.valueOf(themeSpec.is_tab));
				cv.put("num_menus", String.valueOf(themeSpec.num_menus));
				
				// SQLiteDatabase.insert reports a failed insert by returning -1 rather than
				// throwing, so such a failure does not reach the catch below.
				db.insert(TABLE_NAME, null, cv);
	    	}catch(SQLException sqle){
	            sqle.printStackTrace();
	        }finally{
	            db.close();
	            dbHelper.close();
	        }
	    }
	}
	
}
