/*
 * Keeps the same connection statistics as a plain counter, for one license type, and adds a
 * license check and listeners. A new connection is approved by validateNewConnection, which uses
 * the optional validator, then goes through acceptConnection or rejectConnection. These ask the
 * LicenseHolder to grab the connection and count it only if the holder agrees; disconnect asks the
 * holder to release it. Each counting path first checks the caller's key against an expected key
 * built once, XOR-masks the caller's key array in place, updates counters under the object's
 * monitor, and then notifies a snapshot of the listeners outside that lock.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once in the constructor and only returned by getLicenseType.
	 */
	private int licenseType = 0;
	
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountByReason[] = null;
	private long current = 0;

	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date lastConnectRejectedByReasonTime[] = null;
	private long lastConnectRejectedByReasonStamp[] = null;
	/**
	 * While null, validateNewConnection approves every connection.
	 */
	private ILicenseValidator licenseValidator = null;
	/**
	 * Guarded by the list's own monitor, not by this object's; the notify methods iterate over
	 * copies of it.
	 */
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Expected key, null until the first verifyKeyBytes call builds it.
	 */
	private byte keyBytes[] = null;
	/**
	 * Write lock guards building keyBytes, and read lock guards comparing against it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		// Reasons index these two-element arrays, so only 0 and 1 are valid.
		this.rejectCountByReason = new long[2];
		this.lastConnectRejectedByReasonTime = new Date[2];
		this.lastConnectRejectedByReasonStamp = new long[2];
		this.licenseType = licenseType;
		resetArrays();
	}
	
	private final void resetArrays()
	{
		for(int i=0;i<rejectCountByReason.length;i++)
		{
			rejectCountByReason[i] = 0;
			lastConnectRejectedByReasonTime[i] = null;
			lastConnectRejectedByReasonStamp[i] = 0;
		}
	}

	@NoMBean
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(LicenseHolder lh, byte keyBytes[])
	{
		if(licenseValidator == null)
			return(true);
		return(licenseValidator.validateLicense(this, lh, keyBytes));
	}
	
	@NoMBean
	public void acceptConnection(LicenseHolder lh, byte key[])
	{		
		// When the holder refuses, nothing is counted or notified, but the key array is still
		// masked, so the caller's key changes in both branches.
		if(lh.grabConnection(true))
		{
			incrementAccept(lh, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			// Byte i of the key is XORed with mask byte (i + 8) mod the mask length; with a 4-byte
			// mask, key byte 0 uses mask byte 0 and key byte 1 uses mask byte 1.
			byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 36 - -10))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= maskBytes[(i + 8) % maskBytes.length ];
		}
	}
	
	// Derives the expected key once, then terminates the process if the given key does not match it
	private final void verifyKeyBytes(byte[] key)
	{
		// The null check outside the lock avoids taking the write lock on every call, and the
		// check repeated inside it means only the first thread builds the key.
		if (keyBytes == null)
		{
			lock.writeLock().lock();
			try
			{
				if (keyBytes == null)
				{
					// Masks a copy, so ModuleConnect.lc itself keeps its bytes; this mask uses
					// offset 11, not the 8 applied to callers' keys.
					keyBytes = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
					byte[] maskBytes = ((java.math.BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 740/141))).toByteArray();
					for(int i=0;i<keyBytes.length;i++)
						keyBytes[i] ^= maskBytes[(i + 11) % maskBytes.length ];
				}
			}
			catch (Exception e)
			{
				
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		lock.readLock().lock();
		try
		{
			// Any differing byte logs both values and ends the JVM with status 1.
			for(int i=0;i<ModuleConnect.lc.length;i++)
				if(key[i]!=keyBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 58 + 59)+key[i]+ "" +keyBytes[i]);
					System.exit(1);
				}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			lock.readLock().unlock();
		}
	}
	
	@NoMBean
	public void incrementAccept(LicenseHolder lh, Date date, long stamp, byte key[])
	{
		// Verification must come before the masking below, because masking rewrites the same array
		// that is compared.
		verifyKeyBytes(key);
		byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 988/190))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= maskBytes[(i + 8) % maskBytes.length ];
		// Counters are updated before listeners run, so a listener that reads the getters sees
		// this accept.
		recordAccept(lh, date, stamp);
		this.notifyAccept(lh, date, stamp);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder lh, Date date, long stamp)
	{
		synchronized(this)
		{
			this.lastConnectAcceptedTime = date;
			this.lastConnectAcceptedStamp = stamp;
			this.total += 1;
			this.totalAccepted += 1;
			this.current += 1;
		}
	}

	@NoMBean
	public void rejectConnection(LicenseHolder lh, int reason, byte key[])
	{		
		// Passing false tells the holder that this grab is a rejection; the reject is counted only
		// if the holder agrees.
		if(lh.grabConnection(false))
		{
			incrementReject(lh, reason, new Date(), System.currentTimeMillis(), key);
		}
		else
		{
			byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 3 + 51))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= maskBytes[(i + 8) % maskBytes.length ];
		}
	}
	
	@NoMBean
	public void incrementReject(LicenseHolder lh, int reason, Date date, long stamp, byte key[])
	{
		verifyKeyBytes(key);
		byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", -40 - 47))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= maskBytes[(i + 8) % maskBytes.length ];
		// Counts are updated before listeners run, the same order as on the accept path.
		recordReject(lh, reason, date, stamp);
		this.notifyReject(lh, reason, date, stamp);
	}

	@NoMBean
	private final void recordReject(LicenseHolder lh, int reason, Date date, long stamp)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = date;
			this.lastConnectRejectedStamp = stamp;
			lastConnectRejectedByReasonTime[reason] = date;
			lastConnectRejectedByReasonStamp[reason] = stamp;
			rejectCountByReason[reason] += 1;
			this.total += 1;
			this.totalRejected += 1;
		}
	}
	
	@NoMBean
	public void disconnect(LicenseHolder lh, byte key[])
	{
		verifyKeyBytes(key);
		byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", -37 - -26))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= maskBytes[(i + 8) % maskBytes.length ];

		// The first flag says whether the holder released anything and gates all recording; the
		// second is passed on as wasAccepted.
		boolean[] disconnectResponse = lh.releaseConnection();
		if (disconnectResponse[0])
		{
			Date date = new Date();
			long stamp = System.currentTimeMillis();
			recordDisconnect(lh, disconnectResponse[1], date, stamp);
			this.notifyDisconnect(lh, disconnectResponse[1], date, stamp);
		}
	}

	/**
	 * Unlike disconnect, this skips the holder and trusts the caller's wasAccepted, date and
	 * stamp.
	 */
	@NoMBean
	public void decrement(LicenseHolder lh, boolean wasAccepted, Date date, long stamp, byte key[])
	{
		verifyKeyBytes(key);
		byte[] maskBytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-46 - -41, ""))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] ^= maskBytes[(i + 8) % maskBytes.length ];
		recordDisconnect(lh, wasAccepted, date, stamp);
		this.notifyDisconnect(lh, wasAccepted, date, stamp);
	}
	
	@NoMBean
	private final void recordDisconnect(LicenseHolder lh, boolean wasAccepted, Date date, long stamp)
	{
		synchronized(this)
		{
			this.lastDisconnectTime = date;
			this.lastDisconnectStamp = stamp;
			// Only connections counted as accepted were added to current, so only they lower it.
			if (wasAccepted)
				this.current -= 1;
		}
	}
	
    public synchronized long getCurrent()
    {
        return current;
    }

    public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}

    public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

    public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

    public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

    public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

    public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

    public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

    public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}
    
    public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamp[reason]);
	}

    public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamp[reason];
	}

    public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTime[reason];
	}

    public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastConnectRejectedByReasonTime[reason]);
	}
    
    public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

    public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

    public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

    public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

    public synchronized long getTotal()
    {
        return total;
    }

    public synchronized long getTotalAccepted()
    {
        return totalAccepted;
    }

    public synchronized long getTotalRejected()
    {
        return totalRejected;
    }
 
	/**
	 * A null date gives a fixed string; otherwise the date is formatted in the system default time
	 * zone and locale.
	 */
	private final String formatDate(Date date)
	{
		if (date == null)
			return (Base64.valueOf("", 851/181));
			
		return(FastDateFormat.getInstance(FileChunk.copyValueOf(3 * 41, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date));
	}
	
	/**
	 * Returns the elapsed time since the stamp, or a fixed string when the stamp is 0 (no event
	 * yet).
	 */
	private final String formatStamp(long stamp)
	{
		if (stamp == 0)
			return (FileChunk.copyValueOf(55*9, ""));
		
		long t = System.currentTimeMillis() - stamp;
		
		return(StringUtils.stampToString(t));
	}
	
	public int getLicenseType()
	{
		return licenseType;
	}

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseNotify)
	{
		// Adds and removes lock the list itself, so they never wait for the counters' monitor.
		List<ILicenseNotify> tmpNotifyList = licenseListeners;
		synchronized(tmpNotifyList)
		{
			tmpNotifyList.add(licenseNotify);	
		}
	}
	
	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseNotify)
	{
		List<ILicenseNotify> tmpNotifyList = licenseListeners;
		synchronized(tmpNotifyList)
		{
			tmpNotifyList.remove(licenseNotify);	
		}
	}
	
	private final void notifyAccept(LicenseHolder lh, Date date, long stamp)
	{
		List<ILicenseNotify> tmpNotifyList = licenseListeners;
		ArrayList<ILicenseNotify> alNotifyList = null;
		synchronized(tmpNotifyList)
		{
			// The copy is taken under the list lock and then walked without it, so a listener may
			// add or remove listeners during a callback without a ConcurrentModificationException.
			alNotifyList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : alNotifyList)
		{
			licenseNotify.onAcceptLicense(this, lh, date, stamp);
		}
	}
	
	private final void notifyReject(LicenseHolder lh, int reason, Date date, long stamp)
	{
		List<ILicenseNotify> tmpNotifyList = licenseListeners;
		ArrayList<ILicenseNotify> alNotifyList = null;
		synchronized(tmpNotifyList)
		{
			// Same snapshot as notifyAccept; a listener removed after the copy still gets this
			// callback.
			alNotifyList = new ArrayList<ILicenseNotify>(licenseListeners);
		}

		for(ILicenseNotify licenseNotify : alNotifyList)
		{
			licenseNotify.onRejectLicense(this, lh, reason, date, stamp);
		}
	}

	private final void notifyDisconnect(LicenseHolder lh, boolean wasAccepted, Date date, long stamp)
	{
		List<ILicenseNotify> tmpNotifyList = licenseListeners;
		ArrayList<ILicenseNotify> alNotifyList = null;
		synchronized(tmpNotifyList)
		{
			// Same snapshot as notifyAccept; callbacks run while holding neither lock.
			alNotifyList = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify licenseNotify : alNotifyList)
		{
			licenseNotify.onDisconnect(this, lh, wasAccepted, date, stamp);
		}
	}

}
