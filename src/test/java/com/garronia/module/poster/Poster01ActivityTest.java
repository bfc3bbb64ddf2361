/*
 * Tests the poster screen. The image loads into a zoomable view and is stored in the image cache.
 * A two-finger pinch built from raw motion events enlarges it. Opening the same poster again
 * requests only the poster record. shown waits until the view has a drawable, and scale reads the
 * zoom from the image matrix.
 */
package com.garronia.module.poster;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.model.da.ImageCacheDA;
import com.garronia.stub.Backend;
import com.garronia.view.TouchImageView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import static com.garronia.module.PlaceScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Poster01ActivityTest extends AppHarness {

	private static TouchImageView shown(Poster01Activity screen) throws Exception {
		final TouchImageView image = (TouchImageView) screen.findViewById(R.id.img);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return image.getDrawable() != null;
			}
		});
		return image;
	}

	private static float scale(TouchImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// The horizontal scale entry of the 3x3 matrix is used as the zoom level.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on the middle row, at these distances from the centre: down, apart, up. */
	private static void pinch(TouchImageView image, float... half) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		props[1].id = 1;
		// The pointer index is packed into the action bits; shifting 1 marks the down and up
		// actions as belonging to the second finger.
		int shift = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int i = 0; i < half.length; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = image.getWidth() / 2f - half[i];
			at[1].x = image.getWidth() / 2f + half[i];
			at[0].y = at[1].y = image.getHeight() / 2f;
			// The first event puts down finger one, the second puts down finger two, the last
			// lifts finger two, and any between move both. With 100, 100, 130, 150, 150 the
			// fingers go from 200 to 300 pixels apart.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_POINTER_DOWN | shift
					: i == half.length - 1 ? MotionEvent.ACTION_POINTER_UP | shift : MotionEvent.ACTION_MOVE;
			// Events are 20 ms apart; only the first carries one pointer and the rest carry two.
			image.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, action, i == 0 ? 1 : 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	@Test
	public void posterLoadsIsCachedAndZooms() throws Exception {
		Poster01Activity screen = open(tab("Poster"));
		TouchImageView image = shown(screen);
		assertTrue(ImageCacheDA.existsCache(app, Backend.BASE + "/images/4/poster_summer.png"));

		float fitted = scale(image);
		pinch(image, 100, 100, 130, 150, 150);
		// Spreading the fingers from 200 to 300 pixels must raise the scale by more than 10%.
		assertTrue(scale(image) > fitted * 1.1f);

		backend.served.clear();
		shown(start(Poster01Activity.class, screen.getIntent()));
		settle(app);
		// The second opening fetches only the poster record, with no image request.
		assertEquals(Arrays.asList("posterByID"), backend.served);
	}
}
