/*
 * Callback driven by a term update: the update sets the task and the progress range, then reports
 * each term's headword and running count.
 */
package daldalio.termupdate;

import daldalio.OrdnettOnlineWorkerTasksEnum;

/**
 * Receives the progress of a term update.
 */
public interface TermUpdaterStatus {

	public void setCurrentWord(String word);

	public Integer getStatusMax();

	public void setStatusMax(Integer statusMax);

	public Integer getStatusMin();

	public void setStatusMin(Integer statusMin);

	public Integer getStatusCurrent();

	public void setStatusCurrent(Integer statusCurrent);

	public void setCurrentTask(OrdnettOnlineWorkerTasksEnum task);
}
