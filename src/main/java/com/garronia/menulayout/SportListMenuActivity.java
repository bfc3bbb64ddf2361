/*
 * Shows the theme's main menu as a list of text-only tabs over a background image and turns each
 * tap into an Intent. onCreate checks that the application's theme, spec and tab list are loaded,
 * and redirects to the splash screen if they are not. Otherwise it checks Play Services, starts
 * the registration service and builds the views in _outletObject. MenuAdapter reads rows live from
 * myApplication.themeManager.tabMenus. A tap either runs a click-to-action command from the tab's
 * JSON parameter or opens a module activity named by the tab's comma-separated layout code.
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

public class SportListMenuActivity extends AbstractActivity
{
	/**
	 * Request code passed with the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	//gcm
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * Set from myApplication at the start of onCreate, before the theme check.
	 */
	String GCM_SENDER_ID;
	/**
	 * Exists only after the themed branch of onCreate runs; onResume registers it and onPause
	 * removes it for the "registrationComplete" action.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;
	
	private ListView mListView;
	/**
	 * Created in _outletObject and used by the click listener to map positions to tabs.
	 */
	private MenuAdapter mAdapter;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menulayout_sportlist);

        GCM_SENDER_ID = myApplication.GCM_SENDER_ID;
        
        // The whole theme must be loaded, because the adapter and _outletObject read spec and
        // tabMenus without checking for null.
        if (myApplication.themeManager == null || myApplication.themeManager.spec == null || myApplication.themeManager.tabMenus == null)
        {
        	Intent i = new Intent(this, SplashActivity.class);
        	startActivity(i);
        	// Finishing takes this menu off the back stack while the splash screen reloads the
        	// theme.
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
    	        	// Reads the "sentTokenToServer" flag from the default preferences, which
    	        	// defaults to false when it is absent.
    	        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    	            boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
    	        }
    	    };
    	    // If Play Services is missing, checkPlayServices shows a dialog or finishes the
    	    // activity and no registration starts; the views are still built afterwards.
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
		
		
		// Decodes the theme's menu image from the theme directory and stores it on the application
		// object as dashboardBG before showing it.
		myApplication.dashboardBG = BitmapHelper.getBitmapFromFile(myApplication.themeDir + "/" + myApplication.themeManager.spec.content_menu_image);
		ImageView mImgWhiteLabel = (ImageView) findViewById(R.id.viewWhiteLabel);
		
		// A white-label value of 1 hides the badge; otherwise the badge is shown and a tap opens a
		// fixed web page in the browser.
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
		
		// Neither theme mode uses a divider drawable; row separation comes from the cell layout.
		if(myApplication.themeManager.spec.menu_background_active == 1) {
			mListView.setDivider(null);
			mListView.setDividerHeight(1);
		}
		else {
			mListView.setDivider(null);
			mListView.setDividerHeight(1);
		}

		mAdapter = new MenuAdapter(SportListMenuActivity.this);

		// Assign adapter to ListView
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
            {
            	// getItem indexes tabMenus directly, so the list position equals the tab index.
            	ThemeSpecTab tab = mAdapter.getItem(position);
            	// A click-to-action tab holds JSON with "type" and "value"; type picks the Intent
            	// and value is the number, address or link. Unknown types are ignored.
            	if (tab.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION)
            	{
            		//Contact
            		try
            		{
            			// Unparseable JSON is caught below and only logged. Missing keys read as
            			// "", so no type branch matches.
            			JSONObject parObj = new JSONObject(tab.parameter);
            			String value = parObj.optString("value");
            			if (parObj.optString("type").equals("calling"))
                    	{
                    		// ACTION_CALL dials immediately. Any failure to start it, such as a
                    		// missing call permission or no phone handler, shows a toast.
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
                    		// ACTION_DIAL opens the dialer with the number filled in but does not
                    		// place the call.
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
                    		// Builds a mailto URI with value as the recipient, and the chooser
                    		// asks which mail app to use.
                    		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    				"mailto",value, null));
                    		startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    	}
                    	else if (parObj.optString("type").equals("website"))
                    	{
                    		// Opens value inside the app's website screen, titled by the tab name
                    		// through layout_name.
                    		Intent i = new Intent(SportListMenuActivity.this, WebsiteActivity.class);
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
                    		// value fills the slot after "@" in a fixed profile link, which is
                    		// opened with ACTION_VIEW.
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
	            	// Other tabs list layout names separated by commas. One of them selects the
	            	// activity class, and those after it are forwarded as layout_code.
	            	String layout_code = tab.layout_code;
	            	String [] codeArrays = layout_code.split(",");
	            	
	            	// Index of the layout name that selects the activity, 0 unless the category
	            	// rule below applies.
	            	int featureLayoutStart = 0;
	            	// Category layouts (matched ignoring case) that point at exactly one category
	            	// skip their first layout. For example, "informationcategory,informationlist"
	            	// with {"category":"3"} has one category and two codes, so the start becomes
	            	// 1. With "3,4", or no "category" key, it stays 0.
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
	            	// Joins the names after the start index with commas. For "A,B,C", start 0
	            	// gives "B,C" and start 1 gives "C"; when nothing follows, the result is "".
	            	for (int i = featureLayoutStart + 1; i < codeArrays.length; i++)
	            	{
	            		if (!codeStr.equals(""))
	            			codeStr += ",";
	            		codeStr += codeArrays[i];
	            	}
	            	
				    // When the chosen layout is "website" and the parameter has "outside" equal to
				    // 1, its "url" is opened in an external browser and the method returns early.
				    // Otherwise, including an absent "outside", the website module opens as usual.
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
							// A JSON error here is only logged, and the tap falls through to
							// opening the module activity.
							e.printStackTrace();
						}
				    	
	            	}
				    
	            	// ApplicationInstance.getClassPackage resolves the chosen name plus
	            	// "Activity", for example "informationlistActivity". The tab's parameter is
	            	// forwarded untouched as layout_param.
	            	Intent i = new Intent().setClassName(SportListMenuActivity.this, ApplicationInstance.getClassPackage(codeArrays[featureLayoutStart] + "Activity"));
					i.putExtra("layout_code", codeStr);
					i.putExtra("layout_name", tab.name);
					i.putExtra("layout_param", tab.parameter);
					startActivity(i);
            	}
            }
		});
	}
	
	/**
	 * Reads tabs live from themeManager.tabMenus and shares one GradientDrawable, created once in
	 * the constructor, across every row when menu backgrounds are on.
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
				// The alpha fraction becomes a two-digit hex byte. For example, 0.75 gives
				// round(191.25)=191, which is "bf"; 0.03 gives 8, padded to "08"; 0 gives "0",
				// padded to "00".
				if (alphahex.length() == 0)
				{
					alphahex = "00";
				}
				else if (alphahex.length() == 1)
				{
					alphahex = "0" + alphahex;
				}
				// Color.parseColor must receive "#AARRGGBB", so menu_background_color has to be
				// six hex digits with no "#". For example, "bf" and "112233" make "#bf112233"; any
				// other form throws IllegalArgumentException.
				String strAlphaHex = "#" + alphahex + myApplication.themeManager.spec.menu_background_color;
				gd = new GradientDrawable();
				gd.setColor(Color.parseColor(strAlphaHex));
				// The corner radius comes from a dimension resource, and the 2-pixel border is the
				// fill color passed through ColorHelper.darker by 0.2.
				gd.setCornerRadius(getResources().getDimension(R.dimen.sport_menu_corner_radius));
				gd.setStroke(2, ColorHelper.darker(Color.parseColor(strAlphaHex), 0.2f));
            }
		}

        @Override
        public int getCount()
        {
            // The size is read from the shared tab list on every call.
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
            // New rows are inflated, get a ViewHolder, and get their background exactly once.
            // Recycled rows reuse both, so only the label text and color change per bind.
            if (v == null)
            {
                v = mInflater.inflate(
                        R.layout.cell_menulayout_sportlist, parent, false);
                holder = new ViewHolder();
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                View rootView = v.findViewById(R.id.rootView);
                
                if(myApplication.themeManager.spec.menu_background_active == 1) {
                    // View.setBackground was added in API level 16, so earlier versions fall back
                    // to setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < 16) {
                        rootView.setBackgroundDrawable(gd);
                    } else {
                        rootView.setBackground(gd);
                    }
				}
				else {
					// Without menu backgrounds, rows stay transparent over the screen image.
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

            // Storing the holder as the tag lets getTag return it when this row comes back as
            // convertView.
            v.setTag(holder);

            return v;
        }

        private class ViewHolder
        {
            public TextView lblItem;
        }
    }
	
	@Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so registration broadcasts are handled only while
        // the screen is resumed.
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
        // Anything other than SUCCESS is treated as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) 
        {
            // Recoverable errors show Google's dialog to install or enable Play Services; other
            // errors close this activity. Either way the result is false, so onCreate skips
            // starting the registration service.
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
