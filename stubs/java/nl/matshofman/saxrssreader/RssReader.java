/*
 * Stand-in for the saxrssreader library's RssReader: not served by any registry. Only the member
 * the app calls, written from its callers; it reads RSS 2.0 with SAX into the app's own
 * com.garronia.model.RssFeed / RssItem (the types the callers declare).
 */
package nl.matshofman.saxrssreader;

import com.garronia.model.RssFeed;
import com.garronia.model.RssItem;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class RssReader {

	/** RFC 822 dates, with or without the day name and the seconds. */
	private static final String[] DATE_FORMATS = {
			"EEE, d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm:ss Z",
			"EEE, d MMM yyyy HH:mm Z",
			"d MMM yyyy HH:mm Z"
	};

	/** Fetches and parses the feed: an unreachable URL throws IOException, bad XML SAXException. */
	public static RssFeed read(URL url) throws SAXException, IOException {
		InputStream in = url.openStream();
		try {
			RssHandler handler = new RssHandler();
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
			return handler.feed;
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} finally {
			in.close();
		}
	}

	static Date parseDate(String text) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}

	/** Fills an RssItem from the title, link, description and pubDate children of each <item>. */
	private static class RssHandler extends DefaultHandler {
		final RssFeed feed = new RssFeed();
		private RssItem item;
		private int depth;
		private int itemDepth;
		private final StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			depth++;
			text.setLength(0);
			if (item == null && "item".equals(qName)) {
				item = new RssItem();
				itemDepth = depth;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if (item != null) {
				if (depth == itemDepth) {
					feed.addRssItem(item);
					item = null;
				} else if (depth == itemDepth + 1) {
					String value = text.toString().trim();
					if ("title".equals(qName)) {
						item.setTitle(value);
					} else if ("link".equals(qName)) {
						item.setLink(value);
					} else if ("description".equals(qName)) {
						item.setDescription(value);
					} else if ("pubDate".equals(qName)) {
						item.setPubDate(parseDate(value));
					}
				}
			}
			text.setLength(0);
			depth--;
		}
	}
}
