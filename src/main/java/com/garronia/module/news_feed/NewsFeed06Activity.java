/*
 * Shows a paged news list in a two-column staggered grid where every item fills exactly one
 * column. onCreate reads the layout code and title from the intent, sets up the grid through
 * _outletObject and loads the first page with refresh, and the grid's scroll listener calls
 * refresh again once the last cell is visible. Each successful refresh appends a page to
 * mNewsList, which the inner adapter reads directly. currentPage, loadingMore and loadedAllData
 * are shared by refresh and the scroll listener to decide whether another page may be requested.
 * Tapping a cell opens a detail screen whose class name is built from the layout code.
 */
package com.garronia.module.news_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.ScreenDeviceHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.News;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsFeed06Activity extends AbstractActivity {

    private List<News> mNewsList = new ArrayList<>();
    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;
    /**
     * Zero-based page index sent to News.get; it advances only after a full page arrives.
     */
    private int currentPage = 0;
    /**
     * Starts true so the scroll listener cannot fire before the first request completes; only a
     * successful response clears it.
     */
    private boolean loadingMore = true;
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // The launching intent must carry an extras bundle; layout_code names the activity opened
        // on tap and layout_name becomes the title.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // When forceStartSplashscreen is set, nothing is set up or loaded; otherwise the adapter
        // is created first, because refresh's callback calls notifyDataSetChanged on it.
        if (!forceStartSplashscreen) {
            _outletObject();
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
        loadingMore = true;
        // If the response is an error, loadingMore stays true, so scrolling alone sends no further
        // request.
        News.get(this, currentPage, new News.OnResponseListener() {
            @Override
            public void onGetListener(List<News> aNews, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // With PER_PAGE at 20, for example, a page of 20 moves currentPage from 0 to
                    // 1, while a page of 5 marks all data loaded and keeps currentPage at 0.
                    if (aNews.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    mNewsList.addAll(aNews);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    // Reached when error.code matches the shop-closed code, so error.code must be
                    // non-null; other errors go to the server-failure state.
                    errorShopClose(error.detail);
                } else {
                    serverFailedState(error.detail);
                }
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        // Set mNetworkFailedLayout
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);
        // Set mAdapter
        mAdapter = new SGVAdapter(this);
        // mSGV
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Every cell spans one column, so items fill the two columns in turn.
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // One past the last visible cell; first 10 with 6 visible gives 16, and with 16
                // items loaded that equals the total, so the next page is requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Zero means nothing is laid out yet; loadingMore blocks overlapping requests, and
                // loadedAllData and networkFailed stop paging after the last page or a failure.
                if ((lastInScreen != 0) && (!loadedAllData) && (lastInScreen == totalItemCount) && (loadingMore == false) && (networkFailed == false)) {
                    refresh(null);
                }
            }
        });
        setTitleApplication(layout_name);
    }

    /**
     * Reads the activity's mNewsList directly, so an append plus notifyDataSetChanged shows new
     * cells; all cells share one view type.
     */
    private final class SGVAdapter extends BaseAdapter {

        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater mInflater;
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // Loaded once per adapter and set on each label only at inflation, since recycled
            // cells keep it.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mNewsList.size();
        }

        @Override
        public News getItem(int position) {
            return mNewsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;
            if (v == null) {
                v = mInflater.inflate(R.layout.element_item, parent, false);
                // All cells share one size, so it is set only at inflation: a width of 1080 from
                // ScreenDeviceHelper.width gives a column of 540 and a height of 360, a 3:2 ratio.
                float currentWidth = ScreenDeviceHelper.width(NewsFeed06Activity.this);
                float newWidth = currentWidth / 2f;
                v.getLayoutParams().height = (int) (newWidth / 1.5f);
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                lp.span = 1;
                v.setLayoutParams(lp);
                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                // Hidden at inflation; nothing else here shows it.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // applying padding
            if (position % 2 == 0) {
                // Padding is set on every bind because a recycled view can move between even and
                // odd positions: even positions keep a one-pixel left inset and odd positions drop
                // it.
                v.setPadding(1, 1, 1, 0);
            } else {
                v.setPadding(0, 1, 1, 0);
            }
            final News news = getItem(position);
            // Set image
            if (news.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.lblItem.setText(news.name);

            if (news.image != null) {
                // Cells load mediumURL for their one-column size.
                holder.imgItem.setImageUrl(news.image.mediumURL, mImageLoader);
            } else {
                // Clearing the URL drops any request left from the view's previous item before the
                // placeholder is shown.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            // The listener is replaced on each bind so a recycled cell opens the item at its
            // current position, read through the adapter at tap time and passed as the "news"
            // extra.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    News news = mAdapter.getItem(position);
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.news_feed." + layout_code + "Activity");
                    i.putExtra("news", news);
                    startActivity(i);
                }
            });
            return v;
        }

        public void clearCache() {
        }

        /**
         * Holds a cell's child views, stored as its tag, so they are looked up only once per
         * inflated cell.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
