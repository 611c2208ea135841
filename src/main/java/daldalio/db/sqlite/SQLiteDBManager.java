/*
 * Keeps all program data in one SQLite file whose JDBC URL is built from the configured driver,
 * URL and program directory. Apart from getStemFromFullform, reads and writes go through the
 * synchronized helpers update and query. These open the connection on demand, bind parameters and
 * log failures instead of throwing, so callers see -1, an empty list or null. RowReader lambdas
 * turn rows into objects. Booleans are stored as 0/1 integers and dates as epoch milliseconds, so
 * the readers and the UNEXPIRED filter can compare them.
 */
package daldalio.db.sqlite;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.sql.Types;

import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.db.DBManagerImpl;
import daldalio.objects.Language;
import daldalio.objects.Product;
import daldalio.objects.Publication;
import daldalio.objects.Term;
import daldalio.objects.User;

/**
 * The database for everything: publications, products, languages, the user, used licence keys,
 * local term ids and the fullform table, in a SQLite file kept in the program directory.
 */
public class SQLiteDBManager extends DBManagerImpl {

	private Connection connection = null;
	/**
	 * Taken once at construction; it supplies the driver class, the database file name and the
	 * program directory.
	 */
	private ConfigManager configManager = ConfigFactory.getConfigManager();

	private Map<String, String> normalizeMap = null;

	public SQLiteDBManager() {
		super();
	}

