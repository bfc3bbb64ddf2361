/*
 * Shows the theme's main menu as a list of tabs over a background image and turns each tap into an
 * Intent. onCreate first checks that the application's theme state is loaded and sends the user to
 * the splash screen if it is not. Otherwise it checks Play Services, starts the registration
 * service and calls _outletObject to build the views. MenuAdapter reads tab entries straight from
 * myApplication.themeManager.tabMenus, so the theme must stay loaded while the screen lives. A tap
 * either runs a click-to-action command described by the tab's JSON parameter or opens a module
 * activity whose class name comes from the tab's comma-separated layout code.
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

public class SmartListRightMenuActivity extends AbstractActivity
{
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	//gcm
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Copied from myApplication in onCreate before the theme check, so it is set even when the
	 * activity leaves for the splash screen.
	 */
	String GCM_SENDER_ID;
	/**
	 * Created only in the themed branch of onCreate, then registered in onResume and removed in
	 * onPause under the "registrationComplete" action.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	
	private ListView mListView;
	/**
	 * Built in _outletObject; the item click listener reads tabs back through it by position.
	 */
	private MenuAdapter mAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_smartlist_right);

        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;
        
        // All three parts of the theme are needed here, because _outletObject and MenuAdapter
        // dereference spec and tabMenus without checking them again.
        if (myApplication.themeManager == null || myApplication.themeManager.spec == null || myApplication.themeManager.tabMenus == null)
        {
        	Intent i = new Intent(this, SplashActivity.class);
        	startActivity(i);
        	// Finishing removes this menu from the back stack, so Back on the splash screen does
        	// not return to it.
        	finish();
        }
        else
        {
        	ApplicationInstance.checkUserLogin(this);
        	
        	//register gcm
        	mRegistrationBroadcastReceiver = new BroadcastReceiver()
    	    {
    	        @Override
    	        public void onReceive(Context context, Intent intent)
    	        {
    	        	// Reads the "sentTokenToServer" flag from the default preferences, which is
    	        	// false when it was never written.
    	        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	            boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
    	        }
    	    };
    	    // When Play Services is unavailable, checkPlayServices shows a dialog or finishes the
    	    // activity, and the registration service is not started; _outletObject runs in both
    	    // cases.
    	    if (checkPlayServices()) 
    	    {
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
		
		
		// Loads the background from the theme directory and keeps it on the application object as
		// dashboardBG before showing it.
		myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + myApplication.themeManager.spec.content_menu_image);
		ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
		
		// A value of 1 hides the white-label badge; any other value shows it and makes a tap open
		// a fixed web address in the browser.
		if(myApplication.shop.is_white_label == 1){
			mImgWhiteLabel.setVisibility(View.GONE);
		}
		else {
			mImgWhiteLabel.setVisibility(View.VISIBLE);
			mImgWhiteLabel.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbuilder.example"));
					startActivity(browserIntent);
			    }
			});
		}

		screenImageView.setImageBitmap(myApplication.dashboardBG);
		
		// Get ListView object from xml
		mListView = (ListView) findViewById(R.id.listView);
		
		// In both theme modes the list has no divider drawable, so any spacing between rows comes
		// from the cell layout.
		if(myApplication.themeManager.spec.menu_background_active == 1) {
			mListView.setDivider(null);
			mListView.setDividerHeight(1);
		}
		else {
			mListView.setDivider(null);
			mListView.setDividerHeight(1);
		}

		mAdapter = new MenuAdapter(SmartListRightMenuActivity.this);

		// Assign adapter to ListView
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
            {
            	// Positions map directly to indexes in tabMenus, because getItem reads that list.
            	ThemeSpecTab tab = mAdapter.getItem(position);
            	// Click-to-action tabs carry JSON such as {"type":"dial","value":"..."}: type
            	// picks the Intent and value is its target. A type that matches no branch does
            	// nothing.
            	if (tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION)
            	{
            		//Contact
            		try
            		{
            			// Invalid JSON throws JSONException, which is caught below and only
            			// logged, so the tap has no visible effect. optString returns "" for a
            			// missing key.
            			JSONObject parObj = new JSONObject(tab.parameter);
            			String value = parObj.optString("value");
            			if (parObj.optString("type").equals("calling"))
                    	{
                    		// ACTION_CALL places the call at once. Any exception while starting
                    		// it, such as a missing permission or no phone app, becomes a toast
                    		// instead.
                    		try
                    		{
                    			String url = "tel:" + value;
                    			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
                    			startActivity(intent);
                    		}
                    		catch (Exception e)
                    		{
                    			Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();	
                    		}
                    	}
                    	else if (parObj.optString("type").equals("dial"))
                    	{
                    		// ACTION_DIAL only opens the dialer with the number filled in.
                    		try
                    		{
                    			String url = "tel:" + value;
                    			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    			startActivity(intent);
                    		}
                    		catch (Exception e)
                    		{
                    			Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();	
                    		}
                    	}
                    	else if (parObj.optString("type").equals("email"))
                    	{
                    		// fromParts encodes value as the address of a mailto URI, and the
                    		// chooser lets the user pick the mail app.
                    		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    				"mailto",value, null));
                    		startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    	}
                    	else if (parObj.optString("type").equals("website"))
                    	{
                    		// Opens the in-app website screen with value as website_url and the
                    		// tab name as layout_name.
                    		Intent i = new Intent(SmartListRightMenuActivity.this, WebsiteActivity.class);
                            i.putExtra("website_url", value);
                            i.putExtra("layout_name", tab.name);
                            startActivity(i);
                    	}
                    	else if (parObj.optString("type").equals("browser"))
                    	{
                    		String url = value;
                    		if (!url.startsWith("http"))
                    			url = "http://" + url;
                    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
                    	}
                    	else if (parObj.optString("type").equals("line"))
                    	{
                    		// value is placed after "@" in a fixed profile URL template and opened
                    		// with ACTION_VIEW.
                    		String url = String.format("http://line.me/ti/p/@%s" , value);
                    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
                    	}
            		}
            		catch (JSONException e) {
						e.printStackTrace();
					}
            		
            	}
            	else
            	{
	            	// For other tabs, layout_code is a comma-separated list of layout names. The
	            	// chosen one names the activity to open, and the names after it are forwarded
	            	// as that activity's layout_code.
	            	String layout_code = tab.layout_code;
	            	String [] codeArrays = layout_code.split(",");
	            	
	            	// Index in codeArrays of the layout that names the target activity.
	            	int featureLayoutStart = 0;
	            	// The substring test ignores case. When the parameter names a single category,
	            	// the first layout is skipped. For example,
	            	// "productcategory,productlist,productdetail" with {"category":"7"} gives one
	            	// category and three codes, so the start becomes 1. A missing "category" key
	            	// throws and leaves the start at 0.
	            	if ((tab.layout_code.toLowerCase().contains("productcategory") || tab.layout_code.toLowerCase().contains("informationcategory")) && tab.parameter != null && !tab.parameter.equals("") ) 
        			{
            			JSONObject codeObj;
            			try 
            			{
            				codeObj = new JSONObject(tab.parameter);
            				String categoryId = codeObj.getString("category");
							String [] categoryArray = categoryId.split(",");
            				if (categoryArray.length <= 1 && codeArrays.length > 1)
            				{
            					featureLayoutStart = 1;
            				}
						}
            			catch (JSONException e) 
            			{
							e.printStackTrace();
						}
        			}
	            	
	            	
	            	String codeStr = "";
	            	// Joins the codes after the chosen one. In the example above only
	            	// "productdetail" remains; "A,B,C" with start 0 gives "B,C"; a single code
	            	// gives "".
	            	for (int i = featureLayoutStart + 1; i < codeArrays.length; i++)
	            	{
	            		if (!codeStr.equals(""))
	            			codeStr += ",";
	            		codeStr += codeArrays[i];
	            	}
	            	
				    // A website layout can bypass the module: when the parameter has "outside"
				    // equal to 1, its "url" opens in an external browser and the handler returns
				    // before any class is resolved. A missing "outside" counts as 0.
				    if (codeArrays[featureLayoutStart].toLowerCase().equals("website"))
	            	{
				    	try 
	        			{
							JSONObject codeObj = new JSONObject(tab.parameter);
							//open in the external browser when "outside" is 1
							int typeOpen = codeObj.optInt("outside", 0);
							if (typeOpen == 1)
							{
								String url = codeObj.optString("url");
								if (!url.startsWith("http"))
									url = "http://" + url;
								Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
								startActivity(i);
								
								return;
							}
						} 
	        			catch (JSONException e) 
	        			{
							// Bad JSON is logged here, and control falls through to opening the
							// website module like any other layout.
							e.printStackTrace();
						}
				    	
	            	}
				    
	            	// The class is looked up through ApplicationInstance.getClassPackage from the
	            	// chosen code plus "Activity", for example "productlistActivity". The raw
	            	// parameter is passed on unchanged as layout_param.
	            	Intent i = new Intent().setClassName(SmartListRightMenuActivity.this, ApplicationInstance.getClassPackage(codeArrays[featureLayoutStart] + "Activity"));
					i.putExtra("layout_code", codeStr);
					i.putExtra("layout_name", tab.name);
					i.putExtra("layout_param", tab.parameter);
					startActivity(i);
            	}
            }
		});
	}
	
	/**
	 * Reads tabs live from themeManager.tabMenus. All rows share one GradientDrawable, built once
	 * in the constructor when menu backgrounds are enabled.
	 */
	private class MenuAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private GradientDrawable gd;

        public MenuAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
            
            // Load gradient
            if(myApplication.themeManager.spec.menu_background_active == 1) {
            	
				//get color from setting
				String alphahex = Integer.toHexString((int) Math
						.round(255.0 * myApplication.themeManager.spec.menu_background_alpha));
				// Alpha is a fraction scaled to 0–255 and written as two hex digits. For example,
				// 0.5 gives round(127.5)=128, which is "80"; 0.02 gives 5, padded to "05"; 0 gives
				// "0", padded to "00".
				if (alphahex.length() == 0)
				{
					alphahex = "00";
				}
				else if (alphahex.length() == 1)
				{
					alphahex = "0" + alphahex;
				}
				// Color.parseColor must receive "#AARRGGBB" here, so menu_background_color must be
				// six hex digits without "#". For example, "80" and "336699" make "#80336699";
				// other forms make parseColor throw IllegalArgumentException.
				String strAlphaHex = "#" + alphahex + myApplication.themeManager.spec.menu_background_color;
				gd = new GradientDrawable();
				gd.setColor(Color.parseColor(strAlphaHex));
				gd.setCornerRadius(8.0F);
				// The 1-pixel border is the fill color passed through ColorHelper.darker with 0.2,
				// with corners rounded by 8 pixels.
				gd.setStroke(1, ColorHelper.darker(Color.parseColor(strAlphaHex),0.2f));
            }
		}

        @Override
        public int getCount()
        {
            // The count is read from the shared list on every call, so it follows any change to
            // tabMenus once the list refreshes.
            return myApplication.themeManager.tabMenus.size();
        }

        @Override
        public ThemeSpecTab getItem(int position)
        {
            return myApplication.themeManager.tabMenus.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            View v = convertView;
            // A null convertView means a new row: it is inflated, its children are cached in a
            // ViewHolder and its background is set once. Recycled rows keep both the holder tag
            // and the background.
            if (v == null)
            {
                v = mInflater.inflate(
                        R.layout.cell_menulayout_smartlist_right, parent, false);
                holder = new ViewHolder();
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.imgItem = (ImageView) v.findViewById(R.id.imgItem);
                View rootView = v.findViewById(R.id.rootView);
                
                if(myApplication.themeManager.spec.menu_background_active == 1) {
                    // View.setBackground exists only from API level 16, so older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < 16) {
                        rootView.setBackgroundDrawable(gd);
                    } else {
                        rootView.setBackground(gd);
                    }
				}
				else {
					// A transparent row lets the screen's background image show through.
					rootView.setBackgroundColor(Color.TRANSPARENT);
				}
            }
            else
            {
            	holder = (ViewHolder) v.getTag();
            }

            ThemeSpecTab tab = getItem(position);
            holder.lblItem.setText(tab.name);
            holder.lblItem.setTextColor(myApplication.tabColor);
            // Every bind decodes the icon file again from the theme directory, including binds of
            // recycled rows.
            holder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + tab.icon_image));

            // Storing the holder as the tag is what lets getTag return it when this row is
            // recycled.
            v.setTag(holder);

            return v;
        }

        private class ViewHolder
        {
            public TextView lblItem;
            public ImageView imgItem;
        }
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so the receiver only gets
        // broadcasts while the screen is in the foreground.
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
    private boolean checkPlayServices() 
    {
        // Any result other than SUCCESS counts as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            // For recoverable errors, Google's dialog offers to install or enable the services.
            // For any other error the activity finishes. Both paths return false, so no
            // registration service is started.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
            {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } 
            else 
            {
                finish();
            }
            return false;
        }
        return true;
    }
    
    
}
