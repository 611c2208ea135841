/*
 * Central singleton that ties the main window, the local database, the search index, the screen
 * grabber and the background online worker together, so GUI code and worker threads call through
 * one shared object. Searches flow from normalised text through OutputFactory's output manager to
 * an HTML result URL that the browser component loads. Several GuiTimer ticks poll shared fields
 * (the inactivity counter, online flags, worker task) and update the window. Language choices are
 * kept as "code,0|1" strings, built from the flag list or from the database, and they decide which
 * publications are searched. Most window-facing methods need setWindow to have been called first.
 */
package daldalio;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;

import java.awt.Desktop;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import daldalio.audio.Player;
import daldalio.audio.Search;
import daldalio.audio.SearchResult;
import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.configuration.MyPageSettings;
import daldalio.configuration.OperatingSystem;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.gui.GuiTimer;
import daldalio.gui.MainWindow;
import daldalio.gui.SettingsDialog;
import daldalio.gui.WindowMode;
import daldalio.gui.browser.BrowserFactory;
import daldalio.index.IndexFactory;
import daldalio.index.IndexManager;
import daldalio.language.Flag;
import daldalio.language.LanguageHelper;
import daldalio.objects.Coordinate;
import daldalio.objects.Publication;
import daldalio.objects.Term;
import daldalio.objects.User;
import daldalio.output.FileCopyStatus;
import daldalio.output.OnlineWorkerStatus;
import daldalio.output.OutputFactory;
import daldalio.output.manager.OutputManager;
import daldalio.screenreader.ScreenGrabber;
import daldalio.screenreader.ScreenGrabberFactory;
import daldalio.termupdate.TermUpdater;
import daldalio.termupdate.TermUpdaterFactory;
import daldalio.xml.XMLFactory;
import daldalio.xml.XMLHelper;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * One eagerly created instance holds the application-wide state; most methods dereference window
 * without a null check, so they only work after setWindow.
 */
public class ApplicationContext {
	/**
	 * Created when the class loads, so getInstance never returns null and the private constructor
	 * runs once.
	 */
	private static ApplicationContext contextSingleton = new ApplicationContext();
	private MainWindow window = null;

	public MainWindow getMainWindow() {
		return window;
	}
	/**
	 * Static, so it is shared by every caller; setWorkerStatusText hides all status messages while
	 * it is false.
	 */
	private static boolean startupComplete = false;
	private String currentSearchResultText = null;
	private List<Flag> flags;
	/**
	 * Number of one-second mini-mode ticks the result browser has stayed visible; reset to zero by
	 * resetInActiveTimer or when the browser is hidden.
	 */
	private int inactiveTimer;
	private ScreenGrabber screenGrabber;
	private GuiTimer miniModusTimer = null;
	private GuiTimer microModusTimer = null;
	private OrdnettOnlineWorker ordnettWorker;
	/**
	 * Set whenever a worker starts, so the checker refreshes the publication list once per run,
	 * when the worker first reaches INSTALLING_TERMS or a later task.
	 */
	private boolean publicationListNeedsRefresh = true;
	private boolean onlineWorkerCancelled = false;
	private Player player;
	private GuiTimer checkOnlineWorker;
	private GuiTimer checkFileCopyStatusWorker;
	private List<Publication> selectedPublications;
	/**
	 * Starts as an empty list, never null, until a caller sets another list.
	 */
	private List<String> currentSuggestions = new ArrayList<String>();
	private boolean isOnline = false;
	/**
	 * Stays false until a background poll in isOnline completes, so every isOnline call made
	 * before then starts another poll thread.
	 */
	private boolean hasCheckedOnline = false;
	private boolean isUpdatingIndex = false;
	private Display display;
	public Display getDisplay() {
		return display;
	}

	public void setDisplay(Display display) {
		this.display = display;
	}

	private Random generator = null;

	public static boolean isStartupComplete() {
		return startupComplete;
	}
	public static void setStartupComplete(boolean startupComplete) {
		ApplicationContext.startupComplete = startupComplete;
	}

	public boolean isCapturedFromWord() {
		return capturedFromWord;
	}

	public synchronized void setCapturedFromWord(boolean capturedFromWord) {
		this.capturedFromWord = capturedFromWord;
	}

	public static String getSuggestionSearchString() {
		return suggestionSearchString;
	}

	public static synchronized void setSuggestionSearchString(String suggestionSearchString) {
		ApplicationContext.suggestionSearchString = suggestionSearchString;
	}

