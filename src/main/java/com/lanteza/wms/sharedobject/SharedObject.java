/*
 * Holds one named shared object: a map of named slots with AMF values, a version counter and the
 * set of connected clients, and it builds the binary update messages those clients receive. Writes
 * (setSlotValue, deleteSlot, clear) bump the version and stamp the slot with it; getClientUpdates
 * later compares each slot's stamp with the last version a client got and writes only newer
 * changes, queued as ResponseFunction objects on the client. Slot data, version and name are
 * guarded by rwLock, while the client map and reference count are guarded by activeLock, which
 * setParent swaps to the parent collection's lock. When the count drops to zero the object writes
 * itself to an XML file if persistent and detaches from its parent; load reads that file back at
 * construction.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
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
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Slot state follows a fixed convention: lastOperation 3 marks a slot set by setSlotValue and 10
 * one deleted by deleteSlot or clear; deleted slots stay in the map as markers until purge removes
 * them.
 */
public class SharedObject implements ISharedObject {

	/**
	 * Indexes into the two-element array returned by getAccess.
	 */
	public final static int READACCESS = 0;
	public final static int WRITEACCESS = 1;

	/**
	 * Slot name to ISharedObjectSlot, including deleted markers; read and written only under
	 * rwLock.
	 */
	private Map slots = new HashMap();
	/**
	 * Incremented once per set or delete and once more per clear; each changed slot's soVersion
	 * records the value it had after its change.
	 */
	private int version = 0;
	private boolean persistent = false;
	private String name;
	/**
	 * Guarded by synchronizing on the list itself rather than by rwLock.
	 */
	private List slotListeners = new ArrayList();

	/**
	 * Object version recorded at the end of each clear(); getClientUpdates uses the last entry to
	 * decide whether a client must be reset.
	 */
	private List versionHistory = new ArrayList();
	private String storageDir = null;

	/**
	 * Reentrant, so methods holding the write lock can call getSlot, getName or setVersion, which
	 * take the read or write lock again.
	 */
	private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
	private ISharedObjects parent = null;
	/**
	 * Keyed by Integer client id, so adding the same client twice keeps one entry.
	 */
	private Map clients = new HashMap();
	/**
	 * Counts both clients added through addClient and holders from acquire; reaching zero triggers
	 * flush and removal from the parent.
	 */
	private int refCount = 0;
	/**
	 * Lock for clients and refCount; it is rwLock until setParent points it at the parent's lock.
	 * Each method copies it into a local so lock and unlock hit the same object.
	 */
	private WMSReadWriteLock activeLock = null;

	/**
	 * Non-persistent object, so initialize never reads a file.
	 */
	public SharedObject(String name) {
		initialize(name, false, null);
		activeLock = rwLock;
	}

	public SharedObject(String sharedObjectName, boolean persistent, String storageDir) {
		initialize(sharedObjectName, persistent, storageDir);
		activeLock = rwLock;
	}

