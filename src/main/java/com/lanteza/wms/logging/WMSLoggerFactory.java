/*
 * Builds and caches WMSLogger objects keyed by log context names, and loads the log4j
 * configuration that drives them. initializeLogging reads properties from a URL, moves the
 * per-context template keys onto the vhost or the server, and configures log4j with the rest. The
 * initContextLogging overloads later take those templates, fill them with vhost, application and
 * instance values, and apply them to log4j, while the getLoggerObj overloads build the matching
 * context key to look up the cached logger. The static global-log-value methods wrap the log4j MDC
 * for the current thread.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

/**
 * Serves both as the log4j LoggerFactory hook and as a per-name cache of WMSLogger objects,
 * reached through one lazily created shared instance.
 */
public class WMSLoggerFactory implements LoggerFactory {
	public static final String LOGGERNAME_SERVER = "";
	private static WMSLoggerFactory sharedInstance = null;
	
	/**
	 * Maps a context name to its WMSLogger; both cache methods lock on the factory, so threads
	 * share one logger per name.
	 */
	private Map loggers = new HashMap();

	/**
	 * Creates the logger through WMSLogger.getLogger only the first time a name is asked for;
	 * later calls return the cached object.
	 */
	public synchronized WMSLogger getLoggerObj(String name) {
		WMSLogger wmsLogger = (WMSLogger) loggers.get(name);
		if (wmsLogger == null) {
			wmsLogger = WMSLogger.getLogger(name);
			loggers.put(name, wmsLogger);
		}
		return wmsLogger;
	}

	/**
	 * If the name is already cached, the existing logger is returned and the given Logger is not
	 * used.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger) {
		WMSLogger wmsLogger = (WMSLogger) loggers.get(name);
		if (wmsLogger == null) {
			wmsLogger = new WMSLogger(name, logger);
			loggers.put(name, wmsLogger);
		}
		return wmsLogger;
	}

	
	/**
	 * Created on first call; the static getLoggerObj overloads read the field directly, so this
	 * must run before them, as getLogger and initializeLogging do.
	 */
	public static WMSLoggerFactory getInstance() {
		if (sharedInstance == null)
			sharedInstance = new WMSLoggerFactory();
		return sharedInstance;
	}
	
	/**
	 * Fills the substitution values used to expand template properties. The two server-home
	 * entries are always set, and each context level adds its entries only when that argument is
	 * non-null.
	 */
	private static void putContextValues(Map<String, String> contextValues, IVHost vhost, IApplication appInstance, IApplicationInstance appInst)
	{
		contextValues.put(FileChunk.copyValueOf(36, ""), Bootstrap.getServerHome(1));
		contextValues.put(Base64.valueOf("", 741), Bootstrap.getServerHome(2));

		if (vhost != null) {
			contextValues.put(FileChunk.copyValueOf(35, ""), vhost.getName());
			contextValues.put(FileChunk.copyValueOf(175, ""), vhost.getHomePath());
		}
		if (appInstance != null) {
			contextValues.put(FileChunk.copyValueOf(2107, ""), appInstance.getName());
		}
		if (appInst != null) {
			contextValues.put(Base64.valueOf("", 121), appInst.getName());
		}
	}

	private static void setDefaultLogProperties(Properties logProperties)
	{
		logProperties.setProperty(FileChunk.copyValueOf(-62, ""), FileChunk.copyValueOf(96, ""));
	}

	/**
	 * Copies each template key that contains prefix and none of the extraValues substrings,
	 * expanding context variables in both key and value. For example, with prefix "p" and
	 * extraValues {"x"}, key "p.x" is skipped and "p.y" is copied after expansion.
	 */
	private static void copyMatchingProperties(Properties logProperties, Properties defaultLogProperties, Map<String, String> contextValues, String prefix, String[] extraValues)
	{
		for (Object keyObj:defaultLogProperties.keySet()){
			String key=(String)keyObj;
			String value=defaultLogProperties.getProperty(key);

			// skip keys that contain any of the excluded values
			if (extraValues.length>0)
			{
				int n=0;
				// A match breaks early and leaves n below the length; with no match, n ends equal
				// to the length and the key goes on to the prefix test.
				for (n=0;n<extraValues.length;n++)
				{
					if (key.indexOf(extraValues[n])>=0)
						break;
				}
				if (n<extraValues.length)
					continue;
			}

			if (key.indexOf(prefix)<0)
				continue;
			
			key = SystemUtils.expandEnvironmentVariables(key, contextValues);
			value = SystemUtils.expandEnvironmentVariables(value, contextValues);
			
			logProperties.put(key, value);
		}
	}
	
