/*
 * Shows one news item in detail and lets the user contact the shop about it. The item comes either
 * ready-made in the "news" extra or, when only "ref_id" is given, from News.getByID. Both paths
 * store it in mNews and then call updateData, which fills the gallery pager, the title and date
 * labels, and the body. The body goes into a styled HTML page in the web view, or into a plain
 * label when HTML text is off. contactSales, phoneCall and sendMail read the shop's contact
 * details from myApplication. closeAction uses mNewsID to decide whether leaving should finish
 * this screen or restart the app at the splash screen.
 */
package com.garronia.module.news_feed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app.R;
import com.garronia.fragment.adapter.GalleryImageFragmentAdapter;
import com.garronia.model.News;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.single_theme.SplashActivity;
import com.garronia.view.ContentWebView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

public class Detail01Activity extends AbstractFragmentActivity{
	
	private ContentWebView mWebView;
	private TextView 
		mLabelName,
		mLabelPrice,mLabelNormalprice,mLabelDescription;
	private ScrollView mScrollView;
	private Button mBtnContact;
	
	private GalleryImageFragmentAdapter mAdapter;
    
	/**
	 * mNews stays null until an item arrives. mNewsID stays 0 unless the screen was opened by
	 * ref_id, and closeAction relies on that to tell the two launch paths apart.
	 */
	private News mNews;
	private int mNewsID;
	
	PageIndicator mIndicator;
	
    ViewPager mPager;
    
