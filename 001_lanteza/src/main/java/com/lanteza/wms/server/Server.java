/*
 * start reads Server.xml, notifies listeners, creates the optional server pools and admin agent,
 * starts every listed virtual host, opens the command port, then starts the watchdog thread and a
 * JVM shutdown hook. stopServer releases these in roughly reverse order and does anything only
 * while the running flag is set. Every host port that binds is recorded per virtual host in
 * vhostAcceptors, which is how stopVHost later finds the acceptors to unbind.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStop;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The server process: reads conf/, creates and starts the virtual hosts, binds their host ports
 * and the command port, runs the server watchdog and the server listeners, and shuts it all down.
 *
 * The existing configuration loaders (ServerUtils, VHostListUtils, VHostUtils) look their elements
 * up under names this source tree does not carry, so the server also reads the few plain elements
 * it needs to start itself: conf/Server.xml (command port, server listeners), conf/VHosts.xml
 * (virtual hosts) and VHost.xml in each virtual host's folder (host ports).
 */
public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	/**
	 * Set by the constructor, so getInstance returns the most recently built Server, or null
	 * before any exists.
	 */
	private static Server instance = null;

	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Slots 0 to 7; the constructor fills every slot, so a getter never returns null for a type in
	 * that range.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Indexed by licence type 0 to 19; a type outside that range throws
	 * ArrayIndexOutOfBoundsException in the getters.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker(8);
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	private UDPPortManager udpPortManager = new UDPPortManager();
	/**
	 * Created in start only when the port manager has datagram port sharing on; otherwise it stays
	 * null.
	 */
	private UDPPortSharingManager udpPortSharingManager = null;
	private CommandInterfaceCommandHandler commandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	/**
	 * A core size of 0 or less means start creates no server pool for that role, and its getter
	 * returns null.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private ServerWatchdog watchdog = null;
	private ServerShutdownHook shutdownHook = null;
	/**
	 * Virtual host name to its bound ports, each entry {HostPort, SocketAcceptor}; guarded by
	 * synchronizing on the map itself.
	 */
	private Map<String, List<Object[]>> vhostAcceptors = new HashMap<String, List<Object[]>>();
	private Properties dynamicLogProperties = null;
	private Set<String> loadedLogContexts = new HashSet<String>();
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = new HashSet<ILiveStreamTranscoder>();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	/**
	 * New random ids on every process start; adminGUID stays null unless Server.xml supplies an
	 * AdminKey.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;
	private boolean acceptWOWZConnections = false;
	private boolean initiateWOWZConnections = false;
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	private boolean running = false;

	/**
	 * The licensed session counts of one licence type between two licence reports (SubCL).
	 * Nothing in this source tree records into it: without a licence no licensed session starts.
	 */
	public static class LicenseSessionTracker
	{
		private long[] counts = new long[3];

		/**
		 * Swaps in a zeroed array of the same length and returns the old one, so counts are handed
		 * out once per interval and then restart from zero.
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long[] ret = counts;
			counts = new long[ret.length];
			return ret;
		}
	}

	/**
	 * Records which protocols (by connection type) were used between two licence reports.
	 */
	public static class ProtocolUsageSessionTracker
	{
		private boolean[][] usage = null;

		public ProtocolUsageSessionTracker(int protocolCount)
		{
			// One row per protocol index, each with two flags.
			usage = new boolean[protocolCount][2];
		}

		/**
		 * Same swap as LicenseSessionTracker: after the call every flag starts again as false.
		 */
		public synchronized boolean[][] getAndClear(byte[] key)
		{
			boolean[][] ret = usage;
			usage = new boolean[ret.length][2];
			return ret;
		}
	}

	/**
	 * The server's part of the connection check: a connection is accepted against the licence's
	 * connection limit only, and this source tree carries no licence, so every connection is refused.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] xkey)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.validateConnection: no server licence: connection refused");
			return false;
		}
	}

	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] xkey)
		{
			WMSLoggerFactory.getLogger(Server.class).warn("Server.validateLicense: no server licence: licence type " + counter.getLicenseType() + " refused");
			return false;
		}
	}

	public Server()
	{
		instance = this;
		// One loop fills both 8-slot arrays, which relies on their lengths being equal.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// Every licence counter, and below it the connection counter, checks through this
			// server's own validators.
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	public static Server getInstance()
	{
		return instance;
	}

	public void start()
	{
		// All configuration is read from the conf folder under the server home.
		String confPath = Bootstrap.getServerHome(1) + File.separator + "conf";
		// log4j.properties is optional; without it logging keeps whatever setup it already has.
		if (new File(confPath + File.separator + "log4j.properties").exists())
			WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(confPath + File.separator + "log4j.properties"));
		// Done before any acceptor below exists, so all of them get heap buffers from the simple
		// allocator.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		String serverXML = confPath + File.separator + "Server.xml";

		// ServerUtils runs only when the file exists, but readServerXML always runs and simply
		// returns when the file is missing or does not parse.
		if (new File(serverXML).exists())
			ServerUtils.loadConfigFile(this, serverXML);
		readServerXML(serverXML);

		// Listeners registered so far hear create and then config-loaded before any pool, vhost or
		// port exists.
		notifyServerCreate();
		notifyServerConfigLoaded();

		clientIdGenerator.init(properties);
		// Sharing is decided here from the port manager's settings; no other code in this class
		// creates the sharing manager.
		if (udpPortManager.isDatagramPortSharing())
		{
			udpPortSharingManager = new UDPPortSharingManager();
			udpPortSharingManager.init(this);
		}
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(null, "ServerTransport.");
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(null, "ServerHandler.");
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		if (jmxRemoteConfig.isEnabled())
		{
			adminAgent = new AdminAgent(this, vhostList);
			adminAgent.start(jmxRemoteConfig);
		}

		// Registered before the vhost loop, since startVHost obtains each vhost through
		// VHostSingleton.
		VHostSingleton.setServer(this);
		loadVHostList();
		// A failure inside startVHost is logged there, so the next vhost still starts.
		for (VHostItem vhostItem : vhostList.getVHostItems())
			startVHost(vhostItem.getName(), vhostItem.getConfigDir());

		commandHandler.addCommand(CommandInterfaceCommandVHostStatus.COMMAND, new CommandInterfaceCommandVHostStatus());
		commandHandler.addCommand(CommandInterfaceCommandVHostStop.COMMAND, new CommandInterfaceCommandVHostStop());
		// Opens only when a host port was set, by readServerXML or through
		// setCommandInterfaceHostPort.
		if (commandInterfaceHostPort != null)
			startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// Daemon thread, so the watchdog by itself does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();

		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);

		// Set only at the very end, so a stopServer call made before this point returns without
		// doing anything.
		running = true;
		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server.start: started: " + vhostList.getVHostNames());
	}

	public void stopServer()
	{
		synchronized(this)
		{
			// Checked and cleared under the lock, so concurrent or repeated calls shut down only
			// once.
			if (!running)
				return;
			running = false;
		}
		notifyServerShutdownStart();

		// The command port closes first, so no new command arrives while vhosts are stopping.
		if (commandInterfaceAcceptor != null)
		{
			commandInterfaceAcceptor.unbindAll();
			commandInterfaceAcceptor = null;
		}

		// Loops over a copy of the running names rather than the live collection.
		List<String> vhostNames = new ArrayList<String>(VHostSingleton.getVHostNames());
		for (String vhostName : vhostNames)
			stopVHost(vhostName);

		if (watchdog != null)
			watchdog.halt();
		watchdog = null;

		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		// Server pools end only after every vhost has been stopped.
		if (transportThreadPool != null)
			transportThreadPool.terminate();
		transportThreadPool = null;
		if (handlerThreadPool != null)
			handlerThreadPool.terminate();
		handlerThreadPool = null;
		if (udpPortSharingManager != null)
			udpPortSharingManager.shutdown();

		try
		{
			// Removing a hook while the JVM is already shutting down, as on the hook's own thread,
			// throws IllegalStateException, hence both the thread check and the catch.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
			// the JVM is already shutting down
		}
		shutdownHook = null;

		// Listeners hear shutdown-complete last, after everything above has been released.
		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server.stopServer: stopped");
	}

	private final void loadVHostList()
	{
		// The list's own loader runs first; readVHostsXML then adds only names still missing and
		// marks existing ones visited.
		vhostList.loadConfig();
		readVHostsXML();
	}

	public void reloadVHostConfig()
	{
		// Same merge after a reload; nothing here starts or stops a vhost.
		vhostList.reloadConfig();
		readVHostsXML();
	}

	public void startVHost(String vhostName, String vhostDir)
	{
		try
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
			VHostSingleton.init(vhostName, vhostDir);
			// VHost.xml is read only when no host ports are known yet, so ports from other sources
			// are neither replaced nor duplicated.
			if (vhost.getHostPortsList().size() == 0)
				readVHostXML(vhost, vhostDir + File.separator + "VHost.xml");

			// Ports bind one by one; a failed bind is logged in bindHostPort and the remaining
			// ports still bind.
			for (HostPort hostPort : vhost.getHostPortsList())
				bindHostPort(vhost, hostPort);

			vhost.startStartupStreams();
		}
		catch (Exception e)
		{
			// Any failure skips the rest of this vhost, including its startup streams, and is only
			// logged.
			WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost[" + vhostName + "]: " + e.toString());
		}
	}

	public void stopVHost(String vhostName)
	{
		List<Object[]> acceptors = null;
		// Removing the entry under the lock means a second stopVHost for the same name finds
		// nothing to unbind.
		synchronized(vhostAcceptors)
		{
			acceptors = vhostAcceptors.remove(vhostName);
		}
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		if (acceptors != null)
		{
			for (Object[] entry : acceptors)
			{
				HostPort hostPort = (HostPort)entry[0];
				((SocketAcceptor)entry[1]).unbindAll();
				// The vhost may no longer be registered; its acceptors are unbound regardless.
				if (vhost != null)
					vhost.removeAcceptor(hostPort);
			}
		}
		// Runs even when no acceptor was ever recorded for the name.
		VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Running means registered in VHostSingleton, not that any of its ports is bound.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	private final void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// Math.max turns a processor count of 0 or less into 1; I/O runs on the vhost's
			// transport pool executor.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With the MANUAL model MINA adds no executor filter of its own, so events arrive on
			// the I/O thread unless a handler pool is used below.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			// Added before the codec, so this filter sits on the socket side and sees writes after
			// they are encoded.
			config.getFilterChain().addLast("writeListenerFilter", new IWriteListener.Filter());
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

			ServerHandler serverHandler = new ServerHandler(vhost.getName(), false, hostPort, this);
			IoHandlerAdapter handler = serverHandler;
			ThreadPool handlerPool = vhost.getHandlerThreadPool();
			// With a vhost handler pool, ServerHandlerThreaded passes events to its executor;
			// otherwise ServerHandler runs on the I/O thread.
			if (handlerPool != null)
				handler = new ServerHandlerThreaded(serverHandler, handlerPool.getExecutor());

			// Bookkeeping follows a successful bind, so a port that fails to bind is never
			// recorded and stopVHost never unbinds it.
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
			vhost.addAcceptor(hostPort, acceptor, handler);
			synchronized(vhostAcceptors)
			{
				List<Object[]> acceptors = vhostAcceptors.get(vhost.getName());
				if (acceptors == null)
					vhostAcceptors.put(vhost.getName(), acceptors = new ArrayList<Object[]>());
				// stopVHost casts this {HostPort, SocketAcceptor} layout back.
				acceptors.add(new Object[] {hostPort, acceptor});
			}
			WMSLoggerFactory.getLogger(Server.class).info("Server.bindHostPort[" + vhost.getName() + "]: " + hostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.bindHostPort[" + vhost.getName() + "]: " + hostPort.toString() + ": " + e.toString());
		}
	}

	private final void startCommandInterface()
	{
		try
		{
			// Built without a vhost executor, since this port belongs to the server rather than to
			// any vhost.
			SocketAcceptor acceptor = new SocketAcceptor();
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			config.setReuseAddress(true);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new DemuxingProtocolCodecFactory()
			{
				{
					super.register(CommandInterfaceRequestDecoder.class);
					super.register(CommandInterfaceRequestEncoder.class);
				}
			}));
			acceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
			// Stored only after a successful bind, so when binding fails stopServer has nothing to
			// unbind.
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Server.startCommandInterface: " + commandInterfaceHostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.startCommandInterface: " + commandInterfaceHostPort.toString() + ": " + e.toString());
		}
	}

	// ---- plain conf/ reading ----

	private static Element readXMLRoot(String path)
	{
		File file = new File(path);
		// A missing path or a directory gives null, as does a parse error below; callers treat
		// null as an empty configuration.
		if (!file.isFile())
			return null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general entities, external parameter entities and external DTD loading are
			// turned off, so parsing reads only the given file.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			return doc.getDocumentElement();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLRoot: " + path + ": " + e.toString());
		}
		return null;
	}

	private static Element child(Element parent, String name)
	{
		// Searches direct children only, and the first matching tag wins; a null parent gives
		// null, so calls can chain as child(child(root, a), b).
		if (parent == null)
			return null;
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name))
				return (Element)node;
		}
		return null;
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> ret = new ArrayList<Element>();
		// Never null: a null parent gives an empty list, so loops over the result need no check.
		if (parent == null)
			return ret;
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name))
				ret.add((Element)node);
		}
		return ret;
	}

	private static String text(Element parent, String name, String defaultValue)
	{
		Element elem = child(parent, name);
		if (elem == null)
			return defaultValue;
		// Content is trimmed; an element that is present but empty yields an empty string, not the
		// default.
		return elem.getTextContent().trim();
	}

	private static HostPort readHostPort(Element elem)
	{
		if (elem == null)
			return null;
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress(text(elem, "IpAddress", "127.0.0.1"));
		hostPort.setPort(Integer.parseInt(text(elem, "Port", "0")));
		return hostPort;
	}

	private final void readServerXML(String path)
	{
		// Expects a Server element directly under the root; a missing file passes null through
		// child, and the method returns.
		Element server = child(readXMLRoot(path), "Server");
		if (server == null)
			return;
		// Path Server/CommandInterface/HostPort; when it is absent the port set earlier is kept.
		HostPort commandPort = readHostPort(child(child(server, "CommandInterface"), "HostPort"));
		if (commandPort != null)
			commandInterfaceHostPort = commandPort;
		adminGUID = text(server, "AdminKey", adminGUID);

		for (Element listenerElem : children(child(server, "ServerListeners"), "ServerListener"))
		{
			// A listener class that is missing, fails to instantiate or is not an IServerNotify is
			// logged and skipped; a missing BaseClass makes Class.forName(null) throw, and it is
			// logged the same way.
			String className = text(listenerElem, "BaseClass", null);
			try
			{
				addServerListener((IServerNotify)Class.forName(className).newInstance());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.readServerXML: server listener " + className + ": " + e.toString());
			}
		}
	}

	private final void readVHostsXML()
	{
		String home = Bootstrap.getServerHome(1);
		String path = home + File.separator + "conf" + File.separator + "VHosts.xml";
		Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
		for (Element elem : children(child(readXMLRoot(path), "VHosts"), "VHost"))
		{
			String name = text(elem, "Name", null);
			// ConfigDir defaults to conf; a relative path is resolved under the server home and
			// gets a trailing separator, e.g. vh1 becomes home/vh1/.
			String configDir = text(elem, "ConfigDir", "conf");
			if (name == null)
				continue;
			if (!new File(configDir).isAbsolute())
				configDir = home + File.separator + configDir;
			// the virtual host's applications are the folders in its config dir (VHost.applicationExists)
			if (!configDir.endsWith(File.separator))
				configDir += File.separator;

			VHostItem vhostItem = null;
			// Locks the map VHostList shares; a name already present is only marked visited, and
			// its config dir is not replaced.
			synchronized(vhostMap)
			{
				if (vhostMap.get(name) != null)
				{
					vhostMap.get(name).setVisited(true);
					continue;
				}
				vhostItem = new VHostItem();
				vhostItem.setName(name);
				vhostItem.setConfigDir(configDir);
				vhostItem.setVisited(true);
				vhostMap.put(name, vhostItem);
			}
			// Notified outside the lock, and only for names added here.
			vhostList.notifyVHostItemCreate(vhostItem);
		}
	}

	private final void readVHostXML(IVHost vhost, String path)
	{
		// Path VHost/HostPortList/HostPort; each element appends one port, and a missing file
		// appends none.
		for (Element elem : children(child(child(readXMLRoot(path), "VHost"), "HostPortList"), "HostPort"))
			vhost.getHostPortsList().add(readHostPort(elem));
	}

	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		if (!file.isFile())
			return null;
		InputStream in = null;
		try
		{
			in = new FileInputStream(file);
			// Sized from file.length(); the loop reads until the buffer is full or the stream
			// ends, and only the bytes actually read are decoded as UTF-8.
			byte[] data = new byte[(int)file.length()];
			int pos = 0;
			while (pos < data.length)
			{
				int len = in.read(data, pos, data.length - pos);
				if (len < 0)
					break;
				pos += len;
			}
			return new String(data, 0, pos, "UTF-8");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try {if (in != null) in.close();} catch (Exception e) {}
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String xml)
	{
		OutputStream out = null;
		try
		{
			// Replaces the file's whole content with the UTF-8 bytes; any failure is logged and
			// gives false, and the stream is closed either way.
			out = new FileOutputStream(path);
			out.write(xml.getBytes("UTF-8"));
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig: " + path + ": " + e.toString());
		}
		finally
		{
			try {if (out != null) out.close();} catch (Exception e) {}
		}
		return false;
	}

	// ---- licence ----

	/**
	 * Decodes a licence key. A key decodes only against the licence key material, which this
	 * source tree does not carry, so no key is ever accepted.
	 */
	public static boolean decodeSS(String key)
	{
		WMSLoggerFactory.getLogger(Server.class).error("Server.decodeSS: licence key not accepted: no licence key material");
		return false;
	}

	/**
	 * Part of the licence check: it unscrambles the licence's strings with the licence key
	 * material, which this source tree does not carry. It verifies nothing and returns null, so
	 * its callers fail closed.
	 */
	public static String fS(byte[] data, String key)
	{
		return null;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	/**
	 * A transcoder may run only once the licence has granted it; without a licence the key is
	 * left as it came, and the caller's key check then stops the transcoder.
	 */
	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		// A set, so registering an equal transcoder twice keeps a single entry.
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public void unregisterLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] key)
	{
		synchronized(liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
	}

	// ---- listeners ----

	public void addServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized(serverListeners)
		{
			// Notifications loop over this copy, so a listener added during a callback causes no
			// ConcurrentModificationException and first hears the next event.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Only IServerNotify2 listeners receive the config-loaded event.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	// ---- watchdog and counters ----

	public void doWatchdog()
	{
		updateLoggingDuration();
	}

	public void updateLoggingDuration()
	{
		// The timer reading divided by 1000.0, e.g. 90500 gives 90.5, stored as the global
		// x-duration log value.
		WMSLoggerFactory.putGlobalLogValue("x-duration", new Double(uptimeTimer.getTime() / 1000.0d));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	// ---- accessors ----

	public WMSProperties getProperties()
	{
		return properties;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public boolean isAcceptWOWZConnections()
	{
		return acceptWOWZConnections;
	}

	public boolean isInitiateWOWZConnections()
	{
		return initiateWOWZConnections;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * True when the logging context was set up before; the first call for a context marks it loaded.
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(loadedLogContexts)
		{
			// Set.add returns false for a name already present, so the first call for a context
			// returns false and every later call returns true.
			return !loadedLogContexts.add(contextName);
		}
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}
}
