/*
 * Registry contract for shared objects keyed by name. It looks them up, creates them or stores
 * them, and removes them. It also handles clients leaving or asking for updates, manages
 * persistence and the storage directory, and broadcasts create, destroy, connect and disconnect
 * events to registered ISharedObjectNotify listeners.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;

public interface ISharedObjects
{
	/**
	 * Exposes the registry's read/write lock so callers can hold it across several calls, such as
	 * an exists check followed by put.
	 */
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String soName);
	/**
	 * Unlike get, which takes only a name, this variant's name promises an object back even when
	 * none is stored yet.
	 */
	public ISharedObject getOrCreate(String soName);
	public List<String> getObjectNames();
	public void put(String soName, ISharedObject so);
	/**
	 * Returns the removed object, while remove returns nothing.
	 */
	public ISharedObject removeInternal(String soName);
	public void remove(String soName);
	public boolean exists(String soName);
	public boolean exists(ISharedObject so);
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public void removeClient(IClient client);
	public void flush();
	/**
	 * Both client calls take only the client, so they apply across every shared object in the
	 * registry.
	 */
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectCreate(ISharedObject so);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
