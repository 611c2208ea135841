package daldalio.gui.browser;

import daldalio.gui.browser.swtbrowser.HtmlViewer;

public class BrowserFactory {

	static Browser iBrowser;

	private BrowserFactory() {
		// hide constructor
	}

	/**
	 * Creates one HtmlViewer on first call and returns that same instance on every later call.
	 */
	public static Browser getBrowser() {
		if (iBrowser == null) {
			iBrowser = new HtmlViewer();
		}
		return iBrowser;
	}

}
