/*
 * Declares one callback method that receives a MemberCoupon from whoever invokes it.
 */
package com.garronia.event;

import com.garronia.model.MemberCoupon;

public interface OnUseCouponEventListener {	
	public void onUseCoupon(MemberCoupon memberCoupon);
}
