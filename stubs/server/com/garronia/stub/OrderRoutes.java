/*
 * Part of the backend stand-in (see Backend): shipping addresses, orders and payments.
 */
package com.garronia.stub;

class OrderRoutes {

	static void register(final Backend b) {
	}
}
