package daldalio.gui.swtcomponents;

import java.util.ArrayList;
import java.util.List;

import daldalio.ApplicationContext;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.language.Flag;
import daldalio.language.LanguageHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The row of language flags in the main window. The order comes from ApplicationContext, each
 * flag's state from the database, and the flags are handed to ApplicationContext.setFlags.
 */
public class FlagPanel {

	private final Composite component;
	private final List<FlagPanelFlag> flags = new ArrayList<FlagPanelFlag>();

	public FlagPanel(Composite parent) {
		component = new Composite(parent, SWT.NONE);
		component.setLayout(new FormLayout());
		populateFlags();
	}

	public Composite getComponent() {
		return component;
	}

	/**
	 * One flag for each language of the active publications, in the stored order; new languages last.
	 */
	public void populateFlags() {
		List<String> active = LanguageHelper.getActiveLanguageCodeList();
		List<String> order = new ArrayList<String>();
		for (String entry : ApplicationContext.getInstance().getLanguagesOrdered()) {
			String code = entry.split(",")[0];
			if (active.contains(code) && !order.contains(code)) {
				order.add(code);
			}
		}
		for (String code : active) {
			if (!order.contains(code)) {
				order.add(code);
			}
		}
		DBManager dbManager = DBFactory.getDBManager();
		for (String code : order) {
			FlagPanelFlag flag = new FlagPanelFlag(this, code);
			flag.setSelected(dbManager.languageIsActive(code));
			flags.add(flag);
		}
		relink();
	}

	public void emptyPanel() {
		for (FlagPanelFlag flag : flags) {
			flag.getComponent().dispose();
		}
		flags.clear();
	}

	public void toggleAllFlags(boolean selected) {
		DBManager dbManager = DBFactory.getDBManager();
		for (FlagPanelFlag flag : flags) {
			flag.setSelected(selected);
			dbManager.setLanguageActive(flag.getLanguage(), selected);
		}
		updateGlobalFlags();
		ApplicationContext.getInstance().updateActiveLanguagesInSettingsDialog();
	}

	public void updateGlobalFlags() {
		ApplicationContext.getInstance().setFlags(new ArrayList<Flag>(flags));
	}

	/**
	 * Moves the flag of the dragged language to the place of the target language.
	 */
	public void moveFlag(String draggedLanguage, String targetLanguage) {
		FlagPanelFlag dragged = null;
		int target = -1;
		for (int i = 0; i < flags.size(); i++) {
			if (flags.get(i).getLanguage().equals(draggedLanguage)) {
				dragged = flags.get(i);
			}
			if (flags.get(i).getLanguage().equals(targetLanguage)) {
				target = i;
			}
		}
		if (dragged == null || target < 0) {
			return;
		}
		flags.remove(dragged);
		flags.add(target, dragged);
		relink();
	}

	private void relink() {
		FlagPanelFlag prev = null;
		for (FlagPanelFlag flag : flags) {
			flag.setPrevFlag(prev);
			flag.setNextFlag(null);
			if (prev != null) {
				prev.setNextFlag(flag);
			}
			prev = flag;
		}
		component.layout(true);
		updateGlobalFlags();
	}
}
