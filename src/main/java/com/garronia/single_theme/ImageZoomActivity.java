/*
 * Full-screen, zoomable viewer for one image named by the "image_url" extra. An AsyncTask
 * downloads and decodes it off the UI thread, showing the base progress dialog. On failure it
 * shows a toast and closes the screen. The save button, hidden when the shop disallows saving,
 * asks for confirmation. A worker thread then writes the shown bitmap as a PNG to the app's
 * external storage folder and asks the media scanner to index it. loadImageFailed is written by
 * the download and read in onPostExecute.
 */
package com.garronia.single_theme;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.application.MyApplication;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloaded images appear in an ImageViewTouch, which provides pinch zoom.
 */
public class ImageZoomActivity extends AbstractActivity {
	
	private String imageURL;
	private ImageViewTouch mImageView;
	/**
	 * Set on the download thread and read on the UI thread in onPostExecute, after the AsyncTask
	 * hands over the result.
	 */
	private boolean loadImageFailed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(!forceStartSplashscreen){
			imageURL = getIntent().getExtras().getString("image_url");
			// The no-title feature must be requested before setContentView, or the window rejects
			// it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.activity_image_fullscreen);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mImageView = (ImageViewTouch) findViewById(R.id.imageView);
			
			// A can_save_image value of 0 hides the save button. INVISIBLE keeps the layout
			// unchanged.
			if(myApplication.shop.can_save_image == 0){
				findViewById(R.id.imgSavePhoto).setVisibility(View.INVISIBLE);
			}
			
			// The URL is stored as the view's tag and read back from it to start the download.
			mImageView.setTag(imageURL);
			new DownloadImagesTask().execute(mImageView.getTag().toString());
		}
	}
	
	public void savePhotoAction(View v){
		new AlertDialog.Builder(this)
		.setTitle(R.string.save_photo)
		.setMessage(getString(R.string.save_photo_ask))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	        	// Nothing is saved until the download has put a BitmapDrawable in the view.
	        	if (!(mImageView.getDrawable() instanceof BitmapDrawable)) {
	        		return;
	        	}
	        	Bitmap bitmap = ((BitmapDrawable)mImageView.getDrawable()).getBitmap();
	        	// Compressing and writing the file happen on a separate thread, so the dialog
	        	// click returns at once.
	        	SaveImageLauncher launcher = new SaveImageLauncher(bitmap);
	        	launcher.start();
	        }
	     })
	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) { 
	            
	        }
	     })
	     .show();
	}
	
	/**
	 * Runs on the background thread; returns null when the download or decoding fails, in
	 * which case loadImageFailed is set to true.
	 */
	private Bitmap download_Image(String url) {

	    Bitmap bm = null;

	    try {
	        URL aURL = new URL(url);
	        // Uses the default URLConnection for whatever scheme the URL has, and reads the whole
	        // stream into one decoded bitmap.
	        URLConnection conn = aURL.openConnection();
	        conn.connect();  
	        InputStream is = conn.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        bm = BitmapFactory.decodeStream(bis);
	        bis.close();
	        is.close();
	        
	        // decodeStream gives null for data it cannot decode, which counts as a failure just
	        // like an I/O error.
	        loadImageFailed = bm == null;
	    } catch (IOException e) {
	        loadImageFailed = true;
	     // Error

			Log.e("Hub", "Error getting the image from server : " + e.getMessage());

	    }
	    return bm;       
	}
	
	public void closeAction(View v) {
		finish();
	}
	
	/**
	 * The progress dialog is built in the constructor, which runs on the UI thread from the dialog
	 * click. run() then shows and dismisses it through runOnUiThread.
	 */
	private class SaveImageLauncher extends Thread {
	    
		private Bitmap mImageBitmap;
		private ProgressDialog mProgressDialog;
	    
	    public SaveImageLauncher(Bitmap imageBitmap) {
			mImageBitmap = imageBitmap;
			mProgressDialog = new ProgressDialog(ImageZoomActivity.this);
			mProgressDialog.setTitle(R.string.saving);
			mProgressDialog.setMessage(getString(R.string.wait_a_sec));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling only closes the dialog. The save thread keeps running.
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
				}
			});
		}
	    
		@Override
		public void run() {
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.show();
				}
			});
			
			MyApplication myApplication = (MyApplication) getApplication();
			// The target folder is EXTERNAL_STORAGE_FOLDER under external storage. It is not
			// created here, so if it is missing, FileOutputStream throws and the failure dialog
			// shows.
			File rootsd = Environment.getExternalStorageDirectory();
			File appFolder = new File(rootsd.getAbsolutePath() + File.separator
					+ myApplication.EXTERNAL_STORAGE_FOLDER);

			// A random 10-character name plus .png, so each save creates a new file.
			String photoName = StringHelper.randomString(10);

			File fileToSaveImage = new File(appFolder, photoName + ".png");

			FileOutputStream outStream;
			boolean success = false;

			try {
				outStream = new FileOutputStream(fileToSaveImage);
				// PNG is lossless, so the quality value 70 has no effect on the output.
				mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
				outStream.flush();
				outStream.close();

				// Success is set as soon as the file is closed, before the media broadcast.
				success = true;
				
				// From API 19 on, only system apps may broadcast MEDIA_MOUNTED, so newer devices
				// scan the saved file instead.
				if (Build.VERSION.SDK_INT >= 19) {
					Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.parse("file://" + fileToSaveImage);
					mediaScanIntent.setData(contentUri);
					sendBroadcast(mediaScanIntent);
				} else {
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_MOUNTED,
							Uri.parse("file://"
									+ appFolder)));
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Both outcomes close the progress dialog and report the result in a dialog on the UI
			// thread.
			if (success) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mProgressDialog.dismiss();
						new AlertDialog.Builder(ImageZoomActivity.this)
								.setTitle(R.string.photo_was_saved)
								.setPositiveButton(R.string.ok, null).show();
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mProgressDialog.dismiss();
						new AlertDialog.Builder(ImageZoomActivity.this)
								.setTitle(R.string.photo_cannot_saved)
								.setPositiveButton(R.string.ok, null).show();
					}
				});
			}
		}
	}
	
	/**
	 * The download runs in doInBackground, and the result is shown in onPostExecute on the UI
	 * thread.
	 */
	public class DownloadImagesTask extends AsyncTask<String, Void,Bitmap> {

			// Do the long-running work in here
	        protected Bitmap doInBackground(String... urls) {
	            return download_Image(urls[0]);
	        }

	        // Called on the UI thread once the download has finished
	        @Override
	        protected void onPostExecute(Bitmap result) {
	        	
	        	// The base class's loading dialog, shown in onPreExecute, is hidden whatever the
	        	// outcome.
	        	showProgress(false);
	        	
	        	if(loadImageFailed){
	        		Toast.makeText(ImageZoomActivity.this, R.string.error_cannot_load_image , Toast.LENGTH_LONG).show();
	        		// A failed download shows a toast and closes the viewer, so there is never an
	        		// empty zoom screen.
	        		finish();
	        	} else {
	        		// for hight quality image; a BitmapDrawable, as savePhotoAction reads it back
	        		mImageView.setImageDrawable(new BitmapDrawable(getResources(), result));
	        	}
	        }
	        
	        @Override
	        protected void onPreExecute() {
	        	super.onPreExecute();
	        	
	        	showProgress(true);
	        }
	}
}
