/*
 * Keeps a registry that maps shared object names to ISharedObject instances for one persistence
 * mode, guarded by a reentrant read-write lock. Lookups take the read lock; getOrCreate, put and
 * removeInternal take the write lock. The bulk operations copy the values under the read lock and
 * then call each object with no registry lock held, so those calls may add or remove entries. put
 * and remove fire create and destroy notifications after the lock is released, on a copy of the
 * listener list guarded by its own monitor. load scans the storage directory of a persistent
 * registry and registers a SharedObject for each matching file whose name is not present yet.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	private boolean persistent = false;
	/**
	 * A plain HashMap is not thread-safe by itself, so every access in this class goes through
	 * lock.
	 */
	private Map objectMap = new HashMap();
	/**
	 * Guarded by synchronizing on the list itself, separately from lock.
	 */
	private List listeners = new ArrayList();
	
	private String storageDir = null;
	/**
	 * getLock exposes this lock so callers can hold it across several calls; because it is
	 * reentrant, the methods here can still take it while the caller holds it.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}
	
	/**
	 * The return inside try still runs the finally block, so the lock is released; 0 is returned
	 * only after an exception has been logged.
	 */
	public int size()
	{
		this.lock.readLock().lock();
		try
		{
			return this.objectMap.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.split("", -34 - 23) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}	
		
		return 0;	
	}
	
	public ISharedObject get(String soName)
	{
		this.lock.readLock().lock();
		try
		{
			// Returns null for an unknown name.
			return (ISharedObject) this.objectMap.get(soName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.indexOf(779 / 163, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return null;
	}

	/**
	 * The lookup and the insert happen under one write lock, so two threads cannot create two
	 * objects for the same name. Unlike put, this method calls no create listener.
	 */
	public ISharedObject getOrCreate(String soName)
	{
		ISharedObject so = null;
		
		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject) this.objectMap.get(soName);
			if (so == null)
			{
				so = new SharedObject(soName, this.persistent, this.storageDir);
				this.objectMap.put(soName, so);
				((SharedObject) so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.split("", 37 - -6) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		return so;
	}
	
	public List<String> getObjectNames()
	{
		List<String> list = new ArrayList<String>();
		this.lock.readLock().lock();
		try
		{
			// Names are copied so the caller can iterate without holding the lock.
			list.addAll(this.objectMap.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.indexOf(33 * 15, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return list;
	}
	
	/**
	 * Replaces any object already under this name without notifying destroy listeners for the old
	 * one.
	 */
	public void put(String soName, ISharedObject so)
	{
		this.lock.writeLock().lock();
		try
		{
			this.objectMap.put(soName, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.split("", 113 + 65) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		((SharedObject) so).setParent(this);

		// Called after the write lock is released, so a listener may call back into this registry.
		notifySharedObjectCreate(so);
	}

	/**
	 * Removes the entry without notifying anyone; remove adds the destroy notification, and only
	 * when an object was actually present.
	 */
	public ISharedObject removeInternal(String soName)
	{
		ISharedObject so = null;
		
		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject) this.objectMap.get(soName);
			this.objectMap.remove(soName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.indexOf(9 * 23, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		return so;
	}


	public void remove(String soName)
	{
		ISharedObject so = removeInternal(soName);
		if (so != null)
			notifySharedObjectDestroy(so);
	}
	
	public boolean exists(String soName)
	{
		this.lock.readLock().lock();
		try
		{
			return this.objectMap.containsKey(soName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.split("", -77 + 109) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return false;
	}
	
	public boolean exists(ISharedObject so)
	{
		this.lock.readLock().lock();
		try
		{
			// containsValue scans every entry, so its cost grows with the size of the registry.
			return this.objectMap.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.indexOf(104 + 124, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return false;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}
	
	/**
	 * The copy lets the loops below call into each shared object without holding the registry
	 * lock, and tolerates objects being added or removed during those calls.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List<ISharedObject> list = new ArrayList<ISharedObject>();
		
		this.lock.readLock().lock();
		try
		{
			list.addAll(this.objectMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.split("", 21 + 126) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return list;
	}

	public void removeClient(IClient client)
	{
		for (ISharedObject so : snapshotObjects())
			so.removeClient(client);
	}

	public void flush()
	{
		for (ISharedObject so : snapshotObjects())
			so.flush();
	}

	public void getClientUpdates(IClient client)
	{
		for (ISharedObject so : snapshotObjects())
			((SharedObject) so).getClientUpdates(client);
	}

	public void disconnect(IClient client)
	{
		for (ISharedObject so : snapshotObjects())
			so.disconnect(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		List localListeners = null;
		synchronized (listeners)
		{
			// Listeners are copied under the monitor and called outside it, so a listener can add
			// or remove listeners during its callback.
			localListeners = new ArrayList(listeners);
		}
		Iterator iter = localListeners.iterator();
		while (iter.hasNext())
		{
			((ISharedObjectNotify) iter.next()).onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		List localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		Iterator iter = localListeners.iterator();
		while (iter.hasNext())
		{
			((ISharedObjectNotify) iter.next()).onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		List localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		Iterator iter = localListeners.iterator();
		while (iter.hasNext())
		{
			((ISharedObjectNotify) iter.next()).onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		List localListeners = null;
		synchronized (listeners)
		{
			localListeners = new ArrayList(listeners);
		}
		Iterator iter = localListeners.iterator();
		while (iter.hasNext())
		{
			((ISharedObjectNotify) iter.next()).onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String basePath = "";
		int basePathLength = 0;

		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// basePathLength is used to strip the storage directory plus one separator character
			// from the front of each file path.
			basePath = new File(this.owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}

		public void onFile(File file)
		{
			if (file.isFile())
			{
				String filePath = file.getPath();
				if (filePath.endsWith(JSON.split("", -53 - 61)))
				{
					try
					{
						// Example: with base /data/so (length 8) and file /data/so/room/chat1234,
						// substring(9) gives room/chat1234, and the next line drops four
						// characters to give room/chat.
						String soNameTmp = filePath.substring(basePathLength + 1).replace("", "");
						String soName = soNameTmp.substring(0, soNameTmp.length() - 4);
						// Names already registered are kept as they are; put sets the parent of a
						// new object and fires its create notification.
						if (!owner.exists(soName))
						{
							try
							{
								ISharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
								owner.put(soName, so);
								((SharedObject) so).setParent(owner);
							}
							catch (Exception e2)
							{
								WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 101 + 111) + e2.toString());
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 31 - 1) + e.toString());
					}
				}
			}
		}
	}

	public void load()
	{
		// Non-persistent registries have nothing on disk, so loading is skipped.
		if (!persistent)
			return;

		IFileProcess fileProcessor = new FileProcessor(this);
		// storageDir must be set first, since new File with a null path throws
		// NullPointerException.
		FileUtils.traverseDirectory(new File(this.storageDir), fileProcessor);
	}
}
