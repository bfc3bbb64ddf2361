package com.garronia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

/**
 * A NetworkImageView that can also show a local bitmap (a member's default or just-cropped
 * avatar). Whichever of setImageUrl and setLocalImageBitmap was called last is what shows.
 */
public class CustomNetworkImageView extends NetworkImageView {

	/**
	 * True from setLocalImageBitmap until the next setImageUrl. onLayout reads it.
	 */
	private boolean mShowLocal = false;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the bitmap in place of any URL image. The URL is dropped, which also cancels a load
	 * still in flight, so its reply cannot replace the bitmap.
	 */
	public void setLocalImageBitmap(Bitmap bitmap) {
		mShowLocal = true;
		// Calls the base method, not this class's override, so mShowLocal stays true.
		super.setImageUrl(null, null);
		setImageBitmap(bitmap);
	}

	@Override
	public void setImageUrl(String url, ImageLoader imageLoader) {
		// Cleared first so that later layouts reach the base class, which loads the URL.
		mShowLocal = false;
		super.setImageUrl(url, imageLoader);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// With no URL the base class would clear the image on each layout, so it is skipped while
		// the local bitmap shows (ImageView itself adds nothing to onLayout).
		if (!mShowLocal) {
			super.onLayout(changed, left, top, right, bottom);
		}
	}
}
