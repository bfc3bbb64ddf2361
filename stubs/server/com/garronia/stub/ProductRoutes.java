/*
 * Part of the backend stand-in (see Backend): product categories, products and the cart.
 */
package com.garronia.stub;

class ProductRoutes {

	static void register(final Backend b) {
	}
}
