/*
 * Part of the backend stand-in (see Backend): members, their sessions and coupons.
 */
package com.garronia.stub;

class MemberRoutes {

	static void register(final Backend b) {
		b.route("logout", new Backend.Route() {
			@Override
			public Object handle(Backend.Request r) throws Exception {
				b.shopByKey(r);
				b.memberOfSession(r.args[1]);
				b.endSession(r.args[1]);
				return null;
			}
		});
	}
}
