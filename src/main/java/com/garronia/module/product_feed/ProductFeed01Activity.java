/*
 * Shows a paged product list for one category and opens a product screen when a row is tapped. The
 * category comes from the intent, either as a parcelable or as an id parsed from the JSON in
 * layout_param. getData fetches page currentPage and appends it to the adapter. onScroll asks for
 * the next page when the last row comes into view, and loadingMore and loadedAllData stop
 * overlapping or pointless requests.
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

import com.garronia.adapter.ProductFeed1Adapter;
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

public class ProductFeed01Activity extends AbstractActivity implements ListView.OnScrollListener {
    private ListView mListView;
    private ProductFeed1Adapter mAdapter;
    private ProductCategory mCategory;
    private CartView cartView;

    private int currentPage = 0;
    /**
     * Starts as true so that onScroll makes no request before the first page arrives; each getData
     * call sets it to true again, and only a successful response clears it.
     */
    private boolean loadingMore = true;
    private boolean loadedAllData = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_feed1);

        if(!forceStartSplashscreen) {
            final Bundle data = getIntent().getExtras();

            layout_code = data.getString("layout_code");
            mCategory = (ProductCategory) data.getParcelable("category");

            // Without a parcelable category, the title comes from layout_name and the id is read
            // from the category key of layout_param. A JSON error leaves the new category with its
            // default id.
            if(mCategory == null) {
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

            _outletObject();
            getData();

            // The cart view is added only when the shop has the cart enabled, and onResume
            // refreshes it each time the screen returns.
            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                final ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();

        if(!forceStartSplashscreen) {
            if (cartView != null)
                cartView.updateView();
        }
    }

    @Override public void onDestroy() {
        if(mAdapter != null)
            mAdapter.clearCache();
        super.onDestroy();
    }

    public void refresh(View v) {
        getData();
    }

    private void getData() {
        loadingMore = true;
        // A page shorter than PER_PAGE marks the end of the data, and a full page moves
        // currentPage forward. For example, with PER_PAGE 20, a page of 20 items moves on to the
        // next page and a page of 7 items stops paging. On an error loadingMore stays true, so
        // scrolling makes no further requests until refresh calls getData.
        Product.get(this, mCategory.id, currentPage, new Product.OnResponseListener() {
            @Override public void onGetListener(List<Product> aProduct, ServerResponse error) {
                if(error == null) {
                    normalState();

                    if (aProduct.size() < MyApplication.PER_PAGE) {
                        loadedAllData = true;
                    } else {
                        loadedAllData = false;
                        currentPage ++;
                    }

                    mAdapter.addAllItems(aProduct);
                    loadingMore = false;
                }
                else {
                    if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    }
                    else {
                        serverFailedState(error.detail);
                    }
                }
            }
        });
    }

    @Override protected void _outletObject() {
        super._outletObject();
        mListView = (ListView) findViewById(R.id.listView);
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new ProductFeed1Adapter(this, mCategory);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The target class name is built from layout_code, so a layout_code of X opens
                // com.garronia.module.product_feed.XActivity with the product passed as an extra.
                Product product = mAdapter.getItem(position);
                Intent i = new Intent()
                        .setClassName(view.getContext(),
                                "com.garronia.module.product_feed."+ layout_code +"Activity");
                i.putExtra("product",product);
                startActivity(i);
            }
        });
    }

    @Override public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next page when the last visible position reaches the total count; for
        // example, a first visible row of 10 with 5 rows visible reaches a total of 15. No request
        // is made while an earlier one is pending, after the last page, or while the
        // network-failed state is set.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if((lastInScreen != 0) && ((loadedAllData == false) && (lastInScreen == totalItemCount) && !(loadingMore)) && !networkFailed) {
            getData();
        }
    }
}
