/*
 * Shows the theme's more-menu entries as a list and turns a tap on an entry into navigation. The
 * adapter reads the list shared at myApplication.themeManager.moreMenus for both drawing rows and
 * handling taps, so that list must be loaded before _outletObject runs. A tap either performs a
 * contact action parsed from the entry's JSON parameter, or walks the comma-separated layout_code
 * chain. In that case, the chosen element picks the Activity to start, and the elements after it
 * are passed on as that Activity's own layout_code, together with the entry's name and parameter.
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
import android.widget.ImageView;
import android.widget.ListView;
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

public class MoreMenu03Activity extends AbstractActivity {
	private MoreMenuAdapter mAdapter;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moremenu_03);

		Bundle bundle = getIntent().getExtras();
		// layout_name is an inherited field that _outletObject uses as the screen title, so it has
		// to be set before that call.
		layout_name = bundle.getString("layout_name");

		// The list, adapter and click handling are built only when the inherited
		// forceStartSplashscreen flag is false; otherwise this screen stays empty.
		if (!forceStartSplashscreen) {
			_outletObject();
		}
	}

	@Override
	protected void _outletObject() {
		super._outletObject();

		setTitleApplication(layout_name);

		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new MoreMenuAdapter(this);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

				// getItem reads the same shared moreMenus list the rows were drawn from, so the
				// tapped position maps to the entry shown.
				ThemeSpecTab more = mAdapter.getItem(position);

				// feature 29: contact action described by the item's JSON parameter
				if (more.feature == ThemeSpecTab.FEATURE_CLICK_TO_ACTION) {

					try {
						// If the parameter is not valid JSON, the catch below only logs a stack
						// trace and the tap does nothing; an unrecognised type also does nothing.
						JSONObject json = new JSONObject(more.parameter);
						String value = json.optString("value");

						if (json.optString("type").equals("calling")) {

							try {

								// Any launch failure here, such as a missing permission or no
								// handler, is caught and shown as a long toast instead of
								// crashing.
								String uri = "tel:" + value;
								Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}
						} else if (json.optString("type").equals("dial")) {

							try {

								String uri = "tel:" + value;
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
								startActivity(intent);
							} catch (Exception e) {
								Toast.makeText(view.getContext(), "This device doesn't support call phone feature", Toast.LENGTH_LONG).show();
							}

						} else if (json.optString("type").equals("email")) {
							Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", value, null));
							startActivity(Intent.createChooser(emailIntent, "Send email..."));

						} else if (json.optString("type").equals("website")) {
							Intent i = new Intent(MoreMenu03Activity.this, WebsiteActivity.class);
							i.putExtra("website_url", value);
							i.putExtra("layout_name", more.name);
							startActivity(i);
						} else if (json.optString("type").equals("browser")) {

							String url = value;
							if (!url.startsWith("http")) {
								url = "http://" + url;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						} else if (json.optString("type").equals("line")) {

							// The value is placed after the "@" in a fixed profile URL and opened
							// with ACTION_VIEW.
							String url = String.format("http://line.me/ti/p/@%s", value);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {

					String layout_code = more.layout_code;
					String[] ary = layout_code.split(",");

					int startIndex = 0;

					// a category layout with a single category skips straight to the next layout
					if (more.layout_code.toLowerCase().contains("productcategory") || more.layout_code.toLowerCase().contains("informationcategory")) {

						if (more.parameter != null && !more.parameter.equals("")) {
							try {
								JSONObject param = new JSONObject(more.parameter);
								String categoryCode = param.getString("category");
								String[] categorys = categoryCode.split(",");
								// Example: layout_code "ProductCategory,ProductList,ProductDetail"
								// with {"category":"A"} gives startIndex 1, so ProductList is
								// launched with layout_code "ProductDetail". With "A,B",
								// startIndex stays 0, and ProductCategory is launched with
								// "ProductList,ProductDetail". A missing key or bad JSON also
								// leaves startIndex at 0.
								if (categorys.length <= 1 && ary.length > 1) {
									startIndex = 1;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					String layoutCode = "";
					// Joins the elements after the launched one back into a comma list; a
					// one-element chain yields an empty string.
					for (int i = startIndex + 1, j = ary.length; i < j; i++) {

						if (!layoutCode.equals("")) {
							layoutCode += ",";
						}
						layoutCode += ary[i];
					}

					// startIndex is 1 only when the chain has a second element, so ary[startIndex]
					// is in range.
					if (ary[startIndex].toLowerCase().equals("website")) {

						try {
							JSONObject json = new JSONObject(more.parameter);

							// Only outside == 1 opens the url in an external viewer and returns
							// early; any other value, or a JSON error, falls through to the class
							// launch below.
							int check = json.optInt("outside", 0);
							if (check == 1) {
								String url = json.optString("url");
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

					// getClassPackage turns the chain element plus "Activity" into the class name
					// passed to setClassName, so the element's spelling must match that class.
					Intent i = new Intent().setClassName(MoreMenu03Activity.this, ApplicationInstance.getClassPackage(ary[startIndex] + "Activity"));
					i.putExtra("layout_code", layoutCode);
					i.putExtra("layout_name", more.name);
					i.putExtra("layout_param", more.parameter);

					startActivity(i);
				}

			}
		});

	}

	@Override
	public void logoutAction(View view) {
		super.logoutAction(view);
	}

	@Override
	protected void logoutSuccess() {
		super.logoutSuccess();
	}

	private class MoreMenuAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MoreMenuAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// A null list is shown as an empty menu rather than failing.
			return (myApplication.themeManager.moreMenus == null) ? 0 : myApplication.themeManager.moreMenus.size();
		}

		public ThemeSpecTab getItem(int position) {
			return myApplication.themeManager.moreMenus.get(position);
		}

		public long getItemId(int position) {
			// Row ids are not used; every row reports 0.
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			View view = convertView;
			if (view == null) {

				view = mInflater.inflate(R.layout.cell_moremenu_03, parent, false);

				holder = new ViewHolder();
				holder.lblItem = (TextView) view.findViewById(R.id.lblItem);
				holder.imgItem = (ImageView) view.findViewById(R.id.imgItem);

			} else {
				// A recycled row carries its holder as its tag, set on first inflation, so the
				// findViewById lookups run once per row view.
				holder = (ViewHolder) view.getTag();
			}
			view.setTag(holder);

			ThemeSpecTab more = myApplication.themeManager.moreMenus.get(position);

			holder.lblItem.setText(more.name);
			holder.lblItem.setTextColor(myApplication.contentDetailColor);

			// The icon is decoded from the theme directory on every bind, using the entry's
			// icon_image file name relative to themeDir.
			holder.imgItem.setImageBitmap(BitmapHelper.getBitmapFromFile(myApplication.themeDir + File.separator + more.icon_image));

			return view;
		}

		private class ViewHolder {
			public TextView lblItem;
			public ImageView imgItem;
		}

	}

}
