package com.garronia.instance;

import android.content.Context;

import com.garronia.application.MyApplication;
import com.garronia.model.User;
import com.garronia.model.da.UserDA;

/**
 * The signed-in member, and the activity class behind each layout code of a menu tab.
 */
public class ApplicationInstance {

	public static User user;

	/**
	 * Layout-code prefixes and their module packages; a longer prefix comes before a shorter one
	 * that it starts with. Detail01 is in none: it is reached only through the feeds' own
	 * packages, since news_feed and product_feed both hold one.
	 */
	private static final String[][] MODULES = {
			{ "NewsFeed", "news_feed" },
			{ "ProductCategory", "product_category" },
			{ "ProductFeed", "product_feed" },
			{ "InformationCategory", "information_category" },
			{ "Information", "information_feed" },
			{ "RadioCategory", "radio_category" },
			{ "RadioStation", "radio_station" },
			{ "RadioPlayer", "radio" },
			{ "Playlist", "playlist" },
			{ "VideoFeed", "video_feed" },
			{ "Video", "video" },
			{ "Facebook", "facebook" },
			{ "Twitter", "twitter" },
			{ "Instagram", "instagram" },
			{ "RSSFeed", "rssfeed" },
			{ "Location", "location" },
			{ "LiveStream", "livestream" },
			{ "ContactUs", "contactus" },
			{ "Calling", "calling" },
			{ "Website", "website" },
			{ "Form", "form" },
			{ "Poster", "poster" },
			{ "InfoScanner", "info_scanner" },
			{ "MoreMenu", "moremenu" },
			{ "Coupon", "coupon" },
			{ "Member", "member" },
			{ "Order", "order" } };

	public static void checkUserLogin(Context context) {
		MyApplication myApplication = (MyApplication) context.getApplicationContext();
		// Reads the login stored for the current SHOP_ID, so this must be called again after the
		// shop changes.
		user = UserDA.checkLogin(context, myApplication.SHOP_ID);
	}

	/** "NewsFeed02Activity" gives "com.garronia.module.news_feed.NewsFeed02Activity". */
	public static String getClassPackage(String className) {
		for (String[] module : MODULES) {
			// The first match wins. For example, "InformationCategory01Activity" must meet its own
			// entry before "Information".
			if (className.startsWith(module[0])) {
				return "com.garronia.module." + module[1] + "." + className;
			}
		}
		// When no prefix matches, "Detail01Activity" gives "com.garronia.module.Detail01Activity".
		return "com.garronia.module." + className;
	}
}