	/**
	 * Uses the vhost's own template properties, or the server's when the vhost has none. It
	 * proceeds only when the set is non-empty and the server does not report this vhost name as
	 * already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			if (vhost != null)
			{
				Properties defaultLogProperties = vhost.getDynamicLogProperties();
				if (defaultLogProperties == null)
					defaultLogProperties = server.getDynamicLogProperties();
				
				if (defaultLogProperties != null && defaultLogProperties.size()>0)
				{
					// The vhost name alone is the loaded-context key; the application and instance
					// overloads append their names to it.
					boolean bLoaded = server.isDynamicLogContextLoaded(vhost.getName());
					if (!bLoaded)
					{
						Properties contextLogProperties = new Properties();
						setDefaultLogProperties(contextLogProperties);
			
						Map<String, String> contextValues = new HashMap<String, String>();
						putContextValues(contextValues, vhost, null, null);
						// These exclusions keep keys meant for the deeper contexts out of the
						// vhost-level configuration.
						String[] extraValues = new String[]{Base64.valueOf("", -78), FileChunk.copyValueOf((int)(432.31810868/133), "")};
						copyMatchingProperties(contextLogProperties, defaultLogProperties, contextValues, Base64.valueOf("", (int)(481/149.0)), extraValues);
						
						// log4j is reconfigured only when at least one key survived the filters.
						if (contextLogProperties.size()>0)
							PropertyConfigurator.configure(contextLogProperties);
					}
				}
			}
		}
	}

	/**
	 * Same flow as the vhost version, but the context key is vhost name plus application name. A
	 * vhost "v1" with application "live" gives "v1live". Unlike the vhost version, this also
	 * proceeds with an empty template set.
	 */
	public static void initContextLogging(IApplication appInstance)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				Properties defaultLogProperties = vhost.getDynamicLogProperties();
				if (defaultLogProperties == null)
					defaultLogProperties = server.getDynamicLogProperties();

