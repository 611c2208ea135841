package daldalio.db;

/**
 * Base of the database managers.
 */
public abstract class DBManagerImpl implements DBManager {

	protected DBManagerImpl() {
	}
}
