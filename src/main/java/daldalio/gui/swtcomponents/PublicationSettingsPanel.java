/*
 * Builds the Dictionaries tab: a description, a check box for each publication in the list, and a
 * row of flag buttons for the active languages. Ticking a box makes the publication active and
 * installed, saves it, refreshes the flags here and in ApplicationContext, and can restart the
 * online worker. The flag row is rebuilt only when the list of active language codes changes.
 * Otherwise the buttons are just switched on or off from the database.
 */
package daldalio.gui.swtcomponents;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import daldalio.ApplicationContext;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.language.LanguageHelper;
import daldalio.objects.Publication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The Dictionaries tab, also shown when the user must choose dictionaries to install: a check box
 * for each publication the user has access to, and the language flags.
 */
public class PublicationSettingsPanel {

	private final Composite component;
	private final Label descriptionLabel;
	private final Composite publicationList;
	private final Composite flagRow;
	/**
	 * Kept in the order shown, so it can be compared with the list of active language codes.
	 */
	private final List<FlagButton> flagButtons = new ArrayList<FlagButton>();

	public PublicationSettingsPanel(Composite parent) {
		component = new Composite(parent, SWT.NONE);
		component.setLayout(new GridLayout(1, false));
		descriptionLabel = new Label(component, SWT.WRAP);
		descriptionLabel.setText("Velg hvilke ordbøker som skal være installert og i bruk.");
		descriptionLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		publicationList = new Composite(component, SWT.NONE);
		publicationList.setLayout(new GridLayout(1, false));
		publicationList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		Label flagLabel = new Label(component, SWT.NONE);
		flagLabel.setText("Språk det søkes i:");
		flagLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		flagRow = new Composite(component, SWT.NONE);
		flagRow.setLayout(new RowLayout());
		populatePublications();
	}

	public Composite getComponent() {
		return component;
	}

	public void setDescriptionLabel(String text) {
		descriptionLabel.setText(text);
		// Lays out all descendants so the wrapping label is sized for its new text.
		component.layout(true, true);
	}

	/**
	 * Rebuilds the check boxes and the flags. Publications whose access has expired are shown, but
	 * cannot be chosen.
	 */
	public void populatePublications() {
		// Old check boxes are disposed first, so a repeated call does not add a second set.
		for (Control control : publicationList.getChildren()) {
			control.dispose();
		}
		final DBManager dbManager = DBFactory.getDBManager();
		Date now = new Date();
		for (final Publication pub : dbManager.getExpiredOrUnexpiredPublicationList(true)) {
			final Button checkBox = new Button(publicationList, SWT.CHECK);
			checkBox.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			Date expires = dbManager.getExpireDateForPublication(pub.getId());
			// Only online publications can be expired. A missing expiry date, or one not after
			// now, counts as expired, including an expiry equal to now.
			boolean expired = pub.isOnline() && (expires == null || !expires.after(now));
			checkBox.setText(pub.getName() + (expired ? " (tilgangen er utløpt)" : ""));
			// A box starts ticked only for a publication that is installed, active and not
			// expired.
			checkBox.setSelection(pub.isInstalled() && pub.isActive() && !expired);
			checkBox.setEnabled(!expired);
			checkBox.addListener(SWT.Selection, event -> {
				// Unticking leaves installed as it was, so the publication stays installed but
				// becomes inactive; ticking sets both flags.
				pub.setInstalled(checkBox.getSelection() || pub.isInstalled());
				pub.setActive(checkBox.getSelection());
				dbManager.saveOrUpdate(pub);
				ApplicationContext context = ApplicationContext.getInstance();
				context.updateFlags();
				MainWindow window = (MainWindow) context.getMainWindow();
				// A null main window counts as the dialog not showing.
				boolean chosenInDialog = window != null && window.isAskForPublicationsToInstallIsVisible();
				// The worker is restarted only for a newly ticked online publication that has
				// never been updated, and not while the main window's install dialog is open.
				if (checkBox.getSelection() && pub.isOnline() && pub.getUpdated() == null && !chosenInDialog) {
					context.restartOrdnettWorker();
				}
				// Ticking or unticking can change the active languages, so the flag row is
				// refreshed.
				updateActiveLanguages();
			});
		}
		updateActiveLanguages();
		component.layout(true, true);
	}

	/**
	 * Shows a flag for each language of the active publications, on or off as stored.
	 */
	public void updateActiveLanguages() {
		DBManager dbManager = DBFactory.getDBManager();
		List<String> languages = LanguageHelper.getActiveLanguageCodeList();
		List<String> shown = new ArrayList<String>();
		for (FlagButton button : flagButtons) {
			shown.add(button.getLanguage());
		}
		// The lists are compared in order, so the same codes in a new order also rebuild the
		// buttons.
		if (!languages.equals(shown)) {
			for (FlagButton button : flagButtons) {
				button.getComponent().dispose();
			}
			flagButtons.clear();
			for (String language : languages) {
				FlagButton button = new FlagButton(flagRow, language, false);
				// Fixes each button at the size it has when made.
				button.getComponent().setLayoutData(new RowData(button.getComponent().getSize()));
				flagButtons.add(button);
			}
		}
		// The on or off state is read from the database on every call, even when no buttons were
		// rebuilt.
		for (FlagButton button : flagButtons) {
			button.setSelected(dbManager.languageIsActive(button.getLanguage()));
		}
		component.layout(true, true);
	}
}
