/*
 * Keeps the user's General-tab settings in a properties file in the user directory. The file is
 * loaded once, when the single instance is first made, and rewritten whole on every change.
 * Getters fall back to defaults for missing keys. A file that cannot be read or written is only
 * logged, and the settings stay in memory.
 */
package daldalio.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import daldalio.Debug;

/**
 * The user's own settings from the General tab, kept in a properties file in the user directory.
 * Every setter saves the file at once.
 */
public class MyPageSettings {

	/**
	 * Made lazily by the synchronized getInstance, so every caller shares one set of properties.
	 */
	private static MyPageSettings instance;
	private final Properties settings = new Properties();
	private final File file;

	private MyPageSettings() {
		file = new File(ConfigFactory.getConfigManager().getOrdnettUserDirectory(), "mypage.properties");
		// With no file yet, every getter returns its default until a setter writes one.
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				settings.load(in);
			} catch (IOException ex) {
				Debug.error(this, "Could not read settings: " + ex.getMessage());
			}
		}
	}

	public static synchronized MyPageSettings getInstance() {
		if (instance == null) {
			instance = new MyPageSettings();
		}
		return instance;
	}

	private boolean getBoolean(String key, boolean defaultValue) {
		// parseBoolean gives false for any text except true in any case, so a stored "yes" reads
		// as false rather than the default.
		return Boolean.parseBoolean(settings.getProperty(key, Boolean.toString(defaultValue)));
	}

	private int getInt(String key, int defaultValue) {
		try {
			// A stored value that is not a number, such as "abc", gives the default instead of an
			// exception.
			return Integer.parseInt(settings.getProperty(key, Integer.toString(defaultValue)));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Synchronized so two changes cannot write the file at once; store writes every key, not just
	 * the changed one.
	 */
	private synchronized void set(String key, Object value) {
		settings.setProperty(key, String.valueOf(value));
		try (OutputStream out = new FileOutputStream(file)) {
			settings.store(out, "Mine innstillinger");
		} catch (IOException ex) {
			Debug.error(this, "Could not save settings: " + ex.getMessage());
		}
	}

	public boolean isAutoUpdateOnline() {
		return getBoolean("autoUpdateOnline", true);
	}

	public void setAutoUpdateOnline(boolean autoUpdateOnline) {
		set("autoUpdateOnline", autoUpdateOnline);
	}

	public boolean isAutoHide() {
		return getBoolean("autoHide", true);
	}

	public void setAutoHide(boolean autoHide) {
		set("autoHide", autoHide);
	}

	/**
	 * 0 is off; 1, 2 and 3 look up copied text, 2 only while the mouse rests.
	 */
	public int getAutoSearchType() {
		return getInt("autoSearchType", 1);
	}

	public void setAutoSearchType(int autoSearchType) {
		set("autoSearchType", autoSearchType);
	}

	/**
	 * 0 micro, 1 mini, 2 normal.
	 */
	public int getDefaultMode() {
		return getInt("defaultMode", 1);
	}

	public void setDefaultMode(int defaultMode) {
		set("defaultMode", defaultMode);
	}

	public boolean isAlwaysOnTop() {
		return getBoolean("alwaysOnTop", false);
	}

	public void setAlwaysOnTop(boolean alwaysOnTop) {
		set("alwaysOnTop", alwaysOnTop);
	}

	public boolean isAutoComplete() {
		return getBoolean("autoComplete", true);
	}

	public void setAutoComplete(boolean autoComplete) {
		set("autoComplete", autoComplete);
	}
}
