package daldalio;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.db.DBFactory;

/**
 * Checks made at start: one running instance, a database with its tables, an index folder, and
 * whether both can be written.
 */
public class StatusChecker {

	private static FileChannel lockChannel = null;
	private static FileLock lock = null;
	private static boolean copiedIndex = false;

	private StatusChecker() {
	}

	/**
	 * False when another process holds the lock file in the program data directory.
	 */
	public static synchronized boolean checkApplicationLock() {
		File lockFile = new File(ConfigFactory.getConfigManager().getProgramDataDir(), "daldalio.lock");
		try {
			FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel();
			FileLock newLock = null;
			try {
				newLock = channel.tryLock();
			} catch (OverlappingFileLockException ex) {
				// held by this process already
			}
			if (newLock == null) {
				channel.close();
				return false;
			}
			lockChannel = channel;
			lock = newLock;
			return true;
		} catch (Exception ex) {
			Debug.error("daldalio.StatusChecker", "Could not lock " + lockFile + ": " + ex.getMessage());
			return false;
		}
	}

	public static synchronized void closeApplicationLock() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (lockChannel != null) {
				lockChannel.close();
			}
		} catch (Exception ex) {
			Debug.error("daldalio.StatusChecker", "Could not release lock: " + ex.getMessage());
		}
		lock = null;
		lockChannel = null;
	}

	/**
	 * Connects and creates the schema when the tables are missing.
	 */
	public static void checkDatabaseStatus() {
		DBFactory.getDBManager().connect();
		if (!DBFactory.getDBManager().upgradeToVersion("1")) {
			Debug.error("daldalio.StatusChecker", "The database could not be set up.");
		}
	}

	/**
	 * Makes the index folder when it is missing; the index then counts as set up fresh for this run.
	 */
	public static void checkIndexStatus() {
		File indexDir = getIndexDirectory();
		if (!indexDir.exists()) {
			createDirectoryIfNotExists(indexDir.getPath());
			copiedIndex = true;
		}
	}

	public static boolean hasCopiedIndex() {
		return copiedIndex;
	}

	public static boolean isReadOnly() {
		ConfigManager configManager = ConfigFactory.getConfigManager();
		File dbFile = new File(configManager.getProgramDirectory(), configManager.getProperty("sqlite.jdbc.url"));
		return !dbFile.canWrite() || !getIndexDirectory().canWrite();
	}

	public static void createDirectoryIfNotExists(String directory) {
		File dir = new File(directory);
		if (!dir.exists() && !dir.mkdirs()) {
			System.out.println("Could not create directory " + directory);
		}
	}

	private static File getIndexDirectory() {
		return new File(ConfigFactory.getConfigManager().getProgramDataDir(), "ordnettIndex");
	}
}
