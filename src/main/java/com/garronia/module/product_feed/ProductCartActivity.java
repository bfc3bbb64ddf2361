/*
 * Shows a shopping cart as a five-group expandable list: the cart items, an item subtotal, the
 * shipping choices, a grand total and a checkout button. The cart data lives in the static
 * MyApplication.cart, cartItems and shippingChoices fields. getCart, selectShippingMethod and
 * updateCartItem each ask Cart for fresh data; on success they store all three fields and call
 * notifyDataSetChanged, and the adapter then redraws by reading those fields on every row bind.
 * Checkout opens the shipping address list for a logged-in user, or starts the member screen for a
 * result, and onActivityResult resumes checkout after that login.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Cart;
import com.garronia.model.CartItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.module.member.Member01Activity;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.List;

public class ProductCartActivity extends AbstractActivity {
    /**
     * Request code passed to startActivityForResult when the member screen is opened from
     * checkout; onActivityResult matches on it to carry on with checkout.
     */
    public static int REQUEST_MEMBER_LOGIN = 3000;

    private ExpandableListView mListView;
    private ShoppingCartAdapter mAdapter;

    /**
     * Setup and the first fetch are skipped when forceStartSplashscreen is set. _outletObject runs
     * before getCart so that mAdapter already exists when the response arrives and calls
     * notifyDataSetChanged.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_cart);

        if(!forceStartSplashscreen) {
            _outletObject();
            setTitleApplication("Shopping Cart");
            getCart();
        }
    }

    /**
     * Public with a View parameter so a layout can bind it as a click handler; it simply fetches
     * the cart again.
     */
    public void refresh(View v) {
        getCart();
    }

    /**
     * Fetches the cart through Cart.get, passing the true flag as is. On success all three shared
     * static fields are replaced together, so the items, the shipping choices and the selected
     * method come from the same response before the adapter rebinds. An error whose code equals
     * SHOP_CLOSE_CODE shows the shop-closed state; any other error shows the server-failure state
     * with the error detail.
     */
    private void getCart() {
        Cart.get(this, true, new Cart.OnCartResponseListener() {
            @Override public void onEventListener(Cart mCart, List<CartItem> mCartItems, List<ShippingMethod> shippingMethods, ServerResponse error) {
                if(error == null) {
                    // success
                    MyApplication.cart = mCart;
                    MyApplication.cartItems = mCartItems;
                    MyApplication.shippingChoices = shippingMethods;

                    mAdapter.notifyDataSetChanged();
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

    /**
     * Sends the chosen shipping method id to the server. The radio click in group 2 has already
     * set cart.shipping_method locally, so a success response overwrites that with the server's
     * cart. A failure other than shop-closed shows an alert rather than the failure state, and the
     * locally chosen id stays in the cart.
     */
    public void selectShippingMethod(int shippingMethodID) {
        Cart.selectShippingMethod(this, shippingMethodID, new Cart.OnCartResponseListener() {
            @Override public void onEventListener(Cart mCart, List<CartItem> mCartItems, List<ShippingMethod> shippingMethods, ServerResponse error) {
                if(error == null) {
                    // success
                    MyApplication.cart = mCart;
                    MyApplication.cartItems = mCartItems;
                    MyApplication.shippingChoices = shippingMethods;

                    if(mAdapter != null)
                        mAdapter.notifyDataSetChanged();
                }
                else {
                    if(error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    }
                    else {
                        simpleAlert(getString(R.string.error_cannot_select_shipping_method), error.detail);
                    }
                }
            }
        });
    }

    /**
     * Sends a product's new quantity through Cart.addToCart, with 0 as its first id argument. The
     * plus and minus buttons call this after changing item.quantity in place. On success the
     * server's item list replaces the local one, and the rebind shows the new count and totals.
     */
    public void updateCartItem(int productID, int quantity) {
        Cart.addToCart(this, 0, productID, quantity, new Cart.OnCartResponseListener() {
            @Override public void onEventListener(Cart mCart, List<CartItem> mCartItems, List<ShippingMethod> shippingMethods, ServerResponse error) {
                if(error == null) {
                    // success
                    MyApplication.cart = mCart;
                    MyApplication.cartItems = mCartItems;
                    MyApplication.shippingChoices = shippingMethods;

                    mAdapter.notifyDataSetChanged();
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

    /**
     * Creates the adapter and binds it to the list. The group click listener returns true, which
     * consumes the click so a group is never collapsed by tapping it; getGroupView also expands
     * each group as it is drawn.
     */
    @Override protected void _outletObject() {
        super._outletObject();
        mListView = (ExpandableListView) findViewById(R.id.listView);
        mAdapter = new ShoppingCartAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    /**
     * Handles the return from the member screen started by the checkout button. Only RESULT_OK
     * with a user now set on ApplicationInstance leads to the checkout confirmation. RESULT_OK
     * with no user shows a login-required alert, and any other result code does nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MEMBER_LOGIN) {
            if (resultCode == RESULT_OK) {
                if(ApplicationInstance.user != null) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.cart_checkout)
                            .setMessage(getString(R.string.cart_checkout_ask))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface arg0, int arg1) {
                                    Intent i = new Intent(ProductCartActivity.this, ShippingAddressListActivity.class);
                                    startActivity(i);
                                    // finish takes the cart off the back stack once checkout moves
                                    // on to the address list.
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.no, null)
                            .show();
                } else {
                    simpleAlert(getString(R.string.error_login_required),
                            getString(R.string.error_login_required_for_checkout));
                }

            }
        }
    }

    /**
     * Adapter with five fixed groups: 0 is the cart items, 1 the item subtotal, 2 the shipping
     * choices, 3 the grand total and 4 the checkout button. It keeps no data of its own and reads
     * the static MyApplication fields on every call, so calling notifyDataSetChanged after those
     * fields change is what refreshes it.
     */
    private class ShoppingCartAdapter extends BaseExpandableListAdapter {
        private ImageLoader mImageLoader;
        private LayoutInflater mInflater;
        private Typeface tfBold, tfNormal;
        /**
         * The pattern groups digits by thousands and shows no fraction digits, so 1234567.8 is
         * shown as 1,234,568.
         */
        private DecimalFormat formatter = new DecimalFormat( "#,###,###" );

        /**
         * Uses the enclosing activity's context for the inflater and assets. The two fonts are
         * loaded once here and applied to views only when those views are first inflated.
         */
        public ShoppingCartAdapter() {
            mImageLoader = MyApplication.getInstance().getImageLoader();
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Only group 0 has backing objects. Every other group returns null, and a child
            // position past the end of cartItems also returns null rather than throwing.
            if(groupPosition == 0) {
                if(MyApplication.cartItems != null && MyApplication.cartItems.size() > childPosition) {
                    return MyApplication.cartItems.get(childPosition);
                }
                return null;
            }
            else {
                return null;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // All ids are 0, which works together with hasStableIds returning false.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View result = null;

            if(groupPosition == 0) {
                View view = convertView;
                CartItemViewHolder holder;
                // A recycled view is reused only when its tag holds the holder type this group
                // needs, because the list may hand back a view that was built for another group.
                if (view == null || !(view.getTag() instanceof CartItemViewHolder)) {
                    view = mInflater.inflate(R.layout.cell_list_cartitem, parent, false);

                    holder = new CartItemViewHolder();
                    holder.imgItem = (NetworkImageView) view.findViewById(R.id.imgItem);
                    holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
                    // The progress bar is hidden once, when the view is inflated, and nothing in
                    // this adapter shows it again.
                    holder.progressBar.setVisibility(View.GONE);
                    holder.lblName = (TextView) view.findViewById(R.id.lblName);
                    holder.lblQuantity = (TextView) view.findViewById(R.id.lblQuantity);
                    holder.lblTotal = (TextView) view.findViewById(R.id.lblTotal);
                    holder.btnPlus = (Button) view.findViewById(R.id.btnPlus);
                    holder.btnMinus = (Button) view.findViewById(R.id.btnMinus);

                    holder.btnPlus.setTypeface(tfBold);
                    holder.btnMinus.setTypeface(tfBold);
                    holder.lblName.setTypeface(tfNormal);
                    holder.lblQuantity.setTypeface(tfBold);
                    holder.lblTotal.setTypeface(tfBold);
                } else {
                    holder = (CartItemViewHolder) view.getTag();
                }

                // The tag is set on both paths, so the holder is always attached to the view for
                // later reuse.
                view.setTag(holder);

                // item is final so the click listeners below can capture the exact list object
                // they change.
                final CartItem item = (CartItem) getChild(groupPosition, childPosition);

                holder.lblName.setText(item.product.name);
                // A fit_image of 1 shows the whole image; any other value crops the image to fill
                // the view.
                if(item.product.fit_image == 1){
                    holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else{
                    holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                holder.lblQuantity.setText(String.valueOf(item.quantity));

                // The line total is the quantity times price_promotion parsed as a double. For
                // example, quantity 3 and price "1500" show the total label, then the currency,
                // then 4,500.
                holder.lblTotal.setText(String.format("%s: %s%s",
                        getString(R.string.total),
                        myApplication.shop.currency,
                        formatter.format(item.quantity * Double.parseDouble(item.product.price_promotion))));

                // The listeners are set again on every bind so that a recycled row acts on its
                // current item. Plus raises the shared object's quantity by one and sends the new
                // value to the server.
                holder.btnPlus.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        item.quantity++;
                        updateCartItem(item.productID, item.quantity);
                    }
                });

                holder.btnMinus.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Minus lowers the shared object's quantity by one and sends the resulting
                        // value to the server, in the same way as plus.
                        item.quantity--;
                        updateCartItem(item.productID, item.quantity);
                    }
                });

                // When there is no image, clearing the URL before setting the placeholder drops
                // any image request left over from an earlier binding of this recycled view.
                if (item.product.image != null) {
                    holder.imgItem.setImageUrl(item.product.image.hdURL, mImageLoader);
                } else {
                    holder.imgItem.setImageUrl(null, mImageLoader);
                    holder.imgItem.setImageResource(R.drawable.noimage_3column);
                }

                result = view;
            }
            else if(groupPosition == 1) {
                View view = convertView;
                CartItemSummaryViewHolder holder;
                if(view == null || !(view.getTag() instanceof CartItemSummaryViewHolder)) {
                    view = mInflater.inflate(R.layout.cell_cart_product_summary, parent, false);

                    holder = new CartItemSummaryViewHolder();
                    holder.lblTotalQuantity = (TextView) view.findViewById(R.id.lblTotalQuantity);
                    holder.lblTotalItemPrice = (TextView) view.findViewById(R.id.lblTotalItemPrice);
                }
                else {
                    holder = (CartItemSummaryViewHolder) view.getTag();
                }

                view.setTag(holder);

                // The total quantity comes from the server's cart, while the price is summed here
                // over cartItems as quantity times price_promotion. For example, items of 2 x 100
                // and 1 x 50 give 250.
                if (MyApplication.cart != null) {
                    holder.lblTotalQuantity.setText(String.valueOf(MyApplication.cart.total_quantity));
                }

                double totalPrice = 0;

                if(MyApplication.cartItems != null) {
                    for(int x = 0; x < MyApplication.cartItems.size(); x++) {
                        CartItem obj = MyApplication.cartItems.get(x);
                        double p = obj.quantity * Double.parseDouble(obj.product.price_promotion);
                        totalPrice += p;
                    }
                }

                holder.lblTotalItemPrice.setText(String.format("%s%s",
                        myApplication.shop.currency,
                        formatter.format(totalPrice)));

                result = view;
            }
            else if(groupPosition == 2) {
                View view = convertView;
                ShippingViewHolder holder;
                if(view == null || !(view.getTag() instanceof ShippingViewHolder)) {
                    view = mInflater.inflate(R.layout.cell_shipping_choice, parent, false);

                    holder = new ShippingViewHolder();
                    holder.lblName = (TextView) view.findViewById(R.id.lblName);
                    holder.lblDetail = (TextView) view.findViewById(R.id.lblDetail);
                    holder.lblCost = (TextView) view.findViewById(R.id.lblCost);
                    holder.imgRadio = (ImageView) view.findViewById(R.id.imgRadio);

                    holder.lblName.setTypeface(tfBold);
                    holder.lblDetail.setTypeface(tfNormal);
                    holder.lblCost.setTypeface(tfBold);
                }
                else {
                    holder = (ShippingViewHolder) view.getTag();
                }

                // Shipping rows index shippingChoices directly by child position, which matches
                // the row count getChildrenCount returns for group 2.
                final ShippingMethod shippingMethod = MyApplication.shippingChoices.get(childPosition);

                holder.lblName.setText(shippingMethod.name);
                holder.lblDetail.setText(shippingMethod.detail);

                // current_cost is formatted with %d, so it must be an integer type. A cost of 50
                // shows the currency followed by 50.
                holder.lblCost.setText(String.format("%s%d",
                        myApplication.shop.currency,
                        shippingMethod.current_cost));

                // The radio image is chosen by comparing the cart's selected method id with this
                // method's id.
                if (MyApplication.cart.shipping_method == shippingMethod.id) {
                    holder.imgRadio.setImageResource(R.drawable.radio_selected);
                } else {
                    holder.imgRadio.setImageResource(R.drawable.radio_unselected);
                }

                // A radio click sets the selection locally and redraws at once so the tick moves
                // immediately, then sends the choice to the server. A successful response replaces
                // the whole cart with the server's version.
                holder.imgRadio.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        MyApplication.cart.shipping_method = shippingMethod.id;
                        ShoppingCartAdapter.this.notifyDataSetChanged();

                        selectShippingMethod(shippingMethod.id);
                    }
                });

                view.setTag(holder);

                result = view;
            }
            else if(groupPosition == 3) {
                View view = convertView;
                CartSummaryViewHolder holder;

                if(view == null || !(view.getTag() instanceof CartSummaryViewHolder)) {
                    view = mInflater.inflate(R.layout.cell_cart_summary, parent, false);
                    holder = new CartSummaryViewHolder();
                    holder.lblTotalPrice = (TextView) view.findViewById(R.id.lblTotalPrice);
                }
                else {
                    holder = (CartSummaryViewHolder) view.getTag();
                }

                view.setTag(holder);

                // The grand total adds the cost of the shipping method whose id matches the cart's
                // selection to the same item sum that group 1 shows. When no id matches, the cost
                // stays 0. For example, items of 250 plus a shipping cost of 50 show 300.
                int cost = 0;

                if(MyApplication.shippingChoices != null) {
                    for(int x = 0; x < MyApplication.shippingChoices.size(); x++) {
                        ShippingMethod shippingMethod = MyApplication.shippingChoices.get(x);
                        if (MyApplication.cart != null && MyApplication.cart.shipping_method == shippingMethod.id) {
                            cost = shippingMethod.current_cost;
                        }
                    }
                }

                double totalPrice = 0;

                if(MyApplication.cartItems != null) {
                    for(int x = 0; x < MyApplication.cartItems.size(); x++) {
                        CartItem obj = MyApplication.cartItems.get(x);
                        double p = obj.quantity * Double.parseDouble(obj.product.price_promotion);
                        totalPrice += p;
                    }
                }

                holder.lblTotalPrice.setText(String.format("%s%s",
                        myApplication.shop.currency,
                        formatter.format(totalPrice + cost)));

                result = view;
            }
            else if(groupPosition == 4) {
                View view = convertView;
                CartCheckoutViewHolder holder;

                if(view == null || !(view.getTag() instanceof CartCheckoutViewHolder)) {
                    view = mInflater.inflate(R.layout.cell_cart_checkout, parent, false);
                    holder = new CartCheckoutViewHolder();
                    holder.btnCheckout = (Button) view.findViewById(R.id.btnCheckout);
                }
                else {
                    holder = (CartCheckoutViewHolder) view.getTag();
                }

                view.setTag(holder);

                // Checkout is blocked only when shipping choices exist and the cart's selection is
                // 0, so a shop with no shipping choices can check out without one. A logged-in
                // user gets a confirmation that opens the address list. Otherwise the member
                // screen is started for a result, and onActivityResult picks up from there.
                holder.btnCheckout.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        if(MyApplication.shippingChoices != null &&
                                MyApplication.shippingChoices.size() > 0 &&
                                MyApplication.cart != null &&
                                MyApplication.cart.shipping_method == 0)
                        {
                            simpleAlert("Shipping method required!", "Please select a shipping method before checkout!");
                        }
                        else {
                            if (ApplicationInstance.user != null) {
                                new AlertDialog.Builder(ProductCartActivity.this)
                                        .setTitle("Checkout!")
                                        .setMessage("Do you want to checkout your shopping cart?")
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                                Intent i = new Intent(ProductCartActivity.this, ShippingAddressListActivity.class);
                                                startActivity(i);
                                                finish();
                                            }
                                        })
                                        .setNegativeButton("No", null)
                                        .show();
                            } else {
                                Intent i = new Intent(ProductCartActivity.this, Member01Activity.class);
                                startActivityForResult(i, REQUEST_MEMBER_LOGIN);
                            }
                        }
                    }
                });

                result = view;
            }
            else {
                result = null;
            }

            return result;
        }

        /**
         * The row counts follow the group layout. Groups 0 and 2 take their counts from the shared
         * lists and give 0 when a list is null, groups 1, 3 and 4 have one row each, and any other
         * group has none.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int rowCount = 0;
            switch(groupPosition) {
                case 0:
                    if(MyApplication.cartItems != null) {
                        rowCount = MyApplication.cartItems.size();
                    }
                    break;
                case 2:
                    if(MyApplication.shippingChoices != null) {
                        rowCount = MyApplication.shippingChoices.size();
                    }
                    break;
                case 1:
                case 3:
                case 4:
                    rowCount = 1;
                    break;
            }
            return rowCount;
        }

        @Override
        public Object getGroup(int groupPosition) { return null;}

        @Override
        public int getGroupCount() {
            // Fixed at five; the group numbers that getChildView and getChildrenCount switch on
            // depend on this count.
            return 5;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Expanding the group while its header is being drawn keeps the groups open. Only
            // group 0 has a visible header; every other group gets an empty View.
            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            mExpandableListView.expandGroup(groupPosition);

            if(groupPosition == 0) {
                return mInflater.inflate(R.layout.view_group_product_item, parent, false);
            }
            else {
                return new View(ProductCartActivity.this);
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable, so interaction happens through the buttons and radio images
            // inside them.
            return false;
        }

        /**
         * Holds the views of one cart item row; it is stored in the row's tag so a recycled row
         * skips findViewById.
         */
        private class CartItemViewHolder {
            public NetworkImageView imgItem;
            public TextView lblName;
            public TextView lblQuantity;
            public TextView lblTotal;
            public Button btnPlus, btnMinus;
            public ProgressBar progressBar;
        }

        private class CartItemSummaryViewHolder {
            public TextView lblTotalQuantity;
            public TextView lblTotalItemPrice;
        }

        private class CartSummaryViewHolder {
            public TextView lblTotalPrice;
        }

        private class CartCheckoutViewHolder {
            public Button btnCheckout;
        }

        /**
         * Holds the views of one shipping choice row, including the radio image whose click
         * listener is replaced on every bind.
         */
        private class ShippingViewHolder {
            public TextView lblName;
            public TextView lblDetail;
            public TextView lblCost;
            public ImageView imgRadio;
        }
    }
}
