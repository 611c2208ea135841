/*
 * Wraps an SWT browser widget and turns clicks on links with a query string into program actions
 * instead of page loads. setUIElement must run first. It stores the widget and attaches a load
 * listener that clears the lock flag, plus a JavaScript function the page calls with the user's
 * selection. It also attaches a location listener that decodes each URL and routes it to searches,
 * external viewing or audio lookup. New pages come from the OutputManager and are loaded through
 * gotoUrl.
 */
package daldalio.gui.browser.swtbrowser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.gui.browser.Browser;
import daldalio.output.manager.OutputManager;

import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;

public class HtmlViewer implements Browser {

	private org.eclipse.swt.browser.Browser browser = null;
	private OutputManager outputManager;
	/**
	 * Static, so shared across instances: the last selection already searched, used to skip
	 * repeats.
	 */
	public static String selectionWord = "";
	/**
	 * Set by gotoUrl and cleared when a page finishes loading.
	 */
	private boolean lock = false;

	public HtmlViewer() {
		this.outputManager = new OutputManager();
	}

	/**
	 * Makes text fit inside a single-quoted JavaScript literal. Backslash and quote are escaped,
	 * newline becomes \n, carriage return is dropped, and U+2028/U+2029, which would end the
	 * literal, are escaped. For example, it's followed by CR LF becomes it\'s\n.
	 */
	private static String escapeJavaScriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				break;
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	public void gotoUrl(String url) {
		if (lock) {
		}
		lock = true;
		// Needs setUIElement to have stored the widget first.
		browser.setUrl(url);
	}

	public boolean isFirstPageRendered() {
		return false;
	}

	public void setFirstPageRendered(boolean firstPageRendered) {

	}

	@Override
	public OutputManager getOutputManager() {
		return this.outputManager;
	}

	@Override
	public void setOutputManager(OutputManager outputManager) {
		this.outputManager = outputManager;
	}

	public void refreshUrl() {

	}

	public void setSize(int width, int containerHeight) {

	}

	@Override
	public Object getUIElement() {
		return browser;
	}

