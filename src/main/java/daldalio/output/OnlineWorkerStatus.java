/*
 * Callbacks through which a worker reports a status message and the current word, plus two
 * progress ranges, one within a publication and one over publications, each set by min, max and
 * current.
 */
package daldalio.output;

/**
 * Where the online worker's progress is shown.
 */
public interface OnlineWorkerStatus {

	public void setStatusMessage(String message);

	public void hideStatusMessage();

	public void setCurrentWord(String word);

	public void setProgressCurrent(int progress);

	public void setProgressMax(int max);

	public void setProgressMin(int min);

	public void setPublicationCurrent(int publication);

	public void setPublicationsMax(int max);

	public void setPublicationsMin(int min);

	public void hideProgressBar();
}