	/**
	 * Runs under the write lock; for a persistent object load() re-enters the lock and may replace
	 * name and version with the stored ones. Load failures are logged, leaving an empty object.
	 */
	private final void initialize(String sharedObjectName, boolean persistent, String storageDir) {
		rwLock.writeLock().lock();
		try {
			name = sharedObjectName;
			this.persistent = persistent;
			this.storageDir = storageDir;

			if (this.persistent)
				load();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(105 - 70, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Counts only live slots (last operation 3); deleted markers are skipped even though they are
	 * still in the map.
	 */
	public int size() {
		int size = 0;
		rwLock.readLock().lock();
		try {
			Iterator slotsIter = slots.keySet().iterator();
			while (slotsIter.hasNext()) {
				String slotName = (String) slotsIter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
					size++;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(33 * 25, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Removes deleted markers stamped below maxVersion and returns how many went. Example: markers
	 * at 4 and 9 with maxVersion 6 removes only the first; live slots are never removed here.
	 * Names are collected first because removing from the key set while iterating it would fail.
	 */
	public int purge(int maxVersion) {
		int count = 0;
		rwLock.writeLock().lock();
		try {
			List deleteList = new ArrayList();
			Iterator slotsIter = slots.keySet().iterator();
			while (slotsIter.hasNext()) {
				String slotName = (String) slotsIter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getSoVersion() < maxVersion) {
					if (slot.getLastOperation() == 10) {
						deleteList.add(slotName);
					}
				}
			}
			if (deleteList.size() > 0) {
				Iterator dslotsIter = deleteList.iterator();
				while (dslotsIter.hasNext()) {
					String slotName = (String) dslotsIter.next();
					slots.remove(slotName);
					count++;
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(967 / 194, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
		return count;
	}

	/**
	 * Every live slot becomes a deleted marker with its own version bump and listener callback,
	 * then one extra bump is recorded in versionHistory. Example: version 5 with two live slots
	 * gives them 6 and 7, ends at 8 and appends 8.
	 */
	public void clear() {
		rwLock.writeLock().lock();
		try {
			Iterator slotsIter = slots.keySet().iterator();
			while (slotsIter.hasNext()) {
				String slotName = (String) slotsIter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3) {
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[]) null);
					notifySlotDelete(slot);
				}
			}
			// This extra version is what getClientUpdates compares against to force a reset for
			// clients that last saw an older version.
			version++;
			versionHistory.add(new Integer(version));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -36 - 36) + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns a new list of live slots only, so callers can iterate it without the lock; the slot
	 * objects themselves are shared.
	 */
	public List<ISharedObjectSlot> getSlots() {
		List list = new ArrayList();
		rwLock.readLock().lock();
		try {
			Iterator slotsIter = slots.keySet().iterator();
			while (slotsIter.hasNext()) {
				String slotName = (String) slotsIter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
					list.add(slot);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(39 * 11, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Same filter as getSlots, returning names only.
	 */
	public List<String> getSlotNames() {
		List list = new ArrayList();
		rwLock.readLock().lock();
		try {
			Iterator slotsIter = slots.keySet().iterator();
			while (slotsIter.hasNext()) {
				String slotName = (String) slotsIter.next();
				ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
				if (slot.getLastOperation() == 3)
					list.add(slotName);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(29 * 29, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return list;
	}

	/**
	 * Unlike containsSlot, this returns deleted markers too, so callers must check
	 * getLastOperation themselves.
	 */
	public ISharedObjectSlot getSlot(String slotName) {
		ISharedObjectSlot slot = null;
		rwLock.readLock().lock();
		try {
			slot = (ISharedObjectSlot) slots.get(slotName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(-82 + 112, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return slot;
	}

	/**
	 * Stores the slot as given with no version bump and no listener notification; setSlotValue
	 * uses it for newly created slots.
	 */
	public void putSlot(String slotName, ISharedObjectSlot slot) {
		rwLock.writeLock().lock();
		try {
			slots.put(slotName, slot);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -21 - -10) + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Snapshot of the client wrappers taken under activeLock.
	 */
	public List<SharedObjectClient> getClients() {
		List<SharedObjectClient> list = new ArrayList<SharedObjectClient>();
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			list.addAll(clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -36 + 52) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return list;
	}

	public boolean isClient(IClient client) {
		boolean isClient = false;
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			isClient = clients.containsKey(new Integer(client.getClientId()));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -26 - 54) + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return isClient;
	}

	/**
	 * A client already present is ignored, so refCount rises once per distinct client id.
	 */
	public void addClient(IClient client) {
		boolean result = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {
			Integer clientIdInt = new Integer(client.getClientId());
			if (clients.containsKey(clientIdInt) == false) {
				SharedObjectClient sharedObjectClient = new SharedObjectClient(client);
				clients.put(clientIdInt, sharedObjectClient);
				refCount++;
				result = true;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 1510 / 235) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		// Registration and the parent's connect notice run after the lock is released and only
		// when the client was new; the cast requires a Client instance.
		if (result)
			((Client) client).registerSharedObject(this);

		if (result && parent != null)
			((SharedObjects) parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Unknown clients are ignored. When this removal drops refCount to zero, a persistent object
	 * is flushed and the parent drops it by name while the lock is still held.
	 */
	public void removeClient(IClient client) {

		boolean result = false;
		boolean destroy = false;

		WMSReadWriteLock lock = activeLock;

		lock.writeLock().lock();
		try {
			Integer clientIdInt = new Integer(client.getClientId());
			if (clients.containsKey(clientIdInt) == true) {
				clients.remove(new Integer(client.getClientId()));
				refCount--;
				result = true;

				// flush runs while activeLock is held and takes rwLock's read lock inside.
				if (refCount == 0 && persistent)
					flush();

				if (refCount == 0) {
					destroy = true;

					if (parent != null)
						((SharedObjects) parent).removeInternal(getName());
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 126 + 31) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		// Unregistration and the parent's disconnect and destroy notices run after unlocking, in
		// that order.
		if (result)
			((Client) client).unregisterSharedObject(this);

		if (result && parent != null)
			((SharedObjects) parent).notifySharedObjectDisconnect(this, client);

		if (destroy && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);

	}

	/**
	 * Adds a holder without a client entry; pair each call with release.
	 */
	public void acquire() {
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {
			refCount++;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(-23 - -26, "") + e.toString());
		} finally {
			lock.writeLock().unlock();
		}
	}

	/**
	 * Mirrors the zero-count teardown of removeClient but touches no client entry and does not
	 * check which holder is releasing.
	 */
	public void release() {
		boolean destroy = false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();
		try {

			refCount--;

			if (refCount == 0 && persistent)
				flush();

			if (refCount == 0) {
				destroy = true;

				if (parent != null)
					((SharedObjects) parent).removeInternal(getName());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 122 + 48) + e.toString());
		} finally {
			lock.writeLock().unlock();
		}

		if (destroy && parent != null)
			((SharedObjects) parent).notifySharedObjectDestroy(this);
	}

	public int getRefCount() {
		int count = 0;
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();
		try {
			count = refCount;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(49 * 3, "") + e.toString());
		} finally {
			lock.readLock().unlock();
		}
		return count;
	}

	public boolean isPersistent() {
		boolean ret = false;
		rwLock.readLock().lock();
		try {
			ret = persistent;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(29 * 49, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Takes effect on the next flush or zero-count teardown; it does not load or delete any file.
	 */
	public void setPersistent(boolean persistent) {
		rwLock.writeLock().lock();
		try {
			this.persistent = persistent;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(2 + 36, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public int getVersion() {
		int verTmp = 0;
		rwLock.readLock().lock();
		try {
			verTmp = version;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 15 * 43) + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return verTmp;
	}

	/**
	 * Overwrites the counter directly; load uses it to restore the stored version, and later
	 * writes continue counting from there.
	 */
	public void setVersion(int version) {
		rwLock.writeLock().lock();
		try {
			this.version = version;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(1523 / 220, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Deletion with no client, recorded as client id 0.
	 */
	public void deleteSlot(String slotName) {
		deleteSlot((IClient) null, slotName);
	}

	/**
	 * Alias of containsSlot, so a deleted marker reports false.
	 */
	public boolean containsProperty(String slotName) {
		return containsSlot(slotName);
	}

	public boolean containsSlot(String slotName) {
		boolean ret = false;
		rwLock.readLock().lock();
		try {
			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if (slot != null && slot.getLastOperation() == 3)
				ret = true;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 66 + 25) + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * A missing slot is a no-op, but an already deleted marker is deleted again with another
	 * version bump. The value is cleared, the marker kept for later updates, and listeners are
	 * called while the write lock is held.
	 */
	public void deleteSlot(IClient client, String slotName) {
		rwLock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(slotName);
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
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 39 - 26) + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the slot's value even for a deleted marker, where the value was cleared.
	 */
	public AMFData getProperty(String slotName) {
		AMFData ret = null;

		rwLock.readLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot != null)
				ret = slot.getData();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 932 / 189) + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}

		return ret;
	}

	public void setProperty(String slotName, boolean value) {
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, Date value) {
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, double value) {
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, long value) {
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, int value) {
		setProperty(slotName, new AMFDataItem(value));
	}

	public void setProperty(String slotName, String value) {
		setProperty(slotName, new AMFDataItem(value));
	}

	/**
	 * Every typed setProperty overload wraps its value in an AMFDataItem and ends here, with no
	 * client, so the write is recorded as client id 0.
	 */
	public void setProperty(String slotName, AMFData value) {
		setSlotValue(null, slotName, value);
	}

	public void setSlotValue(IClient client, String slotName, AMFData value) {
		setSlotValue(client, slotName, null, value, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] value) {
		setSlotValue(client, slotName, value, null, null);
	}

	public void setSlotValue(IClient client, String slotName, byte[] value, AMFDataContextDeserialize dcontext) {
		setSlotValue(client, slotName, value, null, dcontext);
	}

	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData value2) {
		setSlotValue(client, slotName, value, value2, null);
	}

	/**
	 * Central write path. A missing slot is created first. The version bump, stamping and listener
	 * call all happen under the write lock, so listeners see the slot in its new state.
	 */
	public void setSlotValue(IClient client, String slotName, byte[] value, AMFData value2, AMFDataContextDeserialize dcontext) {
		rwLock.writeLock().lock();
		try {
			ISharedObjectSlot slot = getSlot(slotName);
			if (slot == null) {
				slot = new SharedObjectSlot(slotName);
				putSlot(slotName, slot);
			}

			// Always true here, since a missing slot was created just above.
			if (slot != null) {
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);
				// Raw bytes win over value2 and are decoded with dcontext; value2 is stored only
				// when no bytes are given.
				if (value != null)
					slot.setData(value, dcontext);
				else
					slot.setData(value2);
				notifySlotSetValue(slot);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 25 + 86) + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Queues one error message on the client without touching any instance state. Layout: a zero
	 * byte when the client's encoding is above 0, the name, version 0, a flag word, a zero int,
	 * then an event of type 7 holding the error text and a trailer string.
	 */
	public static void writeError(IClient client, String soName, boolean persistent, String errorMessage, boolean clearAccess) {
		ByteArrayOutputStream sobaos = new ByteArrayOutputStream();
		DataOutputStream soos = new DataOutputStream(sobaos);

		String trailerText = FileChunk.copyValueOf(1008 / 146, "");
		int csoEncoding = client.getObjectEncoding();
		try {
			if (csoEncoding > 0)
				soos.write(0);
			soos.writeUTF(soName);

			// currentVersion
			soos.writeInt(0);

			// Example: clearAccess and persistent both true give 20 + 2 = 22; neither gives 0.
			int clearCode = 0;
			if (clearAccess)
				clearCode += 20;
			if (persistent)
				clearCode += 2;

			soos.writeInt(clearCode);
			soos.writeInt(0);
			// Each writeUTF adds a two-byte length prefix, so the event length is both strings'
			// lengths plus 4.
			int messageLen = trailerText.length() + 2 + errorMessage.length() + 2;
			soos.writeByte(7);
			soos.writeInt(messageLen);
			soos.writeUTF(errorMessage);
			soos.writeUTF(trailerText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.valueOf("", -16 - 57) + errorMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(19 * 7, "") + e.toString());
		}
		byte[] result = null;
		result = sobaos.toByteArray();

		// The message goes out on the client's response queue, and the cast requires a Client
		// instance.
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(result, csoEncoding);
		((Client) client).getRespFunctions().add(respFunction);

	}

	/**
	 * Same layout as writeError, but with the current version, a flag of 2 only when this object
	 * is persistent, and a type 9 event naming the slot before the type 7 error event.
	 */
	public void writeSetValueError(IClient client, String soName, boolean persistent, String slotName, String errorMessage) {
		ByteArrayOutputStream sobaos = new ByteArrayOutputStream();
		DataOutputStream soos = new DataOutputStream(sobaos);
		String trailerText = FileChunk.copyValueOf(-53 - 56, "");
		int csoEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try {
			if (csoEncoding > 0)
				soos.write(0);
			soos.writeUTF(soName);

			// currentVersion
			soos.writeInt(version);

			if (this.persistent)
				soos.writeInt(2);
			else
				soos.writeInt(0);

			soos.writeInt(0);

			int messageLen = slotName.length() + 2;
			soos.writeByte(9);
			soos.writeInt(messageLen);
			soos.writeUTF(slotName);

			messageLen = trailerText.length() + 2 + errorMessage.length() + 2;
			soos.writeByte(7);
			soos.writeInt(messageLen);
			soos.writeUTF(errorMessage);
			soos.writeUTF(trailerText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.copyValueOf(47 + 55, "") + errorMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(1063 / 161, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		byte[] result = null;
		result = sobaos.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(result, csoEncoding);
		((Client) client).getRespFunctions().add(respFunction);

	}

	/**
	 * Like writeSetValueError, but the event before the error is type 4 with the slot's current
	 * value serialized for the client's encoding; no slot event is written when the name is not in
	 * the map.
	 */
	public void writeDeleteError(IClient client, String soName, boolean persistent, String slotName, String errorMessage) {
		ByteArrayOutputStream sobaos = new ByteArrayOutputStream();
		DataOutputStream soos = new DataOutputStream(sobaos);
		String trailerText = Base64.valueOf("", 667 / 131);
		int csoEncoding = client.getObjectEncoding();
		rwLock.readLock().lock();
		try {
			if (csoEncoding > 0)
				soos.write(0);
			soos.writeUTF(soName);

			// currentVersion
			soos.writeInt(version);

			if (this.persistent)
				soos.writeInt(2);
			else
				soos.writeInt(0);

			soos.writeInt(0);

			int messageLen = 0;

			ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
			if (slot != null) {
				byte[] slotData = null;

				AMFData data = slot.getData();
				if (data != null) {
					slotData = serializeData(data, csoEncoding);
				}
				if (slotData != null)
					messageLen = slotData.length;

				// The length covers the serialized value (zero if it could not be serialized) plus
				// the name and its two-byte prefix.
				messageLen += slotName.length() + 2;
				soos.writeByte(4);
				soos.writeInt(messageLen);
				soos.writeUTF(slotName);
				if (slotData != null)
					soos.write(slotData);
			}

			messageLen = trailerText.length() + 2 + errorMessage.length() + 2;
			soos.writeByte(7);
			soos.writeInt(messageLen);
			soos.writeUTF(errorMessage);
			soos.writeUTF(trailerText);
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.valueOf("", 1300 / 232) + errorMessage);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 39 * 35) + e.toString());
			
		} finally {
			rwLock.readLock().unlock();
		}
		byte[] result = null;
		result = sobaos.toByteArray();
		
		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(result, csoEncoding);
		((Client) client).getRespFunctions().add(respFunction);
				
	}

	/**
	 * Builds one update message for a client with everything that changed since the version it
	 * last received, then records the current version on its wrapper. Nothing is queued when the
	 * client lacks read access or is already current.
	 */
	public void getClientUpdates(IClient client) {

		boolean hasMessages = false;
		SharedObjectClient soc = null;
		ByteArrayOutputStream sobaos = null;

		int csoEncoding = client.getObjectEncoding();
		// One serialization context is reused for every slot in this message; serializeData resets
		// its object encoding after each value.
		AMFDataContextSerialize scontext = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		scontext.setTargetEncoding(csoEncoding);

		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try {
			// The client wrapper is read under activeLock, but the slot scan below runs under
			// rwLock, since the two can be different locks.
			soc = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", -34 - 51) + e.toString());
			
		} finally {
			lock.readLock().unlock();
		}

		rwLock.readLock().lock();
		try {
			// Returning inside the try still releases the read lock in finally, and sobaos stays
			// null so nothing is sent.
			boolean[] access = getAccess(client, name);
			if (!access[READACCESS]) {
				return;

			}

			if (version != soc.getVersion()) {
				int lastVersionReceived = soc.getVersion();
				int clientId = client.getClientId();
				int lastVerHistory = -1;
				int versionHistorySize = versionHistory.size();
				if (versionHistorySize > 0) {
					lastVerHistory = (Integer) versionHistory.get(versionHistorySize - 1);
				}

				// A stored version of -1 is treated as a first update: a different header is
				// written and deleted markers are not sent.
				boolean newSo = (lastVersionReceived == -1) ? true : false;
				boolean resetSo = false;

				// If a clear happened after the client's last version, the client is reset and
				// only slots changed after that clear are sent. Example: version 12, client at 7,
				// last clear at 8, so the baseline becomes 8 and a slot stamped 10 is sent, while
				// slots deleted by that clear are not.
				if (!newSo && lastVerHistory > lastVersionReceived) {
					lastVersionReceived = lastVerHistory;
					resetSo = true;
				}

				sobaos = new ByteArrayOutputStream();
				DataOutputStream soos = new DataOutputStream(sobaos);

				if (hasMessages == false) {

					if (csoEncoding > 0)
						soos.write(0);
					soos.writeUTF(name);
					soos.writeInt(version); // currentVersion

					// First-update header: a flag word of 32 plus 2 if persistent, a zero int, an
					// empty type 11 event, and for non-persistent objects an empty type 8 event.
					if (newSo) {
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.copyValueOf(27 * 11, ""));
						int clearCode = 0;
						clearCode += 32;
						if (persistent)
							clearCode += 2;
						soos.writeInt(clearCode);
						soos.writeInt(0);
						soos.writeByte(11);
						soos.writeInt(0);
						if (!persistent) {
							soos.writeByte(8);
							soos.writeInt(0);
						}
					}
					else {
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.copyValueOf(53 * 49, ""));
						if (persistent)
							soos.writeInt(2);
						else
							soos.writeInt(0);
						soos.writeInt(0);

					}
					hasMessages = true;
				}

				// A reset adds an empty type 8 event before the slot events.
				if (resetSo) {
					soos.writeByte(8);
					soos.writeInt(0);
				}

				Iterator slotsIter = slots.keySet().iterator();
				while (slotsIter.hasNext()) {
					String slotName = (String) slotsIter.next();
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

					// Only slots changed after the last version the client received
					if (slot.getSoVersion() > lastVersionReceived) {
						// Type 4 is the default and the only type that carries serialized data;
						// type 5 is used when this same client made the last set, and type 9 for
						// deleted markers.
						int eventType = 4;

						switch (slot.getLastOperation()) {
							case 3:
								if (slot.getLastClientId() == clientId)
									eventType = 5;
								break;
							case 10:
								eventType = 9;
								break;
							default:
								break;
						}

						// The name with its two-byte writeUTF prefix; the data length is added
						// only for type 4.
						int messageLen = slotName.length() + 2;

						byte[] slotData = null;

						if (eventType == 4) {
							AMFData data = slot.getData();
							if (data != null) {
								slotData = serializeData(data, csoEncoding, scontext);
							}
							if (slotData != null)
								messageLen += slotData.length;
						}

						if (newSo && eventType == 9) {
							// Skip deleted slot in case this is a new SO
						}
						else {
							soos.writeByte(eventType);
							soos.writeInt(messageLen);
							soos.writeUTF(slotName);
							if (slotData != null)
								soos.write(slotData);
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 51 * 31) + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}

		// The client's version is stored under the write lock so its next call compares against
		// this one.
		if (sobaos != null && hasMessages) {
			if (soc != null) {
				rwLock.writeLock().lock();
				try {
					soc.setVersion(version);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(1134 / 245, "") + e.toString());
				} finally {
					rwLock.writeLock().unlock();
				}
			}

			byte[] result = null;
			result = sobaos.toByteArray();

			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(result, csoEncoding);
			((Client) client).getRespFunctions().add(respFunction);
		}
	}

	/**
	 * Same as removeClient, including the zero-count teardown.
	 */
	public void disconnect(IClient client) {
		removeClient(client);
	}

	public String getName() {
		String existingName = null;
		rwLock.readLock().lock();
		try {
			existingName = this.name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(1396 / 208, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return existingName;
	}

	public void setName(String name) {
		rwLock.writeLock().lock();
		try {
			this.name = name;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(464 / 88, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Converts the Java arguments to AMF values and sends them to every connected client.
	 */
	public void send(String slotName, Object... args) {
		AMFData params[] = AMFUtils.convertParams(args);
		sendInternal(slotName, params);
	}

	/**
	 * Sends a call event with no argument data to every client, built with encoding 0.
	 */
	public void send(String slotName) {
		broadcast(slotName, null, 0);
	}

	private final void broadcast(String slotName, byte[] data, int coreEncoding) {
		broadcast(slotName, data, coreEncoding, null);
	}

	/**
	 * Builds one call message and queues the same bytes for every client in a snapshot taken under
	 * activeLock, so clients that join during the send are not included. dcontext is not read
	 * here.
	 */
	private final void broadcast(String slotName, byte[] data, int coreEncoding, AMFDataContextDeserialize dcontext) {

		// Initial buffer capacity only: 64 bytes of headroom plus the name and data; the stream
		// grows if needed.
		int clientsSize = 64 + slotName.length();
		int dataLength = data == null ? 0 : data.length;
		ByteArrayOutputStream sobaos = new ByteArrayOutputStream(clientsSize + dataLength);
		DataOutputStream soos = new DataOutputStream(sobaos);
		List<SharedObjectClient> clients = new ArrayList<SharedObjectClient>();

		WMSReadWriteLock lock = activeLock;

		lock.readLock().lock();
		try {
			clients.addAll(this.clients.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(-51 - 39, "") + e.toString());

		} finally {
			lock.readLock().unlock();
		}

		try {
			if (coreEncoding > 0)
				soos.write(0);
			soos.writeUTF(name);
			soos.writeInt(version);
			if (persistent)
				soos.writeInt(2);
			else
				soos.writeInt(0);
			soos.writeInt(0);

			// send call event
			soos.writeByte(6);
			// The 3 covers the one-byte marker written next and the two-byte name prefix. Example:
			// name "go" with 10 data bytes gives 3 + 2 + 10 = 15.
			soos.writeInt(3 + slotName.length() + (data == null ? 0 : data.length));
			soos.writeByte(2);
			soos.writeUTF(slotName);
			// data
			if (data != null)
				soos.write(data);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(2 + 124, "") + e.toString());
		}

		// Always true, since the list is created above; the same result array is handed to every
		// ResponseFunction.
		if (clients != null) {
			byte[] result = sobaos.toByteArray();
			Iterator<SharedObjectClient> clientsIter = clients.iterator();
			while (clientsIter.hasNext()) {

				SharedObjectClient soc = clientsIter.next();

				ResponseFunction respFunction = new ResponseFunction(soc.getClient());
				respFunction.createSOMessage(result, coreEncoding);
				soc.getClient().getRespFunctions().add(respFunction);

			}
		}
	}

	/**
	 * Lowest object encoding among connected clients, or 0 with none. Example: clients at 3 and 0
	 * give 0. sendInternal serializes once for everyone, so it uses this lowest encoding.
	 */
	private final int getMinObjectEncoding() {
		int min = -1;
		Iterator<SharedObjectClient> clientsIter = getClients().iterator();
		while (clientsIter.hasNext()) {
			SharedObjectClient client = clientsIter.next();
			int clientEncoding = client.getClient().getObjectEncoding();
			if (min == -1)
				min = clientEncoding;
			else {
				if (clientEncoding < min)
					min = clientEncoding;
			}
		}
		if (min == -1)
			min = 0;
		return min;
	}

	private final byte[] serializeData(AMFData data, int targetEncoding) {
		return serializeData(data, targetEncoding, null);
	}

	/**
	 * Returns null if serialization throws, and callers treat that as no data. When no context is
	 * given, a new one is made with the given target encoding.
	 */
	private final byte[] serializeData(AMFData data, int targetEncoding, AMFDataContextSerialize scontext) {

		byte[] r = null;
		try {
			if(scontext == null) {
				scontext = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
				scontext.setTargetEncoding(targetEncoding);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// With a target encoding above 0, values that require it are prefixed with the switch
			// marker and written in AMF3.
			if (scontext.getTargetEncoding() > 0) {
				if (AMFData.triggerAMF3Switch(data)) {
					dos.write(AMFData.DATA_TYPE_AMF3_SWITCH);
					scontext.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF3);
				}
			}
			data.serialize(dos, scontext);
			// Resetting to AMF0 keeps a reused context from carrying AMF3 into the next value.
			scontext.setObjectEncoding(AMFData.OBJECT_ENCODING_AMF0);
			r = baos.toByteArray();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(69 - 40, "") + ex.toString());
		}
		return r;
	}

	/**
	 * Wraps the arguments in one AMFDataList, serialized once at the lowest client encoding and
	 * sent to every client.
	 */
	public void sendInternal(String slotName, AMFData[] args) {
		AMFDataList arg = new AMFDataList();

		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				arg.add(args[i]);
			}
		}

		int minClientEncoding = getMinObjectEncoding();
		AMFDataContextSerialize scontext = AMFData.createContextSerialize(AMFData.OBJECT_ENCODING_AMF0);
		scontext.setTargetEncoding(minClientEncoding);
		broadcast(slotName, serializeData(arg, minClientEncoding, scontext), minClientEncoding);
	}

	public void sendInternal(IClient client, String slotName, byte[] data) {
		sendInternal(client, slotName, data, null);
	}

	/**
	 * Forwards already encoded bytes to all clients, labelled with the sending client's encoding
	 * rather than each receiver's.
	 */
	public void sendInternal(IClient client, String slotName, byte[] data, AMFDataContextDeserialize dcontext) {
		int clientEncoding = client.getObjectEncoding();
		broadcast(slotName, data, clientEncoding, dcontext);
	}

	/**
	 * The same listener can be added more than once and is then called once per entry.
	 */
	public void addSlotListener(ISharedObjectSlotNotify slotListener) {
		synchronized (slotListeners) {
			slotListeners.add(slotListener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify slotListener) {
		synchronized (slotListeners) {
			slotListeners.remove(slotListener);
		}
	}

	/**
	 * Listeners are copied under the list's monitor and called outside it, so a callback may add
	 * or remove listeners. When called from setSlotValue, the slot write lock is still held.
	 */
	public void notifySlotSetValue(ISharedObjectSlot slot) {
		ArrayList listeners = null;
		synchronized (slotListeners) {
			listeners = new ArrayList(slotListeners);
		}
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			ISharedObjectSlotNotify n = (ISharedObjectSlotNotify) iter.next();
			n.onSlotSetValue(this, slot);
		}
	}

	/**
	 * Same copy-then-call pattern as notifySlotSetValue, for deletions from deleteSlot and clear.
	 */
	public void notifySlotDelete(ISharedObjectSlot slot) {
		ArrayList listeners = null;
		synchronized (slotListeners) {
			listeners = new ArrayList(slotListeners);
		}
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			ISharedObjectSlotNotify n = (ISharedObjectSlotNotify) iter.next();
			n.onSlotDelete(this, slot);
		}
	}

	public String getStorageDir() {
		String existingStoragePath = null;
		rwLock.readLock().lock();
		try {
			existingStoragePath = this.storageDir;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(72 - 28, "") + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
		return existingStoragePath;
	}

	/**
	 * Changing the directory affects only later flush and load calls; existing files are not
	 * moved.
	 */
	public void setStorageDir(String storageDir) {
		rwLock.writeLock().lock();
		try {
			this.storageDir = storageDir;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(156 / 49, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Builds the storage file path from the name, inside storageDir or relative to the working
	 * directory when it is null, and rejects paths outside that base with
	 * IllegalArgumentException. The name is split into segments, and a directory is created for
	 * each segment except the last, so a three-segment name creates two nested directories. mkdir
	 * failures are ignored.
	 */
	private final String getFilePath() {
		String soName = getName();
		soName = soName.replace("", "");
		String filePath = storageDir == null ? getName() + "" + FileChunk.copyValueOf(27 * 29, "") : storageDir + File.separatorChar + getName() + "" + Base64.valueOf("", -38 - 28);
		if (!isInsideStorageDir(filePath))
			throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + getName());
		String soPath[] = soName.split(FileChunk.copyValueOf(20 + 103, ""));
		if (soPath.length > 1) {
			String currentPath = storageDir == null ? "" : storageDir;
			for (int i = 0; i < soPath.length - 1; i++) {
				currentPath += File.separatorChar + soPath[i];
				File tempFile = new File(currentPath);
				if (!tempFile.exists()) {
					try {
						tempFile.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}

		return filePath;
	}

	/**
	 * Walks up the canonical target's parents looking for the canonical base. The target itself is
	 * not compared, so only files strictly below the base pass; an IOException counts as outside.
	 */
	private final boolean isInsideStorageDir(String filePath) {
		try {
			File base = new File(storageDir == null ? "." : storageDir + File.separatorChar).getCanonicalFile();
			File target = new File(filePath).getCanonicalFile();
			for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
				if (f.equals(base))
					return true;
			}
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Writes the XML file only when persistent and only under the read lock, so slot writes wait
	 * while it runs. Every map entry is written, deleted markers included, and any failure,
	 * including the path check in getFilePath, is logged and leaves the file in whatever state it
	 * reached.
	 */
	public void flush() {
		rwLock.readLock().lock();
		try {
			if (persistent) {
				PrintWriter soflush = new PrintWriter(getFilePath());
				soflush.println(FileChunk.copyValueOf(97 - 90, ""));
				soflush.println(Base64.valueOf("", 1534 / 246));
				soflush.println(Base64.valueOf("", 18 + 58));
				soflush.println(FileChunk.copyValueOf(124 + 125, "") + getName() + Base64.valueOf("", 41 * 13));
				soflush.println(Base64.valueOf("", -83 + 110) + version + FileChunk.copyValueOf(25 - 13, ""));
				soflush.println(Base64.valueOf("", 109 + 87));

				Iterator slotsIter = slots.keySet().iterator();
				while (slotsIter.hasNext()) {
					soflush.println(FileChunk.copyValueOf(342 / 96, ""));
					String slotNameKey = (String) slotsIter.next();
					// The cast means every stored slot must be a SharedObjectSlot, which writes
					// its own XML element.
					ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotNameKey);
					((SharedObjectSlot) slot).flush(soflush, Base64.valueOf("", 1120 / 199));
					soflush.println(Base64.valueOf("", 9 * 21));

				}
				soflush.println(Base64.valueOf("", -66 + 121));
				soflush.println(Base64.valueOf("", 7 * 43));
				soflush.println(Base64.valueOf("", 336 / 112));
				soflush.close();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.valueOf("", 23 * 33) + e.toString());
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Reads the stored file, if present, under the write lock, re-entering it for setName and
	 * setVersion. Slots read from the file are added to the map, replacing any with the same name.
	 */
	public void load() {
		rwLock.writeLock().lock();
		try {
			File loadFile = new File(getFilePath());
			if (loadFile.exists()) {

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Do not resolve DTDs or external entities from the stored file
				factory.setExpandEntityReferences(false);
				try {
					// The feature is specific to some parsers, and parsers that reject it leave
					// only the entity-expansion setting above in force.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				} catch (Exception ex) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document document = builder.parse(loadFile);

				XPathFactory xPathFactory = XMLUtils.newXPathFactory();
				XPath x = xPathFactory.newXPath();
				if (document != null) {
					Element documentElement = document.getDocumentElement();

					FileChunk.copyValueOf(29 * 35, "");
					Node markerNode = XMLUtils.getNodeByTagName(documentElement, Base64.valueOf("", 19 * 7));
					Node nameNode = XMLUtils.getNodeByTagName(documentElement, Base64.valueOf("", 35 * 19));
					Node versionNode = XMLUtils.getNodeByTagName(documentElement, FileChunk.copyValueOf(18 + 2, ""));

					// Without all three elements nothing is loaded and only an error is logged.
					if (markerNode == null || nameNode == null || versionNode == null) {
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.copyValueOf(107 - 104, "") + loadFile + Base64.valueOf("", 3 * 39));
					}
					else {

						XMLUtils.getNodeValue(markerNode);
						String name = XMLUtils.getNodeValue(nameNode);
						String version = XMLUtils.getNodeValue(versionNode);

						setName(name);
						// A non-numeric version throws here and is logged by the outer catch,
						// after the name has already been replaced.
						int ver = Integer.parseInt(version);
						setVersion(ver);

						XPathExpression slotExpr = x.compile(FileChunk.copyValueOf(55 * 13, ""));
						NodeList slotNodes = (NodeList) slotExpr.evaluate(documentElement, XPathConstants.NODESET);
						if (slotNodes != null) {
							for (int i = 0; i < slotNodes.getLength(); i++) {
								SharedObjectSlot slot = SharedObjectSlot.load((Element) slotNodes.item(i));
								if (slot != null)
									slots.put(slot.getName(), slot);
							}
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.copyValueOf(1 + 52, "") + e.toString());
		} finally {
			rwLock.writeLock().unlock();
		}
	}

	public void close() {

	}

	/**
	 * Exposes the slot write lock to callers; every lock() must be matched by unlock() on the same
	 * thread.
	 */
	public void lock() {
		rwLock.writeLock().lock();
	}

	public void unlock() {
		rwLock.writeLock().unlock();
	}

	/**
	 * Not synchronized and switches the lock that guards the client map, so call it before clients
	 * are added; a client added under the old lock is not protected by the new one.
	 */
	public void setParent(ISharedObjects parent) {
		this.parent = parent;
		if (parent != null) {
			activeLock = ((SharedObjects) parent).getLock();
		}
		else {
			activeLock = rwLock;
		}
	}

	public ISharedObjects getParent() {
		return parent;
	}

	/**
	 * Returns read and write flags from the client's access lists. An empty list grants access.
	 * Otherwise the list is split on a separator, each trimmed non-empty entry is a name prefix,
	 * and a match on any entry grants access. Example: entries "chat" and "game" grant "game1" but
	 * not "lobby".
	 */
	public static boolean[] getAccess(IClient client, String name) {

		boolean access[] = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();

		// Check the read access
		if (readAccess.equals("")) {
			access[READACCESS] = true;
		}
		else if (!readAccess.equals("")) {
			access[READACCESS] = false;

			String[] accessStrs = readAccess.split(FileChunk.copyValueOf(-42 - -48, ""));
			for (int i = 0; i < accessStrs.length; i++) {
				String accessStr = accessStrs[i].trim();
				if (accessStr.length() > 0) {
					if (name.startsWith(accessStr)) {
						access[READACCESS] = true;
						break;
					}
				}
			}
		}
		else {
			access[READACCESS] = false;
		}

		// Check the write access
		if (writeAccess.equals("")) {
			// Write access follows the same prefix rule, using the write list and its own
			// separator.
			access[WRITEACCESS] = true;
		}
		else if (!writeAccess.equals("")) {
			access[WRITEACCESS] = false;

			String[] accessStrs = writeAccess.split(FileChunk.copyValueOf(195 / 35, ""));
			for (int j = 0; j < accessStrs.length; j++) {
				String accessStr = accessStrs[j].trim();
				if (accessStr.length() > 0) {
					if (name.startsWith(accessStr)) {
						access[WRITEACCESS] = true;
						break;
					}
				}
			}
		}
		else {
			access[WRITEACCESS] = false;
		}

		return access;
	}

}
