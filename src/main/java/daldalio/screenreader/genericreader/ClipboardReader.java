package daldalio.screenreader.genericreader;

import daldalio.ApplicationContext;
import daldalio.screenreader.ScreenGrabberImp;

/**
 * Screen grabber that reads the text copied to the clipboard.
 */
public class ClipboardReader extends ScreenGrabberImp {

	@Override
	public String wordFromScreen() {
		String text = ApplicationContext.getInstance().getSelectionFromClipboard();
		return text == null ? "" : text.trim();
	}

	@Override
	public String contextFromScreen() {
		return wordFromScreen();
	}

	/**
	 * Compares the last two mouse positions read from the window.
	 */
	@Override
	public boolean mouseOnStablePoint() {
		oldMouseX = currentMouseX;
		oldMouseY = currentMouseY;
		currentMouseX = mouseFromJavaX;
		currentMouseY = mouseFromJavaY;
		return oldMouseX == currentMouseX && oldMouseY == currentMouseY;
	}
}
