/*
 * Declares callbacks for a store's creation, initialization and destruction, for its storage being
 * loaded by a manager, and for its storage being deleted from a file system, with a flag for data
 * deletion.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStore);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStore);
	public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore dvrStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStore, IDvrFileSystem fileSystem, boolean bDeleteData);
}
