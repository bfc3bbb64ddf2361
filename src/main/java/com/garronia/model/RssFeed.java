package com.garronia.model;

import java.util.ArrayList;

/**
 * The items of one RSS feed, in document order, as filled by RssReader.
 */
public class RssFeed {
	
	private ArrayList<RssItem> rssItems = new ArrayList<RssItem>();
	
	/**
	 * Returns the feed's own list, not a copy, so changes to it change the feed.
	 */
	public ArrayList<RssItem> getRssItems() {
		return rssItems;
	}
	
	public void addRssItem(RssItem item) {
		rssItems.add(item);
	}
	
}
