/*
 * Fetches dictionary data as JSON from an HTTP server and copies it into the local database and
 * search index, with offline variants that read files from the program data directory instead.
 * Every call to the server goes through request, which sends an optional JSON body and returns the
 * body of a 200 answer. getJson parses that body and turns any other answer or an IO failure into
 * null, so callers read null as "server not reached" and skip their work. The server time from
 * /time gates updatePublication and isOnline, and it becomes the publication's new update mark. A
 * status handler can be set beforehand to receive the progress of term installs.
 */
package daldalio.termupdate;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import daldalio.Debug;
import daldalio.OrdnettOnlineWorkerTasksEnum;
import daldalio.configuration.ConfigFactory;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.index.IndexFactory;
import daldalio.index.IndexManager;
import daldalio.objects.Language;
import daldalio.objects.Product;
import daldalio.objects.Publication;
import daldalio.objects.Term;
import daldalio.objects.User;

/**
 * Term updater that speaks HTTP and JSON to the server at the termupdater.url setting.
 */
public class JsonTermUpdater implements TermUpdater {

	/**
	 * Optional: every report goes through a null check, so updates also run without a handler.
	 */
	private TermUpdaterStatus statusHandler = null;

	@Override
	public void setStatusHandler(TermUpdaterStatus statusHandler) {
		this.statusHandler = statusHandler;
	}

	/**
	 * The setting is read on every call, so a changed URL takes effect on the next request without
	 * a new updater.
	 */
	private String getBaseUrl() {
		return ConfigFactory.getConfigManager().getProperty("termupdater.url");
	}

