package daldalio.screenreader;

import daldalio.screenreader.genericreader.ClipboardReader;

/**
 * Hands out the one screen grabber of the program.
 */
public class ScreenGrabberFactory {

	private static ScreenGrabber screenGrabber;

	private ScreenGrabberFactory() {
	}

	public static synchronized ScreenGrabber getScreenGrabber() {
		if (screenGrabber == null) {
			screenGrabber = new ClipboardReader();
		}
		return screenGrabber;
	}
}
