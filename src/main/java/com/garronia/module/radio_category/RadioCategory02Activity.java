/*
 * Shows radio categories as a list of rows with an image, name and shortened detail, and opens the
 * next configured screen on a tap. onCreate reads layout_code, layout_name and layout_param from
 * the intent. Unless the splash screen must run first, it binds the list and adapter and calls
 * refresh. refresh turns the "category" value of the JSON parameter into IDs, fetches those
 * categories, and appends them to mCategories, which the adapter reads directly. Errors end in
 * either a shop-closed message or a server-failure state. A tap passes the chosen category and the
 * remaining layout codes to the activity named by the first code.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class RadioCategory02Activity extends AbstractActivity {
	
	private List<RadioCategory> mCategories = new ArrayList<>();
	
	private ListView mListView;
	private RadioCategoryAdapter mAdapter;
	private String layout_param;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_layout);
		
		// getExtras() is used without a null check, so the caller must always supply extras.
		layout_code = getIntent().getExtras().getString("layout_code");
		layout_name = getIntent().getExtras().getString("layout_name");
		layout_param = getIntent().getExtras().getString("layout_param");
		
		if (!forceStartSplashscreen) {
			_outletObject();
			// refresh is called only after _outletObject, because its callback uses mAdapter.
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
			// For example, {"category":"4,9"} yields ids ["4","9"]; malformed JSON or a missing
			// "category" key falls back to an empty ID array, and the request is still made.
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
					// Appends rather than replaces, so repeated refreshes accumulate rows.
					mCategories.addAll(aCategories);
					mAdapter.notifyDataSetChanged();
				} else {
					// Only the shop-closed code gets the dedicated message; any other code shows
					// the generic failure state.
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
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new RadioCategoryAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The first code names the next activity; the remaining codes are passed on to it
				String[] splitCodes = layout_code.split(",");
				String nextLayoutCode = "";
				
				// With layout_code "X,Y" the next activity is "XActivity" and it receives "Y";
				// with only "X" it receives an empty string.
				for (int i = 1, max = splitCodes.length; i < max; i++) {
					if (!nextLayoutCode.equals("")) {
						nextLayoutCode = nextLayoutCode + ",";
					}
					nextLayoutCode = nextLayoutCode + splitCodes[i];
				}
				
				Intent i = new Intent().setClassName(view.getContext(), ApplicationInstance.getClassPackage(splitCodes[0] + "Activity"));
				i.putExtra("layout_code", nextLayoutCode);
				// The category is taken by list position, because getItemId is 0 for every row.
				i.putExtra("category", mAdapter.getItem(position));
				startActivity(i);
			}
		});
		
		setTitleApplication(layout_name);
	}
	
	private class RadioCategoryAdapter extends BaseAdapter {
		
		private ImageLoader mImageLoader;
		private LayoutInflater mInflater;
		private Context mContext;
		private Typeface tfBold;
		private Typeface tfNormal;
		
		/**
		 * Both typefaces are loaded from assets once per adapter rather than per row: the first is
		 * for names, the second for details.
		 */
		public RadioCategoryAdapter(Context context) {
			mImageLoader = MyApplication.getInstance().getImageLoader();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			
			tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
			tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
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
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			
			// The one-time setup below runs only for newly inflated rows; recycled rows skip
			// straight to binding.
			if (row == null) {
				row = mInflater.inflate(R.layout.cell_list_layout, parent, false);
				
				holder = new ViewHolder();
				holder.lblName = (TextView) row.findViewById(R.id.lblName);
				holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
				holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
				holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
				
				holder.progressBar.setVisibility(View.GONE);
				holder.lblName.setTypeface(tfBold);
				holder.lblDetail.setTypeface(tfNormal);
				
				ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
				// Image height is two thirds of the width declared in the row layout; for example,
				// a width of 150 px gives a height of 100 px.
				imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
				holder.imgItem.setLayoutParams(imageLayoutParam);
			} else {
				// Recycled rows carry the ViewHolder stored in their tag when they were last
				// bound.
				holder = (ViewHolder) row.getTag();
			}
			
			RadioCategory category = mCategories.get(position);
			
			// fit_image 1 fits the whole image in the view; any other value center-crops it.
			if( category.fit_image == 1 ){
				holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			holder.lblName.setText(category.name);
			
			if (category.image != null) {
				holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
			} else {
				// Setting a null URL first drops any image request left on the recycled view, and
				// then the placeholder drawable is shown.
				holder.imgItem.setImageUrl(null, mImageLoader);
				holder.imgItem.setImageResource(R.drawable.noimage_3column);
			}
			
			final int maxLength = 150;
			String detail = category.detail;
			// Details of 150 characters or more are cut to their first 150 and get "..." added;
			// for example, a 200-character detail shows 153 characters. A detail of exactly 150
			// characters also gets the suffix, though nothing is removed.
			if( category.detail.length() >= maxLength ){
				detail = String.format("%s...", detail.substring( 0, maxLength ));
			}
			holder.lblDetail.setText(detail);
			
			// Colors come from the application object, so the rows follow the app's configured
			// theme colors.
			holder.lblName.setTextColor(myApplication.contentTopicColor);
			holder.lblDetail.setTextColor(myApplication.contentDetailColor);
			
			// The tag is set on every bind, both fresh and recycled, so the holder is always there
			// when the row is reused.
			row.setTag(holder);
			return row;
		}
		
		public void clearCache() {
		}
		
		private class ViewHolder {
			public NetworkImageView imgItem;
			public TextView lblName;
			public TextView lblDetail;
			public ProgressBar progressBar;
		}
	}
	
}
