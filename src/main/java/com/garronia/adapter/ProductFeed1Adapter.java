package com.garronia.adapter;

import android.content.Context;

import com.garronia.app.R;
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;

import java.util.ArrayList;

/**
 * Product rows for ProductFeed01: a full-width image above the name and a short detail.
 */
public class ProductFeed1Adapter extends FeedAdapter<Product> {

	/**
	 * The category is not read: the rows need only the items, and a category built from
	 * layout_param holds nothing but its id.
	 */
	public ProductFeed1Adapter(Context context, ProductCategory category) {
		this(context, R.layout.cell_feed1);
	}

	/**
	 * Package-private so that ProductFeed2Adapter can reuse every row rule with its own layout.
	 */
	ProductFeed1Adapter(Context context, int layout) {
		super(context, layout, new ArrayList<Product>());
	}

	@Override
	String name(Product item) {
		return item.name;
	}

	@Override
	String detail(Product item) {
		return shortDetail(item.detail);
	}

	@Override
	String imageURL(Product item) {
		// A product without an image gives null, so the row shows the default image.
		return item.image != null ? item.image.mediumURL : null;
	}

	@Override
	boolean fitImage(Product item) {
		// Only 1 fits the whole image; any other value crops it.
		return item.fit_image == 1;
	}
}
