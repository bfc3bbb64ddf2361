/*
 * Shows the radio stations of one category in a grid, loading them page by page from the server as
 * the user scrolls to the bottom, and opens a player screen for the tapped station. The category
 * comes either from a parcelable extra or from a JSON layout parameter. After the views are bound,
 * getData fetches a page and appends it to mRadios, the same list the inner adapter reads.
 * currentPage, loadingMore and loadedAllData are shared by getData and onScroll, so that only one
 * page request runs at a time and none is made after a short page.
 */
package com.garronia.module.radio_station;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.garronia.model.RadioCategory;
import com.garronia.model.RadioStation;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioStation01Activity extends AbstractActivity implements AbsListView.OnScrollListener {
    private GridView mGridView;
    private RadioCategory mCategory;
    private RadioStation01Adapter mAdapter;

    /**
     * Index of the next page to request; it only moves forward after a full page arrives.
     */
    private int currentPage = 0;
    private List<RadioStation> mRadios = new ArrayList<>();
    /**
     * Starts true so onScroll can't request a page before the first getData call has been made.
     */
    private boolean loadingMore = true;
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio_station_01);
        Bundle data = getIntent().getExtras();
        // Without a "category" parcelable, the block below builds a category whose id comes from
        // the "category" field of the layout_param JSON; if that JSON can't be read, the id keeps
        // the default of a new RadioCategory.
        mCategory = data.getParcelable("category");
        layout_code = data.getString("layout_code");

        if (!forceStartSplashscreen) {

            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));
                String param = data.getString("layout_param");
                mCategory = new RadioCategory();
                try {
                    String categoryParam = new JSONObject(param).getString("category");
                    mCategory.id = Integer.parseInt(categoryParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                setTitleApplication(mCategory.name);
            }
            // _outletObject must run before getData, because the response callback uses mAdapter
            // and the adapter constructor replaces mRadios.
            _outletObject();
            getData();
        }
    }

    @Override
     public void onDestroy() {
          if (mAdapter!=null){
            mAdapter.clearCache();
          }
       super.onDestroy();
    }

    private void getData() {
        loadingMore = true;
        RadioStation.get(this, mCategory.id, currentPage, new RadioStation.OnResponseListener() {
            @Override
            public void onGetListener(List<RadioStation> aRadioStation, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // A page shorter than PER_PAGE is taken as the last one: if PER_PAGE were 20,
                    // a reply of 12 stations would set loadedAllData and leave currentPage alone,
                    // while a reply of 20 moves on to the next page.
                    if (aRadioStation.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    mRadios.addAll(aRadioStation);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                } else {
                    // On error loadingMore stays true, so scrolling no longer requests pages;
                    // refresh is the path that calls getData again.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    } else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });


    }

    public void refresh(View v) {
        getData();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        mGridView = (GridView) findViewById(R.id.gridView);
        mAdapter = new RadioStation01Adapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnScrollListener(this);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
                RadioStation radio = mAdapter.getItem(position);
                // The target activity is found by name, so layout_code must match a class in this
                // package whose name ends in Activity. It receives the tapped station plus the
                // full loaded list, which it steps through for previous and next. The cast holds
                // because mRadios is always created as an ArrayList here.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.radio_station." + layout_code + "Activity");
                i.putExtra("radio", radio);
                i.putParcelableArrayListExtra("stations", (ArrayList<RadioStation>) mRadios);
                startActivity(i);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requests the next page once the last row is on screen: with firstVisibleItem 10,
        // visibleItemCount 6 and totalItemCount 16, lastInScreen is 16 and equals the total. The
        // zero check skips an empty grid, and the flags block a second request while one is in
        // flight, after the last page, or after a network failure.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if ((lastInScreen != 0) && (!loadedAllData) && (lastInScreen == totalItemCount) && (!loadingMore) && (!networkFailed)) {
            getData();
        }
    }

    /**
     * Reads the activity's mRadios directly and holds no list of its own, so notifyDataSetChanged
     * after appending to mRadios is enough to show new pages.
     */
    private class RadioStation01Adapter extends BaseAdapter {

        private ImageLoader mImageLoader;
        private LayoutInflater mInflater;


        private Typeface tfBold;
        private Typeface tfNormal;

        public RadioStation01Adapter(Context ctx) {
            mImageLoader = MyApplication.getInstance().getImageLoader();
            mInflater = LayoutInflater.from(ctx);
            // Replaces the activity's list with a new empty one; since the adapter is built before
            // the first getData, this is the list that pages get appended to.
            mRadios = new ArrayList<>();

            // Both typefaces are loaded once per adapter and reused for every row.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mRadios.size();
        }

        @Override
        public RadioStation getItem(int position) {
            return mRadios.get(position);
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
                row = mInflater.inflate(R.layout.element_item_grid_radio_station, parent, false);
                holder = new ViewHolder();

                holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) row.findViewById(R.id.lblItem);
                holder.lblItemSubtitle = (TextView) row.findViewById(R.id.lblItemSubtitle);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                holder.lblItemSubtitle.setTypeface(tfNormal);

                // The picture height follows the screen width: half of it less 20 px, so a 1080 px
                // wide screen gives 520 px.
                float halfWidth = ScreenDeviceHelper.width(RadioStation01Activity.this) / 2.0f - 20;
                ViewGroup.LayoutParams params = holder.imgItem.getLayoutParams();
                params.height = (int) halfWidth;
                holder.imgItem.setLayoutParams(params);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            RadioStation radio = getItem(position);
            // Scale type, texts and colours are set on every bind because a recycled row keeps
            // whatever the previous station set.
            if(radio.fit_image == 1){
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else{
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblItem.setText(radio.name);

            holder.lblItem.setTextColor(Color.BLACK);
            holder.lblItemSubtitle.setText(radio.subtitle);
            holder.lblItemSubtitle.setTextColor(Color.GRAY);

            if (radio.image != null) {
                holder.imgItem.setImageUrl(radio.image.mediumURL, mImageLoader);
            } else {
                // Passing a null URL cancels any request still pending on a recycled view before
                // the placeholder is set, so a late image for the old station can't replace it.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }


            return row;
        }

        public void clearCache() {
        }

        /**
         * Cached in the row's tag, so findViewById runs only when a row is first inflated.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
            TextView lblItemSubtitle;
        }
    }
}
