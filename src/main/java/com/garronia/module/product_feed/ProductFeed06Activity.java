/*
 * Shows one category's products as a single-column staggered grid of large cards, loads them from
 * the server a page at a time, and opens a product screen when a card is tapped. onCreate works
 * out the category from the intent extras, then calls _outletObject to set up the grid and its
 * adapter, then calls refresh for the first page. Each successful page is appended to mProducts,
 * which SGVAdapter reads directly, and the scroll listener calls refresh again once the last row
 * is on screen. refresh and the listener share currentPage, loadingMore and loadedAllData so that
 * one request runs at a time and loading stops after a short page.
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

import co.th.nister.libraryproject.ScreenDeviceHelper;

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

public class ProductFeed06Activity extends AbstractActivity {

    private SGVAdapter mAdapter;
    private StaggeredGridView mSGV;

    /**
     * Zero-based page number for the next request. It advances only after a full page arrives, so
     * a request after an error asks for the same page again.
     */
    private int currentPage = 0;
    private ProductCategory mCategory;
    /**
     * Every page loaded so far, in arrival order. The adapter counts and binds rows from this
     * list.
     */
    private List<Product> mProducts = new ArrayList<>();
    /**
     * True from the start of each request until a successful reply, which keeps the scroll
     * listener from starting a second request. It starts true so no scroll callback can load
     * before the first refresh.
     */
    private boolean loadingMore = true;
    /**
     * Set once a page comes back shorter than PER_PAGE. After that, scrolling requests nothing
     * more.
     */
    private boolean loadedAllData = false;

    private CartView cartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // When the base class forces the splash screen, none of the feed is set up, and onResume
        // checks the same flag before touching cartView.
        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            // A category passed by the caller is used as is. Otherwise the id comes from the
            // "category" key of the JSON in layout_param, e.g. {"category":"12"} gives id 12. If
            // that JSON cannot be read, the JSONException is printed and the new category keeps
            // its default id.
            mCategory = data.getParcelable("category");
            layout_code = data.getString("layout_code");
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

            // _outletObject must run before refresh, because the reply handler calls
            // notifyDataSetChanged on mAdapter.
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
     * Requests page currentPage of mCategory's products. The View argument is not used.
     */
    public void refresh(View v) {
        loadingMore = true;
        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();
                    // A page with fewer than PER_PAGE items is taken as the last one. With
                    // PER_PAGE 20, a reply of 20 moves currentPage from 0 to 1, while a reply of 7
                    // marks the list complete.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }
                    // New items are appended after earlier pages, never replacing them, and
                    // loadingMore is cleared only after the adapter is notified.
                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    // On either error path mProducts and currentPage stay unchanged and
                    // loadingMore stays true. A shop-closed code gets its own error screen, and
                    // any other error gets the failed-server state.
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
        // One column, so every card spans the full width.
        mSGV.setColumnCount(1);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last visible position reaches the item count, e.g.
                // first 8 plus 4 visible equals a total of 12. The zero check skips an empty grid,
                // and the flags skip a running request, a finished list or a failed network state.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0 && !loadedAllData && lastInScreen == totalItemCount && !loadingMore && !networkFailed) {
                    refresh(null);
                }
            }
        });
    }

    /**
     * Reads mProducts straight from the activity, so new pages appear only after
     * notifyDataSetChanged.
     */
    private final class SGVAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // The bold font is loaded from assets once per adapter and applied to each newly
            // inflated label.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getItemViewType(int position) {
            // Gives position 0 its own view type, so the grid hands the first row's recycled view
            // back only for position 0 and keeps it apart from the other rows.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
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
            // Inflation and sizing happen only for a new view. A recycled view reuses the holder
            // stored in its tag.
            if (v == null) {
                v = mInflater.inflate(R.layout.element_item_large, parent, false);
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                // Item height is two thirds of the screen width, for example 1080 / 1.5 = 720 px.
                lp.height = (int) (ScreenDeviceHelper.width(ProductFeed06Activity.this) / 1.5f);
                lp.span = 1;
                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                // The progress bar is hidden once, at inflation, and is not shown again here.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                v.setLayoutParams(lp);
                v.setTag(holder);
            } else
                holder = (ViewHolder) v.getTag();
            v.setPadding(1, 1, 1, 0);

            final Product product = getItem(position);

            // The scale type is set on every bind because a recycled view keeps whatever the
            // previous product used.
            if( product.fit_image == 1 )
                holder.imgItem.setScaleType( ImageView.ScaleType.FIT_CENTER );
            else
                holder.imgItem.setScaleType( ImageView.ScaleType.CENTER_CROP );

            holder.lblItem.setText(product.name);
            // This single-column layout binds the high-resolution image URL.
            if (product.image != null)
                holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
            else {
                // A null URL makes NetworkImageView drop any earlier request, so a recycled card
                // does not later replace the placeholder with another product's image.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Reads the product again from the adapter at click time, using the position
                    // captured when the view was bound.
                    Product product = mAdapter.getItem(position);
                    // The detail screen is chosen at run time from layout_code, e.g. code "X"
                    // opens com.garronia.module.product_feed.XActivity; a code with no matching
                    // class fails when the activity starts.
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
            public ProgressBar progressBar;
        }
    }
}
