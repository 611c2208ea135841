package daldalio.configuration;

/**
 * The operating systems the program knows, told apart by the os.name property.
 */
public enum OperatingSystem {
	WINDOWS, LINUX, MACOSX;

	public static OperatingSystem fromOsName(String osName) {
		String name = osName == null ? "" : osName.toLowerCase();
		if (name.startsWith("windows")) {
			return WINDOWS;
		}
		if (name.startsWith("mac")) {
			return MACOSX;
		}
		return LINUX;
	}
}
