/*
 * Checks gallery images in a news detail and on the image screens. A detail opened from a news
 * notification holds a pager. A tap on its page starts the full-screen gallery with all galleries
 * and the tapped one, and a long press saves the image into the app's SD root. The image and zoom
 * screens load one image by address, and the zoom's save button stores it too. When the shop's
 * backend entry forbids saving, the long press goes unhandled and the save button is invisible.
 */
package com.garronia.single_theme;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.garronia.AppHarness;
import com.garronia.app.R;
import com.garronia.model.GalleryImage;
import com.garronia.stub.Backend;

import java.io.File;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GalleryTest extends AppHarness {

	/** The view of the pager's current page. */
	private static View page(ViewPager pager) {
		return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	private Activity newsDetail() throws Exception {
		// Notification type 2 with item id 12 makes the shop open straight onto news item 12.
		Activity detail = open(openShop(new Intent().putExtra("notification_type", 2).putExtra("notification_item_id", 12)));
		waitShown(detail, "Grand opening of our new branch");
		return detail;
	}

	@Test
	public void galleryPagesOpenTheFullScreenGalleryAndSaveTheImage() throws Exception {
		Activity detail = newsDetail();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		// Page 1 is chosen so the full-screen gallery must start on that same position, not on 0.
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

		// performLongClick returns true only when a listener handled it, which it must do here
		// because saving is allowed.
		assertTrue(page(pager).performLongClick());
		File saved = saveAndScan(detail);
		assertTrue(saved.getPath(), saved.isFile() && saved.getParent().equals(app.sdRootDir));
	}

	@Test
	public void imageScreensShowTheImageAndZoomSavesIt() throws Exception {
		openShop();
		String url = Backend.BASE + "/images/4/news12_g1.png";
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
		// The long press must go unhandled because can_save_image is 0.
		assertFalse(page((ViewPager) detail.findViewById(R.id.pager)).performLongClick());

		ImageZoomActivity zoom = start(ImageZoomActivity.class,
				new Intent().putExtra("image_url", Backend.BASE + "/images/4/news12_g1.png"));
		assertEquals(View.INVISIBLE, zoom.findViewById(R.id.imgSavePhoto).getVisibility());
	}
}
