/*
 * Builds a tab bar from the theme's tabs, each tab hosting the activity its layout_code names.
 * onCreate checks login and starts GCM registration before checking theme data, then either sends
 * the user to the splash screen or loads the tab bar bitmaps and calls addTabBySpec for each tab
 * in order. addTabBySpec appends to five parallel lists, so entry i in each belongs to tab i. The
 * tab change listener relies on that order, using the TabHost's current index to restyle the
 * selected tab and reset the rest.
 */
package com.garronia.menulayout;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import co.th.nister.libraryproject.BitmapHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.single_theme.SplashActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TabActivity and the bitmap and background calls used here are deprecated, hence the suppression.
 */
@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity {
	public static final String PROPERTY_REG_ID = "registration_id";
	public static final String YOUTUBE_CHANNEL_ID = "youtube";
	public static final String FACEBOOK_TAB_ID = "fb";
	public static final String NEWS_TAB_ID = "news";
	public static final String CHAT_TAB_ID = "chat";
	public static final String COUPON_TAB_ID = "coupon";
	public static final String LOCATION_TAB_ID = "location";
	public static final String PRODUCT_CATEGORY_PAGING_TAB_ID = "product_category_paging";
	public static final String MOREMENU_TAB_ID = "moremenu";

	private MyApplication myApplication;
	SharedPreferences prefs;
	/**
	 * Loaded in onCreate from the spec's tab_bg_active and tab_bg files; the selected bitmap is
	 * drawn behind whichever tab is current.
	 */
	Bitmap tabbarSelectedBitmap = null;
	Bitmap tabbarBGBitmap = null;
	private TabHost mTabHost;
	private LayoutInflater mInflater;

	/**
	 * These five lists are parallel: index i in each refers to the i-th tab added, in the order of
	 * tabMenus.
	 */
	private List<LinearLayout> tabItemViews;
	private List<TextView> lblNameViews;
	private List<ImageView> tabItemIconViews;
	private List<Bitmap> tabItemIcon;
	private List<Bitmap> tabItemActiveIcon;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    String GCM_SENDER_ID;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_tab);

		myApplication = (MyApplication) getApplicationContext();
        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;

		mTabHost = getTabHost();
		mInflater = LayoutInflater.from(MainTabActivity.this);

		// Login is checked before the theme check, so it runs even when the activity goes on to
		// the splash screen.
		ApplicationInstance.checkUserLogin(MainTabActivity.this);

        // GCM Register
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
            }
        };

        // Registration is tried before the theme check; if checkPlayServices finishes the
        // activity, the rest of onCreate still runs.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

		TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		// Missing theme data sends the user to the splash screen and closes this activity without
		// building any tabs.
		if (myApplication.themeManager == null || myApplication.themeManager.spec == null || myApplication.themeManager.tabMenus == null) {
			Intent i = new Intent(MainTabActivity.this, SplashActivity.class);
			startActivity(i);
			finish();
		} else {
			if (myApplication.themeManager.spec != null) {
				tabbarBGBitmap = BitmapHelper.getBitmapFromFile(myApplication.themeDir +File.separator+myApplication.themeManager.spec.tab_bg);
				tabbarSelectedBitmap = BitmapHelper.getBitmapFromFile(myApplication.themeDir +File.separator+myApplication.themeManager.spec.tab_bg_active);
			}

			tabItemViews = new ArrayList<LinearLayout>();
			lblNameViews = new ArrayList<TextView>();
			tabItemIconViews = new ArrayList<ImageView>();
			tabItemIcon = new ArrayList<Bitmap>();
			tabItemActiveIcon = new ArrayList<Bitmap>();

			// Tabs are added in list order, which keeps TabHost indexes aligned with the parallel
			// lists.
			if(myApplication.themeManager.tabMenus != null) {
				int maxTab = myApplication.themeManager.tabMenus.size();
				for (int i = 0; i < maxTab; i++) {
					ThemeSpecTab tab = myApplication.themeManager.tabMenus.get(i);
					addTabBySpec(i, tab);
				}
			}

			tabWidget.setBackgroundDrawable(new BitmapDrawable(tabbarBGBitmap));

			// The TabHost starts on tab 0, so that tab is styled as selected before any change
			// event fires.
			if (tabItemViews.size() > 0) {
				tabItemViews.get(0).setBackgroundDrawable(new BitmapDrawable(tabbarSelectedBitmap));
				tabItemIconViews.get(0).setImageBitmap(tabItemActiveIcon.get(0));
				lblNameViews.get(0).setTextColor(myApplication.tabColorActive);
			}

			mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// The current tab index doubles as the index into each parallel list.
					int tabIndexSelected = mTabHost.getCurrentTab();
					int maxItemView = tabItemViews.size();
					// Every tab but the selected one gets the normal color, no background and the
					// normal icon.
					for (int i = 0; i < maxItemView; i++) {
						if (i != tabIndexSelected) {
							lblNameViews.get(i).setTextColor(myApplication.tabColor);
							tabItemViews.get(i).setBackgroundDrawable(null);
							tabItemIconViews.get(i).setImageBitmap(tabItemIcon.get(i));
						}
					}

					lblNameViews.get(tabIndexSelected).setTextColor(myApplication.tabColorActive);
					tabItemViews.get(tabIndexSelected).setBackgroundDrawable(new BitmapDrawable(tabbarSelectedBitmap));
					tabItemIconViews.get(tabIndexSelected).setImageBitmap(tabItemActiveIcon.get(tabIndexSelected));
				}
			});
		}
	}

	public void addTabBySpec(int index, ThemeSpecTab tab) {
		// Inflated without a parent; the TabHost attaches it as the indicator view.
		LinearLayout tabIndicator = (LinearLayout) mInflater.inflate(R.layout.tab_item, null);

		LinearLayout tabItemView = (LinearLayout) tabIndicator.findViewById(R.id.tabItemView);
		ImageView imgItem = (ImageView) tabIndicator.findViewById(R.id.imgTab);
		TextView lblName = (TextView) tabIndicator.findViewById(R.id.lblName);
		if (lblName != null)
			lblName.setText(tab.name);

		lblNameViews.add(lblName);
		lblName.setTextColor(myApplication.tabColor);

		tabItemViews.add(tabItemView);
		tabItemIconViews.add(imgItem);
		// Both icons are decoded once per tab here and reused on each tab change.
		tabItemIcon.add(BitmapHelper.getBitmapFromFile(myApplication.themeDir +File.separator+tab.icon_image));
		tabItemActiveIcon.add(BitmapHelper.getBitmapFromFile(myApplication.themeDir +File.separator+tab.active_icon_image));

		// index must equal the position just appended, which holds because onCreate passes 0, 1, 2
		// and so on.
		imgItem.setImageBitmap(tabItemIcon.get(index));

		TabHost.TabSpec spec;

		String layout_code = tab.layout_code;
		String[] splitCodes = layout_code.split(",");
		int featureLayoutStart = 0;
		// Runs at most once; break leaves the category check early. A category tab with zero or
		// one id skips its first code when another code follows, so "ProductCategory,ProductList"
		// with one category opens the list screen directly.
		while (true) {
			// Product Category
			if (tab.layout_code.toLowerCase().contains("productcategory") || tab.layout_code.toLowerCase().contains("informationcategory")) {
				if (tab.parameter != null && !tab.parameter.equals("")) {
					try {
						JSONObject param = new JSONObject(tab.parameter);
						String category = param.getString("category");
						String[] ids = category.split(",");

						if (ids.length <= 1 && splitCodes.length > 1) {
							featureLayoutStart = 1;
						}
						else {
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			break;
		}

		// Same join as the menu list: for "ProductCategory,ProductList,ProductDetail" with start 1
		// the next code is "ProductDetail".
		String nextLayoutCode = "";
		int max = splitCodes.length;
		for (int i = (featureLayoutStart + 1); i < max; i++) {
			if (!nextLayoutCode.equals("")) {
				nextLayoutCode += ",";
			}
			nextLayoutCode += splitCodes[i];
		}

		// The chosen code plus "Activity" is resolved to a full class name and becomes the tab's
		// content.
		Intent intent = new Intent().setClassName(MainTabActivity.this, ApplicationInstance.getClassPackage(splitCodes[featureLayoutStart] + "Activity"));
		// The check uses the first code, not the chosen one; the extra tells the hosted radio
		// screen it runs inside a tab.
		if (splitCodes[0].equals("RadioStationDetail01")) {
			intent.putExtra("is_tab", true);
		}
		intent.putExtra("layout_code", nextLayoutCode);
		intent.putExtra("layout_name", tab.name);
		intent.putExtra("layout_param", tab.parameter);

		// The chosen code becomes the tab's tag in the TabHost.
		String tabLabel = splitCodes[featureLayoutStart];

		spec = mTabHost.newTabSpec(tabLabel).setIndicator(tabIndicator).setContent(intent);
		mTabHost.addTab(spec);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so the receiver listens only while the activity is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // An unrecoverable error closes this activity; onCreate then still runs the rest
                // of its steps.
                finish();
            }
            // False in both failure cases, so onCreate does not start the registration service.
            return false;
        }
        return true;
    }

}
