/*
 * Turns RSS 2.0 XML, delivered through SAX callbacks, into Article objects appended to
 * articleList. startElement keeps a stack of the open RSS elements. When a title, link or
 * description opens directly under an item, or a title opens directly under a channel, it starts
 * buffering text, and characters fills that buffer. endElement stores the trimmed text in the
 * current Article or as the channel title. On a closing item it tags the article with the channel
 * title and appends it. startDocument resets only the per-document state.
 */
package it.solbetra.solbetra.rssreader.reader;

import it.solbetra.solbetra.rssreader.util.Article;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for RSS 2.0 feeds. Each parsed document appends its items to articleList, as
 * Articles whose source is the title of their channel, and adds one to articlesAdded for each.
 * Neither is reset between documents: the caller clears them when it wants a fresh list.
 * Elements of other namespaces (e.g. atom:link, dc:creator) are skipped, but the text inside
 * them still counts toward the enclosing field.
 */
public class RssHandler extends DefaultHandler {
	public final List<Article> articleList = new ArrayList<Article>();
	public int articlesAdded = 0;

	/** Names of the open RSS elements, innermost last; other elements are not added. */
	private final List<String> openElements = new ArrayList<String>();
	private String channelTitle;
	/** Index in articleList of the current channel's first article. */
	private int channelStart;
	private Article article;
	/** The field being read (title, link or description), or null. */
	private String field;
	private final StringBuilder text = new StringBuilder();

	@Override
	public void startDocument() {
		openElements.clear();
		channelTitle = null;
		// Articles left from earlier documents lie before this index, so a channel title found
		// later never overwrites their source.
		channelStart = articleList.size();
		article = null;
		field = null;
		text.setLength(0);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String name = rssName(uri, localName, qName);
		// Foreign elements return before the push, and endElement drops them the same way, so the
		// stack stays balanced. Text inside them still reaches an open field.
		if (name == null) {
			return;
		}
		// Read before the push, so it names the element that encloses this one.
		String parent = innermost();
		openElements.add(name);
		// Nested RSS elements inside an open field are pushed so their end tags pop correctly, but
		// they start nothing. For example, a title inside a description neither clears the buffer
		// nor opens a new field.
		if (field != null) {
			return;
		}
		if (name.equals("channel")) {
			channelTitle = null;
			channelStart = articleList.size();
		} else if (name.equals("item")) {
			article = new Article();
		} else if ("item".equals(parent) && article != null
				&& (name.equals("title") || name.equals("link") || name.equals("description"))) {
			startField(name);
		} else if ("channel".equals(parent) && name.equals("title")) {
			startField(name);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (field != null) {
			text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = rssName(uri, localName, qName);
		if (name == null || openElements.isEmpty()) {
			return;
		}
		openElements.remove(openElements.size() - 1);
		String parent = innermost();
		if (field != null) {
			// Only the end tag that matches the open field closes it. For example, in
			// description>b>x, closing b gives name b, not description, so the method returns and
			// the field stays open.
			if (!name.equals(field) || !("item".equals(parent) || "channel".equals(parent))) {
				return;
			}
			String value = text.toString().trim();
			field = null;
			if (article != null && "item".equals(parent)) {
				if (name.equals("title")) {
					article.setTitle(value);
				} else if (name.equals("link")) {
					article.setLink(value);
				} else {
					article.setDescription(value);
				}
			} else {
				setChannelTitle(value);
			}
		} else if (name.equals("item") && article != null) {
			article.setSource(channelTitle);
			articleList.add(article);
			articlesAdded++;
			article = null;
		}
	}

	/** The innermost open RSS element, or null. */
	private String innermost() {
		return openElements.isEmpty() ? null : openElements.get(openElements.size() - 1);
	}

	private void startField(String name) {
		field = name;
		text.setLength(0);
	}

	/** Keeps the channel's title, and gives it to the channel's articles read before it. */
	private void setChannelTitle(String title) {
		channelTitle = title;
		for (int i = channelStart; i < articleList.size(); i++) {
			// Only null sources are filled, so articles that already received the title when they
			// closed keep it.
			if (articleList.get(i).getSource() == null) {
				articleList.get(i).setSource(title);
			}
		}
	}

	/**
	 * The element's name when it belongs to RSS 2.0 (no namespace, no prefix), else null. Works
	 * whether or not the parser is namespace aware.
	 */
	private static String rssName(String uri, String localName, String qName) {
		// A namespace-aware parser reports a URI for namespaced elements. A non-aware one leaves
		// the URI empty but keeps the prefix in qName, which the colon check below rejects, for
		// example atom:link.
		if (uri != null && uri.length() > 0) {
			return null;
		}
		// qName is preferred because a parser without namespace support may leave localName empty.
		String name = qName != null && qName.length() > 0 ? qName : localName;
		if (name == null || name.length() == 0 || name.indexOf(':') >= 0) {
			return null;
		}
		return name;
	}
}
