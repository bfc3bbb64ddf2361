/*
 * Lists a category's products in a three-column staggered grid of small cells, loaded from the
 * server a page at a time, and opens a product screen when a cell is tapped. onCreate reads the
 * category from the intent, then calls _outletObject to wire the grid, adapter and scroll
 * listener, then calls refresh for the first page. Replies are appended to mProducts, which
 * SGVAdapter reads directly, and the scroll listener triggers refresh again when the end is
 * reached. refresh and the listener share currentPage, loadingMore and loadedAllData to allow one
 * request at a time and to stop after a short page.
 */
package com.garronia.module.product_feed;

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
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeed08Activity extends AbstractActivity {

    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;

    /**
     * Zero-based page for the next request. It moves on only after a full page, so after an error
     * the same page is asked for again.
     */
    private int currentPage = 0;
    private ProductCategory mCategory;
    private List<Product> mProducts = new ArrayList<>();
    /**
     * True while a request is outstanding, and also before the first one, which blocks the scroll
     * listener from adding another request.
     */
    private boolean loadingMore = true;
    /**
     * Set once a short page arrives, after which no more pages are requested.
     */
    private boolean loadedAllData = false;
    private CartView cartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // With the splash screen forced by the base class, nothing here is set up, and onResume
        // guards cartView with the same flag.
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();

            layout_code = data.getString("layout_code");

            mCategory = data.getParcelable("category");
            // Without a category extra, the id is read from the "category" key of layout_param's
            // JSON, e.g. {"category":"3"} gives id 3. A JSONException is printed and leaves the
            // default id.
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));
                String param = data.getString("layout_param");
                mCategory = new ProductCategory();
                try {
                    String categoryParam = new JSONObject(param).getString("category");
                    mCategory.id = Integer.parseInt(categoryParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setTitleApplication(mCategory.name);
            }

            // Must come before refresh, whose callback notifies mAdapter.
            _outletObject();
            refresh(null);

            // init cartView if isEnable
            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!forceStartSplashscreen && cartView != null) {
            cartView.updateView();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdapter != null)
            mAdapter.clearCache();
        super.onDestroy();
    }

    /**
     * Requests page currentPage of the category's products. The View argument is not used.
     */
    public void refresh(View v) {
        loadingMore = true;
        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // Fewer than PER_PAGE items means the last page. With PER_PAGE 20, 20 items
                    // move currentPage from 0 to 1, and 4 items end loading.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    // Earlier pages are kept and the new one is appended, and only then is
                    // loadingMore cleared.
                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    // Errors leave the list and currentPage alone and keep loadingMore true. A
                    // shop-closed code shows its own screen, and other errors show the
                    // failed-server state.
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

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Three columns, each cell spanning one.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // E.g. first 9 plus 6 visible equals a total of 15, which asks for the next page.
                // This happens only for a non-empty grid with no load running, data still left,
                // and no network failure.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0 && !loadedAllData && lastInScreen == totalItemCount && !loadingMore && !networkFailed) {
                    refresh(null);
                }
            }
        });
    }

    /**
     * Reads mProducts directly from the activity, so it reflects new pages after
     * notifyDataSetChanged.
     */
    private final class SGVAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // The bold font is created from assets once per adapter and set on each newly inflated
            // label.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mProducts.size();
        }

        @Override
        public Product getItem(int position) {
            return mProducts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;
            if (v == null) {

                // Unlike the other column counts, no height is computed, so the cell keeps the
                // height from its layout.
                v = mInflater.inflate(R.layout.element_item_small, parent, false);
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                lp.span = 1;
                v.setLayoutParams(lp);

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                // Hidden once when the view is created and not shown again in this adapter.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Padding follows the column a position falls in when equal-height cells fill the
            // three columns in turn, e.g. position 7 gives 7 % 3 = 1, the middle column. Each pair
            // of neighbouring cells then sums to a 1 px gap, with 1 px at the outer edges.
            if (position % 3 == 0) {
                v.setPadding(1, 1, 0, 0);
            } else if (position % 3 == 1) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 3 == 2) {
                v.setPadding(0, 1, 1, 0);
            }

            final Product product = getItem(position);

            // Set on every bind because a recycled view keeps the last product's scale type.
            if (product.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);

            holder.lblItem.setText(product.name);
            // The small cells use the medium-size image URL.
            if (product.image != null)
                holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            else {
                // A null URL makes NetworkImageView cancel any pending load before the placeholder
                // is shown, so a recycled cell will not switch to an earlier product's image.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reads the product again from the adapter at click time, using the position
                    // captured at bind, and opens the activity named by layout_code in this
                    // package.
                    Product product = mAdapter.getItem(position);
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed."
                            + layout_code + "Activity");

                    i.putExtra("product", product);
                    startActivity(i);
                }
            });

            return v;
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
