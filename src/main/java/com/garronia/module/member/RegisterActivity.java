/*
 * Collects a new member's details from a form, checks the required fields, the email format and
 * the password confirmation, then sends everything as a multipart POST to the register endpoint
 * from a background task. An optional profile photo is picked or captured through a chooser and
 * cropped square to at most 500 by 500 by the Crop library. The result is decoded into a bitmap
 * field and later re-encoded as JPEG for the upload. The birthday lives in three int fields, with
 * the month 1-based; the date picker callback sets them, and the saved-state bundle carries them
 * across recreation. registerAction fills mUserActive, which MemberRegisterTask reads on its
 * worker thread; the task's inherited outcome flags are read and reset in onPostExecute. On
 * success the returned user is set on ApplicationInstance, handed with the raw response to
 * UserDA.setUserLogin, and the activity finishes with RESULT_OK.
 */
package com.garronia.module.member;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import co.th.nister.libraryproject.InputHelper;
import co.th.nister.libraryproject.StringHelper;
import co.th.nister.libraryproject.ValidateHelper;

import com.garronia.app.R;
import com.garronia.fragment.DatePickerFragment;
import com.garronia.helper.MultipartUtility;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.model.da.UserDA;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AbstractFragmentActivity {

    /**
     * Request code for the picture chooser; onActivityResult separates it from Crop.REQUEST_CROP
     * by value alone, so the two must stay different.
     */
    private static final int SELECT_PICTURE = 1000;
    private ImageView mImgProfile;

    /**
     * Set as soon as a source image is handed to the cropper, before the crop finishes; a photo is
     * uploaded only when this is true and imgProfile is also non-null.
     */
    private boolean isUploadProfile = false;
    /**
     * Decoded crop output; stays null until a crop returns RESULT_OK.
     */
    private Bitmap imgProfile = null;
    /**
     * Birthday parts with a 1-based month (March = 3), unlike DatePicker and Calendar, which count
     * months from 0; all three are 0 until a date is picked.
     */
    private int bYear, bMonth, bDay;
    /**
     * Crop output file in the cache directory, removed in onDestroy.
     */
    private File cacheFile;
    /**
     * Built by registerAction just before the task starts and read by doInBackground on the worker
     * thread.
     */
    private User mUserActive = null;


    private EditText mTxtFirstname, mTxtLastname, mTxtTelephone, mTxtEmail, mTxtPassword, mTxtConfPassword;
    private CheckBox mChkSpecifyBirthday;
    private Button mBtnDOB;
    private RadioGroup mRdoGender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setTitleApplication("Register");

        // forceStartSplashscreen is inherited; when it is true the views are not bound here and
        // the m-prefixed view fields stay null.
        if(!forceStartSplashscreen)
            _outletObject();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so mBtnDOB is already bound when it is relabelled. Example: 2001,
        // 3, 7 becomes "2001-03-07" and is shown as "Mar 07, 2001".
        bYear = savedInstanceState.getInt("year");
        bMonth = savedInstanceState.getInt("month");
        bDay = savedInstanceState.getInt("day");

        // Locale.US keeps the month abbreviation and the digits the same on every device locale.
        SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat outDateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

        try {
            Date dobDate = inDateFormatter.parse(String.format("%04d-%02d-%02d", bYear, bMonth, bDay));
            mBtnDOB.setText(outDateFormatter.format(dobDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", bYear);
        outState.putInt("month", bMonth);
        outState.putInt("day", bDay);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cacheFile != null && cacheFile.exists()) {
            cacheFile.delete();
        }
    }

    @Override
    protected void _outletObject(){
        super._outletObject();
        mImgProfile = (ImageView) findViewById(R.id.imgProfile);
        mTxtFirstname = (EditText) findViewById(R.id.txtName);
        mTxtLastname = (EditText) findViewById(R.id.txtLastname);
        mTxtTelephone = (EditText) findViewById(R.id.txtTelephone);
        mTxtEmail = (EditText) findViewById(R.id.txtEmail);
        mTxtPassword = (EditText) findViewById(R.id.txtPassword);
        mTxtConfPassword = (EditText) findViewById(R.id.txtConfPassword);
        mChkSpecifyBirthday = (CheckBox) findViewById(R.id.chkSpecifyBirthday);
        mBtnDOB = (Button) findViewById(R.id.btnDOB);
        // The date button is hidden until the checkbox is ticked. Unticking only hides it again;
        // bYear, bMonth and bDay keep their values, but registerAction ignores them when the box
        // is clear.
        mBtnDOB.setVisibility(View.GONE);
        mChkSpecifyBirthday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    mBtnDOB.setVisibility(View.VISIBLE);
                else
                    mBtnDOB.setVisibility(View.GONE);
            }
        });
        mRdoGender = (RadioGroup) findViewById(R.id.rdoGender);
    }

    public void registerAction(View v)
    {
        // Each missing field adds its label to fieldError, and each other problem adds to
        // additionError. Entries are joined with ", " only when the list already has one, giving
        // for example "First name, Email". Telephone is not checked.
        InputHelper.hiddenKeyboard(this);

        boolean isRequiredFailed = false;
        boolean isAdditionFailed = false;

        String fieldError = "";
        String additionError = "";

        if(TextUtils.isEmpty(mTxtFirstname.getText().toString())) {
            if(!fieldError.equals(""))
                fieldError += ", ";
            fieldError += getString(R.string.firstname);
        }
        if(TextUtils.isEmpty(mTxtLastname.getText().toString())) {
            if(!fieldError.equals(""))
                fieldError += ", ";
            fieldError += getString(R.string.lastname);
        }
        if(TextUtils.isEmpty(mTxtEmail.getText().toString())) {
            if(!fieldError.equals(""))
                fieldError += ", ";
            fieldError += getString(R.string.email);
        } else if(!ValidateHelper.isEmailValid(mTxtEmail.getText().toString())) {
            isAdditionFailed = true;
            if(!additionError.equals(""))
                additionError += ", ";
            additionError += getString(R.string.error_invalid_email_address);
        }

        if(TextUtils.isEmpty(mTxtPassword.getText().toString())) {
            if(!fieldError.equals(""))
                fieldError += ", ";
            fieldError += getString(R.string.password);
        }
        if(TextUtils.isEmpty(mTxtConfPassword.getText().toString())) {
            if(!fieldError.equals(""))
                fieldError += ", ";
            fieldError += getString(R.string.confirm_password);
        }
        // Runs even when a password field is empty: two empty fields are equal and add nothing,
        // while one empty field yields both a missing-field entry and a mismatch entry.
        if(!mTxtPassword.getText().toString().equals(mTxtConfPassword.getText().toString())) {
            isAdditionFailed = true;
            if(!additionError.equals(""))
                additionError += ", ";
            additionError += getString(R.string.error_password_mismatch_confirm_password);
        }

        if(!fieldError.equals("")) {
            isRequiredFailed = true;
        }

        // Three cases: only missing fields gives the required prefix plus the list; only other
        // problems gives additionError alone; both give the required part, a blank line, the
        // review prefix and the other list.
        String errorMessage = "";
        if(isRequiredFailed) {
            errorMessage += getString(R.string.error_enter_all_required_field);
            errorMessage += fieldError;
        }

        if(isAdditionFailed) {
            if(isRequiredFailed) {
                errorMessage += "\n\n";
                errorMessage += getString(R.string.error_review_some_information_below);
                errorMessage += additionError;
            } else {
                errorMessage = additionError;
            }
        }

        if(isAdditionFailed || isRequiredFailed) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_invalid_register_form)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else {
            mUserActive = new User();
            mUserActive.name = mTxtFirstname.getText().toString();
            mUserActive.lastname = mTxtLastname.getText().toString();
            mUserActive.telephone = mTxtTelephone.getText().toString();
            mUserActive.email = mTxtEmail.getText().toString();
            // The md5 hash from StringHelper is stored in place of the typed text, and it is this
            // value that the task sends.
            mUserActive.password = StringHelper.md5(mTxtPassword.getText().toString());

            // Maps the checked button to 0 for not specified, 1 for male and 2 for female; with no
            // button checked, sex keeps whatever value User starts with.
            if(mRdoGender.getCheckedRadioButtonId() == R.id.rdoGenderNA) {
                mUserActive.sex = 0;
            } else if(mRdoGender.getCheckedRadioButtonId() == R.id.rdoGenderMale) {
                mUserActive.sex = 1;
            } else if(mRdoGender.getCheckedRadioButtonId() == R.id.rdoGenderFemale) {
                mUserActive.sex = 2;
            }

            if(mChkSpecifyBirthday.isChecked()) {
                // Zero-padded yyyy-MM-dd; if the box is ticked but no date was ever picked, the
                // zeros give "0000-00-00".
                mUserActive.dob = String.format("%04d-%02d-%02d", bYear, bMonth, bDay);
            } else {
                mUserActive.dob = "";
            }
            // A fresh task on each submit, because an AsyncTask instance can be executed only
            // once.
            MemberRegisterTask registerTask = new MemberRegisterTask();
            registerTask.execute();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SELECT_PICTURE) {
            if (data == null) {
                return;
            }
            // A gallery pick returns a content Uri in getData; when none is present the result
            // goes to saveCapturedPhoto, and a null return abandons the pick.
            Uri source = data.getData();
            if (source == null) {
                source = saveCapturedPhoto(data);
                if (source == null) {
                    return;
                }
            }
            isUploadProfile = true;
            // The crop writes to a random 10-character file name in the cache directory, and its
            // result comes back here under Crop.REQUEST_CROP.
            Crop.of(source, Uri.fromFile(new File(getCacheDir(), StringHelper.randomString(10)))).withMaxSize(500, 500).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {

                // Decodes the cropped file for the upload and shows the same Uri as the preview; a
                // cancelled crop matches neither branch and leaves the previous image in place.
                cacheFile = new File(Crop.getOutput(data).getPath());
                imgProfile = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                mImgProfile.setImageURI(Crop.getOutput(data));
            } else if (resultCode == Crop.RESULT_ERROR) {
                Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void changeProfileAction(View v)
    {
        final Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

        final Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String pickTitle = "Select or take a new Picture";
        Intent chooserIntent = Intent.createChooser(pickIntent, pickTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    public void cancelAction(View v){
        InputHelper.hiddenKeyboard(this);
        finish();
    }


    /* FOR Birthday PICKER */
    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        // The stored date is used only when all three parts are positive, and its month is turned
        // back to 0-based (bMonth 3 becomes 2). Otherwise today's date from Calendar is passed,
        // whose month is already 0-based.
        if(bYear > 0 && bMonth > 0 && bDay > 0) {
            args.putInt("year", bYear);
            args.putInt("month", bMonth-1);
            args.putInt("day", bDay);
        } else {
            Calendar c = Calendar.getInstance();
            args.putInt("year", c.get(Calendar.YEAR));
            args.putInt("month", c.get(Calendar.MONTH));
            args.putInt("day", c.get(Calendar.DATE));
        }

        newFragment.setArguments(args);
        newFragment.setCallBack(ondate);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Logs bMonth as it was before this selection.
            Log.i("TAG", "SET MONTH: "+bMonth);
            bYear = year;
            // The picker's month is 0-based: March 7, 2001 arrives as monthOfYear 2, is stored as
            // 3, and is shown as "Mar 07, 2001".
            bMonth = monthOfYear+1;
            bDay = dayOfMonth;

            SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outDateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

            try {
                Date date = inDateFormatter.parse(String.format("%04d-%02d-%02d", bYear, bMonth, bDay));
                mBtnDOB.setText(outDateFormatter.format(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    };
    /* End for Birthday */

    private class MemberRegisterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Key and token are path segments: hostname + "/register/" + key + "/" + token.
            String url = String.format("%s/register/%s/%s"
                    , myApplication.API_HOSTNAME, myApplication.API_KEY, myApplication.API_TOKEN);

            try {
                MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
                multipart.addHeaderField("User-Agent", "Garronia");
                multipart.addFormField("name", mUserActive.name);
                multipart.addFormField("lastname", mUserActive.lastname);
                multipart.addFormField("telephone", mUserActive.telephone);
                multipart.addFormField("email", mUserActive.email);
                multipart.addFormField("password", mUserActive.password);
                multipart.addFormField("type", "android");
                multipart.addFormField("device_token", myApplication.GCM_REGISTRATION_ID);

                // The bitmap is written as a JPEG at quality 100 to cache.jpg in the files
                // directory, attached as profile_image, and the file is deleted once addFilePart
                // returns.
                if(isUploadProfile && imgProfile != null) {
                    multipart.addFormField("profile_image_changed", "1");
                    File filesDir = getFilesDir();
                    File imageFile = new File(filesDir, "cache.jpg");
                    OutputStream os = new FileOutputStream(imageFile);
                    imgProfile.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();

                    multipart.addFilePart("profile_image", imageFile);
                    if(imageFile.exists()) {
                        imageFile.delete();
                    }
                } else {
                    multipart.addFormField("profile_image_changed", "0");
                }

                multipart.addFormField("sex", String.valueOf(mUserActive.sex));
                // A null or empty dob is sent as "0000-00-00".
                if(mUserActive.dob == null || mUserActive.dob.equals(""))
                {
                    multipart.addFormField("dob", "0000-00-00");
                } else {
                    multipart.addFormField("dob", mUserActive.dob);
                }

                // A status of 0, including a body with no status key (optInt then returns 0),
                // counts as a server error built from the response. Any other status converts
                // "data" to the active user and passes the whole response string to UserDA with
                // SHOP_ID.
                String responseString = multipart.finish();
                try {
                    JSONObject responseObj = new JSONObject(responseString);
                    if(responseObj.optInt("status") == 0)
                    {
                        serverError = true;
                        serverResponse = new ServerResponse(responseObj);
                    } else {
                        ApplicationInstance.user = User.convertToObject(responseObj.optJSONObject("data"));
                        UserDA.setUserLogin(RegisterActivity.this, responseString, myApplication.SHOP_ID);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    serverError = true;
                    serverResponse = new ServerResponse(RegisterActivity.this.getString(R.string.json_parse_error));
                }

            } catch (IOException ex){
                ex.printStackTrace();
                networkFailed = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            showProgress(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgress(false);
            // networkFailed is tested first, so it wins when both flags are set. A response code
            // equal to SHOP_CLOSE_CODE goes to errorShopClose, and its early return skips the
            // resets at the end of this method.
            if(networkFailed) {
                simpleAlert(getString(R.string.error)
                        , getString(R.string.error_service_unavailable));
            } else if(serverError) {
                if(serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE))
                {
                    errorShopClose(serverResponse.detail);
                    return;
                }
                simpleAlert(getString(R.string.error), serverResponse.detail);
            } else {
                new AlertDialog.Builder(RegisterActivity.this)
                        .setTitle(R.string.register_success)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // RESULT_OK tells the calling activity that registration
                                // completed.
                                setResult(RESULT_OK);
                                finish();
                            }
                        })
                        .show();
            }

            // Clears the inherited outcome fields so the next attempt does not read this one's
            // result.
            networkFailed = false;
            serverError = false;
            serverResponse = null;
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the progress indicator shows before
            // the request starts.
            showProgress(true);
            super.onPreExecute();
        }
    }
}
