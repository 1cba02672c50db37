/*
 * Runs the server singleton. Every host port of a vhost is bound to its own MINA SocketAcceptor,
 * and these acceptors are kept in a list per vhost name so that stopVHost can unbind them.
 * VHostSingleton calls onNewVHost for each vhost it creates, and the server then listens to that
 * vhost's connection and licence counters and folds the events into its own counters. doWatchdog
 * does the same for IO counters by adding the change since the previous snapshot. The running and
 * stopped flags let start and stop each run once, and stopLatch releases the threads waiting in
 * waitForStop.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * The server (a singleton). startServer reads conf/Server.xml and conf/VHosts.xml under the server home, starts
 * the vhosts and binds their host ports, the command interface, the admin agent, the watchdog and the shutdown
 * hook; stopServer (the command interface's stop, or the shutdown hook) takes all of it down again.
 */
public class Server implements IServer
{
	/**
	 * These file names are resolved under the config directory of the server home.
	 */
	public static final String CONF_SERVER = "Server.xml";
	public static final String CONF_VHOSTS = "VHosts.xml";
	public static final String CONF_LOG = "log4j.properties";

	// the server info entry the licence key bytes are masked with (the same entry the counters beside read)
	private static final String MASK_KEY = "";

	/**
	 * A static, public notifier that startServer replaces with a new one.
	 */
	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private String name = "Server";
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Slots 0 to 5 are indexed by connection type. getConnectionCounter(int) and
	 * getIoPerformanceCounter(int) do no range check, so a type outside 0..5 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private ConnectionCounterSimple connectionCounterSimples[] = new ConnectionCounterSimple[6];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[6];
	/**
	 * Slots 0 to 8 are indexed by licence type. The counter and tracker arrays run in parallel,
	 * and their getters return null for a type outside the range.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[9];
	private LicenseSessionTracker licenseTrackers[] = new LicenseSessionTracker[9];
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	private int handlerPoolSize = 20;
	private int transportPoolSize = 20;
	private Properties dynamicLogProperties = null;
	private Set<String> loadedLogContexts = new HashSet<String>();
	private VHostList vhostList = new VHostList();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private boolean adminInterfaceEnabled = false;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private String adminGUID = null;
	/**
	 * Both GUIDs are random and made once per instance, which means once per process for this
	 * singleton.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String[] userAgents = null;
	private List<IServerNotify2> serverListeners = new ArrayList<IServerNotify2>();
	private String commandInterfaceIpAddress = "127.0.0.1";
	private int commandInterfacePort = 8083;
	private SocketAcceptor commandInterfaceAcceptor = null;
	/**
	 * Maps a vhost name to the acceptors bound for it. Reads and writes synchronize on the map
	 * itself.
	 */
	private Map<String, List<SocketAcceptor>> vhostAcceptors = new HashMap<String, List<SocketAcceptor>>();
	/**
	 * Maps a vhost name to the IO snapshots taken at the previous doWatchdog run: slot 0 for the
	 * overall counter and 1 to 6 for the types.
	 */
	private Map<String, IOPerformanceCounter[]> lastVHostIoPerformance = new HashMap<String, IOPerformanceCounter[]>();
	private ServerWatchdog watchdog = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private boolean running = false;
	private boolean stopped = false;
	/**
	 * The count of 1 is released exactly once, at the end of stopServer.
	 */
	private CountDownLatch stopLatch = new CountDownLatch(1);

