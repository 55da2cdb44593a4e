/*
 * Plain holder for one feed item, filled field by field by RssHandler as the parse proceeds and
 * read by RssReader.fillData.
 */
package it.solbetra.solbetra.rssreader.util;

/**
 * One item of an RSS feed: its title, link and description, and its source, which starts as the
 * title of the item's channel.
 */
public class Article {
	private String title;
	private String link;
	private String description;
	/**
	 * Null until set. RssHandler's channel-title back-fill only overwrites sources that are still
	 * null.
	 */
	private String source;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
