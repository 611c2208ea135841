/*
 * Routes levelled messages to a log file in the user directory and, unless the operating system is
 * MACOSX, to standard output. Each public level method builds a "LEVEL: className: text" line and
 * hands it, with the caller's name, to print. print opens the file lazily through initialize and
 * drops callers listed in omit. It reads the configured level once, on the first message it lets
 * through, and discards messages below that level. All state is static, and file output stops once
 * the written text would pass maxLogSize characters.
 */
package daldalio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.configuration.OperatingSystem;

public class Debug {

    /**
     * When true, print discards every message before doing any file or configuration work.
     */
    private static boolean stopAllDebug = false;
    /**
     * Configured threshold, fetched from the ConfigManager by the first message that passes the
     * omit filter and cached for the rest of the run.
     */
    private static DebugLevel debugLevel = null;
    /**
     * Open log stream, null until initialize succeeds; while it is null, messages reach only the
     * console.
     */
    private static java.io.PrintStream log = null;
    /**
     * Characters written to the file so far, counting message text only, not line separators or
     * the size notice.
     */
    private static int logSize = 0;
    /**
     * Clock reading in milliseconds of the first timestamped message; every later stamp is
     * measured from it.
     */
    private static Long starttime = null;
    /**
     * While true, print does not call initialize and initialize opens no file.
     */
    private static boolean logFileFail = false;
    /**
     * Re-entry guard: an initialize call made while one is already running returns at once and
     * leaves log as it is.
     */
    private static boolean initInProgress = false;
    /**
     * File cap in characters, checked against logSize plus the incoming text.
     */
    private static final int maxLogSize = 800000;
    /**
     * Makes sure the size notice is written to the file only once.
     */
    private static boolean stoppedLogging = false;
    /**
     * Caller names whose messages are dropped entirely; entries must match getClassName output
     * exactly.
     */
    static String[] omit = {
          "WindowsReader",
          "daldalio.screenreader.ScreenGrabberImp$2",
          "daldalio.screenreader.genericreader.ClipboardReader"
      };
    private static ArrayList<String> omitMessagesFrom;

    static {
        // Copied into a list so print can test membership with indexOf.
        omitMessagesFrom = new ArrayList<String>(Arrays.asList(omit));
    }

    /**
     * A String caller is used as the name itself, so static code can pass a label; any other
     * object gives its runtime class name, and null gives an empty string.
     */
    private static String getClassName(Object callerObject) {
        String className = ""; //Should never be the case

        if (callerObject != null) {
            if (callerObject instanceof java.lang.String) {
                className = (String)callerObject;
            } else {
                className = callerObject.getClass().getName();
            }
        }

        return className;
    }

    private static void initialize() {

        if (initInProgress) {
            return;
        }

        initInProgress = true;

        // FileOutputStream without append mode empties any previous log, so each run starts a
        // fresh file.
        ConfigManager configManager = ConfigFactory.getConfigManager();
        if (logFileFail == false) {
            String filename = configManager.getOrdnettUserDirectory() + java.io.File.separator + "ordnett.file.log";

            File f = new File(filename);
            try {
                FileOutputStream fo = new FileOutputStream(f);
                log = new PrintStream(fo);

            } catch (java.io.FileNotFoundException e) {
                // log stays null here, so the next print that passes its check calls initialize
                // again.
                System.out.println("Unable to open log! Where will this message go? " + e.getMessage());
            }
        }

        initInProgress = false;
    }

    /**
     * Only static members are used; no instances are made.
     */
    private Debug() {
    }

    /**
     * Callers must check that log is non-null. Example: logSize 799990 and a 20-character text
     * give 800010 > 800000, so the notice is written and the text dropped. A later 5-character
     * text still fits (799995) and is written.
     */
    private static void logToFile(String text) {

        if ((logSize + text.length()) > maxLogSize) {
            if (stoppedLogging == false) {
                stoppedLogging = true;
                log.println("Log size is too large.  Turning off logging...");
                log.flush();
            }

        } else {
            log.println(text);
            logSize += text.length();
        }
    }

    private static void print(String className, DebugLevel level, String text) {
        if (stopAllDebug == true) {
            return;
        }

        //Create the log file if needed and open it. If logging has fail, skip it
        if (log == null && logFileFail == false) {
            // Runs before the omit check, so even omitted callers trigger opening the file.
            initialize();
        }

        // Skip messages from classes that are omitted

        if (omitMessagesFrom.indexOf(className) == -1) {
            ConfigManager configManager = ConfigFactory.getConfigManager();

            //Print and log the debug level if we are running for the first time
            if (debugLevel == null) {
                // Read only here, so a level change in the configuration after the first message
                // has no effect in this run.
                debugLevel = configManager.getDebugLevel();
                if (log != null) {
                    logToFile("Debug level is " + debugLevel);
                }

                if (configManager.getOperatingSystem() != OperatingSystem.MACOSX) {
                    System.out.println("Debug level is " + debugLevel);
                }
            }

            // Enum compareTo follows declaration order in DebugLevel: a message passes when its
            // level is declared no earlier than the configured one.
            if (debugLevel.compareTo(level) <= 0) {
                // Timestamps are added only when the configured level is declared at or before
                // DEBUG.
                if (debugLevel.compareTo(DebugLevel.DEBUG) <= 0) {

                    //Init clock
                    if (starttime == null) {
                        starttime = (new java.util.Date()).getTime();
                    }

                    // Elapsed seconds as a float; 1500 ms after the first stamped message gives
                    // "1.5 : DEBUG: ...".
                    String logLine = ((float)((new java.util.Date()).getTime() - starttime) / 1000) + " : " + text;

                    if (log != null) {
                        logToFile(logLine);
                    }

                    if (configManager.getOperatingSystem() != OperatingSystem.MACOSX) {
                        // The console echo stops with the file cap, but it tests the unstamped
                        // text length; with no log file, logSize stays 0 and every line is echoed.
                        if ((logSize + text.length()) < maxLogSize) {
                            System.out.println(logLine);
                        }
                    }
                } else {
                    if (log != null) {
                        logToFile(text);
                    }

                    if (configManager.getOperatingSystem() != OperatingSystem.MACOSX) {
                        if ((logSize + text.length()) < maxLogSize) {
                            System.out.println(text);
                        }
                    }
                }
            }
        }
    }

    /**
     * The name is computed twice: once for the omit check, once for the prefix, which counts
     * toward the file cap.
     */
    public static void track(Object callerObject, String text) {
        print(getClassName(callerObject), DebugLevel.TRACK, "TRACK: " + getClassName(callerObject) + ": " + text);
    }


    public static void debug(Object callerObject, String text) {
        print(getClassName(callerObject), DebugLevel.DEBUG, "DEBUG: " + getClassName(callerObject) + ": " + text);
    }

    public static void info(Object callerObject, String text) {
        print(getClassName(callerObject), DebugLevel.INFO, "INFO: " + getClassName(callerObject) + ": " + text);
    }

    public static void warn(Object callerObject, String text) {
        print(getClassName(callerObject), DebugLevel.WARN, "WARN: " + getClassName(callerObject) + ": " + text);
    }

    public static void error(Object callerObject, String text) {
        print(getClassName(callerObject), DebugLevel.ERROR, "ERROR: " + getClassName(callerObject) + ": " + text);
    }
}
