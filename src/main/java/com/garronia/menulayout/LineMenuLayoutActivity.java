/*
 * Shows the main menu as a vertical list of the theme's tab menus, over a background image loaded
 * from the theme directory. onCreate either sends the user back to the splash screen when theme
 * data is not loaded, or checks login, starts push registration when Google Play services are
 * available, and wires the views through _outletObject. Tapping a row either runs a
 * click-to-action described by the tab's JSON parameter or opens the activity named by the first
 * usable entry of the tab's comma-separated layout_code, passing the rest of the chain on. The
 * adapter and the click handler both index the same shared tabMenus list, so a row position maps
 * straight to its tab.
 */
package com.garronia.menulayout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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

public class LineMenuLayoutActivity extends AbstractActivity {
    private MenuAdapter mAdapter;
    private ListView mListView;
    /**
     * Copied from the application object in onCreate; nothing else in this activity reads it.
     */
    String GCM_SENDER_ID;

    /**
     * Request code handed to the Play services error dialog so its result can be told apart in
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String PROPERTY_REG_ID = "registration_id";
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menulayout_line);

        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;

        // The adapter and the background image both dereference themeManager, spec and tabMenus
        // without checks, so when any is missing the activity goes back to the splash screen and
        // finishes before building views.
        if((myApplication.themeManager == null) || (myApplication.themeManager.spec == null) || (myApplication.themeManager.tabMenus == null)) {
            Intent i = new Intent(this, SplashActivity.class);
            startActivity(i);
            finish();
        } else {
            ApplicationInstance.checkUserLogin(this);

            // Created before _outletObject so onResume has a receiver to register; it only reads
            // the saved flag and changes nothing on screen.
            mRegistrationBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                }
            };

            // Registration only starts when checkPlayServices returns true; on failure that method
            // has already shown a dialog or finished the activity.
            if (checkPlayServices()) {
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
        // The bitmap is also stored on the application object as dashboardBG, so the decoded image
        // is shared beyond this screen.
        myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + myApplication.themeManager.spec.content_menu_image);
        screenImageView.setImageBitmap(myApplication.dashboardBG);

        ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
        // An is_white_label value of exactly 1 hides the badge; any other value shows it and makes
        // it open a fixed web page.
        if(myApplication.shop.is_white_label == 1) {
            mImgWhiteLabel.setVisibility(View.GONE);
        } else {
            mImgWhiteLabel.setVisibility(View.VISIBLE);
            mImgWhiteLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example"));
                    startActivity(browserIntent);
                }
            });
        }

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new MenuAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The position indexes tabMenus directly, which works because getCount and getItem
                // read the same list.
                ThemeSpecTab tab = mAdapter.getItem(pos);
                if(tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {
                    try {
                        // The parameter must be a JSON object with a "type" and a "value"; an
                        // unknown type does nothing, and unparseable JSON is only logged.
                        JSONObject param = new JSONObject(tab.parameter);

                        String value = param.optString("value");

                        // "calling" places the call directly with ACTION_CALL, while "dial" only
                        // opens the dialer with the number filled in; either failure shows a toast
                        // instead of crashing.
                        if (param.optString("type").equals("calling")) {
                            try {
                                String uri = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse( uri ));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else if (param.optString("type").equals("dial")) {
                            try {
                                String uri = "tel:" + value;
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else if (param.optString("type").equals("email")) {
                            // mailto URI with value as the address, shown through a chooser so the
                            // user picks the mail app.
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
                            startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        } else if (param.optString("type").equals("website")) {
                            // "website" stays inside the app, passing the raw value as the URL and
                            // the tab name as the screen title.
                            Intent i = new Intent(LineMenuLayoutActivity.this, WebsiteActivity.class);
                            i.putExtra("website_url", value);
                            i.putExtra("layout_name", tab.name);
                            startActivity(i);
                        } else if (param.optString("type").equals("browser")) {
                            String url = value;

                            if(!url.startsWith("http")) {
                                url = "http://" + url;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        } else if (param.optString("type").equals("line")) {
                            // The value is placed after "@" in a fixed profile URL and opened with
                            // ACTION_VIEW.
                            String link = String.format("http://line.me/ti/p/@%s", value);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    String layout_code = tab.layout_code;
                    // layout_code is a chain of screen codes; the chosen entry names the activity
                    // to open and the entries after it are passed along so that screen can
                    // continue the chain.
                    String[] codes = layout_code.split(",");
                    Integer nextIndex = 0;

                    // if you select category menu, It shall focus to ListView(ProductCategory,InformationCategory) if you have 1 items there.
                    if ((tab.layout_code.toLowerCase().contains("productcategory")) || (tab.layout_code.toLowerCase().contains("informationcategory"))) {
                        try {
                            // A null or empty parameter leaves nextIndex at 0, so the category
                            // screen opens normally.
                            if (tab.parameter == null || tab.parameter.equals("")) {
                                // Normal Category
                            } else {
                                JSONObject param = new JSONObject(tab.parameter);
                                String category = param.getString("category");
                                String[] cat = category.split(",");
                                // Skipping needs one category and a next code to skip to. Example:
                                // layout_code "ProductCategory,ProductList,ProductDetail" with
                                // {"category":"5"} gives cat length 1 and codes length 3, so
                                // nextIndex becomes 1 and the list screen opens directly. A
                                // missing "category" key makes getString throw, which is only
                                // logged and keeps nextIndex at 0.
                                if (cat.length <= 1 && codes.length > 1) {
                                    // start to focus
                                    nextIndex = 1;
                                } else {
                                    // Normal Category
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String nextLayoutCode = "";
                    // Joins every code after nextIndex with commas. Continuing the example,
                    // nextIndex 1 yields "ProductDetail"; with nextIndex 0 it would be
                    // "ProductList,ProductDetail". A single-code chain yields an empty string.
                    for (int i = nextIndex + 1, max = codes.length; i < max; i++) {
                        int index = i;
                        if (!nextLayoutCode.equals("")) {
                            nextLayoutCode += ",";
                        }
                        nextLayoutCode += codes[index];
                    }

                   // A "website" code with "outside":1 in its parameter opens the URL in an
                   // external viewer and returns, so no in-app activity starts; any other value
                   // falls through to the normal launch below.
                   if(codes[nextIndex].toLowerCase().equals("website")) {
                       try {
                           JSONObject param = new JSONObject(tab.parameter);
                           int outside = param.optInt("outside", 0);

                           if(outside == 1) {
                               String url = param.optString("url");

                               // Same scheme defaulting as the browser action, applied to the
                               // "url" key instead of "value".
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

                    // The activity class is found by appending "Activity" to the chosen code and
                    // resolving it through ApplicationInstance.getClassPackage; the remaining
                    // chain, tab name and raw parameter go along as extras.
                    Intent i = new Intent().setClassName(LineMenuLayoutActivity.this, ApplicationInstance.getClassPackage(codes[nextIndex] + "Activity"));
                    i.putExtra("layout_code", nextLayoutCode);
                    i.putExtra("layout_name",tab.name);
                    i.putExtra("layout_param",tab.parameter);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with the unregister in onPause, so broadcasts are only received
        // while this screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    /**
     * Returns true only when Play services report SUCCESS. A recoverable problem shows the
     * platform's fix-up dialog; an unrecoverable one finishes this activity. Both of those cases
     * return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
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

    // MenuAdapter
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
        public ThemeSpecTab getItem(int pos) {
            return myApplication.themeManager.tabMenus.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0, so callers must use the position, as the click handler does.
            return 0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflation, holder lookup and the background setup run only for new rows; recycled
            // rows keep the background built when they were first inflated and only get their text
            // and icon refreshed.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_menulayout_line, parent, false);
                holder = new ViewHolder();
                holder.lblItem = (TextView) convertView.findViewById(R.id.lblItem);
                holder.imgItem = (ImageView) convertView.findViewById(R.id.imgItem);

                View borderView = convertView.findViewById(R.id.rootView);

                // A value of 1 tints the row with the theme colour and a darker border; otherwise
                // the same drawable is made fully transparent with no stroke.
                if (myApplication.themeManager.spec.menu_background_active == 1) {
                    LayerDrawable sd = null;
                    // On API 22 and above the drawable comes from ContextCompat; older versions
                    // use the deprecated Resources.getDrawable. Either must be a LayerDrawable
                    // with a bgColor layer that is a GradientDrawable, or the casts fail.
                    if ((android.os.Build.VERSION.SDK_INT >= 22)) {
                        sd = (LayerDrawable) ContextCompat.getDrawable(LineMenuLayoutActivity.this, R.drawable.bg_menu_line);
                    } else {
                        sd = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
                    }

                    if(borderView != null && sd != null) {
                        GradientDrawable shape = (GradientDrawable) sd.findDrawableByLayerId(R.id.bgColor);
                        // Converts the 0..1 alpha into a two-digit hex byte: 0.5 gives
                        // round(127.5)=128, which is "80"; 0.02 gives 5, padded to "05".
                        String alphahex = Integer.toHexString((int) Math.round(255 * myApplication.themeManager.spec.menu_background_alpha));
                        if(alphahex.length() == 0) {
                            alphahex = "00";
                        } else if(alphahex.length() == 1) {
                            alphahex = "0" + alphahex;
                        }
                        // The alpha byte is put in front of the theme colour, so "336699" with
                        // alpha "80" becomes "#80336699"; Color.parseColor throws if the result is
                        // not a valid colour string.
                        String colorStringHex = "#" + alphahex + myApplication.themeManager.spec.menu_background_color;
                        shape.setColor(Color.parseColor(colorStringHex));
                        // Border is one pixel wide, using the same colour darkened by 0.2 through
                        // ColorHelper.
                        shape.setStroke(1, ColorHelper.darker(Color.parseColor(colorStringHex), 0.2f));
                    }

                    if (borderView != null) {
                        // setBackground exists from API 16; earlier versions fall back to the
                        // deprecated setBackgroundDrawable.
                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                            borderView.setBackground(sd);
                        } else {
                            borderView.setBackgroundDrawable(sd);
                        }
                    }
                } else {
                    LayerDrawable sd = null;
                    if ((android.os.Build.VERSION.SDK_INT >= 22)) {
                        sd = (LayerDrawable) ContextCompat.getDrawable(LineMenuLayoutActivity.this, R.drawable.bg_menu_line);
                    } else {
                        sd = (LayerDrawable) getResources().getDrawable(R.drawable.bg_menu_line);
                    }

                    if(borderView != null && sd != null) {
                        GradientDrawable shape = (GradientDrawable) sd.findDrawableByLayerId(R.id.bgColor);
                        shape.setColor(0);
                        shape.setStroke(0,0);
                    }

                    if (borderView != null) {
                        if (android.os.Build.VERSION.SDK_INT >= 16) {
                            borderView.setBackground(sd);
                        } else {
                            borderView.setBackgroundDrawable(sd);
                        }
                    }
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ThemeSpecTab tab = getItem(pos);
            holder.lblItem.setText(tab.name);
            // Label colour comes from the application-wide tabColor, not from the tab itself.
            holder.lblItem.setTextColor(myApplication.tabColor);
            // The icon is decoded from the theme directory on every bind, including for recycled
            // rows.
            holder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + tab.icon_image));

            return convertView;
        }

        /**
         * Caches the row's label and icon views in the row's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            public TextView lblItem;
            public ImageView imgItem;
        }
    }
}
