/*
 * Lists information categories, each showing an image, a name and a shortened detail text, and
 * opens the next configured screen for the tapped one. onCreate reads the layout extras and wires
 * the list and its adapter through _outletObject. It then calls refresh, which parses the
 * comma-separated ids in layout_param and requests them with InformationCategory.getByIDs.
 * Successful results are appended to mCategories, which the adapter reads directly, and the list
 * redraws. A tap resolves the next activity from the first entry of layout_code and passes the
 * remaining entries and the chosen category on to it.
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
import com.garronia.model.InformationCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InformationCategory02Activity extends AbstractActivity {

    /**
     * Shared by the activity and its adapter. Only refresh adds to it, and nothing in this class
     * ever clears it.
     */
    private List<InformationCategory> mCategories = new ArrayList<InformationCategory>();
    private InformationCategoryAdapter mAdapter;
    private String layout_param;

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        /** Layout Instance */
        Bundle bd = getIntent().getExtras();
        layout_code = bd.getString("layout_code");
        layout_name = bd.getString("layout_name");
        layout_param = bd.getString("layout_param");

        // When the base class demands the splash screen, the method stops here, so the list,
        // adapter and data load are never set up.
        if(forceStartSplashscreen)
            return;

        _outletObject();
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
                    // normalState runs before the data is added, so any earlier failure layout is
                    // replaced as soon as results arrive.
                    normalState();
                    // The results are appended to what the list already holds rather than
                    // replacing it, and the list is then told to redraw.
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
        mListView = (ListView) findViewById(R.id.listView);

        mAdapter = new InformationCategoryAdapter(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, final View view, int position, long id) {
                // For layout_code "A,B,C" the class is resolved from "AActivity" and "B,C" becomes
                // the next activity's layout_code. A single code such as "A" passes on an empty
                // string.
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
        // This is the only place the title is set in this activity, so it always shows
        // layout_name.
        setTitleApplication(layout_name);
    }

    private class InformationCategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Typeface tfBold,tfNormal;
        private Context mContext;

        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        private class ViewHolder {
            public TextView lblName,lblDetail;
            public NetworkImageView imgItem;
            public ProgressBar progressBar;
        }

        /**
         * Two asset fonts are loaded once per adapter. The Black weight is used for names and the
         * Bold weight for the detail text.
         */
        public InformationCategoryAdapter(Context context) {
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

            // New rows are inflated and styled here. Recycled rows fetch their holder from the tag
            // that is set at the end of this method.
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

                android.view.ViewGroup.LayoutParams params;
                params = holder.imgItem.getLayoutParams();
                // The image height is derived from its layout width: a width of 150 px gives a
                // height of 100. The params object is changed in place.
                params.height = (int) (params.width / 1.5f);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            InformationCategory category = mCategories.get(position);
            // A fit_image value of 1 shows the whole image. Any other value crops the image to
            // fill the view.
            if(category.fit_image == 1){
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }else{
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblName.setText(category.name);
            if(category.image != null){
                holder.imgItem.setImageUrl(category.image.mediumURL,mImageLoader);
            }else{
                // Clearing the URL first stops a recycled row from keeping or loading the previous
                // category's image before the placeholder is set.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            String strDetail = category.detail;
            int limitCharacter = 150;
            // Details of 150 characters or more are cut to their first 150 characters followed by
            // "...". A 200-character detail shows 150 characters plus "...", and one of exactly
            // 150 characters also gains "...".
            if (category.detail.length() >= limitCharacter) {
                strDetail = String.format("%s...", category.detail.substring(0, limitCharacter));
            }
            holder.lblDetail.setText(strDetail);

            // Colours come from the application settings and are applied on every bind, so
            // recycled rows always match the current theme.
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            // The tag is set on every bind, new rows included, so the else branch above can always
            // retrieve a holder from a recycled row.
            row.setTag(holder);
            return row;
        }

        public void clearCache() {
        }
    }
}
