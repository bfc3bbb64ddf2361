/*
 * Shows one coupon and lets the user receive it, redeem it, or save its picture. The coupon comes
 * either as a parcelable in the launching intent, which is drawn at once, or as a ref_id that is
 * fetched from the server before drawing. Two flags, isMyCoupon and isHistory, choose the state. A
 * browse coupon is received by a tap or a QR scan, an owned coupon is redeemed by scanning a code,
 * and a used coupon only shows its used date. Each path that sets mCoupon ends in _updateUI, which
 * redraws the views from mCoupon and the flags.
 */
package com.garronia.module.coupon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Coupon;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Coupon Detail Screen
 * มี 2 Intent ที่จะเข้ามา
 * 	1. เอาข้อมูลจาก list มาตรงๆ สำหรับ myCoupon และ couponLIst
 *	2. ได้ ref_id มาจาก Notification Push
 */
public class CouponDetailActivity extends AbstractActivity {
	private ScrollView mScrollView; 
	private ProgressBar mProgressBar;
	private ContentWebView mWebView;

	private NetworkImageView mImgItem;			// รูป
	private TextView mLblName;						// ชื่อ
	private TextView mLblDetail;					// รายละเอียด
	private TextView mLblLimited;					// จำนวนที่แจกทั้งหมด
	private TextView mLblGot;							// จำนวนที่แลกแล้ว
	private TextView mLblAvailable;				// จำนวนที่ยังเหลือ (Limited - Got)
	private TextView mLblFieldDate;				// Date Field Title
	private TextView mLblValueDate;				// Date Field Value
	private ImageView mImgOneTimeStatus;	// การใช้ Coupon หนเดียว
	private Button mBtnUseCoupon;						// ใช้ Coupon
	private View      mResultContainer;				// ขึ้นผลลัพธ์เมื่อ Use Coupon เสร็จ

	/**
	 * Non-zero only when the screen was opened with a ref_id; closeAction uses this to tell the
	 * notification path from the list path.
	 */
	private int mCouponID;								// ID ของ Coupon
	private Coupon mCoupon;								// Data
	
