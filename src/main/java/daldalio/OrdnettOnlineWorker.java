/*
 * Runs the online update pass on a SwingWorker thread and publishes its progress through volatile
 * fields that other threads read through the getters. doInBackground repeats runOnce while
 * runAgain is set during a pass, and logs any exception. runOnce asks the server for its time
 * first. With no answer it works offline: it updates the product list and installs publications
 * from local zip files. With an answer it refreshes the user and the language, publication and
 * product lists, then updates each installed online publication. The term updater reports word and
 * progress back through the TermUpdaterStatus setters.
 */
package daldalio;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingWorker;

import daldalio.configuration.ConfigFactory;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.index.IndexFactory;
import daldalio.index.IndexManager;
import daldalio.objects.Publication;
import daldalio.objects.User;
import daldalio.termupdate.TermUpdater;
import daldalio.termupdate.TermUpdaterFactory;
import daldalio.termupdate.TermUpdaterStatus;

/**
 * Background worker that checks the user, updates the lists from the server and installs or
 * updates the terms of the user's publications. It never touches the GUI: ApplicationContext polls
 * its getters.
 */
public class OrdnettOnlineWorker extends SwingWorker<Void, Void> implements TermUpdaterStatus {

	/**
	 * Written by the worker thread and read by others through the getters; volatile, so each read
	 * sees the latest write.
	 */
	private volatile OrdnettOnlineWorkerTasksEnum currentTask = OrdnettOnlineWorkerTasksEnum.IDLE;
	private volatile Date serverTime = null;
	private volatile Publication currentPublication = null;
	private volatile String currentWord = "";
	private volatile Integer statusCurrent = 0;
	private volatile Integer statusMax = 0;
	private volatile Integer statusMin = 0;
	private volatile Integer publicationCurrent = 0;
	private volatile Integer publicationsMax = 0;
	private volatile Integer publicationsMin = 0;
	/**
	 * Cleared at the start of each pass; setting it while runOnce is running makes the loop run
	 * one more pass.
	 */
	private volatile boolean runAgain = false;

	@Override
	protected Void doInBackground() {
		do {
			runAgain = false;
			try {
				runOnce();
			} catch (Exception ex) {
				Debug.error(this, "Online worker failed: " + ex);
				ex.printStackTrace();
			}
		} while (runAgain);
		return null;
	}

