/*
 * A WebView with a transparent background whose client sends links out of the page instead of
 * loading them in place. Mail, external-app, document and dial links go to system intents. Other
 * web links open in `WebsiteActivity`, and `radio:` links start `RadioPlayerActivity`. Any scheme
 * it does not know is left to the WebView to load.
 */
package com.garronia.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garronia.model.RadioOnline;
import com.garronia.module.radio.RadioPlayerActivity;
import com.garronia.module.website.WebsiteActivity;

public class ContentWebView extends WebView {

	public ContentWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
	
	private void init() {
		WebViewClient webClient = new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops loading any page whose certificate fails.
				super.onReceivedSslError(view, handler, error);
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("mailto:")) { // Email link
					Log.i("TAG", "MAILTO: ");
					Intent mailIntent = new Intent(Intent.ACTION_VIEW);
					mailIntent.setData(Uri.parse(url));
					getContext().startActivity(mailIntent);
					return true;
				} else if (url.startsWith("http://") || url.startsWith("https://")) { // General link
					if (url.contains("line.me")){ // Line Page
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						getContext().startActivity(i);
					} else if((url.endsWith(".pdf")) || (url.endsWith(".xls")) || (url.endsWith(".xlsx")) ||
							(url.endsWith(".doc")) || (url.endsWith(".docx")) || (url.endsWith(".ppt")) ||
									(url.endsWith(".pptx"))) { // Document file
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						getContext().startActivity(intent);
					} else { // Other URL			
						Intent intent = new Intent(getContext(), WebsiteActivity.class);
						intent.putExtra("website_url", url);
						intent.putExtra("layout_name", "Web Browser");
						getContext().startActivity(intent);
					}
					return true;
				} else if (url.startsWith("dial:") ) { // Phone call
					String realNumber = url;
					try {
						url = url.replace("dial://", "tel:");
						url = url.replace("dial:", "tel:");
						url = url.replace("#", "%23");
						final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						getContext().startActivity(intent);
					} catch (Exception e) {
						realNumber = realNumber.replace("dial://", "");
						realNumber = realNumber.replace("dial:", "");
						e.printStackTrace();
						new AlertDialog.Builder(getContext()).setTitle("Your device not supported phone call")
								.setMessage("Please directly call to this number: " + realNumber)
								.show();
					}
					return true;
				} else if (url.startsWith("tel:") ) { // Phone call
					String realNumber = url;
					try {
						// `ACTION_CALL` places the call directly and needs the call permission;
						// when it is refused, the exception is caught below.
						final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
						getContext().startActivity(intent);
					} catch (Exception e) {
						realNumber = realNumber.replace("dial://", "");
						realNumber = realNumber.replace("dial:", "");
						e.printStackTrace();
						new AlertDialog.Builder(getContext()).setTitle("Your device not supported phone call")
								.setMessage("Please directly call to this number: " + realNumber)
								.show();
					}
					return true;
				} else if (url.startsWith("radio:") ) { // Radio
					Intent radioIntent = new Intent(getContext(), RadioPlayerActivity.class);
					// The WebView's tag, when set, must be a `RadioOnline`, and it is passed along
					// with the stream URL.
					if (view.getTag() != null) {
						RadioOnline rOnline = (RadioOnline) view.getTag();
						radioIntent.putExtra("radioOnline", rOnline);
					}
					radioIntent.putExtra("url", url.replace("radio://", "http://"));
					getContext().startActivity(radioIntent);
					return true;
				}
				// Returning false lets the WebView load any other scheme itself.
				return false;
			}
		};

		this.setBackgroundColor(0x00000000);
		this.setWebViewClient(webClient);
	}
}
