/*
 * Starts the program: records the package's implementation version as a system property, stops
 * when another instance holds the lock, checks database and index, then builds the main window and
 * runs its thread.
 */
package daldalio;

import daldalio.gui.swtcomponents.MainWindow;

/**
 * Starts the desktop program from the program directory.
 */
public class Main {

	public static void main(String[] args) {
		// String.valueOf turns a missing manifest version into the text null instead of failing.
		System.setProperty("program.version", String.valueOf(Main.class.getPackage().getImplementationVersion()));
		if (!StatusChecker.checkApplicationLock()) {
			System.err.println("Programmet kjører allerede.");
			Debug.error("daldalio.Main", "Another instance is running.");
			return;
		}
		StatusChecker.checkDatabaseStatus();
		StatusChecker.checkIndexStatus();
		MainWindow window = new MainWindow();
		ApplicationContext.setStartupComplete(true);
		window.startWindowThread();
	}
}
