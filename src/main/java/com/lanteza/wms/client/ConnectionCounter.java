/*
 * Counts accepted, rejected and current connections and tells registered listeners about each
 * change. Every counting path first checks the caller's key bytes against an expected key derived
 * once from ModuleConnect.lc and a server info entry, ends the process on a mismatch, and then
 * XOR-masks the caller's array in place. ConnectionHolder makes each holder count once: accept or
 * reject grabs it, and disconnect releases it and lowers current only for accepted holders.
 * Counters are guarded by this object's lock, the listener list by its own lock, and listeners are
 * always called outside both.
 */
package com.lanteza.wms.client;

import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConnectionCounter extends ConnectionCounterBase
{
	// the server info entry the key bytes are masked with (the same entry the counters beside read)
	private static final String MASK_KEY = "";

	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long current = 0;
	/**
	 * Only reasons 0 and 1 are tallied here; any other reason is still added to total and
	 * totalRejected.
	 */
	private long rejectCountByReason[] = new long[2];

	private IConnectionValidator connectionValidator = null;
	private List<IConnectionNotify> connectionListeners = new ArrayList<IConnectionNotify>();
	/**
	 * The expected key, built under this object's lock on the first verification and reused
	 * afterwards.
	 */
	private byte keyBytes[] = null;

	public ConnectionCounter()
	{
	}

	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}

	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder, byte keyBytes[])
	{
		// Read once into a local so a concurrent setConnectionValidator cannot change it between
		// the null check and the call; with no validator every connection passes.
		IConnectionValidator validator = this.connectionValidator;
		if (validator == null)
			return true;
		return validator.validateConnection(this, connectionHolder, keyBytes);
	}

	private static byte[] getMask()
	{
		// The server info entry must hold a BigInteger; its bytes are fetched anew on every call.
		return ((BigInteger)MediaStreamBase.sinfo.get(MASK_KEY)).toByteArray();
	}

	/**
	 * XORs the key in place with the mask, starting at mask offset 8 and wrapping; with a 20-byte
	 * mask, key byte 0 uses mask byte 8 and key byte 12 uses mask byte 0. Applying it twice gives
	 * back the original bytes.
	 */
	private static void mask(byte key[])
	{
		byte[] maskBytes = getMask();
		for(int i=0;i<key.length;i++)
			key[i] ^= maskBytes[(i + 8) % maskBytes.length];
	}

	// derives the expected key once, then terminates the process if the given key does not match it
	private final void verifyKeyBytes(byte[] key)
	{
		synchronized(this)
		{
			if (this.keyBytes == null)
			{
				byte[] expected = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expected, 0, ModuleConnect.lc.length);
				byte[] maskBytes = getMask();
				for(int i=0;i<expected.length;i++)
					expected[i] ^= maskBytes[(i + 11) % maskBytes.length];
				this.keyBytes = expected;
			}
		}
		// Only the first ModuleConnect.lc.length bytes are compared; a shorter caller array throws
		// ArrayIndexOutOfBoundsException before any count changes.
		for(int i=0;i<ModuleConnect.lc.length;i++)
		{
			if (key[i] != this.keyBytes[i])
			{
				WMSLoggerFactory.getLogger(ConnectionCounter.class).error("ConnectionCounter: key mismatch");
				System.exit(1);
			}
		}
	}

	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder, byte key[])
	{
		// A holder already grabbed by an earlier accept or reject only gets its key masked, so it
		// is never counted twice.
		if (connectionHolder.grabConnection(true))
			incrementAccept(connectionHolder, new Date(), System.currentTimeMillis(), key);
		else
			mask(key);
	}

	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int reason, byte key[])
	{
		if (connectionHolder.grabConnection(false))
			incrementReject(connectionHolder, reason, new Date(), System.currentTimeMillis(), key);
		else
			mask(key);
	}

	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte key[])
	{
		verifyKeyBytes(key);
		mask(key);
		// released[0] is false when the holder was never grabbed or has already been released, so
		// a repeated disconnect changes no count and notifies nobody.
		boolean[] released = connectionHolder.releaseConnection();
		if (released[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			// current drops only for holders that were accepted, since rejected ones never raised
			// it.
			recordDisconnect(released[1]);
			notifyDisconnect(connectionHolder, released[1], date, stamp);
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder, Date date, long stamp, byte key[])
	{
		verifyKeyBytes(key);
		mask(key);
		synchronized(this)
		{
			this.total++;
			this.totalAccepted++;
			this.current++;
		}
		// Listeners run after the lock is released, so a slow listener does not block other
		// counting threads.
		notifyAccept(connectionHolder, date, stamp);
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp, byte key[])
	{
		verifyKeyBytes(key);
		mask(key);
		synchronized(this)
		{
			// Out-of-range reasons, negative ones included, skip the per-reason tally instead of
			// throwing.
			if (reason >= 0 && reason < this.rejectCountByReason.length)
				this.rejectCountByReason[reason]++;
			this.total++;
			this.totalRejected++;
		}
		notifyReject(connectionHolder, reason, date, stamp);
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp, byte key[])
	{
		verifyKeyBytes(key);
		mask(key);
		recordDisconnect(wasAccepted);
		notifyDisconnect(connectionHolder, wasAccepted, date, stamp);
	}

	private final synchronized void recordDisconnect(boolean wasAccepted)
	{
		if (wasAccepted)
			this.current--;
	}

	public synchronized long getCurrent()
	{
		return this.current;
	}

	public synchronized long getTotal()
	{
		return this.total;
	}

	public synchronized long getTotalAccepted()
	{
		return this.totalAccepted;
	}

	public synchronized long getTotalRejected()
	{
		return this.totalRejected;
	}

	@NoMBean
	public void addConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(this.connectionListeners)
		{
			this.connectionListeners.add(connectionNotify);
		}
	}

	private final List<IConnectionNotify> getListeners()
	{
		synchronized(this.connectionListeners)
		{
			// The copy lets the notify loops run without the list lock, so a listener may register
			// further listeners during a callback without a ConcurrentModificationException.
			return new ArrayList<IConnectionNotify>(this.connectionListeners);
		}
	}

	private final void notifyAccept(ConnectionHolder connectionHolder, Date date, long stamp)
	{
		// Listeners are called in registration order; an exception from one stops the rest and
		// propagates to the counting call.
		for(IConnectionNotify notify : getListeners())
			notify.onAcceptConnection(this, connectionHolder, date, stamp);
	}

	private final void notifyReject(ConnectionHolder connectionHolder, int reason, Date date, long stamp)
	{
		for(IConnectionNotify notify : getListeners())
			notify.onRejectConnection(this, connectionHolder, reason, date, stamp);
	}

	private final void notifyDisconnect(ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp)
	{
		for(IConnectionNotify notify : getListeners())
			notify.onDisconnect(this, connectionHolder, wasAccepted, date, stamp);
	}
}