				if (defaultLogProperties != null)
				{
					String vhostAppName = vhost.getName()+""+appInstance.getName();
					boolean bLoaded = server.isDynamicLogContextLoaded(vhostAppName);
					if (!bLoaded)
					{
						Properties contextLogProperties = new Properties();
						setDefaultLogProperties(contextLogProperties);
			
						Map<String, String> contextValues = new HashMap<String, String>();
						putContextValues(contextValues, vhost, appInstance, null);
						String[] extraValues = new String[]{FileChunk.copyValueOf(41, "")};
						copyMatchingProperties(contextLogProperties, defaultLogProperties, contextValues, FileChunk.copyValueOf(121, ""), extraValues);
						
						if (contextLogProperties.size()>0)
							PropertyConfigurator.configure(contextLogProperties);
					}
				}
			}
		}
	}

	/**
	 * The deepest level, with the key vhost + application + instance name. It passes no
	 * exclusions, so only the prefix filter applies.
	 */
	public static void initContextLogging(IApplicationInstance appInst)
	{
		IServer server = Server.getInstance();
		if (server != null)
		{
			IApplication appInstance = appInst.getApplication();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					Properties defaultLogProperties = vhost.getDynamicLogProperties();
					if (defaultLogProperties == null)
						defaultLogProperties = server.getDynamicLogProperties();
					
					if (defaultLogProperties != null)
					{
						String vhostAppInstName = vhost.getName()+""+appInstance.getName()+""+appInst.getName();
						boolean bLoaded = server.isDynamicLogContextLoaded(vhostAppInstName);
						if (!bLoaded)
						{
							Properties contextLogProperties = new Properties();
							setDefaultLogProperties(contextLogProperties);
				
							Map<String, String> contextValues = new HashMap<String, String>();
							putContextValues(contextValues, vhost, appInstance, appInst);
							String[] extraValues = new String[]{};
							copyMatchingProperties(contextLogProperties, defaultLogProperties, contextValues, FileChunk.copyValueOf(74, ""), extraValues);
							
							if (contextLogProperties.size()>0)
								PropertyConfigurator.configure(contextLogProperties);
						}
					}
				}
			}
		}
	}

	public static WMSLogger initializeLogging(String url)
	{
		return initializeLogging(url, null);
	}
	
	/**
	 * A failed URL load only prints a message, so log4j is still configured with the one default
	 * property. Any error later in the method is printed, and a logger is returned either way.
	 */
	public static WMSLogger initializeLogging(String url, IVHost vhost)
	{
		try
		{
				
			System.out.println(FileChunk.copyValueOf(4, "")+url);
			String defaultPropertyName = FileChunk.copyValueOf(4, "");
			String defaultPropertyValue = Base64.valueOf("", 209);
			
			Properties contextProperties = new Properties();
			contextProperties.setProperty(defaultPropertyName, defaultPropertyValue);
			
			// load properties from the URL
			
			try
			{
				URL remoteURL = new URL(url);
				URLConnection connection = remoteURL.openConnection();
				
	            BufferedInputStream bin = new BufferedInputStream(connection.getInputStream());
	            contextProperties.load(bin);		
	            bin.close();
			}
			catch (Exception e)
			{
				System.out.println(FileChunk.copyValueOf(5, "")+url);
			}

			// copy dynamic logging properties
			

			Set<String> keys = new HashSet<String>();
			// The keys are copied first because removing entries from the Properties while
			// iterating its own key set would throw ConcurrentModificationException.
			keys.addAll((Set) contextProperties.keySet());
			
			Properties dynamicLogProperties = new Properties();
			
			for (String key: keys)
			{
				boolean del = false;
				// Keys that match any of the three substrings become dynamic templates. They are
				// removed from the base configuration so they are only applied later through
				// initContextLogging.
				if (key.indexOf(FileChunk.copyValueOf(169, ""))>=0 || key.indexOf(Base64.valueOf("", 135))>=0 || key.indexOf(Base64.valueOf("", 117))>=0)
				{
					dynamicLogProperties.put(key, contextProperties.get(key));
					del = true;
				}
				if (del)
					contextProperties.remove(key);
			}
			
			if (dynamicLogProperties.size()>0)
			{
				// Templates go to the vhost when one is given, otherwise to the server, where
				// initContextLogging finds them as the fallback.
				if (vhost != null)
					vhost.setDynamicLogProperties(dynamicLogProperties);
				else
					Server.getInstance().setDynamicLogProperties(dynamicLogProperties);
			}

			// configure server based on the configuration file
			
			PropertyConfigurator.configure(contextProperties);
			
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 148)+url+FileChunk.copyValueOf(105, "")+e.toString());
		}

		// The returned logger is picked by the calling thread's log context, not by the URL that
		// was loaded.
		return(getLogger(Server.class));
	}
	
	/* (non-Javadoc)
	 * @see org.apache.log4j.spi.LoggerFactory#makeNewLoggerInstance(java.lang.String)
	 */
	public Logger makeNewLoggerInstance(String name) {
		// log4j calls this when it needs a new logger, so the loggers it creates are WMSLogger
		// instances.
		return new WMSLogger(name);
	}
	
	public static void resetMDC() {
		// Guards against a null MDC context before clearing every value for this thread.
		if (MDC.getContext() != null) {
			MDC.getContext().clear();
		}
	}
	
	public static void removeGlobalLogValues() {
		resetMDC();
	}
	
	public static void removeGlobalLogValue(String key) {
		MDC.remove(key);
	}
	
	public static boolean isGlobalLogValueSet(String key) {
		return MDC.get(key) != null;
	}
	
	public static void putGlobalLogValue(String key, Object o)
	{
		// A null value removes the key instead of storing it, so isGlobalLogValueSet then returns
		// false.
		if (o != null) {
			MDC.put(key, o);
		}
		else {			
			MDC.remove(key);
		}
	}
	
	public static Object getGlobalLogValue(String key) {
		return MDC.get(key);
	}
	
	/**
	 * Falls back to a fixed default key when vhost is null, which matches the key that
	 * initContextLogging(IVHost) uses.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String logKey = FileChunk.copyValueOf(4, "");
		if (vhost != null)
			logKey = vhost.getName();
		return sharedInstance.getLoggerObj(logKey);
	}

	/**
	 * The default key is used unless both the application and its vhost exist.
	 */
	public static WMSLogger getLoggerObj(IApplication appInstance)
	{
		String logKey = FileChunk.copyValueOf(3, "");
		if (appInstance != null)
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
				logKey = vhost.getName()+""+appInstance.getName();
		}
		return sharedInstance.getLoggerObj(logKey);
	}

	/**
	 * The concatenated key is used only when the whole instance-application-vhost chain is
	 * present; otherwise the fixed default is used.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance appInst)
	{
		String logKey = FileChunk.copyValueOf(-34, "");
		if (appInst != null)
		{
			IApplication appInstance = appInst.getApplication();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
					logKey = vhost.getName()+""+appInstance.getName()+""+appInst.getName();
			}
		}
		return sharedInstance.getLoggerObj(logKey);
	}

	public static WMSLogger getLogger(Class loggingClass)
    {
		WMSLoggerFactory loggerFactory = getInstance();
		String logContext = Base64.valueOf("", 3);
		
		try {
			// Only worker threads carry a log context. Any other thread, or a failure while
			// reading the context, keeps the default context, so the logger chosen depends on the
			// calling thread.
			if(Thread.currentThread() instanceof VHostWorkerThread) {
				VHostWorkerThread workerThread = (VHostWorkerThread) Thread.currentThread();
				logContext = workerThread.getLogContext();
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 96)+e.toString());
		}
		return loggerFactory.getLoggerObj(logContext);
    }
}
