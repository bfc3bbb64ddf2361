/*
 * Shows a fixed set of product categories as a single-column list of rows, each with an image, a
 * name and a shortened description, and opens the next screen when a row is tapped. onCreate reads
 * the layout extras, builds the list and its click listener through _outletObject, then calls
 * refresh. refresh parses category IDs from layout_param, fetches them with
 * ProductCategory.getByIDs and refills mCategories for ProductCategoryAdapter. A cart badge view
 * is added when the shop enables the cart, and it is updated from Cart.get and on each resume.
 * Tapping a row uses the first code of layout_code to choose the next activity and forwards the
 * rest.
 */
package com.garronia.module.product_category;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public class ProductCategory07Activity extends AbstractActivity {

    private CartView       cartView;
    /**
     * Read directly by ProductCategoryAdapter; refresh refills this same instance in place and
     * then notifies the adapter.
     */
    private List<ProductCategory> mCategories = new ArrayList<ProductCategory>();
    private ListView mListView;
    private ProductCategoryAdapter mAdapter;

    /**
     * JSON text whose category key holds the comma-separated IDs to fetch.
     */
    private String layout_param;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);

        // layout_code and layout_name are inherited fields; layout_code later drives navigation
        // and layout_name becomes the title.
        layout_code     = getIntent().getExtras().getString("layout_code");
        layout_name     = getIntent().getExtras().getString("layout_name");
        layout_param    = getIntent().getExtras().getString("layout_param");

        // If the inherited splash flag is set, no views, data or cart are set up, and onResume
        // returns early to match.
        if (!forceStartSplashscreen) {

            // Must come before refresh, since the fetch callback uses the adapter that
            // _outletObject creates.
            _outletObject();
            refresh(null);

            // The cart view is only created when the shop's enable_cart is 1, so later code checks
            // cartView for null.
            if (myApplication.shop.enable_cart == 1) {
                cartView = new CartView(this);
                ViewGroup viewGroup = (ViewGroup) findViewById(R.id.rootLayout);
                viewGroup.addView(cartView);
            }

            // On success, the cart, items and shipping choices go into static fields of
            // MyApplication, and the badge is updated only when a cart view exists.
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

        // Keeps the badge in step with cart changes made on other screens while this one was
        // paused.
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
     * The View argument is unused; onCreate calls this with null.
     */
    public void refresh(View aView) {
        String[] categories;
        try {
            JSONObject jsonObject = new JSONObject(layout_param);
            // For example, {"category":"12,5,9"} gives the three IDs "12", "5" and "9".
            categories = jsonObject.getString("category").split(",");
        } catch (JSONException e) {
            // On a JSON error the ID array is empty and getByIDs is still called.
            categories = new String[0];
            e.printStackTrace();
        }

        ProductCategory.getByIDs(this, categories, new ProductCategory.OnResponseListener() {
            @Override
            public void onGetListener(List<ProductCategory> aCategory, ServerResponse aServerResponse) {
                // Null means success; the shop-closed code and other failures each lead to their
                // own error state.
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

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new ProductCategoryAdapter(this);
        mListView.setAdapter(mAdapter);
        // One listener serves the whole list, with the position taken from the click, so it is not
        // rebuilt per row as in a per-view listener.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The first code picks the activity and the rest are joined back with commas. For
                // example, A,B,C opens the class resolved for AActivity and passes B,C; a single
                // code passes an empty string.
                String[] categoryArrayString = layout_code.split(",");
                String nextLayoutCode = "";
                for (int i=1, max = categoryArrayString.length; i<max; i++) {
                    if (!nextLayoutCode.equals("")) { nextLayoutCode += ","; }
                    nextLayoutCode += categoryArrayString[i];
                }
                Intent i = new Intent().setClassName(view.getContext(), ApplicationInstance.getClassPackage(categoryArrayString[0] + "Activity"));
                i.putExtra("layout_code", nextLayoutCode);
                // The category at the clicked position is sent as the category extra.
                i.putExtra("category", mAdapter.getItem(position));
                startActivity(i);
            }
        });

        setTitleApplication(layout_name);
    }

    private class ProductCategoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private Typeface tfBold, tfNormal;
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();

        public ProductCategoryAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

            // tfBold loads the Black weight, used for the name, and tfNormal loads the Bold
            // weight, used for the detail text.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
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
                v = mInflater.inflate(R.layout.cell_list_layout, parent, false);
                holder = new ViewHolder();

                holder.lblName          = (TextView) v.findViewById(R.id.lblName);
                holder.lblDetail        = (TextView) v.findViewById(R.id.lblDetail);
                holder.imgItem          = (NetworkImageView) v.findViewById(R.id.imgItem);
                holder.progressBar      = (ProgressBar) v.findViewById(R.id.progressBar);
                holder.progressBar.setVisibility(View.GONE);

                holder.lblName.setTypeface(tfBold);
                holder.lblDetail.setTypeface(tfNormal);

                // Sets the image height from its laid-out width at a 3:2 ratio, so a width of 300
                // gives a height of 200; this is done once per inflated row.
                ViewGroup.LayoutParams imageLayoutParam = holder.imgItem.getLayoutParams();
                imageLayoutParam.height = (int) (imageLayoutParam.width / 1.5f);
                holder.imgItem.setLayoutParams(imageLayoutParam);

            } else {
                holder = (ViewHolder) v.getTag();
            }

            ProductCategory category = mCategories.get(position);

            // A fit_image of 1 shows the whole image; any other value crops it to fill.
            if (category.fit_image == 1) {
                holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            holder.lblName.setText(category.name);

            if (category.image != null) {
                holder.imgItem.setImageUrl(category.image.mediumURL, mImageLoader);
            } else {
                // The null URL drops any request left from a reused row before the placeholder is
                // shown.
                holder.imgItem.setImageUrl(null, mImageLoader);
                holder.imgItem.setImageResource(R.drawable.noimage_3column);
            }

            // Descriptions of 150 characters or more are cut to their first 150 and given "...". A
            // 200-character detail shows 153 characters, and one of exactly 150 also gets the
            // ellipsis.
            int detailStringLengthLimit = 150;
            String detail = category.detail;
            if (category.detail.length() >= detailStringLengthLimit) {
                detail = String.format("%s...", category.detail.substring(0, detailStringLengthLimit));
            }
            holder.lblDetail.setText(detail);

            // Colors come from the application settings and are applied on every bind.
            holder.lblName.setTextColor(myApplication.contentTopicColor);
            holder.lblDetail.setTextColor(myApplication.contentDetailColor);

            // The tag is set on every bind, including for reused rows; the reuse branch reads it
            // back through getTag.
            v.setTag(holder);
            return v;
        }

        public void clearCache() {
        }

        private class ViewHolder {
            public NetworkImageView imgItem;
            public TextView lblName;
            public TextView lblDetail;
            public ProgressBar progressBar;
        }
    }
}
