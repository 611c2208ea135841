package daldalio;

/**
 * Levels of debug output, finest first, so that Debug can compare them with compareTo.
 */
public enum DebugLevel {
	TRACK, DEBUG, INFO, WARN, ERROR
}
