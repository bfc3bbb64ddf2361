/*
 * Shows a grid of radio categories whose IDs come from a JSON layout parameter, and opens the next
 * configured screen when one is tapped. onCreate reads layout_code, layout_name and layout_param
 * from the intent. Unless the splash screen must run first, it then binds the grid and adapter and
 * loads the categories. refresh parses the ID list, fetches those categories, and on success
 * appends them to mCategories, which the adapter reads directly. A failure shows either a
 * shop-closed message or a server-failure state. A tap splits layout_code into the next activity's
 * name and the codes that screen receives.
 */
package com.garronia.module.radio_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.RadioCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioCategory01Activity extends AbstractActivity {
	
	private List<RadioCategory> mCategories = new ArrayList<>();
	
	private GridView mGridView;
	private RadioCategoryAdapter mAdapter;
	private String layout_param;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radio_category_01);
		
		// getExtras() is used without a null check, so this activity must be started with extras.
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		layout_param = getIntent().getExtras().getString("layout_param");
		
		if (!forceStartSplashscreen) {
			_outletObject();
			setTitleApplication(layout_name);
			refresh(null);
		}
	}
	
	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.clearCache();
		}
		super.onDestroy();
	}
	
	public void refresh(View v) {
		String[] ids;
		try {
			// layout_param must be a JSON object whose "category" value is a comma-separated
			// string; for example, {"category":"3,7"} gives ids ["3","7"]. A parse error or a
			// missing key leaves an empty array, and the request is still sent.
			ids = new JSONObject(layout_param).getString("category").split(",");
		} catch (JSONException e) {
			ids = new String[] {};
			e.printStackTrace();
		}
		
		RadioCategory.getByIDs(this, ids, new RadioCategory.OnResponseListener() {
			@Override
			public void onGetListener(List<RadioCategory> aCategories, ServerResponse error) {
				if (error == null) {
					normalState();
					// Results are appended rather than replacing the list, so a second refresh
					// adds the returned categories after those already shown.
					mCategories.addAll(aCategories);
					mAdapter.notifyDataSetChanged();
				} else {
					// A shop-closed code gets its own message; every other error code falls
					// through to the generic failure state.
					if( error.code.equals(myApplication.SHOP_CLOSE_CODE) ){
						errorShopClose(error.detail);
					} else {
						serverFailedState(error.detail);
					}
				}
			}
		});
	}

	@Override
	protected void _outletObject() {
		super._outletObject();
		
		mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
		mGridView = (GridView) findViewById(R.id.gridView);
		mAdapter = new RadioCategoryAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The first code names the next activity; the remaining codes are passed on to it
				String[] splitCodes = layout_code.split(",");
				String nextLayoutCode = "";
				
				// For layout_code "A,B,C" this builds "B,C" and the next activity is "AActivity";
				// a single code "A" passes on an empty string.
				for (int i = 1, max = splitCodes.length; i < max; i++) {
					if (!nextLayoutCode.equals("")) {
						nextLayoutCode = nextLayoutCode + ",";
					}
					nextLayoutCode = nextLayoutCode + splitCodes[i];
				}
				
				// The selected category object is passed whole under the "category" extra, looked
				// up by grid position.
				Intent i = new Intent().setClassName(view.getContext(), ApplicationInstance.getClassPackage(splitCodes[0] + "Activity"));
				i.putExtra("layout_code", nextLayoutCode);
				i.putExtra("category", mAdapter.getItem(position));
				startActivity(i);
			}
		});
		
		setTitleApplication(layout_name);
	}
	
	/**
	 * Reads the activity's mCategories list directly, so any change to that list needs
	 * notifyDataSetChanged to reach the grid.
	 */
	private class RadioCategoryAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private ImageLoader mImageLoader;
		private Typeface tfBold;
		
		public RadioCategoryAdapter(Context ctx) {
			mImageLoader = MyApplication.getInstance().getImageLoader();
			mInflater = LayoutInflater.from(ctx);
			// Replaces the activity's list with a new empty one; the adapter is built in
			// _outletObject before refresh runs, so results land in this list.
			mCategories = new ArrayList<RadioCategory>();
			
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
		}
		
		@Override
		public int getCount() {
			return mCategories.size();
		}
		
		@Override
		public RadioCategory getItem(int position) {
			return mCategories.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Every row reports ID 0; the click handler works by position instead.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			
			// Lookups, typeface and sizing run only when a row is first inflated; recycled rows
			// reuse the ViewHolder stored in the tag.
			if (row == null) {
				row = mInflater.inflate(R.layout.element_item_grid, parent, false);
				
				holder = new ViewHolder();
				holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
				holder.lblItem = (TextView) row.findViewById(R.id.lblItem);
				holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
				
				holder.progressBar.setVisibility(View.GONE);
				holder.lblItem.setTypeface(tfBold);
				
				// Each cell image is sized from half the screen less 20 px, at 3:2; for example, a
				// 1080 px screen gives 520 / 1.5 = 346 px of height.
				float halfWidth = (ScreenDeviceHelper.width(RadioCategory01Activity.this) / 2f) - 20.0f;
				ViewGroup.LayoutParams params = holder.imgItem.getLayoutParams();
				params.height = (int) (halfWidth / 1.5f);
				holder.imgItem.setLayoutParams(params);
				
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			
			RadioCategory category = getItem(position);
			
			// fit_image 1 shows the whole image inside the cell; any other value crops it to fill.
			if( category.fit_image == 1 ){
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			holder.lblItem.setText(category.name);
			holder.lblItem.setTextColor(myApplication.contentTopicColor);
			if (category.image != null) {
				holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
			} else {
				// Clearing the URL first stops a recycled row from keeping the image request of
				// the row it showed before; the placeholder is then set.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
			return row;
		}
		
		public void clearCache() {
		}
		
		private class ViewHolder {
			NetworkImageView imgItem;
			TextView lblItem;
			ProgressBar progressBar;
		}
	}
	
}
