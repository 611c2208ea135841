/*
 * Runs four steps in name order against the server started by TestEnvironment. The steps share one
 * data directory and database, so each one builds on the state the previous step left. The steps
 * check the first start without the server and without a user, the install of the chosen
 * dictionaries and an expired one, packing one publication into a zip index, and installing from
 * that zip without the server. runWorker runs the worker to its end and reports the task it
 * stopped on, which is what most of the asserts compare.
 */
package daldalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import daldalio.configuration.ConfigFactory;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.index.IndexFactory;
import daldalio.objects.Publication;
import daldalio.objects.User;

/**
 * The online worker and IndexBinaryBuilder against the stand-in server, step by step on one
 * data directory: offline first start, install, binary index, offline install from it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineWorkerTest {

	/**
	 * Kept from setup, so a step that points the updater elsewhere can restore it.
	 */
	private static String serverUrl;
	private static final DBManager db = DBFactory.getDBManager();

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.setUp("online", true);
		serverUrl = ConfigFactory.getConfigManager().getProperty("termupdater.url");
	}

	/**
	 * Waits on get before reading the task the worker ended on.
	 */
	private static OrdnettOnlineWorkerTasksEnum runWorker() throws Exception {
		OrdnettOnlineWorker worker = new OrdnettOnlineWorker();
		worker.execute();
		worker.get();
		return worker.getCurrentTask();
	}

	private static int termCount(int publicationId) {
		return IndexFactory.getIndexManager().findTermCountInPublication(db.getPublicationById(publicationId));
	}

	@Test
	public void step1OfflineFirstStartNeedsActivation() throws Exception {
		// With the updater pointed away from the server and no user stored, the worker ends asking
		// for a license key. With the server back, it asks for a user name and password instead.
		ConfigFactory.getConfigManager().setProperty("termupdater.url", "http://localhost:9/api");
		assertEquals(OrdnettOnlineWorkerTasksEnum.NEEDS_LICENSE_KEY, runWorker());
		ConfigFactory.getConfigManager().setProperty("termupdater.url", serverUrl);
		assertEquals(OrdnettOnlineWorkerTasksEnum.NEEDS_USERNAME_PASSWORD, runWorker());
	}

	@Test
	public void step2WorkerInstallsChosenDictionariesAndExpiredOneIsInactive() throws Exception {
		User user = new User();
		user.setUsername("ola");
		user.setPassword("hemmelig");
		db.saveOrUpdate(user);
		// Even though nothing is installed yet, the run stores the user's details, the languages
		// and the products, as the asserts below check.
		assertEquals(OrdnettOnlineWorkerTasksEnum.NO_INSTALLED_PUBLICATIONS, runWorker());
		assertEquals("Ola", db.getUserObject().getForname());
		assertEquals("hemmelig", db.getUserObject().getPassword());
		assertEquals("6", db.getLanguageByMnemonic("no").getFullformCode());
		assertEquals(Collections.singletonList(2), db.getPublicationsInProduct(2));
		// Marking every known publication installed and active lets the next run update them.
		// Publication 3 then ends with no terms, and only 1 and 2 stay active.
		for (Publication pub : db.getPublicationList()) {
			pub.setInstalled(true);
			pub.setActive(true);
			db.saveOrUpdate(pub);
		}
		assertEquals(OrdnettOnlineWorkerTasksEnum.FINISHED, runWorker());
		assertEquals(6, termCount(1));
		assertEquals(5, termCount(2));
		assertEquals(0, termCount(3));
		assertTrue(db.getPublicationById(1).getUpdated() != null);
		List<Integer> active = new ArrayList<Integer>();
		for (Publication pub : db.getActivePublicationList()) {
			active.add(pub.getId());
		}
		assertEquals(List.of(1, 2), active);
		// The two runs against the server are expected to have counted the user at least twice.
		assertTrue(TestEnvironment.server.getUsage("count:ola") >= 2);

		// A dictionary updated before but with no terms in the index is installed anew.
		IndexFactory.getIndexManager().deleteTermsInPublication(2);
		IndexFactory.getIndexManager().flushCache();
		assertEquals(OrdnettOnlineWorkerTasksEnum.FINISHED, runWorker());
		assertEquals(5, termCount(2));
	}

	@Test
	public void step3IndexBinaryBuilderPacksOnePublication() throws Exception {
		File zip = new File(ConfigFactory.getConfigManager().getProgramDataDir(), "2.zip");
		// The tool runs as a process of its own, with the index not yet opened.
		IndexFactory.getIndexManager().close();
		// Taking the lock here acts as a running instance, so the first builder run must write no
		// zip; the second run, after the lock is released, writes it.
		assertTrue(StatusChecker.checkApplicationLock());
		System.setProperty("indexbuilder.publicationId", "2");
		IndexBinaryBuilder.main(new String[0]);
		assertFalse("a running instance holds the lock", zip.exists());
		StatusChecker.closeApplicationLock();
		IndexBinaryBuilder.main(new String[0]);
		assertTrue(zip.exists());
		try (ZipFile zipFile = new ZipFile(zip)) {
			List<String> names = new ArrayList<String>();
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				names.add(entry.getName());
			}
			assertTrue(names.contains("updated.dat"));
			// The zip must hold updated.dat, which installPublicationOffline reads, and index
			// files whose names start with segments_.
			assertTrue(names.stream().anyMatch(name -> name.startsWith("segments_")));
		}
		assertEquals(0, termCount(2));
	}

	@Test
	public void step4OfflineWithUserInstallsFromBinaryIndex() throws Exception {
		// Without the server but with a stored user, the worker finishes and publication 2 gets
		// its five terms back, which a phrase search also finds.
		ConfigFactory.getConfigManager().setProperty("termupdater.url", "http://localhost:9/api");
		assertEquals(OrdnettOnlineWorkerTasksEnum.FINISHED, runWorker());
		assertEquals(5, termCount(2));
		assertEquals(1, IndexFactory.getIndexManager().findTermsByPhrase("vehicle wheels", null).size());
	}
}
