/*
 * Shows a category's products in a two-column staggered grid, fetching them page by page from the
 * server and appending each page to one shared list. onCreate finds the category either from a
 * parcelable extra or from the category id inside the layout_param JSON, then builds the grid in
 * _outletObject and asks for the first page through refresh. The scroll listener calls refresh
 * again when the last item comes on screen, and loadingMore and loadedAllData keep requests from
 * overlapping or going past the final page. The adapter gives position 0 a full-width highlight
 * cell and every other position a half-width cell, and a tap opens the activity named from
 * layout_code.
 */
package com.garronia.module.product_feed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.widget.StaggeredGridView;
import android.util.Log;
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

public class ProductFeed11Activity extends AbstractActivity {

    private StaggeredGridView mSGV;
    private SGVAdapter mAdapter;
    /**
     * Zero-based page number sent with the next request; it only advances after a full page
     * arrives, so a short final page is never asked for twice.
     */
    private int currentPage = 0;
    private List<Product> mProducts = new ArrayList<Product>();
    private ProductCategory mCategory;
    private CartView cartView;
    /**
     * Starts true so the scroll listener cannot request anything before the first response is
     * back; after an error response it stays true, so scrolling alone does not send another
     * request.
     */
    private boolean loadingMore = true;
    /**
     * Set once a page comes back shorter than MyApplication.PER_PAGE, after which the scroll
     * listener stops asking for pages.
     */
    private boolean loadedAllData = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiple_column);

        if (!forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            // Kept for the tap handler, which builds the next activity's class name from this
            // code.
            layout_code = data.getString("layout_code");
            mCategory = data.getParcelable("category");
            // With no category extra, the id is read from layout_param, e.g. {"category":"12"}
            // gives id 12; a JSONException is only printed and the new ProductCategory keeps its
            // starting id.
            if (mCategory == null) {
                setTitleApplication(data.getString("layout_name"));
                String param = data.getString("layout_param");
                mCategory = new ProductCategory();
                try {
                    JSONObject jLayoutParam = new JSONObject(param);
                    String sCatID = jLayoutParam.getString("category");
                    mCategory.id = Integer.parseInt(sCatID);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                setTitleApplication(mCategory.name);
            }
            // Must run before refresh, because the response callback calls notifyDataSetChanged on
            // the adapter created here.
            _outletObject();
            refresh(null);

            // Show Cart View
            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ViewGroup rootView = (ViewGroup) findViewById(R.id.rootLayout);
                rootView.addView(cartView);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!forceStartSplashscreen) {
            if (cartView != null) {
                cartView.updateView();
            }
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
     * Requests page currentPage of mCategory.id and appends the result to mProducts. If PER_PAGE
     * were 20, a page of 20 moves currentPage on to the next page, while a page of 7 sets
     * loadedAllData and leaves currentPage as it is. The View parameter is unused, so the method
     * can serve as a click handler or be called with null.
     */
    public void refresh(View v) {
        loadingMore = true;
        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {
                    normalState();

                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage += 1;
                    }

                    mProducts.addAll(aProduct);
                    mAdapter.notifyDataSetChanged();

                    loadingMore = false;

                } else {
                    // A shop-closed code gets its own screen; any other error goes to the generic
                    // server-failure state.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)){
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

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new SGVAdapter(this);
        mSGV = (StaggeredGridView) findViewById(R.id.grid);
        // Two columns match the spans used by the adapter: 2 for the highlight cell and 1 for
        // every other cell.
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);

        mSGV.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(ViewGroup view, int scrollState) {
            }

            @Override
            public void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: first 8, visible 4 and total 12 give 12 == totalItemCount, so the next
                // page is fetched unless a load is running or the network has failed. A value of 0
                // means nothing has been laid out yet.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen != 0) {
                    if (!loadedAllData) {
						/* load the next page once the bottom of the list is reached */
                        if (lastInScreen == totalItemCount) {
                            if(!loadingMore && !networkFailed) {
                                refresh(null);
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Reads mProducts directly, so after an append, notifyDataSetChanged is enough to show the new
     * items.
     */
    private final class SGVAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private ImageLoader mImageLoader;
        private Typeface tfBold;

        public SGVAdapter(Context ctx) {
            mImageLoader = MyApplication.getInstance().getImageLoader();
            mInflater = LayoutInflater.from(ctx);
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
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
            // Two view types keep a recycled highlight cell from being handed to a normal
            // position, and the other way round.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                StaggeredGridView.LayoutParams lp;
                switch (position) {
                    default:
                        // Even positions (2, 4, …) inflate the right-hand cell and odd positions
                        // inflate the left-hand cell.
                        if (position % 2 == 0) {
                            v = mInflater.inflate(R.layout.cell_product_feed11_item_right, parent, false);
                        } else {
                            v = mInflater.inflate(R.layout.cell_product_feed11_item_left, parent, false);
                        }
                        float width = ScreenDeviceHelper.width(ProductFeed11Activity.this);
                        width = width / 2;

                        // Cell height is half the screen width divided by 1.1, e.g. 1080 px gives
                        // 540 and then 490.
                        v.getLayoutParams().height = (int) (width / 1.1f);
                        Log.i("TAG", "WIDTH: " + width + ", HEIGHT: " + v.getLayoutParams().height);

                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 1;
                        break;

                    case 0:
                        v = mInflater.inflate(R.layout.cell_product_feed11_highlight, parent, false);

                        // The highlight cell spans the full width, e.g. 1080 px gives a height of
                        // 981.
                        float f = ScreenDeviceHelper.width(ProductFeed11Activity.this);
                        f = f / 1.1F;
                        int h = (int) f;

                        v.getLayoutParams().height = h;

                        lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                        lp.span = 2;
                        break;
                }

                v.setLayoutParams(lp);
                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);
                holder.lblItem.setTypeface(tfBold);
                v.setLayoutParams(lp);
                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Position 0 and odd cells get 1 px on the left as well; even cells get no left
            // padding.
            if (position == 0) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 2 == 1) {
                v.setPadding(1, 1, 1, 0);
            } else if (position % 2 == 0) {
                v.setPadding(0, 1, 1, 0);
            }

            final Product product = getItem(position);

            // With fit_image 1 the whole picture is shown; otherwise it is cropped to fill the
            // cell.
            if (product.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.lblItem.setText(product.name);

            if (product.image != null) {
                // The full-width highlight loads the HD URL and other cells load the medium one.
                if (position == 0) {
                    holder.imgItem.setImageUrl(product.image.hdURL, mImageLoader);
                } else {
                    holder.imgItem.setImageUrl(product.image.mediumURL, mImageLoader);
                }
            } else {
                // Setting the URL to null comes first so that no earlier load on this recycled
                // cell covers the placeholder.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Product product = mAdapter.getItem(position);
                    // Builds the class name from layout_code, e.g. a code X opens
                    // com.garronia.module.product_feed.XActivity, with the tapped product as an
                    // extra.
                    Intent i = new Intent().setClassName(v.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
                    i.putExtra("product", product);
                    startActivity(i);
                }
            });

            return v;
        }

        public void clearCache(){

        }

        private class ViewHolder {
            NetworkImageView imgItem;
            TextView lblItem;
            ProgressBar progressBar;
        }

    }

}
