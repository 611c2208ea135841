package daldalio.gui.swtcomponents;

import daldalio.Debug;
import daldalio.language.Flag;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A FlagPanelFlag is quite similar to a FlagButton, but has the added functionality 
 * of being loosely connected with other FlagPanelFlag objects to form a horizontal 
 * swtcomponents list.
 * 
 *
 */
public class FlagPanelFlag implements Flag {

	private final FlagPanel panel;
	private FlagPanelFlag nextFlag = null;
	private FlagPanelFlag prevFlag = null;
	private FlagButton button = null;

	/**
	 * Constructor
	 * @param flagPanel The FlagPanel where this FlagButton shall be displayed
	 * @param language 
	 */
	public FlagPanelFlag(final FlagPanel flagPanel, String language) {
		this.panel = flagPanel;
		
		Debug.debug(this,"Creating FlagPanelFlag for language "+language);
		
		// The two-argument constructor marks this button as being in the main window.
		this.button = new FlagButton(flagPanel.getComponent(), language);

		this.button.getComponent()
				.addListener(SWT.MouseDoubleClick, new Listener() {
					public void handleEvent(Event event) {
						// A double click deselects every flag in the panel. The button's own
						// MouseUp toggle also fires for the clicks.
						flagPanel.toggleAllFlags(false);
						
					}
				});

		this.button.getComponent().addListener(SWT.MouseExit,
				new Listener() {
					public void handleEvent(Event event) {
						// The panel's global flag state is refreshed whenever the pointer leaves
						// this flag.
						flagPanel.updateGlobalFlags();
					}
				});

		// Drag and drop carries only the language name as text, and only as a move.
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		int operations = DND.DROP_MOVE;

		DragSource source = new DragSource(this.button.getComponent(), operations);
		source.setTransfer(types);

		source.addDragListener(new DragSourceListener() {
			public void dragStart(DragSourceEvent event) {
				// A flag with an empty language cannot be dragged.
				event.doit = (getLanguage().length() != 0);
			}

			public void dragSetData(DragSourceEvent event) {
				event.data = language;
			}

			public void dragFinished(DragSourceEvent event) {
				// A move operation has been performed 
				if (event.detail == DND.DROP_MOVE) {
					// Nothing right now
					Debug.debug(this,"Should do something here");
				}
			}
		});

		DropTarget target = new DropTarget(this.button.getComponent(), operations);
		target.setTransfer(types);

		target.addDropListener(new DropTargetAdapter() {
			public void drop(DropTargetEvent event) {
				// Null data refuses the drop.
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}

				Debug.debug(this,"I am "+language+" and was attempted replaced by " + event.data);

				// Dropping a flag onto itself does nothing. Otherwise the dragged language is
				// moved to this flag's position.
				if (event.data instanceof String && !language.equals(event.data)) {
					
					flagPanel.moveFlag((String) event.data, language);
					
				}
			}
		});

	}

	/**
	 * Returns whether this flag is selected or not
	 *
	 * @return True if this flag is selected, false otherwise
	 * 
	 * @see daldalio.language.Flag#isSelected()
	 */
	@Override
	public boolean isSelected() {
		return this.button.isSelected();
	}
	
	/**
	 * @see daldalio.language.Flag#getLanguage()
	 */
	@Override
	public String getLanguage() {
		return this.button.getLanguage();
	}

	Canvas getComponent() {
		return this.button.getComponent();

	}

	/**
	 * Returns the next flag in the queue
	 *
	 * @return The next flag in the queue
	 */
	public FlagPanelFlag getNextFlag() {
		return this.nextFlag;
	}

	/**
	 * Sets the next flag in the queue
	 *
	 * @param nextFlag
	 *            The flag that shall be next in the queue
	 */
	public void setNextFlag(FlagPanelFlag nextFlag) {
		this.nextFlag = nextFlag;
	}

	/**
	 * Returns the previous flag in the queue
	 *
	 * @return The previous flag in the queue
	 */
	public FlagPanelFlag getPrevFlag() {
		return this.prevFlag;
	}

	/**
	 * Sets the previous flag in the queue
	 *
	 * @param prevFlag
	 *            The flag that shall be previous in the queue
	 */
	public void setPrevFlag(FlagPanelFlag prevFlag) {
		this.prevFlag = prevFlag;
		// FlagButton always sets FormData, so this branch normally runs. Changing the attachment
		// does not relayout by itself, so the panel must be laid out afterwards.
		if (this.getComponent().getLayoutData() instanceof FormData) {
			FormData flow = (FormData) this.getComponent().getLayoutData();
			// The flag sits 5 px right of the previous flag, or flush with the panel's left edge
			// when it is first.
			if (prevFlag != null) {
				// Relate this button to the prevFlag's display component
				flow.left = new FormAttachment(prevFlag
						.getComponent(), 5, SWT.RIGHT);
			} else {
				// Relate this button to the flag panel's component
				flow.left = new FormAttachment(this.panel
						.getComponent(), 0, SWT.LEFT);
			}
		}
	}

	void setSelected(boolean selected)
	{
		Debug.debug(this,"Setting button value to " + selected);
		this.button.setSelected(selected);
	}

}
