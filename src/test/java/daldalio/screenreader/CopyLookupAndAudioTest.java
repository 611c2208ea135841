/*
 * Runs the main window in mini mode and looks up text copied to the system clipboard, except
 * longer sentences and URLs, then hides the results again. The audio tests ask the environment's
 * HTTP server for sound lists, then follow an audioSearch link in a result page and read the
 * filled div back through the browser's script. The last test runs its own HTTP server to check
 * that a sound chosen while another is still being fetched is fetched next.
 */
package daldalio.screenreader;

import static daldalio.TestEnvironment.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.junit.BeforeClass;
import org.junit.Test;

import daldalio.ApplicationContext;
import daldalio.TestEnvironment;
import daldalio.audio.Player;
import daldalio.configuration.MyPageSettings;
import daldalio.gui.WindowMode;
import daldalio.gui.browser.BrowserFactory;
import daldalio.gui.swtcomponents.MainWindow;

/**
 * Mini mode looks up text copied elsewhere and hides the results again; a pronunciation link asks
 * the audio service and shows its sounds in the page.
 */
public class CopyLookupAndAudioTest {

	private static MainWindow window;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.setUp("copy", true);
		TestEnvironment.storeUserAndPublications();
		TestEnvironment.indexTerm(1, 1, "hus", "bygning til å bo i");
		TestEnvironment.indexTerm(3, 1, "bil", "kjøretøy");
		window = new MainWindow();
		ApplicationContext.setStartupComplete(true);
		Display.getDefault().setCursorLocation(900, 900);
	}

	private static void copy(String text) {
		// Puts plain text on the system clipboard, as copying in another program would.
		new Clipboard(Display.getDefault()).setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
	}

	@Test
	public void copiedWordIsLookedUpButNotSentencesOrUrlsAndResultsHideAgain() {
		copy("bil");
		// A single word is looked up and its results are shown.
		assertTrue(pumpUntil(() -> "bil".equals(window.getSearchText()) && window.isBrowserVisible(), 5000));
		// A sentence of nine words and then a URL are copied; after 2.5 s each, the search text is
		// still "bil", so neither was looked up.
		copy("en setning med mer enn fem mellomrom i seg");
		TestEnvironment.pump(2500);
		copy("http://eksempel.no/hus");
		TestEnvironment.pump(2500);
		assertEquals("bil", window.getSearchText());
		// Type 2 looks up a new word of two letters or more, once, when the mouse rests.
		MyPageSettings.getInstance().setAutoSearchType(2);
		// "b" has only one letter, so the text stays "bil".
		copy("b");
		TestEnvironment.pump(2500);
		assertEquals("bil", window.getSearchText());
		copy("hus");
		assertTrue(pumpUntil(() -> "hus".equals(window.getSearchText()), 5000));
		// Back to type 1; the results then hide by themselves within 15 s.
		MyPageSettings.getInstance().setAutoSearchType(1);
		assertTrue(pumpUntil(() -> !window.isBrowserVisible(), 15000));
		// Look-up goes on after normal mode, where it is stopped.
		window.setMode(WindowMode.NORMAL);
		window.setMode(WindowMode.MINI);
		copy("bil");
		assertTrue(pumpUntil(() -> "bil".equals(window.getSearchText()), 5000));
	}

	@Test
	public void audioLinkShowsTheSoundsOfTheService() {
		// For "hus" in Norwegian the answer is a plain sound span holding the word, with no links.
		String single = ApplicationContext.getInstance().audioFileSearch("hus", "no");
		assertEquals("<span class=\"sound\">hus</span>", single.trim());
		// For "house" the answer holds ?audioFile= links to MP3 files on the environment's server,
		// with labels per variant.
		String list = ApplicationContext.getInstance().audioFileSearch("house", "en");
		assertTrue(list.contains("?audioFile=http://localhost:" + TestEnvironment.server.getPort() + "/audio/files/house_uk.mp3"));
		assertTrue(list.contains("house (amerikansk)"));

		ApplicationContext.getInstance().doSearch("hus", null, true);
		Browser browser = (Browser) BrowserFactory.getBrowser().getUIElement();
		// Waits for the result page to load, then a little longer so its script is ready before
		// the link is followed.
		assertTrue(pumpUntil(() -> browser.getUrl().endsWith(".html"), 5000));
		TestEnvironment.pump(500);
		BrowserFactory.getBrowser().gotoUrl(browser.getUrl() + "?audioSearch=hus_no_1-1");
		// The sounds are written into the div with id 1-1, and the browser stays on the page
		// instead of loading the audioSearch URL.
		assertTrue(pumpUntil(() -> String.valueOf(browser.evaluate("return document.getElementById('1-1').innerHTML;")).contains("hus"), 5000));
		assertFalse(browser.getUrl().contains("audioSearch"));
	}

	@Test
	public void soundChosenWhileAnotherIsFetchedIsPlayedNext() throws Exception {
		// The latches order the threads: the /first handler holds back its answer until the second
		// sound has been chosen.
		CountDownLatch firstAsked = new CountDownLatch(1);
		CountDownLatch firstAnswered = new CountDownLatch(1);
		CountDownLatch secondAsked = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/first", exchange -> {
			firstAsked.countDown();
			try {
				// Keeps the first request open for at most 5 s, so the second play() arrives while
				// the first is still being fetched.
				firstAnswered.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			// Both paths answer 404; the test checks only which URLs are fetched, not playback.
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
		});
		server.createContext("/second", exchange -> {
			secondAsked.countDown();
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
			exchange.close();
		});
		// A thread pool lets /second be served while /first is still blocked; without an executor,
		// one dispatcher thread would run the handlers one after another.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Port 0 in create picked a free port, which is read back here.
		String base = "http://localhost:" + server.getAddress().getPort();
		Player player = new Player();
		player.play(base + "/first");
		assertTrue(firstAsked.await(5, TimeUnit.SECONDS));
		// Chosen while /first is still open.
		player.play(base + "/second");
		// Releasing the first answer lets the player move on; the second request must then arrive
		// within 5 s.
		firstAnswered.countDown();
		assertTrue(secondAsked.await(5, TimeUnit.SECONDS));
		server.stop(0);
	}
}
