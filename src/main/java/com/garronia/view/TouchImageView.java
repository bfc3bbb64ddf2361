package com.garronia.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom (1x to 4x of the fitted size) and drag. A new bitmap starts fitted
 * and centred; dragging stops at the image's edges.
 */
@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends ImageView {

	/**
	 * The limit is relative to the fitted scale, not to bitmap pixels. With a fit scale of 0.5,
	 * the largest on-screen scale is 2.0.
	 */
	private static final float MAX_ZOOM = 4f;

	private Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private PointF mLast = new PointF();
	/**
	 * Zoom relative to the fitted size, kept between 1 and MAX_ZOOM. fitImage resets it to 1.
	 */
	private float mZoom = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only MATRIX scale type uses the matrix passed to setImageMatrix.
		setScaleType(ScaleType.MATRIX);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// Keeps the zoom between the fitted size and MAX_ZOOM times it.
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
				// Gives the factor actually applied, e.g. mZoom 3.5 and a gesture factor of 1.5
				// give newZoom min(4, 5.25) = 4, so the factor becomes 4 / 3.5 ≈ 1.14.
				factor = newZoom / mZoom;
				mZoom = newZoom;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// Zooming out around a focus point can open a gap at an edge, so the image is
				// re-bounded after each scale.
				keepInBounds();
				setImageMatrix(mMatrix);
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// Runs after super so that getDrawable already returns the new bitmap.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A bitmap set before layout meets a zero size and is skipped by fitImage. This call fits
		// it once the size is known.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every event first so it can follow a pinch from its start.
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLast.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// One finger drags; during a pinch the scale listener moves the image.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
					mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
					keepInBounds();
					setImageMatrix(mMatrix);
				}
				// Updated even when no drag happened, so the first move after a pinch does not
				// jump.
				mLast.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// The finger left on screen continues the drag from where it is.
				int index = event.getActionIndex() == 0 ? 1 : 0;
				mLast.set(event.getX(index), event.getY(index));
				break;
		}
		// Consuming every event keeps the following moves of the gesture coming to this view.
		return true;
	}

	/**
	 * Scales the drawable to fit the view and centres it, resetting the zoom.
	 */
	private void fitImage() {
		Drawable drawable = getDrawable();
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		// Skips a view that has no size yet and a drawable with no intrinsic size, which also
		// avoids dividing by zero.
		if (drawable == null || viewWidth == 0 || viewHeight == 0
				|| drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		float imageWidth = drawable.getIntrinsicWidth();
		float imageHeight = drawable.getIntrinsicHeight();
		// E.g. a 1000x500 image in a 500x500 view gives min(0.5, 1.0) = 0.5. The image shows at
		// 500x250 and is moved down by (500 - 250) / 2 = 125.
		float fitScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
		mZoom = 1f;
		mMatrix.setScale(fitScale, fitScale);
		mMatrix.postTranslate((viewWidth - imageWidth * fitScale) / 2f, (viewHeight - imageHeight * fitScale) / 2f);
		setImageMatrix(mMatrix);
	}

	/**
	 * Centres the image on an axis where it is smaller than the view; otherwise stops it from
	 * leaving a gap at an edge.
	 */
	private void keepInBounds() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		// Maps the drawable's bounds through the current matrix to get where it sits on screen.
		RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(boundDelta(rect.left, rect.right, getWidth()), boundDelta(rect.top, rect.bottom, getHeight()));
	}

	private static float boundDelta(float start, float end, int viewSize) {
		float size = end - start;
		if (size <= viewSize) {
			// E.g. start 10, end 310 and view 500 give (500 - 300) / 2 - 10 = 90, which centres
			// the image.
			return (viewSize - size) / 2f - start;
		}
		if (start > 0) {
			// E.g. start 20, end 820 and view 500 give -20, which closes the gap on the left.
			return -start;
		}
		if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
