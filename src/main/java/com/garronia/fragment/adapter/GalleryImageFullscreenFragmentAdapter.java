/*
 * Feeds the full-screen gallery pager, building one page per image and passing that page only its
 * own image.
 */
package com.garronia.fragment.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garronia.fragment.GalleryImageFullscreenItemFragment;
import com.garronia.model.GalleryImage;

import java.util.List;

/**
 * Pages of the full-screen gallery, one GalleryImageFullscreenItemFragment per image.
 */
public class GalleryImageFullscreenFragmentAdapter extends FragmentStatePagerAdapter {

	private List<GalleryImage> mGalleries;

	public GalleryImageFullscreenFragmentAdapter(FragmentManager fm, Context context, List<GalleryImage> galleries) {
		super(fm);
		mGalleries = galleries;
	}

	@Override
	public Fragment getItem(int position) {
		// The list is read at call time, as in getCount, so it must not change while the pager
		// shows it.
		return GalleryImageFullscreenItemFragment.newInstance(mGalleries.get(position));
	}

	@Override
	public int getCount() {
		return mGalleries.size();
	}
}
