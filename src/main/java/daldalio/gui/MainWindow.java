/*
 * Declares what the rest of the program may ask of the main window. This covers setting and
 * reading the search text, showing or hiding search results, refinements and autocomplete words,
 * and registering, starting and stopping GUI timers. It also covers switching window modes and
 * opening message, settings, user-info, login and licence-key dialogs. Finally it covers showing
 * online-worker and file-copy status, reading the clipboard selection and handing work to the GUI
 * thread. It holds no state; every behaviour belongs to the class that implements it.
 */
package daldalio.gui;

import java.util.List;

import daldalio.objects.Coordinate;
import daldalio.objects.User;
import daldalio.output.FileCopyStatus;
import daldalio.output.OnlineWorkerStatus;

public interface MainWindow {

	public void updateWindow();

	public void setTrayIconSettingsMenuItem(boolean status);

	public void setSearchText(String searchText);

	public void showRefinementsForSearch(String searchString,
			boolean respectSelectedPublications);

	public String getSearchText();

	public void showSearchResults();

	public void hideSearchResults();

	public boolean doesWindowContainPoint(int absoluteX, int absoluteY);

	public void addRepeatableGuiTimer(GuiTimer timer);

	public void startRepeatableGuiTimer(GuiTimer timer);

	public void stopRepeatableGuiTimer(GuiTimer timer);

	public boolean isBrowserVisible();

	public void setSearchWordAndSearchModeToSingleWord(String word);

	public boolean hasFocus();

	public Coordinate getCurrentMousePosition();

	public void runInGuiThread(Runnable r);

	public void runInGuiThreadBlocking(Runnable r);

	public void showOnlineWorkerStatus();

	public OnlineWorkerStatus getOnlineWorkerStatus();

	public void updatePublicationList();

	public void updateFlags();

	public User askForUsernamePassword();

	public void updateUserData();

	public void hideOnlineWorkerStatus();

	public void askForLicenseKey();

	public void askForPublicationsToInstall(String typeToInstall);

	public void showMessageDialog(String message);

	public void showMessageDialog(String message, boolean wait);

	public boolean isOkToInstallNewPublication();

	public void setMode(WindowMode browserMode);

	public boolean isMode(WindowMode mode);

	public void setSearchOnlyHeadword(boolean checked);

	public boolean getSearchOnlyHeadword();

	public FileCopyStatus getFileCopyStatusPanel();

	public SettingsDialog getSettingsDialog();

	public void removeSettingsDialog();

	public void setAutoCompleteWords(List<String> list, String searchWord);

	public void hideAutoCompleteWords();

	public String getSelectionFromClipboard();

	public UserInfoDialog getUserInfoDialog(String headline);

	public void restartWindow();
}
