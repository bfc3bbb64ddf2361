/*
 * Part of the backend stand-in (see Backend): the Facebook, Twitter and Instagram stand-ins and the RSS feeds.
 */
package com.garronia.stub;

class SocialRoutes {

	static void register(final Backend b) {
	}
}
