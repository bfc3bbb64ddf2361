/*
 * Shows one live stream's details: a cover image, its title and a description, with actions to
 * open the stream and its schedule image. onCreate binds and hides the views through
 * _outletObject, then refresh fetches the stream with LiveStream.get. The callback stores the
 * stream in mLiveStream, fills the views and reveals them with hiddenLabel(false).
 * HTML_TEXT_SUPPORTED decides at each step whether the description appears as HTML in the web view
 * or as plain text in lblDescValue. openStreamAction and openScheduleAction read mLiveStream and
 * only act once a fetch has stored it.
 */
package com.garronia.module.livestream;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.LiveStream;
import com.garronia.model.RadioOnline;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.ImageZoomActivity;
import com.garronia.view.ContentWebView;

public class LiveStream01Activity extends AbstractActivity {

    private ProgressBar mProgressBar;
    /**
     * Null until a successful fetch returns a stream; both action methods check it before use.
     */
    private LiveStream mLiveStream;
    private NetworkImageView mImageCover;
    private ContentWebView mWebView;
    private TextView lblNameLabel;
    private TextView lblNameValue;
    private TextView lblDescLabel;
    private TextView lblDescValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livestream);

        // Expects extras from the launching intent.
        this.layout_code = this.getIntent().getExtras().getString("layout_code");
        this.layout_name = this.getIntent().getExtras().getString("layout_name");

        // When forceStartSplashscreen is set, no views are bound and no data is requested.
        if (this.forceStartSplashscreen == false) {
            this._outletObject();
            refresh(null);
        }
    }

    /**
     * The View argument is ignored; each call issues a new fetch.
     */
    public void refresh(View v) {
        getData();
    }

    private void getData() {
        LiveStream.get(this, new LiveStream.OnResponseListener() {

            @Override
            public void onGetListener(LiveStream liveStream, ServerResponse error) {
                // A null stream with no error still switches to the normal state, but the labels
                // stay hidden because the block below is skipped.
                if (error == null) {
                    mLiveStream = liveStream;

                    if (mLiveStream != null) {
                        // The cover and title are packed into a RadioOnline and set as the web
                        // view's tag.
                        RadioOnline radioOnline = new RadioOnline();
                        radioOnline.image = mLiveStream.cover;
                        radioOnline.name = mLiveStream.title;
                        mWebView.setTag(radioOnline);
                    }

                    normalState();
                    if (mLiveStream != null) {
                        // A stream without a cover shows the bundled placeholder drawable instead.
                        if (mLiveStream.cover != null) {
                            ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
                            mImageCover.setImageUrl(mLiveStream.cover.hdURL, imageLoader);
                        } else {
                            mImageCover.setImageResource(R.drawable.noimage_3column);
                        }

                        lblNameValue.setText(mLiveStream.title);
                        if (myApplication.HTML_TEXT_SUPPORTED) {
                            WebSettings settings = mWebView.getSettings();
                            DisplayMetrics metrics = getResources().getDisplayMetrics();
                            Display display = getWindowManager().getDefaultDisplay();
                            int width;
                            // API 13 and above report the width through getSize; older versions
                            // use getWidth.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                                Point size = new Point();
                                display.getSize(size);
                                width = size.x;
                            } else {
                                width = display.getWidth();
                            }
                            // scale the web font from a 14px base on a 320dp-wide screen
                            float defaultFontSizePixel = 14;
                            // Width in dp divided by 320, times 14, times the user font scale,
                            // rounded up. A 1080 px screen at density 3 and scaledDensity 3 gives
                            // 360 / 320 × 14 × 1 = 15.75, so 16; with scaledDensity 3.9 it gives
                            // 20.475, so 21.
                            int defaultFontSize = (int) Math.ceil((width / metrics.density) / 320f * defaultFontSizePixel * (metrics.scaledDensity / metrics.density));
                            settings.setDefaultFontSize(defaultFontSize);
                            // Logging only; none of these values feed back into the layout.
                            Log.i("TAG", "DENSITY DPI: " + metrics.densityDpi + ", DENSITY: " + metrics.density + ", WIDTH: " + width + ", SCALE DENSITY: " + metrics.scaledDensity
                                    + ", X: " + metrics.xdpi);

                            // The font faces map the normal and bold weights and their italics to
                            // asset font files by relative URL. The theme's detail color is
                            // appended after a '#', so it is expected as bare hex digits. The
                            // stream detail is inserted unchanged as the body markup.
                            String data = "<html>" +
                                    " <head>" +
                                    " <style ='text/css'>" +
                                    " @font-face {" +
                                    " font-family: ThaiSansNeue;" +
                                    " font-weight: normal;" +
                                    " font-style: normal;" +
                                    " src: url('ThaiSansNeue-Bold.ttf' );" +
                                    " }" +

                                    " @font-face {" +
                                    " font-family: ThaiSansNeue;" +
                                    " font-weight: bold;" +
                                    " font-style: normal;" +
                                    " src: url('ThaiSansNeue-Black.ttf' );" +
                                    " }" +

                                    " @font-face {" +
                                    " font-family: ThaiSansNeue;" +
                                    " font-weight: bold;" +
                                    " font-style: italic;" +
                                    " src: url('ThaiSansNeue-BlackItalic.ttf' );" +
                                    " }" +

                                    " @font-face {" +
                                    " font-family: ThaiSansNeue;" +
                                    " font-weight: normal;" +
                                    " font-style: italic;" +
                                    " src: url('ThaiSansNeue-BoldItalic.ttf' );" +
                                    " }" +

                                    " body {" +
                                    "background: white;" +
                                    " margin: 0px;" +
                                    " font-family: ThaiSansNeue;" +
                                    " color: #" + myApplication.themeManager.spec.content_detail_color + ";" +
                                    "}" +
                                    " a, a:hover, a:active { color: #1E90FF; text-decoration: underline;}" +
                                    " </style>" +
                                    "</head>" +
                                    "<body>" + mLiveStream.detail + "</body>" +
                                    "</html>";


                            // The asset base URL lets the relative font URLs resolve to files in
                            // the app's assets folder.
                            mWebView.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "utf-8", null);
                        } else {
                            // Plain-text path: the detail goes into the label exactly as received.
                            lblDescValue.setText(mLiveStream.detail);
                        }

                        // The title labels appear only after a stream has been loaded.
                        hiddenLabel(false);
                    }
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    errorShopClose(error.detail);
                } else {
                    serverFailedState(error.detail);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The lint suppression covers setLayerType, which the API 11 check below guards.
     */
    @SuppressLint("NewApi")
    @Override
    protected void _outletObject() {
        super._outletObject();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        setTitleApplication(this.layout_name);

        mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        // A transparent background lets whatever lies behind the web view show wherever the page
        // draws nothing.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= 11) {
            // Renders the web view without an offscreen layer.
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        mImageCover = (NetworkImageView) findViewById(R.id.imageCover);

        lblNameLabel = (TextView) findViewById(R.id.lblNameLabel);
        lblNameValue = (TextView) findViewById(R.id.lblNameValue);

        lblDescLabel = (TextView) findViewById(R.id.lblDescLabel);
        lblDescValue = (TextView) findViewById(R.id.lblDescValue);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        lblNameLabel.setTextColor(this.myApplication.contentTopicColor);
        lblNameValue.setTextColor(this.myApplication.contentDetailColor);

        lblDescLabel.setTextColor(this.myApplication.contentTopicColor);
        lblDescValue.setTextColor(this.myApplication.contentDetailColor);

        Typeface tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        lblNameLabel.setTypeface(tfBold);
        lblNameValue.setTypeface(tfBold);
        lblDescLabel.setTypeface(tfBold);
        lblDescValue.setTypeface(tfBold);

        // Hides everything until data arrives; the branch below then makes one description view
        // visible again, depending on HTML_TEXT_SUPPORTED.
        hiddenLabel(true);
        // webview text
        if (myApplication.HTML_TEXT_SUPPORTED) {
            mWebView.setVisibility(View.VISIBLE);
            lblDescValue.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.GONE);
            lblDescValue.setVisibility(View.VISIBLE);
        }

        View viewImageLayout = findViewById(R.id.viewImageLayout);
        float marginGap = getResources().getDimension(R.dimen.margin_gap);
        int screenWidth = ScreenDeviceHelper.width(this);
        ViewGroup.LayoutParams imageLayoutParam = viewImageLayout.getLayoutParams();
        // The height is the width inside two margins divided by 1.5, which gives a 3:2 box: a 1080
        // px screen with a 24 px margin gap gives (1080 − 48) / 1.5 = 688 px.
        imageLayoutParam.height = (int) ((screenWidth - (2 * marginGap)) / 1.5f);
        viewImageLayout.setLayoutParams(imageLayoutParam);
    }

    /**
     * INVISIBLE keeps the title rows' space, so the layout does not shift when they appear;
     * lblDescLabel stays GONE in both states.
     */
    private void hiddenLabel(boolean isHide) {
        if (isHide) {
            lblNameLabel.setVisibility(View.INVISIBLE);
            lblNameValue.setVisibility(View.INVISIBLE);

            lblDescLabel.setVisibility(View.GONE);
            lblDescValue.setVisibility(View.INVISIBLE);
            mWebView.setVisibility(View.GONE);
        } else {
            lblNameLabel.setVisibility(View.VISIBLE);
            lblNameValue.setVisibility(View.VISIBLE);

            lblDescLabel.setVisibility(View.GONE);
            // Only one description view is shown, matching the rendering path that getData chose.
            if (myApplication.HTML_TEXT_SUPPORTED) {
                lblDescValue.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
            } else {
                lblDescValue.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prefers the rtsp address and falls back to the stream link when rtsp is null or empty.
     * Either one is handed to whatever app handles ACTION_VIEW for that URI.
     */
    public void openStreamAction(View v) {
        // Does nothing until a stream has loaded.
        if (mLiveStream == null) {
            return;
        }
        try {
            if (mLiveStream.rtsp == null || mLiveStream.rtsp.equals("")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLiveStream.link));
                startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLiveStream.rtsp));
                startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // If no installed app can open the URI, a dialog offers a store search for a player
            // app through the market scheme.
            new AlertDialog.Builder(LiveStream01Activity.this).setTitle(R.string.livestream_not_support).setMessage(R.string.livestream_app)
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:org.rtspplr.app"));
                            startActivity(browserIntent);
                        }
                    }).show();
        }
    }

    public void openScheduleAction(View v) {
        // A missing stream or a missing schedule image brings up an error alert instead of the
        // viewer.
        if (mLiveStream == null || mLiveStream.schedule == null) {
            simpleAlert(getString(R.string.error), getString(R.string.schedule_image_not_found));
            return;
        }

        // ImageZoomActivity receives the schedule's HD URL under the image_url extra.
        Intent i = new Intent(this, ImageZoomActivity.class);
        if (mLiveStream.schedule != null) {
            i.putExtra("image_url", mLiveStream.schedule.hdURL);
        }
        startActivity(i);
    }

}
