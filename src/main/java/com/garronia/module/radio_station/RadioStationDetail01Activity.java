/*
 * Plays one radio station as a live stream and lets the user step through a list of stations,
 * change the music-stream volume, and pause or resume. The station arrives either as a parcelable
 * along with its list, or as an id that is taken from a layout parameter or ref_id and fetched
 * from the server. setInformation then fills the screen and rebuilds the single MediaPlayer kept
 * in MyApplication, which prepares asynchronously and starts in onPrepared. Because that player
 * outlives the activity, the lifecycle methods check the shop's is_radio_lockscreen_supported
 * flag. At 1, a RadioOnlineService is told to enter or leave the foreground as the screen goes
 * away or returns. At 0, the activity keeps the screen on, holds a Wi-Fi lock and pauses playback
 * on stop.
 */
package com.garronia.module.radio_station;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.RadioStation;
import com.garronia.model.ServerResponse;
import com.garronia.service.RadioOnlineService;
import com.garronia.single_theme.AbstractActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioStationDetail01Activity extends AbstractActivity implements View.OnClickListener, MediaPlayer.OnPreparedListener {

    private ImageView mImgClose;
    private NetworkImageView mImageStation;
    private TextView mLblName;
    private TextView mLblSubtitle;
    private TextView mLblStatus;
    private ImageView mImgPlayPause;
    private ImageView mImgBackward;
    private ImageView mImgForward;
    private SeekBar mVolumeSeekbar;

    private RelativeLayout mLayoutController;
    private RelativeLayout mLayoutVolume;

    /**
     * Stations that backward and forward cycle through; this list is empty when the screen was
     * opened by id, which turns both into no-ops.
     */
    private List<RadioStation> mStations;

    private RadioStation mRadio;

    private AudioManager mAudioManager;
    /**
     * Held only while is_radio_lockscreen_supported is 0, so that Wi-Fi stays up for the stream
     * while the device sleeps.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Station id used by getRadioStationInfo when no station object was passed in.
     */
    private int mRadioID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_detail);

        Bundle data = getIntent().getExtras();

        if (!forceStartSplashscreen) {

            // Must be set before _outletObject, which reads the stream's maximum and current
            // volume for the seek bar.
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Every player view starts hidden and appears only once setInformation has a station.
            _outletObject();

            if (data != null) {
                if (data.containsKey("radio")) {
                    mRadio = (RadioStation) data.getParcelable("radio");
                    mStations = data.getParcelableArrayList("stations");
                    setInformation();
                } else {
                    mStations = new ArrayList<>();
                    if (data.containsKey("layout_param")) {
                        setTitleApplication(data.getString("layout_name"));
                        try {
                            String item = new JSONObject(data.getString("layout_param")).getString("item");

                            // The station id is the second hyphen-separated part of the item
                            // value, so "x-42" gives 42; a value with no hyphen loads nothing.
                            String[] params = item.split("-");
                            if (params.length > 1) {
                                mRadioID = Integer.parseInt(params[1]);
                                getRadioStationInfo();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (data.containsKey("ref_id")) {
                        mRadioID = data.getInt("ref_id", 0);
                        getRadioStationInfo();
                    }
                }


                // Inside a tab, the header with the layout name is shown and the close button is
                // hidden; as a standalone screen it is the other way round.
                if (data.containsKey("is_tab")) {
                    setTitleApplication(getIntent().getExtras().getString("layout_name"));
                    findViewById(R.id.headerLayout).setVisibility(View.VISIBLE);
                    findViewById(R.id.imgClose).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.headerLayout).setVisibility(View.GONE);
                    findViewById(R.id.imgClose).setVisibility(View.VISIBLE);
                }
            }



            if (this.myApplication.shop.is_radio_lockscreen_supported == 0) {
                //ถ้าปิดจอ ยังเปิดหน้าจอต่อไป นอกจากจะกดปิด
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the screen takes the service out of the foreground, and the play/pause
        // icon is synced with the shared player, which may still be playing or may have been
        // paused while the screen was away.
        if (myApplication.shop.is_radio_lockscreen_supported == 1) {
            Intent startIntent = new Intent(RadioStationDetail01Activity.this, RadioOnlineService.class);
            startIntent.setAction("com.garronia.service.action.stopforeground");
            startService(startIntent);
        }

        if (myApplication.mRadioPlayer != null) {
            if (myApplication.mRadioPlayer.isPlaying()) {
                playMode();
            } else {
                pauseMode();
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // With lock-screen support, a playing stream is handed to the service in the foreground
        // together with the current station; a player that isn't playing is paused and the service
        // leaves the foreground. Without support, playback pauses and the Wi-Fi lock is let go.
        if (myApplication.shop.is_radio_lockscreen_supported == 1) {
            if (myApplication.mRadioPlayer != null && myApplication.mRadioPlayer.isPlaying()) {
                Intent startIntent = new Intent(RadioStationDetail01Activity.this, RadioOnlineService.class);
                startIntent.putExtra("radio", mRadio);
                startIntent.setAction("com.garronia.service.action.startforeground");
                startService(startIntent);
            } else {
                if (myApplication.mRadioPlayer != null) {
                    myApplication.mRadioPlayer.pause();
                }

                Intent startIntent = new Intent(RadioStationDetail01Activity.this, RadioOnlineService.class);
                startIntent.setAction("com.garronia.service.action.stopforeground");
                startService(startIntent);
            }
        } else {
            if (myApplication.mRadioPlayer != null) {
                myApplication.mRadioPlayer.pause();
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With lock-screen support, a stream that is still playing is left in MyApplication for
        // the service; only an idle player is stopped, released and cleared. The Wi-Fi lock is
        // released here only in the branch where no player exists.
        if (myApplication.mRadioPlayer != null) {
            if (myApplication.shop.is_radio_lockscreen_supported == 1) {
                if (!myApplication.mRadioPlayer.isPlaying()) {
                    myApplication.mRadioPlayer.stop();
                    myApplication.mRadioPlayer.release();
                    myApplication.mRadioPlayer = null;
                }
            }
        } else {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void setInformation() {
        mLblName.setVisibility(View.VISIBLE);
        mLblSubtitle.setVisibility(View.VISIBLE);
        mLblStatus.setVisibility(View.VISIBLE);
        mLayoutController.setVisibility(View.VISIBLE);
        mLayoutVolume.setVisibility(View.VISIBLE);
        mImageStation.setVisibility(View.VISIBLE);
        mImgBackward.setVisibility(View.VISIBLE);
        mImgForward.setVisibility(View.VISIBLE);
        mImgPlayPause.setVisibility(View.VISIBLE);
        mVolumeSeekbar.setVisibility(View.VISIBLE);

        mLblName.setText(mRadio.name);
        mLblSubtitle.setText(mRadio.subtitle);
        // A station without an image passes no URL, so the view shows its default image instead
        // of the station picture.
        mImageStation.setImageUrl(mRadio.image != null ? mRadio.image.mediumURL : null, MyApplication.getInstance().getImageLoader());

        // Only one player exists at a time: any previous one, possibly still streaming another
        // station, is stopped and released before the new one is built.
        if (myApplication.mRadioPlayer != null) {
            myApplication.mRadioPlayer.stop();
            myApplication.mRadioPlayer.release();
            myApplication.mRadioPlayer = null;
        }

        myApplication.mRadioPlayer = new MediaPlayer();

        if (myApplication.shop.is_radio_lockscreen_supported == 0) {
            //ให้ wifi ทำงานต่อ ตอนล็อคหน้าจอ
            myApplication.mRadioPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // An earlier lock is released before a new one is taken, so switching stations leaves
            // at most one lock held by this activity.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            wifiLock.acquire();
        }

        myApplication.mRadioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        myApplication.mRadioPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Any buffering progress means data is arriving, so the waiting or error text is
                // hidden.
                mLblStatus.setVisibility(View.GONE);
                Log.i("TAG", "AUDIO ON BUFFERING UPDATE");
            }
        });

        myApplication.mRadioPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mLblStatus.setVisibility(View.VISIBLE);
                mLblStatus.setText(R.string.error_cannot_play_radio_streaming);
                // Returning false tells MediaPlayer the error was not handled here.
                return false;
            }
        });

        // The prepared listener must be in place before forcePlay calls prepareAsync, since
        // playback only starts from onPrepared.
        try {
            myApplication.mRadioPlayer.setDataSource(mRadio.url);
            myApplication.mRadioPlayer.setOnPreparedListener(this);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A new player isn't playing, so forcePlay takes its prepare branch and shows the waiting
        // text until onPrepared runs.
        forcePlay();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mLblName = (TextView) findViewById(R.id.lblName);
        mLblSubtitle = (TextView) findViewById(R.id.lblSubtitle);
        mLblStatus = (TextView) findViewById(R.id.lblStatus);

        mLayoutController = (RelativeLayout) findViewById(R.id.layoutController);
        mLayoutVolume = (RelativeLayout) findViewById(R.id.layoutVolume);

        mImageStation = (NetworkImageView) findViewById(R.id.imgStation);

        mImgClose = (ImageView) findViewById(R.id.imgClose);
        mImgBackward = (ImageView) findViewById(R.id.imgBackward);
        mImgForward = (ImageView) findViewById(R.id.imgForward);
        mImgPlayPause = (ImageView) findViewById(R.id.imgPlayPause);
        mVolumeSeekbar = (SeekBar) findViewById(R.id.volumeSeekbar);
        mVolumeSeekbar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeSeekbar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        mVolumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        mImgClose.setOnClickListener(this);
        mImgBackward.setOnClickListener(this);
        mImgForward.setOnClickListener(this);
        mImgPlayPause.setOnClickListener(this);

        // The controller is 40% of the screen width and the volume bar 75%, and the station image
        // is a square with a side of 75% of the width: on a 1080 px screen that gives 432 px, 810
        // px and 810 x 810.
        mLayoutController.getLayoutParams().width = (int) (ScreenDeviceHelper.width(this) * 0.4);
        mLayoutVolume.getLayoutParams().width = (int) (ScreenDeviceHelper.width(this) * 0.75);

        mImageStation.getLayoutParams().width = (int) (ScreenDeviceHelper.width(this) * 0.75);
        mImageStation.getLayoutParams().height = (int) (ScreenDeviceHelper.width(this) * 0.75);

        mLblName.setVisibility(View.GONE);
        mLblSubtitle.setVisibility(View.GONE);
        mLblStatus.setVisibility(View.GONE);
        mLayoutController.setVisibility(View.GONE);
        mLayoutVolume.setVisibility(View.GONE);
        mImageStation.setVisibility(View.GONE);
        mImgBackward.setVisibility(View.GONE);
        mImgForward.setVisibility(View.GONE);
        mImgPlayPause.setVisibility(View.GONE);
        mVolumeSeekbar.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean value = true;
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            // Volume keys move the seek bar by one step and apply it to the music stream; SeekBar
            // clamps progress to 0..max, so at the maximum a further press changes nothing. Both
            // down and up events are kept from super, so the default volume handling doesn't run.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    mVolumeSeekbar.setProgress(mVolumeSeekbar.getProgress() + 1);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeSeekbar.getProgress(), 0);
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    mVolumeSeekbar.setProgress(mVolumeSeekbar.getProgress() - 1);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolumeSeekbar.getProgress(), 0);
                }
                break;
            default:
                value = super.dispatchKeyEvent(event);
                break;
        }
        return value;
    }

    @Override
    public void onClick(View v) {
        if (v == mImgClose) {
            finish();
        } else if (v == mImgBackward) {
            backward();
        } else if (v == mImgForward) {
            forward();
        } else if (v == mImgPlayPause) {
            playPauseToggle();
        }
    }

    /**
     * prepareAsync is legal only on a player that is initialized or stopped. After a pause it
     * throws IllegalStateException, and the catch resumes with start instead. The pause icon is
     * set at once, before preparation ends.
     */
    private void playPauseToggle() {
        mLblStatus.setVisibility(View.GONE);
        if (myApplication.mRadioPlayer.isPlaying()) {
            myApplication.mRadioPlayer.pause();
            pauseMode();
        } else {
            try {
                mLblStatus.setVisibility(View.VISIBLE);
                mLblStatus.setText(R.string.waiting);
                myApplication.mRadioPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                myApplication.mRadioPlayer.start();
                e.printStackTrace();
            }
            playMode();
        }
    }

    /**
     * Works like the toggle, but the waiting text is shown only after prepareAsync has been
     * accepted; with no player yet it does nothing.
     */
    private void forcePlay() {
        if (myApplication.mRadioPlayer != null) {
            mLblStatus.setVisibility(View.GONE);
            if (myApplication.mRadioPlayer.isPlaying()) {
                myApplication.mRadioPlayer.pause();
                pauseMode();
            } else {
                try {
                    myApplication.mRadioPlayer.prepareAsync();
                    mLblStatus.setVisibility(View.VISIBLE);
                    mLblStatus.setText(R.string.waiting);
                } catch (IllegalStateException e) {
                    myApplication.mRadioPlayer.start();
                    e.printStackTrace();
                }
                playMode();
            }
        }
    }

    /**
     * Walks the list while remembering the station before the current one. When the current
     * station is first, or its id isn't in the list, this yields null or the last station, and
     * playback moves to the last. With A, B, C: from B it goes to A, and from A to C.
     */
    private void backward() {
        if (mStations.size() > 1) {
            RadioStation previousRadioStation = null;
            for (RadioStation radio : mStations) {
                if (radio.id == mRadio.id) {
                    break;
                }
                previousRadioStation = radio;
            }

            if (previousRadioStation == null) {
                previousRadioStation = mStations.get(mStations.size() - 1);
            }
            if (previousRadioStation != null) {
                mRadio = previousRadioStation;
                setInformation();
            }
        }
    }

    /**
     * The current station is marked found only when it isn't last, so the next loop pass switches
     * to its successor. From the last station, or one whose id isn't listed, found stays false and
     * playback wraps to the first. With A, B, C: from A it goes to B, and from C to A.
     */
    private void forward() {
        if (mStations.size() > 1) {
            boolean found = false;
            int max = mStations.size();
            for (int i = 0; i < max; i++) {
                RadioStation radio = mStations.get(i);
                if (found) {
                    mRadio = radio;
                    setInformation();
                    break;
                }
                if (radio.id == mRadio.id && i < (mStations.size() - 1)) {
                    found = true;
                }
            }
            if (!found) {
                mRadio = mStations.get(0);
                setInformation();
            }
        }
    }

    /**
     * Runs once asynchronous preparation ends; this is where playback actually starts and the
     * waiting text goes away.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        myApplication.mRadioPlayer.start();
        playMode();
        mLblStatus.setVisibility(View.GONE);
    }

    private void pauseMode() {
        mImgPlayPause.setImageResource(R.drawable.sound_play);
    }

    private void playMode() {
        mImgPlayPause.setImageResource(R.drawable.sound_pause);
    }

    /**
     * Retries the fetch only while no station is loaded; once one is showing, it does nothing.
     */
    public void refresh(View v) {
        if (mRadio == null)
            getRadioStationInfo();
    }

    /**
     * Fetches the station for mRadioID. Success fills the screen and starts playback through
     * setInformation; a closed shop shows its own error, and any other failure shows the failed
     * state, from which refresh can retry.
     */
    private void getRadioStationInfo() {
        RadioStation.getByID(this, mRadioID, new RadioStation.OnResponseGetInfoListener() {
            @Override
            public void onGetListener(RadioStation radioStation, ServerResponse error) {
                if (error == null) {
                    mRadio = radioStation;
                    setInformation();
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
