package com.garronia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Information;
import com.garronia.model.InformationCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * Information rows for InformationFeed02: a small 3:2 image left of the name and a short detail.
 */
public class InformationFeed2Adapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private MyApplication myApplication;
	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	private Typeface tfBold, tfNormal;
	private List<Information> mInformations = new ArrayList<Information>();

	/**
	 * The category is not read: the rows need only the items, and a category built from
	 * layout_param holds nothing but its id.
	 */
	public InformationFeed2Adapter(Context context, InformationCategory category) {
		mInflater = LayoutInflater.from(context);
		myApplication = (MyApplication) context.getApplicationContext();
		tfBold = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Black.ttf");
		tfNormal = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Bold.ttf");
	}

	/**
	 * Appends one page to the rows already shown.
	 */
	public void addAllItems(List<Information> items) {
		mInformations.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mInformations.size();
	}

	@Override
	public Information getItem(int position) {
		return mInformations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;

		if (row == null) {
			row = mInflater.inflate(R.layout.cell_feed2, parent, false);
			holder = new ViewHolder();
			holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
			holder.lblName = (TextView) row.findViewById(R.id.lblName);
			holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
			holder.lblName.setTypeface(tfBold);
			holder.lblDetail.setTypeface(tfNormal);
			// Shown for rows without an image, and while an image loads.
			holder.imgItem.setDefaultImageResId(R.drawable.noimage_3column);

			// 3:2 from the fixed width in the cell layout, e.g. 240 px wide gives 160 px high.
			ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
			imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
			holder.imgItem.setLayoutParams(imageLayoutParam);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Information item = mInformations.get(position);

		if (item.fit_image == 1) {
			holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		holder.lblName.setText(item.name);

		// Detail of 150 characters or more is cut to 150 with "..." added.
		int maxLength = 150;
		String detail = StringHelper.stripHTML(item.detail).replace("\n", " ");
		if (detail.length() >= maxLength) {
			detail = String.format("%s...", detail.substring(0, maxLength));
		}
		holder.lblDetail.setText(detail);

		holder.lblName.setTextColor(myApplication.contentTopicColor);
		holder.lblDetail.setTextColor(myApplication.contentDetailColor);

		// A null URL shows the default image and cancels a recycled row's earlier load.
		holder.imgItem.setImageUrl(item.image != null ? item.image.mediumURL : null, mImageLoader);

		return row;
	}

	/**
	 * Drops the rows; called from the activity's onDestroy.
	 */
	public void clearCache() {
		mInformations.clear();
		notifyDataSetChanged();
	}

	private class ViewHolder {
		NetworkImageView imgItem;
		TextView lblName;
		TextView lblDetail;
	}
}
