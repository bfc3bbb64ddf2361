/*
 * Shows one product category as an endlessly loading two-column staggered grid. The first product
 * is a full-width header and the rest sit one per column. Cell heights come from the screen width
 * reported by ScreenDeviceHelper. onCreate works out the category from the Intent, builds the grid
 * and adapter, and then calls refresh. refresh appends each returned page to mProducts, which the
 * adapter reads directly. The scroll listener calls refresh again at the end of the grid until a
 * short page arrives. Tapping a cell opens the activity named by layout_code with that product.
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

public class ProductFeed05Activity extends AbstractActivity {

    private StaggeredGridView mSGV;
    private ProductCategory mCategory;
    private SGVAdapter mAdapter;
    private CartView cartView;
    
    /**
     * Next page to request; it only moves on when a full page is returned.
     */
    private int currentPage = 0;
    /**
     * Filled only by refresh and read by SGVAdapter; each append is followed by
     * notifyDataSetChanged.
     */
    private List<Product> mProducts = new ArrayList<>();

    /**
     * True until the first successful response, so early scroll callbacks can't issue a second
     * request; errors leave it true.
     */
    private boolean loadingMore = true;
    /**
     * Set by a page shorter than MyApplication.PER_PAGE, after which scrolling requests nothing
     * more.
     */
    private boolean loadedAllData = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // Skipped entirely under forceStartSplashscreen, leaving mAdapter and cartView null;
        // onResume and onDestroy both cope with that.
        if (! forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            layout_code = data.getString("layout_code");
            mCategory = data.getParcelable("category");

            // Without a "category" Parcelable, the title comes from "layout_name" and the id from
            // the "category" string in the "layout_param" JSON, so "7" gives 7. A JSONException is
            // printed and the id is left as a new ProductCategory holds it.
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));

                String param = data.getString("layout_param");
                mCategory = new ProductCategory();

                try {
                    JSONObject json = new JSONObject(param);
                    String categoryParam = json.getString("category");
                    mCategory.id = Integer.parseInt(categoryParam);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                setTitleApplication(mCategory.name);
            }

            // Must come before refresh, since the response callback calls
            // mAdapter.notifyDataSetChanged.
            _outletObject();
            refresh(null);

            // Adds the cart overlay to rootLayout only when the shop has enable_cart set to 1;
            // onResume then refreshes it.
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

        if (! forceStartSplashscreen) {
            if (cartView != null)
                cartView.updateView();
        }
    }


    @Override
    public void onDestroy() {
        // mAdapter is null when onCreate skipped setup because of forceStartSplashscreen.
        if (mAdapter != null)
            mAdapter.clearCache();

        super.onDestroy();
    }


    /**
     * The View is unused. Paging state is kept, so a call fetches the page after the last full one
     * and appends it.
     */
    public void refresh(View v) {
        loadingMore = true;

        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // With a page size of 20, a 20-item page takes currentPage from 2 to 3, while
                    // a 5-item page sets loadedAllData and stops further loads.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();
                    loadingMore = false;

                } else {
                    // SHOP_CLOSE_CODE errors go to errorShopClose, and all others go to
                    // serverFailedState.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE))
                        errorShopClose(error.detail);
                    else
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
        // Two columns: the header spans both and every other cell takes one.
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) { }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // More is requested when the last visible position reaches the item count; for 20
                // items, firstVisibleItem 16 and visibleItemCount 4 give 20. A sum of 0 means no
                // cells exist yet.
                final int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0) {
                    if (!loadedAllData) {
                        if (lastInScreen == totalItemCount) {
                            if (!loadingMore && !networkFailed) {
                                refresh(null);
                            }
                        }
                    }
                }
            }

        });
    }


    /**
     * Inner class that reads the outer mProducts directly, so the count and items always follow
     * what refresh has appended.
     */
    private final class SGVAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // The bold typeface is created once per adapter and applied to each new cell's label.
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
        public int getItemViewType(int position) {
            // Separate view types stop the full-width header from being recycled as a one-column
            // cell, or the reverse.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View v = convertView;
            final ViewHolder holder;

            if (v == null) {
                StaggeredGridView.LayoutParams lp;
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                        v = mInflater.inflate(R.layout.element_item_large, parent, false);
                        // Header height is two-thirds of the reported screen width, so a width of
                        // 1080 gives 720.
                        v.getLayoutParams().height = (int) (ScreenDeviceHelper.width(ProductFeed05Activity.this) / 1.5f);
                        // The height is set on the inflated params before they are copied into
                        // StaggeredGridView params, so the copy carries it.
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 2;
                        break;
                    default:
                        v = mInflater.inflate(R.layout.element_item, parent, false);
                        // Each column is half the width and its cell height is two-thirds of that,
                        // so a width of 1080 gives 540 and then 360.
                        float height = ScreenDeviceHelper.width(ProductFeed05Activity.this) / (float) 2;
                        v.getLayoutParams().height = (int) (height / 1.5f);
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 1;
                        break;
                }
                v.setLayoutParams(lp);

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                // The item layout's progress bar is hidden once here and never shown again by this
                // adapter.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);

                v.setLayoutParams(lp);
                v.setTag(holder);
            }
            else {
                // Recycled views reuse their ViewHolder and keep the height and span set when they
                // were first inflated.
                holder = (ViewHolder) v.getTag();
            }

            // Padding assumes the header is followed by pairs: odd positions get padding on both
            // sides, and even positions after 0 get no left padding.
            if (position == 0) v.setPadding(1, 1, 1, 0);
            else if (position % 2 == 1) v.setPadding(1, 1, 1, 0);
            else if (position % 2 == 0) v.setPadding(0, 1, 1, 0);



            final Product product = getItem(position);

            // A fit_image of 1 shows the whole image; any other value crops to fill.
            if (product.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);


            holder.lblItem.setText(product.name);

            if (product.image != null) {
                // Position 0 is the wide header and loads hdURL; every other cell loads mediumURL.
                if (position == 0)
                    holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
                else
                    holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            } else {
                // The URL is cleared before the placeholder is set so that a recycled view's
                // earlier request can't overwrite it.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }


            // Set on every bind so that a recycled view opens the product now at its position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = mAdapter.getItem(position);
                    // The target is chosen by class name from layout_code, so "Foo01" opens
                    // com.garronia.module.product_feed.Foo01Activity with the product as the
                    // "product" extra.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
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
