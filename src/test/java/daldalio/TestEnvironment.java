package daldalio;

import java.io.File;
import java.util.function.Consumer;
import java.util.function.Predicate;

import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.objects.Publication;
import daldalio.objects.User;
import daldalio.stubs.StandInServer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Gives each test class (its own JVM) fresh data and user directories and database under target/,
 * and, when asked, the stand-in server with the settings pointed at it.
 */
public class TestEnvironment {

	public static StandInServer server;

	public static File setUp(String name, boolean withServer) throws Exception {
		File dir = new File("../target/test-work/" + name + "-" + System.nanoTime()).getCanonicalFile();
		dir.mkdirs();
		System.setProperty("ant.directory.programdata", new File(dir, "data").getPath());
		System.setProperty("ant.directory.user", new File(dir, "user").getPath());
		ConfigManager config = ConfigFactory.getConfigManager();
		config.setProperty("sqlite.jdbc.url", "../target/test-work/" + dir.getName() + "/daldalio.db");
		if (withServer) {
			server = new StandInServer(0, new File("../stubs/data"));
			config.setProperty("termupdater.url", "http://localhost:" + server.getPort() + "/api");
			config.setProperty("audio.url", "http://localhost:" + server.getPort() + "/audio/soundsxml");
		} else {
			config.setProperty("termupdater.url", "http://localhost:9/api");
		}
		StatusChecker.checkDatabaseStatus();
		StatusChecker.checkIndexStatus();
		return dir;
	}

	/** Stores the stand-in's user and its Norwegian and English dictionaries as installed and active. */
	public static void storeUserAndPublications() {
		DBManager db = DBFactory.getDBManager();
		User user = new User();
		user.setUsername("ola");
		user.setPassword("hemmelig");
		db.saveOrUpdate(user);
		for (Object[] p : new Object[][] { { 1, "Norsk ordbok", "no" }, { 2, "Engelsk ordbok", "en" } }) {
			Publication pub = new Publication((Integer) p[0], (String) p[1], (String) p[2]);
			pub.setOnline(true);
			pub.setInstalled(true);
			pub.setActive(true);
			db.saveOrUpdate(pub);
			db.setExpireDateForPublication(pub.getId(), new java.util.Date(System.currentTimeMillis() + 86400000L));
		}
	}

	/** Runs the display's events for a while. */
	public static void pump(int millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException ex) {
					return;
				}
			}
		}
	}

	/** Runs the action on the first shell that opens and matches, also inside a modal loop. */
	public static void whenShellOpens(final Predicate<Shell> match, final Consumer<Shell> action) {
		final Display display = Display.getDefault();
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.isVisible() && match.test(shell)) {
						action.accept(shell);
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
	}
}
