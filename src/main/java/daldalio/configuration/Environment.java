package daldalio.configuration;

/**
 * The logical environments the configuration can be read for.
 */
public enum Environment {
	PROD, TEST
}
