/*
 * Lists the user's orders with total price, order number, and a status label, icon and color, and
 * opens OrderDetailActivity when an order is tapped. getOrders fetches the list through Order.get,
 * replaces mOrders and notifies the adapter, which reads mOrders directly. The detail screen is
 * started for a result with REQUEST_ORDER_DETAIL, and when it returns RESULT_OK the list is
 * fetched again so that status changes appear. Server errors go to the inherited shop-closed or
 * server-failed handlers, and refresh repeats the load.
 */
package com.garronia.module.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.single_theme.AbstractActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrderHistoryActivity extends AbstractActivity
{
    /**
     * The request code that onActivityResult checks to tell a return from the order detail screen
     * apart from other results.
     */
    public static final int REQUEST_ORDER_DETAIL = 20301;

    /**
     * Empty until the first response arrives; getCount also treats a null list as zero rows.
     */
    private List<Order> mOrders = new ArrayList<>();
    private OrderListAdapter mAdapter;
    private ListView mListView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        if (!forceStartSplashscreen) {
            _outletObject();
            setTitleApplication("My Order");
            getOrders();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any other result code, such as the user leaving the detail screen with back, keeps the
        // current list without a reload.
        if (requestCode == REQUEST_ORDER_DETAIL) {
            if (resultCode == RESULT_OK) {
                getOrders();
            }
        }
        // The super call runs for every request code, after any reload has been started.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void _outletObject()
    {
        super._outletObject();

        mListView = (ListView) findViewById(R.id.listView);

        mAdapter = new OrderListAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Reads mOrders by position rather than going through the adapter; both read the
                // same list.
                Order order = mOrders.get(i);

                Intent intent = new Intent(OrderHistoryActivity.this, OrderDetailActivity.class);
                // The whole Order object goes to the detail screen under the key "order".
                intent.putExtra("order", order);
                startActivityForResult(intent, REQUEST_ORDER_DETAIL);
            }
        });

    }


    /*****************************************************************************************************
     *  Click action
     *****************************************************************************************************/
    public void refresh(View v)
    {
        getOrders();
    }

    /*****************************************************************************************************
     *  Internet
     *****************************************************************************************************/
    private void getOrders()
    {
        Order.get(this, new Order.OnOrderListResponseListener() {
            @Override
            public void onEventListener(List<Order> orders, ServerResponse error)
            {
                if (error == null) {

                    // Replaces the list; if the server returns null here, getCount still reports 0
                    // rows.
                    mOrders = orders;
                    mAdapter.notifyDataSetChanged();

                }
                else {
                    // A code equal to the application's SHOP_CLOSE_CODE gets the shop-closed
                    // handling; any other code gets the generic server-failure state. Both receive
                    // the server's detail text.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                    }
                    else
                        serverFailedState(error.detail);
                }
            }
        });

    }

    /*****************************************************************************************************
     *  Adapter
     *****************************************************************************************************/
    private class OrderListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Typeface tfBold;
        private Typeface tfNormal;

        private DecimalFormat formatter;


        public OrderListAdapter(Context context)
        {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Two weights of the same font family: Black is used for price and order number, and
            // Bold for the status text.
            tfBold      = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Black.ttf");
            tfNormal    = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Bold.ttf");

            // A grouping pattern with no fraction digits: 1234567 prints as 1,234,567, and a
            // fractional amount is rounded to a whole number.
            formatter = new DecimalFormat("#,###,###");
        }

        @Override
        public int getCount()
        {
            return mOrders == null ? 0 : mOrders.size();
        }

        @Override
        public Order getItem(int i)
        {
            return mOrders.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            View row = view;

            OrderListAdapter.ViewHolder holder = null;
            // Fresh rows are inflated and their views stored in a holder; recycled rows reuse the
            // holder from their tag, keeping the fonts set here.
            if(row == null)
            {
                LayoutInflater inflater = mInflater;
                row = inflater.inflate(R.layout.cell_order_item, viewGroup, false);

                holder = new OrderListAdapter.ViewHolder();
                holder.imgStatus    = (ImageView) row.findViewById(R.id.imgStatus);
                holder.lblPrice       = (TextView) row.findViewById(R.id.lblPrice);
                holder.lblOrderNumber = (TextView) row.findViewById(R.id.lblOrderNumber);
                holder.lblStatus      = (TextView) row.findViewById(R.id.lblOrderStatus);
                holder.imgStatus      = (ImageView) row.findViewById(R.id.imgStatus);

                holder.lblPrice.setTypeface(tfBold);
                holder.lblOrderNumber.setTypeface(tfBold);
                holder.lblStatus.setTypeface(tfNormal);
            }
            else
                holder = (ViewHolder) row.getTag();

            Order order = getItem(i);

            if (order != null) {

                // The price shown is total_price plus shipping_cost. For example, 12000 plus 350
                // formats as "12,350", prefixed directly with the shop's currency string and no
                // space between them.
                holder.lblPrice.setText(String.format("%s%s", myApplication.shop.currency, formatter.format(order.total_price + order.shipping_cost)));

                // %06d pads to six digits, so order number 42 shows as 000042, while 1234567
                // prints in full.
                holder.lblOrderNumber.setText(String.format("%s: %06d", getString(R.string.order_number_abbr), order.orderNumber));

                // Status codes: 1 unpaid, 2 payment rejected, 3 reviewing payment, 4 preparing shipment,
                // 5 shipped, 6 cancelled, 7 deleted, 8 expired
                if (order.status == Order.ORDER_STATUS_UNPAID) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_unpaid)));
                    // On Android M and later the color is read through ContextCompat; earlier
                    // versions use Resources.getColor with only the color id.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_orange));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_orange));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_unpaid);
                }
                else if (order.status == Order.ORDER_STATUS_REVIEW_PAYMENT) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_reviewing)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_orange));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_orange));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_review_payment);
                }
                else if (order.status == Order.ORDER_STATUS_DELETED) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_deleted)));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_deleted);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_cancelled));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                }
                else if (order.status == Order.ORDER_STATUS_EXPIRED) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_expired)));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_expired);
                    // Expired is the only status colored with a fixed black instead of a color
                    // resource, so it needs no version check.
                    holder.lblStatus.setTextColor(Color.BLACK);
                }
                else if (order.status == Order.ORDER_STATUS_CANCELLED) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_cancelled)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_cancelled));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_cancelled);
                }
                else if (order.status == Order.ORDER_STATUS_PREPARE_SHIPPING) {
                    // Preparing-shipment and shipped orders each have their own color resource and
                    // icon.
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_prepare_shipping)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_prepare_shipping));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_prepare_shipping));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_prepare_shipping);
                }
                else if (order.status == Order.ORDER_STATUS_PAYMENT_REJECT) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_rejected)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_cancelled));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_cancelled));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_payment_reject);
                }
                else if (order.status == Order.ORDER_STATUS_SHIPPED) {
                    holder.lblStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_shipped)));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        holder.lblStatus.setTextColor(ContextCompat.getColor(OrderHistoryActivity.this, R.color.order_status_shipped));
                    else
                        holder.lblStatus.setTextColor(getResources().getColor(R.color.order_status_shipped));
                    holder.imgStatus.setImageResource(R.drawable.icon_status_shipped);
                }
            }

            // The tag is set on every bind; new rows need it stored, and for recycled rows it
            // stores the same holder again.
            row.setTag(holder);

            return row;
        }

        // -------------------------------------------------------------------------------------------------------------------- //
        // Class UI variable
        // -------------------------------------------------------------------------------------------------------------------- //

        private class ViewHolder
        {
            /**
             * Holds the four views that are looked up once per inflated row and reused on every
             * later bind.
             */
            public ImageView imgStatus;
            public TextView lblPrice;
            public TextView lblOrderNumber;
            public TextView lblStatus;
        }
    }

}
