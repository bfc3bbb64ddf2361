/*
 * Fetches the contact entries from the server, lists them with a type icon, and on tap launches
 * the action their type names: a call, the dialer, a mail chooser, the in-app web page, the
 * browser or a profile link. onCreate takes the layout code and name from the launch extras and
 * prepares two asset fonts before binding views and requesting data. The response callback writes
 * mContactUsList, which the inner adapter reads for counts, items and rows. The click listener
 * reaches that same list via the adapter. The adapter is created in _outletObject, which therefore
 * has to run before refresh delivers a result.
 */
package com.garronia.module.contactus;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garronia.app.R;
import com.garronia.model.ContactUs;
import com.garronia.model.ServerResponse;
import com.garronia.module.website.WebsiteActivity;
import com.garronia.single_theme.AbstractActivity;

import java.util.List;

public class ContactUs01Activity extends AbstractActivity {

    private ListView mListView;
    private CallingAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Loaded once per activity; rows get them only at inflation, so reused rows keep their fonts.
     */
    private Typeface tfBold, tfNormal;

    /**
     * Stays null until a load succeeds, and each successful refresh swaps in the new list rather
     * than merging.
     */
    private List<ContactUs> mContactUsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        mInflater = LayoutInflater.from(this);
        // getExtras() must not be empty here, since both keys are read from it; the name is also
        // used as the title.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");
        tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");

        // With the inherited forceStartSplashscreen flag set, this screen neither binds views nor
        // fetches data.
        if (!forceStartSplashscreen) {
            _outletObject();
            refresh(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void _outletObject() {
        super._outletObject();
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mListView = (ListView) findViewById(R.id.listView);
        mAdapter = new CallingAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The tapped position is looked up in the current list. Unknown types, including
                // "other", fall through every branch and do nothing.
                ContactUs contactUs = mAdapter.getItem(position);
                if (contactUs.type.equals("calling")) {
                    try {
                        String telephoneNumber = "tel:" + contactUs.value;
                        // Encoding "#" as "%23" stops Uri.parse from cutting it off as a fragment;
                        // "*99#" becomes "tel:*99%23".
                        String encoded = telephoneNumber.replace("#", "%23");
                        // A direct call can fail for a missing permission or an absent handler;
                        // any exception is shown as a long toast.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(encoded));
                        startActivity(intent);
                    } catch (Exception exception) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if (contactUs.type.equals("dial")) {
                    try {
                        String telephoneNumber = "tel:" + contactUs.value;
                        String encoded = telephoneNumber.replace("#", "%23");
                        // This branch fills in the dialer without calling, so the user must press
                        // call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(encoded));
                        startActivity(intent);
                    } catch (Exception exception) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if (contactUs.type.equals("email")) {
                    // The value is used as the recipient, and the chooser lists the apps able to
                    // send to a mailto URI.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactUs.value, null));
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } else if (contactUs.type.equals("website")) {
                    // Opens the in-app web screen with this entry's value as the URL and its name
                    // for the title.
                    Intent i = new Intent(ContactUs01Activity.this, WebsiteActivity.class);
                    i.putExtra("website_url", contactUs.value);
                    i.putExtra("layout_name", contactUs.name);
                    startActivity(i);
                } else if (contactUs.type.equals("browser")) {
                    String url = contactUs.value;
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (contactUs.type.equals("line")) {
                    String url;
                    // A leading "@" is kept, and one is added otherwise, so "@shop" and "shop" map
                    // to the same profile path.
                    if (contactUs.value.startsWith("@")) {
                        url = String.format("http://line.me/ti/p/%s", contactUs.value);
                    } else {
                        url = String.format("http://line.me/ti/p/@%s", contactUs.value);
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        setTitleApplication(layout_name);
    }

    /**
     * The parameter is unused, and onCreate passes null. Every call sends a new request, and the
     * callback routes the result to one of three view states.
     */
    public void refresh(View v) {
        ContactUs.get(this, new ContactUs.OnResponseListener() {
            @Override
            public void onGetListener(List<ContactUs> callings, ServerResponse error) {
                if (error == null) {
                    // The normal view is restored first, then the list is swapped and the rows are
                    // redrawn.
                    normalState();
                    mContactUsList = callings;
                    mAdapter.notifyDataSetChanged();
                } else if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    errorShopClose(error.detail);
                } else {
                    serverFailedState(error.detail);
                }
            }
        });
    }

    private class CallingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Zero rows until a list arrives lets the adapter be set on the ListView before any
            // data exists.
            return mContactUsList == null ? 0 : mContactUsList.size();
        }

        @Override
        public ContactUs getItem(int position) {
            // Valid only after a successful load; the ListView never asks for positions at or
            // beyond getCount.
            return mContactUsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The same id is returned for every row, so callers locate rows by position.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup vg) {
            ViewHolder holder;
            // Without a view to reuse, the row layout is inflated, and its children are found once
            // and stored in a new ViewHolder.
            if (v == null) {
                v = mInflater.inflate(R.layout.cell_contactus_01, vg, false);

                holder = new ViewHolder();
                holder.imgView = (ImageView) v.findViewById(R.id.imgCalling);
                holder.lblTelephone = (TextView) v.findViewById(R.id.lblTelephone);
                holder.lblName = (TextView) v.findViewById(R.id.lblName);

                holder.lblName.setTypeface(tfBold);
                holder.lblTelephone.setTypeface(tfNormal);
                if (holder.lblTelephoneLabel != null) {
                    holder.lblTelephoneLabel.setTypeface(tfBold);
                }
            } else {
                holder = (ViewHolder) v.getTag();
            }
            // Setting the tag on both paths keeps the holder attached, so the next reuse can read
            // it back.
            v.setTag(holder);

            ContactUs item = getItem(position);
            holder.lblName.setText(item.name);
            holder.lblTelephone.setText(item.value);

            // Paired types share an icon, and a type outside these branches keeps the image the
            // reused row or the layout already had.
            if (item.type.equals("calling") || item.type.equals("dial")) {
                holder.imgView.setImageResource(R.drawable.contactus_calling_icon);
            } else if (item.type.equals("email")) {
                holder.imgView.setImageResource(R.drawable.contactus_email_icon);
            } else if (item.type.equals("website") || item.type.equals("browser")) {
                holder.imgView.setImageResource(R.drawable.contactus_world_icon);
            } else if (item.type.equals("line")) {
                holder.imgView.setImageResource(R.drawable.contactus_line_icon);
            } else if (item.type.equals("other")) {
                holder.imgView.setImageResource(R.drawable.contactus_other_icon);
            }
            return v;
        }

        /**
         * Holds a row's child views so later binds skip findViewById.
         */
        private class ViewHolder {
            ImageView imgView;
            TextView lblTelephone, lblName, lblTelephoneLabel;
        }
    }
}
