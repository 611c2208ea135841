package daldalio.gui;

/**
 * A dialog that tells the user something.
 */
public interface UserInfoDialog {
}
