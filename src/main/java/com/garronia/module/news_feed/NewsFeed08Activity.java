/*
 * Shows news items as a single-column list with a title, a shortened plain-text detail and an
 * image. Items are fetched one page at a time. The activity is its own scroll listener: reaching
 * the last row calls getData, which appends the next page to mNewsList and notifies NewsAdapter.
 * Tapping a row starts the detail activity named by layout_code, passing the tapped News. The
 * paging flags work as in the grid variant: loadingMore blocks overlapping requests, and
 * loadedAllData stops requests after a short page.
 */
package com.garronia.module.news_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.News;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementing AbsListView.OnScrollListener lets the list report scroll positions straight to
 * onScroll below.
 */
public class NewsFeed08Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ListView mListView;
    private NewsAdapter mAdapter;
    private int currentPage = 0;
    private List<News> mNewsList = new ArrayList<News>();
    private boolean loadingMore = true;
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        // Views, adapter and listeners are wired here before the first fetch. If this is skipped,
        // mAdapter stays null, and onDestroy guards against that.
        if (!forceStartSplashscreen) {
            mListView = (ListView) findViewById(R.id.listView);
            mNetworkFailedLayout = ((LinearLayout) findViewById(R.id.networkFailedLayout));
            mAdapter = new NewsAdapter(this);
            mListView.setAdapter(mAdapter);
            mListView.setOnScrollListener(this);
            // Clicks are handled at list level, so rows need no listener of their own.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    News news = mAdapter.getItem(position);
                    // Layout code X resolves to com.garronia.module.news_feed.XActivity. The News
                    // extra must be Serializable or Parcelable for putExtra to accept it.
                    Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.news_feed." + NewsFeed08Activity.this.layout_code + "Activity");
                    i.putExtra("news", news);
                    startActivity(i);
                }
            });
            setTitleApplication(layout_name);
            _outletObject();
            getData();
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
     * Public entry point taking a View so it can serve as a click handler; it only delegates to
     * getData.
     */
    public void refresh(View v) {
        getData();
    }

    /**
     * Requests page currentPage. A full page advances the counter, and a shorter one marks all
     * data loaded. Results are appended, and errors leave the list untouched.
     */
    private void getData() {
        loadingMore = true;
        News.get(this, currentPage, new News.OnResponseListener() {
            @Override
            public void onGetListener(List<News> aNews, ServerResponse error) {
                if (error == null) {
                    normalState();
                    if (aNews.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    mNewsList.addAll(aNews);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                } else {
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: first 10, 5 visible, total 15 gives 15 == 15, so the next page is requested.
        // The zero check keeps an empty list from matching 0 == 0.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen != 0 && !loadedAllData && (lastInScreen == totalItemCount) && !loadingMore && !networkFailed) {
            getData();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private class NewsAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Uses the application's shared Volley ImageLoader.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold, tfNormal;

        public NewsAdapter(Context context) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            // tfBold, loaded from the Black asset, is applied to names; tfNormal, loaded from the
            // Bold asset, is applied to details.
            this.tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            this.tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        public int getCount() {
            return mNewsList.size();
        }

        public News getItem(int position) {
            return mNewsList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            public NetworkImageView imgItem;
            public TextView lblName, lblDetail;
            public ProgressBar progressBar;
        }

        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_list_layout, viewGroup, false);
                holder = new ViewHolder();
                holder.lblName = ((TextView) view.findViewById(R.id.lblName));
                holder.imgItem = (NetworkImageView) view.findViewById(R.id.imgItem);
                holder.lblDetail = (TextView) view.findViewById(R.id.lblDetail);
                holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);
                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
                // Sets the image height to two thirds of the width from the inflated layout; for
                // example, a width of 150 gives a height of 100.
                imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
                holder.imgItem.setLayoutParams(imageLayoutParam);
            } else {
                // The holder comes from the tag set at the end of this view's previous bind.
                holder = (ViewHolder) view.getTag();
            }
            News news = mNewsList.get(position);
            if (news.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblName.setText(news.name);
            int maxLength = 150;
            String detail = StringHelper.stripHTML(news.detail);
            // Text of 150 or more characters is cut to its first 150 characters plus "...", so 200
            // characters become 153.
            if (detail.length() >= maxLength) {
                detail = String.format("%s...", detail.substring(0, maxLength));
            }
            holder.lblDetail.setText(detail);

            // Colors are reapplied on every bind from values held by myApplication.
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            // A null URL first clears any request left over from a recycled row, so the
            // placeholder set next remains.
            if (news.image != null) {
                holder.imgItem.setImageUrl(news.image.mediumURL, mImageLoader);
            } else {
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // Storing the holder here, after binding, is what lets the recycled branch above read
            // it back.
            view.setTag(holder);
            return view;
        }

        public void clearCache() {
        }
    }
}
