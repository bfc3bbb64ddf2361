/*
 * Shows one information item: its name, an image gallery in a swipeable pager with a circle
 * indicator, and its detail text, either as styled HTML in a web view or as plain text depending
 * on HTML_TEXT_SUPPORTED. onCreate binds the views through _outletObject, then takes the item from
 * the intent. A parcelled item is rendered at once by updateData. A numeric ID instead keeps the
 * content scroll view hidden until getInformationInfo's callback stores the fetched item and calls
 * updateData. On back, closeAction reads mInformationID to choose between finishing and restarting
 * the app from the splash screen.
 */
package com.garronia.module.information_feed;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.fragment.adapter.GalleryImageFragmentAdapter;
import com.garronia.model.Information;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationDetail01Activity extends AbstractFragmentActivity {

	PageIndicator mIndicator;
	ViewPager mPager;

	private GalleryImageFragmentAdapter mAdapter;

	private ScrollView mScrollView;
	private TextView mLabelName;
	private TextView mLabelDescription;
	private ContentWebView mWebView;

	private Information mInformation;

	Point p1 = new Point(); // Finger touch down coordinate
	Point p2 = new Point(); // Finger touch up coordinate

	/**
	 * Stays 0 when the item arrives as a parcel; it is set only from "layout_param" or "ref_id",
	 * and closeAction treats non-zero as opened directly by ID.
	 */
	private int mInformationID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_detail);
		setTitleApplication("Detail");

		if (forceStartSplashscreen == false) {
			// Views must be bound before any branch below, since updateData and the ID branches
			// touch mScrollView and the pager.
			_outletObject();

			Bundle data = this.getIntent().getExtras();

			if (data != null) {
				if (data.containsKey("information")) {
					mInformation = data.getParcelable("information");
					updateData();
				} else if (data.containsKey("layout_param")) {
					setTitleApplication(data.getString("layout_name"));

					try {
						JSONObject json_object = new JSONObject(data
								.getString("layout_param"));
						// "item" holds a dash-separated value whose second part is the ID, e.g.
						// "a-42" splits into ["a", "42"] and gives ID 42; without a dash nothing
						// is fetched.
						String[] params = json_object.getString("item").split("-");
						if (params.length > 1) {
							mInformationID = Integer.parseInt(params[1]);
							// Hidden until the fetch callback runs updateData, which makes it
							// visible again.
							mScrollView.setVisibility(View.GONE);
							getInformationInfo();
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (data.containsKey("ref_id")) {
					// getInt returns 0 when the key holds no int, which closeAction treats as not
					// opened by ID.
					mInformationID = data.getInt("ref_id", 0);
					mScrollView.setVisibility(View.GONE);
					getInformationInfo();
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			// Runs before super.onDestroy so the gallery adapter's cache is released with the
			// activity.
			mAdapter.clearCache();
		}

		super.onDestroy();
	}

	/**
	 * Connect UI
	 */
	@Override
	protected void _outletObject() {
		super._outletObject();
		mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		// setLayerType exists only from API 11.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		}

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the parent from intercepting the gesture so horizontal swipes reach the
				// pager; returning false still lets the pager handle the event itself.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					p1 = new Point((int) event.getX(), (int) event.getY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					p2 = new Point((int) event.getX(), (int) event.getY());
				}
				return false;
			}
		});

		mLabelName = (TextView) findViewById(R.id.lblName);
		mLabelDescription = (TextView) findViewById(R.id.lblDescription);
		mScrollView = (ScrollView) findViewById(R.id.scrollView);
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the scroll view hands interception back to the pager's parent,
				// undoing the block set while swiping the gallery.
				findViewById(R.id.pager).getParent()
						.requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});

		mLabelName.setTextColor(myApplication.contentTopicColor);
		mLabelDescription.setTextColor(myApplication.contentDetailColor);
		// Exactly one of the two detail views is shown, and updateData writes into the same one
		// under the same flag.
		if (myApplication.HTML_TEXT_SUPPORTED) {
			mWebView.setVisibility(View.VISIBLE);
			mLabelDescription.setVisibility(View.GONE);
		} else {
			mWebView.setVisibility(View.GONE);
			mLabelDescription.setVisibility(View.VISIBLE);
		}
	}

	public void closeAction(View aView) {
		if (mInformationID != 0) {

			// check running in TOP (main) or Not
			ActivityManager am = (ActivityManager) this
					.getSystemService(ACTIVITY_SERVICE);
			// Index 0 is the task in front, holding this activity; a count of 1 means nothing lies
			// beneath it to return to.
			List<RunningTaskInfo> taskInfo = am.getRunningTasks(10);
			if (taskInfo.get(0).numActivities == 1) {
				// Opens the splash screen in a fresh task instead of finishing onto an empty back
				// stack.
				Intent mainIntent = new Intent(this, SplashActivity.class);
				// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get NEW_TASK
				// and CLEAR_TOP alone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mainIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					mainIntent
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				startActivity(mainIntent);
			} else {
				finish();
			}
		} else {
			finish();
		}

	}

	@Override
	public void onBackPressed() {
		// Back takes the same path as the close button.
		closeAction(null);
	}

	private void updateData() {
		if (mInformation != null) {
			mScrollView.setVisibility(View.VISIBLE);
			if (mInformation != null) {
				if (mInformation.galleries != null) {
					// Without galleries the pager gets no adapter, though the indicator is still
					// bound to it below.
					mAdapter = new GalleryImageFragmentAdapter(
							getSupportFragmentManager(), this,
							mInformation.galleries);

					mPager.setAdapter(mAdapter);
				}
			}

			mLabelName.setText(mInformation.name);
			if (myApplication.HTML_TEXT_SUPPORTED) {

				WebSettings settings = mWebView.getSettings();
				DisplayMetrics mDisplayMetrics = getResources()
						.getDisplayMetrics();
				Display display = getWindowManager().getDefaultDisplay();
				int mScreenWidth = 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					display.getSize(size);
					mScreenWidth = size.x;
				} else {
					mScreenWidth = display.getWidth();
				}

				// Scales a base size of 14 by screen width in dp against 320, then by the user's
				// font scale (scaledDensity / density). Example: 1080 px wide, density 3.0,
				// scaledDensity 3.0: 1080 / 3 = 360, / 320 = 1.125, × 14 = 15.75, × 1 = 15.75,
				// rounded up to 16.
				settings.setDefaultFontSize((int) Math.ceil(mScreenWidth
						/ mDisplayMetrics.density / 320 * 14
						* (mDisplayMetrics.scaledDensity / mDisplayMetrics.density)));

				Log.i("TAG", "DENSITY DPI: " + mDisplayMetrics.densityDpi
						+ ", DENSITY: " + mDisplayMetrics.density + ", WIDTH: "
						+ mScreenWidth + ", SCALE DENSITY: "
						+ mDisplayMetrics.scaledDensity + ", X: "
						+ mDisplayMetrics.xdpi);
				// Wraps the detail in a page that declares font faces from asset files and colours
				// the body with the theme's content detail colour after a '#'; the detail goes
				// into the body as raw HTML.
				String htmlText = "<html> <head> <style ='text/css'> "
						+ "@font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); } "
						+ "@font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); } "
						+ "@font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); } "
						+ "@font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); } "
						+ "body {background: white; margin: 0px; font-family: ThaiSansNeue; color: #"
						+ myApplication.themeManager.spec.content_detail_color
						+ ";} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head>"
						+ "<body>"
						+ mInformation.detail
						+ "</body></html>" ;
				// The asset base URL lets the relative url(...) font paths resolve to files in the
				// app's assets folder.
				mWebView.loadDataWithBaseURL("file:///android_asset/",
						htmlText, "text/html", "utf-8", null);
			} else {
				mLabelDescription.setText(mInformation.detail);
			}

			mIndicator.setViewPager(mPager);
		}
	}

	public void refresh(View aView) {
		// Fetches only while no item is loaded, e.g. after a failed request; a shown item is not
		// reloaded.
		if (mInformation == null)
			getInformationInfo();
	}

	private void getInformationInfo() {
		// The callback sends SHOP_CLOSE_CODE errors to errorShopClose and other errors to
		// serverFailedState, or stores the item and renders it.
		Information.getByID(this, mInformationID,
				new Information.OnResponseGetInfoListener() {
					@Override
					public void onGetListener(Information aInformation,
							ServerResponse aError) {
						if (aError != null) {
							if (aError.code
									.equals(myApplication.SHOP_CLOSE_CODE)) {
								errorShopClose(aError.detail);
							} else {
								serverFailedState(aError.detail);
							}
						} else {
							mInformation = aInformation;
							updateData();
						}
					}
				});
	}
}
