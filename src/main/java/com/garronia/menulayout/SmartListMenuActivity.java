/*
 * Lists the theme's tab menu names over a background image and opens each tab's feature on tap.
 * onCreate checks that the theme manager, its spec and its tab list are present, falling back to
 * SplashActivity if not. It then checks login, starts push registration if Play Services is
 * available, and wires the views in _outletObject. The adapter and the click handler share
 * myApplication.themeManager.tabMenus by position. A local broadcast receiver for registration
 * completion is registered in onResume and removed in onPause.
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

public class SmartListMenuActivity extends AbstractActivity  {
    private MenuAdapter mAdapter;
    private ListView mListView;
    /**
     * Receiver for local "registrationComplete" broadcasts. It is built in onCreate and registered
     * only between onResume and onPause.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Request code for the Play Services error dialog, used to match that dialog's result when it
     * returns to this activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Taken from the application object before the theme check in onCreate.
     */
    String GCM_SENDER_ID;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_smartlist);
        // get sender id
        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;

        // check if data have error
        if(myApplication.themeManager == null || myApplication.themeManager.spec == null || myApplication.themeManager.tabMenus == null) {
            // Later steps read themeManager.spec and tabMenus, so missing data sends the user to
            // the splash screen and closes this one. The return keeps the remaining setup from
            // running.
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
            return;
        }
        // check login
        ApplicationInstance.checkUserLogin(this);

        // Reads the "sentTokenToServer" flag from the default shared preferences on each
        // broadcast; it is false if never stored.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        // Registration is started only on a true result. A false result has already shown a
        // recovery dialog or finished the activity, yet view wiring below still runs.
        if(checkPlayServices()) {
            // handle push notification
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Runs last because it relies on the theme data verified above.
        _outletObject();
    }

    /**
     * Calls the superclass wiring first, then binds the background image, the white-label badge,
     * the adapter and the click handler.
     */
    protected void _outletObject() {
        super._outletObject();

        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);
        // Builds the path from themeDir and the spec's content_menu_image, and keeps the bitmap in
        // the shared myApplication.dashboardBG before displaying it.
        myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir+"/"+ myApplication.themeManager.spec.content_menu_image);

        // white label
        ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // A white-label shop (value 1) removes the badge entirely with GONE, so it takes no layout
        // space. Otherwise the badge shows and a tap opens a fixed page in the browser.
        if(myApplication.shop.is_white_label == 1) {
            mImgWhiteLabel.setVisibility(View.GONE);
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
        // Created only after the spec check, since the constructor reads the menu background
        // settings.
        mAdapter = new MenuAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final android.widget.AdapterView<?> parent,
                                    final View view, final int position, long id) {
                // Position indexes tabMenus directly, so rows appear in list order.
                ThemeSpecTab tab = mAdapter.getItem(position);
                // Click-to-action tabs carry JSON with a "type" choosing the action and a "value"
                // as its target. An unmatched type is ignored and malformed JSON is just logged.
                if(tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {
                    try {
                        JSONObject parameterObj = new JSONObject(tab.parameter);
                        String v = parameterObj.optString("value");
                        if(parameterObj.optString("type").equals("calling")) {
                            try {
                                // "calling" starts the call immediately, for example
                                // tel:021234567. Any exception raised when starting it becomes a
                                // long toast.
                                String target = "tel:" + v;
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(target));
                                startActivity(callIntent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if(parameterObj.optString("type").equals("dial")) {
                            try {
                                // "dial" opens the dialer with the number filled in and does not
                                // place the call; failures show the same toast.
                                String target = "tel:" + v;
                                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(target));
                                startActivity(callIntent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if(parameterObj.optString("type").equals("email")) {
                            // "email" sends to the value as a mailto recipient through an app
                            // chooser.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                    "mailto",v, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } else if(parameterObj.optString("type").equals("website")) {
                            // "website" opens the value inside WebsiteActivity, with the tab name
                            // passed as "layout_name".
                            Intent i = new Intent(SmartListMenuActivity.this, WebsiteActivity.class);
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
                            // "line" formats the value after the "@" in a fixed profile URL and
                            // views it.
                            String url = String.format("http://line.me/ti/p/@%s", v);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Non-action tabs hold a comma-separated chain of screen names. The chosen
                    // entry names the activity to open, and the entries after it travel on as
                    // "layout_code".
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
                            // A single category, or an empty string, which split turns into one
                            // element, means no choice is needed, so the category step can be
                            // skipped.
                            if(count<=1) {
                                allowJumpStep = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Jumps only if a second entry exists. For example,
                    // "InformationCategory,InformationList" with category "3" starts
                    // InformationListActivity with an empty layout_code; without the skip,
                    // InformationCategoryActivity starts with "InformationList".
                    if(allowJumpStep && nameStringLayout.length > 1) {
                        startIndex = 1;
                    }

                    String layoutCode = "";
                    // Joins every entry after startIndex with commas, giving "" when none remain.
                    for(int i=startIndex+1,length=nameStringLayout.length; i<length; i++) {
                        if(!layoutCode.equals("")) {
                            layoutCode += ",";
                        }
                        layoutCode += nameStringLayout[i];
                    }

                    // A website step with outside = 1 in its parameter opens the "url" externally
                    // and returns without launching an activity. Any other case falls through to
                    // the class launch.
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
                    // ApplicationInstance.getClassPackage turns the entry plus "Activity" into a
                    // full class name. The parameter JSON goes along unparsed as "layout_param".
                    Intent i = new Intent()
                            .setClassName(SmartListMenuActivity.this, ApplicationInstance.getClassPackage(nameStringLayout[startIndex] + "Activity"));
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
        // Registers on resume so the receiver is active only while this screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause, balancing the onResume registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS. A recoverable error shows the dialog, other errors finish
        // the activity, and both return false.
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
     * Supplies rows from tabMenus. The shared rounded drawable gd is created once and set on each
     * new row view.
     */
    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private GradientDrawable gd;

        public MenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            if(myApplication.themeManager.spec.menu_background_active == 1) {
                // Turns the 0.0–1.0 alpha into two hex digits: 0.25 rounds 63.75 to 64, which is
                // "40", and 0.03 gives 8, padded to "08". Adding a six-digit spec color such as
                // "00FF00" gives #4000FF00 for Color.parseColor.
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
                // The border is 1 pixel in the same color run through ColorHelper.darker with 0.2,
                // and the corners are rounded by 8 pixels.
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
            // Only freshly inflated rows get the background, because it is the same for every
            // position. Recycled rows take their holder from the tag and keep the background they
            // already have.
            if (row == null) {
                row = mInflater.inflate(R.layout.cell_menulayout_smartlist, parent, false);
                holder = new ViewHolder();
                holder.lblItem = (TextView) row.findViewById(R.id.lblItem);
                View rootView = row.findViewById(R.id.rootView);
                // Uses the shared drawable when menu backgrounds are active and transparency
                // otherwise. Below API 16, setBackgroundDrawable replaces setBackground, which
                // does not exist there.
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
            // The label text color comes from the shared myApplication.tabColor on every bind.
            holder.lblItem.setTextColor(myApplication.tabColor);
            // Storing the holder after binding lets the next recycle of this row fetch it.
            row.setTag(holder);

            return row;
        }

        /**
         * Holds the label lookup so that a recycled row avoids calling findViewById again.
         */
        private class ViewHolder {
            public TextView lblItem;
        }
    }
}
