/*
 * Shows news items in a three-column staggered grid and loads them page by page. The first page is
 * requested from onCreate, and later pages are requested when the grid is scrolled to its last
 * item. Each reply is appended to mNewsList, which SGVAdapter reads directly, so the adapter is
 * notified after every append. Tapping a cell opens a detail activity whose class name is built
 * from layout_code, with the tapped News passed along.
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

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.News;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class NewsFeed07Activity extends AbstractActivity {

    private List<News> mNewsList = new ArrayList<News>();
    private StaggeredGridView mSGV;
    private SGVAdapter mAdapter;
    /**
     * Index of the next page to request; it only advances after a full page has arrived.
     */
    private int currentPage = 0;
    /**
     * Starts true so scroll callbacks fired before the first reply cannot start a second request.
     */
    private boolean loadingMore = true;
    /**
     * Set once a reply comes back shorter than a full page; after that, scrolling stops requesting
     * more.
     */
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // The launching intent must carry extras, because getExtras() returns null otherwise.
        // layout_code is used later to name the detail activity.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // When this branch is skipped, mAdapter stays null, which is why onDestroy checks it
        // before use.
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

    /**
     * Also used as a view click handler, so it takes a View it ignores.
     */
    public void refresh(View v) {
        loadingMore = true;
        News.get(this, currentPage, new News.OnResponseListener() {
            @Override
            public void onGetListener(List<News> aNews, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // A reply shorter than PER_PAGE means the last page was reached; a full page
                    // moves currentPage on, so the next call fetches the following page.
                    if (aNews.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    // Items are appended rather than replacing the list, so pages accumulate in
                    // the order received.
                    mNewsList.addAll(aNews);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                } else {
                    // On error the list is left unchanged. A shop-closed code gets its own
                    // handler, and any other error goes to serverFailedState.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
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
        this.mNetworkFailedLayout = ((LinearLayout) findViewById(R.id.networkFailedLayout));
        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Three columns match the position % 3 padding rule in getView.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup viewGroup, int scrollState) {

            }

            @Override
            public void onScroll(ViewGroup viewGroup, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 27, 3 visible, total 30 gives 30 == 30, so the next page is
                // requested. The lastInScreen != 0 check stops an empty grid (0 == 0) from
                // triggering a load.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0 && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
                    refresh(null);
                }
            }
        });
        setTitleApplication(layout_name);
    }

    private final class SGVAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Uses the application's shared Volley ImageLoader.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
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
        public View getView(final int position, View v, ViewGroup viewGroup) {
            final ViewHolder holder;
            View view = v;
            if (view == null) {
                view = mInflater.inflate(R.layout.element_item, viewGroup, false);
                // Every cell gets the same fixed height and a span of one column, so the grid lays
                // out as uniform tiles.
                view.getLayoutParams().height = (int) getResources().getDimension(R.dimen.item_3column_height);
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(view.getLayoutParams());
                lp.span = 1;
                view.setLayoutParams(lp);
                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) view.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Padding follows the remainder: for example, position 4 gives 4 % 3 = 1, which pads
            // left, top and right. Remainders 0 and 2 leave off the right and left edge
            // respectively.
            if (position % 3 == 0) {
                view.setPadding(1, 1, 0, 0);
            } else if (position % 3 == 1) {
                view.setPadding(1, 1, 1, 0);
            } else if (position % 3 == 2) {
                view.setPadding(0, 1, 1, 0);
            }
            News news = getItem(position);
            // fit_image == 1 shows the whole image; any other value crops it to fill the cell.
            if (news.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblItem.setText(news.name);
            // Passing a null URL first clears any image request left over from the view's previous
            // item, so the placeholder set next is not overwritten.
            if (news.image != null) {
                holder.imgItem.setImageUrl(news.image.mediumURL, mImageLoader);
            } else {
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            // The listener is replaced on every bind so it always refers to the current position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    News news = mAdapter.getItem(position);
                    // Layout code X resolves to com.garronia.module.news_feed.XActivity. Passing
                    // News through putExtra requires it to be Serializable or Parcelable.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.news_feed." + layout_code + "Activity");
                    i.putExtra("news", news);
                    startActivity(i);
                }
            });
            return view;
        }

        public void clearCache() {
        }

    }
}
