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
 * Looks up stems in the fullform table of a SQLite file kept in the program directory.
 */
public class SQLiteDBManager extends DBManagerImpl {

	/**
	 * Stays null until a connect() call succeeds.
	 */
	private Connection c = null;
	private ConfigManager configManager = ConfigFactory.getConfigManager();

	private Map<String, String> normalizeMap = null;

	public SQLiteDBManager() {
		super();
	}

	@Override
	public void connect() {
		try {
			// Loads the driver class named in configuration so DriverManager can resolve the
			// jdbc:sqlite URL. A missing class ends in the outer catch and leaves c unchanged.
			Class.forName(configManager.getProperty("sqlite.jdbc.driver"));
			String url = configManager.getProperty("sqlite.jdbc.url");

			String fullformDirectory = configManager.getProgramDirectory();
			if (fullformDirectory == null) {
				Debug.error(this, "Could not find fullform directory");
			}
			// sqlite.jdbc.url holds a path relative to the program directory, not a full URL. With
			// directory /opt/app and value fullform.db this gives
			// jdbc:sqlite:/opt/app/fullform.db.
			String expandedUrl = "jdbc:sqlite:" + fullformDirectory + "/" + url;
			try {
				Debug.debug(this, "connecting to " + expandedUrl);
				c = DriverManager.getConnection(expandedUrl);				
			} catch (SQLException e) {
				Debug.debug(this, "not connecting to " + expandedUrl);
				Debug.debug(this, "Exception message: " + e.getMessage());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the stem column of every matching row, in result order and with duplicates kept. On
	 * any exception, the stems gathered so far are returned instead of being thrown.
	 */
	@Override
	public List<String> getStemFromFullform(String searchWord, String lang) {
		// Connects lazily on first use. If that fails, c is still null, and the
		// NullPointerException from prepareStatement is caught below, giving an empty list.
		if (c == null) {
			connect();
		}
		List<String> resultList = new ArrayList<String>();
		try {
			PreparedStatement prep = c
					.prepareStatement("select * from fullforms where form = ? and lang = ?");

			// Only the search word is normalized, so the form column must already hold normalized
			// spellings. lang must match the stored value exactly.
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
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void saveOrUpdate(Publication info) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void saveOrUpdate(Language language) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean isLicenseKeyUsed(String licenseKey) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean addUsedLicenseKey(String licenseKey) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Integer> getPublicationsInProduct(Integer productId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Date getExpireDateForPublication(Integer publicationId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setExpireDateForPublication(Integer publicationId,
			Date expireDate) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Publication getPublicationById(Integer publicationId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setLanguageActive(String language, boolean b) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getPublicationList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Language getLanguageById(Integer languageId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Language getLanguageByMnemonic(String mnemonic) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Language> getLanguageList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Product getProductById(Integer productId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void saveOrUpdate(Product savedProduct) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Date getNewestProductUpdateTime() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Product> getProductList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void delete(Product deleteProduct) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void delete(Publication deletePublication) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void delete(Language deleteLanguage) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public User getUserObject() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean saveOrUpdate(User newUserConfig) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getUnexpiredPublicationList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getExpiredOrUnexpiredPublicationList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	@Override
	public List<Publication> getExpiredOrUnexpiredPublicationList(boolean inclideLocal) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setPublicationVisible(Integer publicationId) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Publication getPublicationByName(String publicationName) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getActivePublicationListForLanguage(String lang) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getActivePublicationList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getActiveOnlinePublicationList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public List<Publication> getLocalPublications() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean upgradeToVersion(String currentVersion) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String[] getLanguagesSorted() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean setLanguages(String[] list) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean languageIsActive(String language) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getNextLocalArtId() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void createUserPublication(String name, String headword)
			throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
