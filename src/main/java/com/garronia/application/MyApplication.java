/*
 * Holds the state every screen shares. onCreate copies the build settings from resources into
 * fields and works out the storage folders. getRequestQueue and getImageLoader each build one
 * shared Volley object on first call. initialShopAndTheme fills the shop, theme bitmaps and theme
 * colours from the local database. Until that call has run with a stored theme, the bitmaps stay
 * null and the colours 0, so screens that read them depend on it having been made.
 */
package com.garronia.application;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.RelativeLayout;

import co.th.nister.libraryproject.BitmapHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garronia.app.R;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ShippingMethod;
import com.garronia.model.Shop;
import com.garronia.model.ThemeManager;
import com.garronia.model.da.ShopDA;
import com.garronia.model.da.ThemeManagerDA;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: Volley queue and image loader, the build settings (from res/values/config.xml),
 * the shop and theme in use, and the state the screens share.
 */
public class MyApplication extends Application {

	/**
	 * Set in onCreate, so getInstance returns null only before the application object has been
	 * created.
	 */
	private static MyApplication mInstance;

	/**
	 * Static, so adapters and screens read it without the instance; it is 0 until onCreate has
	 * run.
	 */
	public static int PER_PAGE;
	public static Cart cart;
	public static List<CartItem> cartItems = new ArrayList<CartItem>();
	public static List<ShippingMethod> shippingChoices = new ArrayList<ShippingMethod>();

	public String API_HOSTNAME, API_HOSTNAME_SHOPPING, API_TOKEN, API_KEY;
	/**
	 * Starts as the shop_id resource; LoginManagerUserPasswordActivity replaces it, together with
	 * API_KEY, with a chosen shop's values.
	 */
	public int SHOP_ID;
	public boolean IS_APP_PREVIEW;
	public String SHOP_CLOSE_CODE;
	public String GCM_SENDER_ID, GCM_REGISTRATION_ID;
	public String YOUTUBE_DEVELOPER_KEY, INSTAGRAM_API_CLIENT_ID;
	public String FACEBOOK_API_APP_ID, FACEBOOK_API_APP_SECRET;
	public String TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET;
	public String EXTERNAL_STORAGE_FOLDER, sdRootDir, themeDir;

	public boolean HTML_TEXT_SUPPORTED = false;
	public Shop shop;
	public ThemeManager themeManager;
	public Bitmap topBG, contentBG, dashboardBG;
	/**
	 * Set only by initialShopAndTheme; until then 0, which is a fully transparent colour.
	 */
	public int contentTopicColor, contentDetailColor, tabColor, tabColorActive, navColor;
	public RelativeLayout.LayoutParams cartLayoutParams;
	public MediaPlayer mRadioPlayer;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;

		Resources res = getResources();
		API_HOSTNAME = res.getString(R.string.api_hostname);
		API_HOSTNAME_SHOPPING = res.getString(R.string.api_hostname_shopping);
		API_TOKEN = res.getString(R.string.api_token);
		IS_APP_PREVIEW = res.getBoolean(R.bool.is_app_preview);
		SHOP_CLOSE_CODE = res.getString(R.string.shop_close_code);
		PER_PAGE = res.getInteger(R.integer.per_page);
		GCM_SENDER_ID = res.getString(R.string.gcm_sender_id);
		YOUTUBE_DEVELOPER_KEY = res.getString(R.string.youtube_developer_key);
		INSTAGRAM_API_CLIENT_ID = res.getString(R.string.instagram_api_client_id);
		FACEBOOK_API_APP_ID = res.getString(R.string.facebook_api_app_id);
		FACEBOOK_API_APP_SECRET = res.getString(R.string.facebook_api_app_secret);
		TWITTER_CONSUMER_KEY = res.getString(R.string.twitter_consumer_key);
		TWITTER_CONSUMER_SECRET = res.getString(R.string.twitter_consumer_secret);
		EXTERNAL_STORAGE_FOLDER = res.getString(R.string.external_storage_folder);

		SHOP_ID = res.getInteger(R.integer.shop_id);
		API_KEY = res.getString(R.string.api_key);

		// The image savers write to the same folder on external storage.
		File root = Environment.getExternalStorageDirectory();
		// Falls back to app-private storage when no external storage directory is reported, so the
		// paths below still get a root.
		if (root == null) {
			root = getFilesDir();
		}
		// themeDir is the theme subfolder of sdRootDir; initialShopAndTheme reads the background
		// files from it by the names stored in the theme spec.
		sdRootDir = root.getAbsolutePath() + File.separator + EXTERNAL_STORAGE_FOLDER;
		themeDir = sdRootDir + File.separator + "theme";
	}

	public static synchronized MyApplication getInstance() {
		return mInstance;
	}

	public RequestQueue getRequestQueue() {
		// Built on first use with the application context, so the queue outlives any activity and
		// later calls reuse it.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
				// With LruCache's default sizeOf each entry counts as one, so this keeps at most
				// 50 bitmaps whatever their size, dropping the least recently used.
				private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(50);

				public Bitmap getBitmap(String url) {
					return mCache.get(url);
				}

				public void putBitmap(String url, Bitmap bitmap) {
					mCache.put(url, bitmap);
				}
			});
		}
		return mImageLoader;
	}

	/**
	 * Rebuilds the shop, theme, background bitmaps and theme colours from the local db, as the
	 * splash screen does once the theme is stored.
	 */
	public void initialShopAndTheme() {
		shop = ShopDA.initWithShop(this, SHOP_ID);
		themeManager = ThemeManagerDA.initialWithShop(this, SHOP_ID);
		// Without a stored theme it stops after setting shop and themeManager, leaving the bitmaps
		// and colours as they were.
		if (themeManager == null || themeManager.spec == null) {
			return;
		}
		topBG = BitmapHelper.getBitmapFromFile(themeDir + File.separator + themeManager.spec.top_bg);
		contentBG = BitmapHelper.getBitmapFromFile(themeDir + File.separator
				+ themeManager.spec.content_bg);
		// Theme colours are hex without a leading '#': "FF0000" becomes "#FF0000", opaque red.
		contentTopicColor = parseColor(themeManager.spec.content_topic_color);
		contentDetailColor = parseColor(themeManager.spec.content_detail_color);
		tabColor = parseColor(themeManager.spec.tab_font_color);
		tabColorActive = parseColor(themeManager.spec.tab_font_color_active);
		navColor = parseColor(themeManager.spec.top_font_color);
	}

	/** Hex RGB, as the theme gives it, to a colour; opaque black when missing or bad. */
	private static int parseColor(String hex) {
		try {
			return Color.parseColor("#" + hex);
		} catch (Exception e) {
			// Also reached for a null value, since "#" + null gives "#null", which
			// Color.parseColor rejects.
			return 0xFF000000;
		}
	}
}
