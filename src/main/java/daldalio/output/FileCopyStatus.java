package daldalio.output;

/**
 * Progress and status of a long file operation.
 */
public interface FileCopyStatus {

	public void setProgressCurrent(int progress);

	public void addProgressCurrent(int progress);

	public void setProgressMax(int max);

	public void setProgressMin(int min);

	public void setStatusMessage(String messageText);

	public void hide();

	public void show();

	public void pack();
}
