/*
 * Plays one online radio stream on a screen that shows the station's image and name, with a single
 * toggle button to start and stop playback. onCreate reads the station and stream URL from the
 * intent extras, binds the views, and then builds a MediaPlayer on that URL. Starting prepares the
 * player asynchronously, and playback begins in the prepared callback. Stopping, pausing the
 * activity or a playback error each release the current player and build a fresh unprepared one on
 * the same URL, so the toggle can start again. onDestroy releases the player without replacing it.
 */
package com.garronia.module.radio;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.RadioOnline;
import com.garronia.single_theme.AbstractActivity;

import java.io.IOException;

public class RadioPlayerActivity extends AbstractActivity {
	
	private ProgressBar mProgressBar;
	private Button mBtnPlayToggle;
	private RadioOnline radioOnline;
	private MediaPlayer player;
	private String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio_online);
		
		// When the base class requires the splash screen first, the activity closes without
		// binding views or creating a player, so those fields stay null.
		if (forceStartSplashscreen) {
			finish();
		} else {
			// Keeps the display awake while this screen is shown, so the device does not sleep
			// during listening.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			if (getIntent().getExtras() != null) {
				radioOnline = getIntent().getExtras().getParcelable("radioOnline");
				url = getIntent().getExtras().getString("url");
				// A missing "url" extra becomes an empty string, so setDataSource later receives a
				// string rather than null.
				if (url == null)
					url = "";
			}
			// Views must be bound before the player is built, because the catch blocks in
			// initializeMediaPlayer write to mBtnPlayToggle and mProgressBar.
			_outletObject();
			initializeMediaPlayer();
		}
	}
	
	/**
	 * Chooses by isPlaying: a playing stream is stopped and the controls reset to idle; otherwise
	 * preparation starts and the progress bar is shown.
	 */
	public void playToggleAction(View v) {
		boolean isPlaying = player.isPlaying();
		
		if (isPlaying) {
			stopPlaying();
			mBtnPlayToggle.setText(R.string.play);
			mProgressBar.setVisibility(View.GONE);
		} else {
			startPlaying();
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	public void closeAction(View v){
		finish();
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		NetworkImageView mImgStation = (NetworkImageView) findViewById(R.id.imgStation);
		TextView mLblName = (TextView) findViewById(R.id.lblName);
		mBtnPlayToggle = (Button) findViewById(R.id.btnPlayToggle);
		 
		mProgressBar.setVisibility(View.GONE);
		
		// A missing station hides both views, while a missing image or an empty name hides only
		// that one view.
		if (radioOnline != null) {
			if (radioOnline.image != null) {
				mImgStation.setImageUrl(radioOnline.image.hdURL, MyApplication.getInstance().getImageLoader());
			} else {
				mImgStation.setVisibility(View.GONE);
			}
			
			if( radioOnline.name != null && !radioOnline.name.equals("") ){
				mLblName.setText(radioOnline.name);
			} else {
				mLblName.setVisibility(View.GONE);
			}
		} else {
			mLblName.setVisibility(View.GONE);
			mImgStation.setVisibility(View.GONE);
		}
		
		// The station image takes a 3:2 box; for example, a 1080 px wide screen gives 1080 / 1.5 =
		// 720 px of height.
		int screenWidth = ScreenDeviceHelper.width(this);
		ViewGroup.LayoutParams imageLayoutParam = mImgStation.getLayoutParams();
		imageLayoutParam.height = (int)( (float)screenWidth / 1.5f );
		mImgStation.setLayoutParams(imageLayoutParam);
	}
	
	/**
	 * Creates a new idle player on url; if setDataSource throws, the user sees a toast and the
	 * controls return to idle.
	 */
	private void initializeMediaPlayer() {
		player = new MediaPlayer();
		try {
			player.setDataSource(url);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Toast.makeText(this, "Cannot play radio online! Please try again later.", Toast.LENGTH_LONG).show();
			mBtnPlayToggle.setText(R.string.play);
			mProgressBar.setVisibility(View.GONE);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Toast.makeText(this, "Cannot play radio online! Please try again later.", Toast.LENGTH_LONG).show();
			mBtnPlayToggle.setText(R.string.play);
			mProgressBar.setVisibility(View.GONE);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, "Cannot play radio online! Please try again later.", Toast.LENGTH_LONG).show();
			mBtnPlayToggle.setText(R.string.play);
			mProgressBar.setVisibility(View.GONE);
		}
		
		// Buffering progress is only logged as a percentage; it does not change the UI.
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				Log.i("Buffering", "" + percent);
			}
		});
	}
	
	/**
	 * Leaving the screen ends playback: the player is stopped if playing, released either way, and
	 * replaced, and the controls are reset, so the toggle works on return.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		if (player != null) {
			boolean isPlaying = player.isPlaying();
			if (isPlaying) {
				player.stop();
				player.release();
				initializeMediaPlayer();
				mBtnPlayToggle.setText(R.string.play);
				mProgressBar.setVisibility(View.GONE);
			} else {
				player.release();
				initializeMediaPlayer();
				mBtnPlayToggle.setText(R.string.play);
				mProgressBar.setVisibility(View.GONE);
			}		
		}
	}
	
	/**
	 * Final release; unlike onPause, no replacement player is built here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (player != null) {
			boolean isPlaying = player.isPlaying();
			if (isPlaying) {
				player.stop();
				player.release();
			} else {
				player.release();
			}
		}
	}
	
	/**
	 * prepareAsync returns at once, so the button shows the buffering text until onPrepared starts
	 * playback and switches it to pause. Exceptions from prepareAsync are only printed.
	 */
	private void startPlaying() {
		mBtnPlayToggle.setText(R.string.bufferring);
		
		try {
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mBtnPlayToggle.setText(R.string.pause);
				player.start();
			}
		});
		
		// On a playback error the user gets a toast, the controls go back to idle, and the failed
		// player is released and replaced; returning true marks the error as handled.
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Toast.makeText(RadioPlayerActivity.this, "Cannot play radio online! Please try again later.", Toast.LENGTH_LONG).show();
				mBtnPlayToggle.setText(R.string.play);
				mProgressBar.setVisibility(View.GONE);
				mp.release();
				initializeMediaPlayer();
				return true;
			}
		});
	}
	
	/**
	 * Acts only while playing: it stops, releases and rebuilds the player, because a stopped
	 * MediaPlayer cannot start again without new preparation.
	 */
	private void stopPlaying() {
		boolean isPlaying = player.isPlaying();
		
		if (isPlaying) {
			player.stop();
			player.release();
			
			initializeMediaPlayer();
		}
	}
	
}
