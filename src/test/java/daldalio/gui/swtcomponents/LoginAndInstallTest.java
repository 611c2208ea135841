/*
 * Drives a full first start through the GUI. A repeating timer on the SWT display answers
 * whichever dialog is open, while the test thread pumps events until the background worker reports
 * FINISHED and publication 2 holds five indexed terms. Along the way the answering code records
 * each error message shown. Afterwards the test checks those messages, the stored username, that
 * publication 3 stayed uninstalled, and that a search finds a definition from the installed data.
 */
package daldalio.gui.swtcomponents;

import static daldalio.TestEnvironment.button;
import static daldalio.TestEnvironment.click;
import static daldalio.TestEnvironment.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import daldalio.ApplicationContext;
import daldalio.OrdnettOnlineWorkerTasksEnum;
import daldalio.TestEnvironment;
import daldalio.db.DBFactory;
import daldalio.index.IndexFactory;

/**
 * First start with the stand-in server: the login dialog until the password is right, the choice
 * of dictionaries, their installation, and a search in them.
 */
public class LoginAndInstallTest {

	/**
	 * Texts of the error dialogs, in the order they appeared.
	 */
	private final List<String> messages = new ArrayList<String>();
	/**
	 * Row index into the answers table; each login dialog seen takes the next row.
	 */
	private int attempt = 0;

	/** Answers the dialogs as a user does: a blank field, a wrong password, then the right one. */
	private void answerDialogs() {
		final Display display = Display.getDefault();
		// Checks every visible shell each 100 ms on the UI thread and reschedules itself at the
		// end, so it keeps answering dialogs for the rest of the run.
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isDisposed() || !shell.isVisible()) {
						continue;
					}
					// Looked up before the title checks, so any shell other than the login dialog
					// with a label starting "Feil" is handled as an error message.
					Label error = find(shell, Label.class, l -> l.getText().startsWith("Feil"));
					if ("Skriv inn brukernavn og passord.".equals(shell.getText())) {
						// Row 0 leaves the password blank, row 1 gives a wrong one, and row 2 the
						// right one with the username in upper case; the stored name is still
						// "ola", as asserted below.
						String[][] answers = { { "ola", "" }, { "ola", "feil" }, { "OLA", "hemmelig" } };
						// The username field is the Text without the PASSWORD style; the password
						// field is the one with it.
						find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) == 0).setText(answers[attempt][0]);
						find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0).setText(answers[attempt][1]);
						attempt++;
						click(button(shell, "OK"));
					} else if (error != null) {
						messages.add(error.getText());
						click(button(shell, "OK"));
					} else if ("Velg ordbøker som skal installeres".equals(shell.getText())) {
						Button box;
						// Searches again after each click, because the clicked box is now selected
						// and drops out of the filter; stops when no enabled, unchecked box is
						// left.
						while ((box = find(shell, Button.class, b -> (b.getStyle() & SWT.CHECK) != 0 && b.isEnabled() && !b.getSelection())) != null) {
							click(box);
						}
						click(button(shell, "OK"));
					}
				}
				display.timerExec(100, this);
			}
		});
	}

	@Test
	public void loginIsAskedUntilRightThenChosenDictionariesAreInstalled() throws Exception {
		TestEnvironment.setUp("login", true);
		MainWindow window = new MainWindow();
		ApplicationContext.setStartupComplete(true);
		answerDialogs();
		final ApplicationContext context = ApplicationContext.getInstance();
		// Waits up to 60 s for both conditions, because installation runs in the background while
		// the dialogs are answered.
		assertTrue(TestEnvironment.pumpUntil(() -> context.getOrdnettWorkerStatus() == OrdnettOnlineWorkerTasksEnum.FINISHED
				&& IndexFactory.getIndexManager().findTermCountInPublication(DBFactory.getDBManager().getPublicationById(2)) == 5, 60000));
		// The blank field and the wrong password each give one error, in that order; the right
		// password gives none.
		assertEquals(List.of("Feil ved innlogging: Både brukernavn og passord må fylles ut!", "Feil brukernavn/passord!"), messages);
		assertEquals("ola", DBFactory.getDBManager().getUserObject().getUsername());
		assertFalse(DBFactory.getDBManager().getPublicationById(3).isInstalled());

		// Searches through the window's own field and button, as a user would.
		window.setSearchText("huset");
		click(button(window.getWindow(), "Søk"));
		assertTrue(TestEnvironment.pumpUntil(() -> {
			try {
				return TestEnvironment.resultPage().contains("bygning til å bo eller arbeide i");
			} catch (Exception ex) {
				return false;
			}
		}, 10000));
	}
}
