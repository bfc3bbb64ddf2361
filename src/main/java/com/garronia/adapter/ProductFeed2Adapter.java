package com.garronia.adapter;

import android.content.Context;

import com.garronia.app.R;
import com.garronia.model.ProductCategory;

/**
 * Product rows for ProductFeed02: a small image left of the name and a short detail.
 */
public class ProductFeed2Adapter extends ProductFeed1Adapter {

	public ProductFeed2Adapter(Context context, ProductCategory category) {
		// The rows are the same as ProductFeed1Adapter's; only the layout differs.
		super(context, R.layout.cell_feed2);
	}
}
