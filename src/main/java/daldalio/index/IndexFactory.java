package daldalio.index;

import java.io.File;

import daldalio.configuration.ConfigFactory;

/**
 * Hands out the one index manager, over the ordnettIndex folder of the program data directory.
 */
public class IndexFactory {

	private static IndexManager indexManager;

	private IndexFactory() {
	}

	public static synchronized IndexManager getIndexManager() {
		if (indexManager == null) {
			indexManager = new LuceneIndexManager(new File(ConfigFactory.getConfigManager().getProgramDataDir(), "ordnettIndex"));
		}
		return indexManager;
	}

	/**
	 * Forgets the manager, so that the next call opens the index anew.
	 */
	public static synchronized void resetIndexManager() {
		indexManager = null;
	}
}
