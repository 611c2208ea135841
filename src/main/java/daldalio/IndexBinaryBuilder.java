/*
 * Command-line tool that downloads publication data through TermUpdater and packs each
 * publication's freshly built index into programDataDir/<id>.zip. main takes the application lock,
 * refuses read-only mode, sets programDataDir and picks the ids, then constructs the builder,
 * which does the whole build. For each id, the index directory is emptied, the publication is
 * marked installed and active, saved and updated, and packIndex zips the index files with an
 * updated.dat holding the server time. packIndex then clears the directory and restarts the index
 * manager for the next id. The TermUpdaterStatus callbacks do nothing.
 */
package daldalio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import daldalio.configuration.ConfigFactory;
import daldalio.configuration.ConfigManager;
import daldalio.db.DBFactory;
import daldalio.db.DBManager;
import daldalio.index.IndexFactory;
import daldalio.index.IndexManager;
import daldalio.objects.Publication;
import daldalio.termupdate.TermUpdater;
import daldalio.termupdate.TermUpdaterFactory;
import daldalio.termupdate.TermUpdaterStatus;

public class IndexBinaryBuilder implements TermUpdaterStatus {

    /**
     * Null means the server could not be reached; otherwise it is stored in each zip's
     * updated.dat.
     */
    private Date serverTime = null;
    private TermUpdater termUpdater = null;
    /**
     * Static because main sets it before construction; every path in this class is built from it.
     */
    private static String programDataDir = null;

	private static final List<Integer> ALL_PUBLICATION_IDS = buildAllPublicationIds();
	private final List<Integer> publicationIds;

