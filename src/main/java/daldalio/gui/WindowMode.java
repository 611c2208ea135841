package daldalio.gui;

/**
 * The modes of the main window.
 */
public enum WindowMode {
	MICRO, MINI, NORMAL
}
