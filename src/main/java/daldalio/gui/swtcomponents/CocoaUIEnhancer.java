/*
 * Names the application, then attaches the three given listeners to the About, Preferences and
 * Quit items of the display's system menu, matching each item by its SWT ID.
 */
package daldalio.gui.swtcomponents;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Hooks About, Preferences and Quit of the macOS application menu.
 */
public class CocoaUIEnhancer {

	private final String appName;

	public CocoaUIEnhancer(String appName) {
		this.appName = appName;
	}

	public void hookApplicationMenu(Display display, Listener quitListener, Listener aboutListener, Listener preferencesListener) {
		Display.setAppName(appName);
		Menu systemMenu = display.getSystemMenu();
		// SWT gives no system menu on platforms other than macOS, so nothing is hooked there.
		if (systemMenu == null) {
			return;
		}
		// addListener adds rather than replaces, so a second call hooks each listener twice.
		for (MenuItem item : systemMenu.getItems()) {
			switch (item.getID()) {
			case SWT.ID_ABOUT:
				item.addListener(SWT.Selection, aboutListener);
				break;
			case SWT.ID_PREFERENCES:
				item.addListener(SWT.Selection, preferencesListener);
				break;
			case SWT.ID_QUIT:
				item.addListener(SWT.Selection, quitListener);
				break;
			default:
				break;
			}
		}
	}
}
