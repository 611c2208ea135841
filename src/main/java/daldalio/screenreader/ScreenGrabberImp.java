/*
 * Polls the mouse position and the word on screen with GUI timers, and starts an automatic search.
 * addMousePositionTimer copies the application's mouse position into static fields every 100 ms,
 * so every grabber instance shares one position. addLookupTimer stops any running lookup timer,
 * takes the current word as already seen, then runs WordLookupTask each second. wordFromScreen,
 * contextFromScreen and mouseOnStablePoint are not defined in this class, so subclasses supply
 * them.
 */
package daldalio.screenreader;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.gui.GuiTimer;
import daldalio.gui.browser.Browser;
import daldalio.objects.Coordinate;

public abstract class ScreenGrabberImp implements ScreenGrabber {

    /**
     * Drives WordLookupTask; each addLookupTimer call replaces it with a new timer.
     */
    private GuiTimer lookupTimer;
    protected Browser browser;

    /**
     * Static, so these positions are shared by all instances.
     */
    protected static int oldMouseX = 0;
    protected static int oldMouseY = 0;
    protected static int currentMouseX = 0;
    protected static int currentMouseY = 0;
    /**
     * Written by setMousePositions on each tick of the mouse position timer.
     */
    protected static int mouseFromJavaX = 0;
    protected static int mouseFromJavaY = 0;
    GuiTimer mousePositionTimer;
    /**
     * Last word searched or taken as seen; WordLookupTask compares new words against it to skip
     * repeats, and WordSearchTask sets it after each search.
     */
    protected String lastWordFromScreen = "";
    protected String lastContext = "";
    private boolean readFromOffice = false;

    @Override
    public void addMousePositionTimer() {
        // Interval in milliseconds between mouse position samples.
        int delay = 100;
        mousePositionTimer = new GuiTimer(delay, new Runnable() {
            @Override
            public void run() {
                setMousePositions();
            }
        });
        mousePositionTimer.start();
    }

    /**
     * Static because it writes only the shared static fields.
     */
    public static void setMousePositions() {
        Coordinate mousePoint = ApplicationContext.getInstance().getCurrentMousePosition();
        mouseFromJavaX = mousePoint.getX();
        mouseFromJavaY = mousePoint.getY();
    }

    @Override
    public void removeMousePositionTimer() {
        if (mousePositionTimer != null) {
            mousePositionTimer.stop();
            // Nulling the field makes a second remove do nothing and lets addMousePositionTimer
            // build a fresh timer.
            mousePositionTimer = null;
        }
    }

    @Override
    public Coordinate getCurrentMousePos() {
        return new Coordinate(currentMouseX, currentMouseY);
    }

    @Override
    public Coordinate getCurrentMousePosFromJava() {
        return new Coordinate(mouseFromJavaX, mouseFromJavaY);
    }

    public String getLastWordFromScreen() {
        return lastWordFromScreen;
    }

    public void setLastWordFromScreen(String lastWordFromScreen) {
        this.lastWordFromScreen = lastWordFromScreen;
    }

    public String getLastContext() {
        return lastContext;
    }

    public void setLastContext(String lastContext) {
        this.lastContext = lastContext;
    }

    /**
     * Empty hook that WordLookupTask calls only when the auto search type is 2, before reading the
     * word again.
     */
    public void readFromScreen() {
    }

    @Override
    public void setReadFromOffice(boolean r) {
        this.readFromOffice = r;

    }

    @Override
    public boolean getReadFromOffice() {
        return this.readFromOffice;
    }

    public static int tempCount = 0;

    @Override
    public void addLookupTimer() {
        Debug.debug(this, "Browser in lookup: " + browser);
        // A lookup timer that runs already is stopped, so only one runs.
        stopScreenGrabber();
        lastWordFromScreen = wordFromScreen(); //don't lookup word reading lookup starts
        // After this, lastWordFromScreen is never null here.
        if(lastWordFromScreen == null) lastWordFromScreen = "";

        // One lookup tick per second.
        int delay = 1000;

        Runnable runnable = new WordLookupTask(this);
        lookupTimer = new GuiTimer(delay, runnable);
        lookupTimer.start();
    }
    
    @Override
    public void stopScreenGrabber(){
        // Only stops the timer; the reference stays until the next addLookupTimer replaces it.
        if(lookupTimer != null) lookupTimer.stop();
    }



}