	@Override
	public void connect() {
		try {
			// Loads the driver class named in configuration so DriverManager can resolve the
			// jdbc:sqlite URL. A missing class ends in the outer catch and leaves connection unchanged.
			Class.forName(configManager.getProperty("sqlite.jdbc.driver"));
			String url = configManager.getProperty("sqlite.jdbc.url");

			String fullformDirectory = configManager.getProgramDirectory();
			if (fullformDirectory == null) {
				Debug.error(this, "Could not find fullform directory");
			}
			// With program directory /home/u/app and configured url data.db this gives
			// jdbc:sqlite:/home/u/app/data.db.
			String expandedUrl = "jdbc:sqlite:" + fullformDirectory + "/" + url;
			try {
				Debug.debug(this, "connecting to " + expandedUrl);
				// On failure connection keeps its old value, normally null, which connection()
				// then turns into an SQLException.
				connection = DriverManager.getConnection(expandedUrl);				
			} catch (SQLException e) {
				Debug.debug(this, "not connecting to " + expandedUrl);
				Debug.debug(this, "Exception message: " + e.getMessage());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public List<String> getStemFromFullform(String searchWord, String lang) {
		// Connects lazily on first use. If that fails, connection is still null, and the
		// NullPointerException from prepareStatement is caught below, giving an empty list.
		if (connection == null) {
			connect();
		}
		List<String> resultList = new ArrayList<String>();
		try (PreparedStatement prep = connection
					.prepareStatement("select * from fullforms where form = ? and lang = ?")) {

			// The search word is normalized with Term.normalizeString before it is matched against
			// the form column; every matching row adds its stem, so several stems may come back.
			prep.setString(1, Term.normalizeString(searchWord));
			prep.setString(2, lang);

			ResultSet result = prep.executeQuery();
			while (result.next()) {
				resultList.add(result.getString("stem"));
				Debug.debug(this, "Fra tabell " + result.getString("stem"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return resultList;
	}

	@Override
	public void disconnect() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException ex) {
			Debug.error(this, "Error closing database: " + ex.getMessage());
		}
		// Cleared even when close failed, so the next call opens a fresh connection.
		connection = null;
	}

	/**
	 * Shared entry point of update and query: connects on first use and turns a failed connect
	 * into an SQLException, which those helpers catch and log.
	 */
	private Connection connection() throws SQLException {
		if (connection == null) {
			connect();
		}
		if (connection == null) {
			throw new SQLException("No database connection");
		}
		return connection;
	}

	/**
	 * Runs an update with the values as parameters; Dates are stored as epoch milliseconds.
	 */
	private synchronized int update(String sql, Object... values) {
		try (PreparedStatement prep = connection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				// Dates go in as epoch milliseconds and Booleans as 1 or 0, matching toDate and
				// the == 1 checks of the row readers; for example true binds 1.
				if (value instanceof Date) {
					prep.setLong(i + 1, ((Date) value).getTime());
				} else if (value instanceof Boolean) {
					prep.setInt(i + 1, ((Boolean) value) ? 1 : 0);
				} else if (value == null) {
					prep.setNull(i + 1, Types.NULL);
				} else {
					prep.setObject(i + 1, value);
				}
			}
			// Returns the affected row count, or -1 after any SQLException including a missing
			// connection; callers test < 1 to fall back to an insert and >= 0 for success.
			return prep.executeUpdate();
		} catch (SQLException ex) {
			Debug.error(this, "Error in update " + sql + ": " + ex.getMessage());
			return -1;
		}
	}

	private interface RowReader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * Unlike update, values are bound with setObject only, so callers pass times as long
	 * milliseconds, as with System.currentTimeMillis(). Rows read before an error stay in the
	 * list; an error before the first row gives an empty list.
	 */
	private synchronized <T> List<T> query(String sql, RowReader<T> reader, Object... values) {
		List<T> list = new ArrayList<T>();
		try (PreparedStatement prep = connection().prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				prep.setObject(i + 1, values[i]);
			}
			ResultSet rs = prep.executeQuery();
			while (rs.next()) {
				list.add(reader.read(rs));
			}
		} catch (SQLException ex) {
			Debug.error(this, "Error in query " + sql + ": " + ex.getMessage());
		}
		return list;
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * getLong yields 0 for SQL NULL, so wasNull is what lets a missing date come back as null
	 * rather than the epoch.
	 */
	private static Date toDate(ResultSet rs, String column) throws SQLException {
		long time = rs.getLong(column);
		return rs.wasNull() ? null : new Date(time);
	}

	/**
	 * Flags read as true only for the stored value 1; any other value, including NULL, reads
	 * false.
	 */
	private static final RowReader<Publication> PUBLICATION = rs -> {
		Publication pub = new Publication(rs.getInt("id"), rs.getString("name"), rs.getString("language"));
		pub.setUpdated(toDate(rs, "updated"));
		pub.setOnline(rs.getInt("online") == 1);
		pub.setInstalled(rs.getInt("installed") == 1);
		pub.setActive(rs.getInt("active") == 1);
		return pub;
	};

	private static final RowReader<Language> LANGUAGE = rs -> {
		Language language = new Language();
		language.setId(rs.getInt("id"));
		language.setMnemonic(rs.getString("mnemonic"));
		language.setName(rs.getString("name"));
		language.setFullformCode(rs.getString("fullform_code"));
		return language;
	};

	/**
	 * An instance field, not static like the others, because it calls getPublicationsInProduct.
	 * Each product row therefore runs a second query while the outer one is still reading, which
	 * the reentrant synchronized query allows.
	 */
	private final RowReader<Product> product = rs -> {
		Product product = new Product();
		product.setId(rs.getInt("id"));
		product.setName(rs.getString("name"));
		product.setUpdated(toDate(rs, "updated"));
		product.setPublicationIds(getPublicationsInProduct(product.getId()));
		return product;
	};

	/** Local publications never expire; online ones only while their access expiry lies ahead. */
	private static final String UNEXPIRED = "(online = 0 OR (expires IS NOT NULL AND expires > ?))";

	/**
	 * The where text is spliced in and values fill its placeholders in order, so a clause ending
	 * in UNEXPIRED must pass the current time last.
	 */
	private List<Publication> publications(String where, Object... values) {
		return query("select * from publications where " + where + " order by id", PUBLICATION, values);
	}

	@Override
	public void saveOrUpdate(Publication info) {
		// Updates first; when no row changed or the update failed, inserts a new row with the
		// object's own id.
		if (update("update publications set name = ?, language = ?, updated = ?, online = ?, installed = ?, active = ? where id = ?",
				info.getName(), info.getLanguage(), info.getUpdated(), info.isOnline(), info.isInstalled(), info.isActive(), info.getId()) < 1) {
			update("insert into publications (id, name, language, updated, online, installed, active) values (?, ?, ?, ?, ?, ?, ?)",
					info.getId(), info.getName(), info.getLanguage(), info.getUpdated(), info.isOnline(), info.isInstalled(), info.isActive());
		}
	}

	@Override
	public void saveOrUpdate(Language language) {
		// insert or replace overwrites any row that clashes with this one on a unique key, so one
		// statement serves both new and existing languages.
		update("insert or replace into languages (id, mnemonic, name, fullform_code) values (?, ?, ?, ?)",
				language.getId(), language.getMnemonic(), language.getName(), language.getFullformCode());
	}

	@Override
	public boolean isLicenseKeyUsed(String licenseKey) {
		// Any matching row counts as used; a failed query gives false.
		return !query("select license_key from license_keys where license_key = ?", rs -> rs.getString(1), licenseKey).isEmpty();
	}

	@Override
	public boolean addUsedLicenseKey(String licenseKey) {
		// insert or ignore makes adding an already used key still succeed; only a statement error
		// returns false.
		return update("insert or ignore into license_keys (license_key) values (?)", licenseKey) >= 0;
	}

	@Override
	public List<Integer> getPublicationsInProduct(Integer productId) {
		return query("select publication_id from product_publications where product_id = ? order by publication_id", rs -> rs.getInt(1), productId);
	}

	@Override
	public Date getExpireDateForPublication(Integer publicationId) {
		// null both for an unknown id and for a publication without an expiry date.
		return first(query("select expires from publications where id = ?", rs -> toDate(rs, "expires"), publicationId));
	}

	@Override
	public void setExpireDateForPublication(Integer publicationId,
			Date expireDate) {
		// A null date stores SQL NULL, which UNEXPIRED treats as expired for an online
		// publication.
		update("update publications set expires = ? where id = ?", expireDate, publicationId);
	}

	@Override
	public Publication getPublicationById(Integer publicationId) {
		return first(publications("id = ?", publicationId));
	}

	@Override
	public void setLanguageActive(String language, boolean active) {
		if (update("update language_order set active = ? where code = ?", active, language) < 1) {
			// An unknown language is appended at the end: with positions 0 to 2 stored, count(*)
			// is 3 and becomes its position.
			update("insert into language_order (code, position, active) values (?, (select count(*) from language_order), ?)", language, active);
		}
	}

	@Override
	public List<Publication> getPublicationList() {
		// The always-true clause lets the shared helper return every publication.
		return publications("1 = 1");
	}

	@Override
	public Language getLanguageById(Integer languageId) {
		return first(query("select * from languages where id = ?", LANGUAGE, languageId));
	}

	@Override
	public Language getLanguageByMnemonic(String mnemonic) {
		return first(query("select * from languages where mnemonic = ?", LANGUAGE, mnemonic));
	}

	@Override
	public List<Language> getLanguageList() {
		return query("select * from languages order by id", LANGUAGE);
	}

	@Override
	public Product getProductById(Integer productId) {
		return first(query("select * from products where id = ?", product, productId));
	}

	@Override
	public void saveOrUpdate(Product savedProduct) {
		update("insert or replace into products (id, name, updated) values (?, ?, ?)",
				savedProduct.getId(), savedProduct.getName(), savedProduct.getUpdated());
		// The link rows are rewritten from scratch: all old ones go, then one row is added per id
		// in the product's list.
		update("delete from product_publications where product_id = ?", savedProduct.getId());
		for (Integer publicationId : savedProduct.getPublicationIds()) {
			update("insert into product_publications (product_id, publication_id) values (?, ?)", savedProduct.getId(), publicationId);
		}
	}

	@Override
	public Date getNewestProductUpdateTime() {
		// max over an empty table still yields one row holding NULL, which toDate turns into null.
		return first(query("select max(updated) as updated from products", rs -> toDate(rs, "updated")));
	}

	@Override
	public List<Product> getProductList() {
		return query("select * from products order by id", product);
	}

	@Override
	public void delete(Product deleteProduct) {
		// Link rows are removed before the product row itself.
		update("delete from product_publications where product_id = ?", deleteProduct.getId());
		update("delete from products where id = ?", deleteProduct.getId());
	}

	@Override
	public void delete(Publication deletePublication) {
		update("delete from publications where id = ?", deletePublication.getId());
	}

	@Override
	public void delete(Language deleteLanguage) {
		update("delete from languages where id = ?", deleteLanguage.getId());
	}

	@Override
	public User getUserObject() {
		// Only the first row is read; an empty table gives null.
		return first(query("select * from users", rs -> {
			User user = new User();
			user.setUsername(rs.getString("username"));
			user.setPassword(rs.getString("password"));
			user.setForname(rs.getString("forname"));
			user.setSirname(rs.getString("sirname"));
			user.setCompanyName(rs.getString("company_name"));
			return user;
		}));
	}

	/**
	 * One user is kept: saving replaces the one stored before.
	 */
	@Override
	public boolean saveOrUpdate(User newUserConfig) {
		update("delete from users");
		// True only when the insert added exactly one row; if it fails, the table is left empty
		// after the delete above.
		return update("insert into users (username, password, forname, sirname, company_name) values (?, ?, ?, ?, ?)",
				newUserConfig.getUsername(), newUserConfig.getPassword(), newUserConfig.getForname(),
				newUserConfig.getSirname(), newUserConfig.getCompanyName()) == 1;
	}

	@Override
	public List<Publication> getUnexpiredPublicationList() {
		// The current time in milliseconds fills the single placeholder of UNEXPIRED.
		return publications(UNEXPIRED, System.currentTimeMillis());
	}

	@Override
	public List<Publication> getExpiredOrUnexpiredPublicationList() {
		return getExpiredOrUnexpiredPublicationList(false);
	}

	/**
	 * The online publications the user has or has had access to, and the local ones when asked.
	 */
	@Override
	public List<Publication> getExpiredOrUnexpiredPublicationList(boolean includeLocal) {
		// With includeLocal, returns local publications plus online ones with any expiry, past or
		// future; without it, returns only the online ones that have an expiry.
		return publications(includeLocal ? "(online = 0 OR expires IS NOT NULL)" : "(online = 1 AND expires IS NOT NULL)");
	}

	@Override
	public void setPublicationVisible(Integer publicationId) {
		// Only switches active on; nothing here switches it off again.
		update("update publications set active = 1 where id = ?", publicationId);
	}

	@Override
	public Publication getPublicationByName(String publicationName) {
		return first(publications("name = ?", publicationName));
	}

	@Override
	public List<Publication> getActivePublicationListForLanguage(String lang) {
		return publications("active = 1 AND installed = 1 AND language = ? AND " + UNEXPIRED, lang, System.currentTimeMillis());
	}

	@Override
	public List<Publication> getActivePublicationList() {
		return publications("active = 1 AND installed = 1 AND " + UNEXPIRED, System.currentTimeMillis());
	}

	@Override
	public List<Publication> getActiveOnlinePublicationList() {
		return publications("online = 1 AND active = 1 AND installed = 1 AND " + UNEXPIRED, System.currentTimeMillis());
	}

	@Override
	public List<Publication> getLocalPublications() {
		return publications("online = 0");
	}

	/**
	 * Applies the schema file of the program directory when the tables are missing.
	 */
	@Override
	public boolean upgradeToVersion(String currentVersion) {
		// The publications table alone is taken as proof that the schema exists; currentVersion is
		// only logged.
		if (!query("select name from sqlite_master where type = 'table' and name = 'publications'", rs -> rs.getString(1)).isEmpty()) {
			return true;
		}
		Debug.info(this, "Creating database schema version " + currentVersion);
		try (Statement statement = connection().createStatement()) {
			File schema = new File(configManager.getAbsoluteFilenameInProgramDirectory(File.separator + "daldalio.sql"));
			// The whole schema file is read as UTF-8 and passed to a single executeUpdate call.
			statement.executeUpdate(new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
			return true;
		} catch (Exception ex) {
			Debug.error(this, "Could not create schema: " + ex.getMessage());
			return false;
		}
	}

	@Override
	public String[] getLanguagesSorted() {
		return query("select code from language_order order by position", rs -> rs.getString(1)).toArray(new String[0]);
	}

	/**
	 * Keeps the given order and on/off state, each entry "code,1" or "code,0".
	 */
	@Override
	public boolean setLanguages(String[] list) {
		// ok turns false when the delete fails or any insert does not add exactly one row, but the
		// remaining entries are still written.
		boolean ok = update("delete from language_order") >= 0;
		for (int i = 0; i < list.length; i++) {
			// "xx,0" stores xx inactive at position i; an entry with no comma, such as "xx", is
			// stored active.
			String[] parts = list[i].split(",");
			ok &= update("insert or replace into language_order (code, position, active) values (?, ?, ?)",
					parts[0], i, parts.length < 2 || parts[1].equals("1")) == 1;
		}
		return ok;
	}

	@Override
	public boolean languageIsActive(String language) {
		Integer active = first(query("select active from language_order where code = ?", rs -> rs.getInt(1), language));
		// A language with no row counts as active; for example, a code never stored returns true.
		return active == null || active == 1;
	}

	@Override
	public synchronized int getNextLocalArtId() {
		Integer last = first(query("select value from counters where name = 'localArtId'", rs -> rs.getInt(1)));
		// The read and the write share this method's lock, so concurrent callers get distinct ids.
		// With 41 stored, 42 is stored and returned; an empty table starts at 1.
		int next = last == null ? 1 : last + 1;
		update("insert or replace into counters (name, value) values ('localArtId', ?)", next);
		return next;
	}

	/**
	 * Local publications take ids from 1000000 up, above those of the server.
	 */
	@Override
	public void createUserPublication(String name, String headword)
			throws Exception {
		// Names must be unique; a clash throws before any id is taken.
		if (getPublicationByName(name) != null) {
			throw new Exception("Ordlisten " + name + " finnes fra før.");
		}
		// max(id) over no rows yields NULL, which getInt reads as 0, hence the 0 check. The first
		// local list gets 1000000, and with 1000004 present the next gets 1000005.
		Integer id = first(query("select max(id) from publications where id >= 1000000", rs -> rs.getInt(1)));
		Publication pub = new Publication(id == null || id == 0 ? 1000000 : id + 1, name, headword);
		pub.setOnline(false);
		pub.setInstalled(true);
		pub.setActive(true);
		// No row has this id yet, so saveOrUpdate falls through to its insert.
		saveOrUpdate(pub);
	}
}
