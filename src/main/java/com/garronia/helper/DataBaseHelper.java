/*
 * Owns the SQLite file shop.db. On the first open, onCreate runs each CREATE TABLE in SCHEMA, and
 * createDataBase forces that open. onUpgrade does nothing, so raising DB_VERSION alone leaves the
 * existing tables unchanged on installs that already have the file.
 */
package com.garronia.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local database: the stored shop, its theme, the member login and caches. The column
 * order of each table is the one the DA classes read with SELECT *.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "shop.db";
	private static final int DB_VERSION = 1;

	/**
	 * These run once, in this order, only when the file is first created. Changing a column list
	 * here reaches new installs only, and moving a column shifts the indexes that the SELECT *
	 * readers rely on.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE shop (id INTEGER PRIMARY KEY, name TEXT, detail TEXT, logo TEXT, api_key TEXT,"
					+ " theme_modify TEXT, logo_app TEXT, email TEXT, telephone TEXT, currency TEXT,"
					+ " coupon_using INTEGER, coupon_passcode TEXT, contact_show INTEGER, contact_label TEXT,"
					+ " info_scanner_label TEXT, is_white_label INTEGER, enable_html_detail INTEGER,"
					+ " enable_cart INTEGER, can_save_image INTEGER, is_radio_lockscreen_supported INTEGER)",
			"CREATE TABLE theme_spec (shop INTEGER PRIMARY KEY, top_bg TEXT, top_font_color TEXT,"
					+ " top_modify TEXT, tab_bg TEXT, tab_bg_active TEXT, tab_font_color TEXT,"
					+ " tab_font_color_active TEXT, tab_modify TEXT, content_bg TEXT, content_topic_color TEXT,"
					+ " content_detail_color TEXT, content_modify TEXT, button_bar_image TEXT,"
					+ " button_bar_color TEXT, button_bar_modify TEXT, back_button_image TEXT,"
					+ " back_button_color TEXT, back_button_modify TEXT, type INTEGER, content_menu_image TEXT,"
					+ " menu_background_active INTEGER, menu_background_color TEXT, menu_background_alpha REAL,"
					+ " is_show_title INTEGER, is_icon INTEGER, alias TEXT, is_tab INTEGER, num_menus INTEGER)",
			"CREATE TABLE theme_spec_tab (shop INTEGER, seq INTEGER, feature INTEGER, name TEXT,"
					+ " icon_image TEXT, active_icon_image TEXT, layout_code TEXT, parameter TEXT,"
					+ " storyboard TEXT, modify TEXT, PRIMARY KEY (shop, seq))",
			"CREATE TABLE theme_spec_more (shop INTEGER, seq INTEGER, feature INTEGER, name TEXT,"
					+ " icon_image TEXT, active_icon_image TEXT, layout_code TEXT, parameter TEXT,"
					+ " storyboard TEXT, modify TEXT, PRIMARY KEY (shop, seq))",
			"CREATE TABLE user_login (token TEXT, shop INTEGER)",
			"CREATE TABLE image_cache (url TEXT PRIMARY KEY, local_path TEXT)",
			"CREATE TABLE fb_page_post (post_id TEXT, shop INTEGER)" };

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/** Makes sure the database exists; the first open creates its tables. */
	public void createDataBase() throws IOException {
		// getWritableDatabase creates or opens the file and calls onCreate the first time;
		// failures surface as SQLiteException, not the declared IOException.
		getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
		// partial schema.
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
