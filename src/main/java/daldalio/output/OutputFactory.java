package daldalio.output;

import daldalio.output.manager.OutputManager;

/**
 * Hands out the one output manager of the program.
 */
public class OutputFactory {

	private static OutputManager outputManager;

	private OutputFactory() {
	}

	public static synchronized OutputManager getOutputManager() {
		if (outputManager == null) {
			outputManager = new OutputManager();
		}
		return outputManager;
	}
}
