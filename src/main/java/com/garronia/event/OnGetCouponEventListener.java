/*
 * Declares one callback method that receives a Coupon from whoever invokes it.
 */
package com.garronia.event;

import com.garronia.model.Coupon;

public interface OnGetCouponEventListener {
	public void onGetCoupon(Coupon coupon);
}
