/*
 * Shows a fixed set of product categories as a two-column staggered grid of image tiles, and opens
 * the next screen when a tile is tapped. onCreate reads the layout extras, builds the grid through
 * _outletObject, then calls refresh. refresh parses the category IDs out of layout_param, fetches
 * them with ProductCategory.getByIDs and refills mCategories for SGVAdapter to draw. A cart badge
 * view is added when the shop enables the cart, and it is updated from Cart.get and again on each
 * resume. The tap handler uses the first code in layout_code to pick the next activity and passes
 * the remaining codes on.
 */
package com.garronia.module.product_category;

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
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ProductCategory;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CartView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductCategory06Activity extends AbstractActivity {

    private CartView       cartView;
    /**
     * Backing list that SGVAdapter reads directly; refresh clears and refills this same instance
     * rather than replacing it, so the adapter always sees the current data.
     */
    private List<ProductCategory> mCategories = new ArrayList<ProductCategory>();
    private StaggeredGridView mSGV;
    private SGVAdapter mAdapter;

    /**
     * JSON text that carries the comma-separated category IDs under the key category; it is parsed
     * in refresh.
     */
    private String layout_param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multiple_column);

        layout_code     = getIntent().getExtras().getString("layout_code");
        layout_name     = getIntent().getExtras().getString("layout_name");
        layout_param    = getIntent().getExtras().getString("layout_param");

        // When the inherited flag is set, every setup step below is skipped, and onResume returns
        // early for the same reason.
        if (!forceStartSplashscreen) {

            // _outletObject must run before refresh because the fetch callback calls
            // notifyDataSetChanged on the adapter created there.
            _outletObject();
            refresh(null);

            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }

            // A null ServerResponse marks success: the cart, its items and the shipping choices
            // are stored in static fields of MyApplication, and the badge is set only if the cart
            // view was added above.
            Cart.get(this, false, new Cart.OnCartResponseListener() {
                @Override
                public void onEventListener(Cart aCart, List<CartItem> aCartItem, List<ShippingMethod> aShippingMethods, ServerResponse aServerResponse) {
                    if (aServerResponse == null) {
                        MyApplication.cart = aCart;
                        MyApplication.cartItems = aCartItem;
                        MyApplication.shippingChoices = aShippingMethods;
                        if (MyApplication.cart != null && cartView != null) {
                            cartView.updateBadge(MyApplication.cart.total_quantity);
                        }
                    } else if (aServerResponse.code.equals(myApplication.SHOP_CLOSE_CODE)){
                        errorShopClose(aServerResponse.detail);
                    } else {
                        serverFailedState(aServerResponse.detail);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (forceStartSplashscreen) return;

        if (cartView != null) {
            cartView.updateView();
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
     * Takes a View so it can serve as a click handler; the view is not used, and onCreate passes
     * null.
     */
    public void refresh(View aView) {
        String[] categories;
        try {
            JSONObject jsonObject = new JSONObject(layout_param);
            // For example, a layout_param of {"category":"3,7"} yields the IDs "3" and "7".
            categories = jsonObject.getString("category").split(",");
        } catch (JSONException e) {
            // Malformed JSON or a missing key falls back to an empty ID array, and the fetch is
            // still made.
            categories = new String[0];
            e.printStackTrace();
        }

        ProductCategory.getByIDs(this, categories, new ProductCategory.OnResponseListener() {
            @Override
            public void onGetListener(List<ProductCategory> aCategory, ServerResponse aServerResponse) {
                // Follows the same result convention as the cart callback: null means success, the
                // shop-closed code gets its own error screen, and anything else shows the generic
                // failure state.
                if (aServerResponse == null) {
                    normalState();
                    mCategories.clear();
                    mCategories.addAll(aCategory);
                    mAdapter.notifyDataSetChanged();
                } else if (aServerResponse.code.equals(myApplication.SHOP_CLOSE_CODE)){
                    errorShopClose(aServerResponse.detail);
                } else {
                    serverFailedState(aServerResponse.detail);
                }
            }
        });

    }

    protected void _outletObject() {
        super._outletObject();

        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new SGVAdapter(this);
        mSGV     = (StaggeredGridView) findViewById(R.id.grid);
        // Fixed at two columns, because the cell height in getView assumes each cell is half the
        // screen width.
        mSGV.setColumnCount(2);
        mSGV.setAdapter(mAdapter);

        setTitleApplication(layout_name);
    }

    private final class SGVAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Typeface tfBold;
        /**
         * Shared Volley image loader from the application, used by every NetworkImageView this
         * adapter binds.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        public SGVAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public ProductCategory getItem(int position) {
            return mCategories.get(position);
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
                v = mInflater.inflate(R.layout.element_item, parent, false);

                // Runs only when a new cell is inflated, so the sizing is set once per view and
                // kept on reuse. On a 1080-pixel-wide screen a column is 540 pixels and the cell
                // height becomes 360, a 3:2 width-to-height ratio.
                float width = ScreenDeviceHelper.width(ProductCategory06Activity.this);
                width = width / 2;
                v.getLayoutParams().height = (int) (width / 1.5f);
                // Wraps the sized params in the grid's own type so that span can be set; a span of
                // 1 keeps each cell within a single column.
                StaggeredGridView.LayoutParams lp = new StaggeredGridView.LayoutParams(v.getLayoutParams());
                lp.span = 1;
                v.setLayoutParams(lp);

                holder = new ViewHolder();
                holder.imgItem = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.lblItem = (TextView) v.findViewById(R.id.lblItem);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.lblItem.setTypeface(tfBold);

                v.setTag(holder);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Even positions get a one-pixel left padding and odd positions get none; both keep
            // one pixel on top and right and none at the bottom. This is set on every bind because
            // a recycled view can move between even and odd positions.
            if (position % 2 == 0) {
                v.setPadding(1, 1, 1, 0);
            } else {
                v.setPadding(0, 1, 1, 0);
            }

            ProductCategory category = getItem(position);
            // A fit_image of 1 shows the whole picture letterboxed; any other value fills the cell
            // and crops.
            if (category.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblItem.setText(category.name);

            if (category.image != null) {
                holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
            } else {
                // Clearing the URL first drops any image request left over from the recycled view,
                // so a previous category's picture does not replace the placeholder.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // A new listener is attached on each bind so that it captures this call's position.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // layout_code is a chain of screen codes: the first names the activity to open
                    // and the rest are handed to it. For example, A,B,C opens the class resolved
                    // for AActivity with layout_code B,C, while a single code passes an empty
                    // string.
                    String[] categoryArrayString = layout_code.split(",");
                    String nextLayoutCode = "";
                    for (int i=1, max = categoryArrayString.length; i<max; i++) {
                        if (!nextLayoutCode.equals("")) { nextLayoutCode += ","; }
                        nextLayoutCode += categoryArrayString[i];
                    }
                    Intent i = new Intent().setClassName(view.getContext(), ApplicationInstance.getClassPackage(categoryArrayString[0] + "Activity"));
                    i.putExtra("layout_code", nextLayoutCode);
                    // The tapped category is looked up again by position and sent as the category
                    // extra.
                    i.putExtra("category", mAdapter.getItem(position));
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
