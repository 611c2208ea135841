package daldalio.db;

import daldalio.db.sqlite.SQLiteDBManager;

/**
 * Hands out the one database manager of the program.
 */
public class DBFactory {

	private static DBManager dbManager;

	private DBFactory() {
	}

	public static synchronized DBManager getDBManager() {
		if (dbManager == null) {
			dbManager = new SQLiteDBManager();
		}
		return dbManager;
	}
}
