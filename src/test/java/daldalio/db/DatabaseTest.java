/*
 * Exercises the database manager on a fresh test environment. It covers publications that are
 * saved, updated and filtered by access expiry, locally created word lists and their ids, language
 * order and active state, stem lookup for an inflected form, and the single stored user. The
 * manager is fetched once in setUp and shared by every test through the static field. The online
 * helper both saves a publication and gives it an expiry, so the list queries can judge it. Tests
 * use their own publication ids and list names.
 */
package daldalio.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import daldalio.TestEnvironment;
import daldalio.objects.Publication;
import daldalio.objects.User;

public class DatabaseTest {

	private static DBManager db;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnvironment.setUp("db", false);
		// Fetched only after the environment exists; every test then works on this one shared
		// instance.
		db = DBFactory.getDBManager();
	}

	/**
	 * Saves an online, installed, active publication named "Ordbok <id>", then sets its access
	 * expiry relative to now. A positive offset (86400000 ms, one day) leaves it unexpired; a
	 * negative one makes it expired already.
	 */
	private static Publication online(int id, String language, long expiresFromNow) {
		Publication pub = new Publication(id, "Ordbok " + id, language);
		pub.setOnline(true);
		pub.setInstalled(true);
		pub.setActive(true);
		db.saveOrUpdate(pub);
		// The expiry is set by id, after the save, on the publication just stored.
		db.setExpireDateForPublication(id, new Date(System.currentTimeMillis() + expiresFromNow));
		return pub;
	}

	/**
	 * True when any publication in the list has the id; an empty list gives false.
	 */
	private static boolean contains(List<Publication> list, int id) {
		return list.stream().anyMatch(pub -> pub.getId() == id);
	}

	@Test
	public void publicationIsSavedUpdatedAndReadBack() {
		// Already saved once by online; it is changed here and saved again under the same id.
		Publication pub = online(11, "en", 86400000L);
		pub.setUpdated(new Date(1000L));
		pub.setActive(false);
		db.saveOrUpdate(pub);
		Publication read = db.getPublicationById(11);
		assertEquals("Ordbok 11", read.getName());
		assertEquals("en", read.getLanguage());
		assertEquals(new Date(1000L), read.getUpdated());
		assertTrue(read.isOnline() && read.isInstalled());
		assertFalse(read.isActive());
		// Exactly one entry with id 11 in the full list shows that the second saveOrUpdate
		// replaced the first instead of adding a row.
		assertEquals(1, db.getPublicationList().stream().filter(p -> p.getId() == 11).count());
	}

	@Test
	public void expiredAccessLeavesPublicationOutOfActiveLists() {
		// Access ended one day ago.
		online(21, "de", -86400000L);
		// Access lasts one more day.
		online(22, "de", 86400000L);
		// Saved like the others but never given an expiry date.
		Publication never = new Publication(23, "Uten tilgang", "de");
		never.setOnline(true);
		never.setInstalled(true);
		never.setActive(true);
		db.saveOrUpdate(never);
		// Each of the four active or unexpired views must drop both the expired publication (21)
		// and the one without an expiry (23), and keep 22.
		for (List<Publication> list : Arrays.asList(db.getActivePublicationList(), db.getActiveOnlinePublicationList(),
				db.getUnexpiredPublicationList(), db.getActivePublicationListForLanguage("de"))) {
			assertFalse(contains(list, 21));
			assertFalse(contains(list, 23));
			assertTrue(contains(list, 22));
		}
		// The combined list still holds the expired 21, but never 23, which has no expiry date at
		// all.
		assertTrue(contains(db.getExpiredOrUnexpiredPublicationList(), 21));
		assertFalse(contains(db.getExpiredOrUnexpiredPublicationList(), 23));
	}

	@Test
	public void localPublicationsNeverExpireAndGetOwnIds() throws Exception {
		// Created in order, so the second list's id is one above the first's.
		db.createUserPublication("Mine ord", "no");
		db.createUserPublication("Flere ord", "en");
		Publication first = db.getPublicationByName("Mine ord");
		Publication second = db.getPublicationByName("Flere ord");
		assertEquals(second.getId().intValue(), first.getId() + 1);
		// Not online and without an expiry, yet listed as active, unlike publication 23 above.
		assertFalse(first.isOnline());
		assertTrue(contains(db.getActivePublicationList(), first.getId()));
		assertFalse(contains(db.getActiveOnlinePublicationList(), first.getId()));
		assertTrue(contains(db.getLocalPublications(), second.getId()));
		// Each call hands out a new article id, one higher than the one before.
		int id = db.getNextLocalArtId();
		assertEquals(id + 1, db.getNextLocalArtId());
	}

	@Test
	public void languageOrderAndStateAreKept() {
		// Each entry is "language,state": the array order becomes the sort order, and 1 marks the
		// language active, 0 inactive.
		assertTrue(db.setLanguages(new String[] { "en,1", "no,0", "de,1" }));
		assertArrayEquals(new String[] { "en", "no", "de" }, db.getLanguagesSorted());
		assertFalse(db.languageIsActive("no"));
		assertTrue(db.languageIsActive("en"));
		// Setting the state of a language not yet stored ("fr") appends it to the order, as the
		// last assertion shows.
		db.setLanguageActive("no", true);
		db.setLanguageActive("fr", false);
		assertTrue(db.languageIsActive("no"));
		assertFalse(db.languageIsActive("fr"));
		// A language never stored ("es") counts as active.
		assertTrue(db.languageIsActive("es"));
		assertArrayEquals(new String[] { "en", "no", "de", "fr" }, db.getLanguagesSorted());
	}

	@Test
	public void stemIsFoundForInflectedForm() {
		// Surrounding spaces and case are ignored, so " Huset " finds "hus". The same form under
		// "2" and an unknown word both give an empty list, not null.
		assertEquals(Arrays.asList("hus"), db.getStemFromFullform(" Huset ", "6"));
		assertTrue(db.getStemFromFullform("huset", "2").isEmpty());
		assertTrue(db.getStemFromFullform("ukjent", "6").isEmpty());
	}

	@Test
	public void oneUserIsSavedAndReadBack() {
		User user = new User();
		user.setUsername("kari");
		user.setPassword("pw");
		user.setForname("Kari");
		// The second save overwrites the stored user instead of adding one, so getUserObject
		// returns "per".
		assertTrue(db.saveOrUpdate(user));
		user.setUsername("per");
		assertTrue(db.saveOrUpdate(user));
		User read = db.getUserObject();
		assertEquals("per", read.getUsername());
		assertEquals("pw", read.getPassword());
		assertEquals("Kari", read.getForname());
		// A field never set comes back null.
		assertNull(read.getSirname());
	}
}
