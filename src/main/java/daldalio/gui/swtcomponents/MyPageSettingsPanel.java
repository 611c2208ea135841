/*
 * Builds the General tab as one column of check boxes and read-only combos. Each control is filled
 * from MyPageSettings and wired to its setter, so every change is saved at once through that
 * class.
 */
package daldalio.gui.swtcomponents;

import java.util.function.Consumer;

import daldalio.configuration.MyPageSettings;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The General tab: the settings of MyPageSettings, saved as they change.
 */
public class MyPageSettingsPanel {

	private final Composite component;

	public MyPageSettingsPanel(Composite parent) {
		final MyPageSettings settings = MyPageSettings.getInstance();
		component = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 10;
		layout.verticalSpacing = 8;
		component.setLayout(layout);
		// The order of these calls is the top-to-bottom order of the controls in the one-column
		// grid.
		addCheckBox("Oppdater ordbøkene automatisk", settings.isAutoUpdateOnline(), settings::setAutoUpdateOnline);
		addCheckBox("Skjul søkeresultatet automatisk i minimodus", settings.isAutoHide(), settings::setAutoHide);
		addCheckBox("Vis forslag mens du skriver", settings.isAutoComplete(), settings::setAutoComplete);
		addCheckBox("Alltid øverst", settings.isAlwaysOnTop(), settings::setAlwaysOnTop);
		// The combo index is the stored value: 0, 1 and 2 for the three start modes.
		addCombo("Modus ved oppstart", new String[] { "Mikromodus", "Minimodus", "Fullmodus" },
				settings.getDefaultMode(), settings::setDefaultMode);
		// Indices 0 to 3 are stored as the auto-search type, with 0 for off.
		addCombo("Slå opp kopiert tekst", new String[] { "Av", "Når tekst kopieres", "Når tekst kopieres og musen står i ro",
				"Når tekst kopieres, også fra Office" }, settings.getAutoSearchType(), settings::setAutoSearchType);
	}

	private void addCheckBox(String text, boolean value, final Consumer<Boolean> setter) {
		final Button checkBox = new Button(component, SWT.CHECK);
		checkBox.setText(text);
		checkBox.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		checkBox.setSelection(value);
		// The box's state is read when the event fires and passed to the setter, which saves the
		// file.
		checkBox.addListener(SWT.Selection, event -> setter.accept(checkBox.getSelection()));
	}

	private void addCombo(String text, String[] items, int value, final Consumer<Integer> setter) {
		Label label = new Label(component, SWT.NONE);
		label.setText(text);
		label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		final Combo combo = new Combo(component, SWT.READ_ONLY);
		combo.setItems(items);
		// A stored value outside the items, such as 7, leaves the combo with no selection.
		combo.select(value);
		// The new index is saved as soon as the user picks an item.
		combo.addListener(SWT.Selection, event -> setter.accept(combo.getSelectionIndex()));
	}

	public Composite getComponent() {
		return component;
	}
}
