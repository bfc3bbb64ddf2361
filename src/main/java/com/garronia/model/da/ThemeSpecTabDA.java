/*
 * Reads and writes a shop's tab rows in the theme_spec_tab table of the local SQLite database
 * reached through DataBaseHelper. Each method builds its own helper and calls createDataBase
 * before opening a database, then closes that database and helper, so no connection is shared
 * between calls. Reads map each cursor row into a ThemeSpecTab whose shop field is set from the
 * argument. The two update methods first read through initByShop or getByShopAtSeq, in a separate
 * connection. They then either delete and reinsert a shop's whole tab set or insert or update a
 * single tab.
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

public class ThemeSpecTabDA {

    public static final String TABLE_NAME = "theme_spec_tab";

    /**
     * Returns the shop's tabs ordered by seq. It returns null rather than an empty list when
     * createDataBase fails or the shop has no rows, and updateByShop treats that null as meaning
     * nothing is stored.
     */
    public static List<ThemeSpecTab> initByShop(Context context, int shop_id) {
        List<ThemeSpecTab> list = null;
        DataBaseHelper dbHelper = new DataBaseHelper(context);

        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return list;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            // The cursor indexes read below follow this select list, for example 3 is name and 9
            // is modify.
            String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify FROM "+ThemeSpecTabDA.TABLE_NAME+" WHERE shop = '"+String.valueOf(shop_id)+"' ORDER BY seq ASC";
            Cursor cursor = db.rawQuery(sql, null);
            // An empty result leaves list null instead of allocating an empty list.
            if (cursor.getCount() > 0) {
                list = new ArrayList<>();
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    ThemeSpecTab model = new ThemeSpecTab();
                    // shop comes from the argument rather than cursor column 0, since the query
                    // already filters on it.
                    model.shop = shop_id;
                    model.seq = cursor.getInt(1);
                    model.feature = cursor.getInt(2);
                    model.name = cursor.getString(3);
                    model.icon_image = cursor.getString(4);
                    model.active_icon_image = cursor.getString(5);
                    model.layout_code = cursor.getString(6);
                    model.parameter = cursor.getString(7);
                    model.modify = cursor.getString(9);

                    list.add(model);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }finally {
            // Runs whether or not the query threw, so the database and helper are released on
            // every path that got past createDataBase.
            db.close();
            dbHelper.close();
        }
        return list;
    }

    /**
     * Removes every tab row of the shop and is called by updateByShop before it reinserts. Nothing
     * reports failure: an IOException from createDataBase just returns.
     */
    public static void deleteAllByShop(Context context, int shop_id){
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.delete(ThemeSpecTabDA.TABLE_NAME, "shop=?", new String[]{String.valueOf(shop_id)});

        db.close();
        dbHelper.close();
    }

    /**
     * Removes only the one row matching both shop and seq, passing both as bound arguments.
     */
    public static void deleteTabByShopAtSeq(Context context, int shop_id, int seq){
        DataBaseHelper dbHelper = new DataBaseHelper(context);
        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        db.delete(ThemeSpecTabDA.TABLE_NAME, "shop=? AND seq=?", new String[]{String.valueOf(shop_id), String.valueOf(seq)});

        db.close();
        dbHelper.close();
    }

    /**
     * Loads the single tab at (shop, seq), or returns null when none exists or createDataBase
     * fails. If several rows matched, only the first is read. updateByShopAtSeq uses a non-null
     * result as its existence test.
     */
    public static ThemeSpecTab getByShopAtSeq(Context context, int shop_id, int seq) {
        ThemeSpecTab model = null;
        DataBaseHelper dbHelper = new DataBaseHelper(context);

        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return model;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();

        try {
            String sql = "SELECT shop, seq, feature, name, icon_image, active_icon_image, layout_code, parameter, storyboard, modify FROM "+ThemeSpecTabDA.TABLE_NAME+" WHERE shop = '"+String.valueOf(shop_id)+"' AND seq = '"+String.valueOf(seq)+"' ORDER BY seq ASC";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                model = new ThemeSpecTab();
                cursor.moveToFirst();
                model.shop = shop_id;
                model.seq = cursor.getInt(1);
                model.feature = cursor.getInt(2);
                model.name = cursor.getString(3);
                model.icon_image = cursor.getString(4);
                model.active_icon_image = cursor.getString(5);
                model.layout_code = cursor.getString(6);
                model.parameter = cursor.getString(7);
                model.modify = cursor.getString(9);
            }
            cursor.close();
        } catch (SQLException e1) {
            e1.printStackTrace();
        }finally {
            db.close();
            dbHelper.close();
        }
        return model;
    }

    /**
     * Upserts one tab: an existing row at (shop_id, seq) has its non-key columns replaced,
     * otherwise a new row is inserted. The existence check runs and closes its own connection
     * inside getByShopAtSeq before this method opens a writable one.
     */
    public static void updateByShopAtSeq(Context context, int shop_id, int seq, ThemeSpecTab tab){

        ThemeSpecTab temp = getByShopAtSeq(context, shop_id, seq);
        boolean isExists = false;
        if (temp != null)
            isExists = true;

        DataBaseHelper dbHelper = new DataBaseHelper(context);

        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            //check insert or update
            if (!isExists) {
                ContentValues values = new ContentValues();
                values.put("shop", shop_id);
                values.put("seq", tab.seq);
                values.put("name", tab.name);
                values.put("icon_image", tab.icon_image);
                values.put("active_icon_image", tab.active_icon_image);
                values.put("layout_code", tab.layout_code);
                values.put("modify", tab.modify);
                values.put("parameter", tab.parameter);
                values.put("feature", tab.feature);

                db.insert(ThemeSpecTabDA.TABLE_NAME, null, values);
            } else {
                // The update sets neither shop nor seq, so the row keeps its key columns.
                ContentValues values = new ContentValues();
                values.put("name", tab.name);
                values.put("icon_image", tab.icon_image);
                values.put("active_icon_image", tab.active_icon_image);
                values.put("layout_code", tab.layout_code);
                values.put("modify", tab.modify);
                values.put("parameter", tab.parameter);
                values.put("feature", tab.feature);

                db.update(ThemeSpecTabDA.TABLE_NAME, values, "shop=? AND seq=?", new String[]{String.valueOf(shop_id), String.valueOf(seq)});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }

    /**
     * Replaces the shop's whole tab set with list: existing rows are deleted, then each non-null
     * element is inserted in list order. list must be non-null, and an empty list simply leaves
     * the shop with no tabs.
     */
    public static void updateByShop(Context context, int shop_id, List<ThemeSpecTab> list){
        // The current rows are read only to learn whether any exist. Because initByShop returns
        // null for none, the delete is skipped in that case.
        List<ThemeSpecTab> temp = initByShop(context, shop_id);
        boolean isExists = false;
        if (temp != null)
            isExists = true;

        if (isExists)
            deleteAllByShop(context, shop_id);

        DataBaseHelper dbHelper = new DataBaseHelper(context);

        try {
            dbHelper.createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            //insert new data to table
            int totalSize = list.size();
            for (int i=0; i < totalSize; i++) {
                ThemeSpecTab tab = list.get(i);
                // Null entries are skipped, so a list of three with one null writes two rows.
                if (tab != null) {
                    ContentValues values = new ContentValues();
                    values.put("shop", shop_id);
                    values.put("seq", tab.seq);
                    values.put("feature", tab.feature);
                    values.put("name", tab.name);
                    values.put("icon_image", tab.icon_image);
                    values.put("active_icon_image", tab.active_icon_image);
                    values.put("layout_code", tab.layout_code);
                    values.put("modify", tab.modify);
                    values.put("parameter", tab.parameter);

                    db.insert(ThemeSpecTabDA.TABLE_NAME, null, values);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.close();
            dbHelper.close();
        }
    }
}
