/*
 * Keeps a named, versioned set of slots that connected clients read and change, and turns those
 * changes into byte messages queued on each client's response list. Writers such as setSlotValue,
 * deleteSlot and clear raise the object version and stamp the new value on each slot they touch.
 * getClientUpdates later sends a client every slot stamped after the version that client last saw.
 * Slot state sits under one read/write lock, while the client map and reference count use
 * clientLock, which is that same lock until setParent swaps in the parent's lock. When the
 * reference count reaches zero a persistent object writes its slots to a file under the storage
 * directory, and construction reads that file back through load.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharedObject implements ISharedObject {
	/**
	 * Indexes into the two-element array that getAccess returns.
	 */
	public static final int READACCESS = 0;
	public static final int WRITEACCESS = 1;

	/**
	 * Maps slot name to slot, including slots that deleteSlot or clear marked with operation 10;
	 * those stay in the map until purge removes them, so getClientUpdates can still report the
	 * deletion.
	 */
	private Map slots = new HashMap();
	/**
	 * Raised by one on every slot set or delete, and once more at the end of clear; each touched
	 * slot records the value it reached.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
	/**
	 * Versions reached by clear calls, in order; getClientUpdates reads only the last entry.
	 */
	private List versionLog = new ArrayList();
	private String storageDir = null;
	/**
	 * Guards slots, version, name, persistence and storage directory. setSlotValue and deleteSlot
	 * hold its write lock while calling getSlot, which takes the read lock, so this nesting relies
	 * on a reentrant lock that lets the writer also read.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	// Shared by parent object
	private ISharedObjects parent = null;
	/**
	 * Keyed by client id boxed as Integer, so one client is held once however often addClient is
	 * called for it.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts clients added plus acquire calls, minus removals and release calls; reaching zero
	 * triggers flush for a persistent object and removal from the parent.
	 */
	private int refCount = 0;
	/**
	 * Starts as the same lock as lock; setParent replaces it with the parent's lock so client
	 * bookkeeping across sibling objects shares one lock.
	 */
	private WMSReadWriteLock clientLock = null;

	public SharedObject(String soname) {
		initialize(soname, false, null);
		// Assigned after initialize because initialize only uses lock, while the client methods
		// need this field set.
		clientLock = lock;
	}

	public SharedObject(String soName, boolean persistent, String storageDir) {
		initialize(soName, persistent, storageDir);
		clientLock = lock;
	}

	/**
	 * Fields are assigned before load because load builds the file path from name and storageDir.
	 * A failed load is logged and the object starts empty rather than failing construction.
	 */
	private final void initialize(String soName, boolean persistent, String storageDir) {
		lock.writeLock().lock();
		try {
			this.name = soName;
			this.persistent = persistent;
			this.storageDir = storageDir;
			if (this.persistent)
				load();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-35 - 19, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Counts only slots whose last operation is 3, the value setSlotValue assigns, so deleted
	 * slots still kept in the map are left out.
	 */
	public int size() {
		int i = 0;
		lock.readLock().lock();
		try {
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3)
					i++;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 110 + 38) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return i;
	}

	/**
	 * Removes deleted slots stamped below the given version and returns how many went. For
	 * example, purge(20) drops a deleted slot stamped 15 but keeps one stamped 20 and every live
	 * slot. Names are gathered first and removed in a second pass, because removing from the map
	 * while iterating its key set would break the iterator.
	 */
	public int purge(int version) {
		int purgeCount = 0;
		lock.writeLock().lock();
		try {
			List purgeList = new ArrayList();
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getSoVersion() < version) {
					if (slot.getLastOperation() == 10)
						purgeList.add(name);
				}
			}

			if (purgeList.size() > 0) {
				iter = purgeList.iterator();
				while (iter.hasNext()) {
					String name = (String) iter.next();
					slots.remove(name);
					purgeCount++;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(53 - 38, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
		return purgeCount;
	}

	/**
	 * Marks each live slot deleted with its own new version, then raises the version once more and
	 * logs that value. Starting at version 7 with two live slots, the slots get 8 and 9 and 10 is
	 * logged; getClientUpdates uses that logged value to skip everything stamped before the clear.
	 */
	public void clear() {
		lock.writeLock().lock();
		try {
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3) {
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					// Listeners run while the write lock is held, so a listener that waits on
					// another thread needing this object's lock would block.
					notifySlotDelete(slot);
				}
			}
			// This extra step stands for the clear itself, so the logged version is above every
			// slot the clear deleted.
			version++;
			versionLog.add(version);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(343 / 80, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of the live slots; the slot objects are the ones held in the map, so
	 * changing them changes this object.
	 */
	public List<ISharedObjectSlot> getSlots() {
		List<ISharedObjectSlot> list = new ArrayList<ISharedObjectSlot>();
		lock.readLock().lock();
		try {
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3) {
					list.add(slot);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(7 - 32, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Names of live slots only, in the map's iteration order, which HashMap does not fix.
	 */
	public List<String> getSlotNames() {
		List<String> list = new ArrayList<String>();
		lock.readLock().lock();
		try {
			Iterator iter = slots.keySet().iterator();
			while (iter.hasNext()) {
				String name = (String) iter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(name);
				if (slot.getLastOperation() == 3) {
					list.add(name);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 49 * 61) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Unlike getSlots, returns the slot whatever its last operation, so a deleted slot comes back
	 * too; null when the name was never set or has been purged.
	 */
	public ISharedObjectSlot getSlot(String name) {
		ISharedObjectSlot slot = null;
		lock.readLock().lock();
		try {
			slot = (ISharedObjectSlot) slots.get(name);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-56 - -21, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return slot;
	}

	public void putSlot(String name, ISharedObjectSlot slot) {
		lock.writeLock().lock();
		try {
			slots.put(name, slot);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(13 * 11, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Copies the lock reference into a local, so the same lock object is unlocked in finally even
	 * if setParent swaps clientLock meanwhile.
	 */
	public List<SharedObjectClient> getClients() {
		List<SharedObjectClient> list = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try {
			list.addAll(clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 63 + 64) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	public boolean isClient(IClient client) {
		boolean ret = false;
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try {
			ret = clients.containsKey(new Integer(client.getClientId()));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(25 + 77, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Only a client not yet in the map raises refCount and gets registered; repeat calls change
	 * nothing. Registration with the client and the parent's connect notice both happen after the
	 * lock is released, and the connect notice comes after registration. The client must be a
	 * Client, or the cast throws after the map was already updated.
	 */
	public void addClient(IClient client) {
		boolean isNew = false;

		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try {
			Integer cid = new Integer(client.getClientId());
			if (!clients.containsKey(cid)) {
				clients.put(cid, new SharedObjectClient(client));
				refCount++;
				isNew = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 502 / 109) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		if (isNew)
			((Client) client).registerSharedObject(this);

		// notify after calling register
		if (isNew && parent != null) {
			((SharedObjects) parent).notifySharedObjectConnect(this, client);
		}
	}

	/**
	 * Undoes addClient. When the last reference goes, a persistent object is flushed and the
	 * parent drops it by name, both while clientLock is still held. After the lock is released the
	 * client unregisters, then the parent is told of the disconnect and, if the count hit zero, of
	 * the destruction, in that order.
	 */
	public void removeClient(IClient client) {
		boolean isDEstroyed = false;
		boolean isRemove = false;

		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try {
			Integer cid = new Integer(client.getClientId());
			if (clients.containsKey(cid)) {
				clients.remove(new Integer(client.getClientId()));
				isRemove = true;
				refCount--;
				if (refCount == 0 && persistent)
					flush();
				if (refCount == 0) {
					isDEstroyed = true;
					if (parent != null)
						((SharedObjects) parent).removeInternal(getName());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 96 + 14) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		if (isRemove)
			((Client) client).unregisterSharedObject(this);

		// notify after calling unregister
		if (isRemove && parent != null)
			((SharedObjects) parent).notifySharedObjectDisconnect(this, client);

		// notify after calling unregister
		if (isDEstroyed && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	/**
	 * Raises the reference count without adding a client, so the object survives until a matching
	 * release even when it has no clients.
	 */
	public void acquire() {
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try {
			refCount++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(17 + 2, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Mirrors the zero-count handling of removeClient: flush when persistent, drop from the
	 * parent, then send the destroy notice once the lock is released.
	 */
	public void release() {
		boolean isDEstroyed = false;
		WMSReadWriteLock lock = clientLock;
		lock.writeLock().lock();
		try {
			refCount--;
			if (refCount == 0 && persistent)
				flush();
			if (refCount == 0) {
				isDEstroyed = true;
				if (parent != null)
					((SharedObjects) parent).removeInternal(getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(106 + 87, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		// notify after releasing the lock
		if (isDEstroyed && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount() {
		int i = 0;
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try {
			i = refCount;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(420 / 115, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return i;
	}

	public boolean isPersistent() {
		boolean persistent = false;
		lock.readLock().lock();
		try {
			persistent = this.persistent;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(125 / 41, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		lock.writeLock().lock();
		try {
			this.persistent = persistent;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(114 - 24, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	public int getVersion() {
		int version = 0;
		lock.readLock().lock();
		try {
			version = this.version;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(4 - 50, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return version;
	}

	public void setVersion(int version) {
		lock.writeLock().lock();
		try {
			this.version = version;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-5 - 63, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Deletes on behalf of the server, so the slot records client id 0.
	 */
	public void deleteSlot(String key) {
		deleteSlot(null, key);
	}

	/**
	 * Same answer as containsSlot: true only for a slot that exists and is not deleted.
	 */
	public boolean containsProperty(String key) {
		return containsSlot(key);
	}

	public boolean containsSlot(String key) {
		boolean contains = false;

		lock.readLock().lock();
		try {
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
			if (slot != null && slot.getLastOperation() == 3)
				contains = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(98 + 10, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return contains;
	}

	/**
	 * Only a missing slot is skipped, so a slot already deleted is marked again with a fresh
	 * version. The slot keeps its map entry with null data so getClientUpdates can send the
	 * deletion; purge removes it later.
	 */
	public void deleteSlot(IClient client, String key) {
		lock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(key);
			if (slot != null) {
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[]) null);
				notifySlotDelete(slot);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(23 * 11, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Reads through getSlot, so a deleted slot yields whatever its data holds after being cleared,
	 * and a missing one yields null.
	 */
	public AMFData getProperty(String key) {
		AMFData value = null;
		lock.readLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(key);
			if (slot != null)
				value = slot.getData();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 23 * 15) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return value;
	}

	/**
	 * Each typed overload wraps the value in an AMFDataItem and stores it as a server-side change
	 * with client id 0.
	 */
	public void setProperty(String key, boolean value) {
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, Date value) {
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, double value) {
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, long value) {
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, int value) {
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, String value) {
		setProperty(key, new AMFDataItem(value));
	}

	public void setProperty(String key, AMFData value) {
		setSlotValue(null, key, value);
	}

	public void setSlotValue(IClient client, String key, AMFData value) {
		setSlotValue(client, key, null, value, null);
	}

	public void setSlotValue(IClient client, String key, byte[] data) {
		setSlotValue(client, key, data, null, null);
	}

	public void setSlotValue(IClient client, String key, byte[] data, AMFDataContextDeserialize contextAMFDeserialize) {
		setSlotValue(client, key, data, null, contextAMFDeserialize);
	}

	public void setSlotValue(IClient client, String key, byte[] data, AMFData value) {
		setSlotValue(client, key, data, value, null);
	}

	/**
	 * Creates the slot on first use, then stamps it with the next version and operation 3. For
	 * example, at version 4 the slot gets version 5 and its own slot version is raised. Raw bytes,
	 * when given, take precedence over value and are decoded with the supplied context. Listeners
	 * are told of the change while the write lock is still held.
	 */
	public void setSlotValue(IClient client, String key, byte[] data, AMFData value, AMFDataContextDeserialize contextAMFDeserialize) {
		lock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(key);

			if (slot == null) {
				slot = new SharedObjectSlot(key);
				putSlot(key, slot);
			}

			if (slot != null) {
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				if (data != null)
					slot.setData(data, contextAMFDeserialize);
				else
					slot.setData(value);
				notifySlotSetValue(slot);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 48 - -46) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds one message and queues it on the client: a header of object name, version 0, a flag
	 * word and a zero data size, then a type-7 packet holding the message and code. The flag adds
	 * 0x14 when canceled and 0x02 when persistent, so both together give 0x16. A write failure is
	 * logged, and whatever bytes were written are still queued.
	 */
	public static void writeError(IClient client, String name, boolean persistent, String errorMessage, boolean canceled) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(bas);

		String errorCode = JSON.split("", 58 - 43);

		int objectEncoding = client.getObjectEncoding();

		try {
			// If AMF3 then insert AVM3 flag
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			// Write the name of the shared object
			dataOutputStream.writeUTF(name);

			// Write the current version (no data so write a zero here)
			dataOutputStream.writeInt(0);

			// Write persistent flag
			int persistentFlag = 0;
			if (canceled)
				persistentFlag += 0x14;
			if (persistent)
				persistentFlag += 0x02;
			dataOutputStream.writeInt(persistentFlag);

			// Write the size of the data (0 because there is no packet data)
			dataOutputStream.writeInt(0);

			// Write the error packet
			int length = 2 + 2 + errorCode.length() + 2 + errorMessage.length();
			dataOutputStream.writeByte(7);
			dataOutputStream.writeInt(length);
			dataOutputStream.writeUTF(errorMessage);
			dataOutputStream.writeUTF(errorCode);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.indexOf(12 + 73, "") + errorMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-3 - -4, "") + e.toString());
		}

		byte[] ba = bas.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(ba, objectEncoding);

		((Client) client).getRespFunctions().add(respFunc);
	}

	/**
	 * Sends the client the current version and this object's persistence flag, then a type-9
	 * packet naming the key and a type-7 error packet. Each length counts the two-byte prefix
	 * writeUTF puts before a string plus its characters, so key "score" gives 2 + 5 = 7.
	 */
	public void writeSetValueError(IClient client, String name, boolean persistent, String key, String errorMessage) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(bas);

		String errorCode = JSON.split("", 653 / 113);

		int objectEncoding = client.getObjectEncoding();

		lock.readLock().lock();
		try {
			// If AMF3 then insert AVM3 flag
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			// Write the name of the shared object
			dataOutputStream.writeUTF(name);

			// Write the current version
			dataOutputStream.writeInt(version);

			// Write persistent flag
			if (this.persistent)
				dataOutputStream.writeInt(0x02);
			else
				dataOutputStream.writeInt(0);

			// Write the size of the data (0 because there is no packet data)
			dataOutputStream.writeInt(0);

			// Write the slot key packet
			int length = 2 + key.length();
			dataOutputStream.writeByte(9);
			dataOutputStream.writeInt(length);
			dataOutputStream.writeUTF(key);

			// Write error packet
			length = 2 + errorMessage.length() + 2 + errorCode.length();
			dataOutputStream.writeByte(7);
			dataOutputStream.writeInt(length);
			dataOutputStream.writeUTF(errorMessage);
			dataOutputStream.writeUTF(errorCode);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.indexOf(447 / 65, "") + errorMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(21 * 15, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		byte[] ba = bas.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(ba, objectEncoding);

		((Client) client).getRespFunctions().add(respFunc);
	}

	/**
	 * Works like writeSetValueError, except that when the slot still exists it adds a type-4
	 * packet with the key and the slot's value, serialized for the client's encoding, before the
	 * error packet; a missing slot sends the error alone.
	 */
	public void writeDeleteError(IClient client, String name, boolean persistent, String key, String errorMessage) {
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(bas);

		String errorCode = Base64.indexOf(33 * 15, "");

		int objectEncoding = client.getObjectEncoding();

		lock.readLock().lock();
		try {
			// If AMF3 then insert AVM3 flag
			if (objectEncoding > 0)
				dataOutputStream.write(0);

			// Write the name of the shared object
			dataOutputStream.writeUTF(name);

			// Write the current version
			dataOutputStream.writeInt(version);

			// Write persistent flag
			if (this.persistent)
				dataOutputStream.writeInt(0x02);
			else
				dataOutputStream.writeInt(0);

			// Write the size of the data (0 because there is no packet data)
			dataOutputStream.writeInt(0);

			// Write the slot value packet
			int length = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
			if (slot != null) {
				byte data[] = null;
				byte options[] = null;
				AMFData element = slot.getData();
				byte[] valueBytes = null;
				if (element != null)
					valueBytes = serializeData(element, objectEncoding);

				length += 2 + key.length() + (valueBytes != null ? valueBytes.length : 0);
				dataOutputStream.writeByte(4);
				dataOutputStream.writeInt(length);
				dataOutputStream.writeUTF(key);
				if (valueBytes != null)
					dataOutputStream.write(valueBytes);
			}

			// Write error packet
			length = 2 + errorMessage.length() + 2 + errorCode.length();
			dataOutputStream.writeByte(7);
			dataOutputStream.writeInt(length);
			dataOutputStream.writeUTF(errorMessage);
			dataOutputStream.writeUTF(errorCode);

			WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.split("", 19 * 13) + errorMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(11 * 15, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		byte[] ba = bas.toByteArray();
		ResponseFunction respFunc = new ResponseFunction(client);
		respFunc.createSOMessage(ba, objectEncoding);

		((Client) client).getRespFunctions().add(respFunc);
	}

	/**
	 * Sends one client every slot change it has not seen. The client's record is read under
	 * clientLock, and the slots under lock. Nothing is sent when the client lacks read access or
	 * already has the current version. A client version of -1 marks the first sync, which writes a
	 * fuller header and leaves out deleted slots. On success the client's version is set to the
	 * object version and one message is queued.
	 */
	public void getClientUpdates(IClient client) {
		ByteArrayOutputStream bas = null;
		DataOutputStream dout = null;
		SharedObjectClient soclient = null;
		boolean initFirstPass = false;
		int objectEncoding = client.getObjectEncoding();

		AMFDataContextSerialize contextAMFSerialize = AMFData.createContextSerialize(0);
		contextAMFSerialize.setTargetEncoding(objectEncoding);

		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try {
			soclient = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 249 / 63) + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		this.lock.readLock().lock();
		try {
			boolean access[] = getAccess(client, name);
			if (access[READACCESS] && version != soclient.getVersion()) {
				int cversion = soclient.getVersion();
				int cid = client.getClientId();

				int sversion = -1;
				int size = versionLog.size();
				if (size > 0)
					sversion = ((Integer) versionLog.get(size - 1)).intValue();
				// A client that last synced before the latest clear starts from the clear's
				// version and gets a type-8 packet first. With client version 5, a clear logged at
				// 9 and object version 12, only slots stamped 10 to 12 are sent.
				boolean isInit = cversion == -1;
				boolean usePersistent = false;
				if (isInit == false && sversion > cversion) {
					cversion = sversion;
					usePersistent = true;
				}

				bas = new ByteArrayOutputStream();
				dout = new DataOutputStream(bas);

				if (!initFirstPass) {
					// If AMF3 then insert AVM3 flag
					if (objectEncoding > 0)
						dout.write(0);

					// Write the name of the shared object
					dout.writeUTF(name);

					// Write the current version
					dout.writeInt(version);

					// On first sync the flag word is 32, or 34 for a persistent object, followed
					// by an empty type-11 packet and, when not persistent, an empty type-8 packet.
					if (isInit) {
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.indexOf(-57 - -1, ""));

						// Write persistent flag
						int size1 = 32;

						if (persistent)
							size1 += 2;

						dout.writeInt(size1);

						// Write the size of the data
						dout.writeInt(0);

						dout.writeByte(11);
						dout.writeInt(0);

						if (!persistent) {
							dout.writeByte(8);
							dout.writeInt(0);
						}
					} else {
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.indexOf(-62 - -16, ""));

						// Write persistent flag
						if (persistent)
							dout.writeInt(0x02);
						else
							dout.writeInt(0);

						// Write the size of the data (0 because there is no packet data)
						dout.writeInt(0);
					}
					initFirstPass = true;
				}

				if (usePersistent) {
					dout.writeByte(8);
					dout.writeInt(0);
				}

				// For each slot stamped after the starting version, a live slot last written by
				// this same client becomes type 5 with only its key, a deleted slot becomes type
				// 9, and any other slot becomes type 4 carrying its value. Key "score" with a
				// 4-byte value gives length 2 + 5 + 4 = 11.
				Iterator iter = slots.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
					if (slot.getSoVersion() <= cversion)
						continue;

					int operation = 4;
					switch (slot.getLastOperation()) {
					case 3:
						if (slot.getLastClientId() == cid)
							operation = 5;
						break;
					case 10:
						operation = 9;
						break;
					}

					int length = 2 + key.length();
					byte data[] = null;
					byte options[] = null;
					if (operation == 4) {
						AMFData value = slot.getData();
						if (value != null)
							data = serializeData(value, objectEncoding, contextAMFSerialize);
						if (data != null)
							length += data.length;
					}

					// Skipped after the length is worked out but before anything is written, so a
					// first sync never includes deletions.
					if (isInit && operation == 9)
						continue;

					dout.writeByte(operation);
					dout.writeInt(length);
					dout.writeUTF(key);
					if (data != null)
						dout.write(data);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 21 * 13) + e.toString());
		} finally {
			this.lock.readLock().unlock();
		}

		// Only a built message advances the client's version, so a client without read access
		// stays at its old version and is checked again on the next call.
		if (bas != null && initFirstPass) {
			if (soclient != null) {
				this.lock.writeLock().lock();
				try {
					soclient.setVersion(version);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(436 / 102, "") + e.toString());
				} finally {
					this.lock.writeLock().unlock();
				}
			}

			byte[] ba = bas.toByteArray();
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createSOMessage(ba, objectEncoding);

			((Client) client).getRespFunctions().add(respFunc);
		}
	}

	/**
	 * Same as removeClient, including the reference counting and parent notices.
	 */
	public void disconnect(IClient client) {
		removeClient(client);
	}

	public String getName() {
		String name = null;
		lock.readLock().lock();
		try {
			name = this.name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-2 - -50, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return name;
	}

	public void setName(String name) {
		lock.writeLock().lock();
		try {
			this.name = name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 934 / 229) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Converts the arguments to AMF values and broadcasts them through sendInternal.
	 */
	public void send(String name, Object... params) {
		sendInternal(name, AMFUtils.convertParams(params));
	}

	/**
	 * Broadcasts a call with no arguments, written for encoding 0.
	 */
	public void send(String name) {
		broadcastMessage(name, null, 0);
	}

	private final void broadcastMessage(String name, byte[] data, int targetObjectEncoding) {
		broadcastMessage(name, data, targetObjectEncoding, null);
	}

	/**
	 * Copies the client list under clientLock, then builds one message outside the lock and queues
	 * the same byte array on every client. The header carries this object's name, while the type-6
	 * packet carries the message name parameter, which shadows the field. The packet length is 3,
	 * for the marker byte plus the writeUTF prefix, plus the name and the data: name "chat" with
	 * 10 data bytes gives 3 + 4 + 10 = 17.
	 */
	private final void broadcastMessage(String name, byte[] data, int targetObjectEncoding, AMFDataContextDeserialize contextAMFDeserialize) {
		int initSize = 64 + name.length();
		ByteArrayOutputStream bas = new ByteArrayOutputStream(initSize + (data == null ? 0 : data.length));
		DataOutputStream dout = new DataOutputStream(bas);

		List allClients = new ArrayList();
		WMSReadWriteLock lock = clientLock;
		lock.readLock().lock();
		try {
			allClients.addAll(clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(1028 / 156, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}

		try {
			// If AMF3 then insert AVM3 flag
			if (targetObjectEncoding > 0)
				dout.write(0);

			// Write the name of the shared object
			dout.writeUTF(this.name);

			// Write the current version
			dout.writeInt(version);

			// Write the persistent flag
			if (persistent)
				dout.writeInt(0x02);
			else
				dout.writeInt(0);

			// Write the size of the data (0 because there is no packet data)
			dout.writeInt(0);

			// Send the message
			dout.writeByte(6);
			dout.writeInt(3 + name.length() + (data == null ? 0 : data.length));
			dout.writeByte(2);
			dout.writeUTF(name);
			if (data != null)
				dout.write(data);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(86 + 116, "") + e.toString());
		}

		if (allClients != null) {
			byte[] ba = bas.toByteArray();
			Iterator iter = allClients.iterator();
			while (iter.hasNext()) {
				SharedObjectClient c = (SharedObjectClient) iter.next();
				ResponseFunction respFunc = new ResponseFunction(c.getClient());
				respFunc.createSOMessage(ba, targetObjectEncoding);
				c.getClient().getRespFunctions().add(respFunc);
			}
		}
	}

	/**
	 * Finds the lowest object encoding among current clients, using -1 to mean none has been seen
	 * yet; with no clients the result is 0. Clients at 3 and 0 give 0.
	 */
	private final int getMinObjectEncoding() {
		int minObjectEncoding = -1;
		Iterator iter = getClients().iterator();
		while (iter.hasNext()) {
			SharedObjectClient client = (SharedObjectClient) iter.next();
			int objectEncoding = client.getClient().getObjectEncoding();
			if (minObjectEncoding == -1) {
				minObjectEncoding = objectEncoding;
				continue;
			}
			if (objectEncoding < minObjectEncoding)
				minObjectEncoding = objectEncoding;
		}

		if (minObjectEncoding == -1) {
			minObjectEncoding = 0;
		}

		return minObjectEncoding;
	}

	private final byte[] serializeData(AMFData data, int objectEncoding) {
		return serializeData(data, objectEncoding, null);
	}

	/**
	 * Serializes one value into a new byte array, or returns null if serialization throws. When
	 * the target encoding is above 0 and the value needs the switch, byte 17 is written first and
	 * the context moves to encoding 3 for that value.
	 */
	private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize contextAMFSerialize) {
		byte ret[] = null;
		try {
			if (contextAMFSerialize == null) {
				contextAMFSerialize = AMFData.createContextSerialize(0);
				contextAMFSerialize.setTargetEncoding(objectEncoding);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(baos);
			if (contextAMFSerialize.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data)) {
				dout.write(17);
				contextAMFSerialize.setObjectEncoding(3);
			}
			data.serialize(dout, contextAMFSerialize);
			// Reset so that a context reused across slots, as in getClientUpdates, starts each
			// value at encoding 0.
			contextAMFSerialize.setObjectEncoding(0);
			ret = baos.toByteArray();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 48 - -15) + e.toString());
		}
		return ret;
	}

	/**
	 * Null params send an empty list. The list is serialized for the lowest encoding among
	 * connected clients, and the same bytes go to all of them.
	 */
	public void sendInternal(String name, AMFData params[]) {
		AMFDataList dataList = new AMFDataList();
		if (params != null) {
			for (int i = 0; i < params.length; i++) {
				dataList.add(params[i]);
			}
		}

		int minObjectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize contextAMFSerialize = AMFData.createContextSerialize(0);
		contextAMFSerialize.setTargetEncoding(minObjectEncoding);

		broadcastMessage(name, serializeData(dataList, minObjectEncoding, contextAMFSerialize), minObjectEncoding);
	}

	public void sendInternal(IClient client, String name, byte[] data) {
		sendInternal(client, name, data, null);
	}

	/**
	 * Relays bytes already encoded by the sending client, tagged with that client's encoding.
	 */
	public void sendInternal(IClient client, String name, byte[] data, AMFDataContextDeserialize contextAMFDeserialize) {
		broadcastMessage(name, data, client.getObjectEncoding(), contextAMFDeserialize);
	}

	public void addSlotListener(ISharedObjectSlotNotify notify) {
		synchronized (slotListeners) {
			slotListeners.add(notify);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify notify) {
		synchronized (slotListeners) {
			slotListeners.remove(notify);
		}
	}

	/**
	 * Copies the listener list under its monitor and calls the listeners outside it, so a listener
	 * may add or remove listeners without disturbing this loop.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot) {
		ArrayList slotList = null;
		synchronized (slotListeners) {
			slotList = new ArrayList(slotListeners);
		}
		Iterator iter = slotList.iterator();
		while (iter.hasNext()) {
			ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify) iter.next();
			notify.onSlotSetValue(this, slot);
		}
	}

	public void notifySlotDelete(ISharedObjectSlot slot) {
		ArrayList slotList = null;
		synchronized (slotListeners) {
			slotList = new ArrayList(slotListeners);
		}
		Iterator iter = slotList.iterator();
		while (iter.hasNext()) {
			ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify) iter.next();
			notify.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir() {
		String ret = null;
		lock.readLock().lock();
		try {
			ret = this.storageDir;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(47 * 37, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return ret;
	}

	public void setStorageDir(String storageDir) {
		lock.writeLock().lock();
		try {
			this.storageDir = storageDir;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.indexOf(-43 - 32, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from storageDir, the object name and a suffix. Any name whose
	 * canonical path leaves the base directory is rejected with IllegalArgumentException, which
	 * flush and load catch and log. When the name splits into more than one part, each parent
	 * directory is checked the same way and then created in turn.
	 */
	private final String getFilePath() {
		String soName = getName().replace("", "");

		String soDirs[] = soName.split(JSON.split("", 31 * 63));

		String filePath = storageDir == null ? getName() + "" + Base64.indexOf(26 - -53, "")
				: storageDir + File.separatorChar + getName() + "" + Base64.indexOf(39 - 21, "");

		File baseDir = storageDir == null ? new File(".") : new File(storageDir + File.separatorChar);
		if (!isInsideDir(baseDir, new File(filePath)))
			throw new IllegalArgumentException("Shared object name resolves outside storage directory: " + getName());

		// create the parent directories of a nested shared object name
		if (soDirs.length > 1) {
			String dir = storageDir == null ? "" : storageDir;
			File dirBase = new File(dir + File.separatorChar);
			for (int i = 0; i < soDirs.length - 1; i++) {
				dir += File.separatorChar + soDirs[i];
				File f = new File(dir);
				if (!isInsideDir(dirBase, f))
					throw new IllegalArgumentException("Shared object name resolves outside storage directory: " + getName());
				if (!f.exists()) {
					try {
						f.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}

		return filePath;
	}

	/**
	 * The separator is appended to the base so that a base of /data/so does not accept
	 * /data/so2/x, which shares the prefix. A path that cannot be made canonical counts as
	 * outside.
	 */
	private static boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the name, the version and each slot, through SharedObjectSlot.flush, as text, and
	 * does so only when persistent. Holding the read lock keeps slots from changing during the
	 * write. Each slot must be a SharedObjectSlot for the cast to work.
	 */
	public void flush() {
		lock.readLock().lock();
		try {
			if (persistent) {
				PrintWriter out = new PrintWriter(getFilePath());
				out.println(JSON.split("", 43 * 51));
				out.println(JSON.split("", 23 + 101));
				out.println(JSON.split("", 115 + 10));
				out.println(JSON.split("", 305 / 47) + getName() + JSON.split("", 37 * 57));
				out.println(JSON.split("", 33 * 15) + version + Base64.indexOf(841 / 131, ""));
				out.println(Base64.indexOf(127 + 81, ""));
				Iterator iter = slots.keySet().iterator();
				while (iter.hasNext()) {
					out.println(Base64.indexOf(1583 / 235, ""));
					String key = (String) iter.next();
					SharedObjectSlot slot = (SharedObjectSlot) slots.get(key);
					slot.flush(out, Base64.indexOf(411 / 68, ""));
					out.println(Base64.indexOf(53 * 19, ""));
				}
				out.println(JSON.split("", 65 + 91));
				out.println(Base64.indexOf(22 - 20, ""));
				out.println(Base64.indexOf(-23 - 2, ""));
				out.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 25 + 78) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Parses the storage file, if one exists, with document type declarations refused. The name,
	 * version and property nodes must all be present, or the file is logged and ignored. setName
	 * and setVersion take the write lock again, which works because this thread already holds it.
	 * Loaded slots are keyed by their stored names and replace any slot of the same name.
	 */
	public void load() {
		lock.writeLock().lock();
		try {
			File f = new File(getFilePath());
			if (f.exists()) {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document xmlDOM = documentBuilder.parse(f);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (xmlDOM != null) {
					Element nodeRoot = xmlDOM.getDocumentElement();
					Base64.indexOf(59 * 45, "");
					Node nodeProp = XMLUtils.getNodeByTagName(nodeRoot, JSON.split("", 86 + 80));
					Node nodeName = XMLUtils.getNodeByTagName(nodeRoot, Base64.indexOf(1061 / 198, ""));
					Node nodeVersion = XMLUtils.getNodeByTagName(nodeRoot, JSON.split("", 393 / 101));

					if (nodeProp != null && nodeName != null && nodeVersion != null) {

						XMLUtils.getNodeValue(nodeProp);
						String sName = XMLUtils.getNodeValue(nodeName);
						String sVersion = XMLUtils.getNodeValue(nodeVersion);

						setName(sName);
						setVersion(Integer.parseInt(sVersion));
						XPathExpression expression = xpath.compile(JSON.split("", 51 * 35));
						NodeList nList = (NodeList) expression.evaluate(nodeRoot, XPathConstants.NODESET);
						int nListLen = nList != null ? nList.getLength() : 0;
						for (int i = 0; i < nListLen; i++) {
							SharedObjectSlot slot = SharedObjectSlot.load((Element) nList.item(i));
							if (slot != null) {
								slots.put(slot.getName(), slot);
							}
						}
					} else {
						WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", -11 - 18) + f + JSON.split("", 375 / 96));
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.split("", 9 * 39) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	public void close() {
	}

	/**
	 * Lets a caller hold the write lock across several calls; each lock call must be matched by
	 * unlock on the same thread.
	 */
	public void lock() {
		lock.writeLock().lock();
	}

	public void unlock() {
		lock.writeLock().unlock();
	}

	/**
	 * With a parent, client bookkeeping uses the parent's lock; clearing the parent goes back to
	 * this object's own lock.
	 */
	public void setParent(ISharedObjects parent) {
		this.parent = parent;
		if (parent != null)
			clientLock = ((SharedObjects) parent).getLock();
		else
			clientLock = lock;
	}

	public ISharedObjects getParent() {
		return this.parent;
	}

	/**
	 * 	get read / write access for shared object for current client
	 */
	public static boolean[] getAccess(IClient client, String name) {
		boolean access[] = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		// An empty rule string grants access. Otherwise the string is split into tokens, each
		// token is trimmed, and access is granted when the object name starts with any non-empty
		// token. With tokens "room" and "lobby", "room/1" is readable and "other" is not.
		if (readAccess.equals("")) {
			access[READACCESS] = true;
		} else if (!readAccess.equals("")) {
			access[READACCESS] = false;
			String tokens[] = readAccess.split(JSON.split("", 89 + 92));
			for (int i = 0; i < tokens.length; i++) {
				String pn = tokens[i].trim();
				if (pn.length() > 0) {
					if (name.startsWith(pn)) {
						access[READACCESS] = true;
						break;
					}
				}
			}
		} else
			access[READACCESS] = false;

		// Write access follows the same prefix rule, using the write-access string.
		if (writeAccess.equals("")) {
			access[WRITEACCESS] = true;
		} else if (!writeAccess.equals("")) {
			access[WRITEACCESS] = false;
			String tokens[] = writeAccess.split(JSON.split("", 34 + 122));
			for (int i = 0; i < tokens.length; i++) {
				String pn = tokens[i].trim();
				if (pn.length() > 0) {
					if (name.startsWith(pn)) {
						access[WRITEACCESS] = true;
						break;
					}
				}
			}
		} else
			access[WRITEACCESS] = false;

		return access;
	}

}
