package daldalio.gui;

/**
 * The settings dialog, as the rest of the program sees it.
 */
public interface SettingsDialog {

	public void updateActiveLanguages();
}
