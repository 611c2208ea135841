/*
 * Shows the online worker's progress in one column: a wrapping message label, a word label and a
 * progress bar. Each setter stores its value for its getter and updates a widget, so the setters
 * must run on the SWT display thread. When more than one dictionary is being worked on, the word
 * label also shows which one of how many.
 */
package daldalio.gui.swtcomponents;

import daldalio.output.OnlineWorkerStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shows the online worker's status message, the word being installed and its progress.
 */
public class OnlineWorkerStatusPanel implements OnlineWorkerStatus {

	private final Composite component;
	private final Label messageLabel;
	private final Label wordLabel;
	private final ProgressBar progressBar;
	/**
	 * These fields mirror what was last set, so the getters answer without reading the widgets.
	 */
	private String statusMessage = "";
	private String currentWord = "";
	private int progressCurrent;
	private int progressMax;
	private int progressMin;
	private int publicationCurrent;
	private int publicationsMax;
	private int publicationsMin;

	public OnlineWorkerStatusPanel(Composite parent) {
		component = new Composite(parent, SWT.NONE);
		component.setLayout(new GridLayout(1, false));
		messageLabel = new Label(component, SWT.WRAP);
		messageLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		messageLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		wordLabel = new Label(component, SWT.NONE);
		wordLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		wordLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(component, SWT.SMOOTH);
		GridData barData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Gives the bar a preferred width of 400 pixels inside the filling grid cell.
		barData.widthHint = 400;
		progressBar.setLayoutData(barData);
	}

	public Composite getComponent() {
		return component;
	}

	/**
	 * Rebuilt from both the word and the publication counts. With 2 of 3 and the word hus it shows
	 * "Ordbok 2 av 3  hus"; with a maximum of 1 or less, only the word.
	 */
	private void showWord() {
		String text = currentWord == null ? "" : currentWord;
		if (publicationsMax > 1) {
			text = "Ordbok " + publicationCurrent + " av " + publicationsMax + "  " + text;
		}
		wordLabel.setText(text);
	}

	@Override
	public void setStatusMessage(String message) {
		statusMessage = message;
		// A null message is shown as empty text but stored as null, so getStatusMessage can return
		// null.
		messageLabel.setText(message == null ? "" : message);
		messageLabel.setVisible(true);
		// Lays the column out again so the wrapping label is sized for its new text.
		component.layout();
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	@Override
	public void hideStatusMessage() {
		// Only hides the label; the message stays stored and reappears with the next
		// setStatusMessage.
		messageLabel.setVisible(false);
	}

	@Override
	public void setCurrentWord(String word) {
		currentWord = word;
		showWord();
	}

	public String getCurrentWord() {
		return currentWord;
	}

	@Override
	public void setProgressCurrent(int progress) {
		progressCurrent = progress;
		progressBar.setSelection(progress);
		// Any progress update shows the bar again after hideProgressBar.
		progressBar.setVisible(true);
	}

	public int getProgressCurrent() {
		return progressCurrent;
	}

	@Override
	public void setProgressMax(int max) {
		progressMax = max;
		progressBar.setMaximum(max);
	}

	public int getProgressMax() {
		return progressMax;
	}

	@Override
	public void setProgressMin(int min) {
		progressMin = min;
		progressBar.setMinimum(min);
	}

	public int getProgressMin() {
		return progressMin;
	}

	@Override
	public void setPublicationCurrent(int publication) {
		publicationCurrent = publication;
		showWord();
	}

	public int getPublicationCurrent() {
		return publicationCurrent;
	}

	@Override
	public void setPublicationsMax(int max) {
		publicationsMax = max;
		showWord();
	}

	public int getPublicationsMax() {
		return publicationsMax;
	}

	@Override
	public void setPublicationsMin(int min) {
		// Stored for its getter only; nothing on screen uses it.
		publicationsMin = min;
	}

	public int getPublicationsMin() {
		return publicationsMin;
	}

	@Override
	public void hideProgressBar() {
		progressBar.setVisible(false);
	}
}
