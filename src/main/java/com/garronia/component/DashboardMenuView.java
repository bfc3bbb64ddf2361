/*
 * Builds a dashboard tile that inflates a label-and-icon layout into itself and, once setMenu
 * supplies a ThemeSpecTab, shows the tab's name, theme tab colour and icon from the theme
 * directory. The same call installs the tap handler, which reads the tile's current tab when
 * tapped. For the click-to-action feature, a tap parses the tab's JSON parameter and, by its
 * "type", places or dials a call, opens an email chooser, the in-app website screen, the browser
 * or a LINE page. Any other feature opens an activity named by an entry of the comma-separated
 * layout_code and passes the later entries on. Until setMenu runs, the tile has no click listener.
 */
package com.garronia.component;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.th.nister.libraryproject.BitmapHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.module.website.WebsiteActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMenuView extends LinearLayout {
	/**
	 * Tab from the latest setMenu call; the click listener reads this field when tapped, not a
	 * copy taken when it was installed.
	 */
	private ThemeSpecTab mMenu;
	private Context mContext;	
	private View customView;
	private TextView lblItem;
	private ImageView imgItem;
	private LayoutInflater mInflater;
	private MyApplication myApplication;
	
	public DashboardMenuView(Context context) {
		super(context);		
		mContext 		= context;
		myApplication 	= (MyApplication) mContext.getApplicationContext();
		_outletObject();
	}

	public DashboardMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext 		= context;
		myApplication 	= (MyApplication) mContext.getApplicationContext();
		_outletObject();
	}
	
	/**
	 * Needs mContext, so both constructors set it first; inflating with this view as root attaches
	 * the layout as this view's children, which is why lookups go through the returned view.
	 */
	private void _outletObject(){
		mInflater	= LayoutInflater.from(mContext);
		customView 	= mInflater.inflate(R.layout.view_dashboard_menu, this);
        lblItem		= (TextView)customView.findViewById(R.id.lblItem);
        imgItem		= (ImageView)customView.findViewById(R.id.imgItem);
	}
	
	public void setMenu(ThemeSpecTab menu){
		mMenu = menu;
		lblItem.setText(menu.name);
		lblItem.setTextColor(myApplication.tabColor);
		// Icon path is the theme folder plus the tab's file name, e.g. themeDir "/t" and
		// icon_image "a.png" give "/t/a.png".
		imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + File.separator + menu.icon_image));
		// Each setMenu call replaces any listener set by an earlier call.
		setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mMenu.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION){
					try {
						// A parameter that is not valid JSON ends in the JSONException catch
						// below, so the tap does nothing beyond printing the trace.
						JSONObject param 			= new JSONObject(mMenu.parameter);
						// Despite the name, "value" carries a phone number, email address, URL or
						// LINE id depending on "type"; optString does not throw when the key is
						// absent.
						String phoneNo 				= param.optString("value");
						if (param.optString("type").equals("calling")){
							try{	                             
								String uri = "tel:" + phoneNo;
								// ACTION_CALL places the call without showing the dialer; a
								// failure to start it is reported by the toast.
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
								mContext.startActivity(intent);	
							}catch (Exception e) {
								Toast.makeText(mContext, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						}else if (param.optString("type").equals("dial")){
							try{	         
								String uri = "tel:" + phoneNo;
								// ACTION_DIAL only fills the number into the dialer for the user
								// to confirm.
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
								mContext.startActivity(intent);
							}catch (Exception e) {
								Toast.makeText(mContext, "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						}else if (param.optString("type").equals("email")) {
						    // The value becomes the mailto address, and the chooser lets the user
						    // pick the mail app.
						    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						    	      "mailto", phoneNo, null));
						    mContext.startActivity(Intent.createChooser(emailIntent, "Send email..."));
						}else if (param.optString("type").equals("website")) {
							Intent i = new Intent(mContext, WebsiteActivity.class);
							 i.putExtra("website_url", phoneNo);
							 i.putExtra("layout_name", mMenu.name);
							 mContext.startActivity(i);
						}else if (param.optString("type").equals("browser")) {
							String url = phoneNo;
							if (!url.startsWith("http")){
								url = "http://" + url;
							}
						    Intent i = new Intent(Intent.ACTION_VIEW);
						    i.setData(Uri.parse(url));
						    mContext.startActivity(i);	
						}else if (param.optString("type").equals("line")){							
							String url = String.format("http://line.me/ti/p/@%s", phoneNo);
							Intent intent = new Intent(Intent.ACTION_VIEW);
					        intent.setData(Uri.parse(url));
					        mContext.startActivity(intent);			
						}
					} catch (JSONException e) {
						e.printStackTrace();						
					}					
				}else{
					String featureList = mMenu.layout_code;
					String[] layoutArray = featureList.split(",");
					// feature layout always at the first
					int startIndex = 0;
					
					// A single selected category skips the category layout.
					if ((mMenu.layout_code.toLowerCase().contains("productcategory") || mMenu.layout_code.toLowerCase().contains("informationcategory")) && (mMenu.parameter != null && ! mMenu.parameter.equals(""))){							
						try {
							JSONObject param 					= new JSONObject(mMenu.parameter);
							// getString throws when "category" is absent, which the catch turns
							// into keeping startIndex 0.
							String selectedMultipleCategory 	= param.getString("category");
							String[] catSplit					= selectedMultipleCategory.split(",");
							// One or zero categories listed means the category layout is skipped
							// and the next entry opens, if there is one. Missing "category" throws and keeps
							// startIndex 0.
							if (catSplit.length <= 1 && layoutArray.length > 1){
								startIndex = 1; 
							}					
						} catch (JSONException e) {
							e.printStackTrace();
						}					
					}
					
					// Joins the entries after the opened one, e.g.
					// "ProductCategory,ProductList,ProductDetail" gives
					// "ProductList,ProductDetail" with startIndex 0 and "ProductDetail" with
					// startIndex 1.
					String newFeatureList = "";
					int total 		= layoutArray.length;					
					for(int i=startIndex + 1;i<total;i++){
						if ( ! newFeatureList.equals("")){
							newFeatureList += ",";
						}
						newFeatureList += layoutArray[i];
					}
					
					// startIndex is 1 only when layout_code has more than one entry.
					if (layoutArray[startIndex].toLowerCase().equals("website")){
						// Check if open outside
						try {
							JSONObject param 					= new JSONObject(mMenu.parameter);
							// Only an "outside" value of 1 opens the browser and returns early; a
							// missing or other value falls through to the website activity.
							int is_outside = param.optInt("outside", 0); 						
							if (is_outside == 1){
								String url = param.optString("url");
								if (!url.startsWith("http")){
									url = "http://" + url;
								}
							    Intent i = new Intent(Intent.ACTION_VIEW);
							    i.setData(Uri.parse(url));
							    mContext.startActivity(i);
								return;
							} 
						}catch (JSONException e){	
							e.printStackTrace();
						}
					}
					
					// The target class comes from appending "Activity" to the chosen entry and
					// resolving it through ApplicationInstance.getClassPackage, e.g. "ProductList"
					// looks up "ProductListActivity"; the extras carry the remaining codes, the
					// tab name and the raw parameter.
					Intent i = new Intent().setClassName(v.getContext(), ApplicationInstance.getClassPackage(layoutArray[startIndex] + "Activity"));
			        i.putExtra("layout_code", newFeatureList);
			        i.putExtra("layout_name", mMenu.name);
			        i.putExtra("layout_param", mMenu.parameter);
			        mContext.startActivity(i);
				}	
			}			
		});
	}
}
