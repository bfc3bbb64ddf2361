/*
 * Shows a server-rendered form inside a WebView. onCreate reads the layout extras and pulls the
 * form id from the JSON in layout_param. It then builds the render URL from the application's API
 * host, key and token, and wires the views through _outletObject before posting the form id to
 * that URL. The two WebView clients share one progress bar: a page start shows it, and progress
 * reaching 100 hides it. A form id of 0, whether the key is missing or the JSON fails to parse,
 * skips the page load and shows an alert instead.
 */
package com.garronia.module.form;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garronia.app.R;
import com.garronia.single_theme.AbstractActivity;

import org.json.JSONObject;

public class Form01Activity extends AbstractActivity {

    // Webview
    private ProgressBar mProgressWebView;
    /**
     * Assigned in _outletObject, so it is only set once onCreate has passed the splash-screen
     * check.
     */
    private WebView mWebView;
    private String website_url;
    /**
     * Read from the "form" key of layout_param. It stays 0 when the key is absent or the JSON
     * fails to parse, and a value of 0 blocks rendering.
     */
    private int formID;
    private String layout_param;

    private ImageButton imgClose,imgAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);

        Bundle bd = getIntent().getExtras();
        layout_code = bd.getString("layout_code");
        layout_name = bd.getString("layout_name");
        layout_param = bd.getString("layout_param");

        // When the base class demands the splash screen, the method stops here, so no views are
        // wired and no page is requested.
        if (forceStartSplashscreen)
            return;

        try {
            JSONObject jData = new JSONObject(layout_param);
            // optInt falls back to 0 when the key is missing or not numeric: {"form":12} gives 12,
            // and {"form":"abc"} gives 0.
            formID = jData.optInt("form",0);
        } catch (Exception e) {
            e.printStackTrace();
            simpleAlert(getString(R.string.error_not_found_form_id),getString(R.string.please_contact_admin));
        }
        // Produces "<host>/renderForm/<key>/<token>". The form id is not part of this path;
        // renderWebpage sends it later as POST data.
        website_url = String.format("%s/renderForm/%s/%s",
                myApplication.API_HOSTNAME,
                myApplication.API_KEY,
                myApplication.API_TOKEN);

        // Must run before renderWebpage, because it assigns mWebView and installs the clients that
        // drive the progress bar.
        _outletObject();
        if (formID == 0) {
            simpleAlert(getString(R.string.error_not_found_form_id),getString(R.string.please_contact_admin));

        } else {
            renderWebpage();

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    public void onPause(){
        super.onPause();
        mWebView.onPause();
    }

    @SuppressLint("NewApi")
    public void onResume(){
        super.onResume();
        if (mWebView != null)
            mWebView.onResume();
    }

    @SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        mProgressWebView = (ProgressBar) findViewById(R.id.progressWebview);
        mWebView = (WebView) findViewById(R.id.webView);
        imgClose = (ImageButton)findViewById(R.id.imgClose);
        imgAction = (ImageButton)findViewById(R.id.imgAction);


        imgAction.setVisibility(View.GONE);
        imgClose.setVisibility(View.GONE);

        _updateUI();


        WebSettings webSettings = mWebView.getSettings();
        // JavaScript and DOM storage are enabled for the rendered form page, and its scripts may
        // open windows without a user gesture.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(false);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                mProgressWebView.setProgress(progress);
                // The bar is hidden only once the reported progress reaches 100. onPageStarted
                // makes it visible again for the next page.
                if(progress >= 100){
                    mProgressWebView.setVisibility(View.GONE);
                }
                Log.i("PROGRESS WEBVIEW","LOADING... " + (progress * 100));
                super.onProgressChanged(view, progress);
            }
        });

        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);

        /* Catch Button Window.open new */
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadsImagesAutomatically(true);

        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
			@Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
            {
                // Leaves certificate errors to the default WebViewClient handling, which cancels
                // the load.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressWebView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            // Every navigation is loaded back into this same WebView and reported as handled, so
            // followed links stay inside the activity.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
               view.loadUrl(url);
               return true;
            }

            // Runs the _updateUI hook after each page finishes, in the same way as during view
            // setup.
            public void onPageFinished(WebView view, String url) {
                /* Reset */
                _updateUI();
            }
        });
        setTitleApplication(layout_name);
    }

    private void renderWebpage(){
        // For formID 12 the body is "form=12". It is turned into bytes with the platform default
        // charset and posted to website_url.
        String Param = "form=" + String.valueOf(formID);
        mWebView.postUrl(website_url, Param.getBytes());

    }

    private void _updateUI(){

    }
}
