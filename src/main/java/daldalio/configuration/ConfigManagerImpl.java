package daldalio.configuration;

import java.io.File;

import daldalio.DebugLevel;

/**
 * Defaults shared by the configuration managers: the program directory is the working directory,
 * and the program data directory is its data folder.
 */
public abstract class ConfigManagerImpl implements ConfigManager {

	@Override
	public String getProgramDirectory() {
		return System.getProperty("user.dir");
	}

	@Override
	public String getAbsoluteFilenameInProgramDirectory(String filename) {
		return getProgramDirectory() + filename;
	}

	@Override
	public String getProgramDataDir() {
		return getProgramDirectory() + File.separator + "data";
	}

	@Override
	public DebugLevel getDebugLevel() {
		try {
			return DebugLevel.valueOf(getProperty("debug.level", "INFO").trim().toUpperCase());
		} catch (IllegalArgumentException ex) {
			return DebugLevel.INFO;
		}
	}

	@Override
	public String getWindowsApplicationDataDir() {
		return System.getenv("APPDATA");
	}

	@Override
	public OperatingSystem getOperatingSystem() {
		return OperatingSystem.fromOsName(System.getProperty("os.name"));
	}
}
