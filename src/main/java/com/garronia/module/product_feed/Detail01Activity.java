/*
 * Shows one product's detail screen with a swipeable image gallery, name, promotional and
 * struck-through normal price, description, and contact or add-to-cart buttons. The product
 * arrives either whole in the "product" extra or as an id in "ref_id" that getProductInfo fetches.
 * Both paths end in updateData, which fills the views that _outletObject looked up, so
 * _outletObject must run first. Flags on myApplication.shop decide which buttons and whether the
 * cart view appear. When the app state is missing, the screen restarts at SplashActivity, and
 * closing a screen opened by id that is alone in its task also returns to the splash.
 */
package com.garronia.module.product_feed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.fragment.adapter.GalleryImageFragmentAdapter;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.Product;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.CartView;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

public class Detail01Activity extends AbstractFragmentActivity {

	private GalleryImageFragmentAdapter mAdapter;

	private TextView mLabelName, mLabelPrice, mLabelNormalprice, mLabelDescription;

	private ContentWebView mWebView;
	private Product mProduct;
	private View mViewNotification;
	private TextView mLabelNotiMessage;
	private View mPriceLayout;
	private CartView cartView;
	private ScrollView mScrollView;
	/**
	 * Nonzero only when the product was requested by id; closeAction uses it to tell the two
	 * launch paths apart. A missing ref_id also leaves 0.
	 */
	private int mProductID;

