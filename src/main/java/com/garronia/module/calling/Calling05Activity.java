/*
 * Shows a list of contact entries fetched from the server and turns a tap on one into the action
 * named by its type: a phone call, the dialer, an email chooser, an in-app web page, the browser
 * or a profile link. onCreate reads the launch extras and loads two asset fonts, then binds the
 * views and starts the fetch. The refresh callback stores the received list in mContactUsList.
 * CallingAdapter reads that list for its row count, items and row views, and the click listener
 * reads the same list through the adapter. _outletObject must run before refresh, because the
 * callback calls notifyDataSetChanged on the adapter created there.
 */
package com.garronia.module.calling;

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

public class Calling05Activity extends AbstractActivity {

    private ListView mListView;
    private CallingAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Both typefaces are created once here and applied only when a row view is first inflated, so
     * recycled rows keep them.
     */
    private Typeface tfBold, tfNormal;

    /**
     * Null until the first successful response, and replaced as a whole by each later successful
     * refresh.
     */
    private List<ContactUs> mContactUsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);

        mInflater = LayoutInflater.from(this);
        // Both extras come from getExtras(), so the starting intent must carry a bundle;
        // layout_name later becomes the screen title.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");
        tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");

        // When the inherited forceStartSplashscreen flag is set, no views are bound and no request
        // is sent from here.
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
                // Position indexes the current list through the adapter. The type string picks one
                // branch, and a type matching none, such as "other", does nothing on tap.
                ContactUs contactUs = mAdapter.getItem(position);
                if (contactUs.type.equals("calling")) {
                    try {
                        String telephoneNumber = "tel:" + contactUs.value;
                        // Uri.parse treats "#" as the start of a fragment, so it is
                        // percent-encoded to keep it in the number: the value "*123#" becomes
                        // "tel:*123%23".
                        String encoded = telephoneNumber.replace("#", "%23");
                        // ACTION_CALL places the call directly and can throw when the call
                        // permission is missing or no app handles it; the catch turns any such
                        // exception into a toast.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(encoded));
                        startActivity(intent);
                    } catch (Exception exception) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if (contactUs.type.equals("dial")) {
                    try {
                        String telephoneNumber = "tel:" + contactUs.value;
                        String encoded = telephoneNumber.replace("#", "%23");
                        // ACTION_DIAL only opens the dialer with the number filled in, so the user
                        // still confirms the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(encoded));
                        startActivity(intent);
                    } catch (Exception exception) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if (contactUs.type.equals("email")) {
                    // The entry value becomes the mailto address, and the chooser lets the user
                    // pick among mail apps.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", contactUs.value, null));
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                } else if (contactUs.type.equals("website")) {
                    // The value goes to the in-app web screen as its URL, and the entry name goes
                    // as its title extra.
                    Intent i = new Intent(Calling05Activity.this, WebsiteActivity.class);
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
                    // Both forms give exactly one "@" before the id: "@shop" and "shop" both
                    // produce a path ending in "/@shop".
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
     * The v parameter is not read, and onCreate passes null. Each call starts a new fetch, and the
     * callback chooses between the normal, shop-closed and failed views.
     */
    public void refresh(View v) {
        ContactUs.get(this, new ContactUs.OnResponseListener() {
            @Override
            public void onGetListener(List<ContactUs> callings, ServerResponse error) {
                if (error == null) {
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
            // Reports zero rows while no response has arrived, so the list can be attached before
            // any data exists.
            return mContactUsList == null ? 0 : mContactUsList.size();
        }

        @Override
        public ContactUs getItem(int position) {
            // Throws if called before the first successful load; the ListView only asks for
            // positions below getCount.
            return mContactUsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so rows are identified by position, not by the click
            // listener's id argument.
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup vg) {
            ViewHolder holder;
            // A null v means there is no view to recycle, so the row is inflated and its child
            // views are looked up once and kept in a ViewHolder.
            if (v == null) {
                v = mInflater.inflate(R.layout.cell_calling_05, vg, false);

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
            // The tag is set on both paths, so a recycled view always carries its holder for the
            // next call.
            v.setTag(holder);

            ContactUs item = getItem(position);
            holder.lblName.setText(item.name);
            holder.lblTelephone.setText(item.value);

            // "calling" and "dial" share one icon, as do "website" and "browser". A type matching
            // no branch leaves whatever image the recycled row or the layout already shows.
            if (item.type.equals("calling") || item.type.equals("dial")) {
                holder.imgView.setImageResource(R.drawable.smart_phone_green);
            } else if (item.type.equals("email")) {
                holder.imgView.setImageResource(R.drawable.contactus_email);
            } else if (item.type.equals("website") || item.type.equals("browser")) {
                holder.imgView.setImageResource(R.drawable.contactus_website);
            } else if (item.type.equals("line")) {
                holder.imgView.setImageResource(R.drawable.contactus_line);
            } else if (item.type.equals("other")) {
                holder.imgView.setImageResource(R.drawable.contactus_other);
            }
            return v;
        }

        /**
         * Caches a row's child views so findViewById runs only when the row is inflated.
         */
        private class ViewHolder {
            ImageView imgView;
            TextView lblTelephone, lblName, lblTelephoneLabel;
        }
    }
}
