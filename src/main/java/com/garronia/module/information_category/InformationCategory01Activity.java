/*
 * Shows a grid of information categories chosen by id and opens the next configured screen for the
 * tapped one. onCreate reads the layout extras and wires the grid and its adapter. refresh then
 * parses the comma-separated ids in layout_param and requests them through
 * InformationCategory.getByIDs. Results are appended to mCategories, the list the adapter reads,
 * and the grid is told to redraw. A tap takes the first entry off the comma-separated layout_code
 * to pick the next activity, and passes the remaining entries along with the chosen category.
 */
package com.garronia.module.information_category;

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
import com.garronia.model.InformationCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationCategory01Activity extends AbstractActivity {

    /**
     * Shared by the activity and its adapter. The adapter constructor replaces it with a new empty
     * list, and refresh fills it.
     */
    private List<InformationCategory> mCategories = new ArrayList<InformationCategory>();
    private InformationCategoryAdapter mAdapter;
    private String layout_param;

    private GridView mGridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_category_01);

        /** Layout Instance */
        Bundle bd = getIntent().getExtras();
        layout_code = bd.getString("layout_code");
        layout_name = bd.getString("layout_name");
        layout_param = bd.getString("layout_param");

        if(forceStartSplashscreen)
            return;

        _outletObject();
        // Runs after _outletObject, so layout_name replaces the fixed "Information" title set
        // there.
        setTitleApplication(layout_name);
        // refresh takes a View but never reads it, so null is passed for the first load.
        refresh(null);
    }

    @Override
    public void onDestroy(){
        // mAdapter is still null when onCreate returned early for the splash screen, because
        // _outletObject never ran.
        if(mAdapter != null){
            mAdapter.clearCache();
        }
        super.onDestroy();
    }

    public void refresh(View v){
        String[] ids;
        try {
            JSONObject jData = new JSONObject(layout_param);
            // For example, {"category":"3,7,9"} gives ids ["3","7","9"]. A missing key or invalid
            // JSON falls into the catch, and an empty id array is requested.
            ids = jData.getString("category").split(",");
        } catch (JSONException e) {
            ids = new String[]{};
            e.printStackTrace();
        }

        InformationCategory.getByIDs(this, ids, new InformationCategory.OnResponseListener() {
            @Override
            public void onGetListener(List<InformationCategory> aCategories, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // The results are appended to whatever the list already holds rather than
                    // replacing it, and the grid is then told to redraw.
                    mCategories.addAll(aCategories);
                    mAdapter.notifyDataSetChanged();
                } else {
                    if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    }else{
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout)findViewById(R.id.networkFailedLayout);
        mGridView = (GridView) findViewById(R.id.gridView);

        mAdapter = new InformationCategoryAdapter(this);

        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // For layout_code "A,B,C" the target class is resolved from "AActivity" and "B,C"
                // is handed on. A single code such as "A" hands on an empty string.
                String[] splitCodes = layout_code.split(",");
                String nextLayoutCode = "";
                for(int i=1,max=splitCodes.length;i<max;i++){
                    if(!nextLayoutCode.equals("")){
                        nextLayoutCode += ",";
                    }
                    nextLayoutCode += splitCodes[i];
                }
                Intent i = new Intent().setClassName(view.getContext(),
                        ApplicationInstance.getClassPackage(splitCodes[0] + "Activity"));
                i.putExtra("layout_code", nextLayoutCode);
                i.putExtra("category", mAdapter.getItem(position));
                startActivity(i);
            }
        });
        setTitleApplication("Information");
    }

    private class InformationCategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Typeface tfBold;

        /**
         * The application-wide Volley image loader, which the NetworkImageView in each cell uses
         * to fetch its picture.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }

        public InformationCategoryAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // This reassigns the activity's list, so anything added before the adapter was built
            // is dropped. refresh only runs after construction.
            mCategories = new ArrayList<InformationCategory>();
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public InformationCategory getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the click handler relies on the position alone.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;

            // New rows are inflated and sized once, and their holder is stored as the tag.
            // Recycled rows take the holder from that tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.element_item_grid, parent, false);
                holder = new ViewHolder();

                holder.imgItem = (NetworkImageView) row.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) row.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);

                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                // Each cell's image is about half the screen width less 20 px wide, and its height
                // is that width divided by 1.5. A 720 px-wide screen gives 340, which makes the
                // height 226.
                float screenWidth = (ScreenDeviceHelper.width(InformationCategory01Activity.this) / 2.0f) - 20;
                android.view.ViewGroup.LayoutParams params;
                params = holder.imgItem.getLayoutParams();
                params.height = (int) (screenWidth / 1.5f);
                holder.imgItem.setLayoutParams(params);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            InformationCategory category = getItem(position);
            // A fit_image value of 1 shows the whole image inside the cell. Any other value crops
            // the image to fill the cell.
            if(category.fit_image == 1){
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else{
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblItem.setText(category.name);
            holder.lblItem.setTextColor(myApplication.contentTopicColor);
            if(category.image != null){
                holder.imgItem.setImageUrl(category.image.mediumURL,mImageLoader);
            }else{
                // Clearing the URL first stops a recycled row from keeping or loading the previous
                // category's image before the placeholder is set.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            return row;
        }

        public void clearCache() {
        }
    }
}