	/**
	 * Used for path segments built from user names and access keys, so that a / in the value is
	 * encoded instead of starting a new segment.
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Returns the body of a 200 answer, null for any other answer.
	 */
	private String request(String method, String path, JsonObject body) throws IOException {
		// Connecting may take 5 s and reading 60 s; a slower answer fails with an IOException that
		// the callers log.
		HttpURLConnection conn = (HttpURLConnection) URI.create(getBaseUrl() + path).toURL().openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(60000);
		conn.setRequestMethod(method);
		// Only a non-null body switches the connection to output; GET requests send nothing.
		if (body != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		// The finally block disconnects both on the early null return and after the body has been
		// read.
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Debug.debug(this, method + " " + path + " answered " + conn.getResponseCode());
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Non-200 answers and IO failures both become null, so callers need only one check; request
	 * logs the first case and this method logs the second.
	 */
	private JsonElement getJson(String path) {
		try {
			String answer = request("GET", path, null);
			return answer == null ? null : JsonParser.parseString(answer);
		} catch (IOException ex) {
			Debug.warn(this, "Server not reached for " + path + ": " + ex.getMessage());
			return null;
		}
	}

	/**
	 * A missing member and a JSON null both give null; other values go through getAsString, so a
	 * number such as 5 comes back as "5".
	 */
	private static String getString(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}

	/**
	 * Dates travel as epoch milliseconds: 0 gives the epoch start, while a missing member or a
	 * JSON null gives null.
	 */
	private static Date getDate(JsonObject object, String name) {
		JsonElement element = object.get(name);
		return element == null || element.isJsonNull() ? null : new Date(element.getAsLong());
	}

	private void setTask(OrdnettOnlineWorkerTasksEnum task) {
		if (statusHandler != null) {
			statusHandler.setCurrentTask(task);
		}
	}

	/**
	 * A normal update fetches only the changes made since the last update.
	 */
	@Override
	public boolean updatePublication(Publication publication) {
		return updatePublication(publication, false);
	}

	/**
	 * Installs the terms changed since the publication was updated; expired means a full reinstall
	 * that first deletes every term of the publication.
	 */
	@Override
	public boolean updatePublication(Publication publication, boolean expired) {
		// The server time is taken before the terms are fetched and then becomes the new update
		// mark, so anything changed on the server while this runs is fetched again next time.
		// Without a server time the method returns before the index is touched.
		Date serverTime = getServerTime();
		if (serverTime == null) {
			return false;
		}
		setTask(OrdnettOnlineWorkerTasksEnum.INSTALLING_TERMS);
		// since is 0 for an expired publication or one that was never updated, which asks for
		// every term; for example, an update mark of 5000 ms gives ?since=5000.
		long since = expired || publication.getUpdated() == null ? 0 : publication.getUpdated().getTime();
		JsonElement answer = getJson("/publications/" + publication.getId() + "/terms?since=" + since);
		if (answer == null) {
			return false;
		}
		IndexManager indexManager = IndexFactory.getIndexManager();
		// The old terms are deleted only after the download has succeeded, so a failed request
		// leaves them in place.
		if (expired) {
			setTask(OrdnettOnlineWorkerTasksEnum.DELETING_TERMS);
			indexManager.deleteTermsInPublication(publication.getId());
			setTask(OrdnettOnlineWorkerTasksEnum.INSTALLING_TERMS);
		}
		// The answer must be an object that holds a terms array.
		JsonArray terms = answer.getAsJsonObject().getAsJsonArray("terms");
		// Progress runs from 0 to the number of terms, and each indexed term raises the current
		// value by one.
		if (statusHandler != null) {
			statusHandler.setStatusMin(0);
			statusHandler.setStatusMax(terms.size());
		}
		int count = 0;
		for (JsonElement element : terms) {
			JsonObject json = element.getAsJsonObject();
			String headword = getString(json, "headword");
			// artId and the publication id identify the term. The search form falls back to the
			// headword only when the member is absent; a JSON null searchForm gives null.
			Term term = new Term(json.get("artId").getAsInt(), publication.getId(), headword,
					json.has("searchForm") ? getString(json, "searchForm") : headword, getString(json, "wordClass"),
					getString(json, "pronunciation"), getString(json, "html"), getString(json, "fullText"),
					getString(json, "reference"), getDate(json, "updated"));
			term.setKeywords(getString(json, "keywords"));
			term.setShortForm(getString(json, "shortForm"));
			indexManager.indexTerm(term);
			count++;
			if (statusHandler != null) {
				statusHandler.setCurrentWord(headword);
				statusHandler.setStatusCurrent(count);
			}
		}
		// deleted may be absent. Each listed artId is removed through a Term that carries only the
		// id and the publication.
		JsonArray deleted = answer.getAsJsonObject().getAsJsonArray("deleted");
		if (deleted != null && deleted.size() > 0) {
			setTask(OrdnettOnlineWorkerTasksEnum.DELETING_TERMS);
			for (JsonElement artId : deleted) {
				indexManager.deleteTerm(new Term(artId.getAsInt(), publication.getId(), null, null, null, null, null, null, null, null));
			}
		}
		indexManager.flushCache();
		// Only a run that gets this far moves the update mark. Every earlier return leaves it
		// unchanged, so the next call fetches the same changes again.
		publication.setUpdated(serverTime);
		DBFactory.getDBManager().saveOrUpdate(publication);
		Debug.info(this, "Publication " + publication.getName() + ": " + count + " terms installed.");
		return true;
	}

	@Override
	public boolean isOnline() {
		// Online means that /time gave a 200 answer with a parsable body; no other endpoint is
		// tried.
		return getServerTime() != null;
	}

	/**
	 * Null, from an unreached server or an offline file, does nothing. Each product must carry a
	 * publicationIds array, which is stored with the product.
	 */
	private void saveProducts(JsonElement products) {
		if (products == null) {
			return;
		}
		DBManager dbManager = DBFactory.getDBManager();
		for (JsonElement element : products.getAsJsonArray()) {
			JsonObject json = element.getAsJsonObject();
			Product product = new Product();
			product.setId(json.get("id").getAsInt());
			product.setName(getString(json, "name"));
			product.setUpdated(getDate(json, "updated"));
			List<Integer> publicationIds = new ArrayList<Integer>();
			for (JsonElement id : json.getAsJsonArray("publicationIds")) {
				publicationIds.add(id.getAsInt());
			}
			product.setPublicationIds(publicationIds);
			dbManager.saveOrUpdate(product);
		}
	}

	@Override
	public void updateProductList() {
		saveProducts(getJson("/products"));
	}

	/**
	 * New publications are stored as online, not installed and not active; known ones keep their state.
	 */
	@Override
	public void updatePublicationList() {
		JsonElement publications = getJson("/publications");
		if (publications == null) {
			return;
		}
		DBManager dbManager = DBFactory.getDBManager();
		for (JsonElement element : publications.getAsJsonArray()) {
			JsonObject json = element.getAsJsonObject();
			Publication pub = dbManager.getPublicationById(json.get("id").getAsInt());
			if (pub == null) {
				// A new publication is built from the id alone; name and language are then set in
				// the same way as for a known one.
				pub = new Publication(json.get("id").getAsInt(), null, null);
				pub.setOnline(true);
			}
			pub.setName(getString(json, "name"));
			pub.setLanguage(getString(json, "language"));
			dbManager.saveOrUpdate(pub);
		}
	}

	@Override
	public void updateLanguageList() {
		JsonElement languages = getJson("/languages");
		if (languages == null) {
			return;
		}
		for (JsonElement element : languages.getAsJsonArray()) {
			JsonObject json = element.getAsJsonObject();
			// Each language is built fresh from the answer; fields not in the JSON stay at the
			// Language defaults.
			Language language = new Language();
			language.setId(json.get("id").getAsInt());
			language.setMnemonic(getString(json, "mnemonic"));
			language.setName(getString(json, "name"));
			language.setFullformCode(getString(json, "fullformCode"));
			DBFactory.getDBManager().saveOrUpdate(language);
		}
	}

	@Override
	public Date getServerTime() {
		JsonElement time = getJson("/time");
		// Null when /time fails; an answer without a time member also gives null.
		return time == null ? null : getDate(time.getAsJsonObject(), "time");
	}

	private static User toUser(JsonElement element) {
		// Anything but a JSON object, including the null from a failed request, means no user.
		if (element == null || !element.isJsonObject()) {
			return null;
		}
		JsonObject json = element.getAsJsonObject();
		User user = new User();
		user.setUsername(getString(json, "username"));
		user.setPassword(getString(json, "password"));
		user.setForname(getString(json, "forname"));
		user.setSirname(getString(json, "sirname"));
		user.setCompanyName(getString(json, "companyName"));
		return user;
	}

	@Override
	public User getUserByUsernamePassword(String username, String password) {
		// The credentials go in a POST body, not in the URL; any non-200 answer gives null.
		JsonObject body = new JsonObject();
		body.addProperty("username", username);
		body.addProperty("password", password);
		try {
			String answer = request("POST", "/login", body);
			return answer == null ? null : toUser(JsonParser.parseString(answer));
		} catch (IOException ex) {
			Debug.warn(this, "Login failed: " + ex.getMessage());
			return null;
		}
	}

	@Override
	public User getUserByUsername(String username) {
		return toUser(getJson("/users/" + encode(username)));
	}

	@Override
	public User getUserByAccessKey(String accessKey) {
		return toUser(getJson("/accesskeys/" + encode(accessKey)));
	}

	/**
	 * Stores the access expiry of every publication in the user's products, makes publications
	 * whose access has expired inactive, and returns those the user has got access to anew.
	 */
	@Override
	public List<Publication> updateUsersPublicationList(User user) {
		List<Publication> newPublications = new ArrayList<Publication>();
		JsonElement products = getJson("/users/" + encode(user.getUsername()) + "/products");
		if (products == null) {
			return newPublications;
		}
		DBManager dbManager = DBFactory.getDBManager();
		// For each publication, keeps the latest expiry among all of the user's products that
		// contain it. For example, two products expiring on day 10 and day 20 that both hold
		// publication 1 leave day 20.
		Map<Integer, Date> expiries = new HashMap<Integer, Date>();
		for (JsonElement element : products.getAsJsonArray()) {
			JsonObject json = element.getAsJsonObject();
			Date expires = getDate(json, "expires");
			// Product contents come from the local database, so updateProductList must have stored
			// the products first for their publications to be found here.
			for (Integer pubId : dbManager.getPublicationsInProduct(json.get("productId").getAsInt())) {
				if (!expiries.containsKey(pubId) || expiries.get(pubId).before(expires)) {
					expiries.put(pubId, expires);
				}
			}
		}
		// One instant is used for every check, so all publications are judged against the same
		// now.
		Date now = new Date();
		for (Map.Entry<Integer, Date> expiry : expiries.entrySet()) {
			Publication pub = dbManager.getPublicationById(expiry.getKey());
			// Publications missing from the local database are skipped and get no stored expiry.
			if (pub == null) {
				continue;
			}
			Date before = dbManager.getExpireDateForPublication(pub.getId());
			// A publication counts as new when its access runs past now and it had no stored
			// expiry or one already past. For example, a stored expiry of yesterday and a new one
			// next month adds it; a stored expiry of next week does not.
			if (expiry.getValue().after(now) && (before == null || before.before(now))) {
				newPublications.add(pub);
			}
			// Access ending at or before now makes an active publication inactive; only the active
			// flag is changed.
			if (!expiry.getValue().after(now) && pub.isActive()) {
				pub.setActive(false);
				dbManager.saveOrUpdate(pub);
			}
			// The stored expiry is overwritten only after the comparison above, which needs the
			// old value.
			dbManager.setExpireDateForPublication(pub.getId(), expiry.getValue());
		}
		return newPublications;
	}

	/**
	 * Reads the server's product list from products.json in the program data directory.
	 */
	@Override
	public void updateProductListOffline() {
		File file = new File(ConfigFactory.getConfigManager().getProgramDataDir(), "products.json");
		try {
			saveProducts(JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		} catch (IOException ex) {
			Debug.warn(this, "No offline product list: " + ex.getMessage());
		}
	}

	/**
	 * Adds the binary index in <programDataDir>/<id>.zip, whose updated.dat holds the time it was
	 * built in epoch milliseconds.
	 */
	@Override
	public void installPublicationOffline(Integer publicationId) {
		File zip = new File(ConfigFactory.getConfigManager().getProgramDataDir(), publicationId + ".zip");
		Path folder = null;
		try {
			// Entries are unpacked flat into a fresh temporary folder. Only the last part of each
			// entry name is kept, so folders inside the zip are dropped and files with the same
			// name overwrite one another.
			folder = Files.createTempDirectory("daldalio-index");
			try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
				for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
					Files.copy(in, folder.resolve(new File(entry.getName()).getName()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			Path updatedFile = folder.resolve("updated.dat");
			// updated.dat must hold a number. Anything else throws here, before the delete below,
			// so a bad zip leaves the index as it was.
			Date updated = new Date(Long.parseLong(new String(Files.readAllBytes(updatedFile), StandardCharsets.UTF_8).trim()));
			// The file is removed, so the folder passed to addIndex holds only the other files.
			Files.delete(updatedFile);
			IndexManager indexManager = IndexFactory.getIndexManager();
			// The publication's current terms are deleted first, so the added index replaces them.
			indexManager.deleteTermsInPublication(publicationId);
			indexManager.addIndex(folder.toFile());
			DBManager dbManager = DBFactory.getDBManager();
			Publication pub = dbManager.getPublicationById(publicationId);
			// Without a local publication row the index is still added, but no update mark is
			// stored.
			if (pub != null) {
				pub.setUpdated(updated);
				dbManager.saveOrUpdate(pub);
			}
		} catch (Exception ex) {
			Debug.error(this, "Could not install " + zip + ": " + ex.getMessage());
		} finally {
			if (folder != null) {
				// The temporary folder goes in every case. Deepest paths come first in reverse
				// order, so each folder is already empty when it is deleted.
				try (Stream<Path> files = Files.walk(folder)) {
					files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				} catch (IOException ex) {
					Debug.warn(this, "Could not delete " + folder);
				}
			}
		}
	}

	/**
	 * The answer is ignored, and an IO failure is only logged.
	 */
	private void postUsage(String path, User user) {
		JsonObject body = new JsonObject();
		body.addProperty("username", user.getUsername());
		try {
			request("POST", path, body);
		} catch (IOException ex) {
			Debug.warn(this, "Usage not sent: " + ex.getMessage());
		}
	}

	@Override
	public void countUser(User user) {
		postUsage("/usage/count", user);
	}

	@Override
	public void logUse(User user) {
		postUsage("/usage/log", user);
	}

	@Override
	public String getBinaryIndexUrl(int indexId) {
		// Only builds the address from the current setting; nothing is fetched.
		return getBaseUrl() + "/indexes/" + indexId + ".zip";
	}
}
