package com.garronia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;
import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;

import java.util.List;

/**
 * What the feed adapters share: rows of an image with a name and a short detail in the theme
 * colours. cell_feed1 puts a full-width 3:2 image above the text, cell_feed2 a small 3:2 image at
 * its left.
 */
abstract class FeedAdapter<T> extends BaseAdapter {

	protected final List<T> mItems;
	private final int mLayout;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final MyApplication myApplication;
	/**
	 * This is the application's single loader, so every adapter shares one image cache.
	 */
	private final ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	private final Typeface tfBold, tfNormal;

	FeedAdapter(Context context, int layout, List<T> items) {
		mContext = context;
		mLayout = layout;
		mItems = items;
		mInflater = LayoutInflater.from(context);
		myApplication = (MyApplication) context.getApplicationContext();
		// Both typefaces are loaded once per adapter rather than once per row. tfBold is used for
		// names and tfNormal for details.
		tfBold = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Black.ttf");
		tfNormal = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Bold.ttf");
	}

	abstract String name(T item);

	/** The detail text; an empty one hides its line. */
	abstract String detail(T item);

	/** Null when the item has no image. */
	abstract String imageURL(T item);

	/**
	 * True fits the whole image inside the 3:2 box. False crops the image to fill the box.
	 */
	abstract boolean fitImage(T item);

	/** HTML as plain text on one line, cut to 150 characters with "..." added. */
	static String shortDetail(String html) {
		int maxLength = 150;
		String detail = StringHelper.stripHTML(html).replace("\n", " ");
		// Text of exactly 150 characters also gets "...". For example, 200 characters become the
		// first 150 plus "...", 153 in all.
		if (detail.length() >= maxLength) {
			detail = String.format("%s...", detail.substring(0, maxLength));
		}
		return detail;
	}

	/**
	 * Appends one page to the rows already shown.
	 */
	public void addAllItems(List<T> items) {
		// The rows go into the list given at construction, so a caller holding that list sees them
		// too.
		mItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public T getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		// The views are looked up and the image height set only for a newly inflated row. A
		// recycled row already has both.
		if (row == null) {
			row = mInflater.inflate(mLayout, parent, false);
			holder = new ViewHolder();
			holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
			holder.lblName = (TextView) row.findViewById(R.id.lblName);
			holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
			holder.lblName.setTypeface(tfBold);
			holder.lblDetail.setTypeface(tfNormal);
			// Shown for items without an image, and while an image loads.
			holder.imgItem.setDefaultImageResId(R.drawable.noimage_3column);

			// 3:2 from the image's fixed width in the cell, or from the screen width where it fills
			// the row; e.g. 720 px wide gives 480 px high.
			ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
			int width = imageLayoutParam.width > 0 ? imageLayoutParam.width : ScreenDeviceHelper.width(mContext);
			imageLayoutParam.height = (int) (width / 1.5f);
			holder.imgItem.setLayoutParams(imageLayoutParam);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		T item = mItems.get(position);

		// Set on every bind, both ways, because a recycled row keeps the scale type of the item it
		// showed before.
		if (fitImage(item)) {
			holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		holder.lblName.setText(name(item));
		String detail = detail(item);
		// Visibility is set both ways because a recycled row may have hidden this line. A null
		// detail also hides it.
		if (detail != null && !detail.equals("")) {
			holder.lblDetail.setVisibility(View.VISIBLE);
			holder.lblDetail.setText(detail);
		} else {
			holder.lblDetail.setVisibility(View.GONE);
		}

		// Read on every bind, so colours reloaded by initialShopAndTheme show on the next bind.
		holder.lblName.setTextColor(myApplication.contentTopicColor);
		holder.lblDetail.setTextColor(myApplication.contentDetailColor);

		// A null URL shows the default image and cancels a recycled row's earlier load.
		holder.imgItem.setImageUrl(imageURL(item), mImageLoader);

		return row;
	}

	public void clearCache() {
	}

	/**
	 * Kept in the row's tag, so the views are found once per inflated row.
	 */
	private class ViewHolder {
		NetworkImageView imgItem;
		TextView lblName;
		TextView lblDetail;
	}
}
