/*
 * Declares the storage operations the program relies on. They cover saving, loading, listing and
 * deleting publications, products and languages, keeping one user record, and remembering used
 * licence keys. They also cover ordering and switching languages, handing out local ids and
 * looking up fullform stems. SQLiteDBManager supplies every one of these methods over a single
 * SQLite connection that it opens on first use, so callers need not call connect first. After
 * disconnect, the next call opens the connection again.
 */
package daldalio.db;

import java.util.Date;
import java.util.List;

import daldalio.objects.Language;
import daldalio.objects.Product;
import daldalio.objects.Publication;
import daldalio.objects.User;

public interface DBManager {

	public void connect();

	public void disconnect();

	public void saveOrUpdate(Publication info);

	public void saveOrUpdate(Language language);

	/**
	 * isLicenseKeyUsed and addUsedLicenseKey work as a pair: in the SQLite implementation a key
	 * added once is reported as used from then on.
	 */
	public boolean isLicenseKeyUsed(String licenseKey);

	public boolean addUsedLicenseKey(String licenseKey);

	public List<Integer> getPublicationsInProduct(Integer productId);

	public Date getExpireDateForPublication(Integer publicationId);

	public void setExpireDateForPublication(Integer publicationId,
			Date expireDate);

	public Publication getPublicationById(Integer publicationId);

	public void setLanguageActive(String language, boolean active);

	public List<Publication> getPublicationList();

	public Language getLanguageById(Integer languageId);

	public Language getLanguageByMnemonic(String mnemonic);

	public List<Language> getLanguageList();

	public Product getProductById(Integer productId);

	public void saveOrUpdate(Product savedProduct);

	public Date getNewestProductUpdateTime();

	public List<Product> getProductList();

	public void delete(Product deleteProduct);
	
	public void delete(Publication deletePublication);
	
	public void delete(Language deleteLanguage);

	public User getUserObject();

	public boolean saveOrUpdate(User newUserConfig);

	/**
	 * In the SQLite implementation the three list variants differ only in which publications they
	 * let through by online flag and expiry date.
	 */
	public List<Publication> getUnexpiredPublicationList();
	
	public List<Publication> getExpiredOrUnexpiredPublicationList();
	
	public List<Publication> getExpiredOrUnexpiredPublicationList(boolean includeLocal);

	public void setPublicationVisible(Integer publicationId);

	public Publication getPublicationByName(String publicationName);

	public List<Publication> getActivePublicationListForLanguage(String lang);
	
	public List<Publication> getActivePublicationList();

	public List<Publication> getActiveOnlinePublicationList();

	public List<Publication> getLocalPublications();

	public boolean upgradeToVersion(String currentVersion);

	public String[] getLanguagesSorted();

	public boolean setLanguages(String[] languages);

	public boolean languageIsActive(String language);

	public int getNextLocalArtId();

	public void createUserPublication(String name, String headword) throws Exception;

	public List<String> getStemFromFullform(String searchWord, String lang);
}
