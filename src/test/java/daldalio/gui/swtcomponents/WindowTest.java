/*
 * Builds one main window over five indexed terms and walks it through a fixed sequence of tests.
 * The a_ to z_ prefixes, together with NAME_ASCENDING order, make each test start from the state
 * the previous one left, ending with exit releasing the application lock. Input is simulated by
 * firing SWT events at the search field, the flags and the lists. Results are checked by polling
 * the browser page for text with pumpUntil.
 */
package daldalio.gui.swtcomponents;

import static daldalio.TestEnvironment.button;
import static daldalio.TestEnvironment.click;
import static daldalio.TestEnvironment.find;
import static daldalio.TestEnvironment.pumpUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import daldalio.ApplicationContext;
import daldalio.StatusChecker;
import daldalio.TestEnvironment;
import daldalio.db.DBFactory;
import daldalio.gui.WindowMode;
import daldalio.gui.browser.BrowserFactory;
import daldalio.language.Flag;

/**
 * The main window as a user drives it: search field, autocomplete, flags, links, modes and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowTest {

	private static MainWindow window;
	private static final ApplicationContext context = ApplicationContext.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.setUp("window", false);
		TestEnvironment.storeUserAndPublications();
		// The "bolig" text carries a ?search=hus link, and "house" is stored with a different
		// second argument from the other four; the flag and link tests rely on both.
		TestEnvironment.indexTerm(1, 1, "hus", "bygning til å bo i");
		TestEnvironment.indexTerm(2, 1, "bolig", "sted der en bor, for eksempel et <a href=\"?search=hus\">hus</a>");
		TestEnvironment.indexTerm(3, 1, "bok", "trykte ark");
		TestEnvironment.indexTerm(4, 1, "bokstav", "tegn for en lyd");
		TestEnvironment.indexTerm(5, 2, "house", "hus");
		// This check takes the lock; a_ expects the next check to fail, and z_ expects the lock to
		// be free again after exit.
		assertTrue(StatusChecker.checkApplicationLock());
		window = new MainWindow();
		ApplicationContext.setStartupComplete(true);
	}

	/**
	 * The first Text found in the window is taken as the search field.
	 */
	private static Text searchField() {
		return find(window.getWindow(), Text.class, t -> true);
	}

	/**
	 * Sends a key event straight to the search field's listeners; character and keyCode are set
	 * apart because arrow keys carry no character.
	 */
	private static void key(int type, char character, int keyCode) {
		Event event = new Event();
		event.character = character;
		event.keyCode = keyCode;
		searchField().notifyListeners(type, event);
	}

	/**
	 * Polls the page for up to 10 s; a page that cannot be read yet counts as not found instead of
	 * failing.
	 */
	private static boolean pageShows(String text) {
		return pumpUntil(() -> {
			try {
				return TestEnvironment.resultPage().contains(text);
			} catch (Exception ex) {
				return false;
			}
		}, 10000);
	}

	/**
	 * Sets the text and presses Enter, the way a user starts a search.
	 */
	private static void search(String words) {
		window.setSearchText(words);
		key(SWT.KeyDown, SWT.CR, SWT.CR);
	}

	@Test
	public void a_startOpensMiniWindowAndASecondStartIsRefused() {
		assertTrue(window.getWindow().isVisible());
		assertTrue(window.isMode(WindowMode.MINI));
		assertTrue(button(window.getWindow(), "Søk") != null && button(window.getWindow(), "Oppslagsord").getSelection());
		// One flag per stored language; d_ uses the Norwegian one.
		assertEquals(2, context.getFlags().size());
		assertFalse(StatusChecker.checkApplicationLock());
	}

	@Test
	public void b_enterSearchesAndFullTextModeAndEscHidesResults() {
		// An unknown word gives a no-hits page that names the word in bold.
		search("sykkel");
		assertTrue(pageShows("Ingen treff for <b>sykkel</b>"));
		// "bøker" is an inflected form, and the page shows the text stored for "bok".
		search("bøker");
		assertTrue(pageShows("trykte ark"));
		assertTrue(window.isBrowserVisible());
		// In full-text mode "bor" is found in the text of "bolig", though it is no headword.
		click(button(window.getWindow(), "All tekst"));
		search("bor");
		assertTrue(pageShows("sted der en bor"));
		// Esc in mini mode hides the results.
		key(SWT.KeyDown, SWT.ESC, SWT.ESC);
		assertFalse(window.isBrowserVisible());
		click(button(window.getWindow(), "Oppslagsord"));
		// A second Esc leaves the height of the hidden results as it was.
		key(SWT.KeyDown, SWT.ESC, SWT.ESC);
		search("bok");
		Browser browser = (Browser) BrowserFactory.getBrowser().getUIElement();
		// Once the results show again, the browser is more than 100 pixels tall.
		assertTrue(pumpUntil(() -> browser.getSize().y > 100, 5000));
	}

	@Test
	public void c_autocompleteShowsWordsAndArrowAndEnterTakeOne() {
		searchField().setText("bo");
		// Autocomplete listens for KeyUp, so the event is fired after the text is set.
		key(SWT.KeyUp, 'o', 'o');
		final org.eclipse.swt.widgets.List list = find(window.getWindow(), org.eclipse.swt.widgets.List.class, l -> true);
		assertTrue(pumpUntil(() -> list.isVisible() && list.getItemCount() == 3, 5000));
		// The three headwords starting with "bo", in alphabetical order; "hus" is left out.
		assertArrayEquals(new String[] { "bok", "bokstav", "bolig" }, list.getItems());
		// The first Down selects "bok" and the second "bokstav"; Enter then takes that word and
		// searches it.
		key(SWT.KeyDown, '\0', SWT.ARROW_DOWN);
		key(SWT.KeyDown, '\0', SWT.ARROW_DOWN);
		key(SWT.KeyDown, SWT.CR, SWT.CR);
		assertEquals("bokstav", window.getSearchText());
		assertTrue(pageShows("tegn for en lyd"));
		assertFalse(list.isVisible());
	}

	@Test
	public void d_flagsLimitTheSearchAndKeepTheirOrder() {
		List<Flag> flags = context.getFlags();
		FlagPanelFlag norwegian = (FlagPanelFlag) flags.stream().filter(f -> f.getLanguage().equals("no")).findFirst().get();
		// One click (MouseUp) turns Norwegian off, leaving only publication 2 selected.
		norwegian.getComponent().notifyListeners(SWT.MouseUp, new Event());
		assertFalse(DBFactory.getDBManager().languageIsActive("no"));
		assertEquals(List.of(2), context.getSelectedPublicationsAsIntegers());
		search("hus");
		// With Norwegian off, the headword "hus" is not found in the remaining publication.
		assertTrue(pageShows("Ingen treff"));
		norwegian.getComponent().notifyListeners(SWT.MouseUp, new Event());
		// 1000000 is the global word list, in Norwegian.
		assertEquals(List.of(1, 1000000, 2), context.getSelectedPublicationsAsIntegers());

		// After a double click on the flag, no publication is selected at all.
		norwegian.getComponent().notifyListeners(SWT.MouseDoubleClick, new Event());
		assertTrue(context.getSelectedPublicationsAsIntegers().isEmpty());
		FlagPanel panel = flagPanel();
		// Turns every flag back on before the reorder.
		panel.toggleAllFlags(true);
		// Moving "en" ahead of "no" changes the stored language order, and the selected ids follow
		// it: publication 2 first, then 1 and 1000000.
		panel.moveFlag("en", "no");
		assertArrayEquals(new String[] { "en", "no" }, DBFactory.getDBManager().getLanguagesSorted());
		assertEquals(List.of(2, 1, 1000000), context.getSelectedPublicationsAsIntegers());
	}

	/**
	 * The panel is a private field of MainWindow, read by reflection; a renamed field surfaces
	 * here as an AssertionError.
	 */
	private static FlagPanel flagPanel() {
		try {
			Field field = MainWindow.class.getDeclaredField("flagPanel");
			field.setAccessible(true);
			return (FlagPanel) field.get(window);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	@Test
	public void e_linksAndSelectedWordSearch() throws Exception {
		search("bolig");
		assertTrue(pageShows("sted der en bor"));
		Browser browser = (Browser) BrowserFactory.getBrowser().getUIElement();
		// Query strings appended to the current page URL act as the page's in-page links.
		String page = browser.getUrl();
		// ?search= runs a headword search for "hus".
		BrowserFactory.getBrowser().gotoUrl(page + "?search=hus");
		assertTrue(pageShows("bygning til å bo i"));
		// ?searchSimilarWords= finds a near spelling: "huss" gives "house".
		BrowserFactory.getBrowser().gotoUrl(page + "?searchSimilarWords=huss");
		assertTrue(pageShows("headword\">house<"));
		// ?searchAllWords= searches the texts, so "lyd" finds "bokstav".
		BrowserFactory.getBrowser().gotoUrl(page + "?searchAllWords=lyd");
		assertTrue(pageShows("headword\">bokstav<"));
		// Calls the page's own script as if the user had selected "bok" in it.
		browser.execute("reportSelection('bok')");
		assertTrue(pageShows("trykte ark"));
	}

	@Test
	public void f_modesKeepSearchAndNormalModeShowsRefinements() {
		search("hus");
		// Switching mode keeps the search text.
		window.setMode(WindowMode.NORMAL);
		assertTrue(window.isMode(WindowMode.NORMAL));
		assertEquals("hus", window.getSearchText());
		// Unlike mini mode in b_, Esc in normal mode leaves the results visible.
		key(SWT.KeyDown, SWT.ESC, SWT.ESC);
		assertTrue(window.isBrowserVisible());
		// The refinements list is told apart by its BORDER style and by having items.
		org.eclipse.swt.widgets.List refinements = find(window.getWindow(), org.eclipse.swt.widgets.List.class,
				l -> (l.getStyle() & SWT.BORDER) != 0 && l.getItemCount() > 0);
		assertTrue(List.of(refinements.getItems()).contains("bolig"));
		refinements.setSelection(List.of(refinements.getItems()).indexOf("bolig"));
		// Fires the Selection event that a user's click would, which puts the word in the field
		// and searches it.
		refinements.notifyListeners(SWT.Selection, new Event());
		assertEquals("bolig", window.getSearchText());
		assertTrue(pageShows("sted der en bor"));
		window.setMode(WindowMode.MINI);
		assertEquals("bolig", window.getSearchText());
		assertTrue(window.isMode(WindowMode.MINI));
		// Micro mode has no flags; updating them does not reach the mini window's disposed ones.
		window.setMode(WindowMode.MICRO);
		window.updateFlags();
		window.setMode(WindowMode.MINI);
	}

	@Test
	public void z_exitReleasesTheLock() {
		context.cleanDataSourceExit();
		assertTrue(StatusChecker.checkApplicationLock());
	}
}
