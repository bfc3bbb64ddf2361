/*
 * Shows the theme's more-menu entries in a grid and, on a tap, either fires an action intent or
 * opens another module screen. The adapter and the click handler both read
 * myApplication.themeManager.moreMenus by position at each call, so a cell and its tap always
 * refer to the same entry. onCreate sets the layout and reads layout_name, then calls
 * _outletObject only when the inherited forceStartSplashscreen flag is false; _outletObject must
 * run after setContentView because it looks up gridView in that layout. Taps on non-action entries
 * open the screen named by the first usable code of a comma-separated layout_code chain and pass
 * the remaining codes on, so that screen can continue the chain.
 */
package com.garronia.module.moremenu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.th.nister.libraryproject.BitmapHelper;

import com.garronia.app.R;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ThemeSpecTab;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreMenu01Activity extends AbstractActivity {
	
	private GridView mGridView;
	private MoreMenuAdapter mAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moremenu_01);
	
		// The launching intent must carry extras with a layout_name string; _outletObject later
		// uses it as the screen title.
		layout_name = getIntent().getExtras().getString("layout_name");
		
		if(forceStartSplashscreen == false)
			_outletObject();
	}
	
	@Override
	protected void _outletObject() {
		super._outletObject();
		
		setTitleApplication(layout_name);
		
		mGridView = (GridView)findViewById(R.id.gridView);
		mAdapter = new MoreMenuAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The position comes from the grid, so it is below getCount and indexes the same
				// list the adapter drew from.
				ThemeSpecTab more = myApplication.themeManager.moreMenus.get(position);
				
				if(more.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {
					// Action item: the parameter's "type" decides what to open with "value"
					try {
						JSONObject parameterObj = new JSONObject(more.parameter);
						// optString returns an empty string for a missing key, so a missing value
						// still reaches the chosen branch.
						String value = parameterObj.optString("value");
						// Each branch compares the type exactly, so an unknown or missing type
						// matches none and the tap does nothing.
						if(parameterObj.optString("type").equals("calling")) {
							try
							{
								String uri = "tel:" + value;
								// ACTION_CALL starts the call itself. Any exception thrown while
								// starting it is caught and reported with a toast instead of
								// ending the activity.
								Intent readMoreActivity = new Intent(Intent.ACTION_CALL,Uri.parse(uri));
					            startActivity(readMoreActivity);
							}
							catch (Exception e)
							{
								Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						} else if(parameterObj.optString("type").equals("dial")) {
							try
							{
								String uri = "tel:" + value;
								// ACTION_DIAL only opens the dialer with the number filled in;
								// failures are reported the same way as for calling.
								Intent readMoreActivity = new Intent(Intent.ACTION_DIAL,Uri.parse(uri));
					            startActivity(readMoreActivity);
							}
							catch (Exception e)
							{
								Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						} else if(parameterObj.optString("type").equals("email")) {
							// Uri.fromParts builds the mailto address from value, and the chooser
							// lets the user pick which mail app handles it.
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", value, null));
							startActivity(Intent.createChooser(emailIntent, "Send email..."));
						} else if(parameterObj.optString("type").equals("website")) {
							// The page opens inside the app's WebsiteActivity, with the entry's
							// name passed as its title.
							Intent readMoreActivity = new Intent(MoreMenu01Activity.this,WebsiteActivity.class);
							readMoreActivity.putExtra("website_url",value);
							readMoreActivity.putExtra("layout_name", more.name);
							startActivity(readMoreActivity);
						} else if(parameterObj.optString("type").equals("browser")) {
							String uri = value;
							if(!uri.startsWith("http"))
								uri = "http://" + uri;
							
							Intent readMoreActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
							startActivity(readMoreActivity);
						} else if(parameterObj.optString("type").equals("line")) {
							String uri = "http://line.me/ti/p/@%s";
							// value replaces the %s placeholder, so it lands right after the @ in
							// the profile URL.
							uri = String.format(uri, value);
							Intent readMoreActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(uri));
							startActivity(readMoreActivity);
						}
					} catch (JSONException e) {
						// A malformed parameter is only logged, and the tap then has no visible
						// effect.
						e.printStackTrace();
					}
				} else {
					String layout_code = more.layout_code;
					// split returns one element when there is no comma, so splitCodes[0] exists
					// for any non-empty chain.
					String[] splitCodes = layout_code.split(",");
					
					// With a productcategory or informationcategory chain and at most one
					// category, the first code is skipped and the second, if any, opens; e.g.
					// "ProductCategory,ProductList" with category "7" opens ProductList. A missing
					// "category" key leaves startIndex at 0.
					int startIndex = 0;
					if(more.layout_code.toLowerCase().contains("productcategory") || more.layout_code.toLowerCase().contains("informationcategory")) {
						if(more.parameter != null && ! more.parameter.equals("")) {
							try {
								JSONObject parameterObj = new JSONObject(more.parameter);
								String category = parameterObj.getString("category");
								String[] arrayCategories = category.split(",");
								if(arrayCategories.length <= 1 && splitCodes.length > 1)
									startIndex = 1;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					String nextLayoutCode = "";
					// With chain "A,B,C", startIndex 0 gives "B,C" and startIndex 1 gives "C"; a
					// single code gives an empty string.
					for(int i=startIndex+1;i<splitCodes.length;i++) {
						if(!nextLayoutCode.equals(""))
							nextLayoutCode += ",";
						nextLayoutCode += splitCodes[i];
					}
					
					// startIndex is 1 only when the chain holds a second code, so this index
					// stays in range.
					if(splitCodes[startIndex].toLowerCase().equals("website")) {
						try {
							JSONObject parameterObj = new JSONObject(more.parameter);
							// Only outside == 1 sends the url to an external viewer and returns.
							// Any other value, or a parse failure, falls through to start the
							// website screen normally.
							int outside = parameterObj.optInt("outside",0);
							if(outside == 1) {
								String url = parameterObj.optString("url");
								if(!url.startsWith("http"))
									url = "http://" + url;
								
								Intent readMoreActivity = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						        startActivity(readMoreActivity);
						        return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// The class name is built as the code plus "Activity", e.g. code "ProductList"
					// asks getClassPackage for "ProductListActivity".
					Intent gotoLayoutCodeActivity = new Intent().setClassName(MoreMenu01Activity.this, ApplicationInstance.getClassPackage(splitCodes[startIndex] + "Activity"));
					gotoLayoutCodeActivity.putExtra("layout_code", nextLayoutCode);
					gotoLayoutCodeActivity.putExtra("layout_name", more.name);
					// The raw parameter JSON is passed on unchanged so the next screen can read
					// its own keys from it.
					gotoLayoutCodeActivity.putExtra("layout_param", more.parameter);
					startActivity(gotoLayoutCodeActivity);
				}
			}
		});
		
		
	}

	/**
	 * Both logout hooks only defer to the superclass.
	 */
	@Override
	public void logoutAction(View view) {
		super.logoutAction(view);
	}
	
	@Override
	protected void logoutSuccess() {
		super.logoutSuccess();
	}
	
	/**
	 * Keeps no copy of the menu list; every method reads moreMenus again, so changes to that list
	 * appear on the next redraw.
	 */
	private class MoreMenuAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public MoreMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// A null list yields zero cells instead of failing.
			return myApplication.themeManager.moreMenus == null?0:myApplication.themeManager.moreMenus.size();
		}

		@Override
		public ThemeSpecTab getItem(int position) {
			return myApplication.themeManager.moreMenus.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click handler relies on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view = convertView;
			ViewHolder viewHolder = null;
			// A new cell is inflated only when no recycled view is offered; otherwise the holder
			// stored in its tag is reused.
			if(view == null) {
				view = mInflater.inflate(R.layout.cell_moremenu_01, parent, false);
				
				viewHolder = new ViewHolder();
				viewHolder.lblItem = (TextView)view.findViewById(R.id.lblItem);
				viewHolder.imgItem = (ImageView)view.findViewById(R.id.imgItem);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			
			view.setTag(viewHolder);
			
			ThemeSpecTab more = myApplication.themeManager.moreMenus.get(position);
			
			viewHolder.lblItem.setText(more.name);
			viewHolder.lblItem.setTextColor(myApplication.contentDetailColor);
			
			// The icon bitmap is read from disk on every bind, from the file named by icon_image
			// inside themeDir.
			viewHolder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + File.separator + more.icon_image));

			return view;
		}
		
		private class ViewHolder {
			public TextView lblItem;
			public ImageView imgItem;
		}
		
	}
	
}
