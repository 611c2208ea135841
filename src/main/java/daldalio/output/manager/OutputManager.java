/*
 * Each create method picks terms through the index manager and passes them to writePage. writePage
 * builds one HTML page with a block per hit, or links to full-text and similar-word searches when
 * there are none. The page is written into the user directory, alternating between two file names.
 * The link handlers read the search and publications parameters from an href with getParameter,
 * then route to the lemmatizing headword search.
 */
package daldalio.output.manager;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.index.IndexFactory;
import daldalio.objects.Publication;
import daldalio.objects.Term;

/**
 * Searches the index and writes the result page into the user directory. Each create method
 * returns the file:// URL of the page it wrote.
 */
public class OutputManager {

	/**
	 * Shared by all instances. The values 0, 1, 2 give result0, result1, result0.
	 */
	private static int pageCounter = 0;

	public OutputManager() {
	}

	/**
	 * Headword search for the words and the stems the fullform table gives for them in the
	 * languages of the selected flags. "word~" finds similar headwords.
	 */
	public String createHtmlResultListLemmatizeAllLanguages(String words, List<Integer> publications) {
		Set<String> forms = new LinkedHashSet<String>();
		// The typed words come first. The LinkedHashSet drops stems equal to them or repeated
		// across languages.
		forms.add(words);
		// A "~" search skips the stem lookup, so only the fuzzy word itself goes to
		// findTermsByHeadword.
		if (!words.endsWith("~")) {
			DBManager dbManager = DBFactory.getDBManager();
			for (String code : ApplicationContext.getInstance().getFullformLanguageCodesFromFlagList()) {
				forms.addAll(dbManager.getStemFromFullform(words, code));
			}
		}
		Debug.debug(this, "Headword search for " + forms);
		return writePage(words, IndexFactory.getIndexManager().findTermsByHeadword(new ArrayList<String>(forms), publications));
	}

	public String createHtmlResultListFullSearch(String words, List<Integer> publications) {
		return writePage(words, IndexFactory.getIndexManager().findTermsByPhrase(words, publications));
	}

	/**
	 * A link "?search=word&publications=1,2" searches the word in those publications.
	 */
	public String createHtmlFromHrefWithNewSearch(String href) {
		List<Integer> publications = new ArrayList<Integer>();
		// "1,2" gives [1, 2]. A missing parameter splits to a single empty entry, which is
		// skipped, leaving an empty list rather than null. A non-numeric id throws
		// NumberFormatException.
		for (String id : getParameter(href, "publications").split(",")) {
			if (!id.trim().isEmpty()) {
				publications.add(Integer.valueOf(id.trim()));
			}
		}
		return createHtmlResultListLemmatizeAllLanguages(getParameter(href, "search"), publications);
	}

	/**
	 * A link "?search=word" searches the word in the selected publications.
	 */
	public String createHtmlFromHrefWithoutPubWithNewSearch(String href) {
		return createHtmlResultListLemmatizeAllLanguages(getParameter(href, "search"),
				ApplicationContext.getInstance().getSelectedPublicationsAsIntegers());
	}

	private static String getParameter(String href, String name) {
		// Takes the text after the first '?'; with no '?', indexOf gives -1 and the whole href is
		// used. For "?search=hus&publications=1,2" and name "search" the result is "hus", returned
		// as written, without URL decoding, or "" if the parameter is absent.
		String query = href.substring(href.indexOf('?') + 1);
		for (String parameter : query.split("&")) {
			// Matching on name plus "=" keeps "search" from matching "searchAllWords=".
			if (parameter.startsWith(name + "=")) {
				return parameter.substring(name.length() + 1).trim();
			}
		}
		return "";
	}

	private static String encode(String value) {
		// Form encoding, so a space becomes "+" in the link value.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private String writePage(String words, List<Term> terms) {
		StringBuilder html = new StringBuilder();
		// The script lets the host fill a term's empty div by id through setContent. On mouse-up
		// it passes any non-blank selected text to reportSelection.
		html.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(words).append("</title>\n")
				.append("<style>body{font-family:sans-serif;font-size:10pt} .term{margin-bottom:10px}")
				.append(" .headword{font-weight:bold} .publication{color:#777;font-size:8pt}</style>\n")
				.append("<script>\nfunction setContent(id, html) { document.getElementById(id).innerHTML = html; }\n")
				.append("document.onmouseup = function() { var s = window.getSelection().toString().trim();")
				.append(" if (s.length > 0) { reportSelection(s); } };\n</script></head><body>\n");
		DBManager dbManager = DBFactory.getDBManager();
		for (Term term : terms) {
			Publication pub = dbManager.getPublicationById(term.getPublicationId());
			// An unknown publication gives an empty language and an empty publication name.
			String language = pub == null ? "" : pub.getLanguage();
			// Publication 3 and article 42 give "3-42". This is both the audio key suffix and the
			// id of the div that setContent fills.
			String id = term.getPublicationId() + "-" + term.getArtId();
			html.append("<div class=\"term\">").append(term.getHtml())
					.append(" <a class=\"audio\" href=\"?audioSearch=").append(encode(term.getHeadword() + "_" + language + "_" + id))
					.append("\">uttale</a>")
					.append("<div class=\"publication\">").append(pub == null ? "" : pub.getName()).append("</div>")
					.append("<div id=\"").append(id).append("\"></div></div>\n");
		}
		// With no hits, the page offers full-text and similar-word searches for the same words.
		if (terms.isEmpty()) {
			html.append("<p>Ingen treff for <b>").append(words).append("</b>.</p>\n")
					.append("<p><a href=\"?searchAllWords=").append(encode(words)).append("\">Søk i all tekst</a></p>\n")
					.append("<p><a href=\"?searchSimilarWords=").append(encode(words)).append("\">Søk etter lignende ord</a></p>\n");
		}
		html.append("</body></html>\n");
		// Two files in turn, so that the browser always loads a new page.
		File page = new File(ConfigFactory.getConfigManager().getOrdnettUserDirectory(), "result" + (pageCounter++ % 2) + ".html");
		try {
			Files.write(page.toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			Debug.error(this, "Could not write result page: " + ex.getMessage());
		}
		// The URL is returned whether or not the write succeeded.
		return "file://" + page.getAbsolutePath();
	}
}
