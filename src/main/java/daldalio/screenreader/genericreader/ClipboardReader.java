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
		lastContext = text == null ? "" : text.trim();
		return lastContext;
	}

	/**
	 * The text last read, so that it can be asked for off the GUI thread.
	 */
	@Override
	public String contextFromScreen() {
		return lastContext;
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
