package daldalio.termupdate;

/**
 * Hands out the one term updater of the program.
 */
public class TermUpdaterFactory {

	private static TermUpdater termUpdater;

	private TermUpdaterFactory() {
	}

	public static synchronized TermUpdater getTermUpdater() {
		if (termUpdater == null) {
			termUpdater = new JsonTermUpdater();
		}
		return termUpdater;
	}
}
