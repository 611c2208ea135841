package daldalio.gui.swtcomponents;

import daldalio.Debug;
import daldalio.output.FileCopyStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * Class that displays the progress and status of a long-lasting file operation.
 * Accepts progress and status updates from a long-lasting operation.
 *
 */
public class FileCopyStatusPanel implements FileCopyStatus {

	private final Composite component;
	private final Label statusTextLabel;
	private final ProgressBar progressBar;
	private int progressCurrent;
	private int progressMax;
	private int progressMin;
	private Shell parent = null;
	private Display display = null;
	private String statusMessage;

	/**
	 * Constructor
	 * @param control The associated Display in which this panel will be shown
	 */
	public FileCopyStatusPanel(Object control) {
		// The Display object
		this.display = (Display) control;
		
		// Initialise the window component (window border and title bar)
		
		parent = new Shell(this.display);
		// The shell starts hidden and appears only through show().
		parent.setVisible(false);
		
		// Initialise the parent component (container for the status widgets)
		component = new Composite(parent, SWT.NONE);
		
		// Create and add the status text label
		statusTextLabel = new Label(component, SWT.NONE);
		statusTextLabel.setText("");
		statusTextLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

		// Add the progress bar
		progressBar = new ProgressBar(component, SWT.SMOOTH);
		progressBar.setMinimum(0);
		// Minimum and maximum both start at 0, so the bar shows no progress until setProgressMax
		// is called.
		progressBar.setMaximum(0);
		
		// Add a listener for closing the window
		parent.addShellListener(new ShellListener() {
			public void shellIconified(ShellEvent e) {
			}
			public void shellDeiconified(ShellEvent e) {
			}
			public void shellDeactivated(ShellEvent e) {
			}
			// Vetoing close means the user cannot dismiss the window while an operation runs. Only
			// hide() takes it off screen.
			public void shellClosed(ShellEvent e) {
				// Closing is not allowed
				e.doit = false;
			}
			public void shellActivated(ShellEvent e) {
			}	
		});
		
		// The layout data must be set before packing, so pack() can compute the size from the
		// FormData hints.
		layoutForDialog();
		component.pack(true);
	}

	public Display getDisplay() {
		return display;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProgressCurrent(int progress) {
		// Unlike addProgressCurrent, this also makes the bar visible. The first progress report
		// should use this method.
		this.progressCurrent = progress;
		this.progressBar.setVisible(true);
		this.progressBar.setSelection(progress);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addProgressCurrent(int progress) {
		// The running total is stored before the widget call. If setSelection throws, for example
		// when called off the UI thread, the field stays ahead of what the bar shows.
		this.progressCurrent += progress;
		try {
			this.progressBar.setSelection(this.progressCurrent);
		} catch (Exception e) {
			// The logging call is wrapped separately so that a failure while logging does not
			// escape this method.
			try {
				Debug.error(this, "SWT thread access error: " + e.toString());
			} catch (Exception e2) {
				System.out.println("Error writing error: ");
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProgressMax(int max) {
		this.progressMax = max;
		this.progressBar.setMaximum(max);
	}
	public int getProgressMax() {
		return this.progressMax;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setProgressMin(int min) {
		// Only stored. The bar's own minimum stays at 0.
		this.progressMin = min;
	}
	public int getProgressMin() {
		return this.progressMin;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStatusMessage(String messageText) {
		Debug.debug(this, "Setting status message to " + messageText);
		statusMessage = messageText;
		// Null and empty text both hide the label and clear it. getStatusMessage still returns the
		// value that was passed, including null.
		if (messageText != null && !"".equals(messageText)) {
			this.statusTextLabel.setVisible(true);
			this.statusTextLabel.setText(messageText);
		} else {
			this.statusTextLabel.setVisible(false);
			this.statusTextLabel.setText("");
		}
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	
	
	public Composite getComponent() {
		return this.component;
	}
	int getProgressCurrent() {
		return this.progressCurrent;
	}

	/**
	 * Layout the dialog's internal components
	 */
	private void layoutForDialog() {
		// Create a FormLayout for this panel
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		this.component.setLayout(layout);
		FormData fd;
		
		// Setup the statusTextLabel
		fd = new FormData(400, 50);
		fd.top = new FormAttachment(0, 10);
		fd.left = new FormAttachment(0, 10);
		fd.right = new FormAttachment(100, -10);
		this.statusTextLabel.setLayoutData(fd);

		// Setup the progressBar
		fd = new FormData();
		// The bar fills the space between the label's bottom edge and a 10 px margin at the
		// panel's bottom.
		fd.top = new FormAttachment(this.statusTextLabel,0, SWT.BOTTOM);
		fd.left = new FormAttachment(0, 10);
		fd.right = new FormAttachment(100, -10);
		fd.bottom = new FormAttachment(100, -10);
		this.progressBar.setLayoutData(fd);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void hide() {
		// The shell and the composite are hidden together, so show() must make both visible again.
		this.parent.setVisible(false);
		this.component.setVisible(false);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void show() {
		this.parent.setVisible(true);
		this.component.setVisible(true);
		this.component.forceFocus();	
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pack() {
		// This sizes the whole shell, not just the status composite.
		parent.pack();
	}
}
