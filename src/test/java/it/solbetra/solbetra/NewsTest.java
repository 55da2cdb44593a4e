/*
 * Robolectric tests of the news tab and its RSS support. The setUp saves a selected club and
 * launches the app against the stub, so the tab first downloads that club's feed together with the
 * general feed. The tests then check how the list is shown, how it is restored from the saved file
 * when nothing can be downloaded, how refresh follows the current club selection, and that
 * repeated taps do not start a second download. Further tests cover the header, the details page,
 * and RssReader's parsing and save/read round trip. The h1600dp qualifier gives a tall screen, so
 * all five rows are laid out as ListView children, which rows() and the child-count waits depend
 * on.
 */
package it.solbetra.solbetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.solbetra.solbetra.rssreader.reader.RssReader;
import it.solbetra.solbetra.rssreader.util.Article;
import it.solbetra.solbetra.rssreader.util.HeaderAttivita;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NewsTest {
	/**
	 * BOL is the selected club's feed title and GENERAL the general feed's title; the expected
	 * rows list the club's items first, then the general ones.
	 */
	private static final String BOL = "Bologna Casalecchio", GENERAL = "Example Fitness";
	private static final List<String> BOL_AND_GENERAL = Arrays.asList(
			"Piscina chiusa per manutenzione | " + BOL, "Nuovo corso: Yoga Small Group | " + BOL,
			"Nuovi orari estivi in tutti i club | " + GENERAL, "Porta un amico, allenatevi insieme | " + GENERAL,
			"Aggiorna l'app per prenotare i corsi | " + GENERAL);

	private MainActivity main;
	/**
	 * The activity that is current in MainActivity's LocalActivityManager right after launch,
	 * which is the news tab.
	 */
	private actVirginActiverRss news;

	/** A member who chose BOL on an earlier start; the app starts and the news tab resumes. */
	@Before
	public void start() throws Exception {
		// With the club's name saved, the source does not depend on whether the first download
		// reads it before or after MainActivity reloads the saved selection.
		RuntimeEnvironment.getApplication().getSharedPreferences(MeUtility.lastAuthFileName, 0).edit()
				.putString("clubIdSelected", "BOL").putString("clubDescrSelected", BOL).commit();
		// The stub is started after the preferences are written, so the launch sees both the saved
		// club and a live service.
		AppRun.startStub();
		main = AppRun.launch();
		news = (actVirginActiverRss) main.getLocalActivityManager().getCurrentActivity();
	}

	@After
	public void stop() {
		AppRun.stub.stop();
	}

	@Test
	public void firstResumeListsClubAndGeneralFeedsAndTheNextStartShowsThemSaved() throws Exception {
		ListView list = news.findViewById(R.id.rssList);
		// The download is asynchronous, so the test waits until all five rows are laid out.
		AppRun.settle(() -> list.getChildCount() == 5);
		assertEquals(BOL_AND_GENERAL, rows(list));
		// The row keeps the description as raw HTML text, tags included.
		assertEquals("<p>La <b>piscina</b> resta chiusa sabato mattina; i corsi di Acquagym si spostano alle 15:00.</p>",
				text(list.getChildAt(0), R.id.rss_description));
		// The label must carry a real timestamp, not the resource default text.
		String updated = text(news, R.id.ultimoAggiornamento_ref);
		assertTrue(updated, updated.startsWith("Data ultimo aggiornamento: ")
				&& !updated.equals(news.getString(R.string.dataultimoaggiornamento)));

		AppRun.stub.stop(); // nothing can be downloaded on the next start
		// A second MainActivity in the same application can take its list only from the saved
		// file, because the stub is down.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		actVirginActiverRss saved = (actVirginActiverRss) next.getLocalActivityManager().getCurrentActivity();
		ListView savedList = saved.findViewById(R.id.rssList);
		// getCount reads the adapter, so the saved items are already there right after setup,
		// before any rows are laid out.
		assertEquals(5, savedList.getCount());
		// The saved timestamp is shown unchanged, not replaced by a new time.
		assertEquals(updated, text(saved, R.id.ultimoAggiornamento_ref));
		AppRun.settle(() -> savedList.getChildCount() == 5);
		assertEquals(BOL_AND_GENERAL, rows(savedList));
	}

	@Test
	public void refreshLoadsTheFeedOfTheClubSelectedNow() throws Exception {
		ListView list = news.findViewById(R.id.rssList);
		AppRun.settle(() -> list.getChildCount() == 5);
		// Choosing the change-club menu item starts ActChangeClub, which is then built from the
		// captured intent.
		shadowOf((Activity) main).clickMenuItem(R.id.optmenuChangeClub);
		ActChangeClub change = Robolectric.buildActivity(ActChangeClub.class, shadowOf((Activity) main).getNextStartedActivity())
				.setup().get();
		ListView clubs = change.findViewById(R.id.clubList);
		// findClubPosition gives MIL's index in the club list, and clicking that row selects it.
		int mil = ((vaiApplication) main.getApplication()).findClubPosition("MIL");
		clubs.performItemClick(clubs.getAdapter().getView(mil, null, clubs), mil, mil);

		news.findViewById(R.id.refresh_corsi).performClick();
		// Both feeds give five rows, so the wait also requires the rows to differ from the first
		// club's.
		AppRun.settle(() -> list.getChildCount() == 5 && !rows(list).equals(BOL_AND_GENERAL));
		List<String> milAndGeneral = Arrays.asList("Spinning all'aperto | Milano Bicocca",
				"Day Spa: nuovi trattamenti | Milano Bicocca", "Nuovi orari estivi in tutti i club | " + GENERAL,
				"Porta un amico, allenatevi insieme | " + GENERAL, "Aggiorna l'app per prenotare i corsi | " + GENERAL);
		assertEquals(milAndGeneral, rows(list));

		// a new start with no booking cache (and no saved news, to see the first load end):
		// refresh reads the saved club's feed
		assertTrue(main.deleteFile("rssVirgin.xml"));
		assertFalse(main.getFileStreamPath("bookingData").exists());
		AppRun.restart((vaiApplication) main.getApplication());
		MainActivity next = AppRun.launch();
		Activity again = next.getLocalActivityManager().getCurrentActivity();
		ListView againList = again.findViewById(R.id.rssList);
		AppRun.settle(() -> againList.getChildCount() == 5);
		again.findViewById(R.id.refresh_corsi).performClick();
		// Refresh after the restart must use the club saved earlier, which the title confirms.
		AppRun.settle(() -> rows(againList).equals(milAndGeneral));
		assertEquals("SolbeTra - Milano Bicocca", next.getTitle().toString());
		assertEquals(milAndGeneral, rows(againList));
	}

	/** A second tap on refresh before the download starts adds no second one; once it ends, refresh works again. */
	@Test
	public void refreshTappedAgainBeforeTheDownloadStartsRunsItOnce() throws Exception {
		ListView list = news.findViewById(R.id.rssList);
		AppRun.settle(() -> list.getChildCount() == 5);
		List<Runnable> pending = new ArrayList<>();
		// Async tasks are collected as runnables instead of being run, so the number of downloads
		// started can be counted.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		View refresh = news.findViewById(R.id.refresh_corsi);
		refresh.performClick();
		// The second tap comes before the first task has run, and must not queue another.
		refresh.performClick();
		assertEquals(1, pending.size());
		// Running the task and idling the main looper lets its result be delivered on the main
		// thread, after which refresh accepts a new tap.
		pending.get(0).run();
		ShadowLooper.idleMainLooper();
		refresh.performClick();
		assertEquals(2, pending.size());
	}

	/** A header holds one title image, however many layout passes it goes through. */
	@Test
	public void headerHoldsOneTitleImageThroughLayoutPasses() throws Exception {
		FrameLayout parent = new FrameLayout(news);
		// The header is given a real parent and added to the activity's content, so it goes
		// through genuine layout passes.
		HeaderAttivita header = new HeaderAttivita(parent, news, news.getResources(), R.drawable.titolonews, 320);
		parent.addView(header);
		news.addContentView(parent, new ViewGroup.LayoutParams(-1, -2));
		AppRun.settle(() -> header.getChildCount() > 0);
		header.requestLayout(); // one more pass, as any change on the screen brings
		AppRun.settle(() -> header.getHeight() > 0);
		// Two layout passes must still leave exactly one child.
		assertEquals(1, header.getChildCount());
	}

	@Test
	public void rowArrowOpensDetailsWithTitleSourceAndHtmlText() throws Exception {
		ListView list = news.findViewById(R.id.rssList);
		AppRun.settle(() -> list.getChildCount() == 5);
		// Child 3 is the fourth row, the second general item; its rss_read arrow opens the
		// details.
		list.getChildAt(3).findViewById(R.id.rss_read).performClick();
		Intent intent = shadowOf(news).getNextStartedActivity();
		assertEquals(ActRssDetails.class.getName(), intent.getComponent().getClassName());

		ActRssDetails details = Robolectric.buildActivity(ActRssDetails.class, intent).setup().get();
		assertEquals("Porta un amico, allenatevi insieme", text(details, R.id.rss_detail_titolo));
		assertEquals(GENERAL, text(details, R.id.rss_detail_source));
		// The WebView's content is taken from the shadow's last loadDataWithBaseURL call; the
		// description must sit inside a justified body.
		String page = shadowOf((WebView) details.findViewById(R.id.rss_detail_testo)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("<body style=\"text-align:justify;\"><p>Per tutto il mese il tuo amico si allena "
				+ "<b>gratis per una settimana</b>.</p><ul><li>Chiedi il pass alla reception</li>"
				+ "<li>Valido una sola volta</li></ul></body>"));
	}

	/** One handler parses both feeds into one list; each item's source is its own channel's title. */
	@Test
	public void itemsOfTwoFeedsGoIntoOneListWithTheirChannelTitles() throws Exception {
		// The same handler, reader.rh, receives both parses, so its articleList and articlesAdded
		// accumulate across feeds.
		RssReader reader = new RssReader();
		XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		xr.setContentHandler(reader.rh);
		// The first feed has its channel title before the item and an atom:link that must not
		// become the item's link.
		xr.parse(feed("<rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel><title>Club</title>"
				+ "<atom:link href=\"http://x.example/\"/><item><title>A</title><link>http://a.example/</link>"
				+ "<description><![CDATA[<p>a</p>]]></description></item></channel></rss>"));
		// channel title after its items; an item's <source> element is not its title
		xr.parse(feed("<rss version=\"2.0\"><channel><item><title>B</title><source url=\"http://s.example/\">S</source>"
				+ "</item><item><title>C</title></item><title>General</title></channel></rss>"));

		assertEquals(3, reader.rh.articlesAdded);
		List<String> got = new ArrayList<>();
		for (Article a : reader.rh.articleList) {
			got.add(a.getTitle() + " | " + a.getSource() + " | " + a.getLink() + " | " + a.getDescription());
		}
		// B and C take the later channel title; their missing link and description stay null, and
		// the source element's text is ignored.
		assertEquals(Arrays.asList("A | Club | http://a.example/ | <p>a</p>", "B | General | null | null",
				"C | General | null | null"), got);
	}

	/** What is saved is read back alike, missing fields as "", accents intact; an empty file gives no items. */
	@Test
	public void savedItemsReadBackAlike() throws Exception {
		// Accented letters, quotes and HTML test the save encoding; the link is left unset.
		Article a = new Article();
		a.setTitle("Novità: è già qui");
		a.setSource("Città");
		a.setDescription("<p>\"più\"</p>");
		RssReader reader = new RssReader();
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rss-test.xml");
		reader.saveLatestReadRSSFeed(new FileOutputStream(file), Arrays.asList(a));

		List<JSONObject> back = reader.getLatestReadRSSFeed(new FileInputStream(file));
		assertEquals(1, back.size());
		// The read-back JSON must match RssReader.fillData's conversion of the same article.
		assertEquals(RssReader.fillData(Arrays.asList(a)).get(0).toString(), back.get(0).toString());
		// The unset link reads back as an empty string.
		assertEquals("Novità: è già qui|Città||<p>\"più\"</p>", back.get(0).getString("title") + "|"
				+ back.get(0).getString("source") + "|" + back.get(0).getString("link") + "|"
				+ back.get(0).getString("description"));

		// The file is truncated to zero bytes; reading it must give an empty list, not an error.
		new FileOutputStream(file).close();
		assertEquals(0, reader.getLatestReadRSSFeed(new FileInputStream(file)).size());
	}

	/**
	 * Wraps the UTF-8 bytes of an XML string as a SAX input.
	 */
	private static InputSource feed(String xml) {
		return new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/** "title | source" of each row the list shows. */
	private static List<String> rows(ListView list) {
		// Only laid-out children are read, so callers first wait for the child count they expect.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i), R.id.rss_title) + " | " + text(list.getChildAt(i), R.id.rss_source));
		}
		return rows;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searching from the window's decor view also finds views added with addContentView.
		return text(activity.getWindow().getDecorView(), id);
	}
}
