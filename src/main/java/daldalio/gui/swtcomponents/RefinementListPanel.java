/*
 * Shows a labelled, single-selection list of headwords related to the last search, and starts a
 * new search when the user picks one. createRefinementsForSearch fills the list with prefix
 * matches from the index and with the headwords of full-text hits. The selection listener hands
 * the chosen headword to the application context, together with the currently selected
 * publications.
 */
package daldalio.gui.swtcomponents;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import daldalio.ApplicationContext;
import daldalio.index.IndexFactory;
import daldalio.index.IndexManager;
import daldalio.objects.Term;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The list of related headwords beside the results in normal mode; choosing one searches it.
 */
public class RefinementListPanel {

	private final Composite component;
	private final org.eclipse.swt.widgets.List list;

	public RefinementListPanel(Shell parent) {
		component = new Composite(parent, SWT.NONE);
		component.setLayout(new FormLayout());
		Label label = new Label(component, SWT.NONE);
		label.setText("Relaterte oppslagsord");
		label.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		list = new org.eclipse.swt.widgets.List(component, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		label.setLayoutData(fd);
		fd = new FormData();
		// The list sits 5 pixels below the label and is pinned to the composite's right and bottom
		// edges, so it takes all the space left under the label.
		fd.top = new FormAttachment(label, 5, SWT.BOTTOM);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(100, 0);
		list.setLayoutData(fd);
		list.addListener(SWT.Selection, event -> {
			// Runs only when an entry is selected, because getItem needs a valid index and
			// getSelectionIndex gives -1 when nothing is selected.
			if (list.getSelectionIndex() >= 0) {
				ApplicationContext context = ApplicationContext.getInstance();
				context.doSearch(list.getItem(list.getSelectionIndex()), context.getSelectedPublicationsAsIntegers(), true);
			}
		});
	}

	public Composite getComponent() {
		return component;
	}

	/**
	 * Headwords that start with the words, and headwords of the terms whose text holds them.
	 */
	public void createRefinementsForSearch(String words, boolean respectSelectedPublications) {
		// A null list means all publications to the index finders. This lets a caller search
		// outside the flag selection.
		List<Integer> publications = respectSelectedPublications ? ApplicationContext.getInstance().getSelectedPublicationsAsIntegers() : null;
		IndexManager indexManager = IndexFactory.getIndexManager();
		// The LinkedHashSet puts up to 10 prefix matches first, in their index order. Headwords of
		// full-text hits follow, and any already present are not added again.
		Set<String> refinements = new LinkedHashSet<String>(indexManager.findWordsForWordwheel(words, 10));
		for (Term term : indexManager.findTermsByPhrase(words, publications)) {
			refinements.add(term.getHeadword());
		}
		// Removes only an exact match of the searched text, so a search for "hus" does not offer
		// "hus" again. A headword "Hus" would still be listed.
		refinements.remove(words);
		// Replaces all earlier items, so the list shows only the refinements for this search.
		list.setItems(refinements.toArray(new String[0]));
	}
}
