package daldalio.audio;

/**
 * The answer of an audio search: the html to show and the audio file to play, if just one.
 */
public class SearchResult {
	private final String html;
	private final String url;

	public SearchResult(String html, String url) {
		this.html = html;
		this.url = url;
	}

	public String getHtml() {
		return html;
	}

	public String getUrl() {
		return url;
	}
}
