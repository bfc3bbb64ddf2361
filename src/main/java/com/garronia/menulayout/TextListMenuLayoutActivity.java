/*
 * Shows the theme's tab menus as a text-and-icon list over a background image and opens the
 * matching screen or external action when a row is tapped. onCreate first checks that the theme
 * data is loaded and otherwise sends the user back to the splash screen. If the data is there, it
 * starts push registration when Play Services is usable and then builds the views in
 * _outletObject. MenuAdapter reads the shared tabMenus list on every call, so list positions and
 * tab indexes always match. The click handler either runs a click-to-action command parsed from
 * the tab's JSON parameter or launches an activity whose class comes from the first usable entry
 * of the tab's comma-separated layout_code.
 */
package com.garronia.menulayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.th.nister.libraryproject.BitmapHelper;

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

public class TextListMenuLayoutActivity extends AbstractActivity {

    /**
     * Copied from the application object in onCreate, before the theme check, so it is set even
     * when the activity redirects to the splash screen.
     */
    String GCM_SENDER_ID;
    /**
     * Request code handed to the Play Services error dialog so its result can be told apart in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";

    private MenuAdapter mAdapter;
    private ListView mListView;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When any theme object is null, only the splash redirect runs; _outletObject is skipped,
        // so nothing below touches the missing spec or tabMenus.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_textlist);
        this.GCM_SENDER_ID = this.myApplication.GCM_SENDER_ID;

        //check activity existing
        if (this.myApplication.themeManager == null || this.myApplication.themeManager.spec == null || this.myApplication.themeManager.tabMenus == null) {
            //return to splash screen
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            this.finish();
        } else {
            ApplicationInstance.checkUserLogin(this);

            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
                }
            };

            // checkPlayServices may show a dialog or call finish(), but _outletObject still runs
            // after it in either case.
            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            _outletObject();

        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);
        // The bitmap is stored on the application object as well as shown here, so other screens
        // can read the same background.
        this.myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(this.myApplication.themeDir + "/" + this.myApplication.themeManager.spec.content_menu_image);
        ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // The label is hidden only when is_white_label is exactly 1; any other value shows it and
        // makes it open the builder's site in a browser.
        if (this.myApplication.shop.is_white_label == 1) {
            mImgWhiteLabel.setVisibility(View.GONE);
        } else {
            mImgWhiteLabel.setVisibility(View.VISIBLE);
            mImgWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
                    startActivity(browserIntent);
                }
            });
        }

        screenImageView.setImageBitmap(this.myApplication.dashboardBG);

        mListView = (ListView) findViewById(R.id.listView);
        if (this.myApplication.themeManager.spec.menu_background_active == 1) {
            mListView.setDivider(null);
            mListView.setDividerHeight(1);
        } else {
            mListView.setDivider(null);
            mListView.setDividerHeight(1);
        }

        //set adapter
        mAdapter = new MenuAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // Positions map straight onto tabMenus, since the adapter's getItem indexes that
                // list.
                final ThemeSpecTab tab = mAdapter.getItem(position);
                if (tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {
                    //calling
                    try {
                        // A malformed parameter is only logged, and an unrecognised "type" matches
                        // no branch, so in both cases the tap does nothing.
                        final JSONObject parameter = new JSONObject(tab.parameter);
                        final String value = parameter.optString("value");
                        if (parameter.optString("type").equals("calling")) {
                            // ACTION_CALL and ACTION_DIAL both use the same tel: URI; any
                            // exception while launching, such as no app to handle it, shows the
                            // same toast.
                            try {
                                String url = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (parameter.optString("type").equals("dial")) {
                            try {
                                String url = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
                            }
                        } else if (parameter.optString("type").equals("email")) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } else if (parameter.optString("type").equals("website")) {
                            Intent i = new Intent(TextListMenuLayoutActivity.this, WebsiteActivity.class);
                            i.putExtra("website_url", value);
                            i.putExtra("layout_name", tab.name);
                            startActivity(i);
                        } else if (parameter.optString("type").equals("browser")) {
                            String url = value;
                            if (!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else if (parameter.optString("type").equals("line")) {
                            String url = String.format("http://line.me/ti/p/@%s", value);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {

                    String layout_code = tab.layout_code;

                    // A layout_code with no comma gives one element, so the start index stays 0
                    // and nextLayoutCode stays empty.
                    String[] splitCodes = layout_code.split(",");

                    int featureLayoutStart = 0;

                    // For category tabs with a single category, the category screen is skipped and
                    // the next layout is opened directly.
                    if (tab.layout_code.toLowerCase().contains("productcategory") || tab.layout_code.toLowerCase().contains("informationcategory")) {
                        //direct category to first product list
                        if (tab.parameter != null && !tab.parameter.equals("")) {
                            try {
                                JSONObject param = new JSONObject(tab.parameter);
                                // getString throws when "category" is absent; the catch leaves
                                // featureLayoutStart at 0, so the category screen is shown.
                                String category = param.getString("category");
                                String[] s = category.split(",");
                                // Example: layout_code "ProductCategory,ProductList,ProductDetail"
                                // with category "5" gives s.length 1 and three codes, so the start
                                // becomes 1 and ProductList opens. An empty category string also
                                // splits to one element.
                                if (s.length <= 1 && splitCodes.length > 1) {
                                    featureLayoutStart = 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    String nextLayoutCode = "";
                    // Joins the codes after the launched one back into a comma list, so the
                    // example above passes "ProductDetail" on as layout_code.
                    for (int i = featureLayoutStart + 1; i < splitCodes.length; i++) {
                        if (!nextLayoutCode.equals("")) {
                            nextLayoutCode += ",";
                        }
                        nextLayoutCode += splitCodes[i];
                    }

                    // A website tab with "outside" set to 1 opens its url in an external viewer
                    // and returns; otherwise, or if the JSON fails to parse, it falls through to
                    // the normal in-app launch below.
                    if (splitCodes[featureLayoutStart].toLowerCase().equals("website")) {
                        try {
                            JSONObject param = new JSONObject(tab.parameter);
                            int openOutside = param.optInt("outside", 0);
                            if (openOutside == 1) {
                                String url = param.optString("url");
                                if (!url.startsWith("http")) {
                                    url = "http://" + url;
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                TextListMenuLayoutActivity.this.startActivity(i);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The target class name is the chosen code plus "Activity", turned into a full
                    // class name by ApplicationInstance.getClassPackage.
                    Intent i = new Intent().setClassName(TextListMenuLayoutActivity.this, ApplicationInstance.getClassPackage(splitCodes[featureLayoutStart] + "Activity"));
                    i.putExtra("layout_code", nextLayoutCode);
                    i.putExtra("layout_name", tab.name);
                    // The raw parameter string is forwarded unparsed, so the next screen reads the
                    // same JSON fields.
                    i.putExtra("layout_param", tab.parameter);

                    startActivity(i);
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registration in onResume is paired with unregistration in onPause, so the receiver only
        // gets "registrationComplete" broadcasts while the activity is in the foreground.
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
        // Any result other than SUCCESS returns false: a recoverable error shows a fixable dialog,
        // while an unrecoverable one also finishes the activity.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }


    /**
     * Has no list of its own; it reads the application's themeManager.tabMenus directly, so
     * changes to that list appear the next time the list is redrawn.
     */
    private class MenuAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public MenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return myApplication.themeManager.tabMenus.size();
        }

        @Override
        public ThemeSpecTab getItem(int position) {
            return myApplication.themeManager.tabMenus.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id argument of onItemClick carries no information and
            // the click handler uses position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation, view lookup and background colouring run only for new rows; recycled rows
            // keep their background, which is fine because the colour comes from the shared spec
            // and is the same for every row.
            final TextListMenuLayoutActivity.MenuAdapter.ViewHolder holder;
            if (convertView == null) {

                //create new view
                convertView = mInflater.inflate(R.layout.cell_menulayout_textlist, parent, false);

                //set inflate tag
                holder = new TextListMenuLayoutActivity.MenuAdapter.ViewHolder();

                holder.lblItem = (TextView) convertView.findViewById(R.id.lblItem);
                holder.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);

                View rootView = convertView.findViewById(R.id.rootView);

                if (myApplication.themeManager.spec.menu_background_active == 1) {
                    // Turns the 0–1 alpha into a two-digit hex byte, e.g. 0.5 gives round(127.5) =
                    // 128 = "80", and 0.02 gives 5, which is padded to "05".
                    String alphahex = Integer.toHexString((int) Math.round(255 * myApplication.themeManager.spec.menu_background_alpha));
                    if (alphahex.length() == 0)
                        alphahex = "00";
                    else if (alphahex.length() == 1)
                        alphahex = "0" + alphahex;

                    // Color.parseColor accepts #AARRGGBB, so the colour must be six hex digits
                    // here, e.g. "80" + "FF0000" gives "#80FF0000".
                    String colorStringHex = "#" + alphahex + myApplication.themeManager.spec.menu_background_color;
                    rootView.setBackgroundColor(Color.parseColor(colorStringHex));
                } else {
                    rootView.setBackgroundColor(Color.TRANSPARENT);
                }
            } else {
                //use old view
                holder = (TextListMenuLayoutActivity.MenuAdapter.ViewHolder) convertView.getTag();
            }

            ThemeSpecTab tab = getItem(position);
            holder.lblItem.setText(tab.name);
            holder.lblItem.setTextColor(myApplication.tabColor);

            // The icon is decoded from the theme directory on every getView call, including for
            // recycled rows.
            holder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + tab.icon_image));

            //set parent tag
            convertView.setTag(holder);

            return convertView;
        }

        private class ViewHolder {
            public TextView lblItem;
            public ImageView imgItem;
        }

    }
}
