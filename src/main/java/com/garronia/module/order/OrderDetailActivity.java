/*
 * Shows one order's details as a sectioned ExpandableListView and lets the user pay for the order,
 * cancel it, or cancel a pending payment. Order.getDetail, Order.cancel and Order.cancelPayment
 * all report through the same listener. On success that listener replaces mOrder, mItems and
 * mShipping, recomputes the item totals, renumbers the SECTOR_* group indices and installs a fresh
 * OrderDetailAdapter. The adapter reads those activity fields directly to choose and fill each
 * row. Paying happens in OrderPaymentActivity, and a successful payment result triggers a reload
 * here.
 */
package com.garronia.module.order;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.garronia.model.Order;
import com.garronia.model.OrderItem;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShippingMethod;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderDetailActivity extends AbstractActivity {

    /**
     * Request code that onActivityResult matches so that only the payment screen's result causes a
     * reload.
     */
    private static final int REQUEST_ORDER_PAYMENT = 2039;

    private ExpandableListView mListView;
    private OrderDetailAdapter mAdapter;

    private Order mOrder;
    private ShippingMethod mShipping;

    /**
     * Group index of each section in the list, or -1 when the section is not shown.
     * ExpandableListView group positions start at 0, so a -1 index never matches in getChildView
     * or getChildrenCount. Indices are handed out in display order on each successful response.
     */
    private int SECTOR_ORDER_STATUS = -1;
    private int SECTOR_ORDER_ACTION = -1;
    private int SECTOR_ORDER_ITEM = -1;
    private int SECTOR_ITEM_SUMMARY = -1;
    private int SECTOR_SHIPPING = -1;
    private int SECTOR_ORDER_SUMMARY = -1;

    /**
     * Number of sections, returned by getGroupCount. It stays 0 until the first successful
     * response, so the list starts empty.
     */
    private int totalGroup = 0;
    private List<OrderItem> mItems = new ArrayList<>();
    /**
     * Sum of quantities and of quantity times promotion price over mItems. totalPrice excludes
     * shipping, which is added only in the order-summary row.
     */
    private int totalQuantity = 0;
    private double totalPrice = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);

        // When forceStartSplashscreen is set, no order is read, no views are bound and no request
        // is sent.
        if (!forceStartSplashscreen) {
            // getExtras() returns null when the intent carries no extras, and the call would then
            // throw here. A missing "order" key gives a null mOrder, and getOrderDetail then does
            // nothing.
            mOrder = getIntent().getExtras().getParcelable("order");

            // Must run before getOrderDetail, because every response callback sets the adapter on
            // mListView.
            _outletObject();

            setTitleApplication("Order Detail");

            getOrderDetail();
        }
    }

    /**
     * Takes a View so it can serve as a click handler, and repeats the same fetch as onCreate.
     */
    public void refresh(View v) {
        getOrderDetail();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful payment counts. Setting this screen's own result to OK lets whatever
        // started it also learn that the order changed.
        if (requestCode == REQUEST_ORDER_PAYMENT && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            getOrderDetail();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Hands the current mOrder to the payment screen. The REQUEST_ORDER_PAYMENT code routes its
     * result back to onActivityResult.
     */
    public void paymentOrder() {
        Intent i = new Intent(this, OrderPaymentActivity.class);
        i.putExtra("order", mOrder);
        startActivityForResult(i, REQUEST_ORDER_PAYMENT);
    }

    /**
     * Asks for confirmation first. Only the positive button sends the cancel-payment request; the
     * negative button just closes the dialog.
     */
    public void cancelOrderPayment() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.order_payment_current_cancel)
                .setMessage(getString(R.string.order_payment_current_cancel_ask))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // A null response is treated as success. The callback then rebuilds all
                        // state exactly as getOrderDetail does, using the order returned by the
                        // server.
                        Order.cancelPayment(OrderDetailActivity.this, mOrder.orderID, new Order.OnOrderDetailResponseListener() {
                            @Override
                            public void onEventListener(Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse response) {
                                if (response == null) {

                                    mOrder = order;
                                    mItems = items;
                                    mShipping = shipping;

                                    // Totals are reset before summing because this callback can
                                    // run many times on the same activity.
                                    totalQuantity = 0;
                                    totalPrice = 0;

                                    int max = mItems.size();
                                    for (int i = 0; i < max; i++) {
                                        OrderItem item = mItems.get(i);
                                        totalQuantity += item.quantity;
                                        // product.price_promotion, the price the order was made
                                        // at, is a string; a value that cannot be parsed throws
                                        // NumberFormatException here. Example: quantity 3 at
                                        // "150.50" adds 451.5.
                                        totalPrice += (item.quantity * Double.parseDouble(item.product.price_promotion));
                                    }

                                    // Every index is cleared before renumbering, so a section that
                                    // no longer applies cannot keep a stale position. For example,
                                    // once the status leaves the three action statuses, the action
                                    // section disappears and the later sections shift up by one.
                                    totalGroup = 0;
                                    SECTOR_ORDER_STATUS = -1;
                                    SECTOR_ORDER_ACTION = -1;
                                    SECTOR_ORDER_ITEM = -1;
                                    SECTOR_ITEM_SUMMARY = -1;
                                    SECTOR_SHIPPING = -1;
                                    SECTOR_ORDER_SUMMARY = -1;

                                    // Post-increment stores the current count and then advances
                                    // it. An unpaid order with shipping gets status 0, action 1,
                                    // items 2, item summary 3, shipping 4 and order summary 5, so
                                    // totalGroup is 6.
                                    SECTOR_ORDER_STATUS = totalGroup++;

                                    // unpaid, payment rejected or payment reviewing
                                    if (mOrder.status == Order.ORDER_STATUS_UNPAID || mOrder.status == Order.ORDER_STATUS_PAYMENT_REJECT || mOrder.status == Order.ORDER_STATUS_REVIEW_PAYMENT)
                                        SECTOR_ORDER_ACTION = totalGroup++;

                                    SECTOR_ORDER_ITEM = totalGroup++;

                                    SECTOR_ITEM_SUMMARY = totalGroup++;

                                    if (mShipping != null)
                                        SECTOR_SHIPPING = totalGroup++;

                                    SECTOR_ORDER_SUMMARY = totalGroup++;

                                    // Marks the order as changed for the screen that started this
                                    // one.
                                    setResult(RESULT_OK);

                                    // A new adapter makes the list query the group count and every
                                    // row again, so the renumbered sections take effect.
                                    mAdapter = new OrderDetailAdapter(OrderDetailActivity.this);
                                    mListView.setAdapter(mAdapter);
                                } else if (response.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                                    errorShopClose(response.detail);
                                } else {
                                    simpleAlert(getString(R.string.order_payment_current_cancel_failed), response.detail);
                                }

                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

    }

    /**
     * Same confirmation and rebuild flow as cancelOrderPayment, but it calls Order.cancel and uses
     * the order-cancel strings.
     */
    public void cancelOrder() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.order_cancel)
                .setMessage(getString(R.string.order_cancel_ask))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        Order.cancel(OrderDetailActivity.this, mOrder.orderID, new Order.OnOrderDetailResponseListener() {
                            @Override
                            public void onEventListener(Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse response) {
                                // A null response means success, and the order, items and shipping
                                // from the reply replace the current ones.
                                if (response == null) {

                                    mOrder = order;
                                    mItems = items;
                                    mShipping = shipping;

                                    // Recomputes totals from the returned items, each price parsed
                                    // from its promotion-price string.
                                    totalQuantity = 0;
                                    totalPrice = 0;

                                    int max = mItems.size();
                                    for (int i = 0; i < max; i++) {
                                        OrderItem item = mItems.get(i);
                                        totalQuantity += item.quantity;
                                        totalPrice += (item.quantity * Double.parseDouble(item.product.price_promotion));
                                    }

                                    // Renumbers the sections for the new status. After cancelling,
                                    // the action section is present only if the returned status is
                                    // still unpaid, rejected or reviewing.
                                    totalGroup = 0;
                                    SECTOR_ORDER_STATUS = -1;
                                    SECTOR_ORDER_ACTION = -1;
                                    SECTOR_ORDER_ITEM = -1;
                                    SECTOR_ITEM_SUMMARY = -1;
                                    SECTOR_SHIPPING = -1;
                                    SECTOR_ORDER_SUMMARY = -1;

                                    SECTOR_ORDER_STATUS = totalGroup++;

                                    // unpaid, payment rejected or payment reviewing
                                    if (mOrder.status == Order.ORDER_STATUS_UNPAID || mOrder.status == Order.ORDER_STATUS_PAYMENT_REJECT || mOrder.status == Order.ORDER_STATUS_REVIEW_PAYMENT)
                                        SECTOR_ORDER_ACTION = totalGroup++;

                                    SECTOR_ORDER_ITEM = totalGroup++;

                                    SECTOR_ITEM_SUMMARY = totalGroup++;

                                    if (mShipping != null)
                                        SECTOR_SHIPPING = totalGroup++;

                                    SECTOR_ORDER_SUMMARY = totalGroup++;

                                    // Reports the change to the calling screen before the list is
                                    // rebuilt.
                                    setResult(RESULT_OK);

                                    mAdapter = new OrderDetailAdapter(OrderDetailActivity.this);
                                    mListView.setAdapter(mAdapter);
                                } else if (response.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                                    errorShopClose(response.detail);
                                } else {
                                    simpleAlert(getString(R.string.order_cancel_failed), response.detail);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Skipped entirely when no order was passed in. Unlike the two cancel paths, a successful load
     * does not set a result.
     */
    private void getOrderDetail() {
        if (mOrder != null) {
            Order.getDetail(this, mOrder.orderID, new Order.OnOrderDetailResponseListener() {
                @Override
                public void onEventListener(Order order, List<OrderItem> items, ShippingMethod shipping, ServerResponse response) {
                    if (response == null) {

                        mOrder = order;
                        mItems = items;
                        mShipping = shipping;

                        // Same totals and section numbering as the cancel callbacks, since all
                        // three share one listener shape.
                        totalQuantity = 0;
                        totalPrice = 0;

                        int max = mItems.size();
                        for (int i = 0; i < max; i++) {
                            OrderItem item = mItems.get(i);
                            totalQuantity += item.quantity;
                            totalPrice += (item.quantity * Double.parseDouble(item.product.price_promotion));
                        }

                        totalGroup = 0;
                        SECTOR_ORDER_STATUS = -1;
                        SECTOR_ORDER_ACTION = -1;
                        SECTOR_ORDER_ITEM = -1;
                        SECTOR_ITEM_SUMMARY = -1;
                        SECTOR_SHIPPING = -1;
                        SECTOR_ORDER_SUMMARY = -1;

                        SECTOR_ORDER_STATUS = totalGroup++;

                        // unpaid, payment rejected or payment reviewing
                        if (mOrder.status == Order.ORDER_STATUS_UNPAID || mOrder.status == Order.ORDER_STATUS_PAYMENT_REJECT || mOrder.status == Order.ORDER_STATUS_REVIEW_PAYMENT)
                            SECTOR_ORDER_ACTION = totalGroup++;

                        SECTOR_ORDER_ITEM = totalGroup++;

                        SECTOR_ITEM_SUMMARY = totalGroup++;

                        if (mShipping != null)
                            SECTOR_SHIPPING = totalGroup++;

                        SECTOR_ORDER_SUMMARY = totalGroup++;

                        mAdapter = new OrderDetailAdapter(OrderDetailActivity.this);
                        mListView.setAdapter(mAdapter);
                    } else if (response.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(response.detail);
                    } else {
                        // Non-shop-closed errors go to serverFailedState instead of an alert,
                        // since no user action triggered this load.
                        serverFailedState(response.detail);
                    }
                }
            });
        }
    }

    /**
     * Binds the list and installs an adapter right away. totalGroup is still 0 at this point, so
     * the list shows nothing until a response arrives.
     */
    @Override
    protected void _outletObject() {
        super._outletObject();

        mListView = findViewById(R.id.listView);
        mAdapter = new OrderDetailAdapter(this);
        mListView.setAdapter(mAdapter);

        // Returning true consumes every group click, so the user can never collapse a section.
        // getGroupView expands each group as it is drawn, and together these keep all rows
        // visible.
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
    }

    /**
     * Each group is one section, and its children are the visible rows. Rows are built from the
     * activity fields rather than from getChild or getGroup, which both return null.
     */
    private class OrderDetailAdapter extends BaseExpandableListAdapter {

        private ImageLoader mImageLoader;
        private LayoutInflater mInflater;
        private Context mContext;
        private Typeface tfBold;
        private Typeface tfNormal;
        private DecimalFormat formatter;

        public OrderDetailAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Shared Volley image loader, passed to each NetworkImageView so images load over the
            // network and use its cache.
            mImageLoader = MyApplication.getInstance().getImageLoader();

            // Both faces are loaded from assets each time an adapter is built, which happens on
            // every successful response.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");
            // No fraction digits and groups of three. Values are rounded half-even, so 1234567.8
            // becomes "1,234,568" and 501.5 becomes "502".
            formatter = new DecimalFormat("#,###,###");
        }

        /**
         * Returns null and id 0 because getChildView reads mOrder, mItems and mShipping directly.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Picks the row type by comparing groupPosition with each SECTOR_* index. The indices are
         * distinct, so at most one branch runs. The deprecation warning covers the getColor
         * fallback used before API 23.
         */
        @SuppressWarnings("deprecation")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View v = null;

            // The status row is inflated fresh every time rather than recycled, and the price
            // label from the shared layout is hidden.
            if (groupPosition == SECTOR_ORDER_STATUS) {
                ImageView imgStatus;
                TextView lblOrderNumber;
                TextView lblPrice;
                TextView lblStatus;

                v = mInflater.inflate(R.layout.cell_order_item, parent, false);

                imgStatus = v.findViewById(R.id.imgStatus);
                lblPrice = v.findViewById(R.id.lblPrice);
                lblOrderNumber = v.findViewById(R.id.lblOrderNumber);
                lblStatus = v.findViewById(R.id.lblOrderStatus);

                lblPrice.setVisibility(View.INVISIBLE);
                lblOrderNumber.setTypeface(tfBold);
                lblStatus.setTypeface(tfNormal);

                // %06d pads the order number to six digits, so 42 shows as "000042".
                lblOrderNumber.setText(String.format("%s: %06d", getString(R.string.order_number_abbr), mOrder.orderNumber));

                if (mOrder.status == Order.ORDER_STATUS_UNPAID) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_unpaid)));
                    // ContextCompat.getColor is used on M and later, and Resources.getColor(int)
                    // on older releases.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_orange));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_orange));
                    }
                    imgStatus.setImageResource(R.drawable.icon_status_unpaid);
                } else if (mOrder.status == Order.ORDER_STATUS_REVIEW_PAYMENT) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_reviewing)));
                    imgStatus.setImageResource(R.drawable.icon_status_review_payment);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_orange));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_orange));
                    }
                } else if (mOrder.status == Order.ORDER_STATUS_DELETED) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_deleted)));
                    imgStatus.setImageResource(R.drawable.icon_status_deleted);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_cancelled));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    }
                } else if (mOrder.status == Order.ORDER_STATUS_EXPIRED) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_expired)));
                    imgStatus.setImageResource(R.drawable.icon_status_expired);
                    // Expired orders use plain black text instead of a color resource.
                    lblStatus.setTextColor(Color.BLACK);
                } else if (mOrder.status == Order.ORDER_STATUS_CANCELLED) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_cancelled)));
                    imgStatus.setImageResource(R.drawable.icon_status_cancelled);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_cancelled));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    }
                } else if (mOrder.status == Order.ORDER_STATUS_PREPARE_SHIPPING) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_prepare_shipping)));
                    imgStatus.setImageResource(R.drawable.icon_status_prepare_shipping);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_prepare_shipping));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_prepare_shipping));
                    }
                } else if (mOrder.status == Order.ORDER_STATUS_PAYMENT_REJECT) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_rejected)));
                    imgStatus.setImageResource(R.drawable.icon_status_payment_reject);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_cancelled));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    }
                } else if (mOrder.status == Order.ORDER_STATUS_SHIPPED) {
                    lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_shipped)));
                    imgStatus.setImageResource(R.drawable.icon_status_shipped);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        lblStatus.setTextColor(ContextCompat.getColor(OrderDetailActivity.this, R.color.order_status_shipped));
                    } else {
                        lblStatus.setTextColor(getResources().getColor(R.color.order_status_shipped));
                    }
                }
            } else if (groupPosition == SECTOR_ITEM_SUMMARY) {

                // One list mixes several row layouts, so a recycled view is reused only when its
                // tag is this section's holder type. Otherwise a fresh layout is inflated and
                // tagged.
                v = convertView;
                if (v != null && v.getTag() instanceof CartItemSummaryViewHolder) {
                } else {
                    v = mInflater.inflate(R.layout.cell_cart_product_summary, parent, false);
                    CartItemSummaryViewHolder holder = new CartItemSummaryViewHolder();
                    holder.lblTotalQuantity = v.findViewById(R.id.lblTotalQuantity);
                    holder.lblTotalItemPrice = v.findViewById(R.id.lblTotalItemPrice);
                    v.setTag(holder);
                }

                CartItemSummaryViewHolder holder = (CartItemSummaryViewHolder) v.getTag();
                holder.lblTotalQuantity.setText(String.valueOf(totalQuantity));
                // Currency prefix plus the formatted item total, without shipping. For example,
                // 451.5 prints as "452".
                holder.lblTotalItemPrice.setText(String.format("%s%s", myApplication.shop.currency, formatter.format(totalPrice)));

            } else if (groupPosition == SECTOR_SHIPPING) {
                v = convertView;
                if (v != null && v.getTag() instanceof ShippingViewHolder) {
                } else {
                    v = mInflater.inflate(R.layout.cell_shipping_choice, parent, false);

                    ShippingViewHolder holder = new ShippingViewHolder();
                    holder.lblName = v.findViewById(R.id.lblName);
                    holder.lblDetail = v.findViewById(R.id.lblDetail);
                    holder.lblCost = v.findViewById(R.id.lblCost);
                    holder.imgRadio = v.findViewById(R.id.imgRadio);

                    holder.lblName.setTypeface(tfBold);
                    holder.lblDetail.setTypeface(tfNormal);
                    holder.lblCost.setTypeface(tfBold);

                    v.setTag(holder);
                }

                ShippingViewHolder holder = (ShippingViewHolder) v.getTag();
                holder.lblName.setText(mShipping.name);
                holder.lblDetail.setText(mShipping.detail);
                // The shipping detail text is set but hidden. The cost uses String.valueOf rather
                // than the formatter, so it is not grouped or rounded.
                holder.lblDetail.setVisibility(View.GONE);
                holder.lblCost.setText(String.format("%s%s", myApplication.shop.currency, String.valueOf(mOrder.shipping_cost)));
                // The radio is always drawn selected, because this shows the method already chosen
                // for the order.
                holder.imgRadio.setImageResource(R.drawable.radio_selected);

            } else if (groupPosition == SECTOR_ORDER_SUMMARY) {
                v = convertView;
                if (v != null && v.getTag() instanceof CartSummaryViewHolder) {
                } else {
                    v = mInflater.inflate(R.layout.cell_cart_summary, parent, false);
                    CartSummaryViewHolder holder = new CartSummaryViewHolder();
                    holder.lblTotalPrice = v.findViewById(R.id.lblTotalPrice);
                    v.setTag(holder);
                }

                CartSummaryViewHolder holder = (CartSummaryViewHolder) v.getTag();
                // Grand total is item total plus shipping. For example, 451.5 + 50 = 501.5, which
                // prints as "502" under half-even rounding.
                holder.lblTotalPrice.setText(String.format("%s%s", myApplication.shop.currency, formatter.format(totalPrice + mOrder.shipping_cost)));

            } else if (groupPosition == SECTOR_ORDER_ITEM) {

                // Item rows are recycled by holder type. The progress bar is hidden once, when the
                // row is first inflated.
                v = convertView;
                if (v != null && v.getTag() instanceof CartItemViewHolder) {
                } else {
                    v = mInflater.inflate(R.layout.cell_list_orderitem, parent, false);
                    CartItemViewHolder holder = new CartItemViewHolder();
                    holder.imgItem = v.findViewById(R.id.imgItem);
                    holder.progressBar = v.findViewById(R.id.progressBar);
                    holder.lblName = v.findViewById(R.id.lblName);
                    holder.lblQuantity = v.findViewById(R.id.lblQuantity);
                    holder.lblTotal = v.findViewById(R.id.lblTotal);
                    holder.lblItemPrice = v.findViewById(R.id.lblItemPrice);

                    holder.progressBar.setVisibility(View.GONE);

                    holder.lblItemPrice.setTypeface(tfBold);
                    holder.lblName.setTypeface(tfNormal);
                    holder.lblQuantity.setTypeface(tfBold);
                    holder.lblTotal.setTypeface(tfBold);
                    v.setTag(holder);
                }

                CartItemViewHolder holder = (CartItemViewHolder) v.getTag();

                // childPosition stays within mItems, because getChildrenCount reports
                // mItems.size() for this section.
                OrderItem orderItem = mItems.get(childPosition);

                holder.lblName.setText(orderItem.product.name);
                // fit_image 1 fits the whole image inside the view. Any other value crops it to
                // fill the view.
                if (orderItem.product.fit_image == 1) {
                    holder.imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    holder.imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // Unit price and line total both parse price_promotion again. Quantity 3 at
                // "150.50" gives a line total of 451.5, shown as "452".
                holder.lblItemPrice.setText(String.format("%s%s", myApplication.shop.currency, formatter.format(Double.parseDouble(orderItem.product.price_promotion))));
                holder.lblQuantity.setText(String.valueOf(orderItem.quantity));
                holder.lblTotal.setText(String.format("%s: %s%s", getString(R.string.total), myApplication.shop.currency, formatter.format(orderItem.quantity * Double.parseDouble(orderItem.product.price_promotion))));
                // Passing null first clears any URL left on a recycled row, so the previous
                // product's image cannot load over the placeholder.
                if (orderItem.product.image != null) {
                    holder.imgItem.setImageUrl(orderItem.product.image.hdURL, mImageLoader);
                } else {
                    holder.imgItem.setImageUrl(null, mImageLoader);
                    holder.imgItem.setImageResource(R.drawable.noimage_3column);
                }

            } else if (groupPosition == SECTOR_ORDER_ACTION) {
                // All three buttons start hidden, and the status then reveals the ones that apply.
                v = mInflater.inflate(R.layout.cell_order_action, parent, false);
                Button btnConfirm = v.findViewById(R.id.btnConfirm);
                Button btnCancel = v.findViewById(R.id.btnCancel);
                Button btnCancelPayment = v.findViewById(R.id.btnCancelPayment);

                btnConfirm.setVisibility(View.GONE);
                btnCancel.setVisibility(View.GONE);
                btnCancelPayment.setVisibility(View.GONE);

                // unpaid or payment rejected: pay or cancel; payment reviewing: cancel payment
                if (mOrder.status == Order.ORDER_STATUS_UNPAID || mOrder.status == Order.ORDER_STATUS_PAYMENT_REJECT) {
                    btnConfirm.setVisibility(View.VISIBLE);
                    btnCancel.setVisibility(View.VISIBLE);
                } else if (mOrder.status == Order.ORDER_STATUS_REVIEW_PAYMENT) {
                    btnCancelPayment.setVisibility(View.VISIBLE);
                }

                // The listeners call activity methods, which read mOrder when clicked, so they act
                // on the latest loaded order.
                btnConfirm.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        paymentOrder();
                    }
                });

                btnCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelOrder();
                    }
                });

                btnCancelPayment.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelOrderPayment();
                    }
                });
            }

            return v;
        }

        /**
         * Single-row sections return 1, and the item section returns one row per item. An index
         * with no matching section, including any -1, falls through to 0.
         */
        @Override
        public int getChildrenCount(int groupPosition) {

            if (groupPosition == SECTOR_ORDER_STATUS || groupPosition == SECTOR_ITEM_SUMMARY || groupPosition == SECTOR_SHIPPING || groupPosition == SECTOR_ORDER_SUMMARY) {
                return 1;
            } else if (groupPosition == SECTOR_ORDER_ITEM) {
                return (mItems == null) ? 0 : mItems.size();
            } else if (groupPosition == SECTOR_ORDER_ACTION) {
                return 1;
            }

            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * Count set by the last renumbering. It is 0 before any successful response.
         */
        @Override
        public int getGroupCount() {
            return totalGroup;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Every group expands itself when drawn. Only the item section gets a visible header; the
         * other sections get a bare View.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            mExpandableListView.expandGroup(groupPosition);

            View v = new View(mContext);

            if (groupPosition == SECTOR_ORDER_ITEM) {
                v = mInflater.inflate(R.layout.view_group_order_item, parent, false);
            }

            return v;
        }

        /**
         * All ids are 0, so they cannot be stable.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Rows are not selectable, but the action buttons still receive their own clicks.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        /**
         * Holder cached in the row's tag, so recycled shipping rows skip the view lookups and font
         * setup.
         */
        private class ShippingViewHolder {
            public TextView lblName;
            public TextView lblDetail;
            public TextView lblCost;
            public ImageView imgRadio;
        }

        /**
         * Holder for the row with total quantity and item price total.
         */
        private class CartItemSummaryViewHolder {
            public TextView lblTotalQuantity;
            public TextView lblTotalItemPrice;
        }

        /**
         * Holder for the grand-total row.
         */
        private class CartSummaryViewHolder {
            public TextView lblTotalPrice;
        }

        /**
         * Holder for one order-item row; its progress bar stays hidden.
         */
        private class CartItemViewHolder {
            public NetworkImageView imgItem;
            public TextView lblName, lblQuantity, lblItemPrice, lblTotal;
            public ProgressBar progressBar;
        }

    }

}
