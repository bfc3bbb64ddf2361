package com.garronia.adapter;

import android.content.Context;

import com.garronia.app.R;
import com.garronia.model.Playlist;

import java.util.List;

/**
 * Playlist rows for Playlist01: a small cover left of the title and the description.
 */
public class PlaylistAdapter extends FeedAdapter<Playlist> {

	/**
	 * Keeps the caller's list itself, so the activity reads the same rows by position.
	 */
	public PlaylistAdapter(Context context, List<Playlist> playlists) {
		super(context, R.layout.cell_feed2, playlists);
	}

	/**
	 * Appends one page to the caller's list.
	 */
	public void addItems(List<Playlist> items) {
		addAllItems(items);
	}

	@Override
	String name(Playlist item) {
		return item.title;
	}

	/** summary stays null when the playlist has no description. */
	@Override
	String detail(Playlist item) {
		// Shown as given, without shortDetail, so it is neither cut nor stripped of HTML.
		return item.summary;
	}

	@Override
	String imageURL(Playlist item) {
		// Uses the hdURL image, where the other feeds use mediumURL.
		return item.image != null ? item.image.hdURL : null;
	}

	@Override
	boolean fitImage(Playlist item) {
		// Covers are always cropped to fill the 3:2 box.
		return false;
	}
}
