/*
 * Part of the backend stand-in (see Backend): posters, forms, the info scanner, contact and calling lists, the live stream and store locations.
 */
package com.garronia.stub;

class PlaceRoutes {

	static void register(final Backend b) {
	}
}
