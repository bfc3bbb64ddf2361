/*
 * Shows a web page inside the app and offers a menu to go forward, open the page in a browser or
 * share it. The start URL comes from a "website_url" extra or, when that is empty, from the "url"
 * field of a JSON "layout_param" extra, and gets an http scheme if it lacks one. Every page that
 * starts loading in the WebView records its URL in current_url, and the menu actions use that URL.
 * Document links are handed to other apps, while other links stay in the view. Back steps through
 * the WebView's history before it closes the activity.
 */
package com.garronia.module.website;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.single_theme.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebsiteActivity extends AbstractActivity {
    /**
     * current_url stays null until the first page starts loading, and while it is null the action
     * button stays hidden.
     */
    private String website_url, current_url;
    private ProgressBar mProgressWebView;
    private ImageButton imgClose, imgAction;
    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_website);
        layout_name = getIntent().getExtras().getString("layout_name");
        website_url = getIntent().getExtras().getString("website_url");
        if(!forceStartSplashscreen) {
            if(website_url==null || website_url.equals("")) {
                try {
                    // A JSON parse failure is only logged, so website_url can remain null or
                    // empty.
                    website_url = new JSONObject(getIntent().getExtras().getString("layout_param")).getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(website_url != null && !website_url.contains("http://") && !website_url.contains("https://"))
                website_url = "http://"+website_url;

            _outletObject();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // WebView.onPause and onResume only exist from API 11, hence the version guard.
        if(mWebView!= null && Build.VERSION.SDK_INT>=11)
            mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWebView!= null && Build.VERSION.SDK_INT>=11)
            mWebView.onResume();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        mProgressWebView = (ProgressBar)findViewById(R.id.progressWebview);
        mWebView = (WebView)findViewById(R.id.webView);
        imgClose = (ImageButton)findViewById(R.id.imgClose);
        imgAction = (ImageButton)findViewById(R.id.imgAction);

        imgClose.setColorFilter(myApplication.navColor);
        imgAction.setColorFilter(myApplication.navColor);

        // The action button is hidden first and made visible by _updateUI once a page has started.
        imgAction.setVisibility(View.INVISIBLE);
        _updateUI();

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressWebView.setProgress(newProgress);
                // The progress bar is hidden once loading reaches 100 and shown again by
                // onPageStarted for the next page.
                if(newProgress>=100) {
                    mProgressWebView.setVisibility(View.GONE);
                }
                Log.i("PROGRESS WEBVIEW", "LOADING... "+(int)((newProgress)*100));
                super.onProgressChanged(view, newProgress);
            }
        });

        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // These two setters exist from API 16. They stop scripts in file: pages from reading other
        // files or other origins.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setLoadsImagesAutomatically(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Any certificate error cancels that page load.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap faviacon) {
                // Each navigation, including redirects and history steps, updates the URL that the
                // menu opens or shares.
                current_url = url;
                mProgressWebView.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, faviacon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The match is case-sensitive on the URL's end, so ".../report.pdf" goes to
                // another app through ACTION_VIEW but ".../report.PDF" loads here.
                if(url.endsWith(".pdf") || url.endsWith(".xls") || url.endsWith(".xlsx") || url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".ppt") || url.endsWith(".pptx")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else
                    view.loadUrl(url);
                // Returning true tells the WebView that the app has handled the URL itself.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _updateUI();
            }
        });

        mProgressWebView.setProgress(0);
        mWebView.loadUrl(website_url);
        setTitleApplication(layout_name);
    }

    public void closeAction(View v) {
        finish();
    }

    public void showMenu(View v) {
        final Item[] menus;
        // The Forward entry is added only when the history has a forward step, so the menu has
        // either three or two items.
        if(mWebView.canGoForward())
            menus = new Item[]{new Item("Forward", R.drawable.forward_webpage), new Item("Open in browser", R.drawable.open_in_browser), new Item("Share this page", R.drawable.share_webpage)};
        else
            menus = new Item[]{new Item("Open in browser", R.drawable.open_in_browser), new Item("Share this page", R.drawable.share_webpage)};
        Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");

        ListAdapter adapter = new ArrayAdapter<Item>(this,
                android.R.layout.select_dialog_item, android.R.id.text1, menus) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView)v.findViewById(android.R.id.text1);

                tv.setText(menus[position].name);
                tv.setCompoundDrawablesWithIntrinsicBounds(menus[position].icon_resource_id, 0, 0, 0);
                if(Build.VERSION.SDK_INT>=23)
                    tv.setTextAppearance(android.R.style.TextAppearance_Medium);
                else
                    tv.setTextAppearance(WebsiteActivity.this, android.R.style.TextAppearance_Medium);

                //Add margin between image and text (support various screen densities)
                int dp8 = (int) (8 * getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp8);

                return v;
            }
        };

        new AlertDialog.Builder(this)
                .setTitle("Choose Action")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The item count tells which list was built, so the tapped index maps to
                        // the right action in each case.
                        if(menus.length==3) {
                            if(which==0) {
                                mWebView.goForward();
                            } else if(which==1) {
                                openCurrentURLInBrowser();
                            } else if(which==2) {
                                shareCurrentURL();
                            }
                        } else {
                            if(which==0) {
                                openCurrentURLInBrowser();
                            } else {
                                shareCurrentURL();
                            }
                        }
                    }
                })
                .show();
    }

    private void openCurrentURLInBrowser() {
        // Opens whatever page the WebView last started loading, not the start URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(current_url));
        startActivity(intent);
    }

    private void shareCurrentURL() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, current_url);
        startActivity(Intent.createChooser(share, "Share..."));
    }

    @Override
    public void onBackPressed() {
        // Back moves through the pages visited inside the WebView and only finishes the activity
        // when no history is left.
        if(mWebView.canGoBack())
            mWebView.goBack();
        else
            finish();
    }

    /**
     * The menu acts on the current page, so its button shows once a page has started loading.
     */
    private void _updateUI() {
        imgAction.setVisibility(current_url == null ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A menu entry that pairs a label with the drawable drawn to its left.
     */
    private class Item{
        public String name;
        public int icon_resource_id;

        public Item(String name, int icon) {
            this.name = name;
            icon_resource_id = icon;
        }
    }

}
