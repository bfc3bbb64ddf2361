/*
 * Lets the user confirm a bank-transfer payment for the order passed in the launching Intent. It
 * shows the order summary and collects four inputs: the bank account picked in BankListActivity, a
 * payment date and time from a dialog, the transferred amount, and an optional slip image that is
 * picked or photographed and then cropped square. Every change ends in updateComponentValue, which
 * switches each section between its empty-state button and its filled layout. Only the bank, date
 * string and time string are kept in the saved-state Bundle. confirmPaymentAction validates the
 * form and then starts ConfirmPaymentTask, which posts a multipart form and finishes with
 * RESULT_OK on success.
 */
package com.garronia.module.order;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.helper.MultipartUtility;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.Order;
import com.garronia.model.ServerResponse;
import com.garronia.model.ShoppingBank;
import com.garronia.single_theme.AbstractActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPaymentActivity extends AbstractActivity {

    /*
    Static Constant
     */
    private static final int REQUEST_SELECT_BANK = 1000;
    /**
     * onActivityResult tells results apart only by request code, so these two values and
     * Crop.REQUEST_CROP must all differ.
     */
    private static final int SELECT_PICTURE = 2000;

    /*
    Application Instance
     */
    private Order mOrder;
    /**
     * Points at the cropped image in the cache directory; onDestroy deletes it.
     */
    private File cacheFile;
    /**
     * Set to true as soon as a picture source is accepted, before cropping ends; the upload needs
     * both this flag and a decoded imgAttached.
     */
    private boolean isUploadImage = false;

    /*
    Object Value
     */
    private ShoppingBank mBankSelected;
    /**
     * Non-null only after the date dialog's OK or a successful restore; both display and
     * validation treat null as "no date chosen".
     */
    private Date dateSelected;
    /**
     * dateSelectedString uses the form year-MM-dd with zero-padded month and day, and timeSelected
     * uses HH:mm; both are sent to the server as they are.
     */
    private String dateSelectedString, timeSelected;
    /**
     * Decoded cropped bitmap; when null, the attach section shows its empty state and nothing is
     * uploaded.
     */
    private Bitmap imgAttached = null;
    /**
     * Raw text of the amount field, copied at submit time and sent without parsing.
     */
    private String paymentMoney;

    /*
    View
     */
    private TextView mLblOrderStatus, mLblOrderNumber, mLblOrderTotalPrice, mLblBankBranch, mLblBankAccNo, mLblBankAccName;
    private TextView mLblPaymentDate, mLblPaymentTime;
    private ImageView mImgOrderStatus, mImgAttached;
    private NetworkImageView mImgBankImage;
    private View mLayoutBankAccount, mLayoutPaymentDateTime, mLayoutUnattach, mLayoutAttached;

    private EditText mTxtMoney;
    private Button mBtnSelectBank, mBtnPaymentDateTime;
    /**
     * Grouping pattern with no decimals, so 1234567 is shown as "1,234,567" and any fractional
     * part is rounded away.
     */
    private DecimalFormat formatter;
    /**
     * Built lazily on the first open and reused after that, so the pickers keep their last
     * positions between openings.
     */
    private Dialog dateTimeDialog;

    /*
    Connectivity
     */
    private ConfirmPaymentTask mConfirmPaymentTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before _outletObject, because that method looks up the views with
        // findViewById.
        setContentView(R.layout.activity_order_payment);

        // When the inherited forceStartSplashscreen flag is set, no views are looked up and no
        // order is read.
        if (!forceStartSplashscreen) {
            // Intent.getExtras returns null when the Intent has no extras, so the caller must
            // supply a Parcelable under "order".
            mOrder = getIntent().getExtras().getParcelable("order");

            _outletObject();
            setTitleApplication("Confirm Payment");

            // Runs after _outletObject, because it needs the views and the formatter.
            updateComponentValue();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onRestoreInstanceState runs after onCreate, so the views already exist when
        // updateComponentValue is called below.
        mBankSelected = savedInstanceState.getParcelable("bank_selected");
        dateSelectedString = savedInstanceState.getString("date_selected_string");
        timeSelected = savedInstanceState.getString("time_selected");

        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        try {
            // Rebuilds dateSelected from the two saved strings. If no date was ever chosen, both
            // are null, the text "null null" fails to parse, and the catch block runs.
            dateSelected = formatter.parse(dateSelectedString + " " + timeSelected);

        } catch (ParseException e) {
            // Clears both strings on failure; dateSelected stays null, so the date button is shown
            // again.
            dateSelectedString = "";
            timeSelected = "";
            e.printStackTrace();
        }

        updateComponentValue();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("bank_selected", mBankSelected);
        outState.putString("date_selected_string", dateSelectedString);
        outState.putString("time_selected", timeSelected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) means onPostExecute never runs for this task, so no dialog is shown for an
        // activity that is already destroyed.
        if (mConfirmPaymentTask != null && mConfirmPaymentTask.getStatus() != AsyncTask.Status.FINISHED) {
            mConfirmPaymentTask.cancel(true);
        }

        if (cacheFile != null && cacheFile.exists()) {
            // Removes the cropped image so cache files do not pile up across visits.
            cacheFile.delete();
        }
    }

    /**
     * Redraws every section from the current fields; it only sets views, so calling it after any
     * single change is harmless.
     */
    private void updateComponentValue() {
        updateOrderSummary();
        updatePaymentBankAccount();
        updatePaymentDateTime();
        updatePaymentAttachFile();
    }

    private void updatePaymentAttachFile() {
        if (imgAttached == null) {
            mLayoutAttached.setVisibility(View.GONE);
            mLayoutUnattach.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutAttached.setVisibility(View.VISIBLE);
            mLayoutUnattach.setVisibility(View.GONE);

            mImgAttached.setImageBitmap(imgAttached);
        }
    }

    private void updatePaymentDateTime() {
        if (dateSelected == null) {
            mBtnPaymentDateTime.setVisibility(View.VISIBLE);
            mLayoutPaymentDateTime.setVisibility(View.GONE);
        }
        else {
            mBtnPaymentDateTime.setVisibility(View.GONE);
            mLayoutPaymentDateTime.setVisibility(View.VISIBLE);

            // The date label comes from the Date object, while the time label shows the stored
            // "HH:mm" text.
            mLblPaymentDate.setText(DateFormat.format("MMM dd, yyyy", dateSelected));
            mLblPaymentTime.setText(timeSelected);
        }
    }

    private void updatePaymentBankAccount() {
        if (mBankSelected == null) {
            mLayoutBankAccount.setVisibility(View.GONE);
            mBtnSelectBank.setVisibility(View.VISIBLE);
        }
        else {
            mLayoutBankAccount.setVisibility(View.VISIBLE);
            mBtnSelectBank.setVisibility(View.GONE);

            // Each bank label is built as "<resource label>: <value>".
            mLblBankBranch.setText(String.format("%s: %s", getString(R.string.acc_branch), mBankSelected.branch));
            mLblBankAccNo.setText(String.format("%s: %s", getString(R.string.acc_no_abbr), mBankSelected.number));
            mLblBankAccName.setText(String.format("%s: %s", getString(R.string.acc_name), mBankSelected.name));
            // NetworkImageView fetches the bank logo through the app-wide Volley ImageLoader.
            mImgBankImage.setImageUrl(mBankSelected.imageURL, MyApplication.getInstance().getImageLoader());
        }
    }

    private void updateOrderSummary() {
        if (mOrder != null) {
            // %06d zero-pads the number, so order 42 is shown as "000042" after the label.
            mLblOrderNumber.setText(String.format("%s: %06d", getString(R.string.order_number_abbr), mOrder.orderNumber));
            // The shown total is price plus shipping after the shop currency prefix; for example,
            // 1500 + 50 becomes "1,550".
            mLblOrderTotalPrice.setText(String.format("%s%s", myApplication.shop.currency, formatter.format(mOrder.total_price + mOrder.shipping_cost)));

            // A status that matches no branch leaves the label text, colour and icon as the layout
            // set them. API 23+ reads colours through ContextCompat, and older versions use
            // Resources.getColor.
            if (mOrder.status == Order.ORDER_STATUS_UNPAID) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_unpaid)));
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_orange));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_orange));
                }
                mImgOrderStatus.setImageResource(R.drawable.icon_status_unpaid);
            } else if (mOrder.status == Order.ORDER_STATUS_REVIEW_PAYMENT) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_reviewing)));
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_orange));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_orange));
                }
                mImgOrderStatus.setImageResource(R.drawable.icon_status_review_payment);
            } else if (mOrder.status == Order.ORDER_STATUS_DELETED) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_deleted)));
                mImgOrderStatus.setImageResource(R.drawable.icon_status_deleted);
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_cancelled));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_cancelled));
                }
            } else if (mOrder.status == Order.ORDER_STATUS_EXPIRED) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_expired)));
                // The expired status uses plain black and no colour resource.
                mLblOrderStatus.setTextColor(Color.BLACK);
                mImgOrderStatus.setImageResource(R.drawable.icon_status_expired);
            } else if (mOrder.status == Order.ORDER_STATUS_CANCELLED) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_cancelled)));
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_cancelled));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_cancelled));
                }
                mImgOrderStatus.setImageResource(R.drawable.icon_status_cancelled);
            } else if (mOrder.status == Order.ORDER_STATUS_PREPARE_SHIPPING) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_prepare_shipping)));
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_prepare_shipping));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_prepare_shipping));
                }
                mImgOrderStatus.setImageResource(R.drawable.icon_status_prepare_shipping);
            } else if (mOrder.status == Order.ORDER_STATUS_PAYMENT_REJECT) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_payment_rejected)));
                mImgOrderStatus.setImageResource(R.drawable.icon_status_payment_reject);
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_cancelled));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_cancelled));
                }
            } else if (mOrder.status == Order.ORDER_STATUS_SHIPPED) {
                mLblOrderStatus.setText(String.format("%s: %s", getString(R.string.status), getString(R.string.status_shipped)));
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    mLblOrderStatus.setTextColor(ContextCompat.getColor(this, R.color.order_status_shipped));
                } else {
                    mLblOrderStatus.setTextColor(this.getResources().getColor(R.color.order_status_shipped));
                }
                mImgOrderStatus.setImageResource(R.drawable.icon_status_shipped);
            }
        }
    }

    @Override
    protected void _outletObject() {
        super._outletObject();

        // tfBold is loaded from the Black font file and tfNormal from the Bold file in assets.
        Typeface tfBold = Typeface.createFromAsset(this.getAssets(), "ThaiSansNeue-Black.ttf");
        Typeface tfNormal = Typeface.createFromAsset(this.getAssets(), "ThaiSansNeue-Bold.ttf");

        formatter = new DecimalFormat("#,###,###");

        mTxtMoney = (EditText) findViewById(R.id.txtMoney);
        mImgOrderStatus = (ImageView) findViewById(R.id.imgOrderStatus);
        mLblOrderStatus = (TextView) findViewById(R.id.lblOrderStatus);
        mLblOrderNumber = (TextView) findViewById(R.id.lblOrderNumber);
        mLblOrderTotalPrice = (TextView) findViewById(R.id.lblOrderTotalPrice);

        mLblOrderStatus.setTypeface(tfNormal);
        mLblOrderNumber.setTypeface(tfBold);
        mLblOrderTotalPrice.setTypeface(tfBold);

        mBtnSelectBank = (Button) findViewById(R.id.btnSelectBank);
        mLayoutBankAccount = findViewById(R.id.layoutBankAccount);
        mImgBankImage = (NetworkImageView) findViewById(R.id.imgBankImage);
        mLblBankBranch = (TextView) findViewById(R.id.lblBankBranch);
        mLblBankAccNo = (TextView) findViewById(R.id.lblBankAccNo);
        mLblBankAccName = (TextView) findViewById(R.id.lblBankAccName);

        mBtnPaymentDateTime = (Button) findViewById(R.id.btnPaymentDateTime);
        mLayoutPaymentDateTime = findViewById(R.id.layoutPaymentDateTime);
        mLblPaymentDate = (TextView) findViewById(R.id.lblPaymentDate);
        mLblPaymentTime = (TextView) findViewById(R.id.lblPaymentTime);

        mLayoutUnattach = findViewById(R.id.layoutUnattach);
        mLayoutAttached = findViewById(R.id.layoutAttached);
        mImgAttached = (ImageView) findViewById(R.id.imgAttached);

        ((TextView) findViewById(R.id.lblLabelPaymentInfo)).setBackgroundColor(Color.BLACK);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The bank is replaced only on RESULT_OK; backing out of the list keeps the previous
        // choice.
        if (requestCode == REQUEST_SELECT_BANK) {
            if(resultCode == RESULT_OK) {
                mBankSelected = data.getExtras().getParcelable("bank");
                updateComponentValue();
            }
        }
        else if (requestCode == SELECT_PICTURE) {
            // Without a returned Intent there is no source to crop, so the attach attempt ends
            // here.
            if (data == null) return;
            Uri source = data.getData();
            if (source == null) {
                // A gallery pick puts its URI in getData; when that is missing,
                // saveCapturedPhoto(data) must supply one, and a null result abandons the attach.
                source = saveCapturedPhoto(data);
                if (source == null) {
                    return;
                }
            }
            isUploadImage = true;

            // Crops into a file with a random 10-character name in the cache directory, as a
            // square of at most 500x500. Its result comes back under Crop.REQUEST_CROP.
            Crop.of(source, Uri.fromFile(new File(getCacheDir(), StringHelper.randomString(10)))).withMaxSize(500, 500).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // Keeps a reference to the output file so onDestroy can delete it.
                cacheFile = new File(Crop.getOutput(data).getPath());

                // The decoded bitmap is kept for the upload, while the preview is loaded straight
                // from the output URI.
                imgAttached = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                mImgAttached.setImageURI(Crop.getOutput(data));
                updateComponentValue();
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Crop failures are only reported in a toast; imgAttached keeps its previous
                // value.
                Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // The superclass is called for every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void selectBankAction(View v) {
        Intent i = new Intent(this, BankListActivity.class);
        // Asks BankListActivity for selection mode; the chosen bank returns as the "bank" extra
        // under REQUEST_SELECT_BANK.
        i.putExtra("selectable", true);
        startActivityForResult(i, REQUEST_SELECT_BANK);
    }

    public void selectDateTimeAction(View v) {
        if (dateTimeDialog == null) {
            // The dialog and its listeners are created once; later calls only show it again.
            dateTimeDialog = new Dialog(this);
            dateTimeDialog.setContentView(R.layout.datetime_dialog);
            dateTimeDialog.setTitle("Payment date and time");

            Button btnOK = (Button) dateTimeDialog.findViewById(R.id.btnOK);
            Button btnCancel = (Button) dateTimeDialog.findViewById(R.id.btnCancel);

            btnOK.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    DatePicker datePicker = (DatePicker) dateTimeDialog.findViewById(R.id.datePicker);
                    TimePicker timePicker = (TimePicker) dateTimeDialog.findViewById(R.id.timePicker);

                    // Calendar.getInstance starts at the current moment and only the date fields
                    // are overwritten, so the picked time lives only in timeSelected.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, datePicker.getYear());
                    cal.set(Calendar.MONTH, datePicker.getMonth());
                    cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

                    dateSelected = cal.getTime();
                    // DatePicker months are 0-based, so a month of 0 is written as "01".
                    dateSelectedString = String.format("%d-%02d-%02d", datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth());

                    // API 23+ uses getHour/getMinute and older versions use
                    // getCurrentHour/getCurrentMinute; both return a 0–23 hour, so 9:05 becomes
                    // "09:05".
                    if (android.os.Build.VERSION.SDK_INT >= 23 )
                        timeSelected = String.format("%02d:%02d", timePicker.getHour(), timePicker.getMinute());
                    else
                        timeSelected = String.format("%02d:%02d", timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                    dateTimeDialog.dismiss();
                    // Redraws the form so the date button is replaced by the chosen date and time.
                    updateComponentValue();
                }

            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dateTimeDialog.dismiss();
                }
            });
        }

        dateTimeDialog.show();
    }

    public void attachImageAction(View v) {

        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        // The chooser offers gallery content pickers first and adds the camera capture Intent as
        // an extra initial option.
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String pickTitle = "Select or take a new Picture";

        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);

        chooserIntent.putExtra
                (
                        Intent.EXTRA_INITIAL_INTENTS,
                        new Intent[] { takePhotoIntent }
                );

        // Both a gallery pick and a camera capture return under SELECT_PICTURE.
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    public void confirmPaymentAction(View v) {
        // Checks run in the order amount, bank, date, and only the first failure is reported. Any
        // non-empty text passes as the amount.
        if (TextUtils.isEmpty(mTxtMoney.getText().toString())) {
            simpleAlert("Invalid Form!", "Please enter your transferring money");
        }
        else {
            // The amount is stored before the other checks, so it may be saved even when the
            // submit stops later.
            paymentMoney = mTxtMoney.getText().toString();
            if (mBankSelected == null) {
                simpleAlert("Invalid Form!", "You didn't select the bank account that you transfer to");
            } else if (dateSelected == null) {
                simpleAlert("Invalid Form!", "Please specify the payment date and time");
            } else {

                // An unfinished earlier submission is cancelled, so only the newest task can show
                // a result.
                if (mConfirmPaymentTask != null && mConfirmPaymentTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mConfirmPaymentTask.cancel(true);
                }
                mConfirmPaymentTask = new ConfirmPaymentTask();
                mConfirmPaymentTask.execute();
            }
        }
    }

    /*
    Connectivity Section
     */
    private class ConfirmPaymentTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // The URL takes the form host/confirmPayment/key/session, so ApplicationInstance.user
            // must be set before submitting.
            String url = String.format("%s/confirmPayment/%s/%s",
                    myApplication.API_HOSTNAME_SHOPPING,
                    myApplication.API_KEY,
                    ApplicationInstance.user.session
            );

            try {
                MultipartUtility multipart = new MultipartUtility(url, "UTF-8");

                multipart.addHeaderField("User-Agent", "Garronia");
                // These form field names are what the confirmPayment endpoint receives; renaming
                // any of them changes the request.
                multipart.addFormField("order_id", String.valueOf(mOrder.orderID));
                multipart.addFormField("shopping_bank_id", String.valueOf(mBankSelected.shopping_bank_id));
                multipart.addFormField("payment_date", dateSelectedString);
                multipart.addFormField("payment_time", timeSelected);
                multipart.addFormField("transferring_money", paymentMoney);

                // The image is sent only after a picture source was accepted and a crop decoded
                // successfully.
                if (isUploadImage && imgAttached != null) {
                    File filesDir = getFilesDir();
                    // The bitmap is re-encoded as JPEG at quality 100 into a fixed file in the
                    // files directory, which each submission overwrites.
                    File imageFile = new File(filesDir, "sample.jpg");

                    OutputStream os = new FileOutputStream(imageFile);
                    imgAttached.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();

                    multipart.addFilePart("attachfile", imageFile);

                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                }

                // finish() completes the request and returns the response body as a string.
                String responseString = multipart.finish();

                try {
                    JSONObject responseObj = new JSONObject(responseString);

                    // optInt returns 0 when "status" is missing, so a missing or zero status
                    // counts as a server error and any other value counts as success.
                    if (responseObj.optInt("status") == 0) {
                        // serverError, serverResponse and networkFailed are inherited fields that
                        // the background thread sets and onPostExecute reads on the UI thread.
                        serverError = true;
                        serverResponse = new ServerResponse(responseObj);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    serverError = true;
                    // A body that is not valid JSON is reported with a local message instead of
                    // the server's own.
                    serverResponse = new ServerResponse(getString(R.string.json_parse_error));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // Network errors only set a flag here, because dialogs can only be shown on the UI
                // thread in onPostExecute.
                networkFailed = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // The progress indicator must be hidden here, because a cancelled task never reaches
            // onPostExecute.
            showProgress(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgress(false);
            // Network failure is checked first, then a server error, and success comes last.
            if (networkFailed) {
                simpleAlert(getString(R.string.error), getString(R.string.error_service_unavailable));
            } else if (serverError) {
                // The shop-closed code goes to errorShopClose instead of the generic alert and
                // returns at once.
                if (serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE)) {
                    errorShopClose(serverResponse.detail);
                    return;
                }
                simpleAlert(getString(R.string.error), serverResponse.detail);
            } else {
                // The activity stays open until OK is tapped; then RESULT_OK tells the caller that
                // the payment was submitted.
                new AlertDialog.Builder(OrderPaymentActivity.this)
                        .setTitle(R.string.order_payment_confirmed)
                        .setMessage(R.string.order_payment_confirmed_desc)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .show();
            }
            // Clears the shared flags so the next submission starts from a clean state.
            networkFailed = false;
            serverError = false;
            serverResponse = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress indicator appears
            // before the request starts.
            showProgress(true);
            super.onPreExecute();
        }
    }
}
