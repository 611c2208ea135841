/*
 * Opens the main window and its settings dialog once in setUp, and every test then drives that one
 * shared dialog. The tests cover the tab layout, general settings written to the user's properties
 * file, turning a dictionary off and on, creating a word list, adding, finding and deleting a
 * word, and searching the global word list. Searches go straight through the application context
 * over the selected publications, and read back the result page after a short pump. Because the
 * dialog and stored state are shared, a change one test makes, such as autocomplete turned off,
 * stays for the tests after it.
 */
package daldalio.gui.swtcomponents;

import static daldalio.TestEnvironment.button;
import static daldalio.TestEnvironment.click;
import static daldalio.TestEnvironment.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Text;
import org.junit.BeforeClass;
import org.junit.Test;

import daldalio.ApplicationContext;
import daldalio.TestEnvironment;
import daldalio.configuration.ConfigFactory;
import daldalio.configuration.MyPageSettings;
import daldalio.db.DBFactory;

/**
 * The settings dialog's tabs, the user's own words, and the global word file imported into a
 * fresh index.
 */
public class SettingsTest {

	/**
	 * Built once and shared by all tests.
	 */
	private static MainWindow window;
	/**
	 * Found by its title after showSettingsWindow; it stays null if no shell has that title.
	 */
	private static Shell settings;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.setUp("settings", false);
		// The stored user is the "ola" that the Information tab names.
		TestEnvironment.storeUserAndPublications();
		window = new MainWindow();
		ApplicationContext.setStartupComplete(true);
		window.showSettingsWindow();
		for (Shell shell : Display.getDefault().getShells()) {
			if ("Innstillinger for Ordnett Pluss".equals(shell.getText())) {
				settings = shell;
			}
		}
	}

	/**
	 * Searches the words in the selected publications through the context rather than the GUI,
	 * then pumps 300 ms so the page is written before it is read.
	 */
	private static String search(String words) throws Exception {
		ApplicationContext.getInstance().doSearch(words, ApplicationContext.getInstance().getSelectedPublicationsAsIntegers(), true);
		TestEnvironment.pump(300);
		return TestEnvironment.resultPage();
	}

	@Test
	public void dialogHasFourTabsAndInformationNamesTheUser() {
		// Any TabFolder matches; the first one found is taken.
		TabFolder tabs = find(settings, TabFolder.class, t -> true);
		assertEquals(4, tabs.getItemCount());
		// Index 3 is the last of the four tabs.
		assertEquals("Informasjon", tabs.getItem(3).getText());
		assertNotNull(find(settings, Label.class, l -> l.getText().equals("Brukernavn: ola")));
		assertNotNull(button(settings, "Informasjon om ordbøkene"));
	}

	@Test
	public void generalSettingsAreSavedAsTheyChange() throws Exception {
		// Autocomplete starts on, and clicking its check button turns it off at once, with no
		// separate save step.
		assertTrue(MyPageSettings.getInstance().isAutoComplete());
		click(button(settings, "Vis forslag mens du skriver"));
		assertFalse(MyPageSettings.getInstance().isAutoComplete());
		// The mode Combo is picked as the one with three items.
		Combo mode = find(settings, Combo.class, c -> c.getItemCount() == 3);
		mode.select(2);
		// In SWT, select() fires no Selection event, so the listener that saves the choice is
		// triggered by hand.
		mode.notifyListeners(SWT.Selection, null);
		// Read straight from the file on disk, so both values are shown to be written, not only
		// held in memory.
		String saved = new String(Files.readAllBytes(new File(ConfigFactory.getConfigManager().getOrdnettUserDirectory(), "mypage.properties").toPath()));
		assertTrue(saved.contains("autoComplete=false"));
		assertTrue(saved.contains("defaultMode=2"));
	}

	@Test
	public void unchoosingADictionaryMakesItInactiveAndRemovesItsFlag() {
		click(button(settings, "Engelsk ordbok"));
		assertFalse(DBFactory.getDBManager().getPublicationById(2).isActive());
		// Waits up to 3 s for the English flag to go, then asserts separately so that a timeout
		// still fails the test.
		TestEnvironment.pumpUntil(() -> ApplicationContext.getInstance().getFlags().stream().noneMatch(f -> f.getLanguage().equals("en")), 3000);
		assertTrue(ApplicationContext.getInstance().getFlags().stream().noneMatch(f -> f.getLanguage().equals("en")));
		// Clicking again makes publication 2 active once more for the tests that follow.
		click(button(settings, "Engelsk ordbok"));
		assertTrue(DBFactory.getDBManager().getPublicationById(2).isActive());
	}

	@Test
	public void userWordIsRefusedWhenEmptyFoundBySearchAndDeleted() throws Exception {
		// The list-name field is taken as the first Text without the MULTI style.
		find(settings, Text.class, t -> (t.getStyle() & SWT.MULTI) == 0).setText("Mine ord");
		click(button(settings, "Opprett ordliste"));
		assertNotNull(DBFactory.getDBManager().getPublicationByName("Mine ord"));
		Combo lists = find(settings, Combo.class, c -> c.indexOf("Mine ord") >= 0);
		lists.select(lists.indexOf("Mine ord"));

		// The tab's fields, in order: list name, word, explanation.
		Control[] tab = lists.getParent().getChildren();
		// The word and explanation fields sit two and four children after the Combo; a change in
		// the tab's control order breaks these casts.
		Text word = (Text) tab[List.of(tab).indexOf(lists) + 2];
		Text explanation = (Text) tab[List.of(tab).indexOf(lists) + 4];
		word.setText("kvist");
		// With the explanation still empty, adding is refused: a hint label appears and the word
		// cannot be found by search.
		click(button(settings, "Legg til ord"));
		assertNotNull(find(settings, Label.class, l -> l.getText().startsWith("Velg ordliste, og fyll ut")));
		assertFalse(search("kvist").contains("headword\">kvist<"));

		explanation.setText("liten gren på et tre");
		click(button(settings, "Legg til ord"));
		assertTrue(search("kvist").contains("liten gren på et tre"));
		// The list shows each entry as "word – explanation".
		org.eclipse.swt.widgets.List words = find(settings, org.eclipse.swt.widgets.List.class, l -> l.indexOf("kvist – liten gren på et tre") >= 0);
		assertNotNull(words);

		words.select(words.indexOf("kvist – liten gren på et tre"));
		// Deleting the selected entry removes it from search results too.
		click(button(settings, "Slett valgt ord"));
		assertFalse(search("kvist").contains("liten gren på et tre"));
	}

	@Test
	public void globalWordsAreImportedIntoAFreshIndex() throws Exception {
		// The hit comes from the global word file, not from any term this test stores.
		assertTrue(search("oppslagsord").contains("ordet en artikkel i ordboka forklarer"));
	}
}
