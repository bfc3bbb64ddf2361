package com.garronia.adapter;

import android.content.Context;

import com.garronia.app.R;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;

import java.util.ArrayList;

/**
 * Information rows for InformationFeed01: a full-width image above the name and a short detail.
 */
public class InformationFeed1Adapter extends FeedAdapter<Information> {

	/**
	 * The category is not read: the rows need only the items, and a category built from
	 * layout_param holds nothing but its id.
	 */
	public InformationFeed1Adapter(Context context, InformationCategory category) {
		this(context, R.layout.cell_feed1);
	}

	/**
	 * Package-private so that InformationFeed2Adapter can reuse every row rule with its own
	 * layout.
	 */
	InformationFeed1Adapter(Context context, int layout) {
		super(context, layout, new ArrayList<Information>());
	}

	@Override
	String name(Information item) {
		return item.name;
	}

	@Override
	String detail(Information item) {
		return shortDetail(item.detail);
	}

	@Override
	String imageURL(Information item) {
		// An item without an image gives null, so the row shows the default image.
		return item.image != null ? item.image.mediumURL : null;
	}

	@Override
	boolean fitImage(Information item) {
		// Only 1 fits the whole image; any other value crops it.
		return item.fit_image == 1;
	}
}
