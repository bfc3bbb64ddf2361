/*
 * Shows the theme's menu as a list of tabs over a background image, and opens the screen, call,
 * mail or web page a tab names when it is tapped. onCreate sends the user back to the splash
 * screen when the application's themeManager, its spec or its tabMenus is missing; otherwise it
 * checks login, starts GCM registration if Play Services are available, and calls _outletObject to
 * bind the views. MenuAdapter reads tabMenus from the shared application object on every call. The
 * click handler turns a tab's comma-separated layout_code and JSON parameter into an Intent,
 * passing the codes after the chosen one forward so the next screen can continue the chain.
 */
package com.garronia.menulayout;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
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

public class LineRightMenuLayoutActivity extends AbstractActivity {
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";
    private MenuAdapter mAdapter;
    private ListView mListView;
    /**
     * Created only in the theme-present branch of onCreate; registered for the local
     * "registrationComplete" broadcast in onResume and unregistered in onPause, so it only listens
     * while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Copied from the application object at the start of onCreate, before the theme check.
     */
    String GCM_SENDER_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_line_right);

        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;

        // Any one missing piece of theme data sends the user to the splash screen; finish()
        // removes this activity from the back stack, and _outletObject is not reached because the
        // adapter and background both dereference spec and tabMenus.
        if (myApplication.themeManager == null || myApplication.themeManager.spec == null || myApplication.themeManager.tabMenus == null) {
            Intent i = new Intent(LineRightMenuLayoutActivity.this, SplashActivity.class);
            startActivity(i);
            finish();
        }
        else {
            // Runs only once theme data is known to be present.
            ApplicationInstance.checkUserLogin(LineRightMenuLayoutActivity.this);

            // GCM Register
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer", false);
                }
            };

            // Registration starts only when checkPlayServices returns true; on false that method
            // has already shown a dialog or finished this activity.
            if (checkPlayServices()) {
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
            }

            // Must come after the theme check, since view binding reads themeManager.spec and the
            // adapter reads tabMenus.
            _outletObject();
        }
    }

    /**
     * Binds the background image, the white-label badge and the menu list, and installs the click
     * handler that routes each tab; onCreate calls it only once theme data is confirmed.
     */
    protected void _outletObject() {
        super._outletObject();

        ImageView screenImageView = (ImageView) findViewById(R.id.screenImageView);
        // The background path is the theme directory joined with spec.content_menu_image; the
        // decoded bitmap is stored on the application object, where other screens can reach it.
        myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir+"/"+myApplication.themeManager.spec.content_menu_image);
        ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // Only the value 1 hides the badge; any other value shows it and makes it open the
        // browser.
        if(myApplication.shop.is_white_label == 1) {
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
        screenImageView.setImageBitmap(myApplication.dashboardBG);

        mListView = (ListView) findViewById(R.id.listView);

        // The adapter holds no copy of the tabs, so it must be created after theme data is loaded.
        mAdapter = new MenuAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tab comes from the same tabMenus list the adapter draws, so position maps
                // straight to the tapped row.
                ThemeSpecTab tab = mAdapter.getItem(position);
                // Click-to-action tabs carry a JSON parameter with "type" and "value"; a type that
                // matches no branch does nothing, and malformed JSON is printed and ignored.
                if(tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {
                    // Hot link
                    try {
                        JSONObject param = new JSONObject(tab.parameter);
                        // optString gives an empty string when "value" is missing, so each branch
                        // below still builds its Intent.
                        String value = param.optString("value");
                        if(param.optString("type").equals("calling")) {
                            try {
                                // ACTION_CALL places the call at once; any exception from starting
                                // it, such as no handler or no permission, is turned into a toast.
                                String url = "tel:"+value;
                                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                                startActivity(i);
                            }
                            catch (Exception exception) {
                                Toast.makeText(view.getContext(),"This device doesn't support call phone feature",Toast.LENGTH_LONG).show();
                            }
                        }
                        else if(param.optString("type").equals("dial")) {
                            try {
                                String url = "tel:"+value;
                                // ACTION_DIAL only opens the dialer with the number filled in, so
                                // no call is placed without the user.
                                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                startActivity(i);
                            }
                            catch (Exception exception) {
                                Toast.makeText(view.getContext(),"This device doesn't support call phone feature",Toast.LENGTH_LONG).show();
                            }
                        }
                        else if(param.optString("type").equals("email")) {
                            // The value becomes the mailto recipient, and the chooser lets the
                            // user pick the mail app.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        }
                        else if(param.optString("type").equals("website")) {
                            // Opens the page inside the app rather than in an external browser,
                            // passing the tab name along with the URL.
                            Intent i = new Intent(LineRightMenuLayoutActivity.this, WebsiteActivity.class);
                            i.putExtra("website_url", value);
                            i.putExtra("layout_name", tab.name);
                            startActivity(i);
                        }
                        else if(param.optString("type").equals("browser")) {
                            String url = value;
                            if(!url.startsWith("http")) {
                                url = "http://"+url;
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                        else if(param.optString("type").equals("line")) {
                            // The value is placed after the '@' of a fixed profile URL, then
                            // opened with ACTION_VIEW.
                            String url = String.format("http://line.me/ti/p/@%s", value);
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // Other tabs route by layout_code, e.g. "ProductCategory,ProductList";
                    // featureLayoutStart picks which code opens now and the codes after it are
                    // handed on.
                    String layout_code = tab.layout_code;
                    String[] splitCodes = layout_code.split(",");
                    int featureLayoutStart = 0;
                    // The loop body runs once; break is only a way to leave the category check
                    // early.
                    while (true) {
                        // Product Category
                        if (tab.layout_code.toLowerCase().contains("productcategory") || tab.layout_code.toLowerCase().contains("informationcategory")) {
                            // A null or empty parameter leaves featureLayoutStart at 0.
                            if (tab.parameter != null && !tab.parameter.equals("")) {
                                try {
                                    JSONObject param = new JSONObject(tab.parameter);
                                    // getString throws when "category" is absent; the catch below
                                    // prints it and the start index stays 0.
                                    String category = param.getString("category");
                                    String[] ids = category.split(",");

                                    // A category tab with zero or one id skips its first code and
                                    // opens the second one directly when there is one; with several
                                    // ids the first code is kept. For "ProductCategory,ProductList"
                                    // and category "7" the start index becomes 1.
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

                        // Exits the loop in every case not already handled by the break above.
                        break;
                    }

                    // Joins the codes after the chosen one: for
                    // "ProductCategory,ProductList,ProductDetail" a start of 1 gives
                    // "ProductDetail", a start of 0 gives "ProductList,ProductDetail", and a
                    // single code gives an empty string.
                    String nextLayoutCode = "";
                    int max = splitCodes.length;
                    for (int i = (featureLayoutStart + 1); i < max; i++) {
                        if (!nextLayoutCode.equals("")) {
                            nextLayoutCode += ",";
                        }
                        nextLayoutCode += splitCodes[i];
                    }

                    // A "website" code opens the external browser only when parameter "outside" is
                    // 1; otherwise, or when the JSON fails to parse, it falls through to the
                    // in-app activity below.
                    if (splitCodes[featureLayoutStart].toLowerCase().equals("website")) {
                        try {
                            JSONObject param = new JSONObject(tab.parameter);
                            int openOutside = param.optInt("outside", 0);
                            if(openOutside == 1) {
                                String url = param.optString("url");
                                if(!url.startsWith("http")) {
                                    url = "http://"+url;
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                // Returning here keeps the in-app activity from also being
                                // started.
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The chosen code plus "Activity", e.g. "ProductList" becomes
                    // "ProductListActivity", is resolved to a full class name by getClassPackage.
                    Intent i = new Intent().setClassName(LineRightMenuLayoutActivity.this, ApplicationInstance.getClassPackage(splitCodes[featureLayoutStart] + "Activity"));
                    i.putExtra("layout_code", nextLayoutCode);
                    i.putExtra("layout_name", tab.name);
                    i.putExtra("layout_param", tab.parameter);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Binds each theme tab to a row showing its name and icon, styling the row background from the
     * theme spec.
     */
    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MenuAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Reads the live application list on each call, so the list view reflects tabMenus as it
         * stands.
         */
        public int getCount() {
            return myApplication.themeManager.tabMenus.size();
        }

        public ThemeSpecTab getItem(int position) {
            return myApplication.themeManager.tabMenus.get(position);
        }

        /**
         * Every row reports id 0, so clicks are resolved by position alone.
         */
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Marks the setBackground call as API 16 code; the runtime check below guards it on older
         * devices.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            ViewHolder holder;
            // The background is styled only when a row is first inflated; recycled rows keep the
            // drawable they already have.
            if (rowView == null) {
                rowView = mInflater.inflate(R.layout.cell_menulayout_line, parent, false);
                holder = new ViewHolder();
                holder.lblItem = (TextView) rowView.findViewById(R.id.lblItem);
                holder.imgItem = (ImageView) rowView.findViewById(R.id.imgItem);

                View rootView = rowView.findViewById(R.id.rootView);

                if (myApplication.themeManager.spec.menu_background_active == 1) {
                    LayerDrawable layerDrawable;
                    // ContextCompat is used from API 22, the older getDrawable below that.
                    if (Build.VERSION.SDK_INT >= 22) {
                        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(LineRightMenuLayoutActivity.this, R.drawable.bg_menu_line);
                    }
                    else {
                        layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
                    }

                    if (rootView != null) {
                        if (layerDrawable != null) {
                            // The bg_menu_line layer with id bgColor must be a GradientDrawable
                            // for the cast to hold.
                            GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bgColor);
                            // Turns the 0..1 alpha into a hex byte: 0.5 gives round(127.5) = 128,
                            // which is "80".
                            String alphahex = Integer.toHexString(
                                            (int) Math.round(255 * myApplication.themeManager.spec.menu_background_alpha)
                            );
                            if(alphahex.length() == 0) {
                                alphahex = "00";
                            }
                            else if(alphahex.length() == 1) {
                                alphahex = "0"+alphahex;
                            }
                            // menu_background_color is joined after the alpha, so it must be six
                            // hex digits without '#' for parseColor to read #AARRGGBB.
                            String colorStringHex = "#"+alphahex+myApplication.themeManager.spec.menu_background_color;
                            shape.setColor(Color.parseColor(colorStringHex));
                            // A 1 px border in the same color darkened by 0.2 outlines the row.
                            shape.setStroke(1, ColorHelper.darker(Color.parseColor(colorStringHex),0.2f));
                        }

                        // setBackground exists from API 16; older devices use the deprecated
                        // setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            rootView.setBackground(layerDrawable);
                        }
                        else {
                            rootView.setBackgroundDrawable(layerDrawable);
                        }
                    }
                }
                else {
                    // With the menu background off, the same drawable is used but its fill is
                    // transparent and its stroke width zero.
                    LayerDrawable layerDrawable;
                    if (Build.VERSION.SDK_INT >= 22) {
                        layerDrawable = (LayerDrawable) ContextCompat.getDrawable(LineRightMenuLayoutActivity.this, R.drawable.bg_menu_line);
                    }
                    else {
                        layerDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
                    }

                    if (rootView != null) {
                        GradientDrawable shape = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.bgColor);
                        shape.setColor(Color.TRANSPARENT);
                        shape.setStroke(0,0);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            rootView.setBackground(layerDrawable);
                        } else {
                            rootView.setBackgroundDrawable(layerDrawable);
                        }
                    }
                }

                // The holder lets recycled rows skip the findViewById lookups.
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }

            // Text and icon are bound on every call, for new and recycled rows alike.
            final ThemeSpecTab tab = this.getItem(position);

            holder.lblItem.setText(tab.name);
            holder.lblItem.setTextColor(myApplication.tabColor);
            // The icon is decoded from the theme directory each time a row is bound.
            holder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir+"/"+tab.icon_image));

            rowView.setTag(holder);

            return rowView;
        }

        /**
         * Caches the row's label and icon views.
         */
        private class ViewHolder {
            public TextView lblItem;
            public ImageView imgItem;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause.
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
        // Any result other than SUCCESS means the services are missing, outdated or disabled.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // Recoverable errors show the Play Services dialog so the user can install or enable
            // them.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                // An unrecoverable error closes this activity.
                finish();
            }
            // False in both failure cases, so onCreate does not start the registration service.
            return false;
        }
        return true;
    }
}
