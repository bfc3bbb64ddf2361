package com.garronia.adapter;

import android.content.Context;

import com.garronia.app.R;
import com.garronia.model.News;

import java.util.ArrayList;

/**
 * News rows for NewsFeed02: a full-width image above the title and a short detail.
 */
public class NewsFeed1Adapter extends FeedAdapter<News> {

	public NewsFeed1Adapter(Context context) {
		// Starts empty; each page is added through addAllItems.
		super(context, R.layout.cell_feed1, new ArrayList<News>());
	}

	@Override
	String name(News item) {
		return item.name;
	}

	@Override
	String detail(News item) {
		return shortDetail(item.detail);
	}

	@Override
	String imageURL(News item) {
		return item.image != null ? item.image.mediumURL : null;
	}

	@Override
	boolean fitImage(News item) {
		// Only 1 fits the whole image; any other value crops it.
		return item.fit_image == 1;
	}
}
