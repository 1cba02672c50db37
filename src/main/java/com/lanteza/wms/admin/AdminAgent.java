/*
 * Publishes a server's I/O and connection counters, thread pools and a notifier as JMX MBeans
 * through the commons-modeler registry, and can expose that MBean server over a remote JMX
 * connector. The constructor registers the MBeans under one shared name prefix and attaches vhost
 * listeners. start then builds an RMI registry and connector server from a JMXRemoteConfig, and
 * shutdown unregisters the MBeans before stopping both. The static getters read single attributes
 * from the same registry's MBean server and turn any failure into a default. The intended order is
 * construct, start, shutdown, with the connector and registry fields carrying the state from start
 * to shutdown.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Each instance registers its MBeans as soon as it is built, so building two agents for one server
 * tries to register the same names twice.
 */
public class AdminAgent
{
	public final static String AGENT_DOMAINNAME = "";
	/**
	 * Builds the prefix afresh on each call, and both registration and unregistration prepend it,
	 * so MBean names only match if both sides use this same method.
	 */
	private final String getObjectNamePrefix()
	{
		return FileChunk.copyValueOf(45 - -32, "");
	}
	
	/**
	 * Stored by start even when null.
	 */
	private JMXRemoteConfig remoteConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
    /**
     * Set only when startJmxConnector reaches the factory call; stopJmxConnector stops it and
     * resets it to null so a second stop does nothing.
     */
    private javax.management.remote.JMXConnectorServer connectorServer = null;
	/**
	 * Created by startJmxConnector on the configured registry port, and force-unexported by
	 * stopJmxConnector.
	 */
	private java.rmi.registry.Registry rmiRegistry = null;

    /**
     * Creates the agent and registers its MBeans.
     * 
     */
    public AdminAgent()
    {
    	// With no server, registerMBeans registers no MBeans and only adds the vhost listener.
    	registerMBeans();
    }
    
    
    /**
     * No vhost item listener is attached here because vhostList stays null.
     */
    public AdminAgent(IServer iServer)
    {
    	server = iServer;
    	registerMBeans();
    }
    
    /**
     * Both fields must be assigned before registerMBeans, since it reads server to register MBeans
     * and vhostList to attach the item listener.
     */
    public AdminAgent(IServer iServer, VHostList vhostList)
    {
    	server = iServer;
    	this.vhostList = vhostList;
    	registerMBeans();
    }

	/**
	 * Returns the MBean server of the process-wide modeler registry, which is the same server the
	 * MBeans are registered in and the connector publishes.
	 */
	public static javax.management.MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
    /**
     * Returns the raw attribute value, or null on any failure, such as a malformed name, a missing
     * MBean or a missing attribute, so a null result cannot tell an error from a null attribute.
     */
    public static Object getMBeanValue(String mbeanName,String attributeName)
    {
		Object retVal = null;
    	try
    	{
    		javax.management.ObjectName objectName = new javax.management.ObjectName(mbeanName);
            retVal = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attributeName);
    	}
    	catch (Exception ex) {retVal = null;}
       	
