/*
 * Carries out one automatic search on a background thread. It passes the word, the previously
 * searched word and the screen context to doAutoSearch. It then records the word as the grabber's
 * last word so later lookup ticks skip it.
 */
package daldalio.screenreader;

import java.util.Objects;

import daldalio.ApplicationContext;
import daldalio.Debug;

class WordSearchTask implements Runnable {

    final String word;
    final WordLookupTask lookupTask;

    WordSearchTask(final WordLookupTask lookupTask, final String word) {
        this.word = word;
        Objects.requireNonNull(lookupTask);
        this.lookupTask = lookupTask;
    }

    @Override
    public void run() {
        Debug.debug("ScreenGrabberImp", "Perform search for: " + word);
        // The previous word is passed before the next line overwrites it.
        ApplicationContext.getInstance().doAutoSearch(word, lookupTask.grabber.lastWordFromScreen, lookupTask.grabber.contextFromScreen());
        lookupTask.grabber.lastWordFromScreen = word;
    }

}
