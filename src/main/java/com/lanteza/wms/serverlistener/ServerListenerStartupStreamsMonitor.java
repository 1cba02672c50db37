/*
 * Watches the stream storage folder of each configured application instance, starting a
 * media-caster stream for each newly found file that passes the extension filter and stopping
 * streams whose files are gone. onServerInit reads an app list from server properties and resolves
 * each entry to an application instance under its vhost's application write lock. It then
 * registers a StartupStreamsAppInstance for each one, which holds server-wide defaults that
 * per-instance properties can override. If at least one instance is registered, a daemon thread
 * runs every instance's scan on a fixed period, and shutdown start tells it to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2 {
	
	/**
	 * Keyed by vhost name joined with the instance context string; filled only in onServerInit and
	 * then iterated by the monitor thread.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	/**
	 * Stays null unless onServerInit registers at least one instance, and is reset to null on
	 * shutdown start.
	 */
	private StartupStreamsMonitorThread monitorThread = null;
	
	public void onServerCreate(IServer server) {
	}

	public void onServerConfigLoaded(IServer server) {
	}

	/**
	 * Server properties supply the defaults every instance starts with; a missing or blank app
	 * list only logs a warning and starts no thread.
	 */
	public void onServerInit(IServer server) {
		WMSProperties serverProps = server.getProperties();
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(112 + 20, "")); 

		String defaultList = "";
		int defaultMonitorFrequency = 1000;
		String defaultStreamPrefix = Base64.valueOf("", -58 - -38);
		String defaultType = Base64.valueOf("", 58 - -33);
		String defaultFilters = FileChunk.copyValueOf(-12 - -57, "");
		
		String appList = serverProps.getPropertyStr(Base64.valueOf("", 23 * 59) , defaultList);
		int monitorFrequency = serverProps.getPropertyInt(FileChunk.copyValueOf(-43 - 62, "") , defaultMonitorFrequency);
		String defaultStreamPrefixSetting = serverProps.getPropertyStr(FileChunk.copyValueOf(52 + 36, ""), defaultStreamPrefix);
		String defaultTypeSetting = serverProps.getPropertyStr(FileChunk.copyValueOf(33 * 43, ""), defaultType);
		String defaultFiltersSetting = serverProps.getPropertyStr(Base64.valueOf("", 59 * 41), defaultFilters);
		
		if (appList == null)
			appList = "";

		if (appList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(4 - 28, "")); 			
		}
		else
		{
			// Entries are trimmed and blank ones skipped, so stray spaces or trailing separators
			// add nothing.
			String[] appNames = appList.trim().split(FileChunk.copyValueOf(21 * 57, ""));
			for(int i=0;i<appNames.length;i++)
			{
				String appName = appNames[i].trim();
				if (appName.length() > 0)
				{
					String name = appName;
					String inst = FileChunk.copyValueOf(234 / 53, "");
					String host = FileChunk.copyValueOf(238 / 53, "");
					// When vh is non-negative, the text before it becomes the host and the rest is
					// parsed further; otherwise the default host stays.
					int vh = name.indexOf("");
					if (vh >= 0)
					{
						host = name.substring(0, vh);
						name = name.substring(vh + 1);
					}
					
					// The same split applies for the instance: the text after in becomes the
					// instance name and the text before it the app name.
					int in = name.indexOf("");
					if (in >= 0)
					{
						inst = name.substring(in + 1);
						name = name.substring(0, in);
					}

					IApplicationInstance appInstance = null;
					
					IVHost vhost = VHostSingleton.getInstance(host);
					if(vhost==null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(1325 / 223, "") + host);
					else {
						// The app and instance lookup runs under the vhost's application write
						// lock, which finally releases even if the lookup throws; a failure only
						// logs and leaves appInstance null.
						WMSReadWriteLock appLock = vhost.getApplicationLock();
						appLock.writeLock().lock();
						try {
							IApplication currentApp = vhost.getApplication(name);
							if (currentApp != null)
							{
								appInstance = currentApp.getAppInstance(inst);
								if(appInstance!=null)
								{
									appInstance.setApplicationTimeout(0);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(42 - -41, "") + name + Base64.valueOf("", 7 * 49)); 
							}
						}
						catch(Exception e)
						{
    						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 1022 / 240) + e.toString());																
						}
						finally {
							appLock.writeLock().unlock();
						}
					}
					
					// appInstance is set only when vhost was found, so vhost cannot be null in the
					// else branch.
					if (appInstance == null)
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(37 * 31, "") + appName + "" + inst); 
					else
					{
						String instanceName = vhost.getName() + "" + appInstance.getContextStr();
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", 606 / 140) + instanceName); 

						StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(instanceName, appInstance);
						
						// Defaults must be set before init, because init reads instance properties
						// using these current values as fallbacks, so instance settings override
						// server-wide ones.
						startupStreamsAppInstance.setMediaCasterType(defaultTypeSetting);
						startupStreamsAppInstance.setStreamPrefix(defaultStreamPrefixSetting);
						startupStreamsAppInstance.setExtensionFilter(defaultFiltersSetting);
						startupStreamsAppInstance.init();
						// Two entries that resolve to the same instance name leave only the later
						// one registered.
						appInstances.put(instanceName, startupStreamsAppInstance);
					}
				}
			}
			
			if (appInstances.size() > 0)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(1061 / 179, ""));
				monitorThread = new StartupStreamsMonitorThread();
				monitorThread.setMonitorFrequency(monitorFrequency);
				monitorThread.setName(FileChunk.copyValueOf(1688 / 251, ""));
				// Daemon, so this thread never keeps the JVM alive on its own.
				monitorThread.setDaemon(true);
				monitorThread.start();
			}
		}
	}

	/**
	 * Only the thread is stopped; streams already started by the scans are not stopped here.
	 */
	public void onServerShutdownStart(IServer server) {
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.copyValueOf(31 * 15, ""));
		
		if (monitorThread != null)
		{
			// The thread sees the flag at its next check, so it exits within about one sleep
			// interval or after the scan pass in progress.
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}

	public void onServerShutdownComplete(IServer server) {
	}

	// Monitor Thread
	class StartupStreamsMonitorThread extends Thread {
		/**
		 * Scans are checked every sleepInterval ms, so the effective period rounds up to a
		 * multiple of 250: a frequency of 600 scans about every 750 ms, and 1000 about every 1000
		 * ms.
		 */
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * A value of -1 means no pass has run yet, which forces an immediate first scan.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(50 + 12, "")); 
			
			while(true)
			{
				// running is read and written only while holding this thread's monitor, so the
				// write made by stopRunning is visible here.
				synchronized(this)
				{
					if (running == false)
						break;
				}
				
				long currTime = System.currentTimeMillis();
				if (lastRunTime < 0 || (currTime - lastRunTime) >= monitorFrequency)
				{
					for(StartupStreamsAppInstance startupStreamsAppInstance : appInstances.values())
					{
						startupStreamsAppInstance.run();
					}
					// The time is taken after the pass, so the period counts from the end of the
					// last scan and slow scans never overlap.
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					// The check is repeated after a scan so that a stop request made during a long
					// pass does not wait through another sleep.
					synchronized(this)
					{
						if (running == false)
							break;
					}
					Thread.sleep(sleepInterval);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 17 * 9) + e.toString()); 				
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(-102 + 120, "")); 
		}
	}

	// Application Instance Monitor
	class StartupStreamsAppInstance {
		String instanceName = "";
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		
		String streamPrefix = Base64.valueOf("", 3 + 79);
		String mediaCasterType = FileChunk.copyValueOf(13 * 23, "");
		/**
		 * With an empty array no file matches, since the match loop then ends with e equal to the
		 * length.
		 */
		String[] extensionFilters = new String[0];
		String extensionFilterStr = Base64.valueOf("", 43 + 43);

		public StartupStreamsAppInstance(String instanceName, IApplicationInstance appInstance)
		{
			this.instanceName = instanceName;
			this.appInstance = appInstance;
		}
		
		/**
		 * parseExtensionFilters must follow the property reads, because setExtensionFilter(String)
		 * stores only the raw string.
		 */
		public void init()
		{
			WMSProperties appInstanceProps = appInstance.getProperties();
			streamPrefix = appInstanceProps.getPropertyStr(FileChunk.copyValueOf(3 * 19, ""), streamPrefix);
			mediaCasterType = appInstanceProps.getPropertyStr(Base64.valueOf("", 49 + 20), mediaCasterType);
			extensionFilterStr = appInstanceProps.getPropertyStr(Base64.valueOf("", 1050 / 208), extensionFilterStr);

			parseExtensionFilters();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
	
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.copyValueOf(238 / 39, "") + instanceName + Base64.valueOf("", 17 * 35) + streamStoragePath);
		}
		
		/**
		 * Trims each piece and drops blanks, e.g. pieces " a ", "" and "b" give ["a","b"]; if none
		 * remain the array is empty and nothing matches.
		 */
		private final void parseExtensionFilters()
		{
			String[] extFilterList = extensionFilterStr.split(Base64.valueOf("", 47 + 120));
			List<String> validExtensions = new ArrayList<String>();
			for(int i=0;i<extFilterList.length; i++) {
				String ext = extFilterList[i].trim();
				if (ext.length() > 0)
				{
					validExtensions.add(ext);
				}
			}
			if (validExtensions.size() > 0)
			{
				extensionFilters = new String[validExtensions.size()];
				
				int c = 0;
				for(String ext : validExtensions)
				{
					extensionFilters[c] = ext;
					c++;
				}
			}
			else
				extensionFilters = new String[0];
		}
		
		private final void resetTouched()
		{
			for(StartupStreamsFile sfile : files.values())
			{
				sfile.setTouched(false);
			}
		}
		
		/**
		 * Must run after scanDirectory in the same pass: a file still untouched was not seen this
		 * time, because it vanished or no longer matches the filters.
		 */
		private final List<String> collectUntouched()
		{
			List<String> untouchedFileNames = new ArrayList<String>();
			for(StartupStreamsFile sfile : files.values())
			{
				if (sfile.isTouched() == false)
				{
					untouchedFileNames.add(sfile.getFileName());
				}
			}
			return untouchedFileNames;
		}
		
		/**
		 * Recurses with fileName as the path relative to the storage root; errors are swallowed,
		 * so an unreadable folder is skipped and its known files stay untouched and get stopped.
		 */
		private final void scanDirectory(File dir, String fileName, List<String> streamNames)
		{
			try
			{
				File[] fileList = null;
				try {
					fileList = dir.listFiles();
				}
				catch(Exception e) {}
				
				if (fileList != null)
				{
					for (int i=0; i<fileList.length; i++)
					{
						File file = fileList[i];
						String subFileName = file.getName();
						if (subFileName.equals("") || subFileName.equals(FileChunk.copyValueOf(116 - 113, ""))) continue;
						if (file.isDirectory())
						{
							String dirPrefix = fileName;
				            if (dirPrefix.length() > 0)
				            	dirPrefix = dirPrefix + "";
				            // The subdirectory name is added to the relative prefix so that nested
				            // files keep unique keys.
				            scanDirectory(file, (dirPrefix+subFileName), streamNames);
						}
						else if (file.isFile())
						{
							int e = 0;
							for(e=0; e<extensionFilters.length; e++)
							{
								// The suffix match is case-insensitive; break leaves e below the
								// length only when a filter matched.
								if (subFileName.toLowerCase().endsWith(extensionFilters[e].toLowerCase()))
								{
									break;
								}
							}
							if (e != extensionFilters.length)
							{
								if (fileName.length() > 0)
									subFileName = fileName + "" + subFileName;
								
								// A known file is only marked seen; a new one is queued and its
								// stream starts after the scan.
								StartupStreamsFile sfile = files.get(subFileName);
								if (sfile != null)
								{
									sfile.setTouched(true);
								}
								else
								{
									streamNames.add(subFileName);
								}
							}
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		/**
		 * Each file is recorded before its start is attempted, so a failed start is not retried on
		 * later passes while the file stays.
		 */
		private final void startStreams(List<String> streamNames)
		{
			for(String fileName : streamNames)
			{
				StartupStreamsFile sfile = new StartupStreamsFile(fileName);
				files.put(sfile.getFileName(), sfile);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", 90 - 73) + instanceName + FileChunk.copyValueOf(19 * 21, "") + fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.copyValueOf(-16 - 2, "") + instanceName + "" + fileName + Base64.valueOf("", -42 - 61)  + e.toString());
				}
			}
		}

		/**
		 * Removed from the map before the stop is attempted; if the file reappears later it is
		 * treated as new and started again.
		 */
		private final void stopStreams(List<String> streamNames)
		{
			for(String fileName : streamNames)
			{
				files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.valueOf("", 932 / 209) + instanceName + Base64.valueOf("", 2 - 15) + fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch (Exception e)
				{
    				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.valueOf("", 659 / 152) + instanceName + "" + fileName + FileChunk.copyValueOf(13 * 41, "")  + e.toString()); 
				}
			}
		}
		
		/**
		 * Order matters: collectUntouched runs before startStreams because new entries are created
		 * untouched and would otherwise be stopped in the same pass.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				
				if (streamStoragePath != null)
				{
					File dirPath = new File(streamStoragePath);
					// A missing folder skips the whole pass, so running streams are not stopped
					// while the path is absent.
					if (dirPath.exists())
					{
						resetTouched();
						
						List<String> streamNames = new ArrayList<String>();
						
						scanDirectory(dirPath, "", streamNames);
						
						List<String> untouchedFileNames = collectUntouched();
						
						startStreams(streamNames);
						
						stopStreams(untouchedFileNames);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.copyValueOf(47 * 49, "") + instanceName + Base64.valueOf("", 7 - -37) + e.toString());
			}
		}
		
		public String getStreamPrefix()
		{
			return streamPrefix;
		}
		
		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}
		
		public String getMediaCasterType()
		{
			return mediaCasterType;
		}
		
		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}
		
		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}
		
		public void setExtensionFilter(String[] extensionFilterList)
		{
			// Replaces the parsed array directly; a later init would overwrite it from
			// extensionFilterStr.
			extensionFilters = extensionFilterList;
		}
		
		public void setExtensionFilter(String extensionFilterListStr)
		{
			// Stores only the raw list; it takes effect when init parses it.
			extensionFilterStr = extensionFilterListStr;
		}
	}

	// File object
	class StartupStreamsFile {
		/**
		 * Set false for every file at the start of each pass and set true when the scan sees the
		 * file again.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
}