    	return retVal;
    }
    
    /**
     * A non-String attribute fails the cast and yields defaultVal, but a null attribute passes the
     * cast and is returned as null rather than defaultVal.
     */
    public static String getMBeanValueStr(String mbeanName,String attributeName,String defaultVal)
    {
		String retVal = defaultVal;
    	try
    	{
    		javax.management.ObjectName objectName = new javax.management.ObjectName(mbeanName);
            retVal = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attributeName);
    	}
    	catch (Exception ex) {retVal = defaultVal;}
       	
    	return retVal;
    }
    
    /**
     * Reports false both when the registry returns no server and when asking for it throws.
     */
    public static boolean isMBeanServerRunning()
    {
    	try
    	{
			return (org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null);
    	}
    	catch (Exception ex) {}
       	
    	return false;
    }

    /**
     * The cast needs the attribute to be a boxed Long. An Integer attribute throws
     * ClassCastException and a null attribute throws NullPointerException on unboxing, and both
     * return defaultVal; for example, reading an Integer 5 through this method gives defaultVal,
     * not 5.
     */
    public static long getMBeanValueLong(String mbeanName,String attributeName,long defaultVal)
    {
		long retVal = defaultVal;
    	try
    	{
    		javax.management.ObjectName objectName = new javax.management.ObjectName(mbeanName);
            retVal = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attributeName);
    	}
    	catch (Exception ex) {retVal = defaultVal;}
       	
    	return retVal;
    }

    /**
     * Same pattern as getMBeanValueLong, but needs a boxed Integer, so a Long attribute returns
     * defaultVal.
     */
    public static int getMBeanValueInteger(String mbeanName,String attributeName,int defaultVal)
    {
		int retVal = defaultVal;
    	try
    	{
    		javax.management.ObjectName objectName = new javax.management.ObjectName(mbeanName);
            retVal = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attributeName);
    	}
    	catch (Exception ex) {retVal = defaultVal;}
       	
    	return retVal;
    }

    /**
     * Needs a boxed Double; a Float attribute fails the cast and returns defaultVal.
     */
    public static double getMBeanValueDouble(String mbeanName,String attributeName,double defaultVal)
    {
		double retVal = defaultVal;
    	try
    	{
    		javax.management.ObjectName objectName = new javax.management.ObjectName(mbeanName);
            retVal = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attributeName);
    	}
    	catch (Exception ex) {retVal = defaultVal;}
       	
    	return retVal;
    }

    /**
     * Needs a boxed Float; a Double attribute fails the cast and returns defaultVal.
     */
    public static float getMBeanValueFloat(String mbeanName,String attributeName,float defaultVal)
    {
		float retVal = defaultVal;
    	try
    	{
    		javax.management.ObjectName objectName = new javax.management.ObjectName(mbeanName);
            retVal = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(objectName, attributeName);
    	}
    	catch (Exception ex) {retVal = defaultVal;}
       	
    	return retVal;
    }

    /**
     * All registrations share one try block, so the first failure, such as a duplicate name or a
     * null counter, skips every later registration and is only logged. The vhost listeners below
     * sit outside the try and are added regardless.
     */
    private final void registerMBeans()
    {
    	try
    	{
        	org.apache.commons.modeler.Registry registry = null;
	    	// Without a server there is nothing to register, which is the no-argument
	    	// constructor's case.
	    	if (server != null)
	    	{
	        	String objectNamePrefix = getObjectNamePrefix();
				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				// Each component is registered with its runtime class name as the modeler type,
				// under the prefix plus a per-component suffix.
				registry.registerComponent((Object)server, objectNamePrefix+Base64.valueOf("", 53 - 29), server.getClass().getName());
				
				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				// The aggregate I/O counter is registered first, then the indexed counters in the
				// order 0, 1, 2, 4, 3, each getter being called twice per step, once for the bean
				// and once for its class name.
				registry.registerComponent((Object)server.getIoPerformanceCounter(), objectNamePrefix+FileChunk.copyValueOf(1077 / 172, ""), server.getIoPerformanceCounter().getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getIoPerformanceCounter(0), objectNamePrefix+FileChunk.copyValueOf(47 * 21, ""), server.getIoPerformanceCounter(0).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getIoPerformanceCounter(1), objectNamePrefix+Base64.valueOf("", 1203 / 181), server.getIoPerformanceCounter(1).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getIoPerformanceCounter(2), objectNamePrefix+Base64.valueOf("", 60 + 40), server.getIoPerformanceCounter(2).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getIoPerformanceCounter(4), objectNamePrefix+FileChunk.copyValueOf(7 - 38, ""), server.getIoPerformanceCounter(4).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getIoPerformanceCounter(3), objectNamePrefix+Base64.valueOf("", 21 - -29), server.getIoPerformanceCounter(3).getClass().getName());
				
				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				// The connection counters follow the same aggregate-then-indexed pattern and the
				// same 0, 1, 2, 4, 3 order as the I/O counters.
				registry.registerComponent((Object)server.getConnectionCounter(), objectNamePrefix+Base64.valueOf("", 13 - -41), server.getConnectionCounter().getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);	
				registry.registerComponent((Object)server.getConnectionCounter(0), objectNamePrefix+Base64.valueOf("", 1039 / 195), server.getConnectionCounter(0).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);	
				registry.registerComponent((Object)server.getConnectionCounter(1), objectNamePrefix+FileChunk.copyValueOf(61 * 57, ""), server.getConnectionCounter(1).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);	
				registry.registerComponent((Object)server.getConnectionCounter(2), objectNamePrefix+Base64.valueOf("", 606 / 134), server.getConnectionCounter(2).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);	
				registry.registerComponent((Object)server.getConnectionCounter(4), objectNamePrefix+Base64.valueOf("", 85 - 13), server.getConnectionCounter(4).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getConnectionCounter(3), objectNamePrefix+FileChunk.copyValueOf(23 * 7, ""), server.getConnectionCounter(3).getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);	
				registry.registerComponent((Object)server.getHandlerThreadPool(), objectNamePrefix+Base64.valueOf("", -49 - 16), server.getHandlerThreadPool().getClass().getName());

				registry = org.apache.commons.modeler.Registry.getRegistry(null, null);
				registry.registerComponent((Object)server.getTransportThreadPool(), objectNamePrefix+Base64.valueOf("", 6 + 73), server.getTransportThreadPool().getClass().getName());
  
				// The notifier singleton goes straight to the MBean server instead of through
				// registerComponent, which is why shutdown removes it with unregisterMBean.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(),new javax.management.ObjectName(getObjectNamePrefix()+Base64.valueOf("", 3 - 32)));
	    	}
	    	
    	}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.valueOf("", 53 * 11) + ex.toString());
		}
		
    	// The listener receives this agent so it can call back into it when vhosts change.
    	VHostSingleton.addVHostListener(new AdminVHostListener(this));
    	
    	if (vhostList != null)
		{
	    	AdminVHostItemListener vhli = new AdminVHostItemListener(this);
	    	vhostList.addVHostItemListener(vhli);
		}
    }

	/**
	 * A null config skips the connector entirely, leaving the MBeans reachable only inside the
	 * process.
	 */
	public void start(JMXRemoteConfig remoteConfig)
	{
		this.remoteConfig = remoteConfig;
		if (remoteConfig != null)
		{
			startJmxConnector(remoteConfig);
		}
	}
    
    /**
     * Initializes the JMX remote connector.
     */
    private final void startJmxConnector(JMXRemoteConfig remoteConfig)
    {
    	boolean enabled = remoteConfig.isEnabled();
    	int connectionPort = remoteConfig.getRmiConnectionPort();
    	int registryPort = remoteConfig.getRmiRegistryPort();
    	String ipAddress = remoteConfig.getIpAddress();
    	String rmiServerHostname = remoteConfig.getRmiServerHostName();
    	String passwordFile = remoteConfig.getPasswordFile();
    	String accessFile = remoteConfig.getAccessFile();
    	boolean isSSL = remoteConfig.isSSL();
    	boolean isAuthenticate = remoteConfig.isAuthenticate();
		
		if(!enabled)
		{
			return;
		}
		
    	// Environment map passed to the connector factory; the SSL socket factories and
    	// authentication file paths are added to it below as the config requires.
    	HashMap<String,Object> map = new HashMap<>();
    	String stringIpAddress = ipAddress;
    	
		System.setProperty(Base64.valueOf("", 75 + 111),"");
		map.put(FileChunk.copyValueOf(61 * 17, ""), "");
		
		System.setProperty(FileChunk.copyValueOf(498 / 75, ""),"");
		map.put(Base64.valueOf("", 34 - -19), "");
				
		// A non-empty RMI server host name replaces the host only in the URL that gets logged; the
		// URL actually bound below is still built from ipAddress.
		if (rmiServerHostname != null && rmiServerHostname.length() > 0)
		{
			System.setProperty(Base64.valueOf("", 102 - 27),rmiServerHostname);
			map.put(FileChunk.copyValueOf(870 / 217, ""),rmiServerHostname);
			stringIpAddress = rmiServerHostname;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.copyValueOf(378 / 121, "") + rmiServerHostname);
		}
		
		// The two URLs differ only in the host part: this one, built from ipAddress, is the one
		// passed to JMXServiceURL, while hostJmxServiceURL is only logged.
		String ipJmxServiceURL = FileChunk.copyValueOf(39 - 55, "")+ipAddress+""+connectionPort+FileChunk.copyValueOf(57 - 8, "")+ipAddress+""+registryPort+Base64.valueOf("", 19 * 55);
		String hostJmxServiceURL = FileChunk.copyValueOf(104 + 66, "")+stringIpAddress+""+connectionPort+FileChunk.copyValueOf(-18 - 36, "")+stringIpAddress+""+registryPort+Base64.valueOf("", 19 * 47);
		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.valueOf("", 6 - -61) + hostJmxServiceURL);
		
		// A failure to create the registry, for example because the port is already bound, is
		// logged and the method still goes on to build the connector.
		try
		{
			this.rmiRegistry = java.rmi.registry.LocateRegistry.createRegistry(registryPort);
		}
		catch (Exception ex) 
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(10 + 106, "")+ex.toString());
		}
		
		try
		{	
			// SSL installs the standard RMI SSL client and server socket factories in the
			// environment, so both ends use the JVM's default SSL settings.
			if (isSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.valueOf("", 321 / 74));
				javax.rmi.ssl.SslRMIClientSocketFactory csf = new javax.rmi.ssl.SslRMIClientSocketFactory();
				javax.rmi.ssl.SslRMIServerSocketFactory ssf = new javax.rmi.ssl.SslRMIServerSocketFactory();

				map.put(Base64.valueOf("", 139 / 36), csf);
				map.put(Base64.valueOf("", 766 / 174), ssf);
			}


			if (isAuthenticate)
			{
				try
				{
					// A missing or null password file stops here: the method returns before any
					// connector is created, although the RMI registry made above stays exported
					// until stopJmxConnector.
					if (passwordFile == null || !new File(passwordFile).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.copyValueOf(47 - -17, "")+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.valueOf("", 32 - 11)+passwordFile.replace("", ""));
						map.put(FileChunk.copyValueOf(57 - 29, ""),passwordFile);
					}
					
					// An empty access file path skips this block. A non-empty path that does not
					// exist only logs a warning, and the connector is then started with the
					// password file alone.
					if (accessFile.length() > 0)
					{ 
						if (!new File(accessFile).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.copyValueOf(63 - -39, "")+accessFile);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.copyValueOf(-39 - 50, "")+accessFile.replace("", ""));
							map.put(FileChunk.copyValueOf(769 / 200, ""),accessFile);
						}
					}
				}
				catch (Exception ex) 
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.valueOf("", 28 - 36)+ex.toString());
				}
			}
			
	        MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	        JMXServiceURL url = new JMXServiceURL(ipJmxServiceURL);
	        // The connector publishes the registry's MBean server, so every MBean registered in
	        // registerMBeans is reachable remotely.
	        connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, map, mbs);
	        if (connectorServer != null)
				connectorServer.start();
	        
			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.valueOf("", 407 / 96));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.valueOf("", 103 - 3)+ex.toString());
		}
    }
    
    /**
     * The connector is stopped before the registry is unexported.
     */
    private final void stopJmxConnector()
    {
    	if (connectorServer != null)
    	{
    		WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.copyValueOf(27 * 5, ""));
	    	try
	    	{
	    		// Whether stop succeeds or fails, the field is cleared afterwards, so the agent
	    		// never holds a connector it has already tried to stop.
	    		connectorServer.stop();
	    	}
	    	catch (Exception ex)
	    	{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.valueOf("", 58 - -12) + ex.toString());
	    	}
	    	connectorServer = null;
    	}
    	
    	if (rmiRegistry != null)
    	{
    		try
    		{
    			// The force flag unexports the registry even while calls are in progress,
    			// releasing its port.
    			UnicastRemoteObject.unexportObject(rmiRegistry, true);
    		}
	    	catch (Exception ex)
	    	{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.valueOf("", 38 + 73) + ex.toString());
	    	}
    		rmiRegistry = null;
    	}
    }
    
    /**
     * Unregistration runs only when a server was given, inside one try, so the first failing name
     * skips the rest. The connector is stopped in a separate try so it still shuts down when
     * unregistration fails.
     */
    public void shutdown()
    {
		try
		{
	    	if (server != null)
	    	{
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.copyValueOf(44 + 116, ""));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", -10 - -21));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.copyValueOf(-63 - 56, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 51 * 11));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 105 + 3));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.copyValueOf(663 / 139, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 1037 / 203));
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 524 / 138));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.copyValueOf(477 / 69, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 909 / 140));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+FileChunk.copyValueOf(9 * 43, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 242 / 60));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 42 - 16));

				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", 62 + 10));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getObjectNamePrefix()+Base64.valueOf("", -64 - 36));
				
				// The notifier was registered directly on the MBean server, so it is removed the
				// same way rather than through unregisterComponent.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new javax.management.ObjectName(getObjectNamePrefix()+FileChunk.copyValueOf(102 + 27, "")));
	    	}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.copyValueOf(-55 - -34, "") + ex.toString());
		}

		try
		{
			// stopJmxConnector already catches its own stop and unexport errors, so this outer
			// catch only sees failures outside those calls.
			stopJmxConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.valueOf("", -15 - -62) + e.toString());
			e.printStackTrace();
		}
    }

}
