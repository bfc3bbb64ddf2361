/*
 * Shows a paged news list in a two-column staggered grid where the first item fills the full width
 * and every later item fills one column. onCreate reads the layout code and title from the intent,
 * sets up the grid through _outletObject and asks for the first page with refresh. Each successful
 * refresh appends a page to mNewsList, which the inner adapter reads directly, and the grid's
 * scroll listener calls refresh again once the last cell is on screen. The fields currentPage,
 * loadingMore and loadedAllData are shared by refresh and the scroll listener, and together they
 * decide whether another page may be requested.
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

public class NewsFeed04Activity extends AbstractActivity {

    /**
     * Backing list for the adapter; pages are only appended to it, so it grows across refresh
     * calls and is never cleared here.
     */
    private List<News> mNewsList = new ArrayList<>();
    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;
    /**
     * Zero-based page index sent to News.get; it advances only after a full page arrives, so a
     * short page leaves it on the last page.
     */
    private int currentPage = 0;
    /**
     * Starts true so the scroll listener cannot request a page before the first refresh finishes;
     * refresh sets it true, and only a successful response sets it back to false.
     */
    private boolean loadingMore = true;
    /**
     * Set once a page returns fewer than MyApplication.PER_PAGE items, which stops the scroll
     * listener from asking for more.
     */
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);
        // The launching intent must carry an extras bundle; layout_code later builds the class
        // name opened on tap, and layout_name becomes the screen title.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // While forceStartSplashscreen is set, neither the views nor the first request are set up
        // here.
        if (!forceStartSplashscreen) {
            // The adapter must exist before refresh, because its callback calls
            // mAdapter.notifyDataSetChanged.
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
        // After a failed response loadingMore stays true, so scrolling alone sends no further
        // request.
        News.get(this, currentPage, new News.OnResponseListener() {
            @Override
            public void onGetListener(List<News> aNews, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // With PER_PAGE at 20, for example, a page of 20 moves currentPage from 0 to
                    // 1, while a page of 7 marks all data loaded and keeps currentPage at 0.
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
                    // non-null; every other error goes to the generic server-failure state.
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
        // getView makes position 0 span both columns.
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // One past the last visible cell; first 6 with 4 visible gives 10, and with 10
                // items loaded that equals the total, so the next page is requested.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // A zero value means nothing is laid out, so an empty grid triggers nothing;
                // loadingMore blocks overlapping requests, and loadedAllData and networkFailed
                // stop paging after the last page or a network failure.
                if ((lastInScreen != 0) && (!loadedAllData) && (lastInScreen == totalItemCount) && (loadingMore == false) && (networkFailed == false)) {
                    refresh(null);
                }
            }
        });
        setTitleApplication(layout_name);
    }

    /**
     * Reads the activity's mNewsList directly, so an append followed by notifyDataSetChanged is
     * enough to show new cells.
     */
    private final class SGVAdapter extends BaseAdapter {

        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private LayoutInflater mInflater;
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // Loaded once per adapter and shared by every cell.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        /**
         * Position 0 has its own view type, so the full-width first cell is recycled apart from
         * the pool of one-column cells.
         */
        @Override
        public int getItemViewType(int position) {
            // Return a different constant depending on the view type.
            return (position == 0) ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2; // The number of constants defined above.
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
            // Child views are looked up once at inflation and kept in a ViewHolder stored as the
            // view's tag.
            if (v == null) {
                v = mInflater.inflate(R.layout.element_item, parent, false);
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

            // First item spans both columns, the rest take one column each
            StaggeredGridView.LayoutParams lp;
            switch (position) {
                case 0:
                    // Heights keep a 3:2 ratio to the cell width: if ScreenDeviceHelper.width
                    // returns 1080, the first cell is 720 high and the others 540 / 1.5 = 360.
                    v.getLayoutParams().height = (int) (ScreenDeviceHelper.width(NewsFeed04Activity.this) / 1.5f);
                    lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                    lp.span = 2;
                    break;

                default:
                    float currentWidth = ScreenDeviceHelper.width(NewsFeed04Activity.this);
                    float newWidth = currentWidth / 2f;
                    v.getLayoutParams().height = (int) (newWidth / 1.5f);
                    lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                    lp.span = 1;
                    break;
            }
            // Height and span are set on every bind, so a recycled view always takes the size for
            // its current position.
            v.setLayoutParams(lp);
            // applying padding
            if (position == 0) {
                // Position 0 and odd positions get a one-pixel left inset, while even positions
                // after 0 get none.
                v.setPadding(1, 1, 1, 0);
            } else {
                if (position % 2 == 1) v.setPadding(1, 1, 1, 0);
                else if (position % 2 == 0) v.setPadding(0, 1, 1, 0);
            }
            final News news = getItem(position);
            // Set image
            if (news.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.lblItem.setText(news.name);

            // The full-width first cell loads hdURL; one-column cells load mediumURL.
            if (news.image != null) {
                if (position == 0) {
                    holder.imgItem.setImageUrl(news.image.hdURL, mImageLoader);
                } else {
                    holder.imgItem.setImageUrl(news.image.mediumURL, mImageLoader);
                }
            } else {
                // Clearing the URL first drops any image request left from the view's previous
                // item before the placeholder is shown.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            // A new listener is set on each bind, so a recycled view opens the item at its current
            // position, which is read through the adapter at tap time.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    News news = mAdapter.getItem(position);
                    // The target activity is chosen from layout_code, for example a code of
                    // "NewsDetail01" opens com.garronia.module.news_feed.NewsDetail01Activity, and
                    // the news item is passed to it as the "news" extra.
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
         * Holds a cell's child views so getView skips findViewById on recycled views.
         */
        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
