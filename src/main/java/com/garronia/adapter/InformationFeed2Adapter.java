package com.garronia.adapter;

import android.content.Context;

import com.garronia.app.R;
import com.garronia.model.InformationCategory;

/**
 * Information rows for InformationFeed02: a small image left of the name and a short detail.
 */
public class InformationFeed2Adapter extends InformationFeed1Adapter {

	public InformationFeed2Adapter(Context context, InformationCategory category) {
		// The rows are the same as InformationFeed1Adapter's; only the layout differs.
		super(context, R.layout.cell_feed2);
	}
}
