/*
 * Deletes the file system behind one DVR stream store on whichever thread runs it, then logs the
 * outcome. Afterward it reports the store, file system and success flag to the stream manager, so
 * the manager is told of failures as well as successes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable {

	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;
	private IDvrStreamManager streamManager;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem) {
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run() {

		boolean success = false; 
		try {
			// An exception counts as failure: it is logged with its stack trace, success stays
			// false, and the warning log below is also written.
			success = fileSystem.deleteFileSystem();
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(5, ""), JSON.split("", 102), this.streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		if (success) 
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 1), JSON.split("", 124), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(4, ""), Base64.indexOf(23, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		
		// Called after logging, whether deletion succeeded or failed.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}

}
