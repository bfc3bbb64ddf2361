/*
 * Shows one product category as an endlessly loading three-column staggered grid. The first
 * product fills a full-width header cell and later products sit one per column. onCreate works out
 * the category from the Intent, builds the grid and adapter, and calls refresh for the first page.
 * refresh appends each page to mProducts, which SGVAdapter reads directly. The grid's scroll
 * listener calls refresh again near the end while the loadingMore and loadedAllData flags allow
 * it. Tapping a cell opens the activity named by layout_code with that product.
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

public class ProductFeed04Activity extends AbstractActivity {

    private StaggeredGridView mSGV;
    private ProductCategory mCategory;
    private SGVAdapter mAdapter;
    private CartView cartView;

    /**
     * Next page to request; refresh advances it only after receiving a full page.
     */
    private int currentPage = 0;
    /**
     * Owned by the activity and read directly by SGVAdapter, so only refresh appends to it and
     * notifyDataSetChanged must follow each change.
     */
    private List<Product> mProducts = new ArrayList<>();

    /**
     * True while a request is out, and from the start, so scroll events before the first response
     * can't start another; an error leaves it true.
     */
    private boolean loadingMore = true;
    /**
     * Becomes true when a page comes back shorter than MyApplication.PER_PAGE, ending
     * scroll-driven loading.
     */
    private boolean loadedAllData = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        // With forceStartSplashscreen set, nothing is loaded and cartView stays null, which
        // onResume also checks.
        if (! forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            layout_code = data.getString("layout_code");
            mCategory = data.getParcelable("category");

            // When no "category" Parcelable was passed, the id is parsed from the "category" field
            // of the "layout_param" JSON, and the title comes from "layout_name". A JSONException
            // is only printed, and the id stays as a new ProductCategory holds it.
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

            // Creates mAdapter, which the refresh callback below needs when it runs
            // notifyDataSetChanged.
            _outletObject();
            refresh(null);

            // The floating cart is only added to rootLayout when the shop's enable_cart is 1.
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
        super.onDestroy();
    }


    /**
     * Its View argument is ignored. It keeps currentPage and mProducts, so each call fetches the
     * next page and appends it rather than reloading from page 0.
     */
    public void refresh(View v) {
        loadingMore = true;

        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    // With a page size of 20, a 20-item page moves currentPage on by one and
                    // leaves loading open, while an 8-item page marks the end.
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
                    // A shop-closed code is shown through errorShopClose; any other error goes to
                    // serverFailedState, and loadingMore stays true.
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
        // Three columns: the header spans all three and every other cell spans one.
        mSGV.setColumnCount(3);
        mSGV.setAdapter(mAdapter);
        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) { }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads more when the last visible cell is the last item; for 30 items,
                // firstVisibleItem 24 and visibleItemCount 6 give 30. A sum of 0 means nothing is
                // laid out yet.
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
     * Inner class reading the outer mProducts, so its count always matches what refresh has
     * appended.
     */
    private final class SGVAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mInflater = LayoutInflater.from(ctx);
            // The bold typeface is loaded from assets once per adapter, not on every bind.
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
            // Two view types keep the full-width header layout from being recycled into a
            // single-column cell, or the reverse.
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

            // Inflating and finding views only happen for new views; a recycled view reuses the
            // ViewHolder stored in its tag.
            if (v == null) {
                StaggeredGridView.LayoutParams lp;
                int type = getItemViewType(position);
                switch (type) {
                    case 0:
                        v = mInflater.inflate(R.layout.element_item_large, parent, false);
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 3;
                        break;
                    default:
                        v = mInflater.inflate(R.layout.element_item_small, parent, false);
                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 1;
                        break;
                }

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                // The progress bar in the item layouts is hidden for good here and never shown
                // again by this adapter.
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);

                v.setLayoutParams(lp);
                v.setTag(holder);
            }
            else {
                holder = (ViewHolder) v.getTag();
            }

            // Padding assumes the header is followed by rows of three. Position 1 gets no right
            // padding, 2 gets padding on both sides and 3 gets no left padding, and then the
            // pattern repeats from 4.
            if (position == 0) v.setPadding(1, 1, 1, 0);
            else if (position % 3 == 1) v.setPadding(1, 1, 0, 0);
            else if (position % 3 == 2) v.setPadding(1, 1, 1, 0);
            else if (position % 3 == 0) v.setPadding(0, 1, 1, 0);



            final Product product = getItem(position);

            // A fit_image of 1 shows the whole image; any other value crops it to fill the cell.
            if (product.fit_image == 1)
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);


            holder.lblItem.setText(product.name);

            if (product.image != null) {
                // The full-width header loads hdURL; smaller cells load mediumURL.
                if (position == 0)
                    holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
                else
                    holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
            } else {
                // Clearing the URL first drops any request a recycled view still had, so its image
                // can't replace the placeholder.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }


            // Reattached on every bind so that a recycled view opens the product at its current
            // position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = mAdapter.getItem(position);
                    // The class is built from layout_code, so "Foo01" opens
                    // com.garronia.module.product_feed.Foo01Activity with the product as the
                    // "product" extra.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
                    i.putExtra("product", product);
                    startActivity(i);
                }
            });

            return v;
        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }
    }
}