	@Override
	public void setUIElement(Object browser) {
		if (browser instanceof org.eclipse.swt.browser.Browser) {
			this.browser = (org.eclipse.swt.browser.Browser) browser;

			this.browser.addProgressListener(new ProgressListener() {
				@Override
				public void changed(ProgressEvent event) {
					// do nothing
				}

				@Override
				public void completed(ProgressEvent event) {
					lock = false;
				}
			});

			// Registers reportSelection as a JavaScript function in the widget's pages; its
			// arguments arrive as Java objects.
			new BrowserFunction(this.browser, "reportSelection") {
				@Override
				public Object function(Object[] arguments) {
					if (arguments.length > 0 && arguments[0] instanceof String) {
						String selection = (String) arguments[0];

						// Searches only for a non-empty selection that differs from the last one
						// and has no spaces. Selecting "hus" searches, "et hus" does not, and
						// selecting "hus" again does not.
						if (selection.length() > 0 && !selectionWord.equals(selection) && selection.split(" ").length == 1) {
							selectionWord = selection;
							ApplicationContext.getInstance().doSearchAllHeadWords(selection);
						}
					}
					return null;
				}
			};

			this.browser.addLocationListener(new LocationListener() {

				@Override
				public void changing(LocationEvent le) {
					String url = le.location;

					if (url != null) {
						// URLs without a query string load normally.
						if (url.contains("?")) {
							String urlString = url;

							try {
								// %C3 is the UTF-8 lead byte of letters such as å (%C3%A5);
								// without it the URL is read as ISO-8859-1. If decoding fails, the
								// raw URL is used.
								urlString = URLDecoder.decode(urlString, urlString.contains("C3") ? "UTF-8" : "ISO-8859-1");
							} catch (UnsupportedEncodingException | IllegalArgumentException ex) {
								ex.printStackTrace();
							}
							if (urlString.contains("destination=external")) {

								Debug.debug(this, "Will open in external window.");
								try {
									if (!urlString.startsWith("file:/") && !urlString.startsWith("http://")) {
										urlString = urlString.substring(0, urlString.indexOf("?"));
										urlString = "file:///" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/" + urlString);
									}
									urlString = urlString.replaceAll(" ", "%20");
									if (urlString.contains("lexin")) {
										urlString = urlString.replaceAll("\\?destination=external", "");
									} else {
										System.out.println("devuser: external url: |" + urlString + "|");
									}
									ApplicationContext.getInstance().browseUrl(urlString);
									urlString = "file:///" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/Minigrammatikker.htm");
									// Cancelling the navigation keeps the current page in the
									// widget while the URL opens elsewhere.
									le.doit = false;
									return;
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								le.doit = false;
								return;
							} else if (urlString.contains("search=") && urlString.contains("publications=")) {
								// The OutputManager builds the result page and gotoUrl loads it,
								// while the clicked URL itself is cancelled.
								String newUrl = outputManager.createHtmlFromHrefWithNewSearch(urlString);
								gotoUrl(newUrl);
								le.doit = false;
								return;
							} else if (urlString.contains("search=")) {
								String newUrl = outputManager.createHtmlFromHrefWithoutPubWithNewSearch(urlString);
								gotoUrl(newUrl);
								le.doit = false;
								return;
							} else if (urlString.contains("searchAllWords=")) {
								String key = "?searchAllWords=";
								// Takes everything after the key; for example,
								// ?searchAllWords=to%20be gives to be.
								String s = urlString.substring(urlString.indexOf(key) + key.length(), urlString.length());
								s = s.replaceAll("%20", " ");
								ApplicationContext.getInstance().doSearchAllWords(s);
								le.doit = false;
								return;
							} else if (urlString.contains("searchSimilarWords=")) {
								String key = "?searchSimilarWords=";
								String s = urlString.substring(urlString.indexOf(key) + key.length(), urlString.length());
								s = s.replaceAll("%20", " ");
								// A similar-words search is the head-word search with ~ appended
								// to the word.
								ApplicationContext.getInstance().doSearchAllHeadWords(s + "~");
								le.doit = false;
								return;
							} else if (urlString.contains("audioFile=")) {
								String key = "?audioFile=";
								String s = urlString.substring(urlString.indexOf(key) + key.length(), urlString.length());
								// Decoding turned %23 into #; this restores it before the path is
								// passed on.
								s = s.replaceAll("#", "%23");
								ApplicationContext.getInstance().playAudioLink(s);
								le.doit = false;
								return;
							} else if (urlString.contains("audioSearch=")) {
								String key = "?audioSearch=";
								String s = urlString.substring(urlString.indexOf(key) + key.length(), urlString.length());
								// The value needs at least three parts separated by _; for
								// example, hello_en_12 gives phrase hello, language en and id 12.
								String[] splitted = s.split("_");
								String phrase = splitted[0];
								String language = splitted[1];
								String id = splitted[2];
								Debug.debug(this, "User clicked audio link: " + phrase + " : " + language + " : " + id);

								String htmlResult = ApplicationContext.getInstance().audioFileSearch(phrase, language);

								le.doit = false;
								// A null result leaves the page unchanged.
								if (htmlResult != null) {
									// escape for use inside a single-quoted JavaScript string
									String jsId = escapeJavaScriptString(id);
									htmlResult = escapeJavaScriptString(htmlResult);

									// Calls the page's setContent function with the id and the
									// escaped HTML, so the result lands in the page without a
									// reload.
									HtmlViewer.this.browser.execute("setContent('" + jsId + "','" + htmlResult + "');");
								}
								return;
							}
						}
					}

				}

				@Override
				public void changed(LocationEvent le) {
				}
			});

		}

	}

}
