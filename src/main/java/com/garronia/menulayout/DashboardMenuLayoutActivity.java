/*
 * Builds the dashboard main menu. onCreate either sends the user back to the splash screen when no
 * theme tab menus are loaded, or checks the login, starts push registration and lays out the
 * screen through _outletObject. The ViewPager's adapter cuts the theme's tab menus into pages of
 * six, and each page fragment comes from newPage, which subclasses override to supply their own
 * page. The registration receiver is registered in onResume and removed in onPause, so it only
 * listens while this screen is in front.
 */
package com.garronia.menulayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import co.th.nister.libraryproject.BitmapHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garronia.app.R;
import com.garronia.fragment.DashboardMenuItemFragment;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Main menu for the DASHBOARD theme: the tab menus as pages of up to six tiles, swiped with a
 * circle indicator. Each tile (DashboardMenuView) opens its own screen.
 */
public class DashboardMenuLayoutActivity extends AbstractFragmentActivity {
    /**
     * Shared by getItem and getCount, so a change here moves the page boundaries and the page
     * count together.
     */
    private static final int MENUS_PER_PAGE = 6;
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private ViewPager mPager;
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menulayout_dashboard);

        // Without a loaded theme the pages cannot be built. The base class has already started the
        // splash screen when it set forceStartSplashscreen.
        if (forceStartSplashscreen || myApplication.themeManager.tabMenus == null) {
            if (!forceStartSplashscreen) {
                Intent i = new Intent(this, SplashActivity.class);
                startActivity(i);
            }
            // Finishing in both branches keeps a menu without a loaded theme off the back stack.
            finish();
        } else {
            ApplicationInstance.checkUserLogin(this);

            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                }
            };

            // When this is false, checkPlayServices has already shown an error dialog or finished
            // the activity, so registration is skipped.
            if (checkPlayServices()) {
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            // Reached only on this branch because it reads themeManager.spec and tabMenus, which
            // the check above requires to be loaded.
            _outletObject();
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);
        // The path is the theme directory joined with the spec's content_menu_image, and the
        // bitmap is also kept on the application object as dashboardBG.
        myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + myApplication.themeManager.spec.content_menu_image);
        screenImageView.setImageBitmap(myApplication.dashboardBG);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager()));

        // The indicator reads the pager's adapter, so the adapter has to be set before
        // setViewPager is called.
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens only for the local "registrationComplete" broadcast; onPause removes this same
        // receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any result other than SUCCESS returns false: a recoverable error shows Google's dialog,
        // and any other error closes this screen.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /** The page fragment showing these tabs. */
    protected Fragment newPage(List<ThemeSpecTab> tabs, int page) {
        // Each page gets its slice of tabs plus its page index; DashboardPortalMenuLayoutActivity
        // overrides this to return its own fragment.
        return DashboardMenuItemFragment.newInstance(tabs, page);
    }

    /**
     * One page per six tab menus in theme order; e.g. 8 menus give a page of 6 and a page of 2.
     */
    private class MenuPagerAdapter extends FragmentStatePagerAdapter {

        public MenuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int page) {
            List<ThemeSpecTab> tabMenus = myApplication.themeManager.tabMenus;
            // With 8 menus, page 1 gives start 6 and end min(12, 8) = 8, so that page holds two
            // tiles.
            int start = page * MENUS_PER_PAGE;
            int end = Math.min(start + MENUS_PER_PAGE, tabMenus.size());
            // A copy as ArrayList, which the fragment's onSaveInstanceState casts to.
            return newPage(new ArrayList<ThemeSpecTab>(tabMenus.subList(start, end)), page);
        }

        @Override
        public int getCount() {
            // This rounds up: 12 menus give 17 / 6 = 2 pages, 13 menus give 18 / 6 = 3 pages, and
            // an empty list gives 0 pages.
            return (myApplication.themeManager.tabMenus.size() + MENUS_PER_PAGE - 1) / MENUS_PER_PAGE;
        }
    }
}
