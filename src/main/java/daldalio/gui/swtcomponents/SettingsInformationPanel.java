/*
 * Builds the information tab of the settings window. It is a single column of texts and labels
 * showing the software version, audio credits, the current user and the directories for
 * dictionaries, user data and logs. It also has a button that opens an operating-system-specific
 * local help page in the browser. Everything is created and laid out in the constructor, and the
 * result is exposed through getComponent for the caller to place, for example as a tab's control.
 * While building, the constructor also checks whether files can be created in the program data
 * directory and shows any failure as red text at the bottom.
 */
package daldalio.gui.swtcomponents;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.configuration.OperatingSystem;
import daldalio.db.DBFactory;
import daldalio.objects.User;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class SettingsInformationPanel {
    /**
     * Holds every widget of the panel; it is created once in the constructor and returned
     * unchanged by getComponent.
     */
    private final Composite component;

    /**
     * The composite is created as a child of parent, so this must run on the thread that owns
     * parent's display. The constructor also reads the configuration, the user record from the
     * database and the file system, so that I/O happens on the calling UI thread.
     */
    public SettingsInformationPanel(final Composite parent) {
        component = new Composite(parent, SWT.NONE);

        // Main sets the system property "program.version" from the jar manifest's
        // Implementation-Version.
        String softwareInfoText = "© Example Publishing Ltd 2026" +
                "\nhttps://www.publisher.example/programvare" +
                "\nVersjon: " + System.getProperty("program.version");
        // A multi-line Text is used rather than a Label, so the user can select and copy the
        // lines. If the version property is unset, getProperty returns null and the last line ends
        // in the word null.
        Text softwareInfo = new Text(component, SWT.MULTI);
        softwareInfo.setText(softwareInfoText);

        final ConfigManager configManager = ConfigFactory.getConfigManager();
        Text copyrightInfo = new Text(component, SWT.MULTI);
        copyrightInfo.setText("Lydfiler for engelsk: " +
                "\nOxford Soundbank (ISBN 9780199560028)" +
                "\n© Oxford University Press 2008" +
                "\nwww.oup.com" +
                "\n\nLydfiler for italiensk, fransk, spansk og tysk:" +
                "\nLarousse Editorial, S.L.," +
                "\nwww.larousse.es");

        Button pubInfoButton = new Button(component, SWT.PUSH);
        pubInfoButton.setText("Informasjon om ordbøkene");
        pubInfoButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        pubInfoButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Debug.debug(this, "User pushed button for information about publications");

                String url = "";
                // The help page is chosen per operating system. Anything that is neither macOS nor
                // Linux, Windows included, falls through to the Windows page.
                if(configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
                    url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/hjelp/mac/info.html");
                } else if(configManager.getOperatingSystem() == OperatingSystem.LINUX) {
                    url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/hjelp/linux/info.html");
                } else {
                    url = "file://" + ConfigFactory.getConfigManager().getAbsoluteFilenameInProgramDirectory("/html/hjelp/windows/info.html");
                }

                // Only spaces are encoded, as %20, so a program directory such as one containing
                // "My Files" still forms a usable file URL. Other special characters are passed
                // through unchanged.
                ApplicationContext.getInstance().browseUrl(url.replaceAll(" ", "%20"));
            }
        });

        Label userFullname = new Label(component, SWT.NONE);
        userFullname.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        User user = DBFactory.getDBManager().getUserObject();

        String displayName;
        // The name branch is taken when either part of the name is present, and the literal text
        // null counts as missing. Only when both parts are absent does the label fall back to the
        // company name. For example, a user with a surname but no forename still takes the name
        // branch.
        if((user.getForname() != null && !"null".equals(user.getForname())) || (user.getSirname() != null && !"null".equals(user.getSirname()))) {
            displayName = "Navn: " + user.getForname() + " " + user.getSirname();
        } else {
            displayName = "Bruker: " + user.getCompanyName();
        }
        userFullname.setText(displayName);

        String displayUserName = "";
        // When there is no username, the label is left empty rather than omitted, so the widgets
        // below keep their attachment to it.
        if(user.getUsername() != null && !"null".equals(user.getUsername())) {
            displayUserName = "Brukernavn: " + user.getUsername();
        }
        Label username = new Label(component, SWT.NONE);
        username.setText(displayUserName);
        username.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        Label indexDirLabel = new Label(component, SWT.NONE);
        indexDirLabel.setText("Katalog for ordbøker");
        indexDirLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        Label indexDir = new Label(component, SWT.NONE);
        indexDir.setText(configManager.getProgramDataDir());
        indexDir.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        // Logs are in the program data directory, except on Windows, where they are in a
        // subdirectory "daldalio" of the Windows application data directory.
        String logDirString = configManager.getProgramDataDir();
        if(configManager.getOperatingSystem() == OperatingSystem.WINDOWS) {
            logDirString = configManager.getWindowsApplicationDataDir() + "\\ordnettpluss\\";
        }
        Label logDirLabel = new Label(component, SWT.NONE);
        logDirLabel.setText("Katalog for logger");
        logDirLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        Label logDir = new Label(component, SWT.NONE);
        logDir.setText(logDirString);
        logDir.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        Label userDirLabel = new Label(component, SWT.NONE);
        userDirLabel.setText("Katalog for brukerinformasjon");
        userDirLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        Label userDir = new Label(component, SWT.NONE);
        userDir.setText(configManager.getOrdnettUserDirectory());
        userDir.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));

        String logFileError = "";
        // Write access is checked by creating and then deleting an empty file. The
        // FileOutputStream constructor throws FileNotFoundException when the file cannot be
        // created, for example in a missing or read-only directory. The catch turns that into a
        // message for the user.
        String testUserLogFileName = configManager.getProgramDataDir() + File.separator + "testUserWrite.log";
        try {
            FileOutputStream fileOut = new FileOutputStream(testUserLogFileName);
            PrintStream testLog = new PrintStream(fileOut);
            testLog.close();

            //Delete file after verified write permissions
            File test = new File(testUserLogFileName);
            test.delete();
        } catch(Exception ex) {
            System.out.println("Unable to open test log file for user dir! Where will this message go? " + ex.getMessage());
            // The first message ends with a newline. If the second check also fails, the two
            // messages then appear on separate lines in the same label.
            logFileError = "Feil: Kunne ikke opprette loggfil (user) i " + configManager.getProgramDataDir() + "\n";
        }

        // The second check works the same way with its own file name, and its message is appended
        // to any message from the first check.
        String testIndexLogFileName = configManager.getProgramDataDir() + File.separator + "testIndexWrite.log";
        try {
            FileOutputStream fileOut = new FileOutputStream(testIndexLogFileName);
            PrintStream testLog = new PrintStream(fileOut);
            testLog.close();

            //Delete file after verified write permissions
            File test = new File(testIndexLogFileName);
            test.delete();
        } catch(Exception ex) {
            System.out.println("Unable to open test log file for index dir! Where will this message go? " + ex.getMessage());
            logFileError = logFileError + "Feil: Kunne ikke opprette loggfil (index) i " + configManager.getProgramDataDir();
        }
        // Created even when both checks succeed; its text is then empty and it shows nothing at
        // the end of the column.
        Label logErrorLabel = new Label(component, SWT.NONE);
        logErrorLabel.setText(logFileError);
        // Red marks the label as an error; every other widget here is black or left at its default
        // colour.
        logErrorLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));

        // Every widget goes in one column: each is pinned to the left edge, and its top is
        // attached to the widget above with a gap of 5 to 20 pixels. Inserting a widget therefore
        // means re-pointing the top attachment of the widget below it.
        FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;
        component.setLayout(layout);

        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 10);
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        softwareInfo.setLayoutData(fd);

        fd = new FormData();
        // SWT.BOTTOM attaches to the bottom of softwareInfo. The later two-argument attachments do
        // the same by default, since a top edge attached to a control meets that control's bottom.
        fd.top = new FormAttachment(softwareInfo, 20, SWT.BOTTOM);
        fd.left = new FormAttachment(0, 0);
        fd.right = new FormAttachment(100, 0);
        copyrightInfo.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(copyrightInfo, 20);
        fd.left = new FormAttachment(0, 0);
        // The right edge is an absolute 200 pixels from the left (numerator 0, offset 200), giving
        // the button a fixed width rather than a proportional one.
        fd.right = new FormAttachment(0, 200);
        pubInfoButton.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(pubInfoButton, 20);
        fd.left = new FormAttachment(0, 0);
        userFullname.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(userFullname, 20);
        fd.left = new FormAttachment(0, 0);
        username.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(username, 20);
        fd.left = new FormAttachment(0, 0);
        indexDirLabel.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(indexDirLabel, 5);
        fd.left = new FormAttachment(0, 0);
        indexDir.setLayoutData(fd);

        // The directories appear in the order dictionaries, user data, logs, which differs from
        // the order their labels were created in. Only these attachments decide the visual order.
        fd = new FormData();
        fd.top = new FormAttachment(indexDir, 10);
        fd.left = new FormAttachment(0, 0);
        userDirLabel.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(userDirLabel, 5);
        fd.left = new FormAttachment(0, 0);
        userDir.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(userDir, 10);
        fd.left = new FormAttachment(0, 0);
        logDirLabel.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(logDirLabel, 5);
        fd.left = new FormAttachment(0, 0);
        logDir.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(logDir, 5);
        fd.left = new FormAttachment(0, 0);
        logErrorLabel.setLayoutData(fd);
    }

    /**
     * Returns the same composite on every call; the caller decides where it is shown.
     */
    public Composite getComponent() {
        return component;
    }
}
