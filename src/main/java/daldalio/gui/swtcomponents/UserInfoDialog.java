/*
 * Shows a modal message window with a text and an OK button. It blocks the caller until the window
 * is closed by running its own event loop on the given display.
 */
package daldalio.gui.swtcomponents;

import daldalio.Debug;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class UserInfoDialog implements daldalio.gui.UserInfoDialog {

    private static boolean confirmedReset = false;
    private Label infoText = null;

    public UserInfoDialog(Shell parent, final Display display, String text) {
        // Application-modal dialog trim with the maximise bit masked out, so the window cannot be
        // maximised while it blocks input to the application's other windows.
        final Shell shell = new Shell(parent, SWT.APPLICATION_MODAL | (SWT.DIALOG_TRIM & (~SWT.MAX)));
        FormLayout layout = new FormLayout();
        layout.marginHeight = 5;
        layout.marginWidth = 5;

        shell.setText("Informasjon");
        shell.setSize(500, 120);
        shell.setLayout(layout);

        infoText = new Label(shell, SWT.NONE);
        infoText.setText(text);
        infoText.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        infoText.pack();

        Button okButton = new Button(shell, SWT.PUSH);
        okButton.setText("OK");
        okButton.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_BLACK));
        okButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Debug.debug(this, "User pressed OK in UserInfoDialog");
                shell.dispose();
            }
        });

        FormData fd = new FormData();
        fd.top = new FormAttachment(0, 0);
        fd.left = new FormAttachment(0, 0);
        infoText.setLayoutData(fd);

        fd = new FormData();
        fd.top = new FormAttachment(infoText, 40, SWT.BOTTOM);
        // Centres the button horizontally on the label, 40 pixels below the label's bottom edge.
        fd.left = new FormAttachment(infoText, 0, SWT.CENTER);
        okButton.setLayoutData(fd);

        // pack sizes the shell to fit the label and button, replacing the size set above.
        shell.pack();
        shell.open();

        // The constructor returns only after the shell is disposed, by OK or by closing the
        // window. display must belong to the calling thread, and sleep avoids a busy loop while no
        // events are pending.
        while(!shell.isDisposed()) {
            if(!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }
}
