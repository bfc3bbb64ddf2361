/*
 * Runs the member screen, which shows a login form while ApplicationInstance.user is null and
 * otherwise a profile area with a welcome name, an avatar and a grid menu. _outletObject binds the
 * views, then numbers the menu entries from the shop's coupon and cart flags; the grid adapter and
 * its click listener both match row positions against those numbers. Login and forgot-password
 * calls go through User's callback methods, and each callback sends a shop-close error code to
 * errorShopClose and any other error to an alert. _updateUI re-runs after login, after logout,
 * after a successful registration and on every resume.
 */
package com.garronia.module.member;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.th.nister.libraryproject.InputHelper;
import co.th.nister.libraryproject.ValidateHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.module.coupon.Coupon05Activity;
import com.garronia.module.order.OrderHistoryActivity;
import com.garronia.module.product_feed.ProductCartActivity;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.CustomNetworkImageView;

public class Member01Activity extends AbstractActivity {

    /**
     * Only REQUEST_REGISTER is checked in onActivityResult; after any return, onResume refreshes
     * the view anyway.
     */
    private static final int REQUEST_REGISTER = 1000;
    private static final int REQUEST_EDIT_PROFILE = 1001;

    private View mViewLogin, mViewMember;
    private CustomNetworkImageView mImgMember;
    private TextView mLblWelcome;
    private EditText mTxtEmail, mTxtPassword;
    private GridView mGridView;

    private MenuAdapter mAdapter;

    /**
     * Row positions of the optional menu entries, with -1 meaning hidden. A grid position runs
     * from 0 to numMenus-1, so -1 never matches a row. The fields are static and shared by every
     * instance, which is why _outletObject resets them before numbering.
     */
    private static int MENU_COUPON = -1;
    private static int MENU_SHOPPING_CART = -1;
    private static int MENU_ORDER = -1;
    private static int MENU_LOGOUT = -1;

