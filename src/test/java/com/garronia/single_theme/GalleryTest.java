package com.garronia.single_theme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.garronia.ContentHarness;
import com.garronia.app.R;
import com.garronia.model.GalleryImage;
import com.garronia.stub.Backend;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryTest extends ContentHarness {

	/** The view of the pager's current page. */
	private static View page(ViewPager pager) {
		return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** Volley's image loader hands images over 100 ms after they arrive, by the looper's clock. */
	private static void waitImage(final ImageView image) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return image.getDrawable() != null;
			}
		});
	}

	/** Answers yes to "save photo?" and returns the file the media scan was told of. */
	private File saveAndScan(Activity activity) throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String saved = activity.getString(R.string.photo_was_saved);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && saved.equals(String.valueOf(shadowOf(dialog).getTitle()));
			}
		});
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		return new File(scan.getData().getPath());
	}

	private Activity newsDetail() throws Exception {
		Activity detail = open(splash(new Intent().putExtra("notification_type", 2).putExtra("notification_item_id", 12)));
		waitShown(detail, "Grand opening of our new branch");
		return detail;
	}

	@Test
	public void galleryPagesOpenTheFullScreenGalleryAndSaveTheImage() throws Exception {
		Activity detail = newsDetail();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		pager.setCurrentItem(1);
		waitImage((ImageView) page(pager).findViewById(R.id.imgGallery));

		page(pager).performClick();
		Intent intent = nextStarted(detail);
		List<GalleryImage> galleries = intent.getParcelableArrayListExtra("galleries");
		assertEquals(3, galleries.size());
		assertEquals(galleries.get(1).id, ((GalleryImage) intent.getParcelableExtra("gallery")).id);
		ItemGalleryActivity full = (ItemGalleryActivity) open(intent);
		ViewPager fullPager = (ViewPager) full.findViewById(R.id.pager);
		assertEquals(1, fullPager.getCurrentItem());
		waitImage((ImageView) page(fullPager).findViewById(R.id.imgGallery));

		assertTrue(page(pager).performLongClick());
		File saved = saveAndScan(detail);
		assertTrue(saved.getPath(), saved.isFile() && saved.getParent().equals(app.sdRootDir));
	}

	@Test
	public void imageScreensShowTheImageAndZoomSavesIt() throws Exception {
		splash(new Intent(Intent.ACTION_MAIN));
		String url = Backend.BASE + "/images/4/news12_g1.png?size=o";
		FullScreenImageActivity image = start(FullScreenImageActivity.class, new Intent().putExtra("image_url", url));
		waitImage((ImageView) image.findViewById(R.id.img));

		ImageZoomActivity zoom = start(ImageZoomActivity.class, new Intent().putExtra("image_url", url));
		waitImage((ImageView) zoom.findViewById(R.id.imageView));
		zoom.findViewById(R.id.imgSavePhoto).performClick();
		File saved = saveAndScan(zoom);
		assertTrue(saved.getPath(), saved.isFile() && saved.getParent().equals(app.sdRootDir));
	}

	@Test
	public void noSavingWhereTheShopForbidsIt() throws Exception {
		backend.data.getJSONArray("shops").getJSONObject(3).put("can_save_image", 0);
		Activity detail = newsDetail();
		assertFalse(page((ViewPager) detail.findViewById(R.id.pager)).performLongClick());

		ImageZoomActivity zoom = start(ImageZoomActivity.class,
				new Intent().putExtra("image_url", Backend.BASE + "/images/4/news12_g1.png"));
		assertEquals(View.INVISIBLE, zoom.findViewById(R.id.imgSavePhoto).getVisibility());
	}
}
