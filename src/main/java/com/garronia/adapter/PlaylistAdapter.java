package com.garronia.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Playlist;

import java.util.List;

/**
 * Playlist rows for Playlist01: a small 3:2 cover left of the title and its description.
 */
public class PlaylistAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private MyApplication myApplication;
	private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
	private Typeface tfBold, tfNormal;
	private List<Playlist> playlists;

	/**
	 * Keeps the caller's list itself, so the activity reads the same rows by position.
	 */
	public PlaylistAdapter(Context context, List<Playlist> playlists) {
		this.playlists = playlists;
		mInflater = LayoutInflater.from(context);
		myApplication = (MyApplication) context.getApplicationContext();
		tfBold = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Black.ttf");
		tfNormal = Typeface.createFromAsset(context.getAssets(), "ThaiSansNeue-Bold.ttf");
	}

	/**
	 * Appends one page to the caller's list.
	 */
	public void addItems(List<Playlist> items) {
		playlists.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlists.size();
	}

	@Override
	public Playlist getItem(int position) {
		return playlists.get(position);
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
			// Shown for playlists without a cover, and while a cover loads.
			holder.imgItem.setDefaultImageResId(R.drawable.noimage_3column);

			// 3:2 from the fixed width in the cell layout, e.g. 240 px wide gives 160 px high.
			ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
			imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
			holder.imgItem.setLayoutParams(imageLayoutParam);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		Playlist playlist = playlists.get(position);

		holder.lblName.setText(playlist.title);
		// summary stays null when the playlist has no description.
		if (playlist.summary != null && !playlist.summary.equals("")) {
			holder.lblDetail.setVisibility(View.VISIBLE);
			holder.lblDetail.setText(playlist.summary);
		} else {
			holder.lblDetail.setVisibility(View.GONE);
		}

		holder.lblName.setTextColor(myApplication.contentTopicColor);
		holder.lblDetail.setTextColor(myApplication.contentDetailColor);

		// A null URL shows the default image and cancels a recycled row's earlier load.
		holder.imgItem.setImageUrl(playlist.image != null ? playlist.image.hdURL : null, mImageLoader);

		return row;
	}

	/**
	 * Empties the list; called from the activity's onDestroy.
	 */
	public void clearCache() {
		playlists.clear();
		notifyDataSetChanged();
	}

	private class ViewHolder {
		NetworkImageView imgItem;
		TextView lblName;
		TextView lblDetail;
	}
}
