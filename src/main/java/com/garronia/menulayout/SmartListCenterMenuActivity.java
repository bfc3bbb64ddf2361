/*
 * Shows the theme's tab menu as a list of names over a background image and icon per row, then
 * opens the chosen tab's feature when a row is tapped. onCreate sends the user back to
 * SplashActivity if the theme manager, its spec or its tab list is null. Otherwise it checks
 * login, starts push registration when Play Services is available, and then calls _outletObject to
 * wire the views. MenuAdapter, the click handler and getItem all index the same shared
 * myApplication.themeManager.tabMenus list by position. The registration receiver is registered in
 * onResume and unregistered in onPause.
 */
package com.garronia.menulayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.th.nister.libraryproject.BitmapHelper;
import co.th.nister.libraryproject.ColorHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.garronia.app.R;
import com.garronia.gcm.RegistrationIntentService;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartListCenterMenuActivity extends AbstractActivity  {
    private MenuAdapter mAdapter;
    private ListView mListView;

    /**
     * Listens for local "registrationComplete" broadcasts. It is created in onCreate, added in
     * onResume and removed in onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code handed to the Play Services error dialog, so that the dialog's result can be
     * matched when it comes back to this activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Copied from the application object at the start of onCreate, before the theme data is
     * checked.
     */
    String GCM_SENDER_ID;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_smartlist_center);

        // get sender id
        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;

        // check if data have error
        if(myApplication.themeManager == null || myApplication.themeManager.spec == null || myApplication.themeManager.tabMenus == null) {
            // _outletObject and MenuAdapter both read themeManager.spec and tabMenus, so missing
            // data restarts the flow at the splash screen. The return stops the rest of onCreate
            // from running on null theme data.
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
            return;
        }
        // check login
        ApplicationInstance.checkUserLogin(this);

        // Each broadcast reads the "sentTokenToServer" preference from the default shared
        // preferences. The flag defaults to false when the key has never been written.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        // Registration starts only when checkPlayServices returns true. When it returns false, it
        // has already shown a recovery dialog or called finish, and onCreate still goes on to
        // _outletObject.
        if(checkPlayServices()) {
            // handle push notification
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // View wiring runs last because it dereferences the theme spec and tab list that were
        // checked above.
        _outletObject();
    }

    /**
     * Calls the superclass wiring first, then binds the background, the white-label badge, the
     * list adapter and the row click handler.
     */
    protected void _outletObject() {
        super._outletObject();

        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);
        // The background path is themeDir plus "/" plus the spec's content_menu_image. The bitmap
        // is stored in the shared myApplication.dashboardBG field before it is shown below.
        myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir+"/"+ myApplication.themeManager.spec.content_menu_image);

        // white label
        ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // When is_white_label is 1, the badge is hidden but still keeps its layout space
        // (INVISIBLE). Any other value shows it and makes a tap open a fixed web page in the
        // browser.
        if(myApplication.shop.is_white_label == 1) {
            mImgWhiteLabel.setVisibility(View.INVISIBLE);
        } else {
            mImgWhiteLabel.setVisibility(View.VISIBLE);
            mImgWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.menuvendor.example"));
                    startActivity(browserIntent);
                }
            });
        }

        screenImageView.setImageBitmap(myApplication.dashboardBG);

        mListView = (ListView) findViewById(R.id.listView);
        if(myApplication.themeManager.spec.menu_background_active == 1) {
            mListView.setDivider(null);
            mListView.setDividerHeight(1);
        } else {
            mListView.setDivider(null);
            mListView.setDividerHeight(1);
        }

        // The adapter must be created after the spec check, because its constructor reads
        // menu_background_active, alpha and color from the spec.
        mAdapter = new MenuAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final android.widget.AdapterView<?> parent,
                                    final View view, final int position, long id) {
                // The list position maps straight into tabMenus through getItem, so row order is
                // the order of that list.
                ThemeSpecTab tab = mAdapter.getItem(position);
                // Click-to-action tabs hold a JSON parameter whose "type" picks the action and
                // whose "value" is its target. optString yields "" for a missing key, so an
                // unknown or absent type does nothing. Malformed JSON is only logged.
                if(tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {
                    try {
                        JSONObject parameterObj = new JSONObject(tab.parameter);
                        String v = parameterObj.optString("value");
                        if(parameterObj.optString("type").equals("calling")) {
                            try {
                                // "calling" places the call at once with ACTION_CALL; for example,
                                // a value of 021234567 becomes tel:021234567. Any exception thrown
                                // while starting it is turned into a long toast instead of a
                                // crash.
                                String target = "tel:" + v;
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(target));
                                startActivity(callIntent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if(parameterObj.optString("type").equals("dial")) {
                            try {
                                // "dial" only opens the dialer pre-filled with the number and
                                // leaves the call to the user. Failures give the same toast.
                                String target = "tel:" + v;
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(target));
                                startActivity(callIntent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if(parameterObj.optString("type").equals("email")) {
                            // "email" builds a mailto URI with the value as the recipient and lets
                            // the user pick the mail app from a chooser.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto",v, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } else if(parameterObj.optString("type").equals("website")) {
                            // "website" keeps the page inside the app, passing the URL plus the
                            // tab name as "layout_name" to WebsiteActivity.
                            Intent i = new Intent(SmartListCenterMenuActivity.this, WebsiteActivity.class);
                            i.putExtra("website_url", v);
                            i.putExtra("layout_name", tab.name);
                            startActivity(i);
                        } else if(parameterObj.optString("type").equals("browser")) {
                            String url = v;
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        } else if(parameterObj.optString("type").equals("line")) {
                            // "line" puts the value after the "@" of a fixed profile URL pattern
                            // and opens the result with ACTION_VIEW.
                            String url = String.format("http://line.me/ti/p/@%s", v);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Other tabs describe a chain of screens as a comma-separated layout_code. One
                    // entry names the activity to start now, and the entries after it are passed
                    // on for the next screens.
                    String layout_code = tab.layout_code;
                    String[] nameStringLayout = layout_code.split(",");

                    int startIndex = 0;

                    boolean allowJumpStep = false;
                    // check ProductCategory
                    if((tab.layout_code.toLowerCase().contains("productcategory") || tab.layout_code.toLowerCase().contains("informationcategory")) && (tab.parameter!=null && !tab.parameter.equals(""))) {
                        try {
                            JSONObject parameterObj = new JSONObject(tab.parameter);
                            String categoryString  = parameterObj.getString("category");
                            String[] arrCategory = categoryString.split(",");
                            int count = arrCategory.length;
                            // At most one category means there is nothing to choose, so the
                            // category screen can be skipped. An empty "category" string still
                            // counts as one, because "".split(",") has length 1.
                            if(count<=1) {
                                allowJumpStep = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The skip applies only when a second entry exists to jump to. For example,
                    // "ProductCategory,ProductList,ProductDetail" with category "5" gives
                    // startIndex 1, so ProductListActivity starts with layout_code
                    // "ProductDetail". Without the skip, ProductCategoryActivity starts with
                    // "ProductList,ProductDetail".
                    if(allowJumpStep && nameStringLayout.length > 1) {
                        startIndex = 1;
                    }

                    String layoutCode = "";
                    // Rejoins the entries after startIndex with commas. The result is "" when the
                    // started entry is the last one.
                    for(int i=startIndex+1,length=nameStringLayout.length; i<length; i++) {
                        if(!layoutCode.equals("")) {
                            layoutCode += ",";
                        }
                        layoutCode += nameStringLayout[i];
                    }

                    // A website step whose parameter has outside = 1 opens its "url" in the
                    // external browser and returns before any activity launch. Otherwise, or on a
                    // JSON error, it falls through to the normal launch.
                    if(nameStringLayout[startIndex].toLowerCase().equals("website")) {
                        try {
                            JSONObject parameterObj = new JSONObject(tab.parameter);
                            int isOutside = parameterObj.optInt("outside",0);
                            if(isOutside==1) {
                                String url = parameterObj.optString("url");
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The entry plus "Activity" is resolved to a full class name by
                    // ApplicationInstance.getClassPackage. The raw parameter JSON goes along as
                    // "layout_param" so the target screen can parse it itself.
                    Intent i = new Intent()
                            .setClassName(SmartListCenterMenuActivity.this, ApplicationInstance.getClassPackage(nameStringLayout[startIndex] + "Activity"));
                    i.putExtra("layout_code", layoutCode);
                    i.putExtra("layout_name", tab.name);
                    i.putExtra("layout_param", tab.parameter);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume so broadcasts are received while this screen is in the
        // foreground, matching the unregister in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing one removal with each registration made in
        // onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Only SUCCESS returns true. Both failure paths return false, and an error that cannot be
        // recovered also finishes this activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            else
                finish();
            return false;
        }
        return true;
    }


    /**
     * Reads its rows live from tabMenus. A single rounded background drawable, gd, is built once
     * in the constructor and set on every newly inflated row.
     */
    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private GradientDrawable gd;

        public MenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            if(myApplication.themeManager.spec.menu_background_active == 1) {
                // Turns a 0.0–1.0 alpha fraction into two hex digits, so 0.5 rounds 127.5 to 128,
                // which is "80", and 0.02 gives 5, which is padded to "05". The six-digit spec
                // color follows, so "80" plus "FF0000" parses as #80FF0000 (ARGB).
                String alphahex = Integer.toHexString((int) Math.round(255.0 * myApplication.themeManager.spec.menu_background_alpha));
                if (alphahex.length() == 0) {
                    alphahex = "00";
                } else if (alphahex.length() == 1) {
                    alphahex = "0" + alphahex;
                }
                String colorStringHex = "#" + alphahex + myApplication.themeManager.spec.menu_background_color;

                gd = new GradientDrawable();
                gd.setColor(Color.parseColor(colorStringHex)); // Changes this drawbale to use a single color instead of a gradient
                gd.setCornerRadius(8);
                // The 1-pixel border uses the same ARGB color passed through ColorHelper.darker
                // with 0.2. The corner radius is 8 pixels.
                gd.setStroke(1, ColorHelper.darker(Color.parseColor(colorStringHex), 0.2f));
            }
        }

        @Override
        public int getCount() { return myApplication.themeManager.tabMenus.size(); }

        @Override
        public ThemeSpecTab getItem(int position) {
            return myApplication.themeManager.tabMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            // A new row is inflated and gets its background once, since that background does not
            // depend on position. Recycled rows get their holder back from the tag and keep the
            // background they already have.
            if (row == null) {
                row = mInflater.inflate(R.layout.cell_menulayout_smartlist_right, parent, false);
                holder = new ViewHolder();
                holder.lblItem = (TextView) row.findViewById(R.id.lblItem);
                holder.imgItem = (ImageView) row.findViewById(R.id.imgItem);
                View rootView = row.findViewById(R.id.rootView);
                // Rows get the shared drawable only when the spec enables menu backgrounds, and
                // stay transparent otherwise. setBackgroundDrawable is used below API 16, where
                // setBackground does not exist.
                if(myApplication.themeManager.spec.menu_background_active == 1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.setBackgroundDrawable(gd);
                    } else {
                        rootView.setBackground(gd);
                    }
                } else {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ThemeSpecTab tab = getItem(position);
            holder.lblItem.setText(tab.name);
            holder.lblItem.setTextColor(myApplication.tabColor);
            // The icon path is themeDir plus "/" plus the tab's icon_image, and it is decoded from
            // file on every bind, recycled rows included.
            holder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir+"/"+ tab.icon_image));
            // Setting the tag after binding is what lets a recycled row find its holder in a later
            // getView call.
            row.setTag(holder);
            return row;
        }

        /**
         * Caches the row's label and icon lookups so that recycled rows skip findViewById.
         */
        private class ViewHolder {
            public TextView lblItem;
            public ImageView imgItem;
        }
    }
}
