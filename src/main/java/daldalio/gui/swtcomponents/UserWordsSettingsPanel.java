/*
 * Builds a two-column grid where the user creates word lists, adds a word with its explanation to
 * a chosen list, and deletes existing user words. Each action reports its outcome in the red
 * message label. It then calls refresh, which reloads the list combo from the database's local
 * publications and the word widget from the application context's local terms. Creating a list or
 * adding a word also runs changedLanguages, which updates the flags and the settings dialog's
 * active languages.
 */
package daldalio.gui.swtcomponents;

import java.util.ArrayList;
import java.util.List;

import daldalio.ApplicationContext;
import daldalio.db.DBFactory;
import daldalio.language.LanguageHelper;
import daldalio.objects.Publication;
import daldalio.objects.Term;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The User-defined words tab: word lists (local publications), words with their explanations,
 * and the words already made, which can be deleted.
 */
public class UserWordsSettingsPanel {

	private final Composite component;
	private final daldalio.gui.SettingsDialog settingsDialog;
	private final Text listName;
	private final Combo listLanguage;
	private final Combo wordList;
	private final Text word;
	private final Text explanation;
	private final Label message;
	private final org.eclipse.swt.widgets.List words;
	/**
	 * Kept in the same order as the words widget, so entry i of the widget is terms.get(i).
	 * deleteWord relies on this. Both are rebuilt together on every refresh.
	 */
	private List<Term> terms = new ArrayList<Term>();

	public UserWordsSettingsPanel(Composite parent, daldalio.gui.SettingsDialog settingsDialog) {
		this.settingsDialog = settingsDialog;
		component = new Composite(parent, SWT.NONE);
		component.setLayout(new GridLayout(2, false));

		addLabel("Ny ordliste:");
		listName = new Text(component, SWT.BORDER);
		listName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addLabel("Oppslagsspråk:");
		listLanguage = new Combo(component, SWT.READ_ONLY);
		listLanguage.setItems(LanguageHelper.getLanguageCodeList().toArray(new String[0]));
		listLanguage.select(0);
		// An empty label fills the first column, so the button lands in the second column beside
		// the fields.
		new Label(component, SWT.NONE);
		Button createList = new Button(component, SWT.PUSH);
		createList.setText("Opprett ordliste");
		createList.addListener(SWT.Selection, event -> createList());

		addLabel("Ordliste:");
		wordList = new Combo(component, SWT.READ_ONLY);
		wordList.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addLabel("Ord:");
		word = new Text(component, SWT.BORDER);
		word.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		addLabel("Forklaring:");
		explanation = new Text(component, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData explanationData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// Gives the multi-line explanation field about 60 pixels of height instead of one line.
		explanationData.heightHint = 60;
		explanation.setLayoutData(explanationData);
		new Label(component, SWT.NONE);
		Button addWord = new Button(component, SWT.PUSH);
		addWord.setText("Legg til ord");
		addWord.addListener(SWT.Selection, event -> addWord());

		message = new Label(component, SWT.NONE);
		message.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
		// Spans both columns so a long message is not squeezed into the label column.
		message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		Label wordsLabel = new Label(component, SWT.NONE);
		wordsLabel.setText("Egendefinerte ord:");
		wordsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		words = new org.eclipse.swt.widgets.List(component, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		words.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		Button deleteWord = new Button(component, SWT.PUSH);
		deleteWord.setText("Slett valgt ord");
		deleteWord.addListener(SWT.Selection, event -> deleteWord());
		// Fills the combo and the words list once at construction, before the user acts.
		refresh();
	}

	private void addLabel(String text) {
		Label label = new Label(component, SWT.NONE);
		label.setText(text);
		label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
	}

	public Composite getComponent() {
		return component;
	}

	private void refresh() {
		List<String> names = new ArrayList<String>();
		for (Publication pub : DBFactory.getDBManager().getLocalPublications()) {
			names.add(pub.getName());
		}
		// Keeps the earlier choice, falling back to 0 when nothing was selected (-1). SWT's
		// Combo.select ignores an index outside the new item range.
		int selected = Math.max(wordList.getSelectionIndex(), 0);
		wordList.setItems(names.toArray(new String[0]));
		wordList.select(selected);
		terms = ApplicationContext.getInstance().getAllLocalTerms();
		words.removeAll();
		for (Term term : terms) {
			// Shows "headword – rest", taking the rest by cutting the headword's length off the
			// front of the full text. For headword "hus" and full text "hus et bygg" this gives
			// "hus – et bygg".
			words.add(term.getHeadword() + " – " + term.getFullText().substring(term.getHeadword().length()).trim());
		}
	}

	private void createList() {
		// The language combo is read-only and starts at index 0, so its index is -1 only when the
		// language list is empty.
		if (listName.getText().trim().isEmpty() || listLanguage.getSelectionIndex() < 0) {
			message.setText("Ordlisten må ha et navn og et språk.");
			return;
		}
		try {
			// Any exception from creating the publication lands in the catch, and its message is
			// shown to the user.
			DBFactory.getDBManager().createUserPublication(listName.getText().trim(), listLanguage.getText());
			message.setText("Ordlisten " + listName.getText().trim() + " er opprettet.");
			listName.setText("");
			refresh();
			// Picks the last combo entry, so the new list is chosen when it is listed last.
			wordList.select(wordList.getItemCount() - 1);
			changedLanguages();
		} catch (Exception ex) {
			message.setText(ex.getMessage());
		}
	}

	private void addWord() {
		// All three inputs are needed; blank text after trimming counts as missing.
		if (word.getText().trim().isEmpty() || explanation.getText().trim().isEmpty() || wordList.getSelectionIndex() < 0) {
			message.setText("Velg ordliste, og fyll ut både ord og forklaring.");
			return;
		}
		ApplicationContext.getInstance().createIndexTerm(0, word.getText().trim(), explanation.getText().trim(), wordList.getText());
		message.setText("Ordet " + word.getText().trim() + " er lagt til.");
		word.setText("");
		explanation.setText("");
		refresh();
		// A new word can make a list's language active, so the flags and the dialog's language
		// list are refreshed.
		changedLanguages();
	}

	private void deleteWord() {
		int selected = words.getSelectionIndex();
		if (selected < 0) {
			message.setText("Velg ordet som skal slettes.");
			return;
		}
		// The widget index maps straight into terms because refresh filled both in the same order.
		ApplicationContext.getInstance().deleteIndexTerm(terms.get(selected));
		// The headword is read from the old terms list before refresh replaces it.
		message.setText("Ordet " + terms.get(selected).getHeadword() + " er slettet.");
		refresh();
	}

	private void changedLanguages() {
		ApplicationContext.getInstance().updateFlags();
		settingsDialog.updateActiveLanguages();
	}
}
