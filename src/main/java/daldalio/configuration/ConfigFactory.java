package daldalio.configuration;

/**
 * Hands out the one configuration manager of the program.
 */
public class ConfigFactory {

	private static ConfigManager configManager;

	private ConfigFactory() {
	}

	public static synchronized ConfigManager getConfigManager() {
		if (configManager == null) {
			configManager = new PropertiesConfigManager();
		}
		return configManager;
	}
}