	/**
	 * Ids 1 to 83 with 4 left out, giving 82 entries in ascending order.
	 */
	private static List<Integer> buildAllPublicationIds() {
		List<Integer> ids = new ArrayList<>();
		for (int id = 1; id <= 83; id++) {
			if (id != 4) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * All work happens during construction; the constructor returns after the last publication or
	 * after the first exception.
	 */
	public IndexBinaryBuilder(List<Integer> publicationIds) {
		this.publicationIds = publicationIds;
        termUpdater = TermUpdaterFactory.getTermUpdater();
        serverTime = termUpdater.getServerTime();
        buildIndexes();
    }

    private void buildIndexes() {
        //Check if we are really online?
		if (serverTime == null) {
			Debug.debug(this, "We are NOT online. Exiting");
			return;
		}

		DBManager dbManager = DBFactory.getDBManager();

		// Any exception ends the whole loop, so the remaining ids are not processed; the stack
		// trace is printed at the bottom.
		try {
			//Let the TermUpdater report the status back if it wants to
			termUpdater.setStatusHandler(this);
			//Download and update the languages
			termUpdater.updateLanguageList();
			//Download and update the pubications
			termUpdater.updatePublicationList();
			//Download and update the product table
			termUpdater.updateProductList();

			for (Integer publicationId : publicationIds) {
				//Grab the updated Publication
				Publication pub = dbManager.getPublicationById(publicationId);
				// A missing publication is skipped before the index directory is cleared, so no
				// zip is written for it.
				if (pub == null) {
					Debug.error(this, "No publication found for id " + publicationId + ", skipping.");
					continue;
				}
				// Clears files left by the previous publication so this zip holds only this
				// publication's index.
				deleteIndexFiles();
				//Now download all data for a Publication
				pub.setInstalled(true);
				//Autostart online updates
				pub.setActive(true);
				//Invoke save and update on Publication in order to install it
				dbManager.saveOrUpdate(pub);
                termUpdater.updatePublication(pub, true);
				// The same server time is written into every zip of this run.
				packIndex(pub, serverTime);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Order matters: lock, status checks, programDataDir, build, then disconnect the database,
     * close the index and release the lock last.
     */
    public static void main(String[] args) {
        if (!StatusChecker.checkApplicationLock()) {
            Debug.error("IndexBinaryBuilder", "Unable to lock application.");
            return;
        }

        StatusChecker.checkDatabaseStatus();
        StatusChecker.checkIndexStatus();
        if (StatusChecker.isReadOnly()) {
            Debug.error("IndexBinaryBuilder", "We are in read only mode. That's no good!");
            StatusChecker.closeApplicationLock();
            return;
        }

        ConfigManager configManager = ConfigFactory.getConfigManager();
        programDataDir = configManager.getProgramDataDir();
        Debug.debug("IndexBinaryBuilder", "ProgramDataDir!!!: " + programDataDir);

		List<Integer> publicationIds = ALL_PUBLICATION_IDS;
		// For example -Dindexbuilder.publicationId=12 builds only [12]; a non-numeric value throws
		// NumberFormatException from main before any build.
		String singlePublicationId = System.getProperty("indexbuilder.publicationId");
		if (singlePublicationId != null && !singlePublicationId.isEmpty()) {
			publicationIds = List.of(Integer.parseInt(singlePublicationId));
		}

        System.out.println("Start the builder");

        // The instance is not kept; construction alone performs the build.
        new IndexBinaryBuilder(publicationIds);

        Debug.debug("IndexBinaryBuilder", "Stenger database.");
        DBManager dbManager = DBFactory.getDBManager();
        dbManager.disconnect();

        Debug.debug("IndexBinaryBuilder", "Stenger index.");
        IndexManager indexManager = IndexFactory.getIndexManager();
        indexManager.close();

        StatusChecker.closeApplicationLock();
    }

    /**
     * Progress reports from TermUpdater are discarded, and the status getters report 0.
     */
    @Override
    public void setCurrentWord(String word) {
        //ignore
    }

    @Override
    public Integer getStatusMax() {
        //ignore
        return 0;
    }

    @Override
    public void setStatusMax(Integer statusMax) {
        //ignore
    }

    @Override
    public Integer getStatusMin() {
        //ignore
        return 0;
    }

    @Override
    public void setStatusMin(Integer statusMin) {
        //ignore
    }

    @Override
    public Integer getStatusCurrent() {
        //ignore
        return 0;
    }

    @Override
    public void setStatusCurrent(Integer statusCurrent) {
        //ignore
    }

    @Override
    public void setCurrentTask(OrdnettOnlineWorkerTasksEnum task) {
        //ignore
    }

    private void packIndex(Publication pub, Date updatedBy) {
        try {

            //Close indexmanger
            IndexManager indexManager = IndexFactory.getIndexManager();
            // The manager is closed before its files are read and zipped; it is reopened after the
            // directory is cleared.
            indexManager.close();

            //Zip file for this publication
            File zip = new File(programDataDir + java.io.File.separator + pub.getId() + ".zip");

            //Zip upp index folder
            File indexDirFile = new File(programDataDir + java.io.File.separator + "ordnettIndex");
            File baseDirFile = new File(programDataDir);

            //zip updated.dat also
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
                File serverTimeFile = new File(programDataDir + java.io.File.separator + "updated.dat");
                Writer writer = new BufferedWriter(new FileWriter(serverTimeFile));
                // Milliseconds since the epoch, written as a decimal string.
                writer.write("" + updatedBy.getTime());
                writer.close();

                // Only direct children are listed; a subdirectory cannot be opened as a
                // FileInputStream, so the catch below deletes the zip.
                File[] files = indexDirFile.listFiles();
                byte[] buffer = new byte[8192];
                int read = 0;

                for (File f : files) {
                    try (FileInputStream in = new FileInputStream(f)) {
                        // Entry names are made relative by cutting the index path and one
                        // separator, e.g. <dir>/ordnettIndex/segments becomes "segments" at the
                        // zip root.
                        ZipEntry entry = new ZipEntry(f.getPath().substring(indexDirFile.getPath().length() + 1));
                        zos.putNextEntry(entry);
                        while (-1 != (read = in.read(buffer))) {
                            zos.write(buffer, 0, read);
                        }
                    }
                }

                //Add servertime
                try (FileInputStream in = new FileInputStream(serverTimeFile)) {
                    // Cut relative to programDataDir, so the entry is "updated.dat" beside the
                    // index files.
                    ZipEntry entry = new ZipEntry(serverTimeFile.getPath().substring(baseDirFile.getPath().length() + 1));
                    zos.putNextEntry(entry);
                    while (-1 != (read = in.read(buffer))) {
                        zos.write(buffer, 0, read);
                    }
                }

                //Compress the remaining byte

                zos.close();

            } catch (Exception ex) {
                // A failure here still lets the directory be cleared and the manager restarted
                // below.
                Debug.error(this, "Error zip'ing index dir: " + ex.toString());
                ex.printStackTrace();
                // A zip that could not be finished is removed, so no broken index is installed
                zip.delete();
            }

            //Delete all index files
            deleteIndexFiles();

            //Start the indexmanager by accessing it
            IndexFactory.resetIndexManager();
            // After the directory is cleared, the factory is reset and a new manager obtained, so
            // the next publication starts from an empty index.
            indexManager = IndexFactory.getIndexManager();

            //Do a status controll and update shared static data
            StatusChecker.checkIndexStatus();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes only direct children; File.delete returns false on a non-empty subdirectory, which
     * is not checked. A missing directory makes listFiles return null, and the resulting exception
     * is logged.
     */
    private void deleteIndexFiles() {
        Debug.debug(this, "Deleting index dir");
        File dir = new File(programDataDir + java.io.File.separator + "ordnettIndex");
        try {
            File[] files = dir.listFiles();
            for (File f : files) {
                f.delete();
            }
        } catch (Exception ex) {
            Debug.error(this, "Error deleting files in ordnettIndex dir");
        }
    }//end deleteIndexFiles()

}//End class
