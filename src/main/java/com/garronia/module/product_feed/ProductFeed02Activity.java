/*
 * Shows one product category as an endless list. onCreate works out the category from the
 * launching Intent, wires the ListView and its adapter, and then requests the first page. Each
 * successful response appends items to the adapter and updates currentPage, loadedAllData and
 * loadingMore. onScroll reads those same flags to request the next page once the last row is on
 * screen. Tapping a row opens the activity named by layout_code with that product.
 */
package com.garronia.module.product_feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garronia.adapter.ProductFeed2Adapter;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Product;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductFeed02Activity extends AbstractActivity implements AbsListView.OnScrollListener {

    private ProductCategory mCategory;

    private ListView mListView;
    private ProductFeed2Adapter mAdapter;
    private CartView cartView;

    /**
     * Index of the next page to request; it only advances after a full page arrives.
     */
    private int currentPage = 0;
    /**
     * Starts true so scroll callbacks fired before the first response can't start a second
     * request; only a successful response clears it.
     */
    private boolean loadingMore = true;
    /**
     * Set once a response is shorter than a page, which stops further scroll-driven loads.
     */
    private boolean loadedAllData = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);


        // When forceStartSplashscreen is set, none of this runs, so mCategory, the list and
        // cartView stay null; onResume checks the same flag.
        if (! forceStartSplashscreen) {
            Bundle data = getIntent().getExtras();
            mCategory = data.getParcelable("category");
            layout_code = data.getString("layout_code");

            // Without a "category" extra, the id comes from the "layout_param" JSON, so
            // {"category":"12"} gives id 12. A JSONException is only logged, and the id stays as a
            // new ProductCategory holds it.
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


            // Must run before getData, because the response callback appends to mAdapter.
            _outletObject();

            getData();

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
        if (mAdapter != null)
            mAdapter.clearCache();

        super.onDestroy();
    }


    /**
     * Ignores its View and resets neither currentPage nor the list, so it fetches the next page
     * and appends it.
     */
    public void refresh(View v) {
       getData();
    }


    private void getData() {
        loadingMore = true;

        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override
            public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if (error == null) {

                    normalState();

                    // With a page size of 20, a 20-item response moves currentPage from 0 to 1 and
                    // allows more loads, while a 7-item response marks the end.
                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage++;
                    }

                    mAdapter.addAllItems(aProduct);
                    // On error this stays true, so scrolling won't retry; only refresh asks again.
                    loadingMore = false;
                } else {
                    // An error whose code matches SHOP_CLOSE_CODE goes to errorShopClose; any
                    // other goes to serverFailedState.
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
        mListView = (ListView) findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new ProductFeed2Adapter(this, mCategory);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Product product = mAdapter.getItem(position);
                // The target is chosen by class name: layout_code "Foo01" opens
                // com.garronia.module.product_feed.Foo01Activity, which gets the tapped Product as
                // the "product" extra.
                Intent i = new Intent().setClassName(view.getContext(), "com.garronia.module.product_feed." + layout_code + "Activity");
                i.putExtra("product", product);
                startActivity(i);
            }
        });
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 20 rows, firstVisibleItem 14 plus visibleItemCount 6 gives 20, so the last row is
        // visible and a load starts if none is running and networkFailed is false.
        final int lastInScreen = firstVisibleItem + visibleItemCount;
        if (lastInScreen != 0) {
            if (!loadedAllData) {
                if (lastInScreen == totalItemCount) {
                    if (!loadingMore && !networkFailed) {
                        getData();
                    }
                }
            }
        }
    }

}