    /**
     * Hold the press and release coordinates of the latest touch on the gallery pager, replaced on
     * each down and up event.
     */
    Point p1=new Point(),p2=new Point();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);
		setTitleApplication("Detail");
		if(forceStartSplashscreen){
			return;
		}
		
		// Views must be bound before the extras are read, because both branches below write to
		// mWebView or mScrollView.
		_outletObject();
		
		Bundle data = getIntent().getExtras();
		if(data != null){
						
			
			if(data.containsKey("news")){//มาจาก screen ก่อนหน้า
				mNews =(News) data.getParcelable("news");
				if(mNews  != null){
					// Attach the item's image and name to the web view as its tag, the same way
					// getNewsInfo does after a fetch.
					RadioOnline radioOnline = new RadioOnline();
					radioOnline.image = mNews.image;
					radioOnline.name = mNews.name;
					mWebView.setTag(radioOnline);
				}
				
				updateData();
			}
			else {//มาจาก remote, link, deeplink
				// A missing ref_id gives 0, which is then passed to the fetch as is.
				mNewsID = data.getInt("ref_id", 0);
				// Keep the content hidden until the fetched item arrives; updateData makes the
				// scroll view visible again.
				mScrollView.setVisibility(View.GONE);
				getNewsInfo();
			}
		}
	}
	
	@Override
	public void onDestroy(){
		if(mAdapter !=null) mAdapter.clearCache();
		super.onDestroy();
	}

    @SuppressLint("NewApi")
	@Override
    protected void _outletObject() {
    	super._outletObject();
    	
    	mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
    	// Make the web view transparent so the layout's background shows behind the HTML;
    	// setLayerType exists only from Honeycomb, hence the version check.
    	mWebView.setBackgroundColor(0x00000000);//transparent background
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
    	}
    	mPager = (ViewPager)findViewById(R.id.pager);
    	mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
    	
    	mPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stop the parent from intercepting this gesture so horizontal swipes reach the
                // pager instead of being taken as vertical scrolling; returning false lets the
                // pager still handle the event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {// retrieve the co-ords of the Press
                	p1 = new Point((int) event.getX(), (int) event.getY());
                } else if (event.getAction() == MotionEvent.ACTION_UP) {// retrieve the co-ords of the Release
                	p2 = new Point((int) event.getX(), (int) event.getY());
                }
                return false;
            }   
        });
    	
    	mLabelName = (TextView) findViewById(R.id.lblName);
    	mLabelPrice = (TextView) findViewById(R.id.lblPrice);
    	mLabelNormalprice = (TextView) findViewById(R.id.lblNormalPrice);
    	mLabelDescription = (TextView) findViewById(R.id.lblDescription);
    	TextView mLabelHeadDescription  = (TextView) findViewById(R.id.lblHeadDescription);
    	mScrollView = (ScrollView) findViewById(R.id.scrollView);
    	mBtnContact = (Button) findViewById(R.id.btnContact);
    	
    	
    	
    	mScrollView.setOnTouchListener(new View.OnTouchListener(){

    		/* Setting on Touch Listener for handling the touch inside ScrollView */
    		@Override
    		public boolean onTouch(View v, MotionEvent event)
    		{
    			// Give interception back to the pager's parent whenever the scroll view itself is
    			// touched, undoing the request made by the pager's listener.
    			findViewById(R.id.pager).getParent().requestDisallowInterceptTouchEvent(false);
    			return false;
    		}});
    	
    	
    	mLabelName.setTextColor(myApplication.contentTopicColor);
    	mLabelPrice.setTextColor(myApplication.contentDetailColor);
    	mLabelDescription.setTextColor(myApplication.contentDetailColor);
    	mLabelHeadDescription.setTextColor(myApplication.contentTopicColor);
    	
    	// HTML_TEXT_SUPPORTED picks which view shows the description: the web view for HTML, or
    	// the plain label otherwise. Exactly one of the two is visible.
    	if(myApplication.HTML_TEXT_SUPPORTED){
    		mWebView.setVisibility(View.VISIBLE);
    		mLabelDescription.setVisibility(View.GONE);
    	}
    	else{
    		mWebView.setVisibility(View.GONE);
    		mLabelDescription.setVisibility(View.VISIBLE);
    	}    	
    	// At this point mNews is still null when called from onCreate, so this call changes
    	// nothing; the later calls fill the views once an item is known.
    	updateData();
    	
    }
    
    
    
    @SuppressWarnings("deprecation")
	private void updateData(){
    	// Everything below needs an item; with mNews null the method returns without touching any
    	// view.
    	if(mNews != null){
    		
    		mScrollView.setVisibility(View.VISIBLE);
    		
    		
    		if(mNews != null && mNews.galleries != null){
    			// The gallery adapter is created only when the item has galleries; otherwise the
    			// pager keeps whatever adapter it had.
    			mAdapter = new GalleryImageFragmentAdapter(getSupportFragmentManager(),this, mNews.galleries);
    	    	mPager.setAdapter(mAdapter);		
    		}
    		mLabelName.setText(mNews.name);
    		// The price label is reused to show "created: <date>", and the normal-price label is
    		// hidden.
    		mLabelPrice.setText(String.format("%s: %s", getString(R.string.created), mNews.create));
    		mLabelNormalprice.setVisibility(View.GONE);
    		
    		// The HTML path also needs the theme spec, because the body colour comes from it; if
    		// any of these is missing, the plain label is filled instead.
    		if(myApplication.HTML_TEXT_SUPPORTED && myApplication.themeManager != null && myApplication.themeManager.spec != null){
    			WebSettings webSettings ;
    			webSettings = mWebView.getSettings();
    			DisplayMetrics dm = getResources().getDisplayMetrics();
    			Display display = getWindowManager().getDefaultDisplay();
    			int width;
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    			    Point size = new Point();
    			    display.getSize(size);
    			    width = size.x;
    			} else {
    			    width = display.getWidth(); // deprecated
    			}
    			// Scale a 14 base size by screen width in dp relative to 320 dp, then by the
    			// user's font scale (scaledDensity/density). Example: 1080 px wide at density 3 is
    			// 360 dp; 360 / 320 * 14 = 15.75, and with a scale of 1 ceil gives 16.
    			int defaultFontSize = (int) Math.ceil((float)width / dm.density / (float)320 * (float)14 * (dm.scaledDensity/dm.density) ); 
    			webSettings.setDefaultFontSize(defaultFontSize);
    			Log.i("TAG", "DENSITY DPI: "+dm.densityDpi+", DENSITY: "+dm.density+", WIDTH: "+width+", SCALE DENSITY: "+dm.scaledDensity+", X: "+dm.xdpi);
    			
    			String mimeType = "text/html";
    			String encoding = "utf-8";
    			// Four @font-face rules map the normal/bold and upright/italic combinations of one
    			// family to font files. These files are resolved against the asset base URL given
    			// to loadDataWithBaseURL.
    			String customerFont = "@font-face {"
    					+ " font-family: ThaiSansNeue;"
    					+ " font-weight: normal; font-style: normal;"
    					+ " src: url('ThaiSansNeue-Bold.ttf' );"
    					+ " }";
    			customerFont += " @font-face {"
    					+ " font-family: ThaiSansNeue;"
    					+ " font-weight: bold; font-style: normal;"
    					+ " src: url('ThaiSansNeue-Black.ttf' );"
    					+ " }";
    			customerFont += " @font-face {"
    					+ " font-family: ThaiSansNeue;" + " font-weight: bold;"
    					+ " font-style: italic;"
    					+ " src: url('ThaiSansNeue-BlackItalic.ttf' );" + " }";
    			customerFont += " @font-face {"
    					+ " font-family: ThaiSansNeue;"
    					+ " font-weight: normal; font-style: italic;"
    					+ " src: url('ThaiSansNeue-BoldItalic.ttf' );" + " }";

    			// The theme colour is written after a '#', so the spec must hold bare hex digits.
    			// mNews.detail is inserted as raw HTML inside the body.
    			String htmlText = "<html> "
    					+ "<head> "
    					+ "<style ='text/css'> "
    					+ customerFont
    					+ " body {background: white; margin: 0px; font-family: ThaiSansNeue; color: #"
    					+ myApplication.themeManager.spec.content_detail_color
    					+ ";}"
    					+ " a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} "
    					+ "</style></head>"
    					+ "<body>" 
    					+ mNews.detail 
    					+ "</body></html>";
    			mWebView.loadDataWithBaseURL("file:///android_asset/",  htmlText, mimeType, encoding, null);
    		}
    		else{
    			mLabelDescription.setText(mNews.detail);
    		}
    		
    		
    		//check shop
			if(myApplication.shop == null || myApplication.themeManager == null || myApplication.themeManager.spec == null){
				// Without a shop or theme spec the contact setup cannot run, so the app restarts
				// at the splash screen in a fresh task. FLAG_ACTIVITY_CLEAR_TASK needs Honeycomb,
				// so older versions get clear-top and new-task only.
				Intent i = new Intent(this, SplashActivity.class);
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    		        		Intent.FLAG_ACTIVITY_NEW_TASK |
    		        		Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			}
    			else i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    					Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				return;
			}
    		
			//contact
			if(myApplication.shop.contact_show == 0){
				// A contact_show of 0 hides the button; any other value shows it with the shop's
				// own label.
				mBtnContact.setVisibility(View.GONE);
    		}
			else{
				mBtnContact.setVisibility(View.VISIBLE);
				mBtnContact.setText(myApplication.shop.contact_label);
			}
			
			// Bind the indicator only after the pager may have received its adapter, so the dots
			// match the gallery pages.
			mIndicator.setViewPager(mPager);
			
    	}
    }
    
    
    /**
     * For a screen opened by ref_id that is the only activity in the foreground task, finishing
     * would leave the app entirely, so the splash screen is started in a cleared task instead.
     * Every other case just finishes. Example: opened from a link with nothing beneath it,
     * numActivities is 1 and the splash screen starts.
     */
    public void closeAction(View v){
    	if(mNewsID != 0){//opened by ref_id (remote, link, deeplink)
    		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);      
    		// The first in the list of RunningTasks is always the foreground task.
    		ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(10).get(0);

    		if(foregroundTaskInfo.numActivities == 1){//open new screen
    			Intent mainIntent = new Intent(this,SplashActivity.class);
    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    		        		Intent.FLAG_ACTIVITY_NEW_TASK |
    		        		Intent.FLAG_ACTIVITY_CLEAR_TASK);
    			}
    			else mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    					Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(mainIntent);
    		}
    		else finish();
    	}
    	else finish();
    }
    
    @Override
	public void onBackPressed() {
		// Back goes through the same logic as the close button, passing null since no view is
		// involved.
		this.closeAction(null);
	}
	
    /**
     * An email or telephone value counts as present only when it is non-null and non-empty.
     */
    public void contactSales(View v){
    	boolean emailExits = true, 
    			phoneExits = true;
    	if(myApplication.shop.email == null || myApplication.shop.email.equals("")){
    		emailExits = false;
    	}
    	if(myApplication.shop.telephone == null || myApplication.shop.telephone.equals("")){
    		phoneExits = false;
    	}
    	
    	// With neither contact present, only an informational dialog with a single OK button is
    	// shown.
    	if(!emailExits && !phoneExits){//no contact available
    		new AlertDialog.Builder(this)
			.setTitle(getString(R.string.contact_sales_cannot))
			.setMessage(getString(R.string.try_again_please))
    		.setPositiveButton(getString(R.string.ok), null)
    		.show();
    		return;
    	}
    	
    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
    	alert.setTitle(getString(R.string.contact_sales))
    		.setMessage(getString(R.string.inquiry_message_news));
    	// The dialog's buttons follow what exists: both contacts give Call, Email and Cancel; one
    	// contact gives that action plus Cancel.
    	if(emailExits && phoneExits){//email AND phone
    		alert.setPositiveButton(getString(R.string.phone_call), new DialogInterface.OnClickListener()
			{
    			public void onClick(DialogInterface dialog, int which)
    			{
    				phoneCall(null);//call phone number   	
    			}
			});
    		
    		alert.setNeutralButton(getString(R.string.send_email), new DialogInterface.OnClickListener()
			{
    			public void onClick(DialogInterface dialog, int which)
    			{
    				sendMail(null);
    			}
			});
    		
    		alert.setNegativeButton(getString(R.string.cancel), null);
    	}
    	else if(emailExits && !phoneExits){//email ,NO phone
    		alert.setPositiveButton(getString(R.string.send_email), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which){
					sendMail(null);
				}
			});
			
			alert.setNegativeButton(getString(R.string.cancel), null);
    	}
    	else if(!emailExits && phoneExits){// phone ,NO email
    		alert.setPositiveButton(getString(R.string.phone_call), new DialogInterface.OnClickListener()
			{
    			public void onClick(DialogInterface dialog, int which)
    			{
    				phoneCall(null);//call phone number   	
    			}
			});
    		
    		alert.setNegativeButton(getString(R.string.cancel), null);
    	}
    	else{//NO email , phone (==ออกแบบเงื่อนไขผิด)
    		return;
    	}
    	alert.show();
    	
    }
    
    /**
     * Places the call directly with ACTION_CALL. Any exception from startActivity, such as no app
     * able to handle the call, is turned into a long toast instead of a crash.
     */
    public void phoneCall(View v){
    	try{
    		String uri = "tel:" + myApplication.shop.telephone;
    		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
    		startActivity(intent);
    	}catch(Exception ex){//device doesn't support call
    		Toast.makeText(this, R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
    	}
    }
    
    /**
     * Builds a mailto URI for the shop's address so only email apps answer the chooser. The
     * subject and body both carry the item's name, so mNews must be set.
     */
    public void sendMail(View v){
    	Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto",myApplication.shop.email, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "News & Promotion: "+mNews.name);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Give me more information about this content:  "+mNews.name);
        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
    
    
	public void refresh(View v){
		// Refetch only while no item is loaded, for example after a failed ref_id fetch; once an
		// item is shown this does nothing.
		if(mNews  == null) getNewsInfo();
	}
	private void getNewsInfo(){
		// The callback stores the result and then runs updateData. On error, the shop-closed code
		// routes to errorShopClose and any other code to serverFailedState. A null item without an
		// error leaves the content hidden.
		News.getByID(this, mNewsID, new News.OnResponseGetInfoListener() {
			@Override
			public void onGetListener(News news, ServerResponse error) {
				if(error == null){
					mNews = news;
					if(mNews  != null){
	    				RadioOnline radioOnline = new RadioOnline();
	    				radioOnline.image = mNews.image;
	    				radioOnline.name = mNews.name;
	    				mWebView.setTag(radioOnline);
	    			}
					
					Detail01Activity.this.updateData();
				}
				else {
					if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) errorShopClose(error.detail);
					else serverFailedState(error.detail);
				}
			}
		});
	}

}
