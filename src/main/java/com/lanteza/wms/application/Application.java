/*
 * Keeps the named instances of one application under a virtual host: getAppInstance creates and
 * wires an instance on first request, while shutdown, shutdownAppInstance, removeAppInstance and
 * the idle check in doWatchdog stop them, and every read or change of the instance map happens
 * under the vhost's application read/write lock. Connection and license events raised by each
 * instance flow through the inner notifier classes into this object's aggregate counters, and each
 * update is checked against a byte array built when the notifier is made. IO figures are pulled
 * from every instance into one total and six indexed totals, and addIOPerformance passes on the
 * change since its previous call.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
	// fields and properties
	private String name = "";
	/**
	 * Keyed by the name after ApplicationInstance.fixName; guarded by the vhost application lock
	 * rather than by its own monitor.
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();

	
	/**
	 * Guarded by synchronizing on the list itself.
	 */
	private List<IApplicationInstanceNotify> instanceListeners = new ArrayList<IApplicationInstanceNotify>();
	/**
	 * Running total that every instance adds into on each updateIOPerformance call and once more
	 * when it is stopped.
	 */
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Six indexed totals, all filled in the constructor; an index outside 0..5 makes any method
	 * that uses it throw.
	 */
	private IOPerformanceCounter[] ioPerformances = new IOPerformanceCounter[6];
	/**
	 * Snapshot of ioPerformance taken at the previous addIOPerformance call; null until the first
	 * call.
	 */
	private IOPerformanceCounter lastIoPerformance = null;
	private IOPerformanceCounter[] lastIoPerformances = new IOPerformanceCounter[6];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type index 0..8, all sharing licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() in ConnectionNotifier.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	/**
	 * Read by getDateStarted, getTimeRunning, getTimeRunningSeconds and updateLoggingDuration.
	 */
	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		// ioPerformances and connectionCounters both have length 6, so this one loop fills both.
		for (int i = 0; i < ioPerformances.length; i++)
		{
			ioPerformances[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			// The index given here is what LicenseNotifier later reads back through getLicenseType
			// to pick the matching aggregate counter.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

	}
	
	public void shutdown(boolean immediate)
	{
		List<String> keys = new ArrayList<String>();
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		
		// getAppInstance and stopInstance lock this same write lock again from inside this
		// section.
		lock.writeLock().lock();
		try
		{
			Set<String> keyset = appInstances.keySet();
			
			// get a local copy of all the keys
			for (String key : keyset)
			{
				// Keys are copied first because stopInstance removes entries from appInstances,
				// which would break iteration over the live key set.
				keys.add((new String(key)));
			}
			
			for (String key : keys)
			{

				// Each key was taken from the map while the write lock is held, so this lookup
				// finds the stored instance.
				IApplicationInstance appInstance = getAppInstance(key);

				// Clearing before and after each instance keeps one instance's logging context
				// from carrying over to the next.
				VHostUtils.clearLoggingContext();

				// shutdown the app instance
				if (appInstance != null)
				{
					stopInstance(appInstance, immediate);
				}
				
				VHostUtils.clearLoggingContext();
			}
			
			keys.clear();
		}
		catch (Exception ex)
		{
			// An exception from any instance ends the loop, so the keys after it are not stopped.
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 3 * 31) + ex.toString()); 
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
	}

	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			// Normalized so the lookup matches how getAppInstance stored the key; an unknown name
			// is a no-op.
			name = ApplicationInstance.fixName(name);
			
			ApplicationInstance appInstance = (ApplicationInstance) appInstances.get(name);
			
			// shutdown the app instance
			if (appInstance != null)
			{
				appInstance.disconnectAllClients();
				// Clients are disconnected before the non-immediate stop.
				stopInstance(appInstance, false);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 158 / 33) + ex.toString()); 
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public int getInstanceCount()
	{
		int count = 0;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// Returns 0 if reading the size throws.
			count = appInstances.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(44 - 55, "") + ex.toString()); 
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	public List<String> getAppInstanceNames()
	{
		List<String> list = new ArrayList<String>();
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			// A copy, so later changes to the map do not show in the returned list.
			list.addAll(appInstances.keySet());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 479 / 96) + ex.toString()); 
		}
		finally
		{
			lock.readLock().unlock();
		}
		return list;
	}
	
	public void removeAppInstance(IApplicationInstance appInstance)
	{
		// Uses the instance's own name as the key, and unlike shutdownAppInstance does not
		// disconnect clients first.
		stopInstance(appInstance, false);
	}
	
	private final void stopInstance(IApplicationInstance appInstance, boolean immediate)
	{
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			String appInstanceName = appInstance.getName();
			((ApplicationInstance)appInstance).addIOPerformance(ioPerformance);
			
			WMSLoggerFactory.getLoggerObj(appInstance).info(getName() + "" + appInstanceName, null, Base64.valueOf("", -34 - 6), "", 200, appInstanceName);
			
			// Order: shut down, tell destroy listeners, then drop from the map; if any step
			// throws, the later steps are skipped and the instance stays in the map.
			appInstance.shutdown(immediate, true);
			notifyApplicationInstanceDestroy(appInstance);
			appInstances.remove(appInstanceName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(33 * 41, "") + ex.toString()); 
			ex.printStackTrace();
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Works in two phases: copy the keys under the read lock, then take the write lock once per
	 * key so other threads can reach the map between instances.
	 */
	public void doWatchdog()
	{
		List<String> keys = new ArrayList<String>();
		
		long timeNow = System.currentTimeMillis();
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try
		{
			Set<String> keyset = appInstances.keySet();
			keys.addAll(keyset);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 244 / 76) + ex.toString()); 
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		
		for (String key : keys)
		{
			boolean stopped = false;

			
			IApplicationInstance appInstance = null;

			VHostUtils.clearLoggingContext();
			
			lock.writeLock().lock();
			try
			{
				// A plain get, unlike getAppInstance, so an instance removed since the key copy is
				// skipped instead of recreated.
				appInstance = appInstances.get(key);

				if (appInstance != null)
				{
					WMSReadWriteLock appInstanceClientLock = appInstance.getClientsLockObj();
					
					int currentCount = 0;
					int lastCount = 0;

					long instanceUsed = 0;
					long instanceTimeNow = 0;
					long instanceTimeout = 0;
					long instanceTimeSinceUsed = 0;
					
					long encoderTimeout = 0;
					long http2timeout = 0;
					long lastUseTimestamp = 0;

					// Holding the instance's client write lock keeps the counts read below
					// consistent with each other.
					appInstanceClientLock.writeLock().lock();
					try
					{
						currentCount = appInstance.getClientCount();
						lastCount = appInstance.getClientCountTotal();

						instanceUsed = ((ApplicationInstance)appInstance).getClientRemoveTime();
						instanceTimeNow = timeNow;
						instanceTimeSinceUsed = instanceTimeNow - instanceUsed;
						instanceTimeout = appInstance.getApplicationTimeout();
						
						// encoderTimeout, http2timeout, lastUseTimestamp and http3timeout hold
						// counts here, not times; each must be 0 for the instance to count as
						// idle.
						encoderTimeout = appInstance.getMediaCasterStreams().getMediaCasterCount();
						http2timeout = appInstance.getRTPSessionCount();
						lastUseTimestamp = appInstance.getHTTPStreamerSessionCount();
						long http3timeout = appInstance.getPublisherCount();
						long cupertinoTimeout = appInstance.getLastTouchTime();
						long cupertinoTimeout2 = appInstance.getApplicationInstanceTouchTimeout();
						
						
						// Stops only an instance with no clients, media casters, RTP sessions,
						// HTTP streamer sessions or publishers, that has had at least one client,
						// has a positive timeout and a known remove time older than that timeout,
						// and whose touch time is negative or older than its touch timeout; e.g.
						// timeout 60000, last client removed at 1000, now 70000 gives 69000 >
						// 60000.
						if (currentCount == 0 && encoderTimeout == 0 && http2timeout == 0 && lastUseTimestamp == 0 && http3timeout == 0 && lastCount > 0 && instanceTimeout > 0 && instanceUsed > 0 && instanceTimeSinceUsed > instanceTimeout && (cupertinoTimeout < 0 || timeNow - cupertinoTimeout > cupertinoTimeout2))
						{
							// stopInstance takes the application write lock again while this
							// method already holds it.
							stopInstance(appInstance, false);
							stopped = true;
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 953 / 176) + ex.toString());
					}
					finally
					{
						appInstanceClientLock.writeLock().unlock();
					}
				}

			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 39 + 45) + ex.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
			// The instance's own watchdog runs after the application lock is released, and only if
			// it was not just stopped.
			if (appInstance != null && !stopped)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}

			
			VHostUtils.clearLoggingContext();
		}
	}

	public String getApplicationPath()
	{
		// Joins the vhost home path, a fixed string and the application name.
		String result = vhost.getHomePath() + Base64.valueOf("", -34 + 70) + name;
		try
		{
			File f = new File(result);
			// mkdir creates only the last directory, so a missing parent leaves the path
			// uncreated; the path is returned either way.
			if (!f.exists())
				f.mkdir();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(-6 - 35, "") + ex.toString());
		}
		
		return result;
	}

	public String getConfigPath()
	{
		// Uses the application's own config file when it exists, otherwise falls back to a path
		// under the vhost home; nothing is created.
		String configPath = vhost.getHomePath() + FileChunk.copyValueOf(5 * 37, "") + name + FileChunk.copyValueOf(116 / 32, "");
		File f = new File(configPath);
		if (!f.exists())
			configPath = vhost.getHomePath() + FileChunk.copyValueOf(17 * 31, "");
		return configPath;
	}
	
	public boolean isAppInstanceLoaded(String name)
	{
		boolean result = false;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try{
			// Tests the name as given, without ApplicationInstance.fixName, so callers should pass
			// the fixed form used as the map key.
			result = appInstances.containsKey(name);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(-54 - -45, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return result;
	}
	
	public IApplicationInstance getAppInstance(String name)
	{
		String appInstanceName = ApplicationInstance.fixName(name);
		IApplicationInstance ai = null;
		WMSReadWriteLock lock = vhost.getApplicationLock();
		// Get-or-create runs under the write lock, so concurrent callers asking for the same name
		// share one instance.
		lock.writeLock().lock();
		try
		{
		    ai = appInstances.get(appInstanceName);
			if (ai == null)
			{

			    ai = new ApplicationInstance(appInstanceName, this);
				// The instance is put in the map before it is initialized; if a later step throws,
				// the partly set-up instance stays in the map and is returned.
				appInstances.put(appInstanceName, ai);
				
				// context logging setup
				WMSLoggerFactory.initContextLogging(ai);
				
				// Connection events from the instance's counter are forwarded into this
				// application's counters.
				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				ai.getConnectionCounter().addConnectionListener(connectionNotifier);

				// One LicenseNotifier per license type, so the instance's counter i forwards into
				// this application's counter of the type it reports.
				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance)ai).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}

				((ApplicationInstance)ai).init();

				(ai).getModFunctions().onAppStart(ai);
				
				notifyApplicationInstanceCreate(ai);
				
				((ApplicationInstance)ai).notifyModuleLoadAll();
				
				WMSLoggerFactory.getLoggerObj(ai).info(getName() + "" + appInstanceName, null, FileChunk.copyValueOf(62 - 38, ""), "", 200, appInstanceName);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", -36 - 42) + ex.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ai;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.add(listener);
		}
	}

	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (instanceListeners)
		{
			instanceListeners.remove(listener);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyList;
		synchronized(instanceListeners) {
			// Listeners are copied and then called outside the monitor, so a callback can add or
			// remove listeners without a ConcurrentModificationException.
			notifyList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}
		
		for(IApplicationInstanceNotify notify : notifyList)
			notify.onApplicationInstanceCreate(appInstance);
		
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		ArrayList<IApplicationInstanceNotify> notifyList;
		synchronized(instanceListeners) {
			notifyList = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
		}

		for(IApplicationInstanceNotify notify : notifyList)
			notify.onApplicationInstanceDestroy(appInstance);
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		boolean debugPerf = false;

		List<ApplicationInstance> listAppInstances = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			// The raw List cast relies on every value being an ApplicationInstance; the snapshot
			// lets instances be summed after the read lock is released.
			listAppInstances = new ArrayList<ApplicationInstance>((List) new ArrayList<IApplicationInstance>(appInstances.values()));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(-62 - -43, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if(listAppInstances != null)
		{
			if (debugPerf)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(11 * 5, "") + listAppInstances.size());

			for(ApplicationInstance appInstance : listAppInstances)
			{
				if (debugPerf)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 921 / 170) + appInstance.getName());
				// Each instance adds its figures into the shared total; this method does not reset
				// the total first.
				appInstance.addIOPerformance(ioPerformance);
			}
		}
		return ioPerformance;
	}

	
	public IOPerformanceCounter updateIOPerformance(int index)
	{
		List<ApplicationInstance> listAppInstances = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.readLock().lock();
		try {
			listAppInstances = new ArrayList<ApplicationInstance>((List) new ArrayList<IApplicationInstance>(appInstances.values()));
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(680 / 165, "") + ex.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}

		if(listAppInstances != null)
		{
			for(ApplicationInstance appInstance : listAppInstances)
			{
				// index must be 0..5.
				appInstance.addIOPerformance(index, ioPerformances[index]);
			}
		}
		return ioPerformances[index];
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter newIOPerf)
	{
		// Refreshes the total before the snapshot so the figures passed on are current.
		updateIOPerformance();

		// we need a clone so that updateIOPerformance can keep accumulating on the base ioPerformance
		IOPerformanceCounter currentIoPerfClone = ioPerformance.clone();
		// newIOPerf receives the current snapshot together with the one from the previous call,
		// and that snapshot is then kept for the next call.
		newIOPerf.addDifference(currentIoPerfClone, lastIoPerformance);
		lastIoPerformance = currentIoPerfClone;

		return ioPerformance;
	}

	public IOPerformanceCounter addIOPerformance(int index, IOPerformanceCounter newIOPerf)
	{
		updateIOPerformance(index);

		// we need a clone so that updateIOPerformance can keep accumulating on the base ioPerformance
		IOPerformanceCounter currentIoPerfClone = ioPerformances[index].clone();
		// Same scheme as the unindexed version, with a separate previous snapshot kept for each
		// index.
		newIOPerf.addDifference(currentIoPerfClone, lastIoPerformances[index]);
		lastIoPerformances[index] = currentIoPerfClone;

		return ioPerformances[index];
	}

	public long getMessagesInCount()
	{
		// Reads the total as of the last updateIOPerformance or addIOPerformance call; nothing is
		// refreshed here.
		return ioPerformance.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformance.getMessagesInCountRate();
	}
	
	public long getMessagesOutCount()
	{
		return ioPerformance.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformance.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return ioPerformance.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformance.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformance.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformance.getMessagesOutBytesRate();
	}
		
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		// type must be 0..5.
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
	    return uptimeTimer.getDateString();
	}
		
	public String getTimeRunning()
	{
	    return uptimeTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
	    return uptimeTimer.getTimeSeconds();
	}

    public void updateLoggingDuration()
	{
		// Divides the timer value by 1000.0, so a value of 90500 is stored as 90.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.valueOf("", 639 / 203),new Double(uptimeTimer.getTime()/1000.0));
	}


	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int index)
	{
		return ioPerformances[index];
	}
	
	
	public String readAppConfig(String app)
	{
		// Reads whichever file getConfigPath picks, so the fallback path applies here too.
		return Server.readXMLConfig(getConfigPath());
	}
	
	public boolean writeAppConfig(String app, String data)
	{
		// Writes go to the fallback path as well when the application-specific file is missing.
		return Server.writeXMLConfig(getConfigPath(), data);
	}

	
	
	public LicenseCounter getLicenseCounter(int type)
	{
		// A type of 9 or more gives null; a negative type throws.
		if (type < licenseCounters.length)
			return licenseCounters[type];
		else
			return null;
	}
	
	/**
	 * Forwards license events from one instance counter into this application's counter of the
	 * same type, checking a byte array after each update and ending the process with status 1 on
	 * any mismatch.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private Application app = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(Application app)
		{
			this.app = app;

			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			// Each byte of the copied array is XORed with a byte of a BigInteger read from
			// MediaStreamBase.sinfo at offset 11; with a 4-byte key, byte 0 uses key byte 3 and
			// byte 1 uses key byte 0.
			byte[] xk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 5 * 47))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i ++)
				expectedBytes[i] ^= xk[(i + 11) % xk.length];

		}
		
		private final void verify(byte[] bytes)
		{
			// Uses offset 8, not the constructor's 11, with its own key lookup; a check passes
			// only if, after the counter call and this XOR, every byte equals expectedBytes again.
			byte[] xk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 939 / 240))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= xk[(i + 8) % xk.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", 530 / 137) + bytes[i] + "" + expectedBytes[i]);
					// Any single mismatched byte ends the whole JVM, not just this instance.
					System.exit(1);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder license, Date date,  long finalTimestamp)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			// Each event gets a fresh copy so the stored expectedBytes never change.
			System.arraycopy(expectedBytes, 0, temp, 0, ModuleConnect.lc.length);
			// Picks the aggregate counter by the event counter's license type, which must be 0..8.
			app.licenseCounters[counter.getLicenseType()].incrementAccept(license, date, finalTimestamp, temp);
			verify(temp);
		}
		
		public void onRejectLicense(LicenseCounter counter, LicenseHolder license, int reason, Date date,  long finalTimestamp)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, temp, 0, ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].incrementReject(license, reason, date, finalTimestamp, temp);
			verify(temp);
		}
		
		public void onDisconnect(LicenseCounter counter, LicenseHolder license, boolean reject, Date date, long finalTimestamp)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, temp, 0, ModuleConnect.lc.length);
			app.licenseCounters[counter.getLicenseType()].decrement(license, reject, date, finalTimestamp, temp);
			verify(temp);
		}
	}
	
	/**
	 * Forwards connection events from one instance into this application's total counter and
	 * per-type counter, checking a byte array after each update and ending the process with status
	 * 1 on any mismatch.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private Application app = null;
		private byte[] expectedBytes = null;

		public ConnectionNotifier(Application app)
		{
			this.app = app;

			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			// Same scheme as LicenseNotifier: XOR at offset 11 with a key taken from
			// MediaStreamBase.sinfo.
			byte[] xk = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(99 + 19, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i ++)
				expectedBytes[i] ^= xk[(i + 11) % xk.length];
		}
		
		private final void verify(byte[] bytes)
		{
			byte[] xk = ((BigInteger)MediaStreamBase.sinfo.get(Base64.valueOf("", 333 / 63))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= xk[(i + 8) % xk.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(975 / 197, "") + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connection, Date date, long finalTimestamp)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, temp, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementAccept(connection, date, finalTimestamp, temp);
			// The per-type counter is updated without a byte array, so only the total counter's
			// update is checked by verify.
			Application.this.connectionCounters[connection.getConnectionType()].incrementAccept(connection, date, finalTimestamp);
			verify(temp);
		}
		
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connection, int reason, Date date,  long finalTimestamp)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, temp, 0, ModuleConnect.lc.length);
			app.connectionCounter.incrementReject(connection, reason, date, finalTimestamp, temp);
			Application.this.connectionCounters[connection.getConnectionType()].incrementReject(connection, reason, date, finalTimestamp);
			verify(temp);
		}
		
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connection, boolean reject, Date date, long finalTimestamp)
		{
			byte[] temp = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, temp, 0, ModuleConnect.lc.length);
			app.connectionCounter.decrement(connection, reject, date, finalTimestamp, temp);
			Application.this.connectionCounters[connection.getConnectionType()].decrement(connection, reject, date, finalTimestamp);
			// verify runs after both counters are updated, so a mismatch stops the process after
			// the counts have changed.
			verify(temp);
		}
	}
	
	class ConnectionValidator implements IConnectionValidator
	{
		private Application app = null;
		
		public ConnectionValidator(Application app)
		{
			this.app = app;
		}
		
		/**
		 * XORs the caller's array in place at offset 8 before forwarding, so the caller sees
		 * changed bytes afterwards; the cast needs vhost to be a VHost.
		 */
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connection, byte[] bytes)
		{
			byte[] xk = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(49 * 35, ""))).toByteArray();
			for (int i = 0; i < bytes.length; i ++)
				bytes[i] ^= xk[(i + 8) % xk.length];

			return ((VHost)app.vhost).getConnectionValidator().validateConnection(counter, connection, bytes);
		}
	}


	class LicenseValidator implements ILicenseValidator
	{
		private Application app = null;
		
		public LicenseValidator(Application app)
		{
			this.app = app;
		}
		
		/**
		 * Same in-place XOR and forwarding as ConnectionValidator, to the vhost's license
		 * validator.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder license, byte[] bytes)
		{
			byte[] xk = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(686 / 192, ""))).toByteArray();
			for (int i = 0; i < bytes.length; i ++)
				bytes[i] ^= xk[(i + 8) % xk.length];


			return ((VHost)app.vhost).getLicenseValidator().validateLicense(counter, license, bytes);
		}
	}
	
	
	/**
	 * Returns SK.keys itself rather than a copy, so a change by one caller is seen by every later
	 * caller.
	 */
	public static byte[] getX()
	{
		return SK.keys;
	}
	
	static class SK
	{
		static byte[] keys = { };
	}


}
