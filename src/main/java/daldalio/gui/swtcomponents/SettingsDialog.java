/*
 * Builds and opens a non-modal, always-on-top settings window. The window holds a tab folder with
 * four tabs (general, publications, user-defined words, information) and an OK button beneath it.
 * The constructor does all the work: it creates the shell, fills each tab from a separate panel
 * class, lays out the button and opens the shell without running an event loop of its own.
 * Publication-related calls are forwarded to the panel in publicationSettings, which the
 * constructor always assigns. Both ways of closing, the OK button and the window's close control,
 * re-enable the tray's settings entry and unregister the dialog from ApplicationContext.
 */
package daldalio.gui.swtcomponents;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.configuration.OperatingSystem;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class SettingsDialog implements daldalio.gui.SettingsDialog {

    /**
     * Kept as a field so populatePublications and updateActiveLanguages can delegate to it after
     * construction. It is assigned unconditionally in the constructor, so it is non-null once
     * construction finishes.
     */
    private PublicationSettingsPanel publicationSettings = null;

    public SettingsDialog(Shell parent) {
        this(parent, false);
    }

    /**
     * When aboutFirst is true, the information tab is selected after building instead of the first
     * tab. The shell is created on the parent's display rather than as a child of parent, so it is
     * a top-level window of its own.
     */
    public SettingsDialog(Shell parent, boolean aboutFirst) {
        final Shell shell = new Shell(parent.getDisplay(), SWT.ON_TOP | SWT.MIN | SWT.TITLE | SWT.RESIZE);
        final ConfigManager configManager = ConfigFactory.getConfigManager();
        FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;

        shell.setText("Innstillinger for Ordnett Pluss");
        shell.setSize(640, 850);
        shell.setLayout(layout);

        TabFolder tabFolder = null;
        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 0);
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        // The tab folder stops short of the shell's bottom edge to leave room for the OK button.
        // macOS gets 35 pixels instead of 25, matching the taller button slot set further down.
        if(configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
            fd.bottom = new FormAttachment(100, -35);
        } else {
            fd.bottom = new FormAttachment(100, -25);
        }
        tabFolder = new TabFolder(shell, SWT.NONE);
        tabFolder.setLayoutData(fd);
        tabFolder.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        // General settings tab
        TabItem itemSettings = new TabItem(tabFolder, SWT.NONE);
        itemSettings.setText("Generelt");
        MyPageSettingsPanel myPageSettings = new MyPageSettingsPanel(tabFolder);
        itemSettings.setControl(myPageSettings.getComponent());

        // Publication settings tab
        TabItem itemPublications = new TabItem(tabFolder, SWT.NONE);
        itemPublications.setText("Ordbøker");
        publicationSettings = new PublicationSettingsPanel(tabFolder);
        itemPublications.setControl(publicationSettings.getComponent());

        // User defined word settings
        TabItem itemUserWords = new TabItem(tabFolder, SWT.NONE);
        itemUserWords.setText("Egendefinerte ord");
        // While the index is being updated, the user-words panel is not built at all. The tab
        // instead shows a placeholder composite with one message label, so the number and order of
        // tabs stay the same either way.
        if(!ApplicationContext.getInstance().isUpdatingIndex()) {
            // The panel receives this dialog as a back reference.
            UserWordsSettingsPanel userWordsSettings = new UserWordsSettingsPanel(tabFolder, this);
            itemUserWords.setControl(userWordsSettings.getComponent());
        } else {
            Composite component = new Composite(tabFolder, SWT.NONE);
            Label descriptionLabel = new Label(component, SWT.NONE);
            descriptionLabel.setText("Oppdatering av ordbøker pågår. Forsøk igjen senere.");
            descriptionLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
            FormLayout infoLayout = new FormLayout();
            infoLayout.marginHeight = 5;
            infoLayout.marginWidth = 5;
            component.setLayout(infoLayout);
            fd = new FormData();
            fd.top = new FormAttachment(0, 10);
            fd.left = new FormAttachment(0, 0);
            descriptionLabel.setLayoutData(fd);
            component.pack();
            itemUserWords.setControl(component);
        }

        //Information panel containing such as version et cetera
        TabItem itemInformation = new TabItem(tabFolder, SWT.NONE);
        itemInformation.setText("Informasjon");
        SettingsInformationPanel informationPanel = new SettingsInformationPanel(tabFolder);
        itemInformation.setControl(informationPanel.getComponent());

        tabFolder.pack();

        //Save button
        FormData bfd = new FormData();
        // The button occupies the bottom 33 pixels on macOS and 23 elsewhere. That leaves a
        // 2-pixel gap above it, since the folder's bottom sits 35 or 25 pixels above the edge.
        // Horizontally the button spans the rightmost fifth of the client area, from 80% to 100%.
        if(configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
            bfd.top = new FormAttachment(100, -33);
        } else {
            bfd.top = new FormAttachment(100, -23);
        }
        bfd.left = new FormAttachment(80, 0);
        bfd.right = new FormAttachment(100 , 0);
        bfd.bottom = new FormAttachment(100, 0);
        Button saveButton = new Button(shell, SWT.PUSH);
        saveButton.setText("OK");
        saveButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        saveButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Debug.debug(this, "User pushed save button in settings - closing window");
                // Disposing the shell does not fire shellClosed, so the cleanup done by the shell
                // listener is repeated here. Without it, the tray entry would stay disabled and
                // the dialog would stay registered.
                shell.dispose();

                ApplicationContext.getInstance().setSettingsTrayIconEnabled(true);
                ApplicationContext.getInstance().removeSettingsDialog();
            }
        });

        shell.addShellListener(new ShellListener(){
            // Runs when the user closes the window through its title bar control; the remaining
            // listener methods do nothing.
            public void shellClosed(ShellEvent event) {
                Debug.debug(this, "User closed settings window");
                ApplicationContext.getInstance().setSettingsTrayIconEnabled(true);
                ApplicationContext.getInstance().removeSettingsDialog();
            }
            public void shellActivated(ShellEvent se){}
            public void shellDeactivated(ShellEvent se){}
            public void shellDeiconified(ShellEvent se){}
            public void shellIconified(ShellEvent se){}
        });

        saveButton.setLayoutData(bfd);
        if(aboutFirst) {
            // Index 3 is the information tab because the tabs are added in the order general,
            // publications, user words, information. Reordering the tabs above would change which
            // tab this opens.
            tabFolder.setSelection(3);
        }
        // open shows the window and returns at once. No event loop runs here, so the caller's loop
        // must keep dispatching events for this shell.
        shell.open();
    }

    public void populatePublications() {
        // Lets callers refresh the publication list without reaching into the dialog's widgets.
        publicationSettings.populatePublications();
    }

    @Override
    public void updateActiveLanguages() {
        publicationSettings.updateActiveLanguages();
    }
}
