/*
 * Shows one image of a gallery inside a list and opens ItemGalleryActivity with the whole list
 * when it is tapped. If the current shop permits it, a long press saves the loaded picture as a
 * PNG under the app's external storage folder. Both the image and its list are set by newInstance
 * and survive recreation only through onSaveInstanceState and onCreate. Saving runs on a
 * SaveImageLauncher worker thread, which posts progress and result dialogs to the UI thread.
 */
package com.garronia.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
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
import com.garronia.single_theme.ItemGalleryActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryImageItemFragment extends AbstractFragment {

	private static final String KEY_GALLERIES = "GalleryImageItemFragment:galleries";
	private static final String KEY_GALLERY = "GalleryImageItemFragment:gallery";
	
	public GalleryImage gallery;
	/**
	 * Must be an ArrayList of Parcelable items, or null, because both the tap handler and
	 * onSaveInstanceState cast it to ArrayList.
	 */
	public List<GalleryImage> galleries;
	private ViewGroup mLayout;

	public static GalleryImageItemFragment newInstance(List<GalleryImage> galleries, GalleryImage gallery) {
		
		GalleryImageItemFragment fragment = new GalleryImageItemFragment();
        
		fragment.gallery = gallery;
		fragment.galleries = galleries;
        
		return fragment;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each key is restored separately, so a bundle holding only one of them leaves the other
        // field as newInstance set it.
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(KEY_GALLERY)) {
                gallery = savedInstanceState.getParcelable(KEY_GALLERY);
            }
            
            if(savedInstanceState.containsKey(KEY_GALLERIES)){
            	galleries = savedInstanceState.getParcelableArrayList(KEY_GALLERIES);
            }

        }
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mLayout = (ViewGroup) inflater.inflate(R.layout.fragment_gallery_item, container, false);

		RelativeLayout layoutGallery = (RelativeLayout) mLayout.findViewById(R.id.layoutGallery);
		ProgressBar progressBar = (ProgressBar) mLayout.findViewById(R.id.progressBar);
		
		final MyApplication myAppplication = (MyApplication) getActivity().getApplication();
		
		layoutGallery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(v.getContext(), ItemGalleryActivity.class);
				// The activity receives the full list under "galleries" and the tapped image under
				// "gallery"; both must be Parcelable to fit in the Intent.
				intent.putParcelableArrayListExtra("galleries", (ArrayList<? extends Parcelable>) galleries);
				intent.putExtra("gallery", gallery);
				startActivity(intent);
				
			}
		});
		
		final NetworkImageView imgGallery = (NetworkImageView) mLayout.findViewById(R.id.imgGallery);
		progressBar.setVisibility(View.GONE);

		imgGallery.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		ImageLoader imageLoader = MyApplication.getInstance().getImageLoader();
		
		// NetworkImageView fetches asynchronously, so the save handler below may find a drawable
		// that is not yet the downloaded bitmap and then saves nothing.
		imgGallery.setImageUrl(gallery.image.hdURL, imageLoader);
		
		if(myAppplication.shop != null){
			// Only the value 1 enables saving; with no shop or any other value, long presses get
			// no handler.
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
						// Consuming the long press stops the tap handler from also launching
						// ItemGalleryActivity.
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
        // Without this, a recreated fragment would have a null list and pass null to
        // ItemGalleryActivity on the next tap.
        outState.putParcelableArrayList(KEY_GALLERIES, (ArrayList<? extends Parcelable>) galleries);
        
	}
	
	private class SaveImageLauncher extends Thread {
		
		private Bitmap mImageBitmap;
		private ProgressDialog mProgressDialog;
		private Activity mActivity;
		
		public SaveImageLauncher(Bitmap imageBitmap){
			
			mImageBitmap = imageBitmap;
			// Kept because the worker thread cannot rely on getActivity(), which returns null once
			// the fragment detaches.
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
			
			// Both the show and the later dismiss are queued from this thread in order, so the
			// dialog is shown before it is dismissed.
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (getActivity() == null) return;
					mProgressDialog.show();
				}
			});
			
			MyApplication myApplication = (MyApplication) mActivity.getApplication();
			
			File rootsd = Environment.getExternalStorageDirectory();
	        // A missing or unwritable folder makes FileOutputStream throw FileNotFoundException,
	        // which leaves success false.
	        File appFolder = new File(rootsd.getAbsolutePath() + File.separator + myApplication.EXTERNAL_STORAGE_FOLDER);
	        // The file name is ten characters from StringHelper.randomString followed by .png.
	        File fileToSaveImage = new File (appFolder, StringHelper.randomString(10) + ".png");
	        boolean success = false;
			try {
				FileOutputStream outStream = new FileOutputStream(fileToSaveImage);
				// The PNG format ignores the quality argument, so 70 changes nothing.
				mImageBitmap.compress(Bitmap.CompressFormat.PNG, 70, outStream);
				outStream.flush();
				outStream.close();
				// It becomes true only once the bitmap is fully written and the stream closed; any
				// IOException before this keeps it false.
				success = true;
				
				// Newer releases get a single-file scan; before API 19 the folder is rescanned by
				// broadcasting ACTION_MEDIA_MOUNTED, which apps may not send from API 19 on.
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
			
			// Each branch checks getActivity() first, so a detached fragment shows no result
			// dialog.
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
