/*
 * Shows one zoomable poster image, chosen by an item ID read from the launch parameters. The
 * poster record is fetched from the server first. Its HD image is decoded from the local image
 * cache when an entry exists; otherwise a background task downloads it, writes it to a PNG file
 * and registers that file in the cache under the HD URL. A failed download ends the screen with a
 * message, and a failed poster request shows either the shop-closed state or the server-failed
 * state.
 */
package com.garronia.module.poster;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import co.th.nister.libraryproject.StringHelper;

import com.garronia.app.R;
import com.garronia.model.Poster;
import com.garronia.model.ServerResponse;
import com.garronia.model.da.ImageCacheDA;
import com.garronia.single_theme.AbstractActivity;
import com.garronia.view.TouchImageView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Poster01Activity extends AbstractActivity  {

	/**
	 * Zero means no item was given, because optInt falls back to 0 when the key is missing;
	 * onCreate then skips the fetch.
	 */
	private int			posterID;
	private TouchImageView mImage;	
	private Poster		mPoster;

	/**
	 * Set by download_Image in the background and read by onPostExecute to choose between showing
	 * the bitmap and closing the screen.
	 */
	private boolean loadImageFailed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_poster);
			
		if(!forceStartSplashscreen){
		
			_outletObject();
	
			mImage = (TouchImageView) findViewById(R.id.img);
		
			setTitleApplication(getIntent().getExtras().getString("layout_name"));
			try {
				JSONObject json = new JSONObject(getIntent().getExtras().getString("layout_param"));
				posterID = json.optInt("item");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			if(posterID != 0)
				getPosterByID();
		}
	}
	
	public void refresh(View v){
		getPosterByID();
	}

	private void getPosterByID() {
		Poster.getByID(this, this.posterID, new Poster.OnResponseGetInfoListener() {
			
			@Override
			public void onGetListener(Poster aPoster, ServerResponse pException) {
				if(pException == null)
				{
					normalState();
					mPoster = aPoster;
					
					if(mPoster.image != null) {
						Bitmap bmImg = null;
						// If a cache entry's file no longer decodes, bmImg stays null and a fresh
						// download runs, which then replaces that entry.
						if (ImageCacheDA.existsCache(Poster01Activity.this, mPoster.image.hdURL)) {
							String localPath = ImageCacheDA.getImageLocalPath(Poster01Activity.this, mPoster.image.hdURL);
							bmImg = BitmapFactory.decodeFile(localPath);
							mImage.setImageBitmap(bmImg);
						}
						
						if (bmImg == null)
							new DownloadImagesTask().execute();
					}
				}
				else
				{
					if (pException.code.equals(myApplication.SHOP_CLOSE_CODE)) {
						errorShopClose(pException.detail);
					} else {
						serverFailedState(pException.detail);
					}
				}
			}
		});
	}
	
	public class DownloadImagesTask extends AsyncTask<Void, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Void... params) {
			// mPoster was set by the response callback before this task was started.
			return download_Image(mPoster.image.hdURL);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showProgress(false);
			// A failed download or decode closes the screen instead of leaving an empty image.
			if (loadImageFailed) {
				Toast.makeText(Poster01Activity.this, R.string.error_cannot_load_image, Toast.LENGTH_LONG).show();
				finish();
			} else
				mImage.setImageBitmap(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}
	}

	private Bitmap download_Image(String url) {
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
			// decodeStream returns null for data it cannot decode, which counts as a failure just
			// like an IOException.
			this.loadImageFailed = bm == null;
		} catch (IOException e) {
			this.loadImageFailed = true;
			Log.e("Hub", "Error getting the image from server : " + e.getMessage());
		}
		
		// write to cache
		if (bm != null) {
			FileOutputStream out = null;

			try {
				// Each download gets a new random 10-character file name under themeDir. Any old
				// entry for the same URL is removed before the new path is added, so one URL maps
				// to one cached file.
				String filename = myApplication.themeDir + "/" + StringHelper.randomString(10) + ".png";
				out = new FileOutputStream(filename);
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);
				
				if (ImageCacheDA.existsCache(this, mPoster.image.hdURL))
					ImageCacheDA.deleteCacheImage(this, mPoster.image.hdURL);
				
				ImageCacheDA.addCacheImage(this, mPoster.image.hdURL, filename);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		
		return bm;
	}

}
