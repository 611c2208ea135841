/*
 * Runs on each lookup timer tick and decides whether the word under the mouse should be searched.
 * run goes on only when the word is not null, is longer than one character and differs from the
 * last searched word; search type 2 also needs mouseOnStablePoint. lookUpWord then ignores points
 * inside the main window, sentences with more than five spaces and URLs. If the word still differs
 * from the last one, it shows the results view and starts a WordSearchTask thread.
 */
package daldalio.screenreader;

import java.util.Objects;

import daldalio.ApplicationContext;
import daldalio.Debug;
import daldalio.configuration.MyPageSettings;
import daldalio.objects.Coordinate;

import org.apache.commons.lang3.StringUtils;

class WordLookupTask implements Runnable {
    /**
     * Package visible so WordSearchTask can read and update this grabber's last word and context.
     */
    final ScreenGrabberImp grabber;
    WordLookupTask(final ScreenGrabberImp grabber) {
        Objects.requireNonNull(grabber);
        this.grabber = grabber;
    }

    private void lookUpWord() {
        // The position fields are static, so this is the last 100 ms sample whichever grabber the
        // factory returns.
        Coordinate mousePoint = ScreenGrabberFactory.getScreenGrabber().getCurrentMousePosFromJava();

        // only search when the mouse is outside the main window
        if (!ApplicationContext.getInstance().getMainWindow().doesWindowContainPoint(mousePoint.getX(), mousePoint.getY())) {
            // get new text from screen
            grabber.wordFromScreen();

            // Type 2 reads the screen first and then refreshes the word.
            if (MyPageSettings.getInstance().getAutoSearchType() == 2) {
                grabber.readFromScreen();
                grabber.wordFromScreen(); //update new text from screen
            }
            // Read again after the optional readFromScreen and may be null.
            String wordFromScreen = grabber.wordFromScreen();
            if (wordFromScreen == null) {
                return;
            }
            // Leading and trailing spaces are trimmed off first; "a b c d e f g" has six spaces
            // and is skipped.
            if (StringUtils.countMatches(wordFromScreen.trim(), " ") > 5) {
                Debug.debug("ScreenGrabberImp", "Do not search in long sentences");
                return;
            }

            if (wordFromScreen.contains("://")) {
                Debug.debug("ScreenGrabberImp", "Do not search in urls");
                return;
            }

            // Checked again because the word may have changed since run compared it.
            if (grabber.lastWordFromScreen == null || !grabber.lastWordFromScreen.equals(wordFromScreen)) {
                ApplicationContext.getInstance().showSearchResults();

                // The search runs on its own thread so the timer thread is not held up.
                new Thread(new WordSearchTask(this, wordFromScreen)).start();

                ApplicationContext.getInstance().resetInActiveTimer();
            }
        }

    }

    @Override
    public void run() {
        Debug.debug(this, "Word from screen: " + grabber.wordFromScreen());
        if (grabber.wordFromScreen() != null && MyPageSettings.getInstance() != null) {
            Debug.debug(this, "Get read search word: " + MyPageSettings.getInstance().getAutoSearchType());
            
            // Each of types 1, 2 and 3 needs a word longer than one character that differs from
            // the last; for example, type 1 with "ab" and last "" calls lookUpWord. Any other type
            // does nothing.
            if (MyPageSettings.getInstance().getAutoSearchType() == 2 && grabber.mouseOnStablePoint() && !grabber.wordFromScreen().equals(grabber.lastWordFromScreen) && grabber.wordFromScreen().length() > 1) {
                lookUpWord();
            } else if (MyPageSettings.getInstance().getAutoSearchType() == 1 && !grabber.wordFromScreen().equals(grabber.lastWordFromScreen) && grabber.wordFromScreen().length() > 1) {
                lookUpWord();
            } else if (MyPageSettings.getInstance().getAutoSearchType() == 3 && !grabber.wordFromScreen().equals(grabber.lastWordFromScreen) && grabber.wordFromScreen().length() > 1) {
                lookUpWord();
            }
        }
    }
}
