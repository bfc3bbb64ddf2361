/*
 * Shows a list of contact entries fetched from the server and acts on each one when tapped.
 * onCreate reads the layout extras and two fonts, then, unless a splash restart is forced, wires
 * the list through _outletObject and calls refresh. refresh asks ContactUs.get for the entries;
 * its callback stores them in mContactUsList, the one list the adapter reads, and tells the
 * adapter to redraw, or switches the screen into a shop-closed or server-failed state. Rows are
 * drawn from cell_calling_03 with an icon chosen by the entry's type, using the green phone icon
 * for calls. A tap dispatches on the same type to a direct call, the dialer, email, an in-app web
 * page, the browser or a LINE profile.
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

/**
 * The fields layout_code, layout_name, forceStartSplashscreen, mNetworkFailedLayout and
 * myApplication, and the state methods called below, are inherited from AbstractActivity.
 */
public class Calling03Activity extends AbstractActivity {

    private ListView mListView;
    private LayoutInflater mInflater;

    /*DATA SOURCE */
    private CallingAdapter mAdapter;
    /**
     * Null until the first successful refresh, then replaced whole by each successful response;
     * the adapter reads it directly for counts, items and rows.
     */
    private List<ContactUs> mContactUsList;
    /**
     * Both faces are loaded once per activity and applied only when a row is first inflated;
     * tfBold comes from the Black asset and tfNormal from the Bold asset.
     */
    private Typeface tfBold;
    private Typeface tfNormal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_layout);
        mInflater = LayoutInflater.from(this);

        // getExtras returns null when the launching intent carries no extras, so the caller must
        // supply them; layout_name later becomes the screen title.
        layout_code = getIntent().getExtras().getString("layout_code");
        layout_name = getIntent().getExtras().getString("layout_name");

        tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        tfNormal = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Bold.ttf");

        // When a splash restart is forced, the list is neither wired nor loaded here.
        // _outletObject must run before refresh, because the refresh callback calls
        // notifyDataSetChanged on mAdapter, which is created there.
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

        // Stored in the inherited field before refresh runs, so a failure reported by the callback
        // has this layout available.
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mListView = (ListView) findViewById(R.id.listView);
        // The adapter holds no data of its own; it reads mContactUsList each time the list asks
        // for a count or a row.
        mAdapter = new CallingAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The entry's type string picks the action; a type matching none of the branches
                // below, such as other, does nothing on tap.
                ContactUs contactUs = mAdapter.getItem(position);
                if (contactUs.type.equals("calling")) {
                    try {
                        String phoneNumber = "tel:" + contactUs.value;
                        // Uri.parse treats # as the start of a fragment, so a value like *123#
                        // would lose its # and everything after it; encoded, it becomes
                        // tel:*123%23.
                        phoneNumber = phoneNumber.replace("#","%23");
                        // ACTION_CALL places the call at once instead of opening the dialer; any
                        // exception from parsing or starting it, for example a SecurityException
                        // when the call permission is not granted, is caught and shown as a
                        // device-not-supported toast.
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(phoneNumber));
                        startActivity(callIntent);
                    }catch (Exception e){
                        Toast.makeText(view.getContext(),R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                }else if (contactUs.type.equals("dial")) {
                    try {
                        String phoneNumber = "tel:" + contactUs.value;
                        phoneNumber = phoneNumber.replace("#", "%23");
                        // Same encoding as the calling branch, but ACTION_DIAL only opens the
                        // dialer with the number filled in, leaving the user to press call.
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
                        startActivity(callIntent);
                    } catch (Exception e) {
                        Toast.makeText(view.getContext(), R.string.error_device_not_supported_call, Toast.LENGTH_LONG).show();
                    }
                } else if (contactUs.type.equals("email")) {
                    // ACTION_SENDTO with a mailto URI limits the targets to email apps, and the
                    // chooser lets the user pick one.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", contactUs.value, null));
                    startActivity(Intent.createChooser(emailIntent, "Send email..."));
                }
                else if (contactUs.type.equals("website")) {
                    // Opens the value in the app's own WebsiteActivity, passing the entry's name
                    // under layout_name, the same key this activity reads its own title from.
                    Intent intent = new Intent(Calling03Activity.this, WebsiteActivity.class);
                    intent.putExtra("website_url", contactUs.value);
                    intent.putExtra("layout_name", contactUs.name);
                    startActivity(intent);
                }
                else if (contactUs.type.equals("browser")) {

                    String url = contactUs.value;

                    if(!url.startsWith("http")){
                        url = "http://" + url;
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                else if (contactUs.type.equals("line")) {
                    String url;
                    // Ensures exactly one @ before the ID in the profile URL: a value of @abc is
                    // used as is, while abc is turned into @abc.
                    if(contactUs.value.startsWith("@"))
                        url = String.format("http://line.me/ti/p/%s", contactUs.value);
                    else
                        url = String.format("http://line.me/ti/p/@%s", contactUs.value);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        });

        // The title comes from the layout_name extra read in onCreate.
        setTitleApplication(layout_name);
    }

    /* SERVER REFRESH DATA SOURCE */
    public void refresh(final View view) {

        // The entries arrive through the listener rather than as a return value, so the list stays
        // empty until the callback runs.
        ContactUs.get(this, new ContactUs.OnResponseListener() {

            @Override
            public void onGetListener(List<ContactUs> contactUses, ServerResponse error) {

                // A null error means success: normalState restores the regular screen before the
                // new list is stored and the adapter redraws. Otherwise the shop-closed code gets
                // its own screen, and any other error shows the server-failed state with the
                // server's detail text.
                if (error == null) {
                    normalState();
                    mContactUsList = contactUses;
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
            // Reports zero while mContactUsList is still null, so the list can be attached before
            // the first response arrives.
            return mContactUsList == null ? 0 : mContactUsList.size();
        }

        @Override
        public ContactUs getItem(int position) {
            // Valid only for positions below getCount, which are the only ones the list view and
            // click listener ask for.
            return mContactUsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /*Method ทำงานทุกครั้งที่จะสร้าง ROW*/
        @Override
        public View getView(int position, View row, ViewGroup parent) {

            ViewHolder holder;

            // A null row means nothing to recycle: inflate a fresh cell_calling_03 cell, cache its
            // child views in a ViewHolder and apply the fonts once. A recycled row brings its
            // holder back through its tag, with fonts already set.
            if (row == null) {
                row = mInflater.inflate(R.layout.cell_calling_03, parent, false);
                holder = new ViewHolder();
                holder.imgView = (ImageView) row.findViewById(R.id.imgCalling);
                holder.lblTelephone = (TextView) row.findViewById(R.id.lblTelephone);
                holder.lblName = (TextView) row.findViewById(R.id.lblName);

                holder.lblName.setTypeface(tfBold);
                holder.lblTelephone.setTypeface(tfNormal);
                if (holder.lblTelephoneLabel != null) {
                    holder.lblTelephoneLabel.setTypeface(tfBold);
                }

            } else {
                holder = (ViewHolder) row.getTag();
            }/*เป็นของเก่า*/

            // Keeping the holder on the row is what lets the else branch above find it when the
            // row is recycled.
            row.setTag(holder);

            // update new data for cells
            ContactUs contactUs = getItem(position);

            holder.lblName.setText(contactUs.name);

            holder.lblTelephone.setText(contactUs.value);

            // Calling and dial share the green phone icon, and website and browser share the
            // website icon.
            if(contactUs.type.equals("calling") || contactUs.type.equals("dial")){
                holder.imgView.setImageResource(R.drawable.smart_phone_green);
            }
            else if(contactUs.type.equals("email")){
                holder.imgView.setImageResource(R.drawable.contactus_email);
            }
            else if(contactUs.type.equals("website") || contactUs.type.equals("browser")){
                holder.imgView.setImageResource(R.drawable.contactus_website);
            }
            else if(contactUs.type.equals("line")){
                holder.imgView.setImageResource(R.drawable.contactus_line);
            }
            else if(contactUs.type.equals("other")){
                holder.imgView.setImageResource(R.drawable.contactus_other);
            }

            return row;
        }

        // view holder
        private class ViewHolder {
            /**
             * Caches the row's child views so findViewById runs only when a row is first inflated.
             */
            ImageView imgView;
            TextView lblName;
            TextView lblTelephone;
            TextView lblTelephoneLabel;
        }
    }

}
