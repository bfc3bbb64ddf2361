/*
 * A popup card that shows the result of a coupon: name, detail, image, expiry date and a
 * one-time-use mark. The layout is inflated and its child views bound once in the constructor.
 * `setCoupon` fills them from a `Coupon`, and taps on the close image or the detail button go to
 * an optional listener.
 */
package com.garronia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.garronia.app.R;
import com.garronia.application.MyApplication;
import com.garronia.model.Coupon;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CouponResultView extends LinearLayout {
	private View customView;
	/**
	 * May be null; clicks are then ignored.
	 */
	private OnCouponResultListener mListener;
	
	private NetworkImageView  imgItem;
	private TextView lblName;
	private TextView lblDetail;
	private TextView lblExpired;
	private ImageView imgOneTimeStatus;	
	
	/**
	 * Callbacks for the close image and the view-detail button, in that order.
	 */
	public interface OnCouponResultListener {
		public void OnClose ();
		public void OnViewMyCoupon ();
	}
	
	public CouponResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// load view from XML layout
		customView = inflater.inflate(R.layout.view_coupon_result, this);
		// The click-listener fields are set by field initializers, which run before this
		// constructor body, so they are already set when `_outletObject` binds them.
		_outletObject();
	}
	
	//********************************************************************
	private void _outletObject() {
		ImageView imgClose = (ImageView) customView.findViewById(R.id.imgClose);
		Button btnViewDetail = (Button) customView.findViewById(R.id.btnViewDetail);
		imgItem = (NetworkImageView) customView.findViewById(R.id.img);
		lblName = (TextView) customView.findViewById(R.id.lblName);
		lblDetail = (TextView) customView.findViewById(R.id.lblDetail);
		lblExpired = (TextView) customView.findViewById(R.id.lblExpired);
		imgOneTimeStatus = (ImageView) customView.findViewById(R.id.imgOneTimeStatus);
		
		imgClose.setOnClickListener(closeListener);
		btnViewDetail.setOnClickListener(viewDetailListener);
	}
	
	//********************************************************************
	public void setCoupon(Coupon newCoupon) {
		lblName.setText(newCoupon.name);
		lblDetail.setText(newCoupon.detail);
		// Only a value of exactly 1 fits the whole image; any other value crops it to fill the
		// view.
		if (newCoupon.fit_image == 1) {
			imgItem.setScaleType(ImageView.ScaleType.FIT_CENTER);
		} else {
			imgItem.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		// Expiry comes as `yyyy-MM-dd` and is shown as `dd MMM yyyy`, with the month abbreviated
		// in the device's default locale.
		SimpleDateFormat inDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		SimpleDateFormat outDateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
		Date d;
		try {
			d = inDateFormatter.parse(newCoupon.date_use_expire);
			lblExpired.setText(outDateFormatter.format(d));
		} catch (ParseException e) {
			// A value that does not match the input pattern is shown unchanged.
			lblExpired.setText(newCoupon.date_use_expire);
			e.printStackTrace();
		}
				
		// With no image, a local placeholder drawable is shown instead of a network load.
		if (newCoupon.image != null)
			imgItem.setImageUrl(newCoupon.image.hdURL, MyApplication.getInstance().getImageLoader());
		else
			imgItem.setImageResource(R.drawable.noimage_3column);
		
		// Only 1 shows the check mark; any other value shows the cross.
		if (newCoupon.oneTimeUse == 1) {
			imgOneTimeStatus.setImageResource(R.drawable.check);
		} else {
			imgOneTimeStatus.setImageResource(R.drawable.cross);
		}
	}
	
	//********************************************************************
	public void setOnCouponResultListener(OnCouponResultListener listener) {
		this.mListener = listener;
	}
	
	//********************************************************************
	// Action Listener
	//********************************************************************
	private OnClickListener closeListener = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (mListener != null)
				mListener.OnClose();
		}
	};
	
	//********************************************************************
	private OnClickListener viewDetailListener  = new OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			if (mListener != null)
				mListener.OnViewMyCoupon();
		}
	};
	
	
}
