package daldalio;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.objects.Publication;
import daldalio.objects.User;
import daldalio.stubs.StandInServer;

import daldalio.gui.browser.BrowserFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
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

	/** Indexes a term as the server's terms are indexed. */
	public static void indexTerm(int artId, int pubId, String headword, String text) {
		daldalio.index.IndexManager index = daldalio.index.IndexFactory.getIndexManager();
		index.indexTerm(new daldalio.objects.Term(artId, pubId, headword, headword, null, null,
				"<div class=\"article\"><span class=\"headword\">" + headword + "</span> " + text + "</div>",
				headword + " " + text, null, new java.util.Date()));
		index.flushCache();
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

	/** Runs the display's events until the condition holds; false when it did not in time. */
	public static boolean pumpUntil(BooleanSupplier condition, int millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			pump(50);
		}
		return true;
	}

	/** The first control of the type under root that matches, or null. */
	public static <T extends Control> T find(Control root, Class<T> type, Predicate<T> match) {
		if (type.isInstance(root) && match.test(type.cast(root))) {
			return type.cast(root);
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				T found = find(child, type, match);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static Button button(Control root, String text) {
		return find(root, Button.class, b -> text.equals(b.getText()));
	}

	/** Selects the button as a click does. */
	public static void click(Button button) {
		if ((button.getStyle() & SWT.CHECK) != 0) {
			button.setSelection(!button.getSelection());
		}
		if ((button.getStyle() & SWT.RADIO) != 0) {
			for (Control sibling : button.getParent().getChildren()) {
				if (sibling instanceof Button && (sibling.getStyle() & SWT.RADIO) != 0) {
					((Button) sibling).setSelection(sibling == button);
				}
			}
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The text of the result page the embedded browser was last sent to. */
	public static String resultPage() throws Exception {
		String url = ((Browser) BrowserFactory.getBrowser().getUIElement()).getUrl();
		if (!url.startsWith("file:")) {
			return "";
		}
		return new String(Files.readAllBytes(new File(URI.create(url.replaceFirst("^file://", "file:").replaceAll("\\?.*$", ""))).toPath()), StandardCharsets.UTF_8);
	}
}
