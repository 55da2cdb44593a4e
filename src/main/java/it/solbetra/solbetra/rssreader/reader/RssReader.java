/*
 * Converts parsed articles into the JSON form used for display and for the saved copy. fillData
 * maps each Article to a four-key object. saveLatestReadRSSFeed writes those objects as one UTF-8
 * JSON array, and getLatestReadRSSFeed parses that array back. Both stream methods close the
 * stream they are given.
 */
package it.solbetra.solbetra.rssreader.reader;

import android.util.Log;

import it.solbetra.solbetra.rssreader.util.Article;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RSS feeds of the news screen. rh is the SAX handler to parse feeds with; its articles are turned
 * into the JSON objects the list shows (keys title, source, link and description, all strings,
 * empty when the feed had none) by fillData, and are kept between runs in a file holding a JSON
 * array of those objects, in UTF-8.
 */
public class RssReader {
	private static final String TAG = "RSS Reader";

	public final RssHandler rh = new RssHandler();

	/** One JSON object per article, in order. */
	public static ArrayList<JSONObject> fillData(List<Article> articles) {
		ArrayList<JSONObject> data = new ArrayList<JSONObject>();
		for (Article article : articles) {
			try {
				JSONObject item = new JSONObject();
				item.put("title", orEmpty(article.getTitle()));
				item.put("source", orEmpty(article.getSource()));
				item.put("link", orEmpty(article.getLink()));
				item.put("description", orEmpty(article.getDescription()));
				data.add(item);
			} catch (JSONException e) {
				Log.e(TAG, "Articolo non convertito: " + e.getMessage());
			}
		}
		return data;
	}

	/** Writes the articles to out, as fillData's objects in a JSON array, and closes it. */
	public void saveLatestReadRSSFeed(FileOutputStream out, List<Article> articles)
			throws IOException {
		JSONArray array = new JSONArray();
		for (JSONObject item : fillData(articles)) {
			array.put(item);
		}
		// The UTF-8 encoding here matches the decoding in readAll. Closing the writer in finally
		// also closes out, even when the write fails.
		Writer writer = new OutputStreamWriter(out, "UTF-8");
		try {
			writer.write(array.toString());
		} finally {
			writer.close();
		}
	}

	/**
	 * Reads back, and closes, what saveLatestReadRSSFeed wrote. Returns an empty list when in is
	 * empty or cannot be read.
	 */
	public List<JSONObject> getLatestReadRSSFeed(FileInputStream in) {
		List<JSONObject> feeds = new ArrayList<JSONObject>();
		try {
			String content = readAll(in).trim();
			// An empty or whitespace-only file yields an empty list instead of a JSONException.
			if (content.length() == 0) {
				return feeds;
			}
			JSONArray array = new JSONArray(content);
			for (int i = 0; i < array.length(); i++) {
				feeds.add(array.getJSONObject(i));
			}
		} catch (IOException e) {
			Log.e(TAG, "Errore di lettura del file: " + e.getMessage());
			// Clearing the list means a failure partway through the array never returns only some
			// of the objects.
			feeds.clear();
		} catch (JSONException e) {
			Log.e(TAG, "File non valido: " + e.getMessage());
			feeds.clear();
		}
		return feeds;
	}

	private static String orEmpty(String value) {
		return value == null ? "" : value;
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// The bytes are decoded once, at the end, so a multi-byte character split across two
			// 4096-byte reads stays whole.
			return bytes.toString("UTF-8");
		} finally {
			// Closes the stream even when a read throws.
			in.close();
		}
	}
}
