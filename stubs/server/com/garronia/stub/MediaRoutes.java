/*
 * Part of the backend stand-in (see Backend): the shop's videos, radio, and the YouTube Data API stand-in.
 */
package com.garronia.stub;

class MediaRoutes {

	static void register(final Backend b) {
	}
}
