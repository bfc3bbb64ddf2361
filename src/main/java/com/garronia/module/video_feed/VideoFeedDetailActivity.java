/*
 * Shows one video's title, description and large thumbnail, taken from the VideoFeed parcelable
 * under "video" in the launching Intent. It also starts the YouTube player screen when the view
 * button is tapped.
 */
package com.garronia.module.video_feed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.VideoFeed;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.single_theme.YoutubePlayerActivity;

public class VideoFeedDetailActivity extends AbstractActivity {
    private TextView mLabelName;
    private TextView mLabelDescription;
    private ScrollView mScrollView;
    private NetworkImageView mImgVideo;

    private VideoFeed mVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        setTitleApplication("Video Detail");
        // Views are looked up first because updateData writes into them.
        if(!forceStartSplashscreen) {
            _outletObject();
            Bundle data = getIntent().getExtras();
            // A missing or absent "video" extra leaves the screen with only its default layout
            // content.
            if((data!= null) &&data.containsKey("video")) {
                mVideo = data.getParcelable("video");
                updateData();
            }
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.viewContainer);
        relativeLayout.setBackgroundColor(Color.BLACK);
        mLabelName = (TextView)findViewById(R.id.lblName);
        mLabelDescription = (TextView)findViewById(R.id.lblDescription);
        mScrollView = (ScrollView)findViewById(R.id.scrollView);
        mImgVideo = (NetworkImageView)findViewById(R.id.imgVideo);

        mLabelName.setTextColor(myApplication.contentTopicColor);
        mLabelDescription.setTextColor(myApplication.contentDetailColor);
    }

    private void updateData() {
        // Text and image are filled in only when a video was delivered; the scroll view is made
        // visible at the same time.
        if(mVideo != null) {
            mScrollView.setVisibility(View.VISIBLE);
            mLabelName.setText(mVideo.title);
            mLabelDescription.setText(mVideo.detail);
            if(mVideo.image != null) {
                ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
                // Uses the high-resolution thumbnail URL, while the list screen uses the medium
                // one.
                mImgVideo.setImageUrl(mVideo.image.hdURL, imageLoader);
            }
        }
    }

    /**
     * Sends both the bare video id and the whole parcelable to the player screen.
     */
    public void viewVideoAction(View v) {
        Log.i("TAG", "VIDEO ID: "+mVideo.videoID);
        Intent i1 = new Intent(this, YoutubePlayerActivity.class);
        i1.putExtra("videoID", mVideo.videoID);
        i1.putExtra("video", mVideo);
        startActivity(i1);
    }
}