	/**
	 * Both flags false means a browsable coupon not yet received; useCoupon turns isMyCoupon off
	 * and isHistory on after a successful redeem.
	 */
	private boolean isMyCoupon         = false;			// Coupon ของฉัน
	private boolean isHistory          = false;			// Coupon ที่ใช้แล้ว

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_coupon_detail);
		
		//////////// Adding Title Navigation //////////
    	setTitleApplication("Coupon Detail");
		//////////////////////////////////////////////
		
		///// Application มีความจำเป็นต้องออกไปไล่ Data ใหม่ /////
    	if(!forceStartSplashscreen){
    		// Views are bound first because both branches below use mWebView or mScrollView; the
    		// whole block is skipped when the base class has set forceStartSplashscreen.
    		_outletObject();		

			Bundle data = getIntent().getExtras();
			this.isMyCoupon = data.getBoolean("is_my_coupon", false);
			this.isHistory = data.getBoolean("is_history", false);

			///// Intent ที่ 1 จาก Browse couponList /////
			if(data.containsKey("coupon")){
				mCoupon = data.getParcelable("coupon");
				if(mCoupon!=null){
					// The web view's tag holds a RadioOnline with the coupon's image and name,
					// built the same way as in getCouponInfo after a fetch.
					RadioOnline radioOnline = new RadioOnline();
			    	radioOnline.image = mCoupon.image;
			    	radioOnline.name = mCoupon.name;
			    	mWebView.setTag(radioOnline);
				}
				_updateUI();
			}
			///// Intent ที่ 2 จะต้องยิง Server เอา Data /////
			else{
				// ถ้ามี ref_id ให้รับในนาม ref_id
				mCouponID = data.getInt("ref_id", 0);
				// The content stays hidden until the fetch succeeds and _updateUI makes the scroll
				// view visible again.
				mScrollView.setVisibility(View.GONE);
				getCouponInfo();
			}
    	}
    }

	/**
	 * A non-zero mCouponID means the screen was reached by ref_id, so it restarts from the splash
	 * screen instead of returning to a previous screen.
	 */
	public void closeAction(View v){
		/// If Close from Notification ///
		if(mCouponID != 0){
			Intent mainIntent = new Intent(this, SplashActivity.class);
			// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, so older devices get only
			// NEW_TASK and CLEAR_TOP.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        } else {
	        	mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        }
			startActivity(mainIntent);
		}
		/// If Come from Browse Coupon, Get Coupon ///
		else
			finish();
	};

	// Close การ View เมื่อ User กดปุ่มย้อนกลับ
	@Override
	public void onBackPressed() {
		// Back goes through the same path as the close button, so a notification launch also
		// returns to the splash screen.
		closeAction(null);
	}

    /////////////////////////////////////
    // รับผลจากการ Scan QR Code        //
    /////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
    	// parseActivityResult returns null for results that did not come from the scanner, so
    	// other request codes are ignored here.
    	IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		// Not a scan result
		if(scanResult == null)
			return;

		// An owned coupon is being redeemed, so the scan carries a redeem code; otherwise the scan
		// must match the coupon's own code to receive it.
		if(isMyCoupon){
			String qrText = scanResult.getContents();
			// Scan cancelled
			if(qrText == null)
				return;
			String redeem_code;

			// อาจจะเป็น Url ต้อง Parse ค่าออกมา
			if(qrText.contains("http")){
				// ทำ Process Query String
				String[] strURLParse = qrText.split("\\?");
				// The text after the first '?' is split into name=value pairs, and pairs without
				// exactly one '=' are dropped. For a query of redeem_code=AB12&lang=th the code
				// becomes AB12; if there is no query or no redeem_code key, the whole scanned text
				// is used.
				if(strURLParse.length>1){
					Map<String, String> queryStringDict = new HashMap<String, String>();
					String[] queryStringParam = strURLParse[1].split("&");
					for(String valuePair:queryStringParam){
						String[] value = valuePair.split("=");
						if(value.length == 2){
							queryStringDict.put(value[0], value[1]);
						}
					}

		    		// Validate Parameter
		    		if(queryStringDict.containsKey("redeem_code"))
						redeem_code = queryStringDict.get("redeem_code");
		    		else
						redeem_code = qrText;
				}
				else redeem_code = qrText;
			}
			else redeem_code = qrText;

			useCoupon(redeem_code);
		}
		else{
			String couponCode = scanResult.getContents();
			// Scan cancelled
			if(couponCode == null)
				return;
			receiveCoupon(couponCode);
		}
	}

	/**
	 * Sends the scanned code with the current coupon's id. On success the returned coupon replaces
	 * mCoupon and the screen switches to the used state, so _updateUI hides the button and shows
	 * the used date.
	 */
	private void useCoupon(String code){
		Coupon.use(CouponDetailActivity.this,
				code,
				mCoupon.id,
				new Coupon.OnUseCouponResponseListener() {
					@Override
					public void onUseListener(Coupon coupon,
							ServerResponse error) {
						// Complete Use
						if(error == null){
							// Set State to History
							mCoupon = coupon;
							isHistory = true;
							isMyCoupon = false;

							// Show Result
							mResultContainer.setVisibility(View.VISIBLE);

							// Send Data Back
							setResult(RESULT_OK);

							// Update UI
							_updateUI();
						}
						// Error
						else{
							simpleAlert("Error", error.detail);
						}
					}
				});
	}

	private void receiveCoupon(String code){
		// A tap on the button passes mCoupon.code itself, so this check only rejects QR scans
		// whose text differs from the coupon's code.
		if(!mCoupon.code.equals(code)) {
			simpleAlert(getString(R.string.coupon_code_mismatch), getString(R.string.coupon_code_mismatch_desc));
		}
		else {
			Coupon.receive(CouponDetailActivity.this,
					code,
					new Coupon.OnReceiveCouponResponseListener() {
						@Override
						public void onReceiveListener(Coupon coupon, ServerResponse error) {
							// Complete Receive
							if (error == null) {
								// Send Data Back
								Intent data = new Intent();
								data.putExtra("coupon", coupon);
								// The received coupon goes back to the caller under the "coupon"
								// extra with Coupon05Activity's result code, and this screen
								// closes.
								setResult(Coupon05Activity.RESULT_COUPON_DID_RECEIVED, data);
								finish();
							}
							// Error
							else {
								simpleAlert("Error", error.detail);
							}
						}
					});
		}
	}

	/**
	 * Hides the result panel that useCoupon shows after a successful redeem.
	 */
	public void closeResultAction(View v){
		mResultContainer.setVisibility(View.GONE);
	};
    
    @Override
    protected void _outletObject(){
		// The base class binds its own views first; this screen then sets mNetworkFailedLayout to
		// its own layout.
		super._outletObject();

		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
    	findViewById(R.id.rootLayout).setBackgroundColor(Color.WHITE);
		mWebView = (ContentWebView)findViewById(R.id.webViewDetail);
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Turns off the web view's hardware or software layer, on versions that have
			// setLayerType, so the transparent background is drawn as is.
			mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
		}
		mImgItem            = (NetworkImageView)findViewById(R.id.imgItem);
		mLblName            = (TextView)findViewById(R.id.lblName);
		mLblDetail          = (TextView)findViewById(R.id.lblDetail);
		mLblLimited         = (TextView)findViewById(R.id.lblLimited);
		mLblGot             = (TextView)findViewById(R.id.lblGot);
		mLblAvailable       = (TextView)findViewById(R.id.lblAvailable);
		mLblFieldDate       = (TextView)findViewById(R.id.lblFieldDate);
		mLblValueDate       = (TextView)findViewById(R.id.lblValueDate);
		mScrollView         = (ScrollView)findViewById(R.id.scrollView);
		mProgressBar        = (ProgressBar)findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);
		mResultContainer    = findViewById(R.id.resultContainer);
		mResultContainer.setVisibility(View.GONE);
		mBtnUseCoupon       = (Button)findViewById(R.id.btnUseCoupon);
		mBtnUseCoupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A used coupon does nothing. An owned coupon, or one with is_scan_receive
				// non-zero, opens the QR scanner, and any other coupon is received at once with
				// its own code.
				if(!isHistory){
					// Check Receive
					if(isMyCoupon || mCoupon.is_scan_receive!=0){
						new IntentIntegrator(CouponDetailActivity.this).initiateScan();
					}
					// Is Not Receive Yet
					else receiveCoupon(mCoupon.code);
				}
			}
		});
		mImgOneTimeStatus = (ImageView)findViewById(R.id.imgOneTimeStatus);
		
		// HTML_TEXT_SUPPORTED chooses between the web view for HTML detail and the plain label;
		// only one of them is visible.
		if(myApplication.HTML_TEXT_SUPPORTED){
			mWebView.setVisibility(View.VISIBLE);
			mLblDetail.setVisibility(View.GONE);
		}
		else{
			mWebView.setVisibility(View.GONE);
			mLblDetail.setVisibility(View.VISIBLE);
		}

		// Plugin: Save Photo
		if(myApplication.shop.can_save_image == 1){
			// The long-press save option exists only when the shop's can_save_image is 1.
			mImgItem.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					new AlertDialog.Builder(CouponDetailActivity.this).setTitle(R.string.save_photo).setMessage(getString(R.string.save_photo_ask)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only a loaded bitmap can be saved, so a placeholder or unfinished
							// image makes this do nothing.
							if (!(mImgItem.getDrawable() instanceof BitmapDrawable)) {
								return;
							}
							Bitmap bitmap = ((BitmapDrawable) mImgItem.getDrawable()).getBitmap();
							// The thread's constructor creates the progress dialog, so it must be
							// built here on the UI thread before start().
							SaveImageLauncher launcher = new SaveImageLauncher(bitmap);
							launcher.start();
						}
					}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// nothing
						}
					}).show();
					return true;
				}
			});
		}
    };
    
    private void _updateUI(){
    	if(mCoupon!=null){
    		mScrollView.setVisibility(View.VISIBLE);
			// fit_image 1 shows the whole picture, and any other value crops it to fill the view.
			if(mCoupon.fit_image == 1)
				mImgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			else
				mImgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
    		mLblName.setText(mCoupon.name);

			if(myApplication.HTML_TEXT_SUPPORTED){
				/////////////////////////////////
				// Parse Browse Text Font Size //
				/////////////////////////////////
				WebSettings settings = mWebView.getSettings();
				DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

				int screenWidth;
				Display display = getWindowManager().getDefaultDisplay();
				// Display.getSize exists from Honeycomb MR2 on; older versions use the deprecated
				// getWidth.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					android.graphics.Point size = new android.graphics.Point();
					display.getSize(size);
					screenWidth = size.x;
				}
				else{
					screenWidth = display.getWidth();
				}
				// Scales a 14px base font by screen width in dp over 320 and by the user's font
				// scale. For a 1080px screen at density 3 and scaledDensity 3, the width in dp is
				// 360, 360/320*14 = 15.75, and the ceiling is 16.
				int newTextSize = (int)Math.ceil(screenWidth / displayMetrics.density / 320 * 14 * (displayMetrics.scaledDensity / displayMetrics.density));
				settings.setDefaultFontSize(newTextSize);

				// Wraps the coupon detail in a full page with @font-face rules for the Thai font
				// files and the theme's detail colour as a hex value.
				String detail = "<html> <head> <style ='text/css'> @font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: normal; src: url('ThaiSansNeue-Bold.ttf' ); } @font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: normal; src: url('ThaiSansNeue-Black.ttf' ); } @font-face { font-family: ThaiSansNeue; font-weight: bold; font-style: italic; src: url('ThaiSansNeue-BlackItalic.ttf' ); } @font-face { font-family: ThaiSansNeue; font-weight: normal; font-style: italic; src: url('ThaiSansNeue-BoldItalic.ttf' ); } body {background: white; margin: 0px; font-family: ThaiSansNeue; color: #" + myApplication.themeManager.spec.content_detail_color + ";} a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} </style></head><body>" + mCoupon.detail + "</body></html>";
				// The asset base URL lets the relative font urls in the style block load from the
				// app's assets folder.
				mWebView.loadDataWithBaseURL("file:///android_asset/", detail, "text/html", "utf-8", null);
			}
			else
				mLblDetail.setText(mCoupon.detail);

    		mLblLimited.setText(String.valueOf(mCoupon.quantity));
    		mLblGot.setText(String.valueOf(mCoupon.used));
    		// Remaining count is quantity minus used, so a quantity of 100 with 30 used shows 70.
    		mLblAvailable.setText(String.valueOf(mCoupon.quantity - mCoupon.used));

			// A coupon without an image shows the bundled no-image drawable instead of a network
			// load.
			if(mCoupon.image!=null)
				mImgItem.setImageUrl(mCoupon.image.hdURL, MyApplication.getInstance().getImageLoader());
			else
				mImgItem.setImageResource(R.drawable.noimage_3column);
    		
    		if(mCoupon.oneTimeUse == 1)
    			mImgOneTimeStatus.setImageResource(R.drawable.check);
    		else
    			mImgOneTimeStatus.setImageResource(R.drawable.cross);

			//////////////////
			// Select State //
			//////////////////
			if(isMyCoupon) {
				// An owned coupon keeps the button's layout text, and only browse coupons get
				// their label set below.
				mBtnUseCoupon.setVisibility(View.VISIBLE);
			}
			else if(isHistory) {
				mBtnUseCoupon.setVisibility(View.GONE);
			}
			else{
				mBtnUseCoupon.setVisibility(View.VISIBLE);
				// The label depends on is_scan_receive being exactly 1, while the click handler
				// scans for any non-zero value.
				if(mCoupon.is_scan_receive == 1)
					mBtnUseCoupon.setText(R.string.coupon_get_by_scan);
				else
					mBtnUseCoupon.setText(R.string.coupon_get_by_click);
			}

			//////////////////
			// Select Date  //
			//////////////////
			if(isHistory){
				mLblFieldDate.setText(R.string.coupon_used_date);
				SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				SimpleDateFormat outDateFormatter = new SimpleDateFormat("dd MMM yyyy - HH:mm", Locale.getDefault());
				try {
					// Server time in yyyy-MM-dd HH:mm:ss is shown as day, short month, year and
					// time; if parsing fails, including on a null value, the raw string is shown.
					mLblValueDate.setText(outDateFormatter.format(inDateFormatter.parse(mCoupon.usedDate)));
				}
				catch (Exception e) {
					mLblValueDate.setText(mCoupon.usedDate);
				}
			}
			else{
				mLblFieldDate.setText(R.string.coupon_expired_date);
				SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				SimpleDateFormat outDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
				try{
					// The expiry date is shown as day, short month and year, falling back to the
					// raw string on any parse error.
					mLblValueDate.setText(outDateFormatter.format(inDateFormatter.parse(mCoupon.date_use_expire)));
				}
				catch(Exception e){
					mLblValueDate.setText(mCoupon.date_use_expire);
				}
			}
		}
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	public void refresh(View v){
		// Refetches only when no coupon has been loaded yet, so a loaded coupon is never replaced
		// here.
		if(mCoupon==null)
			getCouponInfo();
	}
	
	private void getCouponInfo(){
		// Fetches by mCouponID; a success sets the web view tag and redraws, and an error shows
		// either the shop-closed screen or the failed-network state.
		Coupon.getByID(CouponDetailActivity.this, mCouponID, new Coupon.OnResponseGetInfoListener() {
			@Override
			public void onGetListener(Coupon coupon, ServerResponse error) {
				// Successful Get
				if(error==null){
					mCoupon = coupon;
					if(mCoupon!=null){
						RadioOnline radioOnline = new RadioOnline();
				    	radioOnline.image = mCoupon.image;
				    	radioOnline.name = mCoupon.name;
				    	mWebView.setTag(radioOnline);
					}
					
					_updateUI();
				}
				// Error
				else{
					// Plugin: SERVER SHOP CLOSE
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)){
						// The server's shop-closed code gets its own screen instead of the generic
						// failure state.
						errorShopClose(error.detail);
					}
					else{
		                serverFailedState(error.detail);
					}
				}
			}
		});
	}
	
	// Saves the coupon image to external storage in a background thread
	private class SaveImageLauncher extends Thread{
		
		/**
		 * Created in the constructor on the UI thread and shown or dismissed only through
		 * runOnUiThread from run.
		 */
		private ProgressDialog mProgressDialog;
		private Bitmap mImageBitmap;
		
		public SaveImageLauncher(Bitmap imageBitmap){
			this.mImageBitmap = imageBitmap;
			
			mProgressDialog = new ProgressDialog(CouponDetailActivity.this);
			mProgressDialog.setTitle(R.string.saving);
			mProgressDialog.setMessage(getString(R.string.wait_a_sec));
			mProgressDialog.setCanceledOnTouchOutside(false);
			// Cancelling, for example with back, only closes the dialog; the write on the worker
			// thread goes on.
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
				}
			});
		}

		@Override
		public void run() {
			// START DIALOG
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The dialog must be shown on the UI thread because run executes on the worker
					// thread.
					mProgressDialog.show();
				}
			});
			
			MyApplication myApplication = ((MyApplication)getApplication());
			boolean success = false;
			// Write
			File rootsd = Environment.getExternalStorageDirectory();
			File appFolder = new File(rootsd.getAbsolutePath() + File.separator + myApplication.EXTERNAL_STORAGE_FOLDER);
			// A random 10-character name with a .png suffix is placed in the app's folder on
			// external storage.
			File fileToSaveImage = new File(appFolder, StringHelper.randomString(10) + ".png");
			
			try {
				FileOutputStream outStream = new FileOutputStream(fileToSaveImage);
				// PNG is lossless, so the quality value of 70 has no effect on the output.
				mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
				outStream.flush();
				outStream.close();
				// Success is set only after the stream has been written and closed, so an
				// IOException at any step leads to the failure dialog.
				success = true;

				// From KitKat on the media scanner is asked to index the single new file; older
				// versions get a media-mounted broadcast for the whole folder.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				    Uri contentUri = Uri.parse("file://" + fileToSaveImage);
				    mediaScanIntent.setData(contentUri);
				    sendBroadcast(mediaScanIntent);
				}
				else{
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + appFolder)));
				}
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
			
			// Either outcome dismisses the progress dialog and shows a one-button alert on the UI
			// thread.
			if(success){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						AlertDialog.Builder dialog = new AlertDialog.Builder(CouponDetailActivity.this);
						dialog.setTitle(R.string.photo_was_saved).setPositiveButton(R.string.ok, null).show();
					}
				});
			}
			else{
				// END DIALOG
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						AlertDialog.Builder dialog = new AlertDialog.Builder(CouponDetailActivity.this);
						dialog.setTitle(R.string.photo_cannot_saved).setPositiveButton(R.string.ok, null).show();
					}
				});
			}
		}
	}
}
