package com.garronia.fragment.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.fragment.GalleryImageItemFragment;
import com.garronia.model.GalleryImage;

import java.util.List;

/**
 * Pages of a detail screen's gallery, one GalleryImageItemFragment per image; each page gets the
 * whole list so a tap can open the full-screen gallery.
 */
public class GalleryImageFragmentAdapter extends FragmentStatePagerAdapter {

	/**
	 * Kept as given, so each page opens the full-screen gallery with the same images in the same
	 * order.
	 */
	private List<GalleryImage> mGalleries;

	public GalleryImageFragmentAdapter(FragmentManager fm, Context context, List<GalleryImage> galleries) {
		super(fm);
		mGalleries = galleries;
	}

	@Override
	public Fragment getItem(int position) {
		// Pages are built only when the pager asks. The state adapter destroys pages out of range
		// and builds them again here.
		return GalleryImageItemFragment.newInstance(mGalleries, mGalleries.get(position));
	}

	@Override
	public int getCount() {
		return mGalleries.size();
	}

	/**
	 * Called from the activity's onDestroy. The pages' images live in the shared Volley cache and
	 * the pages themselves in the fragment manager, which goes with the activity, so there is
	 * nothing to free here; the pager is not changed, as that would run fragment transactions
	 * during destroy.
	 */
	public void clearCache() {
	}
}
