package com.garronia.single_theme;

import android.os.Bundle;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;

public class FullScreenImageActivity extends AbstractActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_full_image);
		
		// Skipped when the base class has already sent the user to the splash screen; the intent
		// must carry an "image_url" extra.
		if(!forceStartSplashscreen){
		
			String image_url = getIntent().getExtras().getString("image_url");
			
			// Imageview to show
			NetworkImageView imageView = (NetworkImageView) findViewById(R.id.img);
	 
	        // Image URL - This can point to any image file supported by Android
	 
	        imageView.setImageUrl(image_url, MyApplication.getInstance().getImageLoader());
		}
	}
}
