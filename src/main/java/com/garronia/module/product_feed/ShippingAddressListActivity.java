/*
 * Lets the user pick a shipping address for the current cart before confirming an order. onCreate
 * sends the user back to the cart screen when the cart is missing or empty; otherwise it loads the
 * user's saved addresses. The sections of the expandable list are indexed by SECTOR_ADDRESS and
 * SECTOR_ADD_NEW. getAddress and deleteAddress reset both from each response, and the adapter
 * reads them to decide the group count, the child counts and which row layout to build. Tapping an
 * address asks for confirmation and opens ConfirmOrderActivity with it, while the action row
 * offers a way back to the cart or to adding a new address.
 */
package com.garronia.module.product_feed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.model.UserAddress;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class ShippingAddressListActivity extends AbstractActivity {

    private ExpandableListView mListView;
    private ShippingAddressListAdapter mAdapter;
    /**
     * Group index of the address section, or -1 when there are no addresses to show.
     */
    private int SECTOR_ADDRESS = -1;
    /**
     * Group index of the action row: 1 after the address section, 0 when it stands alone. Both
     * start at -1, so getGroupCount returns 0 until the first response arrives.
     */
    private int SECTOR_ADD_NEW = -1;
    /**
     * Null until the first successful response; replaced as a whole by each address or delete
     * response.
     */
    private List<UserAddress> mAddresses;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_address_list);

        if (!forceStartSplashscreen) {
            // The address list only makes sense with a non-empty cart; otherwise the user goes
            // back to the cart and this screen closes.
            if (MyApplication.cart != null && MyApplication.cartItems != null && MyApplication.cartItems.size() > 0) {
                setTitleApplication("Shipping Address");
                _outletObject();
                getAddress();
            } else {
                Intent i = new Intent(ShippingAddressListActivity.this, ProductCartActivity.class);
                startActivity(i);
                finish();
            }
        }
    }

    /**
     * View-taking wrapper, so a layout click handler can reload the list.
     */
    public void refresh(View v) {
        getAddress();
    }

    @Override
    public void onBackPressed() {
        // Leaving asks for confirmation first; "no" only dismisses the dialog and keeps the user
        // here.
        new AlertDialog.Builder(this)
                .setTitle(R.string.order_back_to_cart)
                .setMessage(getString(R.string.order_back_to_cart_ask))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(ShippingAddressListActivity.this, ProductCartActivity.class);
                        startActivity(i);
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Sends the delete request and takes the server's returned list as the new mAddresses. It
     * recomputes the sections the same way getAddress does and installs a new adapter instead of
     * notifying the old one. A shop-closed error returns early, leaving the sections and the
     * adapter untouched.
     */
    public void deleteAddress(int addressID){
        User.deleteAddress(ShippingAddressListActivity.this, addressID, new User.OnGetAddressListener() {
            @Override
            public void onEventListener(List<UserAddress> addresses, ServerResponse error) {
                if (error == null) {
                    mAddresses = addresses;
                    if (mAddresses != null && mAddresses.size() > 0) {
                        SECTOR_ADDRESS = 0;
                        SECTOR_ADD_NEW = 1;
                    } else {
                        SECTOR_ADDRESS = -1;
                        SECTOR_ADD_NEW = 0;
                    }

                } else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)){
                        errorShopClose(error.detail);
                        return;
                    }else{
                        serverFailedState(error.detail);
                    }
                    SECTOR_ADDRESS = -1;
                    SECTOR_ADD_NEW = 0;
                }

                mAdapter = new ShippingAddressListAdapter(ShippingAddressListActivity.this);
                mListView.setAdapter(mAdapter);

            }
        });
    }

    /**
     * Example: 3 addresses give SECTOR_ADDRESS 0 and SECTOR_ADD_NEW 1, so there are two groups,
     * with 3 address rows and 1 action row. An empty list or an error gives SECTOR_ADDRESS -1 and
     * SECTOR_ADD_NEW 0, so there is a single group holding only the action row.
     */
    private void getAddress() {
        User.getAddress(ShippingAddressListActivity.this, new User.OnGetAddressListener() {
            @Override
            public void onEventListener(List<UserAddress> addresses, ServerResponse error) {
                if (error == null) {
                    mAddresses = addresses;
                    if (mAddresses != null && mAddresses.size() > 0) {
                        SECTOR_ADDRESS = 0;
                        SECTOR_ADD_NEW = 1;
                    } else {
                        SECTOR_ADDRESS = -1;
                        SECTOR_ADD_NEW = 0;
                    }

                } else {
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)){
                        errorShopClose(error.detail);
                        // Returns before the section reset and adapter refresh, so the list keeps
                        // its previous state behind the shop-closed screen.
                        return;
                    }else{
                        serverFailedState(error.detail);
                    }
                    SECTOR_ADDRESS = -1;
                    SECTOR_ADD_NEW = 0;
                }
                // On the onCreate path _outletObject has already created the adapter, so notifying
                // it redraws with the new sections.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mListView = (ExpandableListView) findViewById(R.id.listView);
        mAdapter = new ShippingAddressListAdapter(ShippingAddressListActivity.this);
        mListView.setAdapter(mAdapter);
        mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Consuming group clicks stops groups from collapsing; getGroupView expands every
            // group as it draws it.
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, final int groupPosition, long id) {
                //no click here

                return true;
            }
        });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {

                // Only rows in the address section react, and the size check keeps childPosition
                // inside the current list.
                if (groupPosition == SECTOR_ADDRESS) {
                    if (mAddresses.size() > childPosition) {
                        final UserAddress address = mAddresses.get(childPosition);
                        if (address != null) {
                            new AlertDialog.Builder(ShippingAddressListActivity.this)
                                    .setTitle(R.string.order_choose_address)
                                    .setMessage(getString(R.string.order_choose_address_ask))
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(ShippingAddressListActivity.this, ConfirmOrderActivity.class);
                                            i.putExtra("shipping_address", address);
                                            startActivity(i);
                                            // The list closes once the order screen starts, so
                                            // going back from there does not return here.
                                            finish();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        }
                    }
                }

                // Returns false, so the click is not reported as handled even after the dialog
                // opens.
                return false;
            }
        });
    }

    /**
     * Builds rows from mAddresses and the two section indices rather than from getChild or
     * getGroup, which both return null.
     */
    public class ShippingAddressListAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private Typeface tfNormal;
        private Typeface tfBold;

        public ShippingAddressListAdapter(Context context) {
            this.mContext = context;
            mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
            tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");


        }

        public class AddressViewHolder {
            public TextView lblName;
            public TextView lblEmail;
            public TextView lblTelephone;
            public TextView lblAddress;
            public ImageView imgDelete;

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View row;

            if (groupPosition == SECTOR_ADDRESS) {
                row = convertView;
                AddressViewHolder holder;
                // The action row carries no tag, so it fails this check when offered for reuse,
                // and a fresh address row is inflated.
                if (row == null || !(row.getTag() instanceof AddressViewHolder)) {
                    row = mInflater.inflate(R.layout.row_shipping_address, parent, false);
                    holder = new AddressViewHolder();
                    holder.lblName = (TextView) row.findViewById(R.id.lblName);
                    holder.lblEmail = (TextView) row.findViewById(R.id.lblEmail);
                    holder.lblTelephone = (TextView) row.findViewById(R.id.lblTelephone);
                    holder.lblAddress = (TextView) row.findViewById(R.id.lblAddress);
                    holder.imgDelete = (ImageView) row.findViewById(R.id.imgDelete);
                    holder.lblName.setTypeface(tfNormal);
                    holder.lblEmail.setTypeface(tfNormal);
                    holder.lblTelephone.setTypeface(tfNormal);
                    holder.lblAddress.setTypeface(tfNormal);
                } else {
                    holder = (AddressViewHolder) row.getTag();
                }

                final UserAddress address = mAddresses.get(childPosition);
                holder.lblName.setText(address.name);
                holder.lblEmail.setText(address.email);
                holder.lblTelephone.setText(address.telephone);
                holder.lblAddress.setText(address.address);
                // The listener is set again on each bind because reused rows would otherwise
                // delete the address captured in an earlier bind.
                holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ShippingAddressListActivity.this)
                                .setTitle("Delete Confirmation!")
                                .setMessage("Do you want to delete this address?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteAddress(address.id);
                                    }
                                })
                                .setNegativeButton("No", null)
                                .show();
                    }
                });
                // The tag is set after binding so that the next reuse of this row finds its
                // holder.
                row.setTag(holder);
            } else {
                // The action row is inflated fresh each time and is never reused through
                // convertView.
                row = mInflater.inflate(R.layout.cell_address_action, parent, false);
                Button btnBackToCart = (Button) row.findViewById(R.id.btnBackToCart);
                Button btnNewAddress = (Button) row.findViewById(R.id.btnNewAddress);
                btnBackToCart.setTypeface(tfBold);
                btnNewAddress.setTypeface(tfBold);
                btnBackToCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
                btnNewAddress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(ShippingAddressListActivity.this, AddNewAddressActivity.class);
                        startActivity(i);
                        // This screen closes while a new address is added, so it is rebuilt, and
                        // the list fetched again, when it is next opened.
                        finish();
                    }
                });
            }

            return row;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Any group that is neither section has no children, which covers the -1 indices
            // before data arrives.
            if (groupPosition == SECTOR_ADDRESS) {
                return mAddresses != null ? mAddresses.size() : 0;
            } else if (groupPosition == SECTOR_ADD_NEW) {
                return 1;
            }
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            // The action group is always the last one, so its index plus one gives the group
            // count.
            return SECTOR_ADD_NEW + 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view;

            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            // Expanding on every draw keeps all sections open, because group clicks are consumed
            // and groups have no collapse path.
            mExpandableListView.expandGroup(groupPosition);

            if (groupPosition == SECTOR_ADDRESS) {
                view = mInflater.inflate(R.layout.view_group_shipping_address, parent, false);
                view.setBackgroundColor(Color.BLACK);
            } else {
                // The action section gets an empty View as its header, so it shows no heading.
                view = new View(mContext);
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            // All ids here are 0, so ids are not stable and the list cannot use them to match
            // rows.
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
