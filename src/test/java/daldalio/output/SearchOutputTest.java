package daldalio.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import daldalio.TestEnvironment;
import daldalio.db.DBFactory;
import daldalio.index.IndexFactory;
import daldalio.output.manager.OutputManager;

/**
 * The result pages of headword, full-text and link searches, on terms the test indexes.
 */
public class SearchOutputTest {

	private static final OutputManager output = OutputFactory.getOutputManager();

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.setUp("search", false);
		TestEnvironment.storeUserAndPublications();
		// Norwegian first, then English, both active.
		DBFactory.getDBManager().setLanguages(new String[] { "no,1", "en,1" });
		TestEnvironment.indexTerm(1, 1, "hus", "bygning til å bo i");
		TestEnvironment.indexTerm(2, 1, "bolig", "sted der en bor, for eksempel et hus");
		TestEnvironment.indexTerm(3, 2, "house", "hus, bygning");
		TestEnvironment.indexTerm(4, 2, "mouse", "mus");
	}

	private static String page(String url) throws Exception {
		assertTrue(url.startsWith("file://"));
		return new String(Files.readAllBytes(new File(URI.create(url.replace("file://", "file:"))).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void inflectedFormFindsItsHeadwordInSelectedPublications() throws Exception {
		// "huset" is lemmatized to "hus". "bolig" mentions hus only in its text, so a headword
		// search leaves it out.
		String html = page(output.createHtmlResultListLemmatizeAllLanguages("huset", Arrays.asList(1, 2)));
		assertTrue(html.contains("headword\">hus<"));
		assertFalse(html.contains("headword\">bolig<"));
		// Each hit gets an audio link keyed hus_no_1-1 and an empty div with id 1-1 for the sounds
		// to be put into.
		assertTrue(html.contains("href=\"?audioSearch=hus_no_1-1\""));
		assertTrue(html.contains("<div id=\"1-1\"></div>"));
		assertTrue(html.contains("function setContent(id, html)"));
		assertTrue(html.contains("reportSelection(s)"));
		// Limited to publication 1, the English "house" is not found.
		assertFalse(page(output.createHtmlResultListLemmatizeAllLanguages("house", Arrays.asList(1))).contains("headword\">house<"));
	}

	@Test
	public void tildeFindsSimilarHeadwords() throws Exception {
		// A null publication list searches all of them; "mousse~" finds both "mouse" and "house"
		// as similar spellings.
		String html = page(output.createHtmlResultListLemmatizeAllLanguages("mousse~", null));
		assertTrue(html.contains("headword\">mouse<"));
		assertTrue(html.contains("headword\">house<"));
	}

	@Test
	public void fullTextSearchNeedsEveryWord() throws Exception {
		// Both words must occur. "house" (text "hus, bygning") and "hus" (text with "bygning")
		// match, while "bolig" has "hus" but not "bygning".
		String html = page(output.createHtmlResultListFullSearch("bygning hus", null));
		assertTrue(html.contains("headword\">house<"));
		assertFalse(html.contains("headword\">bolig<"));
		assertTrue(html.contains("headword\">hus<"));
	}

	@Test
	public void noHitOffersFullTextAndSimilarWords() throws Exception {
		// "husk" has no hit, so the page offers links for a full-text and a similar-word search of
		// it.
		String html = page(output.createHtmlResultListLemmatizeAllLanguages("husk", null));
		assertTrue(html.contains("href=\"?searchAllWords=husk\""));
		assertTrue(html.contains("href=\"?searchSimilarWords=husk\""));
	}

	@Test
	public void linksSearchTheirWordInTheirPublications() throws Exception {
		// The publications= parameter limits the search: "house" is found with 2 but not with 1.
		// Without the parameter the link is still followed.
		assertTrue(page(output.createHtmlFromHrefWithNewSearch("file:///x/result0.html?search=house&publications=2")).contains("headword\">house<"));
		assertFalse(page(output.createHtmlFromHrefWithNewSearch("file:///x/result0.html?search=house&publications=1")).contains("headword\">house<"));
		assertTrue(page(output.createHtmlFromHrefWithoutPubWithNewSearch("file:///x/result0.html?search=bolig")).contains("headword\">bolig<"));
	}

	@Test
	public void wordwheelGivesHeadwordsStartingWithText() {
		// Completion ignores case: "Ho" gives only "house", with at most 8 words asked for.
		List<String> words = IndexFactory.getIndexManager().findWordsForWordwheel("Ho", 8);
		assertEquals(Arrays.asList("house"), words);
		// Two terms, "hus" and "bolig", are stored under 1.
		assertEquals(2, IndexFactory.getIndexManager().findAllTerms(Arrays.asList(1)).size());
	}
}