	/**
	 * Values come from the generator seeded in the constructor with the current time, so they
	 * differ between runs.
	 */
	public int getRandomInt() {
		return generator.nextInt();
	}
	/**
	 * Never blocks: the first calls return the last known value (false at start, or whatever
	 * setIsOnline or the worker checker stored) while a thread asks the term updater for the
	 * server time.
	 */
	public boolean isOnline() {
		if (!hasCheckedOnline) {
			// poll the server in a separate thread
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						TermUpdater termUpdater = TermUpdaterFactory.getTermUpdater();
						try {
							// A null server time is taken as offline and any non-null time as
							// online; if the call throws, the old value is kept but the check
							// still counts as done.
							if (termUpdater.getServerTime() == null) {
								isOnline = false;
							} else {
								isOnline = true;						
							}
						} catch (Exception ex) {
							Debug.error(this, "error fetching server time");
						}
						// Reached after both outcomes of the inner try, so later isOnline calls
						// stop starting threads; it is only skipped when getting the term updater
						// itself fails.
						hasCheckedOnline = true;
					} catch (Exception e) {
						e.printStackTrace();
					}				
				}
			}).start();
			// return last known status until we have updated this
			return isOnline;
		}
		return isOnline;
	}
	
	public void setIsOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isUpdatingIndex() {
		return isUpdatingIndex;
	}
	
	public void setSettingsTrayIconEnabled(boolean enabled) {
		if (window != null) {
			window.setTrayIconSettingsMenuItem(enabled);
		}
	}

	public boolean isOnlineWorkerCancelled() {
		return onlineWorkerCancelled;
	}
	public void setOnlineWorkerCancelled(boolean onlineWorkerCancelled) {
		this.onlineWorkerCancelled = onlineWorkerCancelled;
	}
	public List<String> getCurrentSuggestions() {
		return currentSuggestions;
	}
	public void setCurrentSuggestions(List<String> currentSuggestions) {
		this.currentSuggestions = currentSuggestions;
	}
	/**
	 * Private, so instances only come from the static field; the seed is the current time in
	 * milliseconds.
	 */
	private ApplicationContext() {
		Calendar now = Calendar.getInstance();
		generator = new Random(now.getTimeInMillis());
	}

	public void initializeAudioPlayer() {
		// Must run before playAudioLink or audioFileSearch, which call the player without a null
		// check.
		player = new Player();
	}
	
	public void playAudioLink(String url) {
		player.play(url);
	}

	/**
	 * Plays the found audio when the search result carries a URL; the result's HTML is returned in
	 * both cases, so callers can show it whether or not anything played.
	 */
	public String audioFileSearch(String phrase, String language) {
		SearchResult result = Search.audioSearch(phrase, language);
		if (result.getUrl() != null) {
			playAudioLink(result.getUrl());
			return result.getHtml();
		}
		return result.getHtml();
	}

	public static ApplicationContext getInstance() {
		return contextSingleton;
	}
	private static boolean cleanDataSourceExitHasRun = false;

	/**
	 * The import of global user-defined words only runs when StatusChecker reports that an index
	 * was copied.
	 */
	public void ensureGlobalUserDefinedWordsImport() {
		IndexFactory.getIndexManager();
		if (StatusChecker.hasCopiedIndex()) {
			XMLHelper xmlHelper = XMLFactory.getXMLHelper();
			xmlHelper.importGlobalUserDefinedWords();
		}
	}

	/**
	 * Shutdown order matters: the database is disconnected and the index closed before the
	 * application lock is released, and the Windows kill command, which waits two seconds, is
	 * scheduled last.
	 */
	public synchronized void cleanDataSourceExit() {
		// runs only once
		if (cleanDataSourceExitHasRun) {
			return;
		}
		cleanDataSourceExitHasRun = true;
		DBManager dbManager = DBFactory.getDBManager();
		dbManager.disconnect();
		IndexManager indexManager = IndexFactory.getIndexManager();
		indexManager.close();
		StatusChecker.closeApplicationLock();
		commitSuicideIfWindows();
	}

	/**
	 * Does nothing on other operating systems; a failure to start cmd is only printed.
	 */
	public void commitSuicideIfWindows() {
		// force the process to end on windows
		if (ConfigFactory.getConfigManager().getOperatingSystem() == OperatingSystem.WINDOWS) {
			try {
				// cmd waits 2 seconds before force-killing every process named daldalio.exe.
				// pb.start does not wait, so this method returns at once.
				String command = "timeout /t 2 & taskkill /f /im daldalio.exe ";
				ProcessBuilder pb = new ProcessBuilder("cmd", "/c", command);
				pb.redirectErrorStream(true);
				pb.start();
			} catch (Exception e) {
				System.out.println("Process refuses to die");
			}
		}
	}
	/**
	 * The cache is flushed after every single term, so the change is written at once rather than
	 * batched.
	 */
	public void saveIndexTerm(Term term) {
		IndexManager indexManager = IndexFactory.getIndexManager();
		indexManager.indexTerm(term);
		indexManager.flushCache();		
	}
	public void deleteIndexTerm(Term term) {
		IndexManager indexManager = IndexFactory.getIndexManager();
		indexManager.deleteTerm(term);
		indexManager.flushCache();
	}
	/**
	 * Builds a local term from a headword and explanation; artId 0 means no id was given, so the
	 * next local article id is taken from the database.
	 */
	public void createIndexTerm(int artId, String word, String explanation, String pubName) {
		DBManager dbManager = DBFactory.getDBManager();
		if (artId == 0) {
			artId = dbManager.getNextLocalArtId();
		}
		
		Date today = new Date();
		Publication pub = dbManager.getPublicationByName(pubName);
		String html = "<div class=\"article\"><span class=\"headword\">" + word + "</span> " +
				"<span class=\"explanation\">" + explanation +"</span></div>";
		String shortForm = explanation;
		// The short form is only cut when the explanation has more than three space-separated
		// tokens; shorter ones are used whole.
		String[] words = explanation.split(" ");
		if (words.length > 3) {
			int cutIdx = 0;
			int counter = 0;
			// Advances cutIdx to the next space up to three times; searching from cutIdx + 1 skips
			// a space at index 0. For "one two three four" the spaces are at 3, 7 and 13, so
			// cutIdx ends at 13 and the short form is "one two three".
			while (counter < 3 && cutIdx < explanation.length() && explanation.indexOf(' ', cutIdx + 1) > -1) {
				cutIdx = explanation.indexOf(' ', cutIdx + 1);
				counter++;
			}
			if (cutIdx > 0) {
				shortForm = explanation.substring(0, cutIdx);
				// Drops a trailing comma, with or without one following space, left by the cut, so
				// "red, green, blue, more" gives "red, green, blue" rather than "red, green,
				// blue,".
				shortForm = shortForm.replaceAll(", ?$", "");
			}
		}
		Term term = new Term(artId, pub.getId(), 
				 word, word, null, null, html, 
				 word + " " + explanation, null, today);
		term.setKeywords(word);
		shortForm = "<div class=\"shortform\">" + shortForm +"</div>";
		term.setShortForm(shortForm);
		// The publication is made visible so the new term can show up in searches.
		dbManager.setPublicationVisible(pub.getId());		
		// Deleting before saving replaces any term the index already holds for this article
		// instead of adding a second copy.
		deleteIndexTerm(term);
		saveIndexTerm(term);
	}
	/**
	 * Collects the ids of every local publication and asks the index for all their terms in one
	 * call.
	 */
	public List<Term> getAllLocalTerms() {
		DBManager dbManager = DBFactory.getDBManager();
		List<Publication> localPubs = dbManager.getLocalPublications();
		List<Integer> pubIds = new ArrayList<Integer>(localPubs.size());
		for (Publication pub : localPubs) {
			pubIds.add(pub.getId());
		}
		IndexManager indexManager = IndexFactory.getIndexManager();
		return indexManager.findAllTerms(pubIds);
	}
	/**
	 * Needs the window; it reads the current search mode from it.
	 */
	public boolean getSearchOnlyHeadwords()
	{
		return window.getSearchOnlyHeadword();
	}
	/**
	 * doSearch overwrites the window's headword-only setting, so the old mode is read first and
	 * put back after the search, and the window keeps the user's choice.
	 */
	public void doSearchAllWords(String searchPhrase) {
		boolean oldMode = window.getSearchOnlyHeadword();
		DBFactory.getDBManager();
		List<Integer> pubIds = getSelectedPublicationsAsIntegers();
		doSearch(searchPhrase, pubIds, false);
		window.setSearchOnlyHeadword(oldMode);
	}
	public void doSearchAllHeadWords(String searchPhrase) {
		boolean oldMode = window.getSearchOnlyHeadword();
		DBFactory.getDBManager();
		List<Integer> pubIds = getSelectedPublicationsAsIntegers();
		doSearch(searchPhrase, pubIds, true);
		window.setSearchOnlyHeadword(oldMode);
	}
	/**
	 * Runs a throwaway query for "test" over no publication filter so later searches find the
	 * index already in use.
	 */
	public void indexWarmUp() {
		IndexManager indexManager = IndexFactory.getIndexManager();
		indexManager.findTermsByPhrase("test", null);		
	}
	/**
	 * normalMode true searches headwords with lemmatisation across all languages; false runs a
	 * full-text search. Blank or null input returns before the window or browser is touched.
	 */
	public void doSearch(String words, List<Integer> selectedPublications, boolean normalMode) {
		String url = null;
		if (words == null) {
			return;
		}
		// Newlines are removed rather than turned into spaces, then whitespace runs collapse and
		// ends are trimmed: "  hello\n   world  " becomes "hello world", but "hello\nworld"
		// becomes "helloworld".
		words = words.replaceAll("\n", "");
		words = words.replaceAll("\\s+", " ");
		words = words.replaceAll("^ +", "");
		words = words.replaceAll(" +$", "");
		if (words.equals("") || words.equals(" ")) {
			return;
		}
		// The search box is only rewritten when its text differs from the normalised words.
		if (!words.equals(window.getSearchText())) {
			window.setSearchText(words);
		}

		// Remembered before the output manager runs, so the value matches the text just searched.
		this.currentSearchResultText = words;
		window.setSearchOnlyHeadword(normalMode);
		OutputManager outputManager = OutputFactory.getOutputManager();
		window.hideAutoCompleteWords();
		if (normalMode) {
			url = outputManager.createHtmlResultListLemmatizeAllLanguages(words, selectedPublications);
		} else {
			url = outputManager.createHtmlResultListFullSearch(words, selectedPublications);			
		}
		Debug.track(this, "doSearch: gotoUrl.");
		// The output manager returns a URL for the generated result list, which the shared browser
		// component then loads.
		BrowserFactory.getBrowser().gotoUrl(url);
		window.showSearchResults();
		window.showRefinementsForSearch(words, normalMode);
		Debug.track(this, "doSearch: Done.");
	}
	/**
	 * Used by the auto-complete thread to order word-wheel suggestions before they reach the
	 * window.
	 */
	class AutoCompleterComparator implements Comparator<String> {
		/**
		 * Performs alphabetical sort, ignoring case and spaces
		 */
		@Override
		public int compare(String first, String second) {
			// remove spaces before sort, so that "du kan" will appear before "dukat"
			first  = first.replaceAll(" ", "");
			// With spaces removed, "New York" and "newark" compare as "NewYork" and "newark", and
			// ignoring case puts "newark" first since 'a' sorts before 'Y' once case is folded.
			second = second.replaceAll(" ", "");
			return first.compareToIgnoreCase(second);
		};
	}
	private AutoCompleteThread autoCompleteFinderThread = null;
	private boolean capturedFromWord = false;
	private static String suggestionSearchString = "";
	/**
	 * Started once by findAutoCompleteSuggestions and loops for the life of the process, turning
	 * the latest shared suggestion string into at most eight sorted word-wheel entries.
	 */
	class AutoCompleteThread extends Thread {
		@Override
		public void run() {
			String last = null;
			AutoCompleterComparator sorter = new AutoCompleterComparator();
			while (true) {
				try {
					// Reads the static string written by setSuggestionSearchString, so each call
					// of findAutoCompleteSuggestions hands the thread new input without any queue.
					String searchText = ApplicationContext.getInstance().getSuggestionSearchString();
					// Compares references, not contents: each new string object triggers a lookup
					// even when its text equals the last one, while the same object is never
					// looked up twice.
					if (searchText != last) {
						last = searchText;
						IndexManager indexManager = IndexFactory.getIndexManager();
						final List<String> words = indexManager.findWordsForWordwheel(searchText, 8);
						// Sorts the list the index returned in place with the space- and
						// case-ignoring comparator.
						Collections.sort(words, sorter);
						if (words.size() > 0) {
							/* do not wait for GUI action from the auto search thread, to avoid
							 * blocking the search-thread
							 */ 
							runInGuiThread(new Runnable() {
								@Override
								public void run() {
									window.setAutoCompleteWords(words, searchText);
								}
							});
						} else {
							runInGuiThread(new Runnable() {
								@Override
								public void run() {
									window.hideAutoCompleteWords();
								}
							});
						}
					}
					// A 10 ms poll keeps the delay between typing and suggestions short; an
					// exception in one round is printed and the loop carries on.
					Thread.sleep(10); // check for new input
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Only the newest text matters; the thread is created on the first call and reused afterwards.
	 */
	public void findAutoCompleteSuggestions(String searchText) {
		setSuggestionSearchString(searchText);
		if (autoCompleteFinderThread == null) {
			autoCompleteFinderThread = new AutoCompleteThread();
			autoCompleteFinderThread.start();
		}
	}
	public void setWindow(MainWindow window) {
		this.window=window;
	}
	public List<Flag> getFlags() {
		return flags;
	}
	/**
	 * Returns null when there is no window yet.
	 */
	public FileCopyStatus getFileCopyStatusWindow()
	{
		if (window == null) return null;
		return window.getFileCopyStatusPanel();
	}
	public void updateWindow() {
		window.updateWindow();
	}
	/**
	 * Only an open settings dialog is refreshed; without one nothing happens.
	 */
	public void updateActiveLanguagesInSettingsDialog() {
		SettingsDialog dialog = window.getSettingsDialog();
		if (dialog != null) {
			dialog.updateActiveLanguages();
		}
	}
	public void removeSettingsDialog() {
		window.removeSettingsDialog();
	}
	public void updateFlags() {
		// flaggene trengs for å finne ut hvilke språk som er valgt
		if (window != null) {
			window.runInGuiThread(new Runnable() {
				
				@Override
				public void run() {
					window.updateFlags();			
				}
			});
		}	
	}
	/**
	 * The new flags are pushed to the database at once as "code,0|1" strings in flag-list order.
	 */
	public void setFlags(List<Flag> flags) {
		this.flags = flags;
		updateDBLanguages();
	}
	private void updateDBLanguages() {
		DBManager dbManager = DBFactory.getDBManager();
		dbManager.setLanguages(getLanguagesOrdered());
	}
	/**
	 * Fallback order used before any flags exist: active language codes in the database's sorted
	 * order, each marked 1 or 0 by the database's own active state, then active codes the database
	 * does not order, marked 1. With active [nb, en, de] and sorted [en, fr, nb], en active and nb
	 * not, it returns ["en,1", "nb,0", "de,1"].
	 */
	private String[] getLanguageOrderedWithoutFlags() {
		int idx = 0; 
		List<String> activeLanguages = LanguageHelper.getActiveLanguageCodeList();
		List<String> tmpLangs = new ArrayList<String>();
		List<String> retLangs = new ArrayList<String>();
		DBManager dbManager = DBFactory.getDBManager();
		String[] orderedLanguages = dbManager.getLanguagesSorted();
		
		for (idx=0; idx < orderedLanguages.length; idx++) {
			if (activeLanguages.indexOf(orderedLanguages[idx]) > -1) {
				if (dbManager.languageIsActive(orderedLanguages[idx])) {
					tmpLangs.add(orderedLanguages[idx]);
					retLangs.add(orderedLanguages[idx] + ",1");				
				} else {
					tmpLangs.add(orderedLanguages[idx]);
					retLangs.add(orderedLanguages[idx] + ",0");									
				}
			}
		}
		for (String lang : activeLanguages) {
			if (tmpLangs.indexOf(lang) == -1) {
				retLangs.add(lang + ",1");
			}
		}
		return retLangs.toArray(new String[0]);
	}
	/**
	 * Each entry is a language code, a comma and 1 for selected or 0 for not;
	 * updateSelectedPublications splits these strings on the comma.
	 */
	public String[] getLanguagesOrdered() {
		List<Flag> flaglist = getFlags();
		if (flaglist == null) {
			return getLanguageOrderedWithoutFlags();
		}
		String languages[] = new String[flaglist.size()];
		int i = 0;
		for (Flag flag : flaglist) {
			languages[i] = flag.getLanguage();
			if (flag.isSelected()) {
				languages[i] += ",1";
			} else {
				languages[i] += ",0";
			}
			i++;
		}
		return languages;
	}
	/**
	 * Without flags every known language code is converted, not only the active ones; either way
	 * the code "6" is always in the result, added at the end if missing.
	 */
	public String[] getFullformLanguageCodesFromFlagList() {
		ArrayList<String> fullformLanguageCodes = new ArrayList<String>();
		if (flags != null) {
			for (Flag flag : getFlags()) {
				if (flag.isSelected()) {
					fullformLanguageCodes.add(LanguageHelper.getFullformLanguageCode(flag.getLanguage()));
				}
			}
		} else {
			for (String lang : LanguageHelper.getLanguageCodeList()) {
				fullformLanguageCodes.add(LanguageHelper.getFullformLanguageCode(lang));				
			}
		}
		if (!fullformLanguageCodes.contains("6")) {
			fullformLanguageCodes.add("6");
		}
		return fullformLanguageCodes.toArray(new String[0]);
	}
	/**
	 * With no window every mode check returns true, so callers that return early on a mode
	 * (positionMicromodus, the mini-mode timer) do nothing before the window exists.
	 */
	public boolean isMode(WindowMode windowMode) {
		if (window == null) {
			return true;
		}
		return window.isMode(windowMode);
	}
	public boolean doesWindowContainPoint(int x, int y) {
		return window.doesWindowContainPoint(x,y);
	}
	public void addRepeatableGuiTimer(GuiTimer timer) {
		window.addRepeatableGuiTimer(timer);
	}
	public void startRepeatableGuiTimer(GuiTimer timer) {
		window.startRepeatableGuiTimer(timer);
	}
	public void stopRepeatableGuiTimer(GuiTimer timer) {
		window.stopRepeatableGuiTimer(timer);
	}

	/**
	 * Static, written on each micro-mode tick when Word or Outlook is in the foreground.
	 */
	private static long lastActiveWordHwnd = 0;	
	/**
	 * Runs on every micro-mode tick: it follows the foreground window and keeps our own window
	 * docked near its top-right corner, except in mini or normal mode or while the
	 * install-publications question is shown.
	 */
	private static void positionMicromodus () {
		User32 user32 = User32.INSTANCE;
		WinDef.HWND fgHwnd = user32.GetForegroundWindow();
		if (fgHwnd == null) {
			return;
		}
		// Window class names are read into a fixed 256-character buffer; Native.toString stops at
		// the first null character.
		char[] classNameBuf = new char[256];
		user32.GetClassName(fgHwnd, classNameBuf, classNameBuf.length);
		String foregroundWindowClass = Native.toString(classNameBuf);

		// lagre handle til sist aktive Word-vindu som vi har sett..
		if (foregroundWindowClass.equals("OpusApp") || foregroundWindowClass.equals("rctrl_renwnd32")) {
			// Microsoft Word eller Outlook
			// rctrl_renwnd32 is the MessageViewer in Outlook
			lastActiveWordHwnd = Pointer.nativeValue(fgHwnd.getPointer());
		}
		// ikke posisjoner i miniModus
		if (getInstance().isMode(WindowMode.MINI)) return;
		// ikke posisjoner i vanlig modus
		if (getInstance().isMode(WindowMode.NORMAL)) return;	
		if (((daldalio.gui.swtcomponents.MainWindow)getInstance().getMainWindow()).isAskForPublicationsToInstallIsVisible()) {
			// don't force window position when we ask for new
			// publications
			return;
		}
		int micropalettBreddeIPiksler = 110;
		int marginMellomOrdFraVindsveggMikro = 25;
		WinDef.RECT rec = new WinDef.RECT();
		user32.GetWindowRect(fgHwnd, rec);
		
		// sjekk om forgrunnsvinduet er oss selv
		long foregroundHwndVal = Pointer.nativeValue(fgHwnd.getPointer());
		long ownHwnd = 0;
		// The own native handle is read by reflection from a field named "handle" declared five
		// superclasses above the control's runtime class; if that lookup or read fails, ownHwnd
		// stays 0.
		Control win = (((daldalio.gui.swtcomponents.MainWindow)getInstance().getMainWindow()).getWindow()); 
		Field field = null;
		try {
			Class<?> winClass = win.getClass();
			Class<?> superWinClass = winClass.getSuperclass();
			superWinClass=superWinClass.getSuperclass();
			superWinClass=superWinClass.getSuperclass();
			superWinClass=superWinClass.getSuperclass();
			superWinClass=superWinClass.getSuperclass();
			field = superWinClass.getDeclaredField("handle");
		} catch (Exception ex) {
			System.out.println("tracer: Missing handle of shell: " + ex.toString());
		}
		if (field != null) {
			try {
				ownHwnd = ((java.lang.Number)field.get(win)).longValue();
			} catch (Exception ex) {
				System.out.println("tracer: Error reading field");
			}
		}
		// Never moves the window while it is itself in the foreground.
		if (foregroundHwndVal != ownHwnd) {
			WinDef.HWND ownHwndRef = new WinDef.HWND(new Pointer(ownHwnd));
			WinDef.RECT ownRec = new WinDef.RECT();
			user32.GetWindowRect(ownHwndRef, ownRec);
			int ownWidth = ownRec.right - ownRec.left;
			// Right-aligns our window inside the foreground window, leaving 110 plus 25 pixels
			// free at the right. For a foreground window with right edge 1920 and top 0 and our
			// width 300, x is 1920 - 300 - 135 = 1485 and y is 2, or 9 when maximised.
			int x = rec.right - ownWidth - micropalettBreddeIPiksler - marginMellomOrdFraVindsveggMikro;
			int y = rec.top + 2;
			int style = user32.GetWindowLong(fgHwnd, WinUser.GWL_STYLE);
			
			if ((style & WinUser.WS_MAXIMIZE) != 0) {
				// shift down for maximized windows
				y = y + 7;
			}	
			// Moves only when the target differs from the current position, and only next to
			// foreground windows wider and taller than 400 pixels.
			if (x != ownRec.left || y != ownRec.top) {
				int fgWidth  = rec.right - rec.left;
				int fgHeight = rec.bottom - rec.top;
				// don't handle windows that are too small
				if (fgWidth > 400 && fgHeight > 400) {
					((daldalio.gui.swtcomponents.MainWindow)getInstance().getMainWindow()).getWindow().setLocation(x, y);
				}
			}
		}
	}
	/**
	 * The timer exists only on Windows because positioning uses User32 calls; it is created once
	 * and each later call restarts the same timer.
	 */
	public void startMicroModusTimer() {
		if (ConfigFactory.getConfigManager().getOperatingSystem() == OperatingSystem.WINDOWS) {
			if (microModusTimer == null) {
				int delay = 300; // milliseconds
				Runnable runnable = new Runnable() {
					@Override
					public void run() {	
						positionMicromodus();
					}
				};
				microModusTimer = new GuiTimer(delay, runnable);
			}
			microModusTimer.start();
		}
	}
	/**
	 * Auto-hides the result browser in non-normal modes: each one-second tick while it is visible
	 * counts up, and after 10 ticks, with auto-hide on, it is hidden if the mouse is outside the
	 * window and the window lacks focus. Mouse over the unfocused window resets the count.
	 */
	public void startMiniModusTimer() {
		if (miniModusTimer == null) {
			int delay = 1*1000;
			final int maxBrowserVisibleSeconds = 10;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {		
					// In normal mode the tick returns before touching the counter, so the count is
					// kept, not reset, while in that mode.
					if (isMode(WindowMode.NORMAL)) { 
						return;
					}
					if (window.isBrowserVisible()) {
						inactiveTimer++;
						Coordinate mousePoint = ScreenGrabberFactory.getScreenGrabber().getCurrentMousePosFromJava(); 
						if (mousePoint != null && !window.hasFocus() && doesWindowContainPoint(mousePoint.getX(), mousePoint.getY())) {
							resetInActiveTimer();								
						}						
					} else {
						inactiveTimer = 0;
					}
					
					if (inactiveTimer >= maxBrowserVisibleSeconds && window.isBrowserVisible() && MyPageSettings.getInstance().isAutoHide()) {
						Coordinate mousePoint = ScreenGrabberFactory.getScreenGrabber().getCurrentMousePosFromJava();
						// A missing mouse position or a focused window resets the count, giving
						// another ten seconds instead of hiding.
						if (mousePoint != null && !window.hasFocus()) {
							boolean mouseHasMoved = true;
							if (doesWindowContainPoint(mousePoint.getX(), mousePoint.getY())) {
								mouseHasMoved = false;
							}
							if (mouseHasMoved) {
								window.hideSearchResults();
								resetInActiveTimer();
							}							
						} else {
							resetInActiveTimer();
						}
					}
				}
			};
			miniModusTimer = new GuiTimer(delay, runnable);
		}
		miniModusTimer.start();
	}
	public void stopMiniModusTimer() {
		if (miniModusTimer != null) {
			miniModusTimer.stop();
		}
	}

	public void resetInActiveTimer() {
		inactiveTimer=0;
	}
	
	/**
	 * The publication ids are read on the calling thread; only the search itself runs on the GUI
	 * thread. Only the first argument is searched.
	 */
	public void doAutoSearch (final String wordFromScreen, final String lastWordFromScreen, final String contextFromScreen) {
		final List<Integer> publicationIds = getSelectedPublicationsAsIntegers();
		window.runInGuiThread(new Runnable() {
			
			@Override
			public void run() {
				doSearch(wordFromScreen, publicationIds, true);
			}
		});
	}

	public Coordinate getCurrentMousePosition() {
		return window.getCurrentMousePosition();
	}

	public void showSearchResults() {
		window.showSearchResults();
	}

	/**
	 * The lookup timer and a mouse-position timer are added on every call, so look-up goes on
	 * after stopScreenGrabber.
	 */
	public void startScreenGrabber() {
		if (screenGrabber == null) {
			screenGrabber = ScreenGrabberFactory.getScreenGrabber();
		}
		screenGrabber.addLookupTimer();
		screenGrabber.addMousePositionTimer();
	}

	/**
	 * Needs startScreenGrabber to have run, since screenGrabber is only assigned there.
	 */
	public void stopScreenGrabber() {
		screenGrabber.removeMousePositionTimer();
		screenGrabber.stopScreenGrabber();
	}

	/**
	 * Always creates and starts a new worker and its status checker; restartOrdnettWorker is the
	 * entry point that avoids a second run.
	 */
	public void startOrdnettOnlineWorker() {
		ordnettWorker = new OrdnettOnlineWorker();
		ordnettWorker.execute();
		publicationListNeedsRefresh = true;
		startOnlineWorkerChecker();
	}
	/**
	 * Synchronized so two callers cannot both see a finished worker and start two new ones; a
	 * worker that is still busy is only told to run again when it finishes.
	 */
	public synchronized void restartOrdnettWorker() {
		if (ordnettWorker == null) {
			startOrdnettOnlineWorker();
		} else {
			if (ordnettWorker.isDone()) {
				ordnettWorker = new OrdnettOnlineWorker();
				ordnettWorker.execute();
				publicationListNeedsRefresh = true;
				runInGuiThread(new Runnable() {
					@Override
					public void run() {
						window.showOnlineWorkerStatus();
					}					
				});
				startOnlineWorkerChecker();
			} else {
				ordnettWorker.setRunAgain(true);
			}
		}
	}
		
	/**
	 * Reports IDLE before any worker has been created.
	 */
	public OrdnettOnlineWorkerTasksEnum getOrdnettWorkerStatus() {
		if (ordnettWorker == null) {
			return OrdnettOnlineWorkerTasksEnum.IDLE;
		}
		return ordnettWorker.getCurrentTask();
	}

	public void askForPublicationsToInstall(final String text) {
		runInGuiThread(new Runnable() {
			@Override
			public void run() {
				getMainWindow().askForPublicationsToInstall(text);
			}
		});
	}

	/**
	 * Polls the worker once a second and turns its current task into status text, online flags,
	 * the index-updating flag and progress values; it stops itself once the worker is done. The
	 * timer is created on the first call and only restarted after that.
	 */
	private void startOnlineWorkerChecker() {
		int delay = 1000; // milliseconds

		Runnable updateStatus = new Runnable() {
			@Override
			public void run() {	
				if (!ApplicationContext.getInstance().isOnlineWorkerCancelled()) {
					OnlineWorkerStatus status = window.getOnlineWorkerStatus();
					if (ordnettWorker != null && ordnettWorker.getCurrentTask() != null) {
						// Enum compareTo follows declaration order, so the list is refreshed at
						// most once per worker run, at the first tick whose task is
						// INSTALLING_TERMS or declared after it.
						if (publicationListNeedsRefresh && ordnettWorker.getCurrentTask().compareTo(OrdnettOnlineWorkerTasksEnum.INSTALLING_TERMS) >= 0) {
							window.updatePublicationList();
							publicationListNeedsRefresh = false;
							onlineWorkerCancelled = false;
						}
						// A server time from the worker means it reached the server, so the cached
						// online flag is set without a separate poll.
						if (ordnettWorker.getServerTime() != null) {
							isOnline = true;
						}
						// show worker status
						switch (ordnettWorker.getCurrentTask()) {
						case IDLE:
							setWorkerStatusText(null);
							break;
						case UPDATING_PUBLICATIONS:
							isOnline = true;
							setWorkerStatusText(null);
							break;
						case UPDATING_LANGUAGES:
							isOnline = true;
							setWorkerStatusText(null);
							break;
						case UPDATING_PRODUCTS:
							setWorkerStatusText(null);
							break;
						case CHECKING_CREDENTIALS:
							setWorkerStatusText(null);
							break;
						case NEEDS_USERNAME_PASSWORD:
							setWorkerStatusText(null);
							// Runs the login loop from inside the timer tick; that method only
							// returns after valid credentials have been saved.
							askForUsernamePassword();
							window.updateUserData();
							break;
						case NEEDS_LICENSE_KEY:
							setWorkerStatusText(null);
							window.askForLicenseKey();
							break;
						case NO_INSTALLED_PUBLICATIONS:
							setWorkerStatusText("Velg hvilke ordbøker som skal installeres.");
							window.askForPublicationsToInstall(null);
							// After asking which publications to install, the worker is restarted,
							// or told to run again if still busy.
							restartOrdnettWorker();
							break;
						case HAS_NEW_PUBLICATIONS:
							setWorkerStatusText(null);
							window.askForPublicationsToInstall("Ordnett Pluss har registrert nye tilganger til ordbøkene. \n"
									+ "Eventuelle bøker du ikke tidligere har installert kan nå installeres. \n"
									+ "Dersom du har fått fornyet tilgang til bøker du har hatt tidligere, \n"
									+ "kan disse nå aktiveres om de ikke allerede er valgt."); 
							restartOrdnettWorker();
							break;
						case INSTALLING_TERMS:
							isUpdatingIndex = true;
							Publication currentPublication = ordnettWorker.getCurrentPublication();
							if (currentPublication == null) {
								setWorkerStatusText("Installerer og oppdaterer ordbøker.");
							} else {
								if (currentPublication.getUpdated() == null) {
									// ny
									setWorkerStatusText("Installerer ordbok (" + currentPublication.getName() + ").");
									status.setCurrentWord(ordnettWorker.getCurrentWord());
									isOnline = true;
								} else {
									setWorkerStatusText("Oppdaterer ordbok (" + currentPublication.getName() + ").");
									status.setCurrentWord(ordnettWorker.getCurrentWord());
									isOnline = true;
								}								
							}
							break;
						case DELETING_TERMS:
							isUpdatingIndex = true;
							currentPublication = ordnettWorker.getCurrentPublication();
							setWorkerStatusText("Sletter gamle artikler for " +
									currentPublication.getName() + ". Dette kan ta litt tid.");
							break;
						case BINARY_INSTALLING_PUBLICATIONS:
							isUpdatingIndex = true;
							currentPublication = ordnettWorker.getCurrentPublication();
							if (currentPublication != null) {
								setWorkerStatusText("Installerer ordbok (" + currentPublication.getName() + ").");
								status.setCurrentWord("");
								isOnline = true;
							}
							break;
						case OPTIMIZING_INDEX:
							isUpdatingIndex = true;
							setWorkerStatusText("Optimaliserer databasen.  Dette kan ta flere minutter.");
							status.setCurrentWord("");
							status.setPublicationsMax(0);
							status.setProgressMax(0);
							status.setProgressCurrent(0);
							isOnline = true;
							break;
						default:
							setWorkerStatusText(null);
							isUpdatingIndex = false;
							break;
						}

						// Progress values are copied only when the worker reports a current value;
						// otherwise the progress bar is hidden.
						if (ordnettWorker.getStatusCurrent() != null && status != null) {
							status.setProgressMax(ordnettWorker.getStatusMax());
							status.setProgressMin(ordnettWorker.getStatusMin());
							status.setProgressCurrent(ordnettWorker.getStatusCurrent());
							status.setPublicationsMax(ordnettWorker.getPublicationsMax());
							status.setPublicationsMin(ordnettWorker.getPublicationsMin());
							status.setPublicationCurrent(ordnettWorker.getPublicationCurrent());
						} else {
							status.hideProgressBar();
						}
						// Ends the polling for this run; isUpdatingIndex is cleared here and in
						// the default branch only.
						if (ordnettWorker.isDone()) {
							window.hideOnlineWorkerStatus();
							stopOnlineWorkerChecker();
							isUpdatingIndex = false;
						}
					}
				}
			}
		};
		if (checkOnlineWorker == null) {
			checkOnlineWorker = new GuiTimer(delay, updateStatus);
		}
		checkOnlineWorker.start();
	}

	/**
	 * Blocks the caller until the GUI thread has handled the dialog request.
	 */
	public void showInfoToUser (final String text) {
		getMainWindow().runInGuiThreadBlocking(new Runnable() {
			@Override
			public void run() {
				getMainWindow().getUserInfoDialog(text);				
			}
		});
	}
	/**
	 * Loops until a login is confirmed by the term updater and saved to the local database; empty
	 * fields, a wrong login and a failed save each show a message and ask again.
	 */
	private void askForUsernamePassword() {
		boolean authenticated = false;
		while (!authenticated) {
			User userNamePassword = window.askForUsernamePassword();
			String username = userNamePassword.getUsername();
			String password = userNamePassword.getPassword();
			
			if (username == null || password == null || username.length() < 1 || password.length() < 1) {
				getInstance().showMessageDialog("Feil ved innlogging: Både brukernavn og passord må fylles ut!", true);
				continue;
			}
			
			TermUpdater termUpdater = TermUpdaterFactory.getTermUpdater();
			User user = termUpdater.getUserByUsernamePassword(username, password);
			// The username is compared ignoring case, the password exactly, against the user the
			// server returned.
			if (user == null || !username.toLowerCase().equals(user.getUsername().toLowerCase()) || 
					!password.equals(user.getPassword())) {
				getInstance().showMessageDialog("Feil brukernavn/passord!", true);
				continue;
			}
			
			DBManager dbManager = DBFactory.getDBManager();
			
			if (dbManager.saveOrUpdate(user)) {
				authenticated = true;
				// A saved login restarts the worker so it can continue with the new credentials.
				getInstance().restartOrdnettWorker();
				continue;
			}
			
			getInstance().showMessageDialog("Klarte ikke å lagre brukerdata lokalt. Sjekk at programmet har skrivetilgang til brukermappen.", true);
			continue;
		}
	}
	
	private void stopOnlineWorkerChecker() {
		if (checkOnlineWorker != null) {
			checkOnlineWorker.stop();
		}
	}
	/**
	 * Static last text shown, so repeated ticks with the same status do not re-show the message.
	 */
	private static String oldWorkerStatusText = null;
	private void setWorkerStatusText(String text) {
		OnlineWorkerStatus status = window.getOnlineWorkerStatus();
		// Before startup completes, messages are hidden but the stored text is left unchanged.
		if (!isStartupComplete()) {
			// no status messages until startup is complete
			status.hideStatusMessage();
			return;
		}
		if (text == null) {
			// This will turn off the message box
			status.hideStatusMessage();
			oldWorkerStatusText = null;
			return;
		}
		// Identical text is not pushed to the window twice in a row. oldWorkerStatusText is
		// cleared when the message is hidden, so the same text after a null is shown again.
		if (!text.equals(oldWorkerStatusText)) {
			oldWorkerStatusText = text;
			status.setStatusMessage(text);
			window.showOnlineWorkerStatus();
		}
	}
	/**
	 * Starts a worker only when updateManagerMustRun finds a reason.
	 */
	public void runOnlineUpdateIfNeeded() {
		if (updateManagerMustRun()) {
			startOrdnettOnlineWorker();
		}
	}

	public boolean shouldUpdateTerms() {
		return MyPageSettings.getInstance().isAutoUpdateOnline();
	}
	/**
	 * True when no user is stored, when online auto-update is on, or when any active online
	 * publication has never been updated or has no terms in the index; the loop checks every
	 * publication even after one match.
	 */
	private boolean updateManagerMustRun() {
		boolean needsUpdate = false;
		DBManager dbManager = DBFactory.getDBManager();
		IndexManager im = IndexFactory.getIndexManager();
		List<Publication> pubs;
		if (dbManager.getUserObject() == null) {
			needsUpdate = true;
		} else if (MyPageSettings.getInstance().isAutoUpdateOnline()) {
			needsUpdate = true;
		}
		pubs = dbManager.getActivePublicationList();
		for (Publication pub : pubs) {
			if ((pub.getUpdated() == null || im.findTermCountInPublication(pub) < 1) && pub.isOnline()) {
				needsUpdate = true;
			}
		}
		return needsUpdate;
	}
	public void stopOnlineWorker() {
		if (ordnettWorker != null) {
			ordnettWorker.cancel(true);
		}
	}
	/**
	 * true calls the window directly with its own display-loop variant; false posts the dialog to
	 * the GUI thread and returns without waiting.
	 */
	public void showMessageDialog(final String userErrorMessage, boolean runInOwnDisplayLoop) {
		if (runInOwnDisplayLoop) {
			window.showMessageDialog(userErrorMessage, true);
		} else {
			runInGuiThread(new Runnable() {
				@Override
				public void run() {
					window.showMessageDialog(userErrorMessage);			
				}
			});
		}
	}
	public boolean isOkToInstallNewPublication () {
		return window.isOkToInstallNewPublication();
	}
	public void initializeWindowMode (WindowMode windowMode) {
		window.setMode(windowMode);
	}
	public void restartMainWindow () {
		window.restartWindow();
	}
	/**
	 * Linux uses the first browser in the list that "which" finds, macOS opens Safari, and any
	 * other system uses the Java desktop browser.
	 */
	public void browseUrl(String url) {
		String[] browsers = { "google-chrome", "firefox", "opera", "epiphany", "konqueror",
		"mozilla" };
		String browser = null;
		ConfigManager configManager = ConfigFactory.getConfigManager();
		if (configManager.getOperatingSystem() == OperatingSystem.LINUX) {
			try {
				for (String b : browsers) {
					if (browser == null
							&& Runtime.getRuntime().exec(new String[] { "which", b }).getInputStream().read() != -1) {
						Runtime.getRuntime().exec(new String[] { browser = b, url });
					}
				}
			} catch (Exception e) {
			}
		} else if (configManager.getOperatingSystem() == OperatingSystem.MACOSX) {
				try {
					Runtime.getRuntime().exec(new String[] { "open", "-a", "/Applications/Safari.app", url });
				} catch (Exception ex) {
					ex.printStackTrace();
				}
		} else {
			//Windows
			try {
				// Only spaces are escaped, so "a b" becomes "a%20b"; other characters that are
				// illegal in a URI still make the constructor throw, which is printed.
				URI uri = new URI(url.replaceAll(" ", "%20")); // escape spaces
				Desktop.getDesktop().browse(uri);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} 
	}
	/**
	 * Selects active publications whose language, compared ignoring case, has flag 1 in
	 * getLanguagesOrdered; they are grouped in language order, so ["en,1", "nb,0"] selects only
	 * the English ones.
	 */
	private void updateSelectedPublications () {
		List<Publication> pubs = DBFactory.getDBManager().getActivePublicationList();
		ArrayList<Publication> selectedPubs = new ArrayList<Publication>();
		for (String l : getLanguagesOrdered()) {
			String lang = l.split(",")[0];
			String active = l.split(",")[1];
			if (active.equals("1")) {
				for (Publication pub : pubs) {
					if (lang.equalsIgnoreCase(pub.getLanguage())) {
						selectedPubs.add(pub);
					}
				}
			}
		}
		setSelectedPublications(selectedPubs);
	}
	public List<Integer> getSelectedPublicationsAsIntegers() {
		ArrayList<Integer> res = new ArrayList<Integer>();
		for (Publication pub: getSelectedPublications()) {
			res.add(pub.getId());
		}
		return res;
	}
	/**
	 * Rebuilt on every call, so a list passed to setSelectedPublications only lasts until the next
	 * get.
	 */
	public List<Publication> getSelectedPublications() {
		updateSelectedPublications();
		return selectedPublications;
	}
	public void setSelectedPublications(List<Publication> pubs) {
		selectedPublications = pubs;		
	}
	public boolean hasOnlinePublications() {
		DBManager dbManager = DBFactory.getDBManager();
		// True when at least one active online publication exists in the database.
		if (dbManager.getActiveOnlinePublicationList().size() > 0) {
			return true;
		}
		return false;
	}
	/**
	 * Needs the window; the runnable is handed on to it to run on the GUI thread.
	 */
	public void runInGuiThread(Runnable runnable) {
		window.runInGuiThread(runnable);
	}
	public String getSelectionFromClipboard() {
		return window.getSelectionFromClipboard();		
	}

}
