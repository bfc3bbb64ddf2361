/*
 * Shows one gallery image full screen on a black background and loads its hdURL through the
 * application's shared Volley ImageLoader. If the current shop allows it, a long press saves the
 * loaded picture as a PNG on external storage. The GalleryImage arrives through newInstance and is
 * carried through recreation under KEY_GALLERY by onSaveInstanceState and onCreate, so
 * onCreateView can dereference it. SaveImageLauncher does the file write on a worker thread and
 * posts each dialog change back to the UI thread.
 */
package com.garronia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import co.th.nister.libraryproject.StringHelper;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.GalleryImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class GalleryImageFullscreenItemFragment extends AbstractFragment {

	private static final String KEY_GALLERY = "GalleryImageFullscreenItemFragment:gallery";
	
	/**
	 * Set by newInstance directly rather than through fragment arguments, so after the system
	 * recreates the fragment this stays null until onCreate restores it from the saved bundle.
	 */
	public GalleryImage gallery;
	private ViewGroup mLayout;

	public static GalleryImageFullscreenItemFragment newInstance(GalleryImage gallery) {
		
		GalleryImageFullscreenItemFragment fragment = new GalleryImageFullscreenItemFragment();
        
		fragment.gallery = gallery;
        
		return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The bundle is null on first creation, when the field already holds the value given to
        // newInstance.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(KEY_GALLERY)) {
                gallery = savedInstanceState.getParcelable(KEY_GALLERY);
            }

        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_gallery_item, container, false);

		RelativeLayout layoutGallery = (RelativeLayout) mLayout.findViewById(R.id.layoutGallery);
		layoutGallery.setBackgroundColor(Color.BLACK);
		
		ProgressBar progressBar = (ProgressBar) mLayout.findViewById(R.id.progressBar);
		
		final MyApplication myAppplication = (MyApplication) getActivity().getApplication();
		
		// Consume taps so they do not fall through to views beneath
		layoutGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		final NetworkImageView imgGallery = (NetworkImageView) mLayout.findViewById(R.id.imgGallery);
		progressBar.setVisibility(View.GONE);

		imgGallery.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgGallery.setBackgroundColor(Color.BLACK);
		
		ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
		
		// The load is asynchronous, so until the response arrives the view's drawable is not the
		// loaded bitmap; the save handler checks for this before saving.
		imgGallery.setImageUrl(gallery.image.hdURL, imageLoader);
		
		// Saving is offered only when a shop is set and can_save_image equals exactly 1; any other
		// value registers no long-press handler.
		if(myAppplication.shop != null){
			if(myAppplication.shop.can_save_image == 1){
				layoutGallery.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						
						new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.save_photo))
						.setMessage(getString(R.string.save_photo_ask))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing is saved until the image has loaded into a BitmapDrawable
								// with a usable bitmap.
								if (!(imgGallery.getDrawable() instanceof BitmapDrawable)) {
									return;
								}
								Bitmap bitmap = ((BitmapDrawable)imgGallery.getDrawable()).getBitmap();
								if (bitmap == null) {
									return;
								}
								SaveImageLauncher launcher = new SaveImageLauncher(bitmap);
								launcher.start();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						})
						.show();
						// Returning true consumes the long press, so the empty click handler does
						// not also run when the finger lifts.
						return true;
					}
				});
			}
		}
		
		return mLayout;
    }
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putParcelable(KEY_GALLERY, gallery);
        
	}
	
	private class SaveImageLauncher extends Thread {
		
		private Bitmap mImageBitmap;
		private ProgressDialog mProgressDialog;
		/**
		 * Captured on the UI thread at construction because getActivity() may return null by the
		 * time the worker runs; it serves runOnUiThread, the Application lookup and the
		 * broadcasts.
		 */
		private final Activity mActivity;
		
		public SaveImageLauncher(Bitmap imageBitmap){
			
			mImageBitmap = imageBitmap;
			mActivity = getActivity();
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setTitle(R.string.saving);
			mProgressDialog.setMessage(getString(R.string.wait_a_sec));
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog.dismiss();
					mProgressDialog.cancel();
				}
			});
		}
		
		@Override
		public void run() {
			
			// The dismiss posted later goes onto the same UI queue, so show runs before it.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (getActivity() == null) return;
					mProgressDialog.show();
				}
			});
			
			MyApplication myApplication = (MyApplication) mActivity.getApplication();
			
			File rootsd = Environment.getExternalStorageDirectory();
	        // This folder is not created here, so if it is missing FileOutputStream throws
	        // FileNotFoundException and the failure dialog is shown.
	        File appFolder = new File(rootsd.getAbsolutePath() + File.separator + myApplication.EXTERNAL_STORAGE_FOLDER);
	        File fileToSaveImage = new File (appFolder, StringHelper.randomString(10) + ".png");
	        boolean success = false;
			try {
				FileOutputStream outStream = new FileOutputStream(fileToSaveImage);
				// PNG is lossless, so the quality value 70 has no effect on the output.
				mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
				outStream.flush();
				outStream.close();
				// This is set only after the stream closes without an exception, so the media
				// broadcast and the success dialog follow only a finished write.
				success = true;
				// From API 19 only the new file goes to the media scanner; older releases rescan
				// the whole folder through ACTION_MEDIA_MOUNTED, which apps cannot broadcast from
				// API 19 on.
				if(Build.VERSION.SDK_INT>=19) {
					Intent mediaScanIntent = new Intent (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					Uri contentUri = Uri.parse("file://" + fileToSaveImage);
					mediaScanIntent.setData(contentUri);
					mActivity.sendBroadcast(mediaScanIntent);
				} else {
					mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + appFolder)));
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Both outcomes dismiss the progress dialog and show a one-button result dialog,
			// unless the fragment has been detached meanwhile.
			if(success){
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (getActivity() == null) return;
						mProgressDialog.dismiss();
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.photo_was_saved)
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				});
			} else {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if (getActivity() == null) return;
						mProgressDialog.dismiss();
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.photo_cannot_saved)
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				});
			}
		}
	}
}
