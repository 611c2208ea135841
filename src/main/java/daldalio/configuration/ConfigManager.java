/*
 * Declares the configuration the program reads: string properties with or without a default, the
 * environment to read them for, the search-hit limit, the program, data and user directories, and
 * the operating system and debug level.
 */
package daldalio.configuration;

import daldalio.DebugLevel;

/**
 * Program configuration: properties, directories and the platform the program runs on.
 */
public interface ConfigManager {

	public String getProperty(String key);

	public String getProperty(String key, String defaultValue);

	public void setProperty(String key, String value);

	public void setEnvironment(Environment environment);

	public int getMaxSearchHits();

	public String getProgramDirectory();

	public String getAbsoluteFilenameInProgramDirectory(String filename);

	public String getAbsoluteIconFilename(String iconName);

	public String getProgramDataDir();

	public String getProgramDataDirString();

	public String getOrdnettUserDirectory();

	public String getOrdnettUserDirectoryString();

	public String getWindowsApplicationDataDir();

	public OperatingSystem getOperatingSystem();

	public DebugLevel getDebugLevel();
}
