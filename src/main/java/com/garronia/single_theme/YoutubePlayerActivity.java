package com.garronia.single_theme;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garronia.app.R;

/**
 * Full-screen YouTube playback of the "videoID" extra, through YouTube's embed page in a WebView.
 */
public class YoutubePlayerActivity extends Activity {

	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which throws if a window feature is requested
		// afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_youtube_player);

		String videoID = getIntent().getStringExtra("videoID");

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// The chrome client is what lets the WebView play HTML5 video; the view client keeps the
		// player's own navigation inside this screen.
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl("https://www.youtube.com/embed/" + videoID);
	}

	@Override
	protected void onPause() {
		// Lets the WebView pause its processing while the screen is hidden. onResume undoes this.
		mWebView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView. It must not be used after this call.
		mWebView.destroy();
		super.onDestroy();
	}
}
