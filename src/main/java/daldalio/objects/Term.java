/*
 * Holds one indexed article. The constructor fixes the identity, headword, text and date fields,
 * while keywords and short form are set afterwards. normalizeString is the shared rule used both
 * when storing and when querying headwords and keywords, so the two sides compare equal.
 */
package daldalio.objects;

import java.util.Date;

/**
 * One article of a publication, as it is kept in the index.
 */
public class Term {
	/**
	 * artId and publicationId together identify the term in the index.
	 */
	private final int artId;
	private final int publicationId;
	private final String headword;
	private final String headwordSearch;
	private final String wordClass;
	private final String pronunciation;
	private final String html;
	private final String fullText;
	private final String reference;
	private final Date updated;
	/**
	 * Settable after construction, as searchTerms does after rebuilding a term; null until set.
	 */
	private String keywords;
	private String shortForm;

	public Term(int artId, int publicationId, String headword, String headwordSearch, String wordClass,
			String pronunciation, String html, String fullText, String reference, Date updated) {
		this.artId = artId;
		this.publicationId = publicationId;
		this.headword = headword;
		this.headwordSearch = headwordSearch;
		this.wordClass = wordClass;
		this.pronunciation = pronunciation;
		this.html = html;
		this.fullText = fullText;
		this.reference = reference;
		this.updated = updated;
	}

	/**
	 * Lower case, trimmed, and each run of inner whitespace made one space: " Du   Kan " gives "du kan".
	 */
	public static String normalizeString(String string) {
		// Null in gives null out, so callers that may pass null must handle a null result.
		if (string == null) {
			return null;
		}
		// Trimming runs before the whitespace replace, so leading and trailing runs vanish instead
		// of becoming single spaces.
		return string.toLowerCase().trim().replaceAll("\\s+", " ");
	}

	public int getArtId() {
		return artId;
	}

	public int getPublicationId() {
		return publicationId;
	}

	public String getHeadword() {
		return headword;
	}

	public String getHeadwordSearch() {
		return headwordSearch;
	}

	public String getWordClass() {
		return wordClass;
	}

	public String getPronunciation() {
		return pronunciation;
	}

	public String getHtml() {
		return html;
	}

	public String getFullText() {
		return fullText;
	}

	public String getReference() {
		return reference;
	}

	public Date getUpdated() {
		return updated;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getShortForm() {
		return shortForm;
	}

	public void setShortForm(String shortForm) {
		this.shortForm = shortForm;
	}
}
