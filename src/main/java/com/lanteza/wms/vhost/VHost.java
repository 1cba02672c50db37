/*
 * Represents one virtual host of the server. It owns the client table, the applications it loads
 * on demand, the network acceptors and sessions, its own thread pools and I/O scheduler, and the
 * counters that collect connection, license and I/O figures from its applications. A VHost is
 * built with a name, given its server through setServer, and started with init. init loads the
 * per-host configuration from the home path or the bootstrap config URL, sets up logging, and then
 * starts the watchdog thread, pools, idle workers, UDP transport, RTP and HTTP streamer contexts.
 * doWatchdog does the periodic housekeeping, and clientMap and applicationMap are shared between
 * all these paths under the reentrant applicationLock, while listener lists, acceptors and
 * adapters use their own monitors and are copied before callbacks run.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost {

	/**
	 * Live clients keyed by client id. Every read and write goes through applicationLock; entries
	 * are added by getClient(-1, true) and reparentClient and removed by removeClient.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Loaded applications keyed by name, holding Application values. getApplication fills it on
	 * first lookup and unloadApplication removes entries; every change happens under
	 * applicationLock's write lock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Net connection and media caster ids start from 100. getNextNetConnectionId and
	 * getNextMediaCasterId each synchronize on their own counter object, so concurrent increments
	 * do not interleave.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	/**
	 * Milliseconds a client may go without a touch before checkClientTimeout kills it. It is
	 * compared against differences of System.currentTimeMillis, so 90000 means 90 seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;	
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumSetBufferTime = 0;

	/**
	 * Worker count, poll frequency and minimum wait for idleWorkers. init reads them once before
	 * starting the workers, so changing them after init does not reach the running workers through
	 * this class.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;

	private int keepAliveTimeout = 2000;

	/**
	 * Size of this host's own transport pool; the handler pool below follows the same rule. init
	 * creates a pool only when the size is above zero. At zero or below the pool field stays null
	 * and the getter hands out the server's shared pool instead.
	 */
	private int coreTransportPoolSize = 100;

	private int coreHandlerPoolSize = 100;

	/**
	 * Thread count passed to ioScheduler.init during init, read after the configuration has been
	 * loaded.
	 */
	private int fileIOPoolSize = 20;

	/**
	 * Daemon thread created in init and halted in shutdown; null until init runs.
	 */
	private VHostWatchdog watchdog = null;

	private HostPortList hostPortList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;

	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();

	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Acceptors per HostPort. Each value is a small map with two entries, the IoAcceptor and its
	 * IoHandlerAdapter, stored under fixed keys. addAcceptor, removeAcceptor and getAcceptors
	 * synchronize on this map, and closeHostPort reads the IoAcceptor entry back by its key.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();

	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();

	private String homePath = null;

	/**
	 * General property bag. Besides configured values it holds the optional extension object and
	 * its Class, written by loadVHostExtension and read back by invokeExtensionMethod.
	 */
	protected WMSProperties properties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private List applicationListeners = new ArrayList();
	private List acceptorListeners = new ArrayList();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-type I/O counters in six slots. The constructor fills this array and
	 * connectionCounterSimples in one loop bounded by this array's length, so both arrays must
	 * keep the same size. Valid type indexes are 0 to 5.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[6];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One LicenseCounter for each license type, nine slots, each built with its index as its type.
	 * getApplication attaches one LicenseNotifier per slot to every new application, and
	 * getLicenseCounter returns null for an index of 9 or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[9];

	/**
	 * Inner-class validator created with this host as owner. It consults the host's counters and
	 * limits, then the server's own validator.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);

	private ConnectionCounterSimple connectionCounterSimples[] = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Host-wide connection cap checked by ConnectionValidator. A value of 0 or below turns the
	 * check off.
	 */
	private int connectionLimit = 0;

	/**
	 * Filled from the MP3 tag configuration in loadConfigFiles. getMp3TagMap hands out this same
	 * map object.
	 */
	public Map mp3TagMap = new HashMap();

	/**
	 * Guards clientMap and applicationMap. The lock is reentrant: startApplicationInstance and
	 * startStartupStreams hold the write lock and then call getApplication, which takes the read
	 * and write locks again on the same thread.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;

	/**
	 * Created in the constructor, configured and started in init, and halted at the start of
	 * shutdown. Idle listeners are added and removed through this host.
	 */
	private IdleWorkersUtil idleWorkers = null;

	/**
	 * Registry of open network sessions. killClient and killRTSPSession scan it by session
	 * attribute, and the scheduled read and write statistics getters read from it.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	/**
	 * Class name of the IFasterByteArrayOutputStream implementation, and the Class resolved from
	 * it. getOutputStream instantiates the resolved class; a failed lookup leaves the class null.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;

	/**
	 * Shared client id source taken from the server in the constructor. getClient draws new ids
	 * from it and removeClient hands them back.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Adapters by id, guarded by synchronizing on the map itself. Readers copy the keys or values
	 * before working with them.
	 */
	private Map<String,IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String,IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	/**
	 * Startup stream definitions, appended by addStartupStream under the list's monitor and walked
	 * by startStartupStreams and stopStartupStreams.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	//################################################################################
	// Methods
	//################################################################################	

	/*
	 * Constructor for VHost instances
	 */	
	public VHost(String name)
	{
		this.name=name;
		// Both connection helpers get a reference back to this host during construction, before
		// init has loaded any configuration.
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		// Server.getInstance() must already return the running server, because the client id
		// generator is taken from it here.
		this.clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// Resolves the default output stream class right away. A failed Class.forName is only
		// logged, and getOutputStream then returns null.
		setByteArrayOutputStreamBaseClassPath(FileChunk.copyValueOf(-25 - -55, ""));
		
		// Fills both six-slot arrays in one pass, so their lengths must stay equal.
		for(int ii=0;ii<this.ioPerformanceCounters.length;ii++)
		{
			this.ioPerformanceCounters[ii] = new IOPerformanceCounter();
			this.connectionCounterSimples[ii] = new ConnectionCounterSimple();
		}
		
		// The index doubles as the license type, so licenseCounters[t] and getLicenseCounter(t)
		// always agree. Each counter is linked to this host's LicenseValidator.
		for(int ii=0;ii<this.licenseCounters.length;ii++)
		{
			this.licenseCounters[ii] = new LicenseCounter(ii);
			this.licenseCounters[ii].setLicenseValidator(this.licenseValidator);
		}
		// Runs last so that the optional extension receives a host whose counters and helpers
		// already exist.
		loadVHostExtension();
	}	
	/**
	 * Loads an optional extension class by name, instantiates it through its no-argument
	 * constructor, and calls its public method that takes an IVHost, passing this host. Only after
	 * that call succeeds are the instance and its Class stored in properties. If any step throws,
	 * the exception is swallowed, nothing is stored, and every later invokeExtensionMethod call
	 * does nothing.
	 */
	private final void loadVHostExtension()
	{
		try
		{
			Class extensionClass = Class.forName(Base64.valueOf("", 740 / 152));
			if (extensionClass != null)
			{
				Object extensionObj = extensionClass.newInstance();
				if (extensionObj != null)
				{
					Method invokeMethod = extensionClass.getMethod(FileChunk.copyValueOf(704 / 193, ""),IVHost.class);
					if(invokeMethod != null)
					{
						invokeMethod.invoke(extensionObj,this);
						// These two entries are what invokeExtensionMethod later reads back from
						// properties.
						properties.put(Base64.valueOf("", -31 - 2),extensionObj);
						properties.put(FileChunk.copyValueOf(571 / 114, ""),extensionClass);
					}
				}
			}
		}
		catch(Exception e)
		{
			// the extension is optional
		}
		
	}
	
	/**
	 * Calls a public no-argument method named strMethod on the stored extension object. If no
	 * extension was stored, or the method is missing or throws, it returns quietly because every
	 * exception is caught.
	 */
	private final void invokeExtensionMethod(String strMethod)
	{
		try
		{
			Class extensionClass = (Class)properties.get(Base64.valueOf("", 37 * 35));
			if (extensionClass != null)
			{
				Object extensionObj = properties.get(FileChunk.copyValueOf(35 * 39, ""));
				if (extensionObj != null)
				{
					Method invokeMethod = extensionClass.getMethod(strMethod);
					if(invokeMethod != null)
					{
						invokeMethod.invoke(extensionObj);
					}
				}
			}
		}
		catch(Exception e)
		{
			// the extension is optional
		}
	}
	/**
	 * Extension lifecycle hooks, each passing a fixed method name to invokeExtensionMethod. init
	 * calls initWinMedia as its final step.
	 */
	public void initWinMedia()
	{
		invokeExtensionMethod(FileChunk.copyValueOf(61 - 31, ""));
	}
	public void startWinMedia()
	{
		invokeExtensionMethod(FileChunk.copyValueOf(-42 - -11, ""));	
	}
	public void stopWinMedia()
	{
		invokeExtensionMethod(FileChunk.copyValueOf(-7 - -36, ""));
	}
	

	/*
	 * Set reference to the server for this VHost instance
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}	

	/*
	 * Initialize the VHost instance with the specified home path.
	 */	
	@NoMBean
	public void init(String homePath)
	{
		// homePath must be set before loadConfigFiles, which builds every configuration file path
		// from it.
		this.homePath=normalizePath(homePath);
		// Configuration loads before logging, the watchdog and the pools. Any values the loaders
		// apply to this host through its setters, such as pool sizes or idle settings, are
		// therefore in place when the steps below read them.
		loadConfigFiles();

		// Per-host logging is set up only after configuration, and only when the host has a home
		// path of its own (see initLogging).
		initLogging();
		
		this.watchdog=new VHostWatchdog(this,500);
		this.watchdog.setName(FileChunk.copyValueOf(22 + 115, ""));
		// A daemon thread does not keep the JVM running by itself, so a host that is never shut
		// down does not block process exit.
		this.watchdog.setDaemon(true);
		this.watchdog.start();

		// Sized by fileIOPoolSize as it stands after configuration.
		this.ioScheduler.init(this.fileIOPoolSize);

		// A size of zero or less leaves transportThreadPool null, so getTransportThreadPool falls
		// back to the server's pool. The handler pool below works the same way.
		if(this.coreTransportPoolSize>0)
		{
			this.transportThreadPool = new ThreadPool(this, Base64.valueOf("", 47 - -9) + this.name);
			this.transportThreadPool.init(this.coreTransportPoolSize);
		}

		if(this.coreHandlerPoolSize>0)
		{
			this.handlerThreadPool = new ThreadPool(this, FileChunk.copyValueOf(407 / 80, "") + this.name);
			this.handlerThreadPool.init(this.coreHandlerPoolSize);
		}

		// Settings go in before start(); later changes to the fields are not forwarded here.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		// UDP transport, then the RTP and HTTP streamer contexts, start after the pools exist.
		// shutdown stops the two contexts first.
		udpTransportManager.init(this);
		
		rtpContext.init();
		httpStreamerContext.init();

		initWinMedia();
	}
	
	/**
	 * Tells whether this host shares the server's home directory. With URL-based server
	 * configuration it answers false without touching the file system. Otherwise it compares two
	 * File objects; File.equals compares the path names as written, so two spellings of the same
	 * folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if(Bootstrap.isServerURLConfig())
			return false;
		File homeFile = new File(this.homePath);
		String serverHomePath = Bootstrap.getServerHome(1);
		File appFilePath = new File(serverHomePath);
		return homeFile.equals(appFilePath);
	}
	
	private final void initLogging()
	{
		// A host that shares the server home keeps the server's logging; only a separate home gets
		// its own setup.
		if(!this.isHomePathAppPath())
		{
			// Path of the host's own logging configuration under its home folder. When this file
			// exists it wins over the config URL.
			String logFilePath = this.homePath + File.separatorChar + Base64.valueOf("", 736 / 186) + 
					File.separatorChar + 
					FileChunk.copyValueOf(73 + 23, "");
			if(new File(logFilePath).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logFilePath),this);
			}
			else
			{
				// Without a local file, the logging configuration is requested from the bootstrap
				// config URL, with this host's URL-encoded name as a parameter. With neither
				// source, logging is left as it is.
				String configURL = Bootstrap.getConfigURL();
				if(configURL != null)
				{
					String urlStr = URLUtils.appendParamsToUrl(configURL,
							FileChunk.copyValueOf(1413 / 203, "")+URLUtils.encodeValue(this.getName())+
							Base64.valueOf("", 15 * 15)+URLUtils.encodeValue(FileChunk.copyValueOf(137 / 35, "")));				
					WMSLoggerFactory.initializeLogging(urlStr,this);
				}
			}
		}
	}

	/*
	 * Shutdown the VHost instance
	 */
	public void shutdown()
	{
		// Scratch list reused twice: it first holds client ids, is cleared, and then holds
		// application names.
		List appNames = new ArrayList();

		// Streaming contexts and idle workers stop before clients and applications are torn down.
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		
		idleWorkers.halt();

		// The write lock spans all client kills and application unloads. killClient, removeClient
		// and unloadApplication take the same lock again, which the reentrant lock allows on this
		// thread.
		applicationLock.writeLock().lock();
		try
		{
			// Ids are copied out first because killClient removes entries from clientMap. Removing
			// from a HashMap while iterating its key set would throw
			// ConcurrentModificationException.
			appNames.addAll(this.clientMap.keySet());
			for(int ii=0;ii<appNames.size();ii++)
			{
				killClient((Integer)appNames.get(ii));	
			}

			appNames.clear();

			// Application names are copied for the same reason: unloadApplication removes entries
			// from applicationMap.
			Iterator iter = this.applicationMap.keySet().iterator();
			while(iter.hasNext())
			{
				String s = (String)iter.next();
				appNames.add(new String(s));
			}

			for(int ii=0;ii<appNames.size();ii++)
			{
				IApplication app = getApplication((String)appNames.get(ii)); 
				
				// The logging context is cleared before and after each unload, so one
				// application's context does not leak into the next log lines.
				VHostUtils.clearLoggingContext();
				// true asks for an instant shutdown, unlike the false used by shutdownApplication
				// and the watchdog.
				if(app != null)
					unloadApplication(app, true);
				VHostUtils.clearLoggingContext();
			}
			appNames.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 15 * 3)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		// The watchdog stops only after the applications are gone.
		watchdog.halt();

		// Pools are terminated and set to null. From then on, getTransportThreadPool and
		// getHandlerThreadPool return the server's pools.
		if(this.transportThreadPool != null)
		{
			this.transportThreadPool.terminate();
			this.transportThreadPool=null;
		}

		if(this.handlerThreadPool != null)
		{
			this.handlerThreadPool.terminate();
			this.handlerThreadPool=null;
		}

		if(this.ioScheduler != null)
			this.ioScheduler.terminate();
		// ioScheduler stays null from here on, so getIOScheduler returns null after shutdown.
		this.ioScheduler=null;

	}

	public void shutdownApplication(String applicationName)
	{
		// Holds the write lock so that other methods of this host that take it cannot reach the
		// application between its instances being shut down and its removal. An unknown name does
		// nothing.
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application)this.applicationMap.get(applicationName);
			if(application != null)
			{
				// Each instance is shut down by name before the application itself is unloaded
				// with a non-instant shutdown.
				for(String instanceName : application.getAppInstanceNames())
				{
					application.shutdownAppInstance(instanceName);
				}

				unloadApplication(application,false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(-13 - 50, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	/**
	 * Uses the default instance name.
	 */
	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName,null);
	}
	
	/**
	 * Makes sure the named application and instance exist. A null application or instance name is
	 * replaced by a fixed default, and getApplication loads the application when its folder
	 * exists. The result is true only when getAppInstance returns a non-null instance. The write
	 * lock is held throughout, so the watchdog cannot unload the application between lookup and
	 * check. Exceptions are logged and give false.
	 */
	public boolean startApplicationInstance(String applicationName,String instanceName)
	{
		boolean success = false;
		applicationLock.writeLock().lock();
		try
		{
			if(applicationName==null)
				applicationName=Base64.valueOf("", 5 + 2);
			
			if(instanceName==null)
				instanceName=FileChunk.copyValueOf(321 / 46, "");
			
			IApplication application = getApplication(applicationName);
			if(application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(instanceName);
				if (appInstance != null)
					success = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(63 * 45, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return success;
	}
	
	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName,null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, then calls touch() on the instance. Returns false
	 * when the application cannot be found or no instance comes back.
	 */
	public boolean touchApplicationInstance(String applicationName,String instanceName)
	{
		boolean success = false;
		applicationLock.writeLock().lock();
		try
		{
			if(applicationName==null)
				applicationName=Base64.valueOf("", 60 - 4);
			
			if(instanceName==null)
				instanceName=Base64.valueOf("", -55 - 5);
			
			IApplication application = getApplication(applicationName);
			if(application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(instanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					success = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(97 + 6, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return success;
	}
	
	/**
	 * Collects application folder names: the subdirectories of the host's applications folder,
	 * then any names the bootstrap config URL reports for this host. Both sources go into one
	 * list, so a name present in both appears twice. A missing local folder only skips the first
	 * part.
	 */
	public List getApplicationFolderNames()
	{
		List names = new ArrayList();

		String path = getHomePath() + FileChunk.copyValueOf(281 / 43, "");
		File file = new File(path);
		if(file.exists())
		{
			File[] files = file.listFiles();
			for(int ii=0;ii<files.length;ii++)
			{
				File app = files[ii];
				if(app.getName().startsWith(""))
					continue;

				if(app.exists())
				{
					if(app.isDirectory())
						names.add(app.getName());
				}
			}
		}

		String configURL = Bootstrap.getConfigURL();
		if(configURL != null)
		{
			String urlStr = URLUtils.appendParamsToUrl(configURL,
					FileChunk.copyValueOf(31 - 41, "")+URLUtils.encodeValue(getName())+
					Base64.valueOf("", -7 + 19)+URLUtils.encodeValue(FileChunk.copyValueOf(61 * 63, "")));		

			names.addAll(VHostUtils.getApplicationFolders(urlStr));
		}
		
		return names;
	}
	
	/**
	 * Returns a snapshot of the loaded application names taken under the read lock. The caller may
	 * keep or change it without affecting the map.
	 */
	public List getApplicationNames()
	{
		List names = new ArrayList();

		applicationLock.readLock().lock();
		try
		{
			names.addAll(this.applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", -41 - 24)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return names;
	}

	/**
	 * Folds the application's I/O counters into the host total before shutting it down, so its
	 * traffic stays counted after it is gone. Shutdown runs before removal, so while it runs
	 * getApplication still returns this application. The entry is then removed under the write
	 * lock, and listeners are notified after this method's hold on the lock is released; callers
	 * may still hold the lock.
	 */
	private final void unloadApplication(IApplication application, boolean instant)
	{
		((Application)application).addIOPerformance(this.ioPerformanceCounter);
		application.shutdown(instant);
		applicationLock.writeLock().lock();
		try
		{
			String name = application.getName(); 	
			this.applicationMap.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(19 * 49, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		notifyApplicationDestroy(application);
	}

	/*
	 * Hook for normalizing the home path; the path is currently used unchanged.
	 */
	private final String normalizePath(String path)
	{
		return path;
	}

	/**
	 * Reads a configured value as a string from the properties bag.
	 */
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	/**
	 * Loads every per-host configuration section in a fixed order. Each section follows the same
	 * rule: a file under the home path is read through its file URL when it exists. Otherwise,
	 * when the bootstrap config URL is set, the section is requested from it with this host's name
	 * and a section identifier as URL-encoded parameters; otherwise an error naming the expected
	 * file is logged. The transcoder and DVR sections have no error branch. HTTP streamer adapters
	 * are initialised last.
	 */
	private final void loadConfigFiles()
	{
		// Read once here; null means the server is configured from local files only.
		String configURL = Bootstrap.getConfigURL();
		
		//<streamtypes>
		String streamTypesCfg=homePath+File.separatorChar+Base64.valueOf("", 427 / 93)+File.separatorChar+FileChunk.copyValueOf(75 + 56, "");
		// Stream type definitions fill streamTypes, which getStreamTypes later hands out.
		if(new File(streamTypesCfg).exists())
			StreamUtils.loadConfigFile(streamTypes,URLUtils.pathToFileURL(streamTypesCfg));
		else if(configURL != null)
		{
			String urlStr = URLUtils.appendParamsToUrl(configURL,
					Base64.valueOf("", 19 - 24)+URLUtils.encodeValue(getName())+
					FileChunk.copyValueOf(35 * 41, "")+URLUtils.encodeValue(Base64.valueOf("", 44 + 56)));		

			StreamUtils.loadConfigFile(streamTypes,urlStr);
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(290 / 44, "")+streamTypesCfg);
		//</streamtypes>

		//<mediareaders>
		String mediaReadersCfg=homePath+File.separatorChar+Base64.valueOf("", 67 + 63)+File.separatorChar+FileChunk.copyValueOf(106 + 126, "");
		// Media reader definitions fill mediaReaders, which getMediaReaderContentType queries.
		if(new File(mediaReadersCfg).exists())
			MediaReaderUtils.loadConfigFile(mediaReaders,URLUtils.pathToFileURL(mediaReadersCfg));
		else if(configURL != null)
		{
			String urlStr = URLUtils.appendParamsToUrl(configURL,
					FileChunk.copyValueOf(96 + 6, "")+URLUtils.encodeValue(getName())+
					FileChunk.copyValueOf(103 + 87, "")+URLUtils.encodeValue(Base64.valueOf("", 81 + 93)));		

			MediaReaderUtils.loadConfigFile(mediaReaders,urlStr);
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(33 * 9, "")+mediaReadersCfg);
		//</mediareaders>

		//<mediawriters>
		String mediaWritersCfg=homePath+File.separatorChar+Base64.valueOf("", 730 / 126)+File.separatorChar + 
				FileChunk.copyValueOf(61 * 61, "");
		// Media writer definitions fill mediaWriters.
		if(new File(mediaWritersCfg).exists())
			MediaWriterUtils.loadConfigFile(mediaWriters,URLUtils.pathToFileURL(mediaWritersCfg));
		else if(configURL != null)
		{
			String urlStr = URLUtils.appendParamsToUrl(configURL,
					Base64.valueOf("", 19 * 47)+URLUtils.encodeValue(getName())+
					Base64.valueOf("", -43 - -48) + URLUtils.encodeValue(FileChunk.copyValueOf(25 - 52, "")));		

			MediaWriterUtils.loadConfigFile(mediaWriters,urlStr);
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 35 * 23) + mediaWritersCfg);
		//</mediawriters>

		//mp3 tags
		String mp3TagsCfg=this.homePath + File.separatorChar + Base64.valueOf("", -7 - -48) + File.separatorChar + Base64.valueOf("", 36 + 117);
		// MP3 tag mappings go straight into the public mp3TagMap.
		if (new File(mp3TagsCfg).exists())
		{
			VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.pathToFileURL(mp3TagsCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						Base64.valueOf("", 33 * 39)+URLUtils.encodeValue(getName())+
						FileChunk.copyValueOf(-40 - -20, "") + URLUtils.encodeValue(Base64.valueOf("", 632 / 91)));	
				VHostUtils.loadMP3TagMap(this.mp3TagMap, urlStr);			
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 53 - 10)+mp3TagsCfg);
			}
		}
		//end mp3 tags

		//<httpstreamers>
		String httpStreamerCfg=this.homePath + File.separatorChar + FileChunk.copyValueOf(54 + 118, "") + File.separatorChar + Base64.valueOf("", 796 / 117);
		// The HTTP streamer loader receives this host rather than a list, so it works on the host
		// itself. Any adapters it registers are initialised at the end of this method.
		if (new File(httpStreamerCfg).exists())
		{
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL, FileChunk.copyValueOf(194 / 35, "")+URLUtils.encodeValue(getName())+Base64.valueOf("", -14 - 21)+URLUtils.encodeValue(Base64.valueOf("", 73 - 55)));		
				HTTPStreamerUtils.loadConfigFile(this, urlStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(1124 / 178, "")+httpStreamerCfg);
			}
		}
		//</httpstreamers>
		
		String packetizerCfg=homePath+File.separatorChar+FileChunk.copyValueOf(-1 - 5, "")+ File.separatorChar+Base64.valueOf("", 261 / 51);
		// Live packetizer settings, loaded through the host.
		if (new File(packetizerCfg).exists())
		{
			LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.pathToFileURL(packetizerCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						FileChunk.copyValueOf(9 * 43, "")+URLUtils.encodeValue(getName())+
						Base64.valueOf("", 421 / 84)+URLUtils.encodeValue(Base64.valueOf("", -7 - 60)));		
				LiveStreamPacketizerUtils.loadConfigFile(this,urlStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 61 * 57)+packetizerCfg);
			}
		}
		
		// Transcoder settings. When neither the file nor the config URL is available, nothing is
		// logged.
		String transcodeCfg=homePath+File.separatorChar+FileChunk.copyValueOf(-28 - 41, "")+ File.separatorChar+FileChunk.copyValueOf(291 / 46, "");
		if (new File(transcodeCfg).exists())
		{
			LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.pathToFileURL(transcodeCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						Base64.valueOf("", 1109 / 162)+URLUtils.encodeValue(getName())+
						Base64.valueOf("", 112 - 71)+URLUtils.encodeValue(FileChunk.copyValueOf(443 / 115, "")));		
				LiveStreamTranscoderUtils.loadConfigFile(this,urlStr);
			}
		}
		
		
		String dvrCfg=homePath+File.separatorChar+Base64.valueOf("", 2 + 22)+ File.separatorChar+Base64.valueOf("", -41 - 40); 
		// DVR settings. As with the transcoder block, a missing source is not logged.
		if (new File(dvrCfg).exists())
		{
			DvrUtils.loadConfigFile(this,URLUtils.pathToFileURL(dvrCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						Base64.valueOf("", 462 / 111)+URLUtils.encodeValue(getName())+
						Base64.valueOf("", 51 * 45)+URLUtils.encodeValue(FileChunk.copyValueOf(119 + 120, "")));		
				DvrUtils.loadConfigFile(this,urlStr);
			}
		}
		
		//<vhost>
		String vhostCfg=homePath+File.separatorChar+Base64.valueOf("", -58 - -56)+ File.separatorChar+FileChunk.copyValueOf(1051 / 243, "");
		// Host settings are loaded after the media sections. init reads pool sizes and idle
		// settings only after this method returns, so host settings applied here take effect
		// there.
		if (new File(vhostCfg).exists())
		{
			VHostUtils.loadConfigFile(this,URLUtils.pathToFileURL(vhostCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						Base64.valueOf("", 111 - 95)+URLUtils.encodeValue(getName())+
						Base64.valueOf("", 189 / 33)+URLUtils.encodeValue(FileChunk.copyValueOf(37 * 11, "")));		
				VHostUtils.loadConfigFile(this,urlStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 13 + 16)+vhostCfg);
			}
		}
		
		
		// Media caster settings, loaded through the host.
		String mcCfg=homePath+File.separatorChar+FileChunk.copyValueOf(393 / 124, "")+ File.separatorChar+FileChunk.copyValueOf(43 * 7, "");
		if (new File(mcCfg).exists())
		{
			MediaCasterUtils.loadConfigFile(this,URLUtils.pathToFileURL(mcCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						FileChunk.copyValueOf(1165 / 215, "")+URLUtils.encodeValue(getName())+
						Base64.valueOf("", 895 / 191)+URLUtils.encodeValue(Base64.valueOf("", 894 / 215)));		
				MediaCasterUtils.loadConfigFile(this,urlStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 33 - 62)+mcCfg);
			}
		}
		
		// RTP settings go to the RTP context, which was built with this host in its field
		// initializer and is initialised later in init.
		String rtpConfig=homePath+File.separatorChar+Base64.valueOf("", 63 + 88)+ File.separatorChar+Base64.valueOf("", 49 - -38);
		if (new File(rtpConfig).exists())
		{
			RTPUtils.loadConfigFile(this.getRTPContext(), URLUtils.pathToFileURL(rtpConfig));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						Base64.valueOf("", 258 / 54)+URLUtils.encodeValue(getName())+
						Base64.valueOf("", 25 - -62)+URLUtils.encodeValue(FileChunk.copyValueOf(51 - -37, "")));		
				RTPUtils.loadConfigFile(this.getRTPContext(), urlStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 614 / 111)+rtpConfig);
			}
		}
		
		
		// Authentication settings, loaded through the host.
		String authCfg=homePath+File.separatorChar+FileChunk.copyValueOf(16 + 83, "")+ File.separatorChar+Base64.valueOf("", 804 / 206);
		if (new File(authCfg).exists())
		{
			AuthenticationUtils.loadConfigFile(this,URLUtils.pathToFileURL(authCfg));
		}
		else
		{
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(configURL,
						FileChunk.copyValueOf(94 - 88, "")+URLUtils.encodeValue(getName())+
						FileChunk.copyValueOf(103 + 42, "")+URLUtils.encodeValue(FileChunk.copyValueOf(8 - 57, "")));		
				AuthenticationUtils.loadConfigFile(this,urlStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(55 - -25, "")+authCfg);
			}
		}
		
		
		
		// Startup stream definitions. VHostUtils.loadStartupStreams receives this host, and
		// startStartupStreams later walks the startupStreams list.
		String startupCfg=homePath+File.separatorChar+Base64.valueOf("", -29 - 27)+File.separatorChar+Base64.valueOf("", 45 + 90);
		if (new File(startupCfg).exists())
		{
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupCfg));
		}
		else
		{
			if(configURL != null)
			{
				String URL = URLUtils.appendParamsToUrl(configURL,
						Base64.valueOf("", 52 + 86)+URLUtils.encodeValue(getName())+
								Base64.valueOf("", 27 * 59)+URLUtils.encodeValue(Base64.valueOf("", 838 / 126)));
				VHostUtils.loadStartupStreams(this, URL);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(56 + 114, "")+startupCfg);
			}
		}

		// Runs after every section is loaded, so adapters registered while the HTTP streamer
		// configuration was read are in the map when init() is called on them.
		initHTTPStreamerAdapters();
		
		
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return this.streamTypes;
	}

	public int getClientTimeout()
	{
		return this.clientTimeout;
	}

	/**
	 * Each call returns the counter's next value. Synchronizing on the counter keeps concurrent
	 * increments from interleaving.
	 */
	public int getNextNetConnectionId()
	{
		synchronized(netConnectionIdCounter)
		{
			return this.netConnectionIdCounter.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdCounter)
		{
			return this.mediaCasterIdCounter.incMediaCasterID();
		}
	}
	
	/**
	 * Looks up or creates a client. clientId -1 with create true draws a new id from
	 * clientIdGenerator and registers a new Client under the write lock, while -1 with create
	 * false returns null. Any other id is a plain lookup under the read lock and gives null when
	 * unknown. A failure while constructing the Client is logged and null is returned.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client=null;
		if(clientId==-1)
		{
			if(create)
			{
				// The id is drawn before the lock is taken; removeClient hands it back to the
				// generator.
				int newClientId = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this,newClientId);
					this.clientMap.put(new Integer(newClientId), client);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(3 * 63, "")+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		}
		else
		{
			applicationLock.readLock().lock();
			client = this.clientMap.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	/**
	 * Moves a client from its current host to this one. It is removed from the old host's map
	 * under that host's lock, then added here under this host's lock. The two locks are never held
	 * together, so two hosts moving clients toward each other cannot deadlock on them, but for a
	 * moment the client is in neither map. The id is read before removal and reused as the new
	 * key.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVHost = (VHost)client.getVHost();
		oldVHost.applicationLock.writeLock().lock();
		int clientId=client.getClientId();
		try
		{
			oldVHost.clientMap.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(17 * 17, "")+e.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}   			
		applicationLock.writeLock().lock();
        try
        {   			        
			// The client learns its new host before it becomes visible in this host's map.
			client.reparentClient(this);
			this.clientMap.put(new Integer(clientId), client);
        }
        catch(Exception e)
        {   			
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(55 * 5, "")+e.toString());
        }
        finally
        {
        	applicationLock.writeLock().unlock();
        }
	}
	/**
	 * Lookup only; this overload never creates a client.
	 */
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}
	
	/**
	 * Runs each loaded application's watchdog and unloads applications left with no instances.
	 * Names are copied under the read lock and the lock is dropped, so the application watchdogs
	 * run without blocking lookups. Each name is fetched again through getApplication, which
	 * reloads the application if it was unloaded meanwhile and its folder still exists.
	 */
	private final void doApplicationWatchdog()
	{
		applicationLock.readLock().lock();
		List applications = new ArrayList(this.applicationMap.keySet());
		applicationLock.readLock().unlock();

		for(int ii=0; ii < applications.size(); ii++)
		{
			Application application = (Application)getApplication((String)applications.get(ii));
			if (application != null)
			{
				VHostUtils.clearLoggingContext();
				application.doWatchdog();
				
				// This local refers to the same lock object as the field.
				WMSReadWriteLock applicationLock = getApplicationLock();
			
				// The instance count is checked and the application unloaded under the write lock,
				// so methods of this host that create instances under the same lock cannot add one
				// between the check and the unload.
				applicationLock.writeLock().lock();
				try
				{
					// The count is read after the application's own watchdog has run; a count of 0
					// unloads it non-instantly.
					if(application.getInstanceCount() == 0)
					{
						unloadApplication(application, false);
					}
					
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(652 / 202, "")+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		applications.clear();
	}

	/**
	 * Periodic housekeeping in a fixed order: client timeouts, application watchdogs, I/O
	 * statistics, UDP idle work, then RTP checks. Each stage has its own try block, so an
	 * exception in one stage is logged and the later stages still run.
	 */
	@NoMBean
	public void doWatchdog()
	{
		// Set to true to log the start of the first three stages.
		boolean doWatchdogDebug=false;
		
		try
		{
			//client timeout watchdog
			if(doWatchdogDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", -41 - -31));
			checkClientTimeout();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 6 + 61)+e.toString());
		}

		try
		{
			//application watchdogs
			if(doWatchdogDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 27 * 57));
			doApplicationWatchdog();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.valueOf("", 971 / 166)+e.toString());
		}
		
		try
		{
			//IO Performance
			if(doWatchdogDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.copyValueOf(115 + 87, ""));
			updateApplicationIOPerformance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(1104 / 202, "")+e.toString());
		}
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(35 + 39, "")+e.toString());		}
		
		try
		{
			getRTPContext().doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.copyValueOf(1562 / 248, "")+e.toString());		}
	}

	/**
	 * Asks every loaded application to refresh its I/O statistics, working from a copy of the
	 * map's values taken under the read lock.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean iobDebug = false;

		applicationLock.readLock().lock();
		List applications=new ArrayList(this.applicationMap.values());
		applicationLock.readLock().unlock();

		if(iobDebug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 837 / 194)+applications.size());

		for(int ii=0; ii < applications.size(); ii++)
		{
			Application application = (Application)applications.get(ii);
			if(iobDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.valueOf("", 13 - 58)+application.getName());
			application.updateIOPerformance();
		}
	}
	
	/**
	 * Kills clients whose last touch is older than clientTimeout. Example with clientTimeout
	 * 90000: now 1,000,000 and touch 905,000 give 95,000, which is over the limit, so the client
	 * is killed. A touch of 950,000 gives 50,000 and the client stays.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long now=System.currentTimeMillis();
		List removeList=null;
		
		List tmpList=new ArrayList();
		// Ids are copied once. Each later lookup takes the read lock only briefly, so other
		// threads are not blocked for the whole scan, and a client removed in the meantime comes
		// back null and is skipped.
		applicationLock.readLock().lock();
		tmpList.addAll(this.clientMap.keySet());
		applicationLock.readLock().unlock();

		for(int ii=0; ii < tmpList.size(); ii++)
		{
			applicationLock.readLock().lock();
			Client client=(Client)this.clientMap.get(tmpList.get(ii));
			applicationLock.readLock().unlock();
			if(client!=null)
			{
				long elapsed = client.getTouch();

				// clients waiting for IO are not timed out
				if(!client.isWaitingForIO() && elapsed > 0 && (now - elapsed) > this.clientTimeout )
				{
					// removeList is created only when the first expired client is found.
					if(removeList==null)
						removeList=new ArrayList();
					removeList.add(tmpList.get(ii));
				}
				else if (elapsed == 0)
				{
					// A touch of 0 is set to now, so the timeout counts from the first pass that
					// sees the client and it gets a full clientTimeout before it can expire.
					client.touch();
				}

			}
		}

		if(removeList!=null)
		{
			for(int ii=0;ii<removeList.size();ii++)
			{
				int id=((Integer)removeList.get(ii)).intValue();
				
				
				// The client is looked up again because the map may have changed since the scan.
				applicationLock.readLock().lock();
				Client client=(Client)this.clientMap.get(removeList.get(ii));
				applicationLock.readLock().unlock();
				try
				{
					// Sets the client's thread context before the timeout log line and the kill;
					// any failure here is ignored.
					if(client != null)
						client.setThreadContext();
				}
				catch(Exception e)
				{
					
				}
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("", 17 * 5)+id+Base64.valueOf("", -47 - 2),
							FileChunk.copyValueOf(-13 - 38, ""),
							"",
							401,
							client.getClientId()+""
						);

				// killClient closes the client's sessions and then removes the client, releasing
				// its id.
				killClient(id);
				try
				{
					// Worker threads have their per-thread state cleared after each kill; other
					// thread types are left as they are.
					if((Thread.currentThread() instanceof VHostWorkerThread))
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch(Exception e)
				{
					
				}
			}
		}
	}

	/**
	 * Closes the first session whose session info carries the given RTSP session id. Sessions
	 * without the info attribute or without an RTSP id are skipped. When no session matches, or
	 * rtspSesionId is null, only the debug line is written. Any exception is logged and the method
	 * returns.
	 */
	public void killRTSPSession(String rtspSesionId)
	{
		IoSession rtspSession = null;
		try
		{
			
			for (Object sessionObj : sessionMap.getSessions())
			{
				IoSession session = (IoSession)sessionObj;
				// killClient matches sessions through the same kind of session info, by client id
				// instead of RTSP id.
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.valueOf("", 1380 / 210));
				if (sessionInfo == null)
					continue;
				
				String sessionRTSPSesionId = sessionInfo.getRTSPSessionId();
				if (sessionRTSPSesionId == null)
					continue;
				
				if (sessionRTSPSesionId.equals(rtspSesionId))
				{
					rtspSession = session;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.copyValueOf(743 / 231, "")+rtspSesionId);
			
			if (rtspSession != null)
				rtspSession.close();
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 24 - 4)+e.toString());
			return;
		}
	}
	
	/**
	 * Closes every session whose session info names client id, then removes the client. Matching
	 * sessions are collected first and closed afterwards, so removeSession never runs while the
	 * session collection is being walked. Each close and remove failure is swallowed separately,
	 * so the remaining sessions and removeClient are still handled. A client with no sessions is
	 * simply removed.
	 */
	public void killClient(int id)
	{
		Iterator it = sessionMap.getSessions().iterator();
		List removes = new ArrayList();
		while (it.hasNext())
		{
			IoSession session = (IoSession)it.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.copyValueOf(41 * 5, ""));
			if (sessionInfo == null)
				continue;
			
			int clientId = sessionInfo.getClientId();
			if (clientId == id)
				removes.add(session);			
		}
 
        Iterator i = removes.iterator();
        while (i.hasNext())
        {
        	IoSession session = (IoSession)i.next();
        	WMSLoggerFactory.getLogger(VHost.class).debug(Base64.valueOf("", 33 * 9)+id+"");
        	try
        	{
        		session.close();
        	}
        	catch(Exception e)
        	{
        		
        	}
        	try
        	{
        		// Closing is followed by an explicit removal from the session map.
        		removeSession(session);
        	}
        	catch(Exception e)
        	{
        		
        	}
        }

        WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.copyValueOf(57 * 59, "")+id+""+removes.size()+"");
		try
		{
			// removeClient runs even when no session matched.
			this.removeClient(id);
		}
    	catch(Exception e)
    	{
    		
    	}
	}
	
	/**
	 * Removes the client under the write lock, returns its id to clientIdGenerator, and then shuts
	 * the client down after this method's hold on the lock is released. The id is released even
	 * when no client with that id was registered.
	 */
	public void removeClient(int id)
	{
		IClient client=null;
		applicationLock.writeLock().lock();
		try
		{
			client=this.clientMap.remove(new Integer(id));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 27 * 57)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		clientIdGenerator.releaseId(id);

		if(client!=null)
		{
			((Client)client).shutdownClientInternal();
		}
	}

	public int getClientCount()
	{
		int count=0;
		applicationLock.readLock().lock();
		count=this.clientMap.size();
		applicationLock.readLock().unlock();
		return count;
	}  

	/*
	 * Returns true if the specified application is loaded.
	 */ 
	public boolean isApplicationLoaded(String applicationName)
	{
		// applicationName must not be null, and an empty name gives false without taking the lock.
		// Only loaded applications count; an existing folder alone is not enough.
		if(applicationName.length() == 0)
			return false;

		boolean appExists=false;
		applicationLock.readLock().lock();
		try
		{
			appExists=this.applicationMap.containsKey(applicationName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 582 / 95)+e.toString());
			
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		return appExists;
	}
	
	/*
	 * Get the named application, loading it if its folder exists.  Returns null otherwise.
	 */
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		// Returns the loaded application, loading it on first use. A read-locked lookup serves the
		// common case. On a miss the write lock is taken and the map checked again, because
		// another thread may have loaded the application between the two locks. applicationName
		// must not be null, and an empty name returns null.
		IApplication application=null;
		if(applicationName.length()==0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			application=(IApplication)this.applicationMap.get(applicationName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(717 / 186, ""));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		
		if(application == null)
		{	
			applicationLock.writeLock().lock();
			try
			{
				application=(IApplication)this.applicationMap.get(applicationName);

				if(application==null)
				{
					// A name is loaded only if it has a local folder or the config URL reports it;
					// any other name yields null and leaves the map unchanged.
					if(this.applicationExists(applicationName))
					{
						application=new Application(applicationName, this);
						// The application is registered before its listeners are attached and
						// notified, so lookups made from those callbacks on this thread find it.
						this.applicationMap.put(applicationName, application);
						
						WMSLoggerFactory.initContextLogging(application);
					
						// One ConnectionNotifier per application forwards its connection events to
						// this host's counters.
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						((Application)application).getConnectionCounter().addConnectionListener(connectionNotifier);
						
						// One LicenseNotifier for each of the nine license counters of the
						// application.
						for(int ii=0;ii<this.licenseCounters.length;ii++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(ii).addLicenseListener(licenseNotifier);
						}
						
						// Create listeners run while the write lock is still held.
						notifyApplicationCreate(application);
					}
				}
			}
			catch(Exception e)
			{
				// Failures are logged without detail, and an application already put into the map
				// stays there.
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(386 / 105, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		
		return application;
	}

	/*
	 * Returns true if there is a directory for the application in the home path
	 * or the configuration URL reports the application.
	 */
	public boolean applicationExists(String applicationName)
	{
		// A local directory settles it. The config URL is asked only when no directory exists,
		// with the host name, a section identifier and the application name as encoded parameters.
		boolean exists=false;
		String appPath = getHomePath() + Base64.valueOf("", 9 * 23) + applicationName;
		File appFile = new File(appPath);
		exists = appFile.exists() && appFile.isDirectory();
		
		if(!exists)
		{
			String configURL = Bootstrap.getConfigURL();
			if(configURL != null)
			{
				String urlStr = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
						Base64.valueOf("", 46 - 29) + URLUtils.encodeValue(getName()) +
						FileChunk.copyValueOf(23 * 61, "") + URLUtils.encodeValue(FileChunk.copyValueOf(218 / 57, "")) +
						Base64.valueOf("", 55 * 3) + URLUtils.encodeValue(applicationName));
				
				exists = VHostUtils.doesApplicationExist(urlStr);
			}
		}
		
		return exists;
	}
	
	/*
	 * Returns the path to home directory for the VHost
	 */
	public String getHomePath()
	{
		return this.homePath;
	}	

	@NoMBean
	public WMSProperties getProperties() {
		return properties;
	}	
	
	public int getCoreTransportPoolSize()
	{
		return this.coreTransportPoolSize;
	}	

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize=coreTransportPoolSize;
	}	

	public int getCoreHandlerPoolSize()
	{
		return this.coreHandlerPoolSize;
	}
	
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize=coreHandlerPoolSize;
	}

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return this.hostPortList;
	}	

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}	
	
	/**
	 * Falls back to the server's pool when this host has none: its size was zero or less at init,
	 * init has not run yet, or shutdown terminated it. getHandlerThreadPool works the same way.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		if(this.transportThreadPool == null)
			return Server.getInstance().getTransportThreadPool();
		
		return this.transportThreadPool;
	}	

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		if(this.handlerThreadPool == null)
			return Server.getInstance().getHandlerThreadPool();
		
		return this.handlerThreadPool;
	}
	
	public String getName()
	{
		return this.name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return this.adminInterfaceHostPort;
	}
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort hp)
	{
		this.adminInterfaceHostPort = hp;
	}
	
	/**
	 * Registers an acceptor and its handler for a HostPort. put replaces an existing entry for an
	 * equal HostPort without telling destroy listeners about the old one. Create listeners are
	 * notified while the acceptors monitor is still held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
	{
		synchronized(acceptors)
		{
			Map map = new HashMap();
			map.put(Base64.valueOf("", 14 + 91),acceptor);
			map.put(FileChunk.copyValueOf(1328 / 241, ""),ioHandler);
			this.acceptors.put(hostPort, map);

			notifyAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * An unregistered HostPort yields a null map, which is still passed to the destroy listeners.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			Map map = (Map)this.acceptors.remove(hostPort);

			notifyAcceptorDestroy(hostPort, map);
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate over it while acceptors are added or removed;
	 * the inner per-port maps are shared.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		Map map;
		synchronized(acceptors)
		{
			map = new HashMap(this.acceptors);
		}
		return map;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		this.idleWorkers.removeIdleWorkerListener(listener);
	}

    /*
     * Sessions 
     */
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

    @NoMBean
    public void notifySessionOpen(Object session, int sessionState, IClient client)
    {
    	sessionMap.notifySessionOpen(session,sessionState,client);
    }
    
	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	@NoMBean
    public List getSessions() 
    {
		return sessionMap.getSessions();
    }

	public int getFileIOPoolSize()
	{
		return this.fileIOPoolSize;
	}
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize=fileIOPoolSize;
	} 

    @NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}
    @NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}
    
    @NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}
	
	public int getNetConnectionProcessorCount()
	{
		return this.netConnectionProcessorCount;
	}
	
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the list's monitor and called outside it, so a listener may add
	 * or remove listeners without a ConcurrentModificationException. An exception from one
	 * listener stops the remaining ones.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		List copy;
		synchronized(applicationListeners)
		{
			copy = new ArrayList(applicationListeners);
		}

		Iterator iter = copy.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify notify = (IApplicationNotify)iter.next();
			notify.onApplicationCreate(app);
		}
	}

	/**
	 * Same copy-then-call pattern as notifyApplicationCreate, for destroy events.
	 */
	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		List copy;
		synchronized(applicationListeners)
		{
			copy = new ArrayList(applicationListeners);
		}

		Iterator iter = copy.iterator();
		while(iter.hasNext())
		{
			IApplicationNotify notify = (IApplicationNotify)iter.next();
			notify.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}
	
	/**
	 * Same copy-then-call pattern for acceptor creation; addAcceptor calls this while holding the
	 * acceptors monitor.
	 */
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		List copy;
		synchronized(acceptorListeners)
		{
			copy = new ArrayList(acceptorListeners);
		}

		Iterator iter = copy.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify notify = (IAcceptorNotify)iter.next();
			notify.onAcceptorCreate(hostPort, map);
		}
	}

	/**
	 * Same copy-then-call pattern for acceptor removal; the map may be null when removeAcceptor
	 * found no entry.
	 */
	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		List copy;
		synchronized(acceptorListeners)
		{
			copy = new ArrayList(acceptorListeners);
		}

		Iterator iter = copy.iterator();
		while(iter.hasNext())
		{
			IAcceptorNotify notify = (IAcceptorNotify)iter.next();
			notify.onAcceptorDestroy(hostPort, map);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}	
	
	/**
	 * Adds each loaded application's I/O figures into the host-wide counter and returns that
	 * shared counter object itself, not a copy. The application list is copied under the read lock
	 * so the additions run without it.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applications = null;
		
		applicationLock.readLock().lock();

		try
		{
			applications = new ArrayList(this.applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(61 * 21, "")+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (applications != null)
		{
			for(int ii=0; ii < applications.size(); ii++)
			{
				((Application)applications.get(ii)).addIOPerformance(this.ioPerformanceCounter);
			}
		}

		return this.ioPerformanceCounter;
	}
	
	/**
	 * Per-type variant. type must be 0 to 5 to index the six-slot array, otherwise
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List applications = null;
		
		applicationLock.readLock().lock();

		try
		{
			applications = new ArrayList(this.applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 5 + 56)+e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (applications != null)
		{
			for(int ii=0; ii < applications.size(); ii++)
			{
				((Application)applications.get(ii)).addIOPerformance(type,this.ioPerformanceCounters[type]);
			}
		}

		return this.ioPerformanceCounters[type];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;	
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return this.ioPerformanceCounters[type];	
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	/**
	 * type indexes the six simple counters that ConnectionNotifier updates by connection type.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return this.connectionCounterSimples[type];
	}
	
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}
	
	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return this.connectionLimit;
	}
	
	public void setConnectionLimit(int limit)
	{
		this.connectionLimit = limit;
	}	

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return this.mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return this.mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return this.mp3TagMap;
	}

	/**
	 * Publishes the host's running time in seconds as a global log value. elapsedTimer.getTime()
	 * is divided by 1000.0, so 1500 becomes 1.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.copyValueOf(174 / 51, ""), new Double(this.elapsedTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return this.applicationTimeout;
	}
	public void setApplicationTimeout(int timeout)
	{
		this.applicationTimeout=timeout;
	}

	public int getPingTimeout()
	{
		return this.pingTimeout;
	}
	public void setPingTimeout(int timeout)
	{
		this.pingTimeout=timeout;
	}
	
	public int getValidationFrequency()
	{
		return this.validationFrequency;
	}
	public void setValidationFrequency(int frequency)
	{
		this.validationFrequency=frequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return this.maximumPendingWriteBytes;
	}
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}
	
	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	/**
	 * Exposed so helpers outside this class can hold the same lock that guards clientMap and
	 * applicationMap.
	 */
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}
	
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}
	
	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}
	public int getClientIdleFrequency()
	{
		return this.clientIdleFrequency;
	}
	
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return this.rtpIdleFrequency;
	}
	
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public int getIdleCheckFrequency()
	{
		return this.idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleFrequency)
	{
		this.idleCheckFrequency = idleFrequency;
	}
	
	public int getIdleWorkerCount()
	{
		return this.idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}
	public int getKeepAliveTimeout()
	{
		return this.keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return this.netConnectionHostPortConfig;
	}
	
	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}
	
	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}
	
	public int getNetConnectionIdleFrequency()
	{
		return this.netConnectionIdleFrequency;
	}
	
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}
	
	public String getByteArrayOutputStreamBaseClassPath()
	{
		return this.byteArrayOutputStreamBaseClassPath;
	}
	
	/**
	 * The cached Class is cleared before resolving, so a failed lookup leaves null rather than the
	 * previously resolved class; the failure is logged with the class name.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String ClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = ClassPath;
		this.byteArrayOutputStreamClass = null; 
		
		try
		{
			this.byteArrayOutputStreamClass = Class.forName(ClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.valueOf("", -61 - -24)+ClassPath+FileChunk.copyValueOf(-12 - 1, "")+e.toString());
		}
	}
	
	/**
	 * Creates a fresh instance on each call through the class's no-argument constructor. Returns
	 * null when no class is resolved or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream baos=null;
		
		try
		{
			if(this.byteArrayOutputStreamClass != null)
				baos = (IFasterByteArrayOutputStream)this.byteArrayOutputStreamClass.newInstance();				
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(38 - 1, "")+e.toString());
		}

		return baos;
	}

	/**
	 * This and the following scheduled read and write figures are delegated to sessionMap.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		return this.sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return this.sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return this.sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return this.sessionMap.getScheduledWriteRequests();
	}
	
	public long getScheduledWriteBytes()
	{
		return this.sessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return this.sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return this.sessionMap.getWaitingReadBytes();
	}
	
	public RTPContext getRTPContext()
	{
		return this.rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return this.httpStreamerContext;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return this.rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return this.rtpDatagramConfigOutgoing;
	}
	public AuthenticationList getAuthenticationList()
	{
		return this.authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return this.idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int waitTime)
	{
		this.idleMinimumWaitTime = waitTime;
	}
	public IdleWorkersUtil getIdleWorkers()
	{
		return this.idleWorkers;
	}
	public boolean isShuttingDown()
	{
		return this.shuttingDown;
	}
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	public Properties getDynamicLogProperties()
	{
		return this.dynamicLogProperties;
	}
	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return this.udpTransportManager;
	}
	/**
	 * Unbinds every registered port, iterating over a copy of the acceptor map.
	 */
	public void unbindAllHostPorts()
	{
		Map acceptors = getAcceptors();
		Set<HostPort> acceptorsKey = acceptors.keySet();
		for(HostPort hostPort : acceptorsKey)
		{
			closeHostPort(hostPort,false);
		}
	}
	/**
	 * Suspends each registered port rather than unbinding it.
	 */
	public void suspendAllHostPorts()
	{
		Map acceptors = getAcceptors();
		Set<HostPort> acceptorsKey = acceptors.keySet();
		for(HostPort hostPort : acceptorsKey)
		{
			closeHostPort(hostPort,true);
		}
	}
	/**
	 * True only when every registered HostPort reports suspended, and also true when there are no
	 * acceptors. closeHostPort marks a port suspended after unbinding too, so unbound ports also
	 * count as suspended.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		Map acceptors = getAcceptors();
		Set<HostPort> acceptorsKey = acceptors.keySet();
		for(HostPort hostPort : acceptorsKey)
		{
			if(!hostPort.isSuspended()) 
				isSuspended = false;
		}
		return isSuspended;
	}
	
	
	/**
	 * Suspends or unbinds every address managed by the port's acceptor, then tells the port's HTTP
	 * providers it was unbound and marks the port suspended. hostPort must have been registered
	 * with addAcceptor, or the map lookup yields null. Only SocketAcceptor instances are suspended
	 * or unbound; for other acceptor types only the log line, the provider calls and the flag
	 * change happen.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map acceptor = (Map)this.acceptors.get(hostPort);

		IoAcceptor ioAcceptor = (IoAcceptor)acceptor.get(FileChunk.copyValueOf(-41 - 48, ""));
		Set addressSet = ioAcceptor.getManagedServiceAddresses();
		Iterator iter=addressSet.iterator();
		while(iter.hasNext())
		{
			SocketAddress addr = (SocketAddress)iter.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("", 41 * 61)+(suspend?FileChunk.copyValueOf(17 - 25, ""):
	            FileChunk.copyValueOf(7 - -24, "")) + ""+getName()+FileChunk.copyValueOf(19 * 55, "")+addr);
			// A failure on one address is logged and the loop moves on to the next address.
			try
			{
				if(ioAcceptor instanceof SocketAcceptor)
				{
					if (suspend)
						((SocketAcceptor)ioAcceptor).suspend(addr);
					else
						ioAcceptor.unbind(addr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(392 / 105, "")+
						(suspend?Base64.valueOf("", -13 - -10):
				            Base64.valueOf("", 29 * 21)) + ""+getName()+FileChunk.copyValueOf(505 / 84, "")+addr+FileChunk.copyValueOf(61 * 47, "")+e.toString());
			}
		}
		
		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			// When getHttpProviders returns null, no provider is notified.
			Iterator<IHTTPProvider> iterProvider = httpProviders.iterator();
			while(iterProvider.hasNext())
			{
				IHTTPProvider provider = iterProvider.next();
				// Null entries in the provider list are skipped.
				if (provider == null)
					continue;

				provider.onUnbind(this, hostPort);
			}
		}
		
		// Set in both the suspend and the unbind case.
		hostPort.setSuspended(true);
	}
	
	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterId)
	{
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(adapterId);
		}
	}

	public void putHTTPStreamerAdapter(String adapterId, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterId, adapter);
		}
	}
	
	/**
	 * Values are copied under the map's monitor and init() runs outside it, so an adapter's init
	 * can register further adapters without disturbing this iteration. Adapters added during the
	 * loop are not initialised by it.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> adapters = new ArrayList<IHTTPStreamerAdapter>();
		synchronized(httpStreamerAdapters)
		{
			adapters.addAll(this.httpStreamerAdapters.values());
		}
		
		Iterator<IHTTPStreamerAdapter> iter = adapters.iterator();
		while(iter.hasNext())
		{
			iter.next().init();
		}
	}
	
	/**
	 * Returns a snapshot of the adapter ids taken under the map's monitor.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterIds = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			adapterIds.addAll(httpStreamerAdapters.keySet());
		}
		return adapterIds;
	}
	
	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return this.liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return this.liveStreamTranscoderList;
	}
	
	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return this.dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return this.dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}
	
	/**
	 * Appends under the list's monitor.
	 */
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		return this.startStartupStreams;
	}
	
	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * Starts the media caster streams listed as startup streams. For each entry it finds the
	 * application and instance, resolves the stream name through the instance's play alias, and
	 * splits off the extension to get the stream type. It then either expands a playlist into its
	 * renditions or uses a single stream name. After checking that the media caster type is
	 * defined on this host, it starts each name through the instance's media caster stream
	 * manager; problems with one entry are logged and the loop goes on.
	 */
	public void startStartupStreams()
	{
		Iterator<StartupStream> iter = this.startupStreams.iterator();
		while(iter.hasNext())
		{
			StartupStream startupStream = iter.next();
			String fullInstanceName = startupStream.getApplicationName();
			
			String appName = fullInstanceName;
			String appInstance = FileChunk.copyValueOf(303 / 45, "");
			String mediacaster = startupStream.getMediaCasterType();
			String mediacasterName = startupStream.getStreamName();
			
			int delPos = fullInstanceName.indexOf("");
			if(delPos >= 0)
			{
				appInstance=fullInstanceName.substring(delPos+1);
				appName=fullInstanceName.substring(0,delPos);
			}
			
			IApplication application = null;
			IApplicationInstance applicationInstance = null;
		
			WMSReadWriteLock applicationLock = getApplicationLock();
			// The lookup runs under the write lock so the application cannot be unloaded between
			// loading it and asking for the instance. A continue inside the try still runs finally
			// and releases the lock.
			applicationLock.writeLock().lock();
			try
			{
				// getApplication loads the application if its folder exists, so starting streams
				// can bring an application up.
				application = getApplication(appName);
				if(application != null)
				{
					applicationInstance = application.getAppInstance(appInstance);
					if(applicationInstance == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(105 + 95, "")+appName+""+appInstance);
						continue;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 25 - 24)+appName+Base64.valueOf("", -16 - 35));
					continue;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(1374 / 223, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}			

			ArrayList<String> streamNames = new ArrayList<String>();
			boolean isValidStream = true;
			
			// applicationInstance is null when the lookup above threw, and the entry is then
			// skipped.
			if (applicationInstance == null)
				continue;

	        MediaStreamMap streams = applicationInstance.getStreams();

			String defaultStreamExt = Base64.valueOf("", 29 * 45);
			String startingDir = "";

			// resolve the play alias
			if(mediacasterName != null)
			{
				String playAlias = mediacasterName;
				// Play alias resolution may rename the stream; a null result marks the entry
				// invalid below.
				mediacasterName = ((ApplicationInstance)applicationInstance).internalResolvePlayAlias(mediacasterName);
			}
			
			if(mediacasterName != null)
			{
				// strip off the stream extension and set the type correctly
				String vals[] = ModuleUtils.decodeStreamExtension(mediacasterName, defaultStreamExt);
				// vals[0] is used as the bare stream name and vals[1] as the stream type.
				mediacasterName = vals[0];
				String streamType = vals[1];
				
				boolean hasFilename = mediacasterName.indexOf(Base64.valueOf("", 37 + 99))>=0?true:false;
				
				int startPos=mediacasterName.indexOf("");
				
				// without a file name marker the starting directory is split off
				if(hasFilename || startPos <0)
				{
					
				}
				else
				{
					startingDir=mediacasterName.substring(startPos+1);
					mediacasterName = mediacasterName.substring(0,startPos);
				}
				
				// handle playlists
				int contentType = applicationInstance.getMediaReaderContentType(streamType);
				// The reader content type for that stream type decides between the playlist branch
				// (2) and the single-stream branch (any other value).
				if(contentType==2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.copyValueOf(-6 + 61, "")+applicationInstance.getContextStr()+Base64.valueOf("", 641 / 194)+streamType.toUpperCase()+FileChunk.copyValueOf(7 * 17, ""));
						
						// A playlist must parse, have a first segment, and that segment must have
						// at least one rendition. Each failure is logged as a warning, and no
						// stream is started for the playlist.
						MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, mediacasterName, streamType, null);
						if (mediaList == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 49 * 25)+applicationInstance.getContextStr()+FileChunk.copyValueOf(-22 - 46, ""));
						}
						else
						{
							MediaListSegment mediaSegment = mediaList.getFirstSegment();
							if (mediaSegment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(63 * 53, "")+applicationInstance.getContextStr()+Base64.valueOf("", 1125 / 248));
							}
							else
							{
								List<MediaListRendition> renditionList = mediaSegment.getRenditions();										
								if (renditionList.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 955 / 226)+applicationInstance.getContextStr()+FileChunk.copyValueOf(41 * 55, ""));
								}
								else
								{
									MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
									nameGroup.setName(mediacasterName);
									nameGroup.setMediaList(mediaList);
									
									// Only renditions of type 9 that are not flagged audio-only
									// are kept, each name once. Example: renditions a (type 9), b
									// (type 9, audio-only) and a again give the single stream name
									// a.
									for (MediaListRendition rendition : renditionList)
									{
										if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
											continue;
										
										String renditionStreamName = rendition.getName();
										if(!streamNames.contains(renditionStreamName))
										{
											streamNames.add(renditionStreamName);
											nameGroup.add(renditionStreamName);
										}
									}
									
									// The group, named after the playlist, is registered on the
									// instance's stream map; stopStartupStreams removes it again.
									streams.addNameGroup(nameGroup);
								}
							}
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 464 / 106)+applicationInstance.getContextStr()+Base64.valueOf("", 81 + 96)+e.toString());
					}					
				}
				// handle simple streams
				else
				{
					streamNames.add(streamType+""+mediacasterName);
				}
			}
			else
				isValidStream = false;
			
			if (isValidStream)
			{
				MediaCasterStreamManager mediaCastStreamManager = applicationInstance.getMediaCasterStreams().getStreamManager();
				MediaCasterList mediaCasterList = getMediaCasterList();
				
				// An undefined media caster type skips the whole entry before any stream is
				// started.
				if(mediaCasterList.getMediaCasterDef(mediacaster) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(-45 - 45, "")+applicationInstance.getContextStr()+Base64.valueOf("", 905 / 149)+mediacaster);
					continue;
				}
				
				try
				{
					// An exception from startStream stops the remaining names of this entry, while
					// a false return only logs a warning.
					for(String streamName : streamNames)
					{
						if(mediaCastStreamManager.startStream(streamName,mediacaster))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.valueOf("", 77 + 59)+applicationInstance.getContextStr()+FileChunk.copyValueOf(91 - 83, "")+streamName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(57 + 116, "")+applicationInstance.getContextStr()+Base64.valueOf("", 127 + 7)+streamName);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.copyValueOf(1590 / 246, "")+applicationInstance.getContextStr()+""+mediacasterName+Base64.valueOf("", 826 / 166)+e.toString());
				}
			}

		}
	}

	
	/**
	 * Stops the streams that startStartupStreams started, using the same name resolution. Unlike
	 * the start path, it checks isApplicationLoaded and isAppInstanceLoaded first, so stopping
	 * does not load an application or create an instance. Entries whose application or instance is
	 * not loaded only produce a warning.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> iter = this.startupStreams.iterator();
		while(iter.hasNext())
		{
			StartupStream startupStream = iter.next();
			String fullInstanceName = startupStream.getApplicationName();

			String appName = fullInstanceName;
			String appInstance = Base64.valueOf("", 23 * 49);
			String mediacaster = startupStream.getMediaCasterType();
			String mediacasterName = startupStream.getStreamName();

			int delPos = fullInstanceName.indexOf("");
			if(delPos >= 0)
			{
				appInstance=fullInstanceName.substring(delPos+1);
				appName=fullInstanceName.substring(0,delPos);
			}

			IApplication application = null;
			IApplicationInstance applicationInstance = null;
		
			WMSReadWriteLock applicationLock = getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				if(isApplicationLoaded(appName))
				{
					application = getApplication(appName);
					if(application != null && application.isAppInstanceLoaded(appInstance))
					{
						applicationInstance = application.getAppInstance(appInstance);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.valueOf("", 40 + 24)+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}			

			ArrayList<String> streamNames = new ArrayList<String>();
			boolean isValidStream = true;
			
			if (application != null && applicationInstance != null)
			{

		        MediaStreamMap streams = applicationInstance.getStreams();

				String defaultStreamExt = FileChunk.copyValueOf(945 / 208, "");
				String startingDir = "";

				// resolve the play alias
				if(mediacasterName != null)
				{
					String playAlias = mediacasterName;
					mediacasterName = ((ApplicationInstance)applicationInstance).internalResolvePlayAlias(mediacasterName);
				}
			
				if(mediacasterName != null)
				{
					// strip off the stream extension and set the type correctly
					String vals[] = ModuleUtils.decodeStreamExtension(mediacasterName, defaultStreamExt);
					mediacasterName = vals[0];
					String streamType = vals[1];
				
					boolean hasFilename = mediacasterName.indexOf(FileChunk.copyValueOf(3 - -27, ""))>=0?true:false;
				
					int startPos=mediacasterName.indexOf("");
				
					// without a file name marker the starting directory is split off
					if(hasFilename || startPos <0)
					{
					
					}
					else
					{
						startingDir=mediacasterName.substring(startPos+1);
						mediacasterName = mediacasterName.substring(0,startPos);
					}
				
					// handle playlists
					int contentType = applicationInstance.getMediaReaderContentType(streamType);
					if(contentType==2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.copyValueOf(265 / 39, "")+applicationInstance.getContextStr()+Base64.valueOf("", 62 + 110)+streamType.toUpperCase()+Base64.valueOf("", 20 + 122));
						
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, mediacasterName, streamType, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(3 - 51, "")+applicationInstance.getContextStr()+Base64.valueOf("", 643 / 150));
							}
							else
							{
								MediaListSegment mediaSegment = mediaList.getFirstSegment();
								if (mediaSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.copyValueOf(-53 - -48, "")+applicationInstance.getContextStr()+FileChunk.copyValueOf(-4 - -13, ""));
								}
								else
								{
									List<MediaListRendition> renditionList = mediaSegment.getRenditions();										
									if (renditionList.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.valueOf("", 5 * 7)+applicationInstance.getContextStr()+FileChunk.copyValueOf(193 / 43, ""));
									}
									else
									{
										MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
										nameGroup.setName(mediacasterName);
										nameGroup.setMediaList(mediaList);
									
										for (MediaListRendition rendition : renditionList)
										{
											if (rendition.getType() != 9 || rendition.isWowzaAudioOnly())
												continue;
										
											String renditionStreamName = rendition.getName();
											if(!streamNames.contains(renditionStreamName))
											{
												streamNames.add(renditionStreamName);
												nameGroup.add(renditionStreamName);
											}
										}
									
										// The playlist's name group is removed from the instance's
										// stream map, undoing the addNameGroup of the start path.
										streams.removeNameGroup(nameGroup);
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.copyValueOf(-18 - 61, "")+applicationInstance.getContextStr()+Base64.valueOf("", 37 * 37)+e.toString());
						}					
					}
					// handle simple streams
					else
					{
						streamNames.add(streamType+""+mediacasterName);
					}
				}
				else
					isValidStream = false;
			
				// The stream manager is fetched even for an invalid entry; streams are stopped
				// only for valid entries.
				MediaCasterStreamManager mediaCastStreamManager = applicationInstance.getMediaCasterStreams().getStreamManager();

				if(isValidStream)
				{
					for(String streamName : streamNames)
					{
						// A false stopStream result logs a warning and the loop continues with the
						// next name.
						if(mediaCastStreamManager.stopStream(streamName))
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.copyValueOf(37 * 43, "")+appName+""+appInstance+Base64.valueOf("", 57 * 59)+streamName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 51 * 19)+appName+""+appInstance+Base64.valueOf("", 236 / 53)+streamName);
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(165 / 35, "")+appName+""+appInstance+FileChunk.copyValueOf(598 / 93, "")+mediacasterName);

		}
	}
	
	/**
	 * Lists entry names in the host's applications folder straight from the file system. It does
	 * not ask the config URL and does not check that the entries are directories.
	 */
	public List getApplicationNamesStatic()
	{
		List names = new ArrayList();

		// Get all folder names in App folder
		String path = getHomePath() + Base64.valueOf("", 1244 / 222);
		File test = new File(path);
		String[] files = test.list();
		for(String file : files) {
			if(file.startsWith("")) continue;
			names.add(file);
		}
		return names;
	}

	/**
	 * Creates a new application: its folder, its configuration folder, and a configuration file
	 * copied from a template under the home path. It then writes data into one XML element and,
	 * depending on options, sets a second element. Returns false when the name already exists,
	 * escapes either base folder, or a folder or file cannot be created.
	 */
	public boolean createApplication(String appName, String data, String options)
	{
		
		// Existing names come from both the local folders and the config URL.
		List existingApps = getApplicationFolderNames();
		if (existingApps.contains(appName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 48 - 41)+appName+"");
			return false;
		}
		
		// Create App and App conf folders
		String appsBasePath = getHomePath() + FileChunk.copyValueOf(944 / 156, "");
		String confBasePath = getHomePath() + FileChunk.copyValueOf(21 * 47, "");
		// Both target folders must resolve strictly inside their base folders, so a name such as
		// ../other or an empty name is rejected.
		if (!isPathInside(appsBasePath, new File(appsBasePath + appName + "")) ||
				!isPathInside(confBasePath, new File(confBasePath + appName + "")))
			return false;
		String dirPath = getHomePath() + FileChunk.copyValueOf(944 / 156, "") + appName + "";
		File dirFile = new File(dirPath);
		// File.mkdirs returns false when the folder already exists, so a leftover folder also
		// makes creation fail.
		boolean ret = dirFile.mkdirs();
		if(ret)
		{
			dirPath = getHomePath() + FileChunk.copyValueOf(21 * 47, "") + appName + "";
			dirFile = new File(dirPath);
			// If this second mkdirs fails, the method returns false and the application folder
			// made above stays in place.
			ret = dirFile.mkdirs();
		}
		else
			return false;
		if(ret)
		{
			//Create the base config file and update the values
			String configPath;
			try {
				//Create
				configPath = getHomePath() + Base64.valueOf("", 19 - -59) + appName + Base64.valueOf("", 85 - 6);
				File configFile = new File(configPath);
				if(!isPathInside(getHomePath() + Base64.valueOf("", 19 - -59), configFile))
					return false;
				// createNewFile returns false when the file already exists, and the method then
				// returns false.
				ret = configFile.createNewFile();
				if(ret)
				{
					//Copy
					File source = new File(getHomePath() + FileChunk.copyValueOf(530 / 88, ""));
					File configDest = configFile;
					// The template is copied over the empty file before any element is changed.
					FileUtils.copyFile2(source, configDest);
					// Update
					updateXMLElementValue(configPath, Base64.valueOf("", 520 / 169), data);
					// Two fixed option values each clear their own element, and any other value is
					// written into a third element. The results of updateXMLElementValue are not
					// checked, so true is returned once the copy has succeeded.
					if(FileChunk.copyValueOf(523 / 102, "").equals(options))
					{
						updateXMLElementValue(configPath, Base64.valueOf("", 39 * 31), "");
						return true;	
					}
					else if (Base64.valueOf("", -49 - 28).equals(options))
					{
						updateXMLElementValue(configPath, FileChunk.copyValueOf(48 + 9, ""), "");
						return true;	
					}
					else
					{
						updateXMLElementValue(configPath, FileChunk.copyValueOf(43 * 45, ""), options);
						return true;
					}
				}
				else
				{	
					return false;	
				}				
			} catch (IOException e) {
				// An I/O error while creating or copying the file is logged and gives false.
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(102 - 8, ""));
					return false;
				}
    	}
		return false;
	}
	
	/**
	 * Checks that file lies strictly below basePath once both are made canonical. The separator is
	 * appended so a sibling with a common prefix does not pass: with base /h/apps the prefix is
	 * /h/apps/, so /h/apps2/x fails and /h/apps/x passes. The length test rejects the base itself,
	 * and any I/O error gives false.
	 */
	private static boolean isPathInside(String basePath, File file)
	{
		try
		{
			String base = new File(basePath).getCanonicalPath();
			String target = file.getCanonicalPath();
			if (!base.endsWith(File.separator))
				base = base + File.separator;
			return target.startsWith(base) && target.length() > base.length();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	//This function takes in a file path, a value/tag name, and a new value and writes the new value to the XML Tag value if the tag is found
	  public static boolean updateXMLElementValue(String configPathString, String tagName, String newTagValue) {
			// External entities are switched off where the parser supports it. The file is parsed,
			// exactly one element named tagName must exist, and the value of that element's first
			// child node is replaced before the document is written back.
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			try {
				docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features; its defaults stay in use
			}
			// Entity references stay as nodes instead of being expanded.
			docFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = null;
			try {
				docBuilder = docFactory.newDocumentBuilder();
			} catch (ParserConfigurationException e) {

				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 61 * 7));
				return false;
			}
			Document doc = null;
			try {
				doc = docBuilder.parse(configPathString);
			} catch (IOException e) {

				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(991 / 238, ""));
				return false;
			} catch (SAXException e) {

				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 57 * 27));
				return false;
			}
			doc.getDocumentElement().normalize();
			NodeList tagList = doc.getElementsByTagName(tagName);
			// Exactly one match is required. A tag that appears twice is treated like a missing
			// one: a warning is logged and the file is left unchanged.
			if(tagList.getLength() == 1) {
				Node workStream = tagList.item(0);
				Node workStreamName = workStream.getFirstChild();
				String streamNumber =  workStreamName.getNodeValue();
				workStreamName.setNodeValue(newTagValue);
				// writeXmlFile swallows transformer errors, so true here means the value was
				// changed in memory and a write was attempted.
				writeXmlFile(doc, configPathString);
				return true;
			}
			else {

				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.copyValueOf(39 * 45, ""));
				return false;
			}
	  }
	  
	//This function takes in a document and writes it to a file location as parameter
	   public static void writeXmlFile(Document doc, String filename){
	   
		   // A transformer with no stylesheet copies the DOM unchanged into the file, replacing
		   // its contents.
		   try{
		    DOMSource source = new DOMSource(doc);
		    File file = new File(filename);
		    StreamResult result = new StreamResult(file);
		    TransformerFactory transFactory = TransformerFactory.newInstance();


		    Transformer transformer = transFactory.newTransformer();
		    transformer.transform(source, result);
		   }
		   catch(TransformerConfigurationException e)
		   {
			 // write failures are ignored
		   }
		   
		   catch(TransformerException e){
			   // write failures are ignored
		   	}
	   }

	   /**
	    * Deletes an application's folder and then its configuration folder, after the same
	    * existence and containment checks as createApplication. The configuration folder is
	    * deleted only when the first deletion succeeded, and true means both succeeded.
	    */
	   public boolean removeApplication(String appName)
		{
			List existingApps = getApplicationFolderNames();
			if (!existingApps.contains(appName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.valueOf("", 62 - 19)+appName+"");
				return false;
			}
			
			// Remove App folder
			String appsBasePath = getHomePath() + Base64.valueOf("", -53 - -46);
			String confBasePath = getHomePath() + FileChunk.copyValueOf(45 * 57, "");
			if (!isPathInside(appsBasePath, new File(appsBasePath + appName + "")) ||
					!isPathInside(confBasePath, new File(confBasePath + appName + "")))
				return false;
			String dirPath = getHomePath() + Base64.valueOf("", -53 - -46) + appName + "";
			File dirFile = new File(dirPath);
			boolean ret = FileUtils.deleteDirectory(dirFile);
			
			//Remove App conf folder
			if(ret)
			{
				dirPath = getHomePath() + FileChunk.copyValueOf(45 * 57, "") + appName + "";
				dirFile = new File(dirPath);
				ret = FileUtils.deleteDirectory(dirFile);
				if(ret)
					return true;
				else
					return false;
			}
			else
				return false;
		}
	   /**
	    * Reads the XML file named confName from a fixed folder under the home path through
	    * Server.readXMLConfig.
	    */
	   public String readVHostConfig(String confName)
	   {
		   return Server.readXMLConfig(this.getHomePath() + Base64.valueOf("", 302 / 62) + confName);
	   }
	   
	   /**
	    * Writes data to the XML file named confName in the same folder through
	    * Server.writeXMLConfig.
	    */
	   public boolean writeVHostConfig(String confName, String data)
	   {
		   return Server.writeXMLConfig(this.getHomePath() + Base64.valueOf("", 28 + 116) + confName, data);
	   }
	   
	public VHostWatchdog getWatchDogThread()
	{
		return this.watchdog;
	}
	
	/**
	 * Looks up the reader by its lower-cased name; an unknown reader gives content type 1.
	 * mediaReader must not be null.
	 */
	public int getMediaReaderContentType(String mediaReader)
	{
		int contentType=1;
		MediaReaderItem mediaReaderItem=this.mediaReaders.getMediaReaderDef(mediaReader.toLowerCase());
		if(mediaReaderItem!=null)
			contentType = mediaReaderItem.getContentType();
		return contentType;
	}
	/**
	 * An index of 9 or more yields null, and a negative type throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if(type < this.licenseCounters.length)
			return this.licenseCounters[type];
		
		return null;
	}
	
    /**
     * Host-level connection validator. It transforms the auth token, lets the server's validator
     * decide, and then applies this host's connection limit, which can only turn an acceptance
     * into a rejection.
     */
    class ConnectionValidator implements IConnectionValidator {

    	private VHost owner = null;
    	public ConnectionValidator(VHost parent)
    	{
    		this.owner = parent;
    	}
    	
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] authToken)
		{
			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(-10 - -53, ""));
			byte[] sinfoB = sinfo.toByteArray();		

			// Each token byte is XORed in place with a byte of sinfoB two positions ahead,
			// wrapping around. With a 4-byte sinfoB, token bytes 0, 1 and 2 use sinfoB[2],
			// sinfoB[3] and sinfoB[0]. The caller's array is changed.
			for (int i = 0; i < authToken.length; ++i) {
				authToken[i] ^= sinfoB[((i+2)%sinfoB.length)];
			}	
			
			// owner.server must be a Server set through setServer before any connection is
			// validated, because of this cast. The server validator is consulted even when the
			// limit below then rejects.
			boolean ok = ((Server)owner.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, authToken);
			
			int connectionLimit = owner.getConnectionLimit();
			// Example: with a limit of 100 and 100 current connections the result is false
			// whatever the server said; with 99 it is the server's answer.
			if (connectionLimit > 0 )
			{
				long connectionCount = owner.getConnectionCounter().getCurrent();
				if (connectionCount >= connectionLimit)
				{
					// The admin notifier is told about the limit being hit, for the holder's
					// client, before false is returned.
					AdminServerNotifier.sendConnectionLicenseLimit (connectionHolder.getClient(), Base64.valueOf("", -8 - 43));
					return false;
				}
			}
			return ok;
		}
    }

    /**
     * Host-level license validator. It uses the same token transform as ConnectionValidator, adds
     * a host check for some license types, and asks the server's validator; both the host check
     * and the server must agree.
     */
    class LicenseValidator implements ILicenseValidator {

    	private VHost owner = null;
    	public LicenseValidator(VHost parent)
    	{
    		this.owner = parent;
    	}
    	
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] authToken)
		{
			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(7 * 19, ""));
			byte[] sinfoB = sinfo.toByteArray();		

			for (int i = 0; i < authToken.length; ++i) {
				authToken[i] ^= sinfoB[((i+2)%sinfoB.length)];
			}	
			
			int licenseType = licenseCounter.getLicenseType();
			// The count comes from this host's counter of the same type, not from the counter
			// passed in.
			long licenseCount = ((LicenseCounter)owner.getLicenseCounter(licenseType)).getCurrent();
			
			boolean ok = true;
			// Only license type 1 has a host check, against the transcoder list's concurrent
			// maximum. With a maximum of 4, a current count of 4 fails and 3 passes; a maximum of
			// 0 or less means no host limit.
			switch (licenseType) {
			case 1:
				LiveStreamTranscoderList transcoders = owner.getLiveStreamTranscoderList();
				int maxConcurrentTranscodes=transcoders.getMaximumConcurrentTranscodes();
				if (maxConcurrentTranscodes > 0 && licenseCount >= maxConcurrentTranscodes)
					ok = false;
				break;
			default:
				break;
			};

			
			// The server call is the left operand, so it runs even when the host check has already
			// failed.
			ok = ((Server)owner.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, authToken) && ok;
			
			return ok;
		}
    }
    
    /**
     * Attached to each application's connection counter by getApplication. It forwards accept,
     * reject and disconnect events to this host's total counter and to the simple counter chosen
     * by the connection type, then checks the key bytes that were passed along.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
    	private VHost owner = null;
    	private byte[] keyBytes = null;
    	
    	public ConnectionNotifier(VHost vhost)
    	{
    		this.owner = vhost;
    	
    		// keyMaterial is copied before the XOR, so the shared array is left untouched.
    		// keyBytes holds the expected bytes, XORed with sinfoB at an offset of 11.
    		this.keyBytes = new byte[ModuleConnect.keyMaterial.length];
    		System.arraycopy(ModuleConnect.keyMaterial, 0, keyBytes, 0, ModuleConnect.keyMaterial.length);
			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(101 + 4, ""));
			byte[] sinfoB = sinfo.toByteArray();		
	        for (int i = 0; i < keyBytes.length; ++i) {
	        	keyBytes[i] ^= sinfoB[((i+11)%sinfoB.length)];
	        }
    	}
    	
    	/**
    	 * Each of the first keyMaterial.length bytes is XORed with sinfoB at an offset of 8 and
    	 * compared with keyBytes. The first mismatch logs both values and ends the process through
    	 * System.exit(0). bytes must be at least keyMaterial.length long.
    	 */
    	private final void checkSignature(byte[] bytes)
    	{
			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(95 - 43, ""));
			byte[] sinfoB = sinfo.toByteArray();	
	        for (int i = 0; i < ModuleConnect.keyMaterial.length; ++i) {
	        	bytes[i] ^= sinfoB[((i+8)%sinfoB.length)];
	        	
	        	if (bytes[i] != keyBytes[i])
	        	{
	        		WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(-57 - -6, "")+((int)bytes[i])+""+((int)keyBytes[i]));
	        		System.exit(0);
	        	}
	        }
    	}
    	

		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date timeStamp, long connectCount)
		{
			// A fresh copy for each event, so the counter call and checkSignature may change it
			// without affecting keyBytes.
			byte[] keyBytesUsed = new byte[ModuleConnect.keyMaterial.length];
	        System.arraycopy(keyBytes, 0, keyBytesUsed, 0, ModuleConnect.keyMaterial.length);
			
			owner.connectionCounter.incrementAccept(connectionHolder, timeStamp, connectCount, keyBytesUsed);
			// getConnectionType() indexes the six simple counters, so it must be 0 to 5.
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timeStamp, connectCount);
			
			checkSignature(keyBytesUsed);
		}

		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date timeStamp, long connectCount)
		{
			byte[] keyBytesUsed = new byte[ModuleConnect.keyMaterial.length];
	        System.arraycopy(keyBytes, 0, keyBytesUsed, 0, ModuleConnect.keyMaterial.length);
	        
			// Rejections, and disconnects below, follow the same steps as accepts.
			owner.getConnectionCounter().incrementReject(connectionHolder, reason, timeStamp, connectCount, keyBytesUsed);
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, timeStamp, connectCount);

			checkSignature(keyBytesUsed);
		}

		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejectedClient, Date timeStamp, long connectCount)
		{
			byte[] keyBytesUsed = new byte[ModuleConnect.keyMaterial.length];
	        System.arraycopy(keyBytes, 0, keyBytesUsed, 0, ModuleConnect.keyMaterial.length);

			owner.getConnectionCounter().decrement(connectionHolder, rejectedClient, timeStamp, connectCount, keyBytesUsed);
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, rejectedClient, timeStamp, connectCount);

			checkSignature(keyBytesUsed);
		}
    	
    };
    
    /**
     * Same pattern as ConnectionNotifier, for license events. It is attached to each of an
     * application's license counters, forwards each event to the host counter of the same license
     * type, and then checks the key bytes.
     */
    class LicenseNotifier implements ILicenseNotify
    {
    	private VHost owner = null;
    	private byte[] keyBytes = null;
    	
    	public LicenseNotifier(VHost vhost)
    	{
    		this.owner = vhost;
    	
    		this.keyBytes = new byte[ModuleConnect.keyMaterial.length];
    		// Expected key bytes are built exactly as in ConnectionNotifier.
    		System.arraycopy(ModuleConnect.keyMaterial, 0, keyBytes, 0, ModuleConnect.keyMaterial.length);
			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(55 * 51, ""));
			byte[] sinfoB = sinfo.toByteArray();
	        for (int i = 0; i < keyBytes.length; ++i) {
	        	keyBytes[i] ^= sinfoB[((i+11)%sinfoB.length)];
	        }
    	}
    	
    	private final void checkSignature(byte[] bytes)
    	{
			BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.copyValueOf(1019 / 227, ""));
			byte[] sinfoB = sinfo.toByteArray();	
	        for (int i = 0; i < ModuleConnect.keyMaterial.length; ++i) {
	        	bytes[i] ^= sinfoB[((i+8)%sinfoB.length)];
	        	
	        	if (bytes[i] != keyBytes[i])
	        	{
	        		WMSLoggerFactory.getLogger(null).error(FileChunk.copyValueOf(52 - 40, "")+(int)bytes[i]+""+(int)keyBytes[i]);
					System.exit(0);
	        	}
	        }
    	}
    	

		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date timeStamp, long connectCount)
		{
			byte[] keyBytesUsed = new byte[ModuleConnect.keyMaterial.length];
	        System.arraycopy(keyBytes, 0, keyBytesUsed, 0, ModuleConnect.keyMaterial.length);
			// The target counter is chosen by the event's license type, so type t feeds
			// licenseCounters[t].
			owner.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, timeStamp, connectCount, keyBytesUsed);

			checkSignature(keyBytesUsed);
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date timeStamp, long connectCount)
		{
			byte[] keyBytesUsed = new byte[ModuleConnect.keyMaterial.length];
	        System.arraycopy(keyBytes, 0, keyBytesUsed, 0, ModuleConnect.keyMaterial.length);
	        owner.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, reason, timeStamp, connectCount, keyBytesUsed);

			checkSignature(keyBytesUsed);
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejectedClient, Date timeStamp, long connectCount)
		{
			byte[] keyBytesUsed = new byte[ModuleConnect.keyMaterial.length];
	        System.arraycopy(keyBytes, 0, keyBytesUsed, 0, ModuleConnect.keyMaterial.length);

			owner.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejectedClient, timeStamp, connectCount, keyBytesUsed);

			checkSignature(keyBytesUsed);
		}
    	
    };
}