	private void runOnce() {
		TermUpdater termUpdater = TermUpdaterFactory.getTermUpdater();
		// Routes the updater's word and progress reports into this worker's status fields.
		termUpdater.setStatusHandler(this);
		DBManager dbManager = DBFactory.getDBManager();
		IndexManager indexManager = IndexFactory.getIndexManager();

		setCurrentTask(OrdnettOnlineWorkerTasksEnum.CHECKING_CREDENTIALS);
		serverTime = termUpdater.getServerTime();
		User user = dbManager.getUserObject();
		// A null server time is taken as no connection, and the pass works offline from here.
		if (serverTime == null) {
			// With no stored user there is nothing to work with offline, so the pass ends asking
			// for a license key.
			if (user == null) {
				setCurrentTask(OrdnettOnlineWorkerTasksEnum.NEEDS_LICENSE_KEY);
				return;
			}
			setCurrentTask(OrdnettOnlineWorkerTasksEnum.UPDATING_PRODUCTS);
			termUpdater.updateProductListOffline();
			for (Publication pub : dbManager.getPublicationList()) {
				File zip = new File(ConfigFactory.getConfigManager().getProgramDataDir(), pub.getId() + ".zip");
				// Installs from the local zip only those publications that are marked installed
				// but have no terms in the index.
				if (pub.isInstalled() && zip.exists() && indexManager.findTermCountInPublication(pub) < 1) {
					currentPublication = pub;
					setCurrentTask(OrdnettOnlineWorkerTasksEnum.BINARY_INSTALLING_PUBLICATIONS);
					termUpdater.installPublicationOffline(pub.getId());
				}
			}
			setCurrentTask(OrdnettOnlineWorkerTasksEnum.FINISHED);
			return;
		}
		// Online but with no stored user, the pass ends asking for username and password.
		if (user == null) {
			setCurrentTask(OrdnettOnlineWorkerTasksEnum.NEEDS_USERNAME_PASSWORD);
			return;
		}
		// The server's copy of the user is given the stored password before it is saved, so the
		// saved record keeps it; a null answer leaves the stored user unchanged.
		User refreshed = termUpdater.getUserByUsername(user.getUsername());
		if (refreshed != null) {
			refreshed.setPassword(user.getPassword());
			dbManager.saveOrUpdate(refreshed);
			user = refreshed;
		}
		termUpdater.countUser(user);

		setCurrentTask(OrdnettOnlineWorkerTasksEnum.UPDATING_LANGUAGES);
		termUpdater.updateLanguageList();
		setCurrentTask(OrdnettOnlineWorkerTasksEnum.UPDATING_PUBLICATIONS);
		termUpdater.updatePublicationList();
		setCurrentTask(OrdnettOnlineWorkerTasksEnum.UPDATING_PRODUCTS);
		termUpdater.updateProductList();
		List<Publication> newPublications = termUpdater.updateUsersPublicationList(user);

		List<Publication> toUpdate = new ArrayList<Publication>();
		// Only unexpired publications that are both online and installed are updated.
		for (Publication pub : dbManager.getUnexpiredPublicationList()) {
			if (pub.isOnline() && pub.isInstalled()) {
				toUpdate.add(pub);
			}
		}
		if (toUpdate.isEmpty()) {
			setCurrentTask(OrdnettOnlineWorkerTasksEnum.NO_INSTALLED_PUBLICATIONS);
			return;
		}
		// When the user has new publications, the pass stops before any update and reports
		// HAS_NEW_PUBLICATIONS instead.
		if (!newPublications.isEmpty()) {
			setCurrentTask(OrdnettOnlineWorkerTasksEnum.HAS_NEW_PUBLICATIONS);
			return;
		}

		publicationsMin = 0;
		publicationsMax = toUpdate.size();
		boolean installed = false;
		for (Publication pub : toUpdate) {
			// Cancellation is checked before each publication, both the application flag and the
			// SwingWorker's own; after a break, use is still logged and the index may still be
			// optimized.
			if (ApplicationContext.getInstance().isOnlineWorkerCancelled() || isCancelled()) {
				Debug.info(this, "Online worker cancelled.");
				break;
			}
			currentPublication = pub;
			publicationCurrent = publicationCurrent + 1;
			// A publication that was updated before but has no terms in the index is passed as
			// expired: an updated date plus a term count of 0 gives true.
			boolean expired = pub.getUpdated() != null && indexManager.findTermCountInPublication(pub) < 1;
			// The |= keeps installed true once any single update reports an install.
			installed |= termUpdater.updatePublication(pub, expired);
		}
		termUpdater.logUse(user);
		// The index is optimized only when at least one update installed something.
		if (installed) {
			setCurrentTask(OrdnettOnlineWorkerTasksEnum.OPTIMIZING_INDEX);
			indexManager.optimize();
		}
		setCurrentTask(OrdnettOnlineWorkerTasksEnum.FINISHED);
	}

	public void setRunAgain(boolean runAgain) {
		this.runAgain = runAgain;
	}

	public OrdnettOnlineWorkerTasksEnum getCurrentTask() {
		return currentTask;
	}

	/**
	 * Also logs each task change at debug level, so the log shows the order of steps.
	 */
	@Override
	public void setCurrentTask(OrdnettOnlineWorkerTasksEnum task) {
		Debug.debug(this, "Task: " + task);
		this.currentTask = task;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public Publication getCurrentPublication() {
		return currentPublication;
	}

	public String getCurrentWord() {
		return currentWord;
	}

	@Override
	public void setCurrentWord(String word) {
		this.currentWord = word;
	}

	@Override
	public Integer getStatusMax() {
		return statusMax;
	}

	@Override
	public void setStatusMax(Integer statusMax) {
		this.statusMax = statusMax;
	}

	@Override
	public Integer getStatusMin() {
		return statusMin;
	}

	@Override
	public void setStatusMin(Integer statusMin) {
		this.statusMin = statusMin;
	}

	@Override
	public Integer getStatusCurrent() {
		return statusCurrent;
	}

	@Override
	public void setStatusCurrent(Integer statusCurrent) {
		this.statusCurrent = statusCurrent;
	}

	public Integer getPublicationCurrent() {
		return publicationCurrent;
	}

	public Integer getPublicationsMax() {
		return publicationsMax;
	}

	public Integer getPublicationsMin() {
		return publicationsMin;
	}
}
