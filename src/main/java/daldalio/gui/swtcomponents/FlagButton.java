package daldalio.gui.swtcomponents;

import daldalio.ApplicationContext;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.language.LanguageHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A FlagButton represents one of the language buttons that may be toggled on and off in
 * the main window or the settings window.
 * 
 */
public class FlagButton {

	private final String language;
	private final Image icon;
	private final Canvas component;
	private final Image iconDown;
	/**
	 * Flags start selected and are drawn with the icon loaded with true.
	 */
	private boolean selected = true;
    private boolean inMainWindow = true;

	public FlagButton(Composite parent, String language) {
		this(parent, language, true);
	}

	/**
	 * Constructor
	 * @param parent The Composite-based control where this FlagButton shall be displayed
	 * @param language
	 * @param inMainWindow whether this flag is in the main window or not
	 */
	public FlagButton(Composite parent, final String language, boolean inMainWindow) {
		this.language = language;
		this.inMainWindow = inMainWindow;
		
		// true loads the icon painted while selected, and false loads the icon painted while
		// deselected.
		String iconFileNameUp = LanguageHelper.getIconFileNameForLanguage(language, true);
		this.icon = new Image(parent.getDisplay(), iconFileNameUp);
		
		String iconFileNameDown = LanguageHelper.getIconFileNameForLanguage(language, false);
		this.iconDown = new Image(parent.getDisplay(), iconFileNameDown);

		component = new Canvas(parent, SWT.NO_REDRAW_RESIZE);
		// The canvas is sized from the selected icon only, and the same size is used as the
		// FormData hint.
		component.setSize(this.icon.getImageData().width, this.icon.getImageData().height);

		component.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				if (selected) {
					if (FlagButton.this.icon != null) {
						event.gc.drawImage(FlagButton.this.icon, 0, 0);
					}
				} else {
					if (FlagButton.this.iconDown != null) {
						event.gc.drawImage(FlagButton.this.iconDown, 0, 0);
					}
				}
			}
		});

		final DBManager dbManager = DBFactory.getDBManager();
		
		component.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				// isSelected() still returns the old state here, so the negation is the new state.
				// It is persisted before the local flag flips.
				dbManager.setLanguageActive(language, !isSelected());				
				// A settings-window flag also refreshes the main-window flags. Those run before
				// this button's own state changes.
				if(!inMainWindow){
					ApplicationContext.getInstance().updateFlags();
				}
				setSelected(!isSelected());
				ApplicationContext.getInstance().updateActiveLanguagesInSettingsDialog();
			}
		});

		component.setLayoutData(new FormData(this.icon.getImageData().width, this.icon.getImageData().height));
		component.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				icon.dispose();
				iconDown.dispose();
			}
		});
	}

	/**
	 * Returns the language represented by this FlagButton instance
	 * @return The language
	 */
	public String getLanguage() {
		return this.language;
	}

	/**
	 * Returns the component (button, flag) represented by this FlagButton instance
	 * @return The component
	 */
	public Canvas getComponent() {
		return this.component;
	}

	/**
	 * Sets the selection state and repaints the flag
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;

		// A repaint is needed because the paint listener chooses the icon from the selected flag.
		component.redraw();
	}

	/**
	 * Returns whether this flag is selected
	 */
	public boolean isSelected() {
		return this.selected;
	}
}
