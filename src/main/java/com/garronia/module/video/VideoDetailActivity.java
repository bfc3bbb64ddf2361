/*
 * Shows one video passed in as the parcelable extra "video": its name, its description and its HD
 * image, plus a button handler that opens YoutubePlayerActivity for the video's key. onCreate
 * wires the views through _outletObject first, then reads the extra and calls updateData, which
 * needs those views. The application's HTML_TEXT_SUPPORTED flag decides two things. In
 * _outletObject it picks which description view is visible, and in updateData it picks whether the
 * description is rendered as an HTML page in the web view or as plain text in a label.
 */
package com.garronia.module.video;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.RadioOnline;
import com.garronia.model.YoutubeVideo;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.YoutubePlayerActivity;
import com.garronia.view.ContentWebView;

public class VideoDetailActivity extends AbstractActivity {

    private YoutubeVideo mVideo;

    private TextView mLabelName;
    private TextView mLabelDescription;
    private NetworkImageView mImgVideo;
    private ScrollView mScrollView;
    private ContentWebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        setTitleApplication("Video Detail");

        // Views are wired and data loaded only when the inherited forceStartSplashscreen flag is
        // clear.
        if(!forceStartSplashscreen){
            _outletObject();



            Bundle data = getIntent().getExtras();
            if (data != null){
                // updateData runs whenever the key is present, even if the parcelable is null; its
                // own null check then leaves the screen unfilled.
                if(data.containsKey("video")) {
                    mVideo = data.getParcelable("video");
                    if(mVideo != null){
                        // The web view's tag receives a RadioOnline that carries the video's image
                        // and name.
                        RadioOnline radioOnline = new RadioOnline();
                        radioOnline.image = mVideo.image;
                        radioOnline.name = mVideo.name;
                        mWebView.setTag(radioOnline);
                    }
                    updateData();
                }
            }

        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        mWebView = (ContentWebView) findViewById(R.id.webViewDetail);
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        // Layer types exist only from API 11, hence the version guard around this call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mWebView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        findViewById(R.id.viewContainer).setBackgroundColor(Color.BLACK);

        mLabelName = (TextView) findViewById(R.id.lblName);
        mLabelDescription = (TextView) findViewById(R.id.lblDescription);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        mImgVideo = (NetworkImageView) findViewById(R.id.imgVideo);

        mLabelName.setTextColor(myApplication.contentTopicColor);
        mLabelDescription.setTextColor(myApplication.contentDetailColor);

        // Exactly one of the two description views is visible, matching the branch that updateData
        // takes for the same flag.
        if(myApplication.HTML_TEXT_SUPPORTED){
            mWebView.setVisibility(View.VISIBLE);
            mLabelDescription.setVisibility(View.GONE);
        }else {
            mWebView.setVisibility(View.GONE);
            mLabelDescription.setVisibility(View.VISIBLE);
        }


    }



    private void updateData() {
        if(mVideo != null){
            mScrollView.setVisibility(View.VISIBLE);
            mLabelName.setText(mVideo.name);


            if (myApplication.HTML_TEXT_SUPPORTED) {
                WebSettings settings = mWebView.getSettings();

                DisplayMetrics dm = getResources().getDisplayMetrics();
                Display display = getWindowManager().getDefaultDisplay();
                int width;
                // Display.getSize exists from API 13; older systems fall back to getWidth, and
                // both give the width in pixels.
                if (Build.VERSION.SDK_INT >= 13) {
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                }else {
                    width = display.getWidth();
                }

                float textSize = 14f;
                float density = dm.density;
                float scaledDensity = dm.scaledDensity;
                // Scales a base size of 14 by the screen width in dp relative to 320 dp, then by
                // the user's font scale (scaledDensity / density), and rounds up. For a 1080 px
                // wide screen at density 3 and scaledDensity 3: 1080 / 3 = 360 dp, 360 / 320 × 14
                // = 15.75, × 1 = 15.75, so the default font size becomes 16.
                settings.setDefaultFontSize((int) Math.ceil(width / density / 320f * textSize * (scaledDensity / density)));
                Log.i("TAG", "DENSITY DPI: " + dm.densityDpi + ", DENSITY: " + density + ", WIDTH: " + width + ", SCALE DENSITY: " + scaledDensity + ", X: " + dm.xdpi);

                // The page declares one font family with four faces keyed by weight and style,
                // each pointing at a bundled font file by its relative name. It sets the body text
                // colour from the theme's content_detail_color and inserts the video's detail as
                // raw HTML in the body.
                String detail = "<html> <head> <style ='text/css'> " +
                        "@font-face { " +
                        "font-family: ThaiSansNeue; " +
                        "font-weight: normal; " +
                        "font-style: normal; " +
                        "src: url('ThaiSansNeue-Bold.ttf' ); " +
                        "} " +
                        "@font-face { " +
                        "font-family: ThaiSansNeue; " +
                        "font-weight: bold; " +
                        "font-style: normal; " +
                        "src: url('ThaiSansNeue-Black.ttf' ); " +
                        "} " +
                        "@font-face { " +
                        "font-family: ThaiSansNeue; " +
                        "font-weight: bold; " +
                        "font-style: italic; " +
                        "src: url('ThaiSansNeue-BlackItalic.ttf' ); " +
                        "} " +
                        "@font-face { " +
                        "font-family: ThaiSansNeue; " +
                        "font-weight: normal; " +
                        "font-style: italic; " +
                        "src: url('ThaiSansNeue-BoldItalic.ttf' ); " +
                        "} " +
                        "body {" +
                        "background: white; " +
                        "margin: 0px; " +
                        "font-family: ThaiSansNeue; " +
                        "color: #"+myApplication.themeManager.spec.content_detail_color+";} " +
                        "a, a:hover, a:active { color: #1E90FF; text-decoration: underline;} " +
                        "</style></head><body>" + mVideo.detail + "</body></html>";
                // The asset base URL lets the relative font file names in the style block resolve
                // to the app's bundled assets.
                mWebView.loadDataWithBaseURL("file:///android_asset/", detail, "text/html", "utf-8", null);
            }else {
                // In plain mode the detail text is shown as is, without the HTML stripping that
                // the list screen applies.
                mLabelDescription.setText(mVideo.detail);
            }

            // Without an image, the NetworkImageView keeps whatever the layout gives it.
            if (mVideo.image != null) {
                ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
                mImgVideo.setImageUrl(mVideo.image.hdURL, imageLoader);
            }


        }
    }

    /**
     * Takes a single View so a layout can bind it as a click handler, and passes the video's
     * youtube_key to the player as the videoID extra.
     */
    public void viewVideoAction(View v) {
        Intent i = new Intent(this, YoutubePlayerActivity.class);
        i.putExtra("videoID", mVideo.youtube_key);
        startActivity(i);
    }


}
