/*
 * Shows a list of videos fetched through YoutubeVideo.get and opens VideoDetailActivity with the
 * tapped video passed as the parcelable extra "video". onCreate wires the views through
 * _outletObject, which also sends the first request; refresh sends it again. Each successful
 * response replaces mVideos. VideoAdapter and the click listener both read that field when they
 * run, so rows and taps follow the latest response. Errors switch the screen to the inherited
 * shop-closed or server-failed state instead.
 */
package com.garronia.module.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ServerResponse;
import com.garronia.model.YoutubeVideo;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class Video01Activity extends AbstractActivity {

    /**
     * Starts empty, so the adapter reports zero rows until the first response arrives; each
     * refresh replaces it rather than appending.
     */
    private List<YoutubeVideo> mVideos = new ArrayList<>();

    private Typeface tfBold, tfNormal;
    private LayoutInflater mInflater;
    private ListView mListView;
    private VideoAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        // When the inherited forceStartSplashscreen flag is set, nothing is wired and no request
        // is sent. The title comes from the launching intent's layout_name extra.
        if(!forceStartSplashscreen){
            setTitleApplication(getIntent().getExtras().getString("layout_name"));
            _outletObject();
        }

    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        // Both typefaces are created once here and shared by every row the adapter builds; tfBold
        // uses the heavier of the two assets.
        tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setDivider(new ColorDrawable(Color.parseColor("#dddddd")));
        mListView.setDividerHeight(1);

        mAdapter = new VideoAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position indexes mVideos directly, because the adapter's rows map
                // one-to-one, in order, onto that list.
                YoutubeVideo video = mVideos.get(position);
                Intent i = new Intent(Video01Activity.this, VideoDetailActivity.class);
                i.putExtra("video", video);
                startActivity(i);
            }
        });


        // The first load runs only after the adapter exists, because the response handler calls
        // mAdapter.notifyDataSetChanged.
        getVideo();

    }

    /**
     * Takes a single View so a layout can bind it as a click handler; it reloads the whole list.
     */
    public void refresh(View v){
        getVideo();
    }

    private void getVideo() {
        YoutubeVideo.get(this, new YoutubeVideo.OnResponseListener() {
            @Override
            public void onGetListener(List<YoutubeVideo> aVideos, ServerResponse error) {
                // On success the normal view state is restored, the new list replaces the old one
                // and the adapter redraws. An error whose code equals SHOP_CLOSE_CODE gets the
                // shop-closed screen; any other error gets the server-failed state with its detail
                // text.
                if (error == null) {
                    normalState();
                    mVideos = aVideos;
                    mAdapter.notifyDataSetChanged();
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    errorShopClose(error.detail);
                } else {
                    serverFailedState(error.detail);
                }
            }
        });
    }

    private class VideoAdapter extends BaseAdapter{

        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        @Override
        public int getCount() {
            return mVideos.size();
        }

        @Override
        public YoutubeVideo getItem(int position) {
            return mVideos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. Fonts, colours and image
            // sizing are applied once here and survive reuse, while the data below is rebound on
            // every call.
            if(row == null){
                row = mInflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ViewHolder();
                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.lblDetail = (TextView) row.findViewById(R.id.lblDetail);
                holder.imgView = (NetworkImageView) row.findViewById(R.id.imgItem);
                holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);

                holder.lblName.setTextColor(myApplication.contentTopicColor);
                holder.lblDetail.setTextColor(myApplication.contentDetailColor);

                ViewGroup.LayoutParams imageLayoutParam = holder.imgView.getLayoutParams();
                // Sets the image height to two thirds of the width the cell layout declares, so a
                // width of 300 px gives a height of 200 px.
                imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
                holder.imgView.setLayoutParams(imageLayoutParam);

                row.setTag(holder);
            }else {
                holder = (ViewHolder) row.getTag();
            }

            YoutubeVideo video = mVideos.get(position);
            holder.lblName.setText(video.name);
            // HTML is stripped from the detail because the row shows it in a plain TextView.
            holder.lblDetail.setText(StringHelper.stripHTML(video.detail));
            // Videos without an image show the bundled placeholder. This branch also replaces any
            // image that a recycled row still holds.
            if(video.image != null){
                holder.imgView.setImageUrl(video.image.hdURL, mImageLoader);
            }else {
                holder.imgView.setImageResource(R.drawable.noimage_3column);
            }



            return row;
        }

        private class ViewHolder{
            public TextView lblName, lblDetail;
            public NetworkImageView imgView;
            public ProgressBar progressBar;
        }
    }



}
