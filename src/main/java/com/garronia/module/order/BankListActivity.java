/*
 * Shows the shop's bank accounts in a list, loaded from the server through ShoppingBank.get and
 * drawn by an inner BaseAdapter that reads the activity's mBanks list directly. onCreate reads the
 * optional "selectable" extra before _outletObject builds the views, because that flag decides
 * both the row background and whether a tap hands the chosen account back to the caller. getData
 * replaces mBanks on success and notifies the adapter. On failure it routes the server's detail
 * text to the inherited shop-closed or server-failed handlers, and refresh runs the same load
 * again.
 */
package com.garronia.module.order;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShoppingBank;
import com.garronia.single_theme.AbstractActivity;

import java.util.ArrayList;
import java.util.List;

public class BankListActivity extends AbstractActivity
{
    private ListView mListView;
    private BankAdapter mAdapter;
    /**
     * Starts empty, so getCount returns 0 before the first response arrives; getData swaps in the
     * server's list rather than adding to it.
     */
    private List<ShoppingBank> mBanks = new ArrayList<>();
    /**
     * Stays false unless the launching intent carries "selectable" set to true; a missing extra or
     * a missing extras bundle also leaves it false.
     */
    private boolean selectable = false;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_layout);
        // When the inherited forceStartSplashscreen flag is set, no views are bound and no request
        // is sent.
        if (!forceStartSplashscreen) {
            if (getIntent().getExtras() != null) {
                selectable = getIntent().getExtras().getBoolean("selectable");
            }
            // _outletObject must run before getData so that mAdapter exists by the time the
            // response calls notifyDataSetChanged.
            _outletObject();
            getData();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void _outletObject()
    {
        super._outletObject();

        View rootLayout = findViewById(R.id.rootLayout);
        if (rootLayout != null)
            rootLayout.setBackgroundColor(Color.WHITE);

        if (selectable) {
            setTitleApplication("Bank Account");
        }
        else {
            setTitleApplication("Bank Account");
        }
        mListView = (ListView) findViewById(R.id.listView);
        // Assigns the inherited mNetworkFailedLayout field from this screen's layout.
        mNetworkFailedLayout = (LinearLayout) findViewById(R.id.networkFailedLayout);

        mAdapter = new BankAdapter(this);
        mListView.setAdapter(mAdapter);

        // The click listener is attached only in selectable mode, so in display mode tapping a row
        // does nothing.
        if (selectable) {
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Looks the bank up by position; the row id is not used, which is why
                    // getItemId can return 0.
                    ShoppingBank bank = mAdapter.getItem(position);

                    // When user select item
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("bank",bank);
                    // The result is set before finish so the caller's onActivityResult receives
                    // RESULT_OK with the chosen bank under the key "bank".
                    setResult(RESULT_OK,resultIntent);
                    finish();
                }
            });
        }
    }


    /*****************************************************************************************************
     *  Click action
     *****************************************************************************************************/

    public void refresh(View v)
    {
        // The (View) signature fits the android:onClick form; it repeats the same load that
        // onCreate starts.
        getData();
    }


    /*****************************************************************************************************
     *  Internet connection
     *****************************************************************************************************/

    private void getData()
    {
        ShoppingBank.get(this, new ShoppingBank.OnResponseListener() {
            @Override
            public void onGetListener(List<ShoppingBank> banks, ServerResponse error)
            {
                if (error == null) {

                    // Replaces the whole list; the adapter reads mBanks on every call, so
                    // notifying is enough to redraw the rows.
                    mBanks = banks;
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

    private class BankAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        private Context mContext;
        private Typeface tfBold;

        /**
         * The application-wide image loader, which NetworkImageView uses to fetch and cache each
         * bank's image.
         */
        private ImageLoader mImageLoader = MyApplication.getInstance().getImageLoader();


        public BankAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            // The font is loaded from assets once per adapter rather than once per row.
            tfBold = Typeface.createFromAsset(getAssets(),"ThaiSansNeue-Black.ttf");
        }

        @Override
        public int getCount()
        {
            return mBanks.size();
        }

        @Override
        public ShoppingBank getItem(int i)
        {
            return mBanks.get(i);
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

            ViewHolder holder = null;
            // A null convertView means a fresh row, so it is inflated and its views are looked up
            // once and kept in a holder; recycled rows get that holder back from their tag.
            if (row == null)
            {
                LayoutInflater inflater = mInflater;
                row = inflater.inflate(R.layout.cell_list_layout_bank, viewGroup, false);

                holder = new ViewHolder();

                holder.rootCell     = row.findViewById(R.id.rootCell);
                holder.imgItem      = (NetworkImageView) row.findViewById(R.id.imgItem);
                holder.lblName      = (TextView) row.findViewById(R.id.lblName);
                holder.lblBranch    = (TextView) row.findViewById(R.id.lblBranch);
                holder.lblAccNo     = (TextView) row.findViewById(R.id.lblAccNo);
                holder.progressBar  = (ProgressBar) row.findViewById(R.id.progressBar);

                // The progress bar is hidden only when the row is created; nothing in this adapter
                // shows it again.
                holder.progressBar.setVisibility(View.GONE);

                // ---------- Font ---------- //

                holder.lblName.setTypeface(tfBold);
                holder.lblBranch.setTypeface(tfBold);
                holder.lblAccNo.setTypeface(tfBold);
            }
            else
                holder = (ViewHolder) row.getTag();

            final ShoppingBank bank = getItem(i);


            // The background is set on every bind because recycled rows keep what was set before.
            // Selectable rows get the gray list drawable, and other rows get plain white.
            if (selectable) {
                holder.rootCell.setBackgroundResource(R.drawable.bg_list_gray);
            }
            else {
                holder.rootCell.setBackgroundColor(Color.WHITE);
            }

            // ---------- Name, Branch & Account number ---------- //

            holder.lblName.setText(bank.name);

            holder.lblBranch.setText(bank.branch);

            // Prefixes the account number with the localized acc_no_abbr string and a colon,
            // giving "<abbr>: <number>".
            holder.lblAccNo.setText(String.format("%s: %s",getString(R.string.acc_no_abbr),bank.number));

            // ---------- Image ---------- //

            holder.imgItem.setImageUrl(bank.imageURL, mImageLoader);

            // Stores the holder so that the next reuse of this row can skip findViewById.
            row.setTag(holder);


            return row;
        }


        // -------------------------------------------------------------------------------------------------------------------- //
        // Class UI variable
        // -------------------------------------------------------------------------------------------------------------------- //

        private class ViewHolder
        {
            public View rootCell;
            public NetworkImageView imgItem;
            public TextView lblName;
            public TextView lblBranch;
            public TextView lblAccNo;

            public ProgressBar progressBar;

        }

    }

}
