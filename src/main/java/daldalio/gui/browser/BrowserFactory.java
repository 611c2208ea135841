/*
 * Creates one HtmlViewer on the first request and returns that same instance from then on.
 */
package daldalio.gui.browser;

import daldalio.gui.browser.swtbrowser.HtmlViewer;

public class BrowserFactory {

	static Browser browser;

	private BrowserFactory() {
		// hide constructor
	}

	public static Browser getBrowser() {
		if (browser == null) {
			browser = new HtmlViewer();
		}
		return browser;
	}

}
