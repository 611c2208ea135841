/*
 * Builds and runs the SWT desktop window for a search application: a search field with an
 * auto-complete list, a search-mode choice and flag panel, an embedded browser for results and, in
 * the full layout, a refinement list and status bar. The window has three layouts, MICRO, MINI and
 * NORMAL. setMode disposes the current shell and builds a new one, and fields carry the search
 * text, search-mode choice and browser visibility across the rebuild. Key, drop and button
 * listeners feed search(), which passes the query to ApplicationContext; results come back through
 * showSearchResults, setAutoCompleteWords and the status-panel methods. SWT widgets must be
 * touched on the display thread, so other threads go through runInGuiThread or
 * runInGuiThreadBlocking, and the modal dialogs spin their own nested event loops.
 */
package daldalio.gui.swtcomponents;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.configuration.MyPageSettings;
import daldalio.configuration.OperatingSystem;
import daldalio.gui.GuiTimer;
import daldalio.gui.WindowMode;
import daldalio.gui.browser.BrowserFactory;
import daldalio.objects.Coordinate;
import daldalio.objects.User;
import daldalio.output.FileCopyStatus;
import daldalio.output.OnlineWorkerStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class MainWindow implements daldalio.gui.MainWindow {
	
	/**
	 * Starts true, so typing never triggers a search from the modify listener. A drop clears it,
	 * which makes the next text change start a search on its own. It stays false until the next
	 * key press, so any setText in the meantime also searches.
	 */
	private boolean keyPressed = true;
	public boolean isKeyPressed() {
		return keyPressed;
	}
	public synchronized void setKeyPressed(boolean keyPressed) {
		this.keyPressed = keyPressed;
	}

	private Text searchText = null;
	private List autoCompleteBox = null;
	private ApplicationContext context = null;
	private Control extras;
	private Button fulltextButton;
	private Button headwordButton;
	/**
	 * Maps each registered timer to the self-rescheduling Runnable built for it. The same Runnable
	 * instance is needed later to start the timer or to cancel it through Display.timerExec.
	 */
	private Map<GuiTimer, Runnable> guiTimers = new HashMap<GuiTimer, Runnable>();
	private Composite miniModeEssentials;
	private TrayItem trayItem;
	private Shell onlineWorkerStatusDialog;
	private OnlineWorkerStatusPanel onlineWorkerStatus = null;
	private final Display display;
	private FileCopyStatusPanel copyStatusPanel = null;
	private WindowMode mode;
	private FlagPanel flagPanel = null;
	private boolean settingsWindowEnabled = true;
	private Button searchCloseButton = null;
	private daldalio.gui.SettingsDialog dialog = null;
	/**
	 * Browser height restored by showSearchResults. hideSearchResults overwrites it with the
	 * browser's last real height, so a size the user dragged survives hide and show cycles; 300 is
	 * used only until the first hide.
	 */
	private int searchResultHeight = 300;
	/**
	 * Vertical gap between the bottom of the search field and the top of the auto-complete list.
	 * layoutMiniAndMicroEssentials changes it to 5 on macOS, and because it is a field the new
	 * value sticks for every later layout and show or hide call.
	 */
	private int autoCompleteOffset = 32;
	/**
	 * Set only around the setSize in optimizeWindowSize, so the resize listener can tell its own
	 * resizes apart from ones made by the user.
	 */
	private boolean programmaticResize = false;
	private boolean userHasResized = false;
	/**
	 * Search text that the list currently on screen was built for. Enter and double-click take a
	 * list item only while this still equals the field's text, so a list left over from an older
	 * query is never applied.
	 */
	private String activeAutoCompleteSearchText = "";
	private Clipboard clipboard = null;
	
	@Override
	public daldalio.gui.SettingsDialog getSettingsDialog() {
		return dialog;
	}

	public Display getDisplay() { return this.display; }

	@Override
	public void removeSettingsDialog() {
		dialog = null;
	}

	/**
	 * Attached to every shell created for any mode. Closing a shell disposes it, which ends the
	 * loop in startWindowThread and shuts the application down.
	 */
	private ShellListener windowListener = new ShellListener() {
		
		@Override
		public void shellActivated(ShellEvent event) {
			Debug.debug(this, "Window activated.");	
		}
		
		@Override
		public void shellClosed(ShellEvent event) {
			Debug.debug(this, "Closing window.");
			// Disposing here, and not just letting the close go through, is what ends the event
			// loop in startWindowThread.
			MainWindow.this.window.dispose();
		}
		
		@Override
		public void shellDeactivated(ShellEvent event) {
			Debug.debug(this, "Window deactivated");
		}
		
		@Override
		public void shellDeiconified(ShellEvent event) {
			Debug.debug(this, "Window deiconified.");
		}
		
		@Override
		public void shellIconified(ShellEvent event) {
			Debug.debug(this, "Window iconified.");
		}
	};
	private Shell window;
	private Button searchButton;
	private Button settingsButton;
	private Browser browserGUI;
	
	public Shell getWindow() {
		return window;
	}

	@Override
	public FileCopyStatus getFileCopyStatusPanel() {
		// The panel is created once in the constructor and kept across window rebuilds, so a null
		// here only gets logged and is returned as is.
		if (copyStatusPanel == null) {
			Debug.error(this, "Mangler panel");
		}
		return copyStatusPanel;
	}

	/**
	 * searchOnlyHeadword, currentSearchText and browserWasVisible outlive the widgets: closeWindow
	 * saves into them and the next window reads them back, so a mode switch keeps the query and
	 * the radio choice.
	 */
	private boolean searchOnlyHeadword = true;
	private String currentSearchText = "";
	private boolean browserWasVisible = false;
	private Composite statusBar;
	/**
	 * Set in createNormalWindow to the panel that existed before the rebuild.
	 * showOnlineWorkerStatus copies its progress values into a newly made panel so progress shown
	 * in a dialog carries over into the status bar.
	 */
	private OnlineWorkerStatusPanel oldOnlineWorkerStatus = null;
	private RefinementListPanel refinementListPanel;
	private boolean askForPublicationsToInstallIsVisible;
	private Menu trayMenu;
	
	public MainWindow() {
		
		// Initialise SWT Display:
		Display.setAppName("Ordnett Pluss");
		// The Display has to exist before any other SWT object. It is also handed to
		// ApplicationContext right away, because the calls below run through the context.
		display = new Display();
		ApplicationContext.getInstance().setDisplay(display);
		
		// Initialize Background Job Status Panel:
		copyStatusPanel = new FileCopyStatusPanel(display);

		
		// Initialize application context.
		ConfigManager configManager = ConfigFactory.getConfigManager();
		// On macOS the About, Preferences and Quit entries of the system application menu are
		// wired to the same actions as the tray menu. Opening either dialog also disables the
		// tray's settings entry.
		if (configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
			//-- Initialize special Mac Menu Options:
			Listener aboutListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					showAboutWindow();
					ApplicationContext.getInstance().setSettingsTrayIconEnabled(false);
				}
			};
			Listener prefListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					showSettingsWindow();
					ApplicationContext.getInstance().setSettingsTrayIconEnabled(false);
				}
			};
			Listener quitListener = new Listener() {
				@Override
				public void handleEvent(Event event) {
					closeApplication();
				}
			};
			CocoaUIEnhancer macEnhancer = new CocoaUIEnhancer("Ordnett Pluss");
			macEnhancer.hookApplicationMenu(display, quitListener, aboutListener, prefListener);
		} 
		context = ApplicationContext.getInstance();
		context.setWindow(this);
		// The window field is assigned only by the create methods that setMode calls, and the
		// lines below dereference window, so these context calls must leave a window in place.
		context.initializeWindowMode(WindowMode.MINI);
		int defaultMode = MyPageSettings.getInstance().getDefaultMode();
		
		// Micro mode is never chosen on Linux or macOS. For example, a stored default of 0 on
		// macOS becomes 1 and opens MINI, while on Windows 0 opens MICRO; any value outside 0 to 2
		// also falls back to MINI.
		if (defaultMode == 0 && (configManager.getOperatingSystem() == OperatingSystem.LINUX || configManager.getOperatingSystem() == OperatingSystem.MACOSX)) {
			defaultMode++;
		}
		WindowMode windowMode;
		switch (defaultMode) {
		case 0:
			windowMode = WindowMode.MICRO;
			break;
		case 1:
			windowMode = WindowMode.MINI;
			break;
		case 2:	
			windowMode = WindowMode.NORMAL;
			break;
		default:
			windowMode = WindowMode.MINI;
			break;
		}
		context.initializeWindowMode(windowMode);
		context.initializeAudioPlayer();
		// The window is hidden while the online update runs and shown again afterwards, so the
		// update works behind a hidden shell.
		window.setVisible(false);
		context.runOnlineUpdateIfNeeded();
		window.setVisible(true);
		createTrayIcon();
		String opIconPath = ConfigFactory.getConfigManager().getAbsoluteIconFilename("ordnettplussicon.png");
		Image opIcon = new Image(display, opIconPath);
		window.getShell().setImage(opIcon);
	
		window.setFocus();
		// Sets the application icon on whichever shell the mode setup above created.
		ApplicationContext.getInstance().ensureGlobalUserDefinedWordsImport();
	}
	
	/** Runs the event loop until the window is disposed, then closes the application. */
	public void startWindowThread() {

        // Main SWT loop. It dispatches pending events and sleeps when none are queued, and it
        // exits only once the current window is disposed, after which the process ends through
        // closeApplication.
        while (!window.isDisposed()) {
        	if (display != null && !display.isDisposed() && !display.readAndDispatch()) {
        		display.sleep();
        	}
        }
        
		closeApplication();
	}
		
	/** Update Window content. */
	@Override
	public void updateWindow() {
        // Dispatches at most one pending event and never sleeps, which lets a long task on the
        // display thread keep the UI painting. The empty block is on purpose: only the side effect
        // of readAndDispatch is wanted.
        if (!window.isDisposed() && display != null && !display.readAndDispatch()) {
        	// Do nothing.
    	}
	}
		
	@Override
	public void setTrayIconSettingsMenuItem(boolean enabled) {
		// Only stored here. showTrayMenu reads it each time it builds the menu, to enable or grey
		// out the settings entry.
		settingsWindowEnabled  = enabled;
		Debug.debug(this, "Enable/disable tray icon: " + enabled);
	}
	
	private void addBrowser() {
		// Each new shell gets a new SWT Browser, which is pushed into the shared browser wrapper
		// so that page loading elsewhere lands in the current window. It starts hidden until there
		// are results.
		browserGUI = new Browser(window, SWT.BORDER);
		browserGUI.setVisible(false);
		daldalio.gui.browser.Browser browser = BrowserFactory.getBrowser();
		browser.setUIElement(browserGUI);
	}

	private void createMicroWindow() {
		// Micro mode is an always-on-top shell with no title bar, holding only the search row and
		// the hidden browser. Essentials and browser must exist before the layout method, which
		// attaches form data to them.
		window = new Shell(display, SWT.ON_TOP);
		window.setLocation(0, 0);
		window.setMinimumSize(240,20);
		addMiniModeEssentials(window);
		addBrowser();
		layoutMicroMode();
		window.pack();
		window.open();
		window.addShellListener(windowListener);
		attachResizeTracking(window);
	}

	private void createMiniWindow() {
		int style = SWT.SHELL_TRIM;
		ConfigManager configManager = ConfigFactory.getConfigManager();
		// Always-on-top is applied only when the setting is on and the platform is not Linux.
		if (MyPageSettings.getInstance().isAlwaysOnTop() && configManager.getOperatingSystem() != OperatingSystem.LINUX) {
			style = style | SWT.ON_TOP; 
		}
		window = new Shell(display, style);
		window.setLocation(0, 0);
		window.setMinimumSize(240,20);
		addMiniModeEssentials(window);
		extras = addMiniModeExtras(window);
		addBrowser();
		layoutMiniMode();
		window.pack();
		window.open();
		window.addShellListener(windowListener);
		attachResizeTracking(window);
	}
	
	/**
	 * Stops the screen grabber and the data source before the tray icon is removed and the JVM
	 * exits. trayItem is null when the system tray was unavailable, hence the check.
	 */
	private void closeApplication() {
		Debug.debug(this, "---- Stopping screen grabber");
		ApplicationContext.getInstance().stopScreenGrabber();
		System.out.println("Stopped screengrabber");
		context.cleanDataSourceExit();
		
		// clean system tray
		if (trayItem != null) {
			trayItem.setVisible(false);
			trayItem.dispose();
		}
		System.out.println("--- Stange");
		// Ends the whole JVM, so nothing after a call to closeApplication runs in any caller.
		System.exit(0);
	}
	
	/** Get the correct font based on OS*/
	
	private Font getFont(int size) {
		ConfigManager configManager = ConfigFactory.getConfigManager();
		String fontName = null;
		if (null != configManager.getOperatingSystem()) switch (configManager.getOperatingSystem()) {
		case WINDOWS: fontName = "Segoe UI"; break;
		case MACOSX: fontName = "Helvetica Neue"; break;
		default: fontName = "Arial"; break;	
		}
		// Each call creates a new native Font. The dispose listener frees it together with the
		// current shell, so fonts do not pile up across mode switches.
		Font font = new Font(display, fontName, size, SWT.NORMAL);
		window.addListener(SWT.Dispose, e -> font.dispose());
		return font;
	}
	
	@Override
	public void setSearchText(String searchText) {
		this.searchText.setText(searchText);
	}
	
	@Override
	public String getSearchText(){
		return searchText.getText();
	}
	
	@Override
	public void showRefinementsForSearch(String words, boolean normalMode) {
		Debug.track(this, "showRefinementsForSearch.");
		
		// Refinements exist only in the NORMAL layout. refinementListPanel is created only in
		// createNormalWindow, so in other modes the request is ignored.
		if (mode == WindowMode.NORMAL) {
			this.refinementListPanel.createRefinementsForSearch(words, normalMode);
		}
	}
	
	@Override
	public void showSearchResults() {
		// Clears any pending suggestions first, so the list does not cover the results.
		hideAutoCompleteBox();
		Browser browser = getBrowserGUI();
		// Does nothing when the browser is already showing, so repeated searches keep the current
		// size. The FormData changes below apply only to the layout data created by the mini and
		// micro layouts.
		if (browser != null && !browser.getVisible()) {
			browser.setVisible(true);
			if (browser.getLayoutData() instanceof FormData) {
				FormData formData = (FormData) browser.getLayoutData();
				// Restores the height from the last hide, 300 on first use.
				formData.height = searchResultHeight;
				ConfigManager configManager = ConfigFactory.getConfigManager();
				// Moving the bottom attachment up by 30 pixels on macOS or 20 elsewhere frees a
				// strip at the bottom of the shell for the close button, which is attached below
				// the browser.
				if (null != configManager.getOperatingSystem()) switch (configManager.getOperatingSystem()) {
				case MACOSX: formData.bottom = new FormAttachment(100,-30); break;
				case LINUX: formData.bottom = new FormAttachment(100,-20); break;
				default: formData.bottom = new FormAttachment(100,-20); break;	
				}
				searchCloseButton.setVisible(true);
			}
			optimizeWindowSize();
		}
	}
	
	@Override
	public void hideSearchResults() {
		// In NORMAL mode the browser is part of the fixed layout and never collapses. An already
		// hidden browser is also left alone, so searchResultHeight is not overwritten with a zero
		// height.
		if (isMode(WindowMode.NORMAL) || !getBrowserGUI().getVisible()) return;
		Browser browser = getBrowserGUI();
		browser.setVisible(false);
		if (browser.getLayoutData() instanceof FormData) {
			FormData formData = (FormData) browser.getLayoutData();
			// Saves the real height before collapsing, so a size the user dragged is used again by
			// the next showSearchResults.
			searchResultHeight = browser.getSize().y;
			formData.height = 0;
			formData.bottom = new FormAttachment(100, 0);
			searchCloseButton.setVisible(false);
		}
		// Forced shrink even if the user resized the window, because the result area is gone. The
		// flag is then cleared so later content changes resize the window again.
		optimizeWindowSize(true);
		userHasResized = false;
	}

	/**
	 * Returns null, and logs, when the shared browser wrapper holds something other than an SWT
	 * Browser. Callers that dereference the result without a check depend on it being an SWT
	 * Browser.
	 */
	private Browser getBrowserGUI() {
		daldalio.gui.browser.Browser browser = BrowserFactory.getBrowser();
		if (browser.getUIElement() instanceof Browser) {
			return (Browser) browser.getUIElement();			
		} else {
			Debug.error(this, "Trying to embed browser of type " + browser.getUIElement().getClass() + " in SWT context.");
			return null;
		}
	}
	
	/**
	 * Lays out the search row shared by all three modes: the text field stretches from the left
	 * edge to 5 px before the search button, the search button sits 7 px left of the settings
	 * button, and the settings button is pinned to the right. The mini and micro layouts later
	 * replace the auto-complete box's layout data.
	 */
	private void layoutMiniAndMicroEssentials() {
		
		ConfigManager configManager = ConfigFactory.getConfigManager();	
		FormLayout essentialsLayout = new FormLayout();
		essentialsLayout.marginWidth = 0;
		essentialsLayout.marginHeight = 0;
		miniModeEssentials.setLayout(essentialsLayout);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		// On macOS the row's bottom is fixed at the tallest preferred height of its three
		// controls; elsewhere the row takes its height from its content.
		if (configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
			int rowHeight = Math.max(searchText.computeSize(SWT.DEFAULT, SWT.DEFAULT).y, Math.max(searchButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y, settingsButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).y));
			fd.bottom = new FormAttachment(0,rowHeight);
		}
		miniModeEssentials.setLayoutData(fd);
	
		fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100,0);
		fd.right = new FormAttachment(searchButton, -5, SWT.LEFT);
		fd.left = new FormAttachment(0,0);
		searchText.setLayoutData(fd);
		
		// The list's top and bottom hang below the search field: 32 and 120 px, which gives 88 px
		// of list height, or on macOS 5 and 95, which gives 90 px.
		int autoCompleteBottomOffset = 120;
		if (configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
			autoCompleteOffset  = 5;
			autoCompleteBottomOffset = 95;
		}
		fd = new FormData();
		fd.top = new FormAttachment(searchText,autoCompleteOffset, SWT.BOTTOM);
		fd.bottom = new FormAttachment(searchText,autoCompleteBottomOffset, SWT.BOTTOM);
		fd.right = new FormAttachment(100,0);
		fd.left = new FormAttachment(0,0);
		autoCompleteBox.setLayoutData(fd);
				
		fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100,0);
		fd.right = new FormAttachment(settingsButton, -7, SWT.LEFT);
		searchButton.setLayoutData(fd);
		
		fd = new FormData();
		fd.top = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100,0);
		fd.right = new FormAttachment(100,0);
		settingsButton.setLayoutData(fd);


	}
	
	//Layout for MINI mode is done here
	private void layoutMiniMode() {
		// MINI layout stacks, top to bottom, the search row, the extras row 3 px below it, and the
		// browser. The browser starts at height 0 and becomes visible only through
		// showSearchResults.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 3;
		layout.marginWidth = 3;
		layout.spacing = 0;
		window.setLayout(layout);
				
		// Essential Items on top
		layoutMiniAndMicroEssentials();
		
		// Extra Miniview Items
		FormData fd = new FormData();
		// The extras row hangs 3 px below the search row; the browser in turn hangs below the
		// extras.
		fd.top = new FormAttachment(miniModeEssentials, 3, SWT.BOTTOM);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		extras.setLayoutData(fd);
		
		// Browser widget
		fd = new FormData();
		fd.right = new FormAttachment(100,0);
		fd.left = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100,-3);
		fd.top = new FormAttachment(extras, 3, SWT.BOTTOM);
		fd.height = 0;
		browserGUI.setLayoutData(fd);
		browserGUI.setVisible(false);
		
		// Auto complete box on left
		fd = new FormData();
		// Only the top is attached here, so the list takes its packed height, and its width is
		// fixed at 180 px from the left edge.
		fd.top = new FormAttachment(searchText,autoCompleteOffset, SWT.BOTTOM);
		fd.right = new FormAttachment(0, 180);
		fd.left = new FormAttachment(0,0);
		autoCompleteBox.setLayoutData(fd);
		
		String iconPath = ConfigFactory.getConfigManager().getAbsoluteIconFilename("arrow_up.png");
		Image image = new Image(display, iconPath);
		// A new close button is made for every MINI or MICRO shell. Its image is released when the
		// button is disposed together with the shell.
		searchCloseButton = new Button(window, SWT.PUSH);
		searchCloseButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		searchCloseButton.setImage(image);
		searchCloseButton.addListener(SWT.Dispose, e -> image.dispose());
		FormData bfd = new FormData();
		bfd.right = new FormAttachment(100,0);
		bfd.bottom = new FormAttachment(100,0);
		// Sits below the browser in the strip that showSearchResults frees at the bottom of the
		// shell. It stays hidden until results are shown.
		bfd.top = new FormAttachment(browserGUI, 0, SWT.BOTTOM);
		searchCloseButton.setLayoutData(bfd);
		searchCloseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				hideSearchResults();
			}
		});
		searchCloseButton.setVisible(false);

		
	}
	
	//Layout for Micro mode is done here
	private void layoutMicroMode() {
		// Same stacking as MINI but with no extras row, so the browser hangs straight below the
		// search row, and the margins are tighter.
		FormLayout layout = new FormLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 2;
		layout.spacing = 0;
		window.setLayout(layout);
				
		// Essential Items on top
		layoutMiniAndMicroEssentials();
				
		// Browser widget
		FormData fd = new FormData();
		fd.right = new FormAttachment(100,0);
		fd.left = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(100,0);
		fd.top = new FormAttachment(miniModeEssentials, 0, SWT.BOTTOM);
		fd.height = 0;
		browserGUI.setLayoutData(fd);
		browserGUI.setVisible(false);
		
		String iconPath = ConfigFactory.getConfigManager().getAbsoluteIconFilename("arrow_up.png");
		Image image = new Image(display, iconPath);
		searchCloseButton = new Button(window, SWT.PUSH);
		searchCloseButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		searchCloseButton.setImage(image);
		searchCloseButton.addListener(SWT.Dispose, e -> image.dispose());
		FormData bfd = new FormData();
		bfd.right = new FormAttachment(100,0);
		bfd.bottom = new FormAttachment(100,0);
		bfd.top = new FormAttachment(browserGUI, 0, SWT.BOTTOM);
		searchCloseButton.setLayoutData(bfd);
		searchCloseButton.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				hideSearchResults();
			}
		});
		searchCloseButton.setVisible(false);
	}
	
	/**
	 * Builds the extras row: two radio buttons stacked by a vertical FillLayout, with the flag
	 * panel 7 px to their right. The returned composite is what the mini and normal layouts attach
	 * the browser or extras to.
	 */
	private Control addMiniModeExtras(Shell shell) {
		FormLayout miniModeExtrasLayout = new FormLayout();
		miniModeExtrasLayout.marginWidth = 2;
		miniModeExtrasLayout.marginHeight = 2;
		Composite miniModeExtras = new Composite(shell, SWT.NONE);
		miniModeExtras.setLayout(miniModeExtrasLayout);
		FormData searchModeLayoutData = new FormData();
		searchModeLayoutData.top = new FormAttachment(0,0);
		searchModeLayoutData.left = new FormAttachment(0,0);
		FillLayout searchModeLayout = new FillLayout();
		searchModeLayout.type = SWT.VERTICAL;
		Composite searchModes = new Composite(miniModeExtras, SWT.NONE);
		searchModes.setLayoutData(searchModeLayoutData);
		searchModes.setLayout(searchModeLayout);
		headwordButton = new Button(searchModes, SWT.RADIO);
		headwordButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		headwordButton.setText("Oppslagsord");
		// Restores the headword choice saved before the previous window was disposed. The
		// full-text button stays unselected and follows from the radio group.
		headwordButton.setSelection(searchOnlyHeadword);
		fulltextButton = new Button(searchModes, SWT.RADIO);
		fulltextButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		fulltextButton.setText("All tekst");
		
		
		this.flagPanel = new FlagPanel(miniModeExtras);
		
		FormData flagPanelLayoutData = new FormData();
		flagPanelLayoutData.left = new FormAttachment(searchModes, 7, SWT.RIGHT);
		flagPanelLayoutData.top = new FormAttachment(0,0);
		flagPanel.getComponent().setLayoutData(flagPanelLayoutData);
		
		// Sets the shell icon again and releases that image when the shell is disposed.
		String opIconPath = ConfigFactory.getConfigManager().getAbsoluteIconFilename("ordnettplussicon.png");
		Image opIcon = new Image(display, opIconPath);
		shell.setImage(opIcon);
		shell.addListener(SWT.Dispose, e -> opIcon.dispose());

		return miniModeExtras;
	}

	/**
	 * Runs the query with the publications selected in the context and the current headword or
	 * full-text choice, then clears the suggestion list. The results reach this window later
	 * through the context.
	 */
	private void search(){
		java.util.List<Integer> selectedPublications = ApplicationContext.getInstance().getSelectedPublicationsAsIntegers();
		context.doSearch(getSearchText(), selectedPublications, searchOnlyHeadword());
		hideAutoCompleteBox();
	}
	
	/**
	 * A fresh menu is built on every call, and the one before it is disposed, so
	 * settingsWindowEnabled and the current mode are read each time.
	 */
	private void showTrayMenu() {
		// Frees the native menu from the previous call before its replacement is built.
		if (trayMenu != null) {
			trayMenu.dispose();
		}
		Menu menu = trayMenu = new Menu(window, SWT.POP_UP);
		
		//  Exit this window
		MenuItem exitItem = new MenuItem(menu, SWT.PUSH);
		exitItem.setText("Avslutt Ordnett Pluss");
		exitItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Disposing the window first ends the main loop's condition; closeApplication then
				// exits the JVM directly.
				window.dispose();
				closeApplication();
			}
		});
		menu.setDefaultItem(exitItem);
		
		// Separator 2 
		new MenuItem(menu, SWT.SEPARATOR);
		
		// Mode items. Micro mode is not available on Linux and Mac OS X.
		final ConfigManager configManager = ConfigFactory.getConfigManager();
		final MenuItem microModeItem;
		final MenuItem miniModeItem = new MenuItem(menu, SWT.CHECK);
		final MenuItem fullModeItem = new MenuItem(menu, SWT.CHECK);
		// No micro entry exists on Linux or macOS, which matches the constructor never starting in
		// MICRO there.
		if (configManager.getOperatingSystem() == OperatingSystem.LINUX || configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
			microModeItem = null;
		} else {
			microModeItem = new MenuItem(menu, SWT.CHECK);
			microModeItem.setText("Mikromodus");
			// Each check item shows whether its mode is the current one; for example, with mode
			// MINI only the mini entry is checked.
			microModeItem.setSelection(mode != WindowMode.NORMAL && mode != WindowMode.MINI);
			microModeItem.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					// Acts only when the click checks the item; clicking the already checked entry
					// unchecks it and does nothing. setMode also ignores a request for the current
					// mode.
					if (microModeItem.getSelection()) {
						setMode(WindowMode.MICRO);
					}
				}
			});
		}
		miniModeItem.setText("Minimodus");
		miniModeItem.setSelection(mode != WindowMode.NORMAL && mode != WindowMode.MICRO);
		miniModeItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (miniModeItem.getSelection()) {
					setMode(WindowMode.MINI);
				}
			}
		});
		fullModeItem.setText("Fullmodus");
		fullModeItem.setSelection(mode != WindowMode.MINI && mode != WindowMode.MICRO);
		fullModeItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (fullModeItem.getSelection()) {
					setMode(WindowMode.NORMAL);
				}
			}
		});
		
		// Separator 3
		new MenuItem(menu, SWT.SEPARATOR);
		
		// Settings
		MenuItem settingsItem = new MenuItem(menu, SWT.PUSH);
		settingsItem.setText("Innstillinger");
		settingsItem.setEnabled(settingsWindowEnabled);
		settingsItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				showSettingsWindow();
				ApplicationContext.getInstance().setSettingsTrayIconEnabled(false);
			}
		});
		
		// Mini grammaticks
		MenuItem miniGrammarItem = new MenuItem(menu, SWT.PUSH);
		miniGrammarItem.setText("Minigrammatikk");
		miniGrammarItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				String url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/minigrammatikker/Minigrammatikker.html");
                // Spaces in the absolute path are replaced with %20 so the file URL stays valid;
                // the help entry below does the same with a per-platform page.
                ApplicationContext.getInstance().browseUrl(url.replaceAll(" ", "%20"));
			}
        });
		
		MenuItem helpItem = new MenuItem(menu, SWT.PUSH);
		helpItem.setText("Hjelp");
		helpItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
		
				String url = "";
				if (null != configManager.getOperatingSystem()) switch (configManager.getOperatingSystem()) {
				case MACOSX: 
					url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/hjelp/mac/hjelp.html");
					break;
				case LINUX: 
					url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/hjelp/linux/hjelp.html");
					break;
				default: 
					url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/hjelp/windows/hjelp.html");
					break;
				}

				ApplicationContext.getInstance().browseUrl(url.replaceAll(" ", "%20"));
			}
        });
		
		if (menu != null && !menu.isDisposed()) {
			menu.setVisible(true);
		}
	}

	/**
	 * Adds a tray icon whose click brings the window to the front and whose context-menu gesture
	 * opens the same menu as the settings button. With no system tray available, trayItem stays
	 * null and the app runs without it.
	 */
	private void createTrayIcon() {
		final Tray tray = display.getSystemTray();
		
		if (tray == null) {
			Debug.error(this, "The system tray is not available");
		} else {		
			trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setToolTipText("Ordnett Pluss");
			
			String iconFileName = "ordnettplussicon.png";
			String iconFileNameAbsolute = ConfigFactory.getConfigManager().getAbsoluteIconFilename(iconFileName);
			Image icon = new Image(display, iconFileNameAbsolute);
			trayItem.setImage(icon);
			
			trayItem.addListener(SWT.Show, new Listener() {
				@Override
				public void handleEvent(Event event) {
						// TODO Show event is not implemented!
						Debug.debug(this, "show event in tray not implemented.");
				}
			});
			
			trayItem.addListener(SWT.Hide, new Listener() {
				@Override
				public void handleEvent(Event event) {
						// TODO Hide event is not implemented!
						Debug.debug(this, "hide event in tray not implemented");
				}
			});
			
			trayItem.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
						Debug.debug(this, "Click on tray icon forces window active.");
						// forceActive raises the window even while another application has focus.
						MainWindow.this.window.forceActive();
				}
			});
			
			trayItem.addListener(SWT.DefaultSelection, new Listener() {
				@Override
				public void handleEvent(Event event) {
						// TODO Default selection event is not implemented!
						Debug.debug(this, "default selection event in tray not implemented.");
				}
			});
			
			trayItem.addListener(SWT.MenuDetect, new Listener() {
				@Override
				public void handleEvent(Event event) {
						showTrayMenu();
				}
			});
		}
	}
	
	/**
	 * The new dialog replaces the reference returned by getSettingsDialog, and
	 * removeSettingsDialog clears it again.
	 */
	public void showSettingsWindow() {
		Debug.debug(this, "Showing settings window.");
		dialog = new daldalio.gui.swtcomponents.SettingsDialog(window);
	}
	
	public void showAboutWindow() {
		Debug.debug(this, "Showing settings window with about.");
		dialog = new daldalio.gui.swtcomponents.SettingsDialog(window, true);
	}

	@Override
	public boolean doesWindowContainPoint(int x, int y) {
		// Uses the shell's bounds, which include the trim, in display coordinates.
		return window.getBounds().contains(x,y);
	}

	/**
	 * Only registers the timer; nothing runs until startRepeatableGuiTimer. The Runnable runs the
	 * timer's task and then schedules itself again with the timer's delay, so it repeats until
	 * isRunning turns false. A second registration of an equal timer replaces the stored Runnable.
	 */
	@Override
	public void addRepeatableGuiTimer(final GuiTimer timer) {
		Debug.debug(this, "Adding GUI Timer. ");
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Checked before every run, so clearing the timer's running state ends the chain
				// after the current tick without having to cancel it.
				if (timer.isRunning()) {
					timer.getRunnable().run();
					display.timerExec(timer.getDelay(), this);
				} else {
					Debug.debug(this, "Timer has been stopped.");
				}
			}
		};
		guiTimers.put(timer, runnable);	
	}

	/**
	 * Schedules the first tick after the timer's delay. A timer that was never registered is
	 * ignored.
	 */
	@Override
	public void startRepeatableGuiTimer(GuiTimer timer) {
		Runnable runnable = guiTimers.get(timer);
		if (runnable != null) {
			Debug.debug(this, "Starting GUI Timer. Will trigger in " + timer.getDelay() + " milliseconds.");
			display.timerExec(timer.getDelay(), runnable);
		}
	}

	@Override
	public void stopRepeatableGuiTimer(GuiTimer timer) {
		Debug.debug(this, "Stopping GUI Timer.");
		Runnable runnable = guiTimers.get(timer);
		if (runnable != null) {
			// A negative delay makes SWT cancel the pending run of this exact Runnable, which is
			// why the stored instance, not a new one, has to be passed.
			display.timerExec(-1, runnable);
		}
	}

	@Override
	public boolean isBrowserVisible() {
		// False also when the browser wrapper holds no SWT Browser, since getBrowserGUI then
		// returns null.
		Browser browser = getBrowserGUI(); 
		return (browser != null && browser.isVisible());
	}

	@Override
	public void setSearchWordAndSearchModeToSingleWord(String lastWordFromScreen) {
		// Sets the text and forces headword mode. The text change itself starts a search only
		// while the drop flag is false.
		searchText.setText(lastWordFromScreen);
		headwordButton.setSelection(true);
	}

	@Override
	public boolean hasFocus() {
		return this.searchText.isFocusControl();
	}

	@Override
	public Coordinate getCurrentMousePosition() {
		Point point = display.getCursorLocation();
		return new Coordinate(point.x, point.y);
	}

	@Override
	public void runInGuiThread(Runnable runnable) {
		// Returns at once; the runnable runs later on the display thread.
		display.asyncExec(runnable);
	}

	@Override
	public void runInGuiThreadBlocking(Runnable runnable) {
		// Blocks the caller until the runnable has finished on the display thread.
		display.syncExec(runnable);
	}

	/**
	 * Empties and collapses the list by pinning its top and bottom to the same point under the
	 * search field, hides it and shrinks the window. Because it resizes the window, calling it
	 * during a layout change also refits the shell.
	 */
	private void hideAutoCompleteBox() {
		autoCompleteBox.setItems(new String[0]);
		FormData fd = new FormData();
		fd.top = new FormAttachment(searchText, autoCompleteOffset, SWT.BOTTOM);
		fd.bottom =  new FormAttachment(searchText, autoCompleteOffset, SWT.BOTTOM);
		fd.right = new FormAttachment(0,180);
		fd.left = new FormAttachment(0,0);
		autoCompleteBox.setLayoutData(fd);
		autoCompleteBox.pack();
		autoCompleteBox.setVisible(false);
		optimizeWindowSize(); 
	}
	
	/**
	 * Fills the list and shows it below the search field. In MICRO mode it spans the full width;
	 * otherwise it is 180 px wide. Only the top is attached, so its height comes from its content,
	 * and the caller refits the window afterwards.
	 */
	private void showAutoCompleteBox(java.util.List<String> words) {
		FormData fd = new FormData();
		autoCompleteBox.setItems(new String[0]);
		for (String s : words) {
			autoCompleteBox.add(s);
		}
		fd.top = new FormAttachment(searchText, autoCompleteOffset, SWT.BOTTOM);
		if (mode == WindowMode.MICRO) {
			fd.right = new FormAttachment(100,0);
		} else {
			fd.right = new FormAttachment(0,180);
		}
		fd.left = new FormAttachment(0,0);
		autoCompleteBox.setLayoutData(fd);
		autoCompleteBox.setVisible(true);
	}
	
	/**
	 * Resets the flag for every new shell, so a user resize of an old window does not freeze the
	 * size of the new one.
	 */
	private void attachResizeTracking(Shell shell) {
		userHasResized = false;
		shell.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				// Any resize not made by optimizeWindowSize counts as the user's, and from then on
				// non-forced refits are skipped.
				if (!programmaticResize) {
					userHasResized = true;
				}
			}
		});
	}

	private void optimizeWindowSize() {
		optimizeWindowSize(false);
	}

	private void optimizeWindowSize(boolean force) {
		// Once the user has resized, the window keeps that size; only a forced call from
		// hideSearchResults shrinks it anyway.
		if (userHasResized && !force) {
			return;
		}
		window.layout();
		// With the list hidden its layout slot still takes space, so in every mode other than MINI
		// its height is removed and 3 px added back. For example, a preferred height of 140 with a
		// 90 px list gives 53.
		Point size = window.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		if (!autoCompleteBox.getVisible()) {
			if (mode == WindowMode.MICRO || this.mode != WindowMode.MINI) {
				size.y = size.y - autoCompleteBox.getSize().y + 3;
			}
		}
		// Bracketing setSize with the flag stops the resize listener from taking this as a user
		// resize.
		programmaticResize = true;
		window.setSize(size);
		programmaticResize = false;
		display.update();
	}
	
	/**
	 * Does nothing before startup completes. Outside NORMAL the panel goes into a separate dialog
	 * shell with a cancel button; in NORMAL it goes into the status bar. A new panel copies
	 * progress from the panel that existed before the last normal-window rebuild.
	 */
	@Override
	public void showOnlineWorkerStatus() {
		// Not available until we are past startup.
		if (!ApplicationContext.getInstance().isStartupComplete()) {
			return;
		}
		Debug.debug(this, "Showing OnlineWorkerStatus");
		Composite statusParent = null;
		// If in mini mode, show in a dialog.
		if (mode != WindowMode.NORMAL) {
			// When the dialog has to be made anew, any old panel is disposed first, so the panel
			// below is created inside the new dialog.
			if (onlineWorkerStatusDialog == null || onlineWorkerStatusDialog.isDisposed()) {
				hideOnlineWorkerStatus();
				Debug.debug(this, "Creating new dialog.");
				onlineWorkerStatusDialog = new Shell(display, SWT.TITLE | SWT.MIN | SWT.RESIZE);
				onlineWorkerStatusDialog.setText("Status på kommunikasjon med Ordnett Pluss tjener.");
				onlineWorkerStatusDialog.open();			
			}
			statusParent = onlineWorkerStatusDialog;
			onlineWorkerStatusDialog.setActive();
			onlineWorkerStatusDialog.setFocus();
		} else {
			// In normal mode: put in status bar.
			statusParent = statusBar;
		}
		// An existing panel is reused as is, so this call mainly brings the dialog to the front
		// when one is already open.
		if (onlineWorkerStatus == null) {
			Debug.debug(this, "Creating new worker status panel");
			onlineWorkerStatus = new daldalio.gui.swtcomponents.OnlineWorkerStatusPanel(statusParent);
			// oldOnlineWorkerStatus is set only in createNormalWindow, so values are copied only
			// into a panel being rebuilt for the normal window.
			if (oldOnlineWorkerStatus != null) {
				// Restore values
				onlineWorkerStatus.setCurrentWord(oldOnlineWorkerStatus.getCurrentWord());
				onlineWorkerStatus.setProgressCurrent(oldOnlineWorkerStatus.getProgressCurrent());
				onlineWorkerStatus.setProgressMax(oldOnlineWorkerStatus.getProgressMax());
				onlineWorkerStatus.setProgressMin(oldOnlineWorkerStatus.getProgressMin());
				onlineWorkerStatus.setPublicationCurrent(oldOnlineWorkerStatus.getPublicationCurrent());
				onlineWorkerStatus.setPublicationsMax(oldOnlineWorkerStatus.getPublicationsMax());
				onlineWorkerStatus.setPublicationsMin(oldOnlineWorkerStatus.getPublicationsMin());
				onlineWorkerStatus.setStatusMessage(oldOnlineWorkerStatus.getStatusMessage());
			}
		}
		// True only for the dialog case, since statusBar is a Composite. A cancel button and close
		// listener are added on each call that reaches here, even when the dialog already existed.
		if (statusParent instanceof Shell) {
			final Button cancelButton = new Button(statusParent, SWT.PUSH);
			cancelButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
			cancelButton.setText("Avbryt");
			cancelButton.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event event) {
					Debug.debug(this, "User cancelled online worker tasks");
					ApplicationContext.getInstance().setOnlineWorkerCancelled(true);
					hideOnlineWorkerStatus();
				}
			});
			// Closing the dialog counts as cancelling, just like the cancel button.
			onlineWorkerStatusDialog.addShellListener(new ShellListener() {

				@Override
				public void shellActivated(ShellEvent se) {
				}

				@Override
				public void shellClosed(ShellEvent event) {
					Debug.debug(this, "User cancelled online worker tasks");
					ApplicationContext.getInstance().setOnlineWorkerCancelled(true);
					hideOnlineWorkerStatus();
				}

				@Override
				public void shellDeactivated(ShellEvent se) {
				}

				@Override
				public void shellDeiconified(ShellEvent se) {
				}

				@Override
				public void shellIconified(ShellEvent se) {
				}
			});
			FormLayout dialogLayout = new FormLayout();
			dialogLayout.marginHeight = 10;
			dialogLayout.marginWidth = 10;
			statusParent.setLayout(dialogLayout);
			FormData fd = new FormData();
			fd.top = new FormAttachment(0,0);
			fd.left = new FormAttachment(0,0);
			fd.right = new FormAttachment(100,0);
			// The panel fills the dialog above the cancel button with a 5 px gap; the button is
			// centred under the panel and pinned to the bottom.
			fd.bottom = new FormAttachment(cancelButton, -5, SWT.TOP);
			onlineWorkerStatus.getComponent().setLayoutData(fd);
			fd = new FormData();
			fd.left = new FormAttachment(onlineWorkerStatus.getComponent(), 0, SWT.CENTER);
			fd.bottom = new FormAttachment(100,0);
			cancelButton.setLayoutData(fd);
			statusParent.pack();
			statusParent.redraw();
		}
		window.redraw();
	}

	@Override
	public OnlineWorkerStatus getOnlineWorkerStatus() {
		// Create if not available.
		if (onlineWorkerStatus == null) {
			// Creates the panel on demand. Before startup completes showOnlineWorkerStatus returns
			// early, so the result can then be null.
			showOnlineWorkerStatus();
		}
		return onlineWorkerStatus;
	}

	@Override
	public void updatePublicationList() {
		updateFlags();
		// Only the SWT settings dialog can refresh its publication list; the flags are refreshed
		// in any case.
		if (dialog instanceof daldalio.gui.swtcomponents.SettingsDialog) {
			((daldalio.gui.swtcomponents.SettingsDialog) dialog).populatePublications();
		}
	}
	
	/**
	 * Rebuilds the flag panel from scratch and refits the window. In MICRO mode there is no flag
	 * panel and only the refit runs.
	 */
	@Override
	public void updateFlags() {
		if (flagPanel != null) {
			flagPanel.emptyPanel();
			flagPanel.populateFlags();
			if (flagPanel.getComponent() != null) {
				flagPanel.getComponent().pack();	
			}
		}
		optimizeWindowSize();
	}
	
	/**
	 * Shows a modal login dialog and blocks in a nested event loop until it is closed. OK copies
	 * both fields into the returned User. Cancel exits the whole application. Closing by the title
	 * bar returns the User without either setter called.
	 */
	@Override
	public User askForUsernamePassword() {
		final User user = new User();
		Debug.debug(this, "Need username and password, showing dialog");
		// Application-modal and a child of the main window, so the main window takes no input
		// while the loop below runs.
		final Shell dialog = new Shell(window, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText("Skriv inn brukernavn og passord.");
		final Label descriptionLabel = new Label(dialog, SWT.NONE);
		descriptionLabel.setText("Logg på med din Ordnett-bruker (Gyldendal-bruker)");
		descriptionLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		Label usernameLabel = new Label(dialog, SWT.NONE);
		usernameLabel.setText("Brukernavn: ");
		usernameLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		final Text username = new Text(dialog, SWT.BORDER);
		username.setText("");
		Label passwordLabel = new Label(dialog, SWT.NONE);
		passwordLabel.setText("Passord: ");
		passwordLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		final Text password = new Text(dialog, SWT.PASSWORD | SWT.BORDER);
		password.setText("");
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		ok.setText("OK");
		// The values are read before close, because close disposes the text widgets.
		ok.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				user.setUsername(username.getText());
				user.setPassword(password.getText());
				Debug.debug(this, "The user pushed ok in login window: " + user.getUsername());
				dialog.close();
			}
		});
		Button cancel = new Button(dialog, SWT.PUSH);
		cancel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		cancel.setText("Avbryt");
		cancel.setToolTipText("Hvis du avbryter her vil programmet avsluttes.");
		cancel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				closeApplication();
			}
		});

		// Positioning
		FormLayout dialogLayout = new FormLayout();
		dialogLayout.marginHeight = 10;
		dialogLayout.marginWidth = 10;
		dialog.setLayout(dialogLayout);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		descriptionLabel.setLayoutData(fd);
		fd = new FormData();
		fd.top = new FormAttachment(descriptionLabel, 10, SWT.BOTTOM);
		fd.left = new FormAttachment(0, 0);
		usernameLabel.setLayoutData(fd);
		fd = new FormData();
		fd.left = new FormAttachment(usernameLabel, 10, SWT.RIGHT);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(usernameLabel, 0, SWT.BOTTOM);
		username.setLayoutData(fd);
		fd = new FormData();
		fd.left = new FormAttachment(0, 0);
		fd.bottom = new FormAttachment(password, 0, SWT.BOTTOM);
		passwordLabel.setLayoutData(fd);
		fd = new FormData();
		fd.left = new FormAttachment(username, 0, SWT.LEFT);
		fd.top = new FormAttachment(username, 5, SWT.BOTTOM);
		fd.right = new FormAttachment(100, 0);
		password.setLayoutData(fd);
		fd = new FormData();
		fd.right = new FormAttachment(100, 0);
		fd.top = new FormAttachment(password, 10, SWT.BOTTOM);
		cancel.setLayoutData(fd);
		fd = new FormData();
		fd.right = new FormAttachment(cancel, -20, SWT.LEFT);
		fd.top = new FormAttachment(cancel, 0, SWT.TOP);
		ok.setLayoutData(fd);


		dialog.pack();
		dialog.open();
		// Block until the dialog is closed.
		while (!dialog.isDisposed()) {
			// Nested event loop that keeps the UI responsive while the caller waits for the dialog
			// to be disposed.
			if (!display.readAndDispatch())
				display.sleep();
		}
		// The result is filled in only through the OK listener above.
		return user;
	}
	
	@Override
	public void updateUserData() {
		// Not implemented.
	}
	
	/**
	 * Disposes both the panel and its dialog and clears the references, so the next
	 * showOnlineWorkerStatus creates fresh ones. It is safe to call when neither exists.
	 */
	@Override
	public void hideOnlineWorkerStatus() {
		if (onlineWorkerStatus != null) {
			onlineWorkerStatus.getComponent().dispose();
			onlineWorkerStatus = null;
		}
		if (onlineWorkerStatusDialog != null) {
			onlineWorkerStatusDialog.dispose();
			onlineWorkerStatusDialog = null;
		}
	}

	/**
	 * Shows a message and returns without waiting for the user.
	 */
	@Override
	public void askForLicenseKey() {
		showMessageDialog("Programmet trenger tilgang til Ordnett din autentiseringsserver for førstegangs aktivering.");
	}

	/**
	 * True only while the publication dialog's nested event loop is running.
	 */
	public boolean isAskForPublicationsToInstallIsVisible() {
		return askForPublicationsToInstallIsVisible;
	}

	@Override
	public void askForPublicationsToInstall(String text) {
		Debug.debug(this, "User must select publications to install.");
		// Set before the nested loop and cleared after it, so other code can see that the modal
		// dialog is up.
		askForPublicationsToInstallIsVisible = true;
		final Shell dialog = new Shell(window, SWT.TITLE | SWT.CLOSE | SWT.RESIZE | SWT.APPLICATION_MODAL);
		dialog.setText("Velg ordbøker som skal installeres");
		PublicationSettingsPanel pubPanel = new PublicationSettingsPanel(dialog);
		if (text != null) {
			pubPanel.setDescriptionLabel(text);
		}
		
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		ok.setText("OK");
		ok.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				dialog.close();
			}
		});

		// Positioning
		FormLayout dialogLayout = new FormLayout();
		dialogLayout.marginHeight = 10;
		dialogLayout.marginWidth = 10;
		dialog.setLayout(dialogLayout);
		// Gives the publication panel a preferred 400 by 500 px, with the OK button below it at
		// the bottom right.
		FormData fd = new FormData(400,500);
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		fd.bottom = new FormAttachment(ok, -10, SWT.TOP);
		pubPanel.getComponent().setLayoutData(fd);

		
		fd = new FormData();
		fd.bottom = new FormAttachment(100, 0);
		fd.right = new FormAttachment(100, 0);
		ok.setLayoutData(fd);

		
		dialog.pack();
		dialog.open();
		// Block until the dialog is closed, by OK or by the window's close button.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Reached only once the dialog is disposed, by OK or by the close button.
		askForPublicationsToInstallIsVisible = false;
	}
	
	/**
	 * Non-blocking: the caller continues while the modal dialog stays open.
	 */
	@Override
	public void showMessageDialog(String userErrorMessage) {
		showMessageDialog(userErrorMessage, false);
	}

	@Override
	public void showMessageDialog(String userErrorMessage, boolean runDisplayLoop) {
		final Shell dialog = new Shell(window, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		Label message = new Label(dialog, SWT.NONE);
		message.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		message.setText(userErrorMessage);
		Button ok = new Button(dialog, SWT.PUSH);
		ok.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		ok.setText("OK");
		ok.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				dialog.close();
			}
		});

		// Positioning
		FormLayout dialogLayout = new FormLayout();
		dialogLayout.marginHeight = 10;
		dialogLayout.marginWidth = 10;
		dialog.setLayout(dialogLayout);
		FormData fd = new FormData();
		fd.top = new FormAttachment(0, 0);
		fd.left = new FormAttachment(0, 0);
		fd.right = new FormAttachment(100, 0);
		message.setLayoutData(fd);
		fd = new FormData();
		fd.top = new FormAttachment(message, 5, SWT.BOTTOM);
		fd.left = new FormAttachment(message, 0, SWT.CENTER);
		ok.setLayoutData(fd);

		dialog.pack();
		dialog.open();
		// Only when asked does the caller block in a nested event loop until OK or the close
		// button disposes the dialog.
		if (runDisplayLoop) {
			System.out.println("START DISPLAY LOOP");
			// Block until the dialog is closed.
			while (!dialog.isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}
	}
	

	@Override
	public boolean isOkToInstallNewPublication() {
		//TODO Complete method for checking if OK to install new publication?
		// Return true for now
		return true;
	}

	/**
	 * Switches layouts by rebuilding the window. A request for the current mode is ignored. Modes
	 * other than NORMAL start the mini and micro timers and the screen grabber; NORMAL stops the
	 * grabber and the mini timer. After the rebuild, a search that was showing is repeated, and
	 * the tray settings entry is enabled again.
	 */
	@Override
	public void setMode(WindowMode windowMode) {
		if (windowMode == mode) {
			return;
		}
		// The mode is stored before the window is built, because the create methods and
		// showOnlineWorkerStatus branch on it.
		mode = windowMode;
		// Start screen grabber and miniMode copy paste timer
		if (windowMode != WindowMode.NORMAL) {
			context.startMiniModusTimer();
			context.startMicroModusTimer();
			context.startScreenGrabber();
		} else {
			context.stopScreenGrabber();
			context.stopMiniModusTimer();
		}
		
		// Close the existing window before creating a new one
		if (window != null && !window.isDisposed()) {
			// Saves the headword choice first; closeWindow then saves the text and browser
			// visibility and disposes the shell.
			searchOnlyHeadword = searchOnlyHeadword();
			closeWindow();
		}
		
		// Create window according to mode
		if (windowMode == WindowMode.MICRO) {
			createMicroWindow();
		} else if (windowMode == WindowMode.MINI) {
			createMiniWindow();
		} else if (windowMode == WindowMode.NORMAL) {
			createNormalWindow();
		}

		// Show download status (if it was booting and they switched mode)
		if (windowMode != WindowMode.NORMAL && onlineWorkerStatus != null && (onlineWorkerStatusDialog == null || onlineWorkerStatusDialog.isDisposed())) {
			showOnlineWorkerStatus();
		}
		
		// Searching again with the restored text refills the browser in the new window when
		// results were showing in the old one.
		if (browserWasVisible) {
			search();
		}
		
		// Collapses the list and refits the new shell to its content.
		hideAutoCompleteBox();
		optimizeWindowSize();
		ApplicationContext.getInstance().setSettingsTrayIconEnabled(true);
	}
	
	@Override
	public boolean isMode(WindowMode windowMode) {
		return mode == windowMode;
	}

	/**
	 * Builds the search row shared by all modes: search field, search button and settings button,
	 * plus the auto-complete list, which is a child of the shell so it can overlay the content
	 * below the row. It also installs all keyboard, mouse and drag-and-drop handling for the
	 * search field.
	 */
	private void addMiniModeEssentials(Shell window) {

		miniModeEssentials = new Composite(window, SWT.NONE);
		
		// Detect the environment:
		ConfigManager configManager = ConfigFactory.getConfigManager();

		// Single-line on macOS and multi-line elsewhere; Enter is handled in the key listener
		// either way.
		int searchTextStyle = (configManager.getOperatingSystem() == OperatingSystem.MACOSX) ? (SWT.SINGLE|SWT.BORDER) : (SWT.MULTI|SWT.BORDER);
		searchText = new Text(miniModeEssentials, searchTextStyle);
		autoCompleteBox = new List(window, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		autoCompleteBox.setItems(new String[0]);
		autoCompleteBox.setBackground(new Color(display, 255, 255, 185));
		autoCompleteBox.setForeground(new Color(display, 0, 0, 0));
		autoCompleteBox.setVisible(false);
		autoCompleteBox.pack();
		autoCompleteBox.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				Debug.debug(this, "User double clicked in auto completer");
				// Takes the clicked suggestion only when the list still belongs to the current
				// text, then clears any pending suggestions and searches.
				if (autoCompleteBox.isVisible() && autoCompleteBox.getSelectionCount() > 0 && activeAutoCompleteSearchText.equals(searchText.getText())) {
					searchText.setText(autoCompleteBox.getItem(autoCompleteBox.getSelectionIndex()));
					ApplicationContext.getInstance().findAutoCompleteSuggestions("");  // just to clear any previous auto completes
					search();	
				}
			}
			@Override
			public void mouseDown(MouseEvent e) {
			}
			@Override
			public void mouseUp(MouseEvent e) {
				// Hands focus back to the search field after a click in the list, so typing and
				// the arrow keys keep working.
				searchText.setFocus();
			}
		});
		// Accepts plain text dropped onto the search field.
		DropTarget target = new DropTarget(searchText, DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		target.setTransfer(new Transfer[]{TextTransfer.getInstance()});
		target.addDropListener(new DropTargetAdapter() {

			@Override
			public void dragEnter(DropTargetEvent event) {
				//Set copy as default operation
				if (event.detail == DND.DROP_DEFAULT) {
					// Turns a default drag into a copy, so the drag source never treats the drop
					// as a move.
					event.detail = DND.DROP_COPY;
				}
			}

			@Override
			public void dragOperationChanged(DropTargetEvent event) {
				//setting default operation to copy instead of move
				if (event.detail == DND.DROP_DEFAULT) {
					event.detail = DND.DROP_COPY;
				}
			}

			@Override
			public void drop(DropTargetEvent event) {
				//Search
				setKeyPressed(false);
				// The flag is cleared before setText, so the modify listener starts a search for
				// the dropped text.
				if (event.data != null) {
					searchText.setText((String) event.data);
				}
			}
		});
		searchText.setSize(200, 15);
		
		// Standard values, Standard Text Size and normal mode.
		if (configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
			searchText.setFont(getFont(12));
			searchText.setSize(400, 10);
		} else {
			searchText.setFont(getFont(10));
		}
		// Restores the text saved by closeWindow; for the first window it is empty.
		searchText.setText(currentSearchText);
		// Enter fires DefaultSelection only on a single-line field, so on other platforms the key
		// listener handles Enter instead.
		searchText.addListener(SWT.DefaultSelection, new Listener() {
			@Override
			public void handleEvent(Event e) {
				search();
			}
		});
		searchText.addKeyListener(new KeyListener() {
			
			// After a letter, including the Norwegian extras, a space or backspace, new
			// suggestions are requested once the text has at least 2 characters and auto-complete
			// is on. The answer arrives later through setAutoCompleteWords.
			@Override
			public void keyReleased(KeyEvent ke) {
				
				String ch = "";
				try {
					ch = Character.toString(ke.character);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (ch.matches("[a-zA-ZæøåÆØÅ ]") || ke.character == '\b') {
					if (searchText.getText().length() > 1 && MyPageSettings.getInstance().isAutoComplete()) {
					    ApplicationContext.getInstance().findAutoCompleteSuggestions(searchText.getText());					
					}
				}
				// With fewer than 2 characters the list is hidden, whichever key was released.
				if (searchText.getText().length() < 2) {
					hideAutoCompleteBox();
				}
			}
			@Override
			public void keyPressed(KeyEvent ke) {
				// Any key press marks typing as the source of text changes, so the modify listener
				// stops searching on its own.
				setKeyPressed(true);
				String ch = "";
				try {
					ch = Character.toString(ke.character);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				
				if (ke.keyCode == SWT.ARROW_DOWN || ke.keyCode == SWT.ARROW_UP || ke.character == '\r') {
					// Do nothing for now
				}
				
				if (ke.character == '\r') {
					// Cancels the key's default effect, which keeps a line break out of the
					// multi-line field.
					ke.doit = false;
					if (autoCompleteBox.isVisible() && autoCompleteBox.getSelectionCount() > 0 && activeAutoCompleteSearchText.equals(searchText.getText())) {
						// Takes the selected suggestion only if the list belongs to the current
						// text, removing every '|' from it before it becomes the query.
						searchText.setText(autoCompleteBox.getItem(autoCompleteBox.getSelectionIndex()).replaceAll("\\|", ""));
					}
					// Asks for suggestions for an empty string to clear any pending ones before
					// searching.
					ApplicationContext.getInstance().findAutoCompleteSuggestions("");  // just to clear any previous auto completes
					search();
				} else if (ke.character == SWT.ESC && !autoCompleteBox.isVisible()) {
					// Escape with no list showing collapses the results; with a list showing, the
					// later branch hides only the list.
					hideSearchResults();
				} else if (ke.keyCode == 97 && ke.stateMask == SWT.CONTROL) {
					// Control with key code 97 selects the whole search text.
					searchText.setSelection(0, searchText.getText().length());
				} else if (ke.keyCode == SWT.ARROW_DOWN) {
					// getSelectionIndex is -1 when nothing is selected, so the first down press
					// selects item 0; SWT ignores indices past either end, so the selection stops
					// at the first and last items.
					autoCompleteBox.select(autoCompleteBox.getSelectionIndex() + 1);
				} else if (ke.keyCode == SWT.ARROW_UP) {
					autoCompleteBox.select(autoCompleteBox.getSelectionIndex() - 1);
				} else if (ke.character == SWT.ESC) {
					hideAutoCompleteBox();
				} else if (ch.matches("[a-zA-ZæøåÆØÅ]") || ke.keyCode == SWT.BS) {
					
				} else {
					// Digits, punctuation and other keys close the list; letters and backspace
					// leave it for the release handler to refresh.
					hideAutoCompleteBox();
				}
			}
		});
		searchText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent me) {
				// Searches only while the flag is false, which after a drop happens once for the
				// dropped text and again for any later setText until a key is pressed.
				if (!isKeyPressed()) {
					search();
					setKeyPressed(false);
				}
			}
		});
		int searchButtonStyle = (configManager.getOperatingSystem() == OperatingSystem.MACOSX) ? (SWT.PUSH | SWT.FLAT) : SWT.PUSH;
		searchButton = new Button(miniModeEssentials, searchButtonStyle);
		searchButton.setText("Søk");
		searchButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
		if (configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
			searchButton.setFont(getFont(11));
		} else {
			searchButton.setFont(getFont(9));
		}
		searchButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				search();
			}
		});
		int settingsButtonStyle = (configManager.getOperatingSystem() == OperatingSystem.MACOSX) ? (SWT.PUSH | SWT.FLAT) : SWT.PUSH;
		settingsButton = new Button(miniModeEssentials, settingsButtonStyle);
		String iconPath = ConfigFactory.getConfigManager().getAbsoluteIconFilename("settings.png");
		Image image = new Image(display, iconPath);
		settingsButton.setImage(image);
		settingsButton.addListener(SWT.Dispose, e -> image.dispose());
		settingsButton.setBackground(new Color(display, 255, 255, 255));
		settingsButton.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Opens the same pop-up menu as the tray icon.
				showTrayMenu();
			}
		});
	}

	/**
	 * Reads the live radio button while one exists and falls back to the saved field, for example
	 * in MICRO mode, which has no extras row.
	 */
	private boolean searchOnlyHeadword() {
	
		if (headwordButton != null) {
			return headwordButton.getSelection();
		} else {
			return searchOnlyHeadword;
		}
	}

	/**
	 * Saves browser visibility, search text and headword choice into fields, drops every widget
	 * reference and disposes the shell. After it runs, window is null, so setMode and
	 * restartWindow do not dispose it twice.
	 */
	private void closeWindow() {
		// Read before the reference is dropped, so setMode can decide whether to repeat the
		// search.
		browserWasVisible = this.browserGUI != null && browserGUI.isVisible();
		browserGUI = null;
		extras = null;
		flagPanel = null;
		if (headwordButton != null) {
			searchOnlyHeadword = headwordButton.getSelection();
		}
		headwordButton = null;
		fulltextButton = null;
		miniModeEssentials = null;
		searchButton = null;
		if (searchText != null) {
			currentSearchText = searchText.getText();
		}
		searchText = null;
		// Disposing the shell disposes all its children, including the list, the buttons and the
		// browser.
		window.dispose();
		window = null;
	}
	
	/**
	 * NORMAL layout is a resizable 700 by 800 px window, at least 700 by 700, with the browser
	 * always visible, a refinement list beside it and a status bar along the bottom.
	 * refinementListPanel and statusBar exist only in this mode.
	 */
	private void createNormalWindow() {
		window = new Shell(display, SWT.SHELL_TRIM);
		window.setLocation(0, 0);
		window.setMinimumSize(700,700);
		window.setSize(700,800);
		// Keeps the current panel so a new one can copy its values after it is disposed.
		oldOnlineWorkerStatus = onlineWorkerStatus;
		addMiniModeEssentials(window);
		extras = addMiniModeExtras(window);
		addBrowser();
		browserGUI.setVisible(true);
		refinementListPanel = new RefinementListPanel(window);
		statusBar = new Composite(window, SWT.NONE);
		statusBar.setLayout(new FillLayout());

		// Finalize status info.
		if (onlineWorkerStatusDialog != null && !onlineWorkerStatusDialog.isDisposed()) {
			// setMode has already set the mode to NORMAL, so showing again moves an open progress
			// dialog into the new status bar.
			hideOnlineWorkerStatus();
			showOnlineWorkerStatus();
		}
		layoutNormalMode();
		window.open();
		window.addShellListener(windowListener);
		attachResizeTracking(window);
	}
	
	/**
	 * The browser takes the left 70 % of the width between the extras row and the status bar. The
	 * refinement list fills the rest with the same top and bottom, and the status bar spans the
	 * bottom edge.
	 */
	private void layoutNormalMode() {
		FormLayout layout = new FormLayout();
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		layout.spacing = 0;		
		window.setLayout(layout);
		
		// Essential Items on top
		layoutMiniAndMicroEssentials();
		
		// Extra items
		FormData fd = new FormData();
		fd.top = new FormAttachment(miniModeEssentials, 10, SWT.BOTTOM);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		extras.setLayoutData(fd);
		
		// Browser widget
		fd = new FormData();
		fd.right = new FormAttachment(70,0);
		fd.left = new FormAttachment(0,0);
		fd.bottom = new FormAttachment(statusBar, -10, SWT.TOP);
		fd.top = new FormAttachment(extras, 10, SWT.BOTTOM);
		browserGUI.setLayoutData(fd);
		
		// Refinement List
		fd = new FormData();
		fd.left = new FormAttachment(browserGUI, 10, SWT.RIGHT);
		fd.right = new FormAttachment(100,0);
		fd.top = new FormAttachment(browserGUI, 0, SWT.TOP);
		fd.bottom = new FormAttachment(browserGUI, 0, SWT.BOTTOM);
		refinementListPanel.getComponent().setLayoutData(fd);
		
		// Status bar
		fd = new FormData();
		fd.bottom = new FormAttachment(100,0);
		fd.left = new FormAttachment(0,0);
		fd.right = new FormAttachment(100,0);
		statusBar.setLayoutData(fd);
	}

	/*
	 * (non-Javadoc)
	 * @see daldalio.gui.MainWindow#getSearchOnlyHeadword()
	 */
	@Override
	public boolean getSearchOnlyHeadword() {
		// Defaults to headword search when no live radio button exists, unlike
		// searchOnlyHeadword(), which falls back to the saved field.
		if (headwordButton != null && !headwordButton.isDisposed()) {
			return headwordButton.getSelection();
		} else {
			return true;
		}
	}
	/*
	 * (non-Javadoc)
	 * @see daldalio.gui.MainWindow#setSearchOnlyHeadword(boolean)
	 */
	@Override
	public void setSearchOnlyHeadword(boolean normalMode) {
		// Saved first so the choice also applies to windows built later.
		searchOnlyHeadword = normalMode;
		if (headwordButton != null && !headwordButton.isDisposed()) {
			// Both radio buttons are set explicitly because setting one radio button's selection
			// in SWT does not clear its siblings.
			if (normalMode) {
				fulltextButton.setSelection(false);
				headwordButton.setSelection(true);
			} else {
				headwordButton.setSelection(false);
				fulltextButton.setSelection(true);
			}
		}
	}

	/**
	 * Answers that arrive after the user has typed further are dropped: the list is shown only if
	 * the text it was built for is still in the field, and that text is then recorded as the
	 * list's owner.
	 */
	@Override
	public void setAutoCompleteWords(java.util.List<String> words, String searchWord) {
		//Only accept if matching active word
		if (searchWord.equals(searchText.getText())) {
			showAutoCompleteBox(words);
			optimizeWindowSize();
			activeAutoCompleteSearchText = searchWord;
		}
	}

	/**
	 * Clearing the owner text stops Enter and double-click from taking an item of the old list.
	 */
	@Override
	public void hideAutoCompleteWords() {
		activeAutoCompleteSearchText = "";
		hideAutoCompleteBox();
	}

	@Override
	public String getSelectionFromClipboard() {
		// Created lazily on first use and then kept for the life of the window.
		if (clipboard == null) {
			clipboard = new Clipboard(display);
		}
		TextTransfer transfer = TextTransfer.getInstance();
		// Returns null when the clipboard holds no text.
		return (String) clipboard.getContents(transfer);
	}

	@Override
	public UserInfoDialog getUserInfoDialog(String text) {
		return new UserInfoDialog(window, display, text);
	}

	/**
	 * Rebuilds the current window in place. Does nothing before a mode has been set.
	 */
	@Override
	public void restartWindow() {
		if (mode == null) {
			return;
		}
		closeWindow();
		WindowMode thisMode = mode;
		// Clearing the mode makes setMode treat the same mode as a change instead of returning
		// early; the window is already null, so setMode only creates a new one.
		mode = null;
		setMode(thisMode);
	}

}
