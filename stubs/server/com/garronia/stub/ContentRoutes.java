/*
 * Part of the backend stand-in (see Backend): news and information.
 */
package com.garronia.stub;

class ContentRoutes {

	static void register(final Backend b) {
	}
}