    /**
     * Number of visible menu entries, returned by MenuAdapter.getCount.
     */
    private int numMenus = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member01);

        // When the inherited forceStartSplashscreen flag is set, no views are looked up. onResume
        // checks the same flag because _updateUI would dereference the unset view fields.
        if (!forceStartSplashscreen) {
            _outletObject();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful registration refreshes here. onResume runs after this and refreshes
        // again.
        if (requestCode == REQUEST_REGISTER && resultCode == Activity.RESULT_OK) {
            _updateUI();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!forceStartSplashscreen) {
            _updateUI();
        }

    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        mViewLogin = findViewById(R.id.viewLogin);
        mViewMember = findViewById(R.id.viewMember);
        mImgMember = (CustomNetworkImageView) findViewById(R.id.imgMember);
        mLblWelcome = (TextView) findViewById(R.id.lblWelcome);
        mTxtEmail = (EditText) findViewById(R.id.txtEmail);
        mTxtPassword = (EditText) findViewById(R.id.txtPassword);
        mGridView = (GridView) findViewById(R.id.gridView);


        mAdapter = new MenuAdapter(this);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long id) {

                // Each visible entry holds a distinct position, so at most one branch matches.
                // Logout and coupons reuse the public action methods with a null view.
                if (position == MENU_LOGOUT) {

                    logoutAction(null);

                } else if (position == MENU_COUPON) {

                    myCouponAction(null);

                } else if (position == MENU_SHOPPING_CART) {

                    Intent i = new Intent(Member01Activity.this, ProductCartActivity.class);
                    startActivity(i);

                } else if (position == MENU_ORDER) {

                    Intent i = new Intent(Member01Activity.this, OrderHistoryActivity.class);
                    startActivity(i);

                }

            }
        });

        setTitleApplication("Member");

        // This runs before the menu is numbered, which is fine because it only touches the login
        // and member views; the grid picks up the numbering through notifyDataSetChanged below.
        _updateUI();

        // Resets numbering left in the static fields by an earlier instance before the entries are
        // assigned in order.
        numMenus = 0;
        MENU_COUPON =  -1;
        MENU_ORDER =  -1;
        MENU_SHOPPING_CART =  -1;
        MENU_LOGOUT = -1;

        // coupon menu
        if (myApplication.shop.coupon_using == 1) {
            // Entries take consecutive numbers in the order coupon, cart, order, logout. With
            // coupon_using 1 and enable_cart 1 that gives coupon 0, cart 1, order 2, logout 3 and
            // numMenus 4. With both flags 0, only logout exists, at 0, and numMenus is 1.
            MENU_COUPON = numMenus++;
        }

        // shopping cart
        if (myApplication.shop.enable_cart == 1) {
            // The cart flag controls two entries together, so the cart and order history appear or
            // disappear as a pair.
            MENU_SHOPPING_CART = numMenus++;
            MENU_ORDER = numMenus++;
        }

        // logout
        MENU_LOGOUT = numMenus++;


        // Tells the grid to re-read getCount and redraw its rows with the new numbering.
        mAdapter.notifyDataSetChanged();
    }

    private void _updateUI() {

        // A stored user decides which of the two views is visible; nothing else here is checked.
        if (ApplicationInstance.user != null) {

            mViewLogin.setVisibility(View.GONE);
            mViewMember.setVisibility(View.VISIBLE);

            mLblWelcome.setText(String.format("%s %s", ApplicationInstance.user.name, ApplicationInstance.user.lastname));

            // With no image object on the user, a bundled avatar is decoded and set locally
            // instead of loading a URL through the shared image loader.
            if (ApplicationInstance.user.image != null) {
                mImgMember.setImageUrl(ApplicationInstance.user.image.mediumURL, MyApplication.getInstance().getImageLoader());
            } else {
                Bitmap memberAvatar = BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.member_avatar);
                mImgMember.setLocalImageBitmap(memberAvatar);
            }

        } else {
            mViewLogin.setVisibility(View.VISIBLE);
            mViewMember.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void logoutSuccess() {
        _updateUI();
    }

    /**
     * Opens the coupon screen with extras that ask for the Coupon layout and the user's own
     * coupons. The view argument is ignored, so both the grid (with null) and a layout click can
     * call it.
     */
    public void myCouponAction(View v) {

        Intent i = new Intent(Member01Activity.this, Coupon05Activity.class);
        i.putExtra("layout_name", "Coupon");
        i.putExtra("default_mycoupon", true);
        startActivity(i);

    }

    public void loginAction(View v) {

        // Checks only for empty fields, email first. Unlike the forgot-password flow, the email
        // format is not validated before the request.
        if (TextUtils.isEmpty(mTxtEmail.getText())) {
            simpleAlert("Invalid login information", "Please enter your email address.");
            return;
        }

        if (TextUtils.isEmpty(mTxtPassword.getText())) {
            simpleAlert("Invalid login information", "Please enter your password.");
            return;
        }

        InputHelper.hiddenKeyboard(Member01Activity.this);

        // On success the user is stored globally and RESULT_OK is set for any caller that started
        // this screen for a result, then the view switches to the member layout. error.code is
        // compared with equals, so the callback expects it to be non-null.
        User.login(Member01Activity.this, mTxtEmail.getText().toString(), mTxtPassword.getText().toString(), new User.OnLoginListener() {

            @Override
            public void onEventListener(User user, ServerResponse error) {

                if (error == null) {

                    ApplicationInstance.user = user;
                    setResult(Activity.RESULT_OK);

                    simpleAlert("Success", "Login success!");
                    _updateUI();

                } else {
                    // Returns early so a shop-closed reply shows only errorShopClose and not the
                    // generic error alert too.
                    if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                        errorShopClose(error.detail);
                        return;
                    }

                    simpleAlert(getString(R.string.error), error.detail);
                }

            }
        });

    }

    public void registerAction(View v) {

        Intent i = new Intent(Member01Activity.this, RegisterActivity.class);
        // Started for a result so that onActivityResult can refresh the view after a successful
        // registration.
        startActivityForResult(i, REQUEST_REGISTER);

    }

    public void changePwdAction(View v) {

        Intent i = new Intent(Member01Activity.this, ChangePasswordActivity.class);
        startActivity(i);

    }

    public void editProfileAction(View v) {

        Intent i = new Intent(Member01Activity.this, EditProfileActivity.class);
        startActivityForResult(i, REQUEST_EDIT_PROFILE);

    }

    public void forgotPasswordAction(View v) {

        // The dialog is built in code. The EditText is wrapped in a LinearLayout so its 15/10
        // pixel margins take effect inside the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(Member01Activity.this);
        builder.setTitle(R.string.forgot_password);
        builder.setMessage(getString(R.string.forgot_password_required_email));

        LinearLayout layout = new LinearLayout(Member01Activity.this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 10, 15, 10);

        final EditText input = new EditText(Member01Activity.this);
        input.setHint("yourname@email.com");
        input.setLayoutParams(params);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(input);

        builder.setView(layout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any exception from hiding the keyboard is only printed, so the email is still
                // read and submitted.
                try {
                    InputHelper.hiddenKeyboard(Member01Activity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String email = input.getText().toString();

                // An invalid address shows an alert and sends no request, and the dialog still
                // closes, so the user must reopen it to retry.
                if (!ValidateHelper.isEmailValid(email)) {
                    simpleAlert(getString(R.string.error_invalid_email_address), getString(R.string.error_invalid_email_address_desc));
                } else {

                    User.forgotPassword(Member01Activity.this, email, new User.OnForgotPasswordListener() {

                        @Override
                        public void onEventListener(ServerResponse error) {

                            if (error == null) {
                                simpleAlert(getString(R.string.forgot_password_success), getString(R.string.forgot_password_success_desc));
                            } else {

                                // Same shop-close handling as login: errorShopClose replaces the
                                // generic error alert.
                                if (error.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                                    errorShopClose(error.detail);
                                    return;
                                }

                                simpleAlert(getString(R.string.error), error.detail);
                            }

                        }
                    });

                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the dialog first, then hides the keyboard, again ignoring any exception.
                dialog.cancel();
                try {
                    InputHelper.hiddenKeyboard(Member01Activity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        builder.show();
    }

    /**
     * Grid adapter whose rows are identified only by position. getItem returns null and getItemId
     * returns 0, so click handling depends on the position argument alone.
     */
    public class MenuAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Typeface tfBold;

        public MenuAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The bold typeface is loaded from assets once per adapter and shared by every row,
            // not loaded again for each getView call.
            tfBold = Typeface.createFromAsset(getAssets(), "ThaiSansNeue-Black.ttf");
        }

        @Override
        public int getCount() {
            return numMenus;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // A new row is inflated and its child views cached in a ViewHolder; a recycled
            // convertView reuses the holder from its tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.cell_member_menu, parent, false);
                holder = new ViewHolder();
                holder.lblName = (TextView) row.findViewById(R.id.lblName);
                holder.imgMenu = (ImageView) row.findViewById(R.id.imgMenu);

                holder.lblName.setTypeface(tfBold);

            } else {
                holder = (ViewHolder) row.getTag();
            }

            // Tagging both new and recycled rows keeps the holder attached to every row the grid
            // may pass back as convertView.
            row.setTag(holder);


            // Positions run 0 to numMenus-1 and each is assigned to exactly one entry, so every
            // row matches one branch. A recycled row always has its label and icon overwritten.
            if (position == MENU_COUPON) {
                holder.lblName.setText(R.string.my_coupon);
                holder.imgMenu.setImageResource(R.drawable.my_coupon);
            } else if (position == MENU_SHOPPING_CART) {
                holder.lblName.setText(R.string.shopping_cart);
                holder.imgMenu.setImageResource(R.drawable.shopping_cart);
            } else if (position == MENU_ORDER) {
                holder.lblName.setText(R.string.my_order);
                holder.imgMenu.setImageResource(R.drawable.my_order);
            } else if (position == MENU_LOGOUT) {
                holder.lblName.setText(R.string.logout);
                holder.imgMenu.setImageResource(R.drawable.menu_logout);
            }

            return row;
        }

        /**
         * Holds a row's icon and label so getView skips findViewById on recycled rows.
         */
        public class ViewHolder {

            public ImageView imgMenu;
            public TextView lblName;

        }
    }

}