	PageIndicator mIndicator;
	ViewPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);

		// When the base class is already sending the user back to the splash screen, no views are
		// set up.
		if (forceStartSplashscreen)
			return;

		setTitleApplication("Detail");
		_outletObject();
		// _outletObject has already started the splash restart in this case; returning here keeps
		// updateData and the cart check below from reading the missing shop.
		if (myApplication.shop == null || myApplication.themeManager == null || myApplication.themeManager.spec == null)
			return;

		Bundle data = getIntent().getExtras();
		if (data != null) {
			if (data.containsKey("product")) {
				mProduct = data.getParcelable("product");

				if (mProduct != null) {
					RadioOnline radioOnline = new RadioOnline();
					radioOnline.image = mProduct.image;
					radioOnline.name = mProduct.name;

					// Attaches the product's image and name to the web view as a RadioOnline tag.
					mWebView.setTag(radioOnline);
				}

				updateData();
			} else {
				mProductID = data.getInt("ref_id", 0);
				// The content stays hidden until the fetched product reaches updateData, which
				// shows it again.
				mScrollView.setVisibility(View.GONE);

				getProductInfo();
			}
		}

		// The floating cart view is only created when the cart is enabled, so cartView stays null
		// otherwise and onResume checks for that.
		if (myApplication.shop.enable_cart == 1) {
			cartView = new CartView(this);
			ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
			viewGroup.addView(cartView);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (forceStartSplashscreen)
			return;

		if (cartView != null)
			cartView.updateView();
	}

	@Override
	public void onDestroy() {
		// The adapter exists only if the product had a gallery list; its cache is cleared before
		// the activity is torn down.
		if (mAdapter != null)
			mAdapter.clearCache();

		super.onDestroy();
	}

	@SuppressLint("NewApi")
	@Override
	protected void _outletObject() {
		super._outletObject();

		mPager = (ViewPager) findViewById(R.id.pager);
		mViewNotification = findViewById(R.id.viewNotification);
		mLabelNotiMessage = (TextView) findViewById(R.id.lblNotiMessage);

		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
		// A fully transparent background lets the layout behind the HTML show through.
		mWebView.setBackgroundColor(0x00000000);

		if (mProduct != null) {
			RadioOnline radioOnline = new RadioOnline();
			radioOnline.image = mProduct.image;
			radioOnline.name = mProduct.name;

			mWebView.setTag(radioOnline);
		}

		// Layer types exist from API 11, so older devices skip this call.
		if (Build.VERSION.SDK_INT >= 11) {
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		}

		// The pager stops its ancestors, including the scroll view, from intercepting touches so
		// horizontal swipes change the gallery page; returning false still lets the pager handle
		// each event itself.
		mPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Disallow intercept touch event
				v.getParent().requestDisallowInterceptTouchEvent(true);

				// Condition check touch event
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// From point
					p1 = new Point((int) event.getX(), (int) event.getY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// End point
					p2 = new Point((int) event.getX(), (int) event.getY());
				}

				return false;
			}
		});

		mPriceLayout = findViewById(R.id.priceLayout);

		mLabelName = (TextView) findViewById(R.id.lblName);
		mLabelPrice = (TextView) findViewById(R.id.lblPrice);
		mLabelNormalprice = (TextView) findViewById(R.id.lblNormalPrice);
		mLabelDescription = (TextView) findViewById(R.id.lblDescription);
		TextView mLabelHeadDescription = (TextView) findViewById(R.id.lblHeadDescription);

		mScrollView = (ScrollView) findViewById(R.id.scrollView);

		Button mBtnContact = (Button) findViewById(R.id.btnContact);
		Button mBtnContact2 = (Button) findViewById(R.id.btnContact2);

		// Any touch that reaches the scroll view undoes the pager's request, so vertical scrolling
		// works again.
		mScrollView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {

				// Let the pager's parent intercept touch events again
				findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);

				return false;
			}
		});

		mLabelName.setTextColor(myApplication.contentTopicColor);
		mLabelPrice.setTextColor(myApplication.contentDetailColor);
		mLabelDescription.setTextColor(myApplication.contentDetailColor);
		mLabelHeadDescription.setTextColor(myApplication.contentTopicColor);

		// The splash restart is started and this method stops there. The shop fields read below
		// still need shop to be non-null.
		if (myApplication.shop == null || myApplication.themeManager == null || myApplication.themeManager.spec == null) {
			Intent i = new Intent(this, SplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			return;
		}

		// A contact_show of 0 hides the first contact button; any other value shows it and puts
		// the shop's label on both contact buttons.
		if (myApplication.shop.contact_show == 0) {
			mBtnContact.setVisibility(View.GONE);
		} else {
			mBtnContact.setVisibility(View.VISIBLE);

			// Label of button
			mBtnContact.setText(myApplication.shop.contact_label);
			mBtnContact2.setText(myApplication.shop.contact_label);
		}

		// The description goes either into the web view as HTML or into the plain label, never
		// both.
		if (myApplication.HTML_TEXT_SUPPORTED) {
			mWebView.setVisibility(View.VISIBLE);
			mLabelDescription.setVisibility(View.GONE);
		} else {
			mWebView.setVisibility(View.GONE);
			mLabelDescription.setVisibility(View.VISIBLE);
		}
	}

	public void closeAction(View v) {
		// A screen opened with a full product always just finishes; one opened by id first checks
		// whether it is alone in its task.
		if (mProductID != 0) {
			// This activity is the only one left in the task
			ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// getRunningTasks lists the most recent task first, so this checks whether the current
			// task holds only this activity. If it does, the splash is started with a cleared task
			// instead of finishing and leaving the app.
			boolean isMainActivity = am.getRunningTasks(10).get(0).numActivities == 1;

			// Create intent
			if (isMainActivity) {
				Intent mainIntent = new Intent(this, SplashActivity.class);

				// FLAG_ACTIVITY_CLEAR_TASK exists from API 11, so older devices get only NEW_TASK
				// and CLEAR_TOP.
				if (Build.VERSION.SDK_INT >= 11) {
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				} else {
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
		// Back follows the same rules as the close button.
		closeAction(null);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void updateData() {
		// Both launch paths can arrive here with null: a parcel without a product, or a fetch that
		// returned none.
		if (mProduct == null)
			return;

		// Show data layout
		mScrollView.setVisibility(View.VISIBLE);

		if (mProduct != null) {
			if (mProduct.galleries != null) {
				// The gallery adapter is created and set on the pager only when the product has a
				// gallery list.
				mAdapter = new GalleryImageFragmentAdapter(getSupportFragmentManager(), this, mProduct.galleries);

				mPager.setAdapter(mAdapter);
			}
		}

		// Name Product
		mLabelName.setText(mProduct.name);

		// A value of 0 shows "Price: -" and hides the normal price. A price that is not a number
		// leaves the labels unset; the price layout is hidden below.
		try {
			// For a promotion of "1500" with a price of "2000", the labels read "Price: " plus
			// currency and "1,500", then "(" plus currency and "2,000)". The ###,###,### pattern
			// groups thousands and shows no fraction digits.
			if (Double.parseDouble(mProduct.price_promotion) == 0) {
				mLabelPrice.setText(String.format("%s: -", getString(R.string.price)));
				// INVISIBLE, not GONE, keeps the normal price's space in the layout.
				mLabelNormalprice.setVisibility(View.INVISIBLE);
			} else {
				// Format currency
				NumberFormat formatter = new DecimalFormat("###,###,###");

				// Label Price
				mLabelPrice.setText(String.format("%s: %s%s", getString(R.string.price), myApplication.shop.currency,
						formatter.format(Double.parseDouble(mProduct.price_promotion))));
				// The comparison is on the raw strings, so "1500" and "1500.0" count as different
				// and the normal price stays visible.
				if (mProduct.price_promotion.equals(mProduct.price)) {
					mLabelNormalprice.setVisibility(View.INVISIBLE);
				}

				// Label normal price
				mLabelNormalprice.setText(String.format("(%s%s)", myApplication.shop.currency,
						formatter.format(Double.parseDouble(mProduct.price))));
				mLabelNormalprice.setPaintFlags(mLabelNormalprice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		// Support html text
		if (myApplication.HTML_TEXT_SUPPORTED) {
			WebSettings settings = mWebView.getSettings();

			DisplayMetrics metrics = getResources().getDisplayMetrics();

			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int width = size.x;

			// Multiplies 14 by the screen width in dp over 320 and by scaledDensity over density,
			// then rounds up. For example, 1080 pixels at density 3.0 and scaledDensity 3.0 gives
			// 360 / 320 * 14 * 1 = 15.75, so the size is 16.
			settings.setDefaultFontSize((int) Math.ceil((width / metrics.density) / 320 * 14 * (metrics.scaledDensity / metrics.density)));

			// logger test
			Log.i("TAG", "DENSITY DPI: " + metrics.densityDpi + ", DENSITY: " + metrics.density + ", WIDTH: " + width + ", SCALE DENSITY: " + metrics.scaledDensity + ", X: " + metrics.xdpi);

			// Format content with css
			String s = "<html> <head> <style ='text/css'> @font-face { font-family: 'ThaiSansNeue'; font-weight: normal; font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); } @font-face { font-family: 'ThaiSansNeue'; font-weight: bold; font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); } @font-face { font-family: 'ThaiSansNeue'; font-weight: bold; font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); } @font-face { font-family: 'ThaiSansNeue'; font-weight: normal; font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); } body {background: white; margin: 0px; font-family: 'ThaiSansNeue'; color: #" + myApplication.themeManager.spec.content_detail_color + ";} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" + mProduct.detail + "</body></html>";
			Log.i("TAG", "DETAIL: " + s);
			mWebView.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "utf-8", null);
		} else {
			mLabelDescription.setText(mProduct.detail);
		}

		// Indicator on gallery page
		mIndicator.setViewPager(mPager);

		boolean hiddenPriceLayout = false;
		// A null or unparseable price_promotion hides the price layout.
		if (mProduct.price_promotion == null) {
			hiddenPriceLayout = true;
		} else {
			try {
				// Negative values hide the layout too, while the labelling above treats only
				// exactly 0 specially.
				if (Double.parseDouble(mProduct.price_promotion) <= 0) {
					hiddenPriceLayout = true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();

				hiddenPriceLayout = true;
			}
		}

		if (hiddenPriceLayout) {
			mPriceLayout.setVisibility(View.GONE);
		} else {
			mPriceLayout.setVisibility(View.VISIBLE);
		}

		// The two shop flags pick one of three button containers, or none. Both enabled shows the
		// combined row, and each flag alone shows its own row.
		if (myApplication.shop.enable_cart == 1 && myApplication.shop.contact_show == 1) {
			findViewById(R.id.viewBothButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewContactButton).setVisibility(View.GONE);
			findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
		} else if (myApplication.shop.enable_cart == 1) {
			findViewById(R.id.viewAddToCartButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewContactButton).setVisibility(View.GONE);
			findViewById(R.id.viewBothButton).setVisibility(View.GONE);
		} else if (myApplication.shop.contact_show == 1) {
			findViewById(R.id.viewContactButton).setVisibility(View.VISIBLE);
			findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
			findViewById(R.id.viewBothButton).setVisibility(View.GONE);
		} else {
			findViewById(R.id.viewContactButton).setVisibility(View.GONE);
			findViewById(R.id.viewAddToCartButton).setVisibility(View.GONE);
			findViewById(R.id.viewBothButton).setVisibility(View.GONE);
		}
	}

	/**
	 * The last touch-down and touch-up points on the pager, in the pager's own coordinates,
	 * written by its touch listener.
	 */
	Point p1 = new Point();
	Point p2 = new Point();

	public void addToCart(View view) {

		// Play sound click button
		MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.click_sound);
		mp.start();

		// Animation
		mLabelNotiMessage.setText(String.format("%s %s", mProduct.name, getString(R.string.product_was_add_to_cart)));

		// The notification shows for 4000 ms and the cart shakes for 2000 ms, both timed through
		// Handlers on the main thread.
		mViewNotification.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Hide notification
				mViewNotification.setVisibility(View.GONE);
			}
		}, 4000);

		Animation shakeAnimator = AnimationUtils.loadAnimation(this, R.animator.shake);
		cartView.startAnimation(shakeAnimator);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				cartView.clearAnimation();
			}
		}, 2000);

		// The server call runs alongside the animations. On success, the returned cart, items and
		// shipping choices replace the app-wide static copies and the badge shows the new total
		// quantity.
		Cart.addToCart(this, 0, mProduct.id, -1, new Cart.OnCartResponseListener() {
			@Override
			public void onEventListener(Cart cart, List<CartItem> items, List<ShippingMethod> shippings, ServerResponse error) {
				if (error == null) {

					MyApplication.cart = cart;
					MyApplication.cartItems = items;
					MyApplication.shippingChoices = shippings;

					if (MyApplication.cart != null) {
						cartView.updateBadge(MyApplication.cart.total_quantity);
					}

				} else {
					// The shop-closed code gets its own handler; any other error goes to the
					// generic server failure state.
					if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					} else {
						serverFailedState(error.detail);
					}
				}
			}
		});
	}

	public void contactSales(View view) {

		// Null and empty strings both count as a missing channel.
		boolean emailExit = true;
		boolean phoneExit = true;

		if (myApplication.shop.email == null || myApplication.shop.email.equals("")) {
			emailExit = false;
		}

		if (myApplication.shop.telephone == null || myApplication.shop.telephone.equals("")) {
			phoneExit = false;
		}

		if (emailExit == false && phoneExit == false) {
			// No contact info, show error message dialog
			new AlertDialog.Builder(this).setTitle(R.string.contact_sales_cannot).setMessage(getString(R.string.try_again_please)).setPositiveButton(R.string.ok, null).show();
		} else {
			// The dialog shows the product code so it can be quoted, and offers one button per
			// available channel plus cancel.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.contact_sales).setMessage("Please remember product code: " + mProduct.code + " for contact sales");

			// With both channels, calling is the positive button and email the neutral one.
			if (emailExit == true && phoneExit == true) {
				alert.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						phoneCall(null);
					}
				});

				alert.setNeutralButton(R.string.send_email, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendMail(null);
					}
				});

				alert.setNegativeButton(R.string.cancel, null);
			} else if (emailExit && phoneExit == false) {
				alert.setPositiveButton(R.string.send_email, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendMail(null);
					}
				});

				alert.setNegativeButton(R.string.cancel, null);
			} else if (emailExit == false && phoneExit) {
				alert.setPositiveButton(R.string.phone_call, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						phoneCall(null);
					}
				});

				alert.setNegativeButton(R.string.cancel, null);
			}

			alert.show();
		}
	}

	public void phoneCall(View view) {
		try {
			String uri = "tel:" + myApplication.shop.telephone;
			// ACTION_CALL dials directly; any exception from starting it, such as no app handling
			// the call, ends in a toast instead of a crash.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
			startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.error_device_not_supported_call), Toast.LENGTH_LONG).show();
		}

	}

	public void sendMail(View view) {
		// Send mail
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", myApplication.shop.email, null));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Product Code: " + mProduct.code);
		emailIntent.putExtra(Intent.EXTRA_TEXT, "Give me more information about product " + mProduct.name);
		startActivity(Intent.createChooser(emailIntent, "Send email..."));
	}

	// Event tab refresh
	public void refresh(View view) {
		// Start calling api if data has not been loaded yet
		if (mProduct == null)
			getProductInfo();
	}

	private void getProductInfo() {
		// Fetches by mProductID; on success the product goes through the same tag and updateData
		// steps as the extras path in onCreate.
		Product.getByID(Detail01Activity.this, mProductID, new Product.OnResponseGetInfoListener() {
			public void onGetListener(Product product, ServerResponse error) {
				if (error == null) {
					// A null product without an error leaves the content hidden, and refresh can
					// retry the fetch.
					mProduct = product;

					if (mProduct != null) {
						RadioOnline radioOnline = new RadioOnline();
						radioOnline.image = mProduct.image;
						radioOnline.name = mProduct.name;

						mWebView.setTag(radioOnline);
					}

					updateData();
				} else {
					if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(error.detail);
					} else {
						serverFailedState(error.detail);
					}
				}
			}
		});
	}
}