	public static synchronized Server getInstance()
	{
		// Created lazily. The static synchronized method gives every thread the same instance,
		// even on concurrent first calls.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	private Server()
	{
		// Every slot is filled here, so the type getters never return a null element within range.
		for(int i=0;i<this.connectionCounterSimples.length;i++)
		{
			this.connectionCounterSimples[i] = new ConnectionCounterSimple();
			this.ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for(int i=0;i<this.licenseCounters.length;i++)
		{
			this.licenseCounters[i] = new LicenseCounter(i);
			// All nine licence counters share the one LicenseValidator.
			this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
			this.licenseTrackers[i] = new LicenseSessionTracker();
		}
	}

	//################################################################################
	// start and stop
	//################################################################################

	public void startServer()
	{
		synchronized(this)
		{
			// The check and the set happen under the lock, so a second call, or a call after
			// stopServer, returns at once.
			if (this.running || this.stopped)
				return;
			this.running = true;
		}

		String confDir = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG);
		// Logging is configured before the first log line is written, so that line already goes to
		// the configured appenders.
		loadLogConfig();

		logNotifier = new LogNotifyCalculateIncremental();
		WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: home: " + Bootstrap.getServerHome(Bootstrap.HOME_SERVER));

		// The listeners are created inside loadServerConfig. That is why onServerCreate comes only
		// after the config has been read and reaches only listeners named in Server.xml.
		loadServerConfig(confDir + File.separator + CONF_SERVER);
		notifyServerCreate();
		notifyServerConfigLoaded();

		// The pools are built after the config is read so that the PoolSize values apply.
		// startCommandInterface needs both pools to exist before it runs.
		this.handlerThreadPool = new ThreadPool(null, "");
		this.handlerThreadPool.init(this.handlerPoolSize);
		this.transportThreadPool = new ThreadPool(null, "");
		this.transportThreadPool.init(this.transportPoolSize);

		this.udpPortSharingManager.init(this);
		CommandInterfaceCommandFactory.loadCommands(this.commandInterfaceCommandHandler);

		VHostSingleton.setServer(this);

		// If the admin agent fails to start, the error is logged and startup continues without it.
		if (this.adminInterfaceEnabled)
		{
			try
			{
				this.adminAgent = new AdminAgent(this, this.vhostList);
				this.adminAgent.start(this.jmxRemoteConfig);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startServer[admin agent]: " + e.toString());
			}
		}

		// VHosts.xml is read again and each listed vhost is started. startVHost skips names that
		// are already running.
		reloadVHostConfig();
		for(String vhostName : this.vhostList.getVHostNames())
			startVHost(vhostName);

		startCommandInterface();

		this.watchdog = new ServerWatchdog(this, 1000);
		// As a daemon thread, the watchdog does not keep the JVM alive.
		this.watchdog.setDaemon(true);
		this.watchdog.start();

		// startServer runs at most once, so only one shutdown hook is ever registered.
		Runtime.getRuntime().addShutdownHook(new ServerShutdownHook(this));

		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server.startServer: started");
	}

	/*
	 * Sets up logging from conf/log4j.properties under the server home, where it is there
	 */
	public static void loadLogConfig()
	{
		String logConfig = Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separator + CONF_LOG;
		// If the file is absent, log4j keeps whatever configuration it already had and no error is
		// raised.
		if (new File(logConfig).exists())
			PropertyConfigurator.configure(logConfig);
	}

	/*
	 * Waits until the server was stopped
	 */
	public void waitForStop()
	{
		try
		{
			// Blocks until stopServer counts the latch down. On interrupt, the thread's interrupt
			// flag is set again and the method returns without the server having stopped.
			this.stopLatch.await();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	public void stopServer()
	{
		synchronized(this)
		{
			if (this.stopped)
				return;
			// The flag is set even if the server never started, and after that startServer refuses
			// to run.
			this.stopped = true;
		}

		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopping");
		notifyServerShutdownStart();

		// Teardown order: command interface, vhosts, admin agent, watchdog, then the pools. The
		// pools are terminated only after every acceptor running on them has been unbound.
		if (this.commandInterfaceAcceptor != null)
			this.commandInterfaceAcceptor.unbindAll();

		// The names come from VHostSingleton, which holds the running vhosts, not from the
		// VHosts.xml list.
		for(Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);

		if (this.adminAgent != null)
			this.adminAgent.shutdown();
		if (this.watchdog != null)
			this.watchdog.halt();
		if (this.handlerThreadPool != null)
			this.handlerThreadPool.terminate();
		if (this.transportThreadPool != null)
			this.transportThreadPool.terminate();

		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
		this.stopLatch.countDown();
	}

	private final void startCommandInterface()
	{
		try
		{
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			// The codec filter comes first, then the ExecutorFilter, which moves handler calls
			// onto the handler pool. Decoding and encoding therefore run on the acceptor's I/O
			// thread.
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setReuseAddress(true);
			config.getFilterChain().addLast("", new ProtocolCodecFilter(codec));
			config.getFilterChain().addLast("", new ExecutorFilter(this.handlerThreadPool.getExecutor()));

			// One I/O processor, whose work runs on the transport pool.
			this.commandInterfaceAcceptor = new SocketAcceptor(1, this.transportThreadPool.getExecutor());
			this.commandInterfaceAcceptor.bind(toSocketAddress(this.commandInterfaceIpAddress, this.commandInterfacePort), new CommandInterface(this), config);
			WMSLoggerFactory.getLogger(Server.class).info("Server.startCommandInterface: " + this.commandInterfaceIpAddress + ":" + this.commandInterfacePort);
		}
		catch(Exception e)
		{
			// If binding fails, the error is logged and the server runs on without a command
			// interface.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface[" + this.commandInterfaceIpAddress + ":" + this.commandInterfacePort + "]: " + e.toString());
		}
	}

	private static InetSocketAddress toSocketAddress(String address, int port) throws Exception
	{
		// A null, empty or "*" address binds the wildcard address, which covers every local
		// interface. Any other address goes through InetAddress.getByName, which may query DNS and
		// throws when the name cannot be resolved.
		if (address == null || address.equals("*") || address.length() == 0)
			return new InetSocketAddress(port);
		return new InetSocketAddress(InetAddress.getByName(address), port);
	}

	//################################################################################
	// vhosts
	//################################################################################

	public VHostList getVHostList()
	{
		return this.vhostList;
	}

	public void reloadVHostConfig()
	{
		this.vhostList.load(Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separator + CONF_VHOSTS, Bootstrap.getServerHome(Bootstrap.HOME_SERVER));
	}

	public boolean isVHostRunning(String vhostName)
	{
		// A vhost counts as running when VHostSingleton knows it, whatever the config list says.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	/*
	 * Creates and initializes the vhost of the list, binds its host ports and starts its startup streams
	 */
	public void startVHost(String vhostName)
	{
		VHostItem vhostItem = this.vhostList.getVHostMap().get(vhostName);
		// Unknown names and vhosts that are already running are ignored.
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		WMSLoggerFactory.getLogger(Server.class).info("Server.startVHost: " + vhostName + " home: " + vhostItem.getHomePath());
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		// The connection limit is set before init. The host ports are bound after init, and the
		// startup streams start last.
		VHostSingleton.init(vhostName, vhostItem.getHomePath());

		bindHostPorts(vhost);

		if (vhost.isStartStarupStreams())
			vhost.startStartupStreams();
	}

	public void stopVHost(String vhostName)
	{
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost == null)
			return;

		List<SocketAcceptor> acceptors = null;
		// Removing under the map lock means two concurrent stops cannot unbind the same acceptors.
		// A vhost whose ports were never bound gives null.
		synchronized(this.vhostAcceptors)
		{
			acceptors = this.vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for(SocketAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		// Every host port gets onUnbind and removeAcceptor, including ports that were skipped or
		// failed to bind.
		for(HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			for(IHTTPProvider provider : hostPort.getHttpProviders())
				provider.onUnbind(vhost, hostPort);
			((VHost)vhost).removeAcceptor(hostPort);
		}

		// The vhost itself is shut down only after its ports are unbound.
		VHostSingleton.shutdown(vhostName);
	}

	private final void bindHostPorts(VHost vhost)
	{
		List<SocketAcceptor> acceptors = new ArrayList<SocketAcceptor>();
		for(HostPort hostPort : vhost.getHostPortsList().getHostPorts())
		{
			String address = hostPort.getAddressStr();
			// A host port with an SSL config is skipped with a warning. The others are bound one
			// by one.
			if (hostPort.getSSLConfig() != null)
			{
				WMSLoggerFactory.getLogger(Server.class).warn("Server.bindHostPorts: SSL is not available on this transport, not bound: " + hostPort.toString());
				continue;
			}
			try
			{
				DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
				codec.register(RtmpRequestDecoder.class);
				codec.register(RtmpResponseEncoder.class);
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setReuseAddress(true);
				// The port's own configuration is applied after reuseAddress is set to true, so it
				// can override that setting.
				hostPort.getConfiguation().configureSocketAcceptor(config);
				config.getFilterChain().addLast("", new ProtocolCodecFilter(codec));
				config.getFilterChain().addLast("", new ExecutorFilter(vhost.getHandlerThreadPool().getExecutor()));

				ServerHandler handler = new ServerHandler(this, vhost, hostPort);
				// Each port gets its own acceptor, with the port's processor count, on the vhost's
				// transport pool. Handler calls go to the vhost's handler pool.
				SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
				acceptor.bind(toSocketAddress(address, hostPort.getPort()), handler, config);
				// A port is recorded, un-suspended and announced to its HTTP providers only after
				// bind has succeeded.
				acceptors.add(acceptor);
				vhost.addAcceptor(hostPort, acceptor, handler);
				hostPort.setSuspended(false);

				for(IHTTPProvider provider : hostPort.getHttpProviders())
					provider.onBind(vhost, hostPort);

				WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPorts: " + vhost.getName() + ": " + hostPort.toString());
			}
			catch(Exception e)
			{
				// A port that fails is logged, and the remaining ports are still bound.
				WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPorts[" + vhost.getName() + ":" + hostPort.toString() + "]: " + e.toString());
			}
		}
		synchronized(this.vhostAcceptors)
		{
			// The list is stored even when it is empty, and it replaces any earlier list under the
			// same vhost name.
			this.vhostAcceptors.put(vhost.getName(), acceptors);
		}
	}

	/*
	 * Called by VHostSingleton for each new vhost: the server counts the vhost's connections and licensed sessions
	 */
	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
		// A single LicenseNotifier serves every licence type of the vhost. Types whose vhost
		// counter is null are skipped.
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		LicenseNotifier licenseNotifier = new LicenseNotifier();
		for(int i=0;i<this.licenseCounters.length;i++)
		{
			LicenseCounter vhostCounter = vhost.getLicenseCounter(i);
			if (vhostCounter != null)
				vhostCounter.addLicenseListener(licenseNotifier);
		}
	}

	//################################################################################
	// config
	//################################################################################

	/*
	 * Reads conf/Server.xml:
	 * <Root><Server>
	 *   <Name/>
	 *   <CommandInterface><HostPort><IpAddress/><Port/></HostPort><AdminGUID/></CommandInterface>
	 *   <AdminInterface><Enable/><ObjectList/></AdminInterface>
	 *   <JMXRemoteConfiguration><Enable/><IpAddress/><RMIRegistryPort/><RMIConnectionPort/></JMXRemoteConfiguration>
	 *   <HandlerThreadPool><PoolSize/></HandlerThreadPool><TransportThreadPool><PoolSize/></TransportThreadPool>
	 *   <UserAgents/>
	 *   <ServerListeners><ServerListener><BaseClass/></ServerListener></ServerListeners>
	 *   <Properties><Property><Name/><Value/></Property></Properties>
	 * </Server></Root>
	 */
	private final void loadServerConfig(String configPath)
	{
		try
		{
			// Any exception escapes to the catch below and stops parsing at that point. Values
			// read before it are kept, and later ones keep their defaults: for example, a
			// non-numeric Port leaves AdminInterface unread.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(configPath)).getDocumentElement();

			// getValue takes the first element with that tag at any depth below the given element,
			// in document order.
			this.name = getValue(root, "Name", this.name);

			Element commandInterface = getElement(root, "CommandInterface");
			if (commandInterface != null)
			{
				this.commandInterfaceIpAddress = getValue(commandInterface, "IpAddress", this.commandInterfaceIpAddress);
				this.commandInterfacePort = Integer.parseInt(getValue(commandInterface, "Port", "" + this.commandInterfacePort));
				this.adminGUID = getValue(commandInterface, "AdminGUID", null);
			}

			Element adminInterface = getElement(root, "AdminInterface");
			if (adminInterface != null)
			{
				this.adminInterfaceEnabled = Boolean.parseBoolean(getValue(adminInterface, "Enable", "false"));
				String objectList = getValue(adminInterface, "ObjectList", "");
				// The list is split on commas, trimmed and lower-cased, and empty items are
				// dropped: " HostPort, VHost ,," gives [hostport, vhost].
				for(String objectName : objectList.split(","))
				{
					if (objectName.trim().length() > 0)
						this.adminInterfaceObjectList.add(objectName.trim().toLowerCase());
				}
			}

			Element jmxRemote = getElement(root, "JMXRemoteConfiguration");
			if (jmxRemote != null)
			{
				this.jmxRemoteConfig.setEnabled(Boolean.parseBoolean(getValue(jmxRemote, "Enable", "false")));
				this.jmxRemoteConfig.setIpAddress(getValue(jmxRemote, "IpAddress", "127.0.0.1"));
				this.jmxRemoteConfig.setRmiRegistryPort(Integer.parseInt(getValue(jmxRemote, "RMIRegistryPort", "8084")));
				this.jmxRemoteConfig.setRmiConnectionPort(Integer.parseInt(getValue(jmxRemote, "RMIConnectionPort", "8085")));
			}

			Element handlerPool = getElement(root, "HandlerThreadPool");
			if (handlerPool != null)
				this.handlerPoolSize = Integer.parseInt(getValue(handlerPool, "PoolSize", "" + this.handlerPoolSize));
			Element transportPool = getElement(root, "TransportThreadPool");
			if (transportPool != null)
				this.transportPoolSize = Integer.parseInt(getValue(transportPool, "PoolSize", "" + this.transportPoolSize));

			String userAgentsStr = getValue(root, "UserAgents", null);
			if (userAgentsStr != null)
				this.userAgents = userAgentsStr.split("\\|");

			// Every ServerListener element anywhere in the file is used. Its class is loaded by
			// name and built with its no-argument constructor. A load, build or cast failure is
			// logged, and that listener is skipped.
			NodeList listeners = root.getElementsByTagName("ServerListener");
			for(int i=0;i<listeners.getLength();i++)
			{
				String baseClass = getValue((Element)listeners.item(i), "BaseClass", null);
				if (baseClass == null)
					continue;
				try
				{
					this.serverListeners.add((IServerNotify2)Class.forName(baseClass).newInstance());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Server.class).error("Server.loadServerConfig[" + baseClass + "]: " + e.toString());
				}
			}

			// Every Property element that has a Name goes into the properties, with "" when Value
			// is missing. A repeated name overwrites the earlier value.
			NodeList props = root.getElementsByTagName("Property");
			for(int i=0;i<props.getLength();i++)
			{
				String propName = getValue((Element)props.item(i), "Name", null);
				String propValue = getValue((Element)props.item(i), "Value", "");
				if (propName != null)
					this.properties.setProperty(propName, propValue);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.loadServerConfig[" + configPath + "]: " + e.toString());
		}

		// This check runs even after a parse failure, because the catch above does not return.
		if (this.adminGUID == null)
			WMSLoggerFactory.getLogger(Server.class).warn("Server.loadServerConfig: no AdminGUID in " + configPath + ": the command interface accepts no request");
	}

	private static Element getElement(Element parent, String tagName)
	{
		NodeList nodes = parent.getElementsByTagName(tagName);
		return nodes.getLength() > 0 ? (Element)nodes.item(0) : null;
	}

	private static String getValue(Element parent, String tagName, String defaultValue)
	{
		Element elem = getElement(parent, tagName);
		if (elem == null)
			return defaultValue;
		String value = elem.getTextContent().trim();
		// Text that is empty or only whitespace counts as absent, so the default is used.
		return value.length() == 0 ? defaultValue : value;
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			// Reads the whole file as UTF-8. Returns null after logging any error.
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig[" + path + "]: " + e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String data)
	{
		try
		{
			// Files.write creates the file or truncates an existing one before writing. Returns
			// false after logging any error.
			Files.write(new File(path).toPath(), data.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig[" + path + "]: " + e.toString());
		}
		return false;
	}

	/*
	 * Checks a licence key typed in: no key format is known to this server, so no key passes
	 */
	public static boolean decodeSS(String key)
	{
		WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: licence key not valid");
		return false;
	}

	//################################################################################
	// watchdog and logging
	//################################################################################

	/*
	 * Run by the ServerWatchdog: adds what the vhosts moved since the last run to the server's counters
	 */
	public void doWatchdog()
	{
		// Only running vhosts of class VHost are counted.
		for(Object nameObj : VHostSingleton.getVHostNames())
		{
			String vhostName = (String)nameObj;
			IVHost ivhost = VHostSingleton.getInstance(vhostName);
			if (!(ivhost instanceof VHost))
				continue;
			VHost vhost = (VHost)ivhost;

			IOPerformanceCounter[] last = this.lastVHostIoPerformance.get(vhostName);
			if (last == null)
			{
				// There are seven snapshots: slot 0 for the overall counter and 1 to 6 for the six
				// types.
				last = new IOPerformanceCounter[this.ioPerformanceCounters.length + 1];
				for(int i=0;i<last.length;i++)
					last[i] = new IOPerformanceCounter();
				this.lastVHostIoPerformance.put(vhostName, last);
			}

			// The clone freezes the snapshot, so the next run takes its difference from fixed
			// values rather than from a counter that keeps changing.
			IOPerformanceCounter current = vhost.updateIOPerformance().clone();
			this.ioPerformanceCounter.addDifference(current, last[0]);
			last[0] = current;
			for(int i=0;i<this.ioPerformanceCounters.length;i++)
			{
				current = vhost.updateIOPerformance(i).clone();
				this.ioPerformanceCounters[i].addDifference(current, last[i+1]);
				last[i+1] = current;
			}
		}
	}

	public void updateLoggingDuration()
	{
		// The timer value is divided by 1000.0, so 90500 gives 90.5.
		WMSLoggerFactory.putGlobalLogValue("", new Double(this.elapsedTimer.getTime()/1000.0));
	}

	public Properties getDynamicLogProperties()
	{
		return this.dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/*
	 * Tells whether the log context was set up before, and marks it set up
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(this.loadedLogContexts)
		{
			// Set.add returns false when the name is already present. The first call for a name
			// therefore returns false and marks it, and every later call returns true. The lock
			// makes the test and the mark one step.
			return !this.loadedLogContexts.add(contextName);
		}
	}

	//################################################################################
	// listeners
	//################################################################################

	private final void notifyServerCreate()
	{
		// Iterating over a copy means a listener that changes the list during its callback cannot
		// break the loop.
		for(IServerNotify2 listener : new ArrayList<IServerNotify2>(this.serverListeners))
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for(IServerNotify2 listener : new ArrayList<IServerNotify2>(this.serverListeners))
			listener.onServerConfigLoaded(this);
	}

	private final void notifyServerInit()
	{
		for(IServerNotify2 listener : new ArrayList<IServerNotify2>(this.serverListeners))
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for(IServerNotify2 listener : new ArrayList<IServerNotify2>(this.serverListeners))
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for(IServerNotify2 listener : new ArrayList<IServerNotify2>(this.serverListeners))
			listener.onServerShutdownComplete(this);
	}

	//################################################################################
	// getters
	//################################################################################

	public String getName()
	{
		return this.name;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return this.commandInterfaceCommandHandler;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return this.connectionCounterSimples[type];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return this.ioPerformanceCounters[type];
	}

	public LicenseCounter getLicenseCounter(int type)
	{
		if (type >= 0 && type < this.licenseCounters.length)
			return this.licenseCounters[type];
		return null;
	}

	public LicenseSessionTracker getLicenseTracker(int type)
	{
		if (type >= 0 && type < this.licenseTrackers.length)
			return this.licenseTrackers[type];
		return null;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return this.connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return this.licenseValidator;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return this.clientIdGenerator;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return this.udpPortSharingManager;
	}

	public UDPPortManager getUDPPortManager()
	{
		// Delegates to the UDPPortManager singleton. It is not held in a field here.
		return UDPPortManager.getInstance();
	}

	public ThreadPool getHandlerThreadPool()
	{
		return this.handlerThreadPool;
	}

	public ThreadPool getTransportThreadPool()
	{
		return this.transportThreadPool;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return this.adminInterfaceObjectList;
	}

	public String getAdminGUID()
	{
		return this.adminGUID;
	}

	public String getServerGUID()
	{
		return this.serverGUID;
	}

	public String getSessionGUID()
	{
		return this.sessionGUID;
	}

	public String[] getUserAgents()
	{
		return this.userAgents;
	}

	//################################################################################
	// licence and connection counting
	//################################################################################

	private static byte[] getMask()
	{
		// Reads the sinfo entry named by MASK_KEY as a BigInteger and returns its two's-complement
		// bytes. That array always has at least one byte, so the modulo below never divides by
		// zero.
		return ((BigInteger)MediaStreamBase.sinfo.get(MASK_KEY)).toByteArray();
	}

	// the key bytes the counters expect: the key material masked with the server info
	private static byte[] getKeyBytes()
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		// The key is copied, so ModuleConnect.lc itself is never changed, and each call masks a
		// fresh array.
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		byte[] mask = getMask();
		for(int i=0;i<keyBytes.length;i++)
			keyBytes[i] ^= mask[(i + 11) % mask.length];
		return keyBytes;
	}

	private static void maskToken(byte[] authToken)
	{
		byte[] mask = getMask();
		for(int i=0;i<authToken.length;i++)
			authToken[i] ^= mask[(i + 1) % mask.length];
	}

	/*
	 * Last step of the connection validation (after application instance, application and vhost): a connection
	 * needs no licence of its own; the vhost's connection limit applies before this
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] authToken)
		{
			// The caller's token is masked in place, and every connection is accepted at this
			// step.
			maskToken(authToken);
			return true;
		}
	}

	/*
	 * Last step of the licence validation (transcoder, DVR, DRM and the other licensed add-ons): a licensed
	 * session needs a licence key that unlocks it; this server has none, so none is granted
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte[] authToken)
		{
			// The caller's token is masked in place, and every licensed session is refused at this
			// step.
			maskToken(authToken);
			return false;
		}
	}

	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date timeStamp, long connectCount)
		{
			// Each event goes both to the overall counter, together with fresh key bytes, and to
			// the simple counter indexed by the connection's type.
			connectionCounter.incrementAccept(connectionHolder, timeStamp, connectCount, getKeyBytes());
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timeStamp, connectCount);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date timeStamp, long connectCount)
		{
			connectionCounter.incrementReject(connectionHolder, reason, timeStamp, connectCount, getKeyBytes());
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, timeStamp, connectCount);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean rejectedClient, Date timeStamp, long connectCount)
		{
			connectionCounter.decrement(connectionHolder, rejectedClient, timeStamp, connectCount, getKeyBytes());
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, rejectedClient, timeStamp, connectCount);
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder licenseHolder, Date timeStamp, long connectCount)
		{
			int type = counter.getLicenseType();
			licenseCounters[type].incrementAccept(licenseHolder, timeStamp, connectCount, getKeyBytes());
			// Only accepted sessions reach the tracker. Rejects change the counter alone.
			licenseTrackers[type].onAccept();
		}

		public void onRejectLicense(LicenseCounter counter, LicenseHolder licenseHolder, int reason, Date timeStamp, long connectCount)
		{
			licenseCounters[counter.getLicenseType()].incrementReject(licenseHolder, reason, timeStamp, connectCount, getKeyBytes());
		}

		public void onDisconnect(LicenseCounter counter, LicenseHolder licenseHolder, boolean wasAccepted, Date timeStamp, long connectCount)
		{
			int type = counter.getLicenseType();
			licenseCounters[type].decrement(licenseHolder, wasAccepted, timeStamp, connectCount, getKeyBytes());
			// Only sessions that were accepted lower the tracker's current count, so it stays in
			// step with onAccept.
			if (wasAccepted)
				licenseTrackers[type].onDisconnect();
		}
	}

	/*
	 * Counts the licensed sessions of one licence type between two reports: {current, accepted since the last
	 * report, most at one time since the last report}
	 */
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long accepted = 0;
		private long peak = 0;

		synchronized void onAccept()
		{
			this.current++;
			this.accepted++;
			if (this.current > this.peak)
				this.peak = this.current;
		}

		synchronized void onDisconnect()
		{
			// The floor at 0 keeps an unmatched disconnect from making the count negative.
			if (this.current > 0)
				this.current--;
		}

		/*
		 * Returns the counts and starts the next period; masks the caller's key bytes with the licence info
		 */
		public synchronized long[] getAndClear(byte[] keyBytes)
		{
			byte[] mask = ((BigInteger)MediaStreamBase.sinfo.get(MASK_KEY)).toByteArray();
			for(int i=0;i<keyBytes.length;i++)
				keyBytes[i] ^= mask[(i + 6) % mask.length];

			long[] counts = new long[]{this.current, this.accepted, this.peak};
			// The snapshot is taken before the reset. With current 3, accepted 5 and peak 4, the
			// call returns {3, 5, 4}. Accepted then goes to 0, and peak goes to 3, because those
			// three sessions are still open in the new period.
			this.accepted = 0;
			this.peak = this.current;
			return counts;
		}
	}
}
