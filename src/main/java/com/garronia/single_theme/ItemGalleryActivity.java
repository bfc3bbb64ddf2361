/*
 * Full-screen, swipeable gallery built from the "galleries" list in the intent extras. It opens on
 * the page whose id matches the "gallery" extra and shows a circle page indicator. The touch
 * listener stops parents from taking over the pager's gestures and records where each touch went
 * down and up.
 */
package com.garronia.single_theme;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.garronia.app.R;
import com.garronia.fragment.adapter.GalleryImageFullscreenFragmentAdapter;
import com.garronia.model.GalleryImage;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class ItemGalleryActivity extends AbstractFragmentActivity {

	private List<GalleryImage> mGalleries;
	private GalleryImage mInitialImage;

	ViewPager mPager;
	PageIndicator mIndicator;
	private GalleryImageFullscreenFragmentAdapter mAdapter;

	Point p1 = new Point();
	Point p2 = new Point();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_gallery);

		Bundle data = getIntent().getExtras();
		if (data != null) {
			mGalleries = data.getParcelableArrayList("galleries");
			mInitialImage = data.getParcelable("gallery");
		}

		// Called after setContentView because it looks up the pager and indicator by id.
		_outletObject();
	}

	protected void _outletObject() {
		super._outletObject();

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		mPager.setOnTouchListener(new View.OnTouchListener()
		{
			@Override 
			public boolean onTouch(View v, MotionEvent event)
			{
				// Keeps parent views from intercepting the swipe. Returning false lets the pager
				// still handle the event.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					p1 = new Point((int) event.getX(),(int) event.getY());
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					p2 = new Point((int) event.getX(),(int) event.getY());
				}
				return false;
			} 
		});

		mAdapter = new GalleryImageFullscreenFragmentAdapter(
				getSupportFragmentManager(), this, mGalleries);
		mPager.setAdapter(mAdapter);
		
		// Starts on the first image whose id matches the passed one. Without a match, the pager
		// stays on page 0.
		if(mInitialImage != null) {
			int maxGallery = mGalleries.size();
			for(int i=0; i<maxGallery; i++) {
				if(mGalleries.get(i).id == mInitialImage.id) {
					mPager.setCurrentItem(i);
					break;
				}
			}
		}
		
		// The indicator is attached after the adapter and start page are set, so it shows the
		// right dot count and position.
		mIndicator.setViewPager(mPager);
	}
}
