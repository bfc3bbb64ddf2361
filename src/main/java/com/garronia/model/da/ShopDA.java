/*
 * Reads and writes a shop's settings row in the local SQLite shop table. Columns map to Shop
 * fields by position on read and by column name on write. Reading a shop also sets the
 * application-wide HTML_TEXT_SUPPORTED flag from enable_html_detail, so a lookup has a side
 * effect. updateShop performs an upsert: it calls initWithShop to choose between update and
 * insert, writes the row, then reads it back. Each operation opens and closes its own helper and
 * database.
 */
package com.garronia.model.da;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garronia.application.MyApplication;
import com.garronia.helper.DataBaseHelper;
import com.garronia.model.Shop;

import java.io.IOException;

public class ShopDA {
	
	public static final String TABLE_NAME = "shop";
	
	/**
	 * Returns null when no row matches or when createDataBase fails. Fields are read by column
	 * index, skipping index 4, so the table's column order must match these indices or values
	 * shift into the wrong fields.
	 */
	public static Shop initWithShop(Context context, int shop) {
		//return Shop with input shop_id
    	Shop objShop = null;
    	
    	DataBaseHelper inputHelper;
    	inputHelper = new DataBaseHelper(context);
		try {
			inputHelper.createDataBase();
		} catch (IOException e2) {
			e2.printStackTrace();
			return null;
		}
    	SQLiteDatabase inputDB;
		inputDB = inputHelper.getReadableDatabase();
		
		try {
			String sql = "SELECT * FROM "+TABLE_NAME+" WHERE id = '"+String.valueOf(shop)+"'";
			Cursor oCursor = inputDB.rawQuery(sql, null);
			
			if (oCursor.getCount() > 0) {
				objShop = new Shop();
				oCursor.moveToFirst();
				// The id comes from the argument rather than from column 0.
				objShop.shop = shop;
				objShop.name = oCursor.getString(1);
				objShop.detail = oCursor.getString(2);
				objShop.logo = oCursor.getString(3);
				objShop.theme_modify = oCursor.getString(5);
				objShop.logo_app = oCursor.getString(6);
				objShop.email = oCursor.getString(7);
				objShop.telephone = oCursor.getString(8);
				objShop.currency = oCursor.getString(9);
				objShop.coupon_using = oCursor.getInt(10);
				objShop.coupon_passcode = oCursor.getString(11);
				objShop.contact_show = oCursor.getInt(12);
				objShop.contact_label = oCursor.getString(13);
				objShop.info_scanner_label = oCursor.getString(14);
				objShop.is_white_label = oCursor.getInt(15);
				objShop.enable_html_detail = oCursor.getInt(16);
				objShop.enable_cart = oCursor.getInt(17);
				objShop.can_save_image = oCursor.getInt(18);
				objShop.is_radio_lockscreen_supported = oCursor.getInt(19);
				//Set HTML support
				MyApplication myApplication = (MyApplication) context.getApplicationContext();
				// The application flag changes only when a row is found; when no row exists, it
				// keeps its earlier value.
				if (objShop.enable_html_detail == 1) {
					myApplication.HTML_TEXT_SUPPORTED = true;
				} else {
					myApplication.HTML_TEXT_SUPPORTED = false;
				}
			}
			oCursor.close();
			
		} catch (SQLException sqlEx) {
			sqlEx.printStackTrace();
		} finally { 
			inputDB.close();
			inputHelper.close();
		}

		return objShop;
    }
	
	/**
	 * The existence check opens and closes its own connection before this method opens a writable
	 * one. Both branches write the same columns, and only the insert adds id. Several int flags
	 * are stored as their String.valueOf form, while coupon_using is put as an int.
	 */
	public static void updateShop(Context context, Shop shop) {
    	//check shop exists
    	Shop objShop = ShopDA.initWithShop(context, shop.shop);
    	boolean isExists = (objShop == null? false : true);
    	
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
		
		if (isExists) { //already exists
			//Update to DB
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put("name", shop.name);
				initialValues.put("detail", shop.detail);
				initialValues.put("logo", shop.logo);
				initialValues.put("theme_modify", shop.theme_modify);
				initialValues.put("logo_app", shop.logo_app);
				initialValues.put("email", shop.email);
				initialValues.put("telephone", shop.telephone);
				initialValues.put("currency", shop.currency);
				initialValues.put("coupon_using", shop.coupon_using);
				initialValues.put("coupon_passcode", shop.coupon_passcode);
				initialValues.put("contact_show", String.valueOf(shop.contact_show));
				initialValues.put("contact_label", shop.contact_label);
				initialValues.put("info_scanner_label", shop.info_scanner_label);
				initialValues.put("is_white_label", String.valueOf(shop.is_white_label));
				initialValues.put("enable_html_detail", String.valueOf(shop.enable_html_detail));
				initialValues.put("enable_cart", String.valueOf(shop.enable_cart));
				initialValues.put("can_save_image", String.valueOf(shop.can_save_image));
				initialValues.put("is_radio_lockscreen_supported", String.valueOf(shop.is_radio_lockscreen_supported));
				Log.i("TAG", "IS RADIO LOCKSCREEN (DA): "+shop.is_radio_lockscreen_supported);
				// Only rows whose id equals shop.shop are changed.
				inputDB.update(TABLE_NAME, initialValues, "id=?", new String[] { String.valueOf(shop.shop) });
				
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			} finally { 
				inputDB.close();
				inputHelper.close();
			}
		} else {
			//Insert to DB
			try {
				ContentValues initialValues = new ContentValues();
				initialValues.put("id", shop.shop);
				initialValues.put("name", shop.name);
				initialValues.put("detail", shop.detail);
				initialValues.put("logo", shop.logo);
				initialValues.put("theme_modify", shop.theme_modify);
				initialValues.put("logo_app", shop.logo_app);
				initialValues.put("email", shop.email);
				initialValues.put("telephone", shop.telephone);
				initialValues.put("currency", shop.currency);
				initialValues.put("coupon_using", shop.coupon_using);
				initialValues.put("coupon_passcode", shop.coupon_passcode);
				initialValues.put("contact_show", String.valueOf(shop.contact_show));
				initialValues.put("contact_label", shop.contact_label);
				initialValues.put("info_scanner_label", shop.info_scanner_label);
				initialValues.put("is_white_label", String.valueOf(shop.is_white_label));
				initialValues.put("enable_html_detail", String.valueOf(shop.enable_html_detail));
				initialValues.put("enable_cart", String.valueOf(shop.enable_cart));
				initialValues.put("can_save_image", String.valueOf(shop.can_save_image));
				initialValues.put("is_radio_lockscreen_supported", String.valueOf(shop.is_radio_lockscreen_supported));
				// Reached only when initWithShop found no row, so the row is created with
				// shop.shop as its id.
				inputDB.insert(TABLE_NAME, null, initialValues);
				
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			} finally { 
				inputDB.close();
				inputHelper.close();
			}
		}
		
		//reload the stored shop so the HTML support flag is refreshed
		objShop = ShopDA.initWithShop(context, shop.shop);
	}
}
