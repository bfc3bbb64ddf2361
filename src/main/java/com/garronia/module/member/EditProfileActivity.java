/*
 * Lets the signed-in user edit their first name, last name, phone, gender, birth date and profile
 * photo, then posts the changes to the server. onCreate binds the views through _outletObject, and
 * updateInfo fills them from ApplicationInstance.user. The birth-date fields bYear/bMonth/bDay are
 * shared by updateInfo, the date picker callback, state save/restore and submitAction. A photo
 * goes through a chooser, then cropping, and is held in imgProfile. submitAction checks the names,
 * builds mUserActive and starts EditProfileTask, whose background step sets the
 * networkFailed/serverError/serverResponse flags that onPostExecute reads and clears.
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
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import co.th.nister.libraryproject.InputHelper;
import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.fragment.DatePickerFragment;
import com.garronia.helper.MultipartUtility;
import com.garronia.instance.ApplicationInstance;
import com.garronia.model.ServerResponse;
import com.garronia.model.User;
import com.garronia.model.da.UserDA;
import com.garronia.single_theme.AbstractFragmentActivity;
import com.garronia.view.CustomNetworkImageView;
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

public class EditProfileActivity extends AbstractFragmentActivity {

    /**
     * Request code for the picture chooser, so onActivityResult can tell its result apart from
     * Crop.REQUEST_CROP.
     */
    private static final int SELECT_PICTURE = 1000;
    /**
     * Set once a picture source is obtained; the upload sends an image only when this is true and
     * imgProfile is also non-null.
     */
    private boolean isUploadProfile = false;
    /**
     * Bitmap decoded from the cropped file; EditProfileTask compresses it to JPEG for the upload.
     */
    private Bitmap imgProfile = null;
    /**
     * Built fresh in submitAction from the form and read by EditProfileTask on its background
     * thread.
     */
    private User mUserActive = null;
    /**
     * Cropped output file in the cache directory, kept so onDestroy can delete it.
     */
    private File cacheFile;

    //View init
    private CustomNetworkImageView mImgProfile;
    private EditText mTxtFirstname;
    private EditText mTxtLastname;
    private EditText mTxtTelephone;
    private CheckBox mChkSpecifyBirthday;
    private RadioGroup mRdoGender;
    private Button mBtnDOB;

    // Birth date; bMonth is 1-based
    private int bYear, bMonth, bDay;


    /**
     * Views are bound and filled only when forceStartSplashscreen is false; otherwise the view
     * fields stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        if(! forceStartSplashscreen) {
            _outletObject();
        }
    }

    /**
     * Restores the birth date saved by onSaveInstanceState and rebuilds the button label, e.g.
     * 2001, 3, 7 gives "2001-03-07" and is shown as "Mar 07, 2001".
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        // The keys must match those written in onSaveInstanceState.
        this.bYear = savedInstanceState.getInt("year");
        this.bMonth = savedInstanceState.getInt("month");
        this.bDay = savedInstanceState.getInt("day");
        SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat outDateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

        try {
            // The numbers are formatted to yyyy-MM-dd and parsed back so the output formatter can
            // print the month name.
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

    /**
     * Removes the cropped image file so cropped photos do not pile up in the cache directory.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();

        if(cacheFile != null){
            if(cacheFile.exists()){
                cacheFile.delete();
            }
        }
    }

    /**
     * Binds the views, wires the birthday checkbox to show or hide the date button, then fills the
     * form.
     */
    @Override
    protected void _outletObject(){
        super._outletObject();
        setTitleApplication("Edit Profile");

        mImgProfile = (CustomNetworkImageView) findViewById(R.id.imgProfile);

        mTxtFirstname = (EditText) findViewById(R.id.txtName);
        mTxtLastname = (EditText) findViewById(R.id.txtLastname);
        mTxtTelephone = (EditText) findViewById(R.id.txtTelephone);

        mChkSpecifyBirthday = (CheckBox) findViewById(R.id.chkSpecifyBirthday);
        mBtnDOB = (Button) findViewById(R.id.btnDOB);
        // The date button stays hidden until the checkbox is checked, either by the user or by
        // updateInfo.
        mBtnDOB.setVisibility(View.GONE);

        mChkSpecifyBirthday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    mBtnDOB.setVisibility(View.VISIBLE);
                } else {
                    mBtnDOB.setVisibility(View.GONE);
                }
            }
        });

        mRdoGender = (RadioGroup) findViewById(R.id.rdoGender);

        // Must run after the checkbox listener is set, so that setChecked(true) here also makes
        // the date button visible.
        updateInfo();
    }

    /**
     * Copies the current user into the form. Sex values 0, 1 and 2 select N/A, male and female;
     * any other value leaves the group unchanged.
     */
    private void updateInfo(){
        mTxtFirstname.setText(ApplicationInstance.user.name);
        mTxtLastname.setText(ApplicationInstance.user.lastname);
        mTxtTelephone.setText(ApplicationInstance.user.telephone);

        switch (ApplicationInstance.user.sex){
            case 0:
                mRdoGender.check(R.id.rdoGenderNA);
                break;
            case 1:
                mRdoGender.check(R.id.rdoGenderMale);
                break;
            case 2:
                mRdoGender.check(R.id.rdoGenderFemale);
                break;
        }

        // A null, empty or "0000-00-00" birth date counts as unset; "0000-00-00" is also what
        // EditProfileTask sends for an empty date.
        if(ApplicationInstance.user.dob != null && ! ApplicationInstance.user.dob.equals("") && ! ApplicationInstance.user.dob.equals("0000-00-00")){
            mChkSpecifyBirthday.setChecked(true);

            //Set Date of Birth
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outDateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

            try {
                Date dobDate = inDateFormatter.parse(ApplicationInstance.user.dob);
                cal.setTime(dobDate);
                bYear = cal.get(Calendar.YEAR);
                // Calendar months are 0-based, so "1990-05-14" gives bYear 1990, bMonth 5, bDay 14
                // and the label "May 14, 1990".
                bMonth = cal.get(Calendar.MONTH) + 1;
                bDay = cal.get(Calendar.DAY_OF_MONTH);

                mBtnDOB.setText(outDateFormatter.format(dobDate));
            } catch (Exception e) {
                // An unparseable date is treated as unset, which also hides the date button.
                mChkSpecifyBirthday.setChecked(false);
            }
        }else{
            mChkSpecifyBirthday.setChecked(false);
        }

        //Profile Image
        if(ApplicationInstance.user.image != null){
            // Uses the server's medium-size image; without an image, the bundled avatar bitmap is
            // shown instead.
            mImgProfile.setImageUrl(ApplicationInstance.user.image.mediumURL, MyApplication.getInstance().getImageLoader());
        }else{
            //Set Default No Image
            Bitmap memberAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.member_avatar);
            mImgProfile.setLocalImageBitmap(memberAvatar);
        }
    }

    /**
     * Checks that first and last name are filled, collects the missing ones into one
     * comma-separated list, and either starts the upload or shows an error dialog.
     */
    public void submitAction(View v){
        InputHelper.hiddenKeyboard(this);
        boolean isRequiredFailed = false;
        boolean isAdditionFailed = false;
        String fieldError = "";
        String additionError = "";

        // Each missing field is appended with a ", " separator when the list is not empty, so two
        // empty names give "firstname, lastname" built from the string resources.
        if(TextUtils.isEmpty(mTxtFirstname.getText().toString())){
            if(! fieldError.equals("")){
                fieldError += ", ";
            }
            fieldError += getString(R.string.firstname);
        }

        if(TextUtils.isEmpty(mTxtLastname.getText().toString())){
            if(! fieldError.equals("")){
                fieldError += ", ";
            }
            fieldError += getString(R.string.lastname);
        }

        if(! fieldError.equals("")){
            isRequiredFailed = true;
        }

        String errorMessage = "";
        if(isRequiredFailed){
            // The message is the required-field prompt followed directly by the list of field
            // names.
            errorMessage += getString(R.string.error_enter_all_required_field);
            errorMessage += fieldError;
        }

        if(isAdditionFailed && isRequiredFailed) {
            errorMessage += "\n\n";
            errorMessage += getString(R.string.error_review_some_information_below);
            errorMessage += additionError;
        }


        if(! isAdditionFailed && ! isRequiredFailed){
            //Process
            mUserActive = new User();
            mUserActive.name = mTxtFirstname.getText().toString();
            mUserActive.lastname = mTxtLastname.getText().toString();
            mUserActive.telephone = mTxtTelephone.getText().toString();

            //Sex
            if(mRdoGender.getCheckedRadioButtonId() == R.id.rdoGenderNA){
                //N/A
                mUserActive.sex = 0;
            }else if(mRdoGender.getCheckedRadioButtonId() == R.id.rdoGenderMale){
                //Male
                mUserActive.sex = 1;
            }else if(mRdoGender.getCheckedRadioButtonId() == R.id.rdoGenderFemale){
                //Female
                mUserActive.sex = 2;
            }

            //Birth Date
            if(mChkSpecifyBirthday.isChecked()) {
                // Pads to the server format, e.g. 1990, 5, 14 gives "1990-05-14"; an unchecked box
                // sends an empty string, which the task turns into "0000-00-00".
                mUserActive.dob = String.format("%04d-%02d-%02d",bYear, bMonth, bDay);
            }else{
                mUserActive.dob = "";
            }

            //Do Publish Task
            EditProfileTask editProfileTask = new EditProfileTask();
            // The form values are already copied into mUserActive, so the background task does not
            // touch the views.
            editProfileTask.execute();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error_invalid_register_form)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }

    /**
     * Handles two stages in turn: the chooser result is passed to the crop screen, and the crop
     * result is decoded and shown. super is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_PICTURE) {
            // When a Picture is taken or selected
            if (data == null) {
                // A null intent means the chooser was cancelled; nothing changes.
                return;
            }
            Uri source = data.getData();
            if (source == null) {
                // When the result carries no URI, saveCapturedPhoto is asked to supply one, and a
                // null result aborts.
                source = saveCapturedPhoto(data);
                if (source == null) {
                    return;
                }
            }
            // Set before cropping finishes, so a cancelled crop leaves this true with imgProfile
            // unchanged; the upload therefore also checks imgProfile.
            isUploadProfile = true;

            //Crop
            Crop.of(source, Uri.fromFile(new File(getCacheDir(), StringHelper.randomString(10))))
                    .withMaxSize(500, 500)
                    .asSquare()
                    .start(this);

        }else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == RESULT_OK) {
                // The crop result holds the output URI; its path is kept in cacheFile so onDestroy
                // can delete it.
                cacheFile = new File(Crop.getOutput(data).getPath());
                imgProfile = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                mImgProfile.setLocalImageBitmap(imgProfile);
            } else if (resultCode == Crop.RESULT_ERROR) {
                // On a crop error the message is shown; a cancelled crop falls through and keeps
                // the previous image.
                Toast.makeText(this, Crop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a chooser offering gallery picking via ACTION_GET_CONTENT, with camera capture added
     * as an extra initial option; the result comes back under SELECT_PICTURE.
     */
    public void changeProfileAction(View v){
        //onChange Profile Image;
        // Create the Intent for Image Gallery.
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Create the Intent for Image Capture.
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Create the Chooser
        String pickTitle = "Select or take a new Picture";
        Intent chooserIntent = Intent.createChooser (pickIntent, pickTitle);

        // Add the option to begin a camera session
        chooserIntent.putExtra (Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});

        startActivityForResult(chooserIntent, SELECT_PICTURE);
    }

    /**
     * Closes without setting a result, so the caller sees no RESULT_OK.
     */
    public void cancelAction(View v){
        InputHelper.hiddenKeyboard(this);
        finish();
    }

    /**
     * Opens the date picker at the stored birth date, turning the 1-based bMonth back into a
     * 0-based month (5 becomes 4), or at today if any part is still zero.
     */
    public void showDatePickerDialog(View v) {
        DatePickerFragment newFragment = new DatePickerFragment();

        Bundle args = new Bundle();

        int year, month, day;
        if(bYear > 0 && bMonth > 0 && bDay > 0) {
            year = bYear;
            month = bMonth-1;
            day = bDay;
        }else{
            Calendar c = Calendar.getInstance();
            year = c.get(Calendar.YEAR);
            month = c.get(Calendar.MONTH);
            day = c.get(Calendar.DAY_OF_MONTH);
        }
        args.putInt("year", year);
        args.putInt("month", month);
        args.putInt("day", day);
        newFragment.setArguments(args);

        // ondate receives the picked date and updates the stored fields.
        newFragment.setCallBack(ondate);

        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Stores the picked date with a 1-based month, e.g. monthOfYear 0 becomes bMonth 1, and
     * refreshes the button label the same way as onRestoreInstanceState.
     */
    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            bYear = year;
            bMonth = monthOfYear+1;
            bDay = dayOfMonth;

            SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            SimpleDateFormat outDateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

            try {
                Date dobDate = inDateFormatter.parse(String.format("%04d-%02d-%02d", bYear, bMonth, bDay));
                mBtnDOB.setText(outDateFormatter.format(dobDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Posts the edited profile as a multipart form. onPreExecute shows progress, doInBackground
     * sends the form and records the outcome in flags, and onPostExecute hides progress and
     * reports.
     */
    private class EditProfileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //Build URL
            String url = String.format("%s/editProfile/%s/%s",
                    myApplication.API_HOSTNAME,
                    myApplication.API_KEY,
                    ApplicationInstance.user.session);

            //Start process
            try {

                // The URL path is host/editProfile/API key/session, so the server identifies the
                // user from the session in the path.
                MultipartUtility multipart = new MultipartUtility(url, "UTF-8");
                multipart.addHeaderField("User-Agent", "Garronia");
                multipart.addFormField("name", mUserActive.name);
                multipart.addFormField("lastname", mUserActive.lastname);
                multipart.addFormField("telephone", mUserActive.telephone);
                multipart.addFormField("type", "android");
                multipart.addFormField("device_token", myApplication.GCM_REGISTRATION_ID);

                // The bitmap is written to cache.jpg at JPEG quality 100 and attached, and the
                // file is deleted right after addFilePart returns, before finish() is called.
                if(isUploadProfile && imgProfile != null){
                    multipart.addFormField("profile_image_changed", "1");
                    File filesDir = getFilesDir();
                    File imageFile = new File(filesDir, "cache.jpg");

                    OutputStream os = new FileOutputStream(imageFile);
                    imgProfile.compress(Bitmap.CompressFormat.JPEG, 100, os);
                    os.flush();
                    os.close();

                    multipart.addFilePart("profile_image", imageFile);

                    if(imageFile.exists()){
                        imageFile.delete();
                    }
                }else{
                    multipart.addFormField("profile_image_changed", "0");
                }

                multipart.addFormField("sex", String.valueOf(mUserActive.sex));
                // An empty date is sent as "0000-00-00", which updateInfo reads back as unset.
                if(mUserActive.dob != null && ! mUserActive.dob.equals("")) {
                    multipart.addFormField("dob", mUserActive.dob);
                }else{
                    multipart.addFormField("dob", "0000-00-00");
                }


                // finish() returns the response body as a string; an IOException here counts as a
                // network failure.
                String responseString = multipart.finish();

                try {
                    JSONObject responseObj = new JSONObject(responseString);

                    // optInt returns 0 for a missing status, so a reply without "status" is
                    // handled as a server error too.
                    if (responseObj.optInt("status") == 0) {
                        serverError = true;
                        serverResponse = new ServerResponse(responseObj);
                    } else {
                        // On success the returned "data" becomes the in-memory user, and the raw
                        // response is saved through UserDA so the stored login matches.
                        ApplicationInstance.user = User.convertToObject(responseObj.optJSONObject("data"));
                        //Set current User active
                        UserDA.setUserLogin(EditProfileActivity.this, responseString, myApplication.SHOP_ID);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A body that is not valid JSON is reported as a server error with a
                    // parse-error message.
                    serverError = true;
                    serverResponse = new ServerResponse(getString(R.string.json_parse_error));
                }


            } catch (IOException ex) {
                ex.printStackTrace();
                // Network failure takes priority over server errors when onPostExecute reports.
                networkFailed = true;
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            // Hides the progress indicator shown in onPreExecute, since onPostExecute does not run
            // after a cancel.
            showProgress(false);
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            showProgress(false);

            if(networkFailed){
                simpleAlert(getString(R.string.error),getString(R.string.error_service_unavailable));
            } else if(serverError){
                // A shop-closed code goes to errorShopClose and returns at once, so the flag reset
                // at the end does not run on that path.
                if(serverResponse.code.equals(myApplication.SHOP_CLOSE_CODE)){
                    errorShopClose(serverResponse.detail);
                    return;
                }
                simpleAlert(getString(R.string.error), serverResponse.detail);
            }else {
                //SUCCESS
                new AlertDialog.Builder(EditProfileActivity.this)
                        .setTitle(R.string.profile_was_updated)
                        .setMessage(getString(R.string.profile_was_updated_desc))
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // RESULT_OK tells the calling screen the profile changed, and it
                                // is set only after the user dismisses the dialog.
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
            showProgress(true);
            super.onPreExecute();
        }
    }

}
