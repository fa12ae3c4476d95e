/*
 * Runs one virtual host of the streaming server. It keeps the clients and the lazily loaded
 * applications, the socket acceptors, the thread pools and the config-driven lists, and it gathers
 * connection, license and IO counters for the host. The constructor builds the counters and
 * helpers, and init(homePath) loads the config files, starts logging, starts the watchdog thread,
 * the pools and the idle workers, and then the RTP, HTTP and UDP contexts. The watchdog calls
 * doWatchdog, which times out idle clients and unloads applications that have no instances.
 * shutdown tears these down in reverse. applicationLock guards both the client map and the
 * application map, and the inner notifier and validator classes feed per-application events into
 * the host's counters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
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
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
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
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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

/**
 * Every read of clientMap or applicationMap takes applicationLock, in read mode for lookups and
 * snapshots and in write mode for inserts and removals. Listener sets and the acceptor map use
 * their own object monitors instead.
 */
public class VHost implements IVHost
{
	/**
	 * Maps a client id to its client. Entries are added by getClient(-1, true) and reparentClient,
	 * and removed by removeClient and reparentClient, each under the write side of
	 * applicationLock.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Maps an application name to its Application. getApplication fills it on first use, and
	 * unloadApplication empties it, both under the write lock.
	 */
	private Map applicationMap = new HashMap();

	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Both counters start at 100. getNextNetConnectionId and getNextMediaCasterId synchronize on
	 * the counter object itself, so two threads never get the same id.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	// times are in milliseconds
	private int clientTimeout = 90000;                                           // client timeout - 90 sec
	private int clientIdleFrequency = 250; // default client idle frequency - 250ms
	private int rtpIdleFrequency = 1000;                                          // idle handler frequency for rtp udp transport - 1sec
	private int netConnectionIdleFrequency = 3000;                                // net connection idle frequency - 3sec
	/**
	 * applicationTimeout and pingTimeout are only stored and returned here. Other code reads them
	 * through the getters.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;

	// other stuff
	private int validationFrequency = 8000;
	/**
	 * A value of 0 * 1024 is 0. maximumPendingReadBytes below works out to 512 * 1024 = 524288
	 * bytes.
	 */
	private int maximumPendingWriteBytes = 0 * 1024;
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0 * 1024;

	/**
	 * These idle settings are copied into idleWorkers once, in init. Calling the setters
	 * afterwards changes only these fields, not the workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;                                       // minimum wait time for idle workers
	private int keepAliveTimeout = 2000;

	/**
	 * A size of 0 or less makes init skip creating this host's own pool. The getters then fall
	 * back to the Server's shared transport and handler pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private int fileIOPoolSize = 20;
	
	/**
	 * Created and started in init with a 500 period, and halted in shutdown once the applications
	 * are gone.
	 */
	private VHostWatchdog watchDogThread = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * Each value is a two-entry map that holds the IoAcceptor and its IoHandlerAdapter, keyed by
	 * HostPort. addAcceptor, removeAcceptor and getAcceptors synchronize on this map.
	 */
	private Map acceptors = new HashMap(); // HostPort -> map holding the IoAcceptor and its IoHandlerAdapter
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	protected WMSProperties properties = new WMSProperties();

	private String homePath = null;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;

	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();

	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceTotal = new IOPerformanceCounter();
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Holds one counter per license type, and the index is the type. Twenty slots mean
	 * getLicenseCounter returns null for any type of 20 or more.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	/**
	 * Both validators are built in field initializers with this instance. They cast vhost.server
	 * to Server, so setServer has to be called before either one runs.
	 */
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer uptimeTimer = new ElapsedTimer();
	/**
	 * A value of 0 means this host sets no limit of its own. ConnectionValidator only rejects when
	 * the value is above 0.
	 */
	private int connectionLimit = 0;
	/**
	 * Filled by loadConfigFiles from a local file or the config URL.
	 */
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();
	/**
	 * The lock is reentrant. That lets methods already holding the write lock, such as shutdown,
	 * cleanupApplications and startStartupStreams, call getApplication, killClient or
	 * unloadApplication, which take it again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	/**
	 * Set in the constructor through setByteArrayOutputStreamBaseClassPath, which also resolves
	 * byteArrayOutputStreamClass.
	 */
	private String byteArrayOutputStreamBaseClassPath = "";
	private Class byteArrayOutputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Taken from the Server singleton in the constructor. removeClient hands ids back to it.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();

	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Reads and writes synchronize on the map itself. initHttpStreamerAdapters copies the values
	 * out before calling init on them.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();

	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration(); 
	
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();

	/**
	 * addStartupStream synchronizes on this list, while startStartupStreams and stopStartupStreams
	 * walk it directly.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;

	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Server-side connection check for this host. It defers to the Server's own validator and then
	 * applies this host's connectionLimit on top.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;

		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte IPBytes[])
		{
			// Rewrites the caller's IPBytes array in place. Each byte is XORed with bytes of a
			// BigInteger from MediaStreamBase.sinfo, starting 2 positions in and wrapping. With a
			// 4-byte array, byte 0 uses sinfo byte 2, byte 1 uses byte 3, and byte 2 wraps to byte
			// 0.
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 240 / 62));
			byte[] sinfoArray = sinfo.toByteArray();
			for (int i = 0; i < IPBytes.length; i++)
			{
				IPBytes[i] ^= sinfoArray[(i + 2) % sinfoArray.length];
			}
			// ask the server if we can support any more connections
			boolean ok = ((Server) vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, IPBytes);

			// check to see if we are over the allocated amount
			int connectionLimit = vhost.getConnectionLimit();
			// The Server's answer is overridden here when the host is full. With a limit of 5 and
			// 5 connections already counted, the check 5 >= 5 rejects the sixth. A limit of 0
			// skips the check.
			if (connectionLimit > 0 && vhost.getConnectionCounter().getCurrent() >= connectionLimit)
			{
				// Reports the rejected client to the admin server before ok is cleared.
				AdminServerNotifier.sendConnectionLicenseLimit(connectionHolder.getClient(), Base64.indexOf(31 * 35, ""));
				ok = false;
			}

			return ok;
		}
	}

	/**
	 * getApplication attaches one instance to each application's ConnectionCounter. It forwards
	 * accept, reject and disconnect events into the host-wide connectionCounter and the per-type
	 * ConnectionCounterSimple, and runs the byte check after each call.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] maskKey = null;

		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// maskKey is built once. It is a copy of ModuleConnect.lc XORed with another sinfo
			// entry, with offset 11 wrapping over that entry's bytes.
			maskKey = new byte[ModuleConnect.lc.length];

			System.arraycopy(ModuleConnect.lc, 0, maskKey, 0, ModuleConnect.lc.length);
			
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 45 + 62));
			byte[] sinfoArray = sinfo.toByteArray();
			for (int i = 0; i < maskKey.length; i++)
			{
				maskKey[i] ^= sinfoArray[(i + 11) % sinfoArray.length];
			}
		}

		/**
		 * XORs each byte of checkKey with one more sinfo entry at offset 8 and compares it with
		 * maskKey. The first mismatch is logged and System.exit(0) ends the whole JVM, so every
		 * counter call that receives objKey must leave it such that this comparison holds.
		 */
		private final void checkKeyMask(byte[] checkKey)
		{
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 6 + 110));
			byte[] sinfoArray = sinfo.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				checkKey[i] ^= sinfoArray[(i + 8) % sinfoArray.length];
				if (checkKey[i] != maskKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.split("", 25 * 3)+checkKey[i] + ""+maskKey[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * A fresh copy of maskKey goes to the counter on each call, so whatever the counter does
		 * to objKey never changes the stored mask.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date date, long current)
		{
			byte[] objKey = new byte[ModuleConnect.lc.length];

			System.arraycopy(maskKey, 0, objKey, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementAccept(connectionHolder, date, current, objKey);
			// The per-type array has 8 slots, so a connection type outside 0..7 throws
			// ArrayIndexOutOfBoundsException before the byte check runs.
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, current);
			
			checkKeyMask(objKey);
		}

		/**
		 * Same pattern as onAcceptConnection, but for rejected connections, and the reason code is
		 * passed through unchanged.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int reason, Date date, long current)
		{
			byte[] objKey = new byte[ModuleConnect.lc.length];

			System.arraycopy(maskKey, 0, objKey, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.incrementReject(connectionHolder, reason, date, current, objKey);
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, date, current);

			checkKeyMask(objKey);
		}

		/**
		 * Same pattern again, and both counters are decremented. isError is passed through so the
		 * counters can tell error disconnects apart.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean isError, Date date, long current)
		{
			byte[] objKey = new byte[ModuleConnect.lc.length];

			System.arraycopy(maskKey, 0, objKey, 0, ModuleConnect.lc.length);
			vhost.connectionCounter.decrement(connectionHolder, isError, date, current, objKey);
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, isError, date, current);

			checkKeyMask(objKey);
		}
	}

	/**
	 * License check for each license type. It XORs the IP bytes in the same way as
	 * ConnectionValidator, applies the host-level limit for type 1, and then also asks the Server.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;

		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, byte IPBytes[])
		{
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(27 - 19, ""));
			byte[] sinfoArray = sinfo.toByteArray();
			// Changes the caller's IPBytes in place. The wrap arithmetic is the same as in
			// ConnectionValidator, using a different sinfo entry.
			for (int i = 0; i < IPBytes.length; i++)
			{
				IPBytes[i] ^= sinfoArray[(i + 2) % sinfoArray.length];
			}
			boolean ok = true;
			int licenseType = licenseCounter.getLicenseType();
			long limit = 0;
			// getLicenseCounter returns null for types of 20 or more, so an out-of-range license
			// type throws here.
			long current = vhost.getLicenseCounter(licenseType).getCurrent();
			switch (licenseType)
			{
				// Only type 1 has a host-level cap, taken from the transcoder list. With a maximum
				// of 4 and 4 in use, the fifth request fails. A maximum of 0 means no cap.
				case 1 :
					limit = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if (limit > 0 && current >= limit)
					{
						ok = false;
					}
					break;
			}

			// ask the server if we can support any more licenses
			boolean ok2 = ((Server) vhost.server).getLicenseValidator().validateLicense(licenseCounter, licenseHolder, IPBytes);

			// Returns true only when both the host-level check and the Server check pass.
			if (ok2 && ok)
				return true;
			return false;
		}
	}

	/**
	 * getApplication creates one instance per license type for each application. Each event is
	 * routed to the host counter of the same type, with the same copy-and-compare byte check as
	 * ConnectionNotifier.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		private byte[] maskKey = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			// Built like ConnectionNotifier's mask: a copy of ModuleConnect.lc XORed with an sinfo
			// entry at offset 11.
			maskKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, maskKey, 0, ModuleConnect.lc.length);

			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 44 + 82));
			byte[] sinfoArray = sinfo.toByteArray();
			for (int i = 0; i < maskKey.length; i++)
			{
				maskKey[i] ^= sinfoArray[(i + 11) % sinfoArray.length];
			}
		}

		/**
		 * Uses the same undo-and-compare as ConnectionNotifier.checkKeyMask. A byte mismatch logs
		 * and exits the JVM.
		 */
		private final void checkKeyMask(byte[] checkKey)
		{
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(602 / 87, ""));
			byte[] sinfoArray = sinfo.toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				checkKey[i] ^= sinfoArray[(i + 8) % sinfoArray.length];
				if (checkKey[i] != maskKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.split("", 641 / 97) + checkKey[i] + "" + maskKey[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * The host counter comes from the event's license type, so a type of 20 or more gets null
		 * and throws.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date date, long current)
		{
			byte[] objKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, objKey, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, date, current, objKey);
			checkKeyMask(objKey);
		}

		/**
		 * Same as onAcceptLicense, but passes the reject reason to incrementReject.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int reason, Date date, long current)
		{
			byte[] objKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, objKey, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, reason, date, current, objKey);
			checkKeyMask(objKey);
		}

		/**
		 * Decrements the host counter for the same license type, with the same byte check
		 * afterwards.
		 */
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean isError, Date date, long current)
		{
			byte[] objKey = new byte[ModuleConnect.lc.length];
			System.arraycopy(maskKey, 0, objKey, 0, ModuleConnect.lc.length);
			vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, isError, date, current, objKey);
			checkKeyMask(objKey);
		}
	}

	/**
	 * Loads an optional module by reflection. It instantiates the class by name, calls its method
	 * that takes an IVHost with this host, and stores the object and the Class in properties. Any
	 * exception, including a missing class, is swallowed, so the host runs without the module.
	 */
	private final void loadWinMediaModule()
	{
		try
		{
			Class moduleClass = Class.forName(Base64.indexOf(756 / 179, ""));
			if (moduleClass != null)
			{
				Object moduleObject = moduleClass.newInstance();
				if (moduleObject != null)
				{
					Method m = moduleClass.getMethod(Base64.indexOf(21 * 9, ""), IVHost.class);
					if (m != null)
					{
						m.invoke(moduleObject, this);
						properties.put(Base64.indexOf(21 + 38, ""), moduleObject);
						properties.put(Base64.indexOf(206 / 36, ""), moduleClass);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads the module class and object back from properties and calls the named no-argument
	 * method on it. If either is absent nothing happens, and exceptions from the lookup or the
	 * call are swallowed.
	 */
	private final void invokeWinMediaMethod(String methodName)
	{
		try
		{
			Class moduleClass = (Class) properties.get(JSON.split("", 5 - 35));
			if (moduleClass != null)
			{
				Object moduleObject = properties.get(JSON.split("", 7 + 89));
				if (moduleObject != null)
				{
					Method m = moduleClass.getMethod(methodName);
					if (m != null)
					{
						m.invoke(moduleObject);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Called at the end of init, once pools and contexts exist.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(JSON.split("", 935 / 159));
	}

	/**
	 * Like stopWinMedia, a one-line wrapper around invokeWinMediaMethod. Neither is called in this
	 * class.
	 */
	public void startWinMedia()
	{
		invokeWinMediaMethod(Base64.indexOf(37 * 19, ""));
	}

	public void stopWinMedia()
	{
		invokeWinMediaMethod(JSON.split("", 1465 / 226));
	}

	/**
	 * Has to be called before any validator runs, because both validators cast this field to
	 * Server.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * The order matters. Server.getInstance() must already exist for the client id generator. The
	 * per-type counter arrays are filled before anything can index them, and the optional module
	 * loads last, so its setup method sees a fully built host.
	 */
	public VHost(String name)
	{
		this.name = name;
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);

		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		setByteArrayOutputStreamBaseClassPath(JSON.split("", 14 + 88));
		
		// One loop fills both 8-slot arrays, which relies on them having the same length. They are
		// declared further down the file, but field initializers run before this body, so neither
		// is null here.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}

		// Builds one counter per license type with its index as the type, and gives each the
		// shared LicenseValidator.
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		loadWinMediaModule();
	}

	/**
	 * Config is loaded first, so any values that config loading sets on this object are already in
	 * place when the watchdog, pools and idle workers are created below. The contexts and the
	 * optional module start last.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = normalizeHomePath(homePath);
		// normalize path
		loadConfigFiles(); 	// load vhost configuration files

		initLogging();		// start logging
	
		// Runs as a daemon so it does not keep the JVM alive. It is halted explicitly in shutdown.
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(JSON.split("", -27 - 35));
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		ioScheduler.init(fileIOPoolSize);
		// With coreTransportPoolSize at 0 no pool is made, and getTransportThreadPool returns the
		// Server's shared pool instead. The handler pool below works the same way.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, Base64.indexOf(287 / 81, "") + this.name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, JSON.split("", -6 - -41) + this.name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}

		// Copies the idle settings into the workers before starting them. Later setter calls do
		// not reach the running workers.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();

		udpTransportManager.init(this);

		rtpContext.init();
		httpStreamerContext.init();

		initWinMedia();
	}

	/**
	 * Returns false when the server is configured by URL. Otherwise it compares homePath with the
	 * server home using File.equals, which compares path text rather than resolved paths, so two
	 * spellings of the same folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		String serverHomePath = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(serverHomePath));
	}
	
	/**
	 * Does nothing when this host shares the server's home folder. A local logging file wins over
	 * the config URL, and with neither present the host keeps the existing logging setup.
	 */
	private final void initLogging()
	{
		if (!isHomePathAppPath())
		{
			String logPath = homePath + File.separatorChar + Base64.indexOf(1398 / 239, "") + File.separatorChar + Base64.indexOf(11 * 25, "");
			if (new File(logPath).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logPath), this);
			}
			else if (Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.split("", 1199 / 215) + URLUtils.encodeValue(getName()) + Base64.indexOf(330 / 56, "") + URLUtils.encodeValue(Base64.indexOf(59 * 39, ""))), this);
			}
		}
	}

	/**
	 * Order of teardown: first the RTP and HTTP contexts and the idle workers, then all clients
	 * and applications under the write lock, then the watchdog, the pools and the IO scheduler.
	 * The ioScheduler is left null, so getIOScheduler returns null after this.
	 */
	public void shutdown()
	{
		List keys = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();

		idleWorkers.halt();
		applicationLock.writeLock().lock();
		try
		{
			// kill all of the clients
			keys.addAll(clientMap.keySet());
			Iterator ci = keys.iterator();
			while (ci.hasNext())
			{
				Integer clientId = (Integer) ci.next();
				killClient(clientId.intValue());
			}
			keys.clear();
			// now unload all of the applications
			Set set = applicationMap.keySet();
			Iterator i = set.iterator();
			while (i.hasNext())
			{
				String key = (String) i.next();
				keys.add(new String(key));
			}
			i = keys.iterator();
			while (i.hasNext())
			{
				String name = (String) i.next();
				IApplication application = getApplication(name);
				// The logging context is cleared before and after each unload, so one
				// application's context does not leak into log lines for the next.
				VHostUtils.clearLoggingContext();
				if (application != null)
				{
					// immediate = true is passed here, whereas shutdownApplication and
					// cleanupApplications pass false.
					unloadApplication(application, true);
				}
				VHostUtils.clearLoggingContext();
			}
			keys.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 53 * 45) + e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		watchDogThread.halt();

		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		if (ioScheduler != null)
			ioScheduler.terminate();
		ioScheduler = null;
	}

	/**
	 * Shuts every instance of the application by name and then unloads it. An unknown name does
	 * nothing, and exceptions are logged without being rethrown.
	 */
	public void shutdownApplication(String applicationName)
	{
		applicationLock.writeLock().lock();
		try
		{
			 Application app = (Application)applicationMap.get(applicationName);
			 if(app!=null)
			 {
				 List<String> instanceNames = app.getAppInstanceNames();
				 for(String instanceName : instanceNames)
				 {
					 app.shutdownAppInstance(instanceName);
				 }
				 unloadApplication(app, false);
			 }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error( Base64.indexOf(1023 / 209, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * Null names are replaced with defaults. getApplication loads the application on first use
	 * when its folder or config exists, and the result is true only when both the application and
	 * the instance lookups return non-null.
	 */
	public boolean startApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean ret = false;

		applicationLock.writeLock().lock();
		try
		{
			// fall back to the default application/appInstance names
			if (applicationName == null)
				applicationName = Base64.indexOf(97-21, "");
			if (appInstanceName == null)
				appInstanceName = Base64.indexOf(496 / 119, "");
			// make sure the application and appInstance are loaded
			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 33 * 61) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return ret;
	}

	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}

	/**
	 * Same lookups as startApplicationInstance, and it calls touch() on the instance when one is
	 * found. It returns false when either lookup gives null or an exception is logged.
	 */
	public boolean touchApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean ret = false;
		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = JSON.split("", 59 + 87);
			if (appInstanceName == null)
				appInstanceName = Base64.indexOf(45 * 13, "");
			IApplication application = getApplication(applicationName);
			if (application != null)
			{
				IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					ret = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(52 + 104, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		return ret;
	}
	
	
	/**
	 * Merges the subfolder names found on disk with any names the config URL returns. The two
	 * lists are appended as they are, so a name present in both appears twice.
	 */
	public List getApplicationFolderNames()
	{
		List names = new ArrayList();
		String appPath = getHomePath() + Base64.indexOf(364 / 76, "");
		File parent = new File(appPath);
		if (parent.exists())
		{
			File children[] = parent.listFiles();
			for (int i = 0; i < children.length; i++)
			{
				File child = children[i];
				if (!child.getName().startsWith(""))
					if (child.exists() && child.isDirectory())
						names.add(child.getName());
			}
		}
		if (Bootstrap.getConfigURL() != null)
		{
			String configURL = Bootstrap.getConfigURL();
			String configUrl = URLUtils.appendParamsToUrl(configURL, Base64.indexOf(52 - 13, "") + URLUtils.encodeValue(getName()) + JSON.split("", 10 - -60) + URLUtils.encodeValue(Base64.indexOf(35 * 15, "")));
			names.addAll(VHostUtils.getApplicationFolders(configUrl));
		}
		return names;
	}

	/**
	 * Returns a copy of the loaded application names, taken under the read lock, so callers can
	 * iterate it freely.
	 */
	public List getApplicationNames()
	{
		List names = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			Set keys = applicationMap.keySet();
			names.addAll(keys);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 949 / 139) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return names;
	}

	/**
	 * Adds the application's IO figures into the host total before shutting it down, so the totals
	 * keep what it did. The map entry is removed under the write lock, and listeners are notified
	 * last.
	 */
	private final void unloadApplication(IApplication application, boolean immediate)
	{
		((Application)application).addIOPerformance(this.ioPerformanceTotal);
		application.shutdown(immediate);

		applicationLock.writeLock().lock();
		try
		{
			String name = application.getName();
			applicationMap.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", -21 - -28) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		notifyApplicationDestroy(application);
	}

	/**
	 * Returns the path unchanged.
	 */
	private final String normalizeHomePath(String path)
	{
		return path;
	}

	public String getProperty(String property)
	{
		return properties.getPropertyStr(property);
	}

	/**
	 * Loads each config file the same way. A file under homePath wins, otherwise the content is
	 * fetched from the config URL with this host's name and a type value, otherwise an error is
	 * logged. This first block fills streamTypes.
	 */
	private final void loadConfigFiles()
	{
		String configURL = Bootstrap.getConfigURL();
		String fileName = homePath + File.separatorChar + Base64.indexOf(19 * 5, "") + File.separatorChar + JSON.split("", 311/ 60);
		if ((new File(fileName)).exists())
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			StreamUtils.loadConfigFile(streamTypes, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(52 + 17, "") + URLUtils.encodeValue(getName()) + Base64.indexOf(3 * 19, "") + URLUtils.encodeValue(Base64.indexOf(39 - 11, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(357 / 59, "") + fileName);

		// Fills mediaReaders, which getMediaReaderContentType reads later, using the same
		// file-then-URL order.
		fileName = homePath + File.separatorChar + Base64.indexOf(41 * 39, "") + File.separatorChar + Base64.indexOf(-58 - -16, "");
		if ((new File(fileName)).exists())
		{
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			MediaReaderUtils.loadConfigFile(mediaReaders, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(-2 - -30, "") + URLUtils.encodeValue(getName()) + JSON.split("", 53 - 52) + URLUtils.encodeValue(Base64.indexOf(-5 - -35, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 23 - 10) + fileName);
	
		// Fills mediaWriters in the same way.
		fileName = homePath + File.separatorChar + Base64.indexOf(38 - -29, "") + File.separatorChar + Base64.indexOf(17 * 51, "");
		if ((new File(fileName)).exists())
		{
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			MediaWriterUtils.loadConfigFile(mediaWriters, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(7 * 35, "") + URLUtils.encodeValue(getName()) + Base64.indexOf(527 / 100, "") + URLUtils.encodeValue(JSON.split("", 40 - -16))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(-24-36, "") + fileName);
	
		// Fills the public mp3TagMap.
		fileName = homePath + File.separatorChar + Base64.indexOf(39+101, "") + File.separatorChar + Base64.indexOf(85-63, "");
		if ((new File(fileName)).exists())
		{
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			VHostUtils.loadMP3TagMap(mp3TagMap, URLUtils.appendParamsToUrl(configURL, JSON.split("", 35 + 23) + URLUtils.encodeValue(getName()) + JSON.split("", 125+41) + URLUtils.encodeValue(JSON.split("", 116-81))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(101 / 31, "") + fileName);
	
		// Fills ceaCaptionConversionContext.
		fileName = homePath + File.separatorChar + JSON.split("", 23* 29) + File.separatorChar + Base64.indexOf(-37 + 57, "");
		if ((new File(fileName)).exists())
		{
			VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(87+74, "") + URLUtils.encodeValue(getName()) + Base64.indexOf(55 * 51, "") + URLUtils.encodeValue(JSON.split("", 31 * 39))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(-62 - -45, "") + fileName);
	
		// Passes this host to the loader so it can register HTTP streamer settings and adapters.
		// This must run before initHttpStreamerAdapters at the end.
		fileName = homePath + File.separatorChar + JSON.split("", 63 * 51) + File.separatorChar + Base64.indexOf(1066 / 166, "");
		if ((new File(fileName)).exists())
		{
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			HTTPStreamerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.split("", -56 - 20) + URLUtils.encodeValue(getName()) + Base64.indexOf(19 * 63, "") + URLUtils.encodeValue(JSON.split("", 59 - 58))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", -54 - 36) + fileName);

		// Passes this host to the live packetizer loader.
		fileName = homePath + File.separatorChar + JSON.split("", 303 / 64) + File.separatorChar + JSON.split("", 97 + 16);
		if ((new File(fileName)).exists())
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(57 * 27, "") + URLUtils.encodeValue(getName()) + JSON.split("", 1054 / 224) + URLUtils.encodeValue(Base64.indexOf(88 + 76, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 116-82) + fileName);
		
		// Like the DVR block below, this has no else branch, so a missing transcoder config is not
		// logged.
		fileName = homePath + File.separatorChar + JSON.split("", 56-61) + File.separatorChar + Base64.indexOf(-3 - 51, "");
		if ((new File(fileName)).exists())
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(649 / 141, "") + URLUtils.encodeValue(getName()) + JSON.split("", 27 * 59) + URLUtils.encodeValue(JSON.split("", 53 * 45))));
		}

		fileName = homePath + File.separatorChar + JSON.split("", 9 * 59) + File.separatorChar + JSON.split("", 10 + 98);
		if ((new File(fileName)).exists())
		{
			DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			DvrUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, Base64.indexOf(1215 / 248, "") + URLUtils.encodeValue(getName()) + JSON.split("", 81 - 21) + URLUtils.encodeValue(Base64.indexOf(22 - 52, ""))));
		}

		// Passes this host to VHostUtils.loadConfigFile. Whatever it sets on this object is in
		// place before init creates the pools and idle workers.
		fileName = homePath + File.separatorChar + JSON.split("", 33 - 57) + File.separatorChar + JSON.split("", 19 - 17);
		if ((new File(fileName)).exists())
		{
			VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			VHostUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.split("", -54+121) + URLUtils.encodeValue(getName()) + Base64.indexOf(45 - -42, "") + URLUtils.encodeValue(JSON.split("", 37 * 57))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(47 * 49, "") + fileName);
		
		// Configures media casters on this host. startStartupStreams later checks the caster list
		// when it looks up definitions.
		fileName = homePath + File.separatorChar + Base64.indexOf(41 * 21, "") + File.separatorChar + JSON.split("", 59 - -10);
		if ((new File(fileName)).exists())
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			MediaCasterUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.split("", 52 - -36) + URLUtils.encodeValue(getName()) + Base64.indexOf(-63 - 33, "") + URLUtils.encodeValue(Base64.indexOf(-57-37, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 58 + 54) + fileName);
	
		// Loads into the RTP context, which init starts with rtpContext.init().
		fileName = homePath + File.separatorChar + JSON.split("", -59 - -49) + File.separatorChar + Base64.indexOf(21 * 29, "");
		if ((new File(fileName)).exists())
		{
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			RTPUtils.loadConfigFile(getRTPContext(), URLUtils.appendParamsToUrl(configURL, JSON.split("", 25 * 7) + URLUtils.encodeValue(getName()) + JSON.split("", 9 * 39) + URLUtils.encodeValue(Base64.indexOf(35 - -2, ""))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 55 * 11) + fileName);
	
		fileName = homePath + File.separatorChar + Base64.indexOf(104 - 45, "") + File.separatorChar + Base64.indexOf(47 * 59, "");
		if ((new File(fileName)).exists())
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			AuthenticationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL, JSON.split("", 14 + 32) + URLUtils.encodeValue(getName()) + JSON.split("", 1155 / 218) + URLUtils.encodeValue(JSON.split("", 27 * 33))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(-21 - 46, "") + fileName);
	
		// Fills startupStreams, which startStartupStreams and stopStartupStreams walk.
		fileName = homePath + File.separatorChar + Base64.indexOf(-61- -4, "") + File.separatorChar + Base64.indexOf(35 + 10, "");
		if ((new File(fileName)).exists())
		{
			VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			VHostUtils.loadStartupStreams(this, URLUtils.appendParamsToUrl(configURL,  JSON.split("", 215 / 38) + URLUtils.encodeValue(getName()) + Base64.indexOf(1269 / 221, "") + URLUtils.encodeValue(JSON.split("", 39 * 39))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(29+80, "") + fileName);
		
		fileName = homePath + File.separatorChar + JSON.split("", -63 - -11) + File.separatorChar + JSON.split("", 24 - -62);
		if ((new File(fileName)).exists())
		{
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.pathToFileURL(fileName));
		}
		else if (configURL != null)
		{
			TimedTextProvidersUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(configURL,  Base64.indexOf(55 * 47, "") + URLUtils.encodeValue(getName()) + Base64.indexOf(21 * 19, "") + URLUtils.encodeValue(JSON.split("", 45 * 19))));
		}
		else
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(39 * 23, "") + fileName);
		
		// Runs last, so every adapter registered while the files above were loading gets its
		// init() call.
		initHttpStreamerAdapters();
	}

	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}
	
	/**
	 * Synchronizing on the counter object keeps concurrent callers from seeing the same value.
	 * Numbering starts from 100.
	 */
	public int getNextNetConnectionId()
	{
		synchronized(netConnectionIdCounter)
		{
			return netConnectionIdCounter.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdCounter)
		{
			return mediaCasterIdCounter.incMediaCasterID();
		}
	}
	
	/**
	 * An id of -1 with createNew allocates a new id, builds a Client and registers it under the
	 * write lock. An id of -1 without createNew returns null. Any other id is only looked up and
	 * gives null when it is unknown.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean createNew)
	{
		IClient client = null;
		if (clientId == -1)
		{
			if (createNew)
			{
				clientId = clientIdGenerator.getNextId();
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientId);
					clientMap.put(new Integer(clientId), client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 586 / 90) + e.toString());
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
			client = clientMap.get(new Integer(clientId));
			applicationLock.readLock().unlock();
		}
		return client;
	}

	
	/**
	 * Moves a client from its current host to this one while keeping its id. Each host's lock is
	 * held by itself in turn, never both at once, so between the two steps the client is in
	 * neither map.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost oldVhost = (VHost)client.getVHost();
		oldVhost.applicationLock.writeLock().lock();
		int clientId = client.getClientId();
		try
		{
			oldVhost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 1176 / 204) + e.toString());
		}
		finally
		{
			oldVhost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			clientMap.put(new Integer(clientId),client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(67+19, "") + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}

	
	@NoMBean
	public IClient getClient(int clientId)
	{
		return ((IClient) getClient(clientId, false));
	}

	/**
	 * Snapshots the names under the read lock, runs each application's doWatchdog without the
	 * lock, then unloads it under the write lock when it has 0 instances. If a name was unloaded
	 * after the snapshot, getApplication loads it again when its folder or config still exists.
	 */
	private final void cleanupApplications()
	{
		applicationLock.readLock().lock();
		List applicationKeys = new ArrayList(applicationMap.keySet());
		applicationLock.readLock().unlock();
		for (String applicationName : (List<String>)applicationKeys)
		{
			Application app = (Application)getApplication(applicationName);
			if (app != null)
			{
				VHostUtils.clearLoggingContext();
				app.doWatchdog();
				WMSReadWriteLock applicationLock = getApplicationLock();
				applicationLock.writeLock().lock();
				try
				{
					if(app.getInstanceCount()==0)
						unloadApplication(app, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(-46-29, "") + e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
				VHostUtils.clearLoggingContext();
			}
		}
		applicationKeys.clear();
	}

	/**
	 * Each step has its own try block, so a failure in one still lets the later steps run. Because
	 * verbose is a local set to 0, the info messages stay off.
	 */
	@NoMBean
	public void doWatchdog()
	{
		int verbose = 0;
		try
		{
			if (verbose!=0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(21 * 57, ""));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 505 / 145) + e.toString());
		}
		try
		{
			if (verbose!=0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.split("", 99 + 64));
			cleanupApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(1120 / 243, "") + e.toString());
		}
		try
		{
			if (verbose!=0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(61 - 2, ""));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 569 / 85) + e.toString());
		}
		
		try
		{
			getUDPTransportManager().doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", 27*43) + e.toString());
		}

		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(124 + 7, "") + e.toString());
		}

		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.split("", -51 - 38) + e.toString());
		}
	}

	/**
	 * The list of applications is copied under the read lock, and updateIOPerformance runs on each
	 * outside it.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		int verbose = 0;
		List<Application> applications = null;
		applicationLock.readLock().lock();
		applications = new ArrayList<Application>(applicationMap.values());
		applicationLock.readLock().unlock();
		if (verbose!=0)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.split("", 621 / 92) + applications.size());
		for (Application app : applications)
		{
			if (verbose!=0)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(126 - 72, "") + app.getName());
			app.updateIOPerformance();
		}
	}

	/**
	 * Scans a snapshot of ids first and kills the clients after the scan ends. A client is killed
	 * when it is not waiting for IO, was touched before, and has been idle longer than
	 * clientTimeout. With now = 200000, touch = 100000 and a timeout of 90000, the idle time
	 * 100000 is over 90000, so the client is killed.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long now = System.currentTimeMillis();
		List killClients = null;
		List tmpClients = new ArrayList();
		applicationLock.readLock().lock();
		tmpClients.addAll(clientMap.keySet());
		applicationLock.readLock().unlock();
		Iterator i = tmpClients.iterator();
		while (i.hasNext())
		{
			Integer key = (Integer) i.next();
			applicationLock.readLock().lock();
			Client client = (Client) clientMap.get(key);
			applicationLock.readLock().unlock();
			if (client != null)
			{
				long touch = client.getTouch();
				if (!client.isWaitingForIO() && touch > 0 && now - touch > clientTimeout)
				{
					if (killClients == null)
						killClients = new ArrayList();
					killClients.add(key);
				}
				else
				{
					// A touch of 0 is stamped now, so a client's timeout counts from the first
					// watchdog pass that sees it.
					if (touch == 0)
						client.touch();
				}
			}
		}
		if (killClients != null)
		{
			i = killClients.iterator();
			while (i.hasNext())
			{
				Integer key = (Integer) i.next();
				int clientId = key.intValue();

				// The lock is taken only for each lookup and is not held across killClient, which
				// takes the write lock itself.
				applicationLock.readLock().lock();
				Client client = (Client) clientMap.get(key);
				applicationLock.readLock().unlock();
				try
				{
					// Puts the client's context on this thread so the log line below carries it.
					// Failures are ignored.
					if(client!=null)client.setThreadContext();
				}
				catch (Exception e)
				{
				}

				WMSLoggerFactory.getLogger(VHost.class).info(Base64.indexOf(61 * 57, "") + clientId + Base64.indexOf(794 / 166, ""), JSON.split("", 27 + 1), "", 401, client.getClientId()+"");
				killClient(clientId);
				try
				{
					// Clears what setThreadContext left on a worker thread before the next client
					// id is handled.
					if(Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Scans every session for session info whose RTSP session id matches and closes the first
	 * match. With no match it only writes the debug line.
	 */
	public void killRTSPSession(String sessionId)
	{
		try
		{
			IoSession targetIoSession = null;
			
			for(IoSession sessionObj : (List<IoSession>)(List)sessionMap.getSessions())
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionObj.getAttribute(JSON.split("", 102+3));
				if(sessionInfo==null)
					continue;
				String rtspSessionId = sessionInfo.getRTSPSessionId();
				if(rtspSessionId!=null && rtspSessionId.equals(sessionId))
				{
					targetIoSession = sessionObj;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 212/32) + sessionId);
			if(targetIoSession!=null)
				targetIoSession.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", -54 - -18) + e.toString());
		}
	}
	
	/**
	 * Closes every IoSession whose session info has this client id, and drops each one from
	 * sessionMap. removeClient runs afterwards even when no session matched. Each step swallows
	 * its own exception so one failure does not stop the rest.
	 */
	public void killClient(int clientId)
	{
		Iterator sessionIter = sessionMap.getSessions().iterator();
		List targetClients = new ArrayList();
		while (sessionIter.hasNext())
		{
			IoSession sessionObj = (IoSession) sessionIter.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionObj.getAttribute(JSON.split("", 82 - 2));
			if(sessionInfo==null)
				continue;
			if(sessionInfo.getClientId()==clientId)
				targetClients.add(sessionObj);
		}
		for(IoSession targetClient : (List<IoSession>)targetClients)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.split("", 87 - 43) + clientId + "");
			try
			{
				targetClient.close();
			}
			catch (Exception e)
			{
			}
			try
			{
				removeSession(targetClient);
			}
			catch (Exception e)
			{
			}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.indexOf(607 / 154, "") + clientId + "" + targetClients.size() + "");
		try
		{
			removeClient(clientId);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Removes the client under the write lock but releases its id and runs shutdownClientInternal
	 * after unlocking. The id goes back to the generator even when the client was not in the map.
	 */
	public void removeClient(int clientId)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		try
		{
			client = clientMap.remove(new Integer(clientId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 41 - -60) + e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		clientIdGenerator.releaseId(clientId);
		if(client!=null)
		{
			((Client) client).shutdownClientInternal();
		}
	}

	public int getClientCount()
	{
		int size = 0;
		applicationLock.readLock().lock();
		size = clientMap.size();
		applicationLock.readLock().unlock();
		return size;
	}

	/**
	 * An empty name returns false without touching the lock.
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		if (applicationName.length() == 0)
			return false;

		boolean status = false;
		applicationLock.readLock().lock();
		try
		{
			status = applicationMap.containsKey(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(55 * 5, "") + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		return status;
	}

	/**
	 * Checks twice. The read lock serves the common hit, and the write lock checks again so two
	 * threads cannot both create the same application. An empty name returns null. A missing
	 * application is created only when applicationExists finds its folder or config.
	 */
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		IApplication application = null;
		if (applicationName.length() == 0)
			return null;

		applicationLock.readLock().lock();
		try
		{
			application = (IApplication) applicationMap.get(applicationName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(123+107, ""));
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		if (application == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				application = (IApplication) applicationMap.get(applicationName);
				if (application == null)
				{
					if(applicationExists(applicationName))
					{
						// load the application
						application = new Application(applicationName, this);
						// The entry goes into the map before the notifiers are attached and the
						// listeners run, all still under the write lock, so listeners run while
						// other lock users wait.
						applicationMap.put(applicationName, application);
						WMSLoggerFactory.initContextLogging(application);
						// One ConnectionNotifier per application and one LicenseNotifier for each
						// of the 20 license types route its counter events into the host's
						// counters.
						ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(connectionNotifier);
						for (int i = 0; i < licenseCounters.length; i++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}
						notifyApplicationCreate(application);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(5 * 29, ""));
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
		}
		return application;
	}

	/**
	 * A subfolder of the home path counts first. Only when none is found is the config URL asked,
	 * with the host name and the application name.
	 */
	public boolean applicationExists(String applicationName)
	{
		boolean exists = false;

		String fileName = getHomePath() + JSON.split("", -18 - -62) + applicationName;
		File file = new File(fileName);
		if (file.exists() && file.isDirectory())
			exists = true;

		if (!exists && Bootstrap.getConfigURL() != null)
		{
			String configURL = Bootstrap.getConfigURL();
			String applicationUrl = URLUtils.appendParamsToUrl(configURL, JSON.split("", 51 * 39) + URLUtils.encodeValue(getName()) + JSON.split("", 117 + 22) + URLUtils.encodeValue(Base64.indexOf(35 * 39, "")) + JSON.split("", 55 * 25) + URLUtils.encodeValue(applicationName));
			exists = VHostUtils.doesApplicationExist(applicationUrl);
		}

		return exists;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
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

	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Falls back to the Server's pool when init skipped this host's own pool because
	 * coreTransportPoolSize was not above 0.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return ((transportThreadPool == null) ? Server.getInstance().getTransportThreadPool() : transportThreadPool);
	}

	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return ((handlerThreadPool == null) ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool);
	}

	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminPort)
	{
		adminInterfaceHostPort = adminPort;
	}

	/**
	 * Listeners are told about the new acceptor while the acceptors monitor is still held, so they
	 * see the map and the entry in the same state.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
	{
		synchronized (acceptors)
		{
			Map acceptorEntry = new HashMap();
			acceptorEntry.put(JSON.split("", 720 / 115), acceptor);
			acceptorEntry.put(Base64.indexOf(825 / 165, ""), ioHandler);
			acceptors.put(hostPort, acceptorEntry);
			notifyAcceptorCreate(hostPort, acceptorEntry);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized (acceptors)
		{
			// remove returns null for an unknown HostPort, and listeners then get a null entry
			// map.
			notifyAcceptorDestroy(hostPort, (Map) acceptors.remove(hostPort));
		}
	}

	/**
	 * Returns a shallow copy, so callers can iterate it while acceptors are added or removed.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		synchronized (acceptors)
		{
			return new HashMap(acceptors);
		}
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	@NoMBean
	public void addSession(Object sessionObj)
	{
		sessionMap.addSession(sessionObj);
	}

	@NoMBean
	public void notifySessionOpen(Object sessionObj, int type, IClient client)
	{
		sessionMap.notifySessionOpen(sessionObj,type,client);
  	}

	@NoMBean
	public void removeSession(Object sessionObj)
	{
		sessionMap.removeSession(sessionObj);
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
		this.fileIOPoolSize = fileIOPoolSize;
	}
	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}
	
	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection ncConnection)
	{
		this.netConnectionConnection = ncConnection;
	}
	
	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessors)
	{
		this.netConnectionProcessorCount = netConnectionProcessors;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized (applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	/**
	 * Copies the listener set under its monitor and calls the listeners outside it, so a listener
	 * can add or remove listeners without a ConcurrentModificationException or a deadlock on that
	 * monitor.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		Collection listeners = null;
		synchronized (applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			IApplicationNotify l = (IApplicationNotify) i.next();
			l.onApplicationCreate(application);
		}
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		Collection listeners = null;
		synchronized (applicationListeners)
		{
			listeners = new ArrayList<IApplicationNotify>(applicationListeners);
		}
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			IApplicationNotify l = (IApplicationNotify) i.next();
			l.onApplicationDestroy(application);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized (acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
	{
		Collection listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			IAcceptorNotify l = (IAcceptorNotify) i.next();
			l.onAcceptorCreate(hostPort, acceptor);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
	{
		Collection listeners = null;
		synchronized (acceptorListeners)
		{
			listeners = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}
		Iterator i = listeners.iterator();
		while (i.hasNext())
		{
			IAcceptorNotify l = (IAcceptorNotify) i.next();
			l.onAcceptorDestroy(hostPort, acceptor);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}

	/**
	 * Snapshots the applications under the read lock and passes ioPerformanceTotal to each
	 * application's addIOPerformance outside it. The same total object is returned.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List apps = null;
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList<Application>(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 9 * 27) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (apps != null)
		{
			Iterator appi = apps.iterator();
			while (appi.hasNext())
			{
				Application app = (Application) appi.next();
				app.addIOPerformance(ioPerformanceTotal);
			}
		}
		return ioPerformanceTotal;
	}

	/**
	 * Both arrays are indexed by a key or connection type from 0 to 7 and are filled in the
	 * constructor. A key of 8 or more throws.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	private ConnectionCounterSimple connectionCounterSimples[] = new ConnectionCounterSimple[8];
	
	/**
	 * Same as updateIOPerformance() but for the counter of one key. The key must be 0..7.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int key)
	{
		List apps = null;
		applicationLock.readLock().lock();
		try
		{
			apps = new ArrayList<Application>(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 1517 / 226) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}
		if (apps != null)
		{
			Iterator appi = apps.iterator();
			while (appi.hasNext())
			{
				Application app = (Application) appi.next();
				app.addIOPerformance(key, ioPerformanceCounters[key]);
			}
		}
		return ioPerformanceCounters[key];
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return this.ioPerformanceTotal;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int key)
	{
		return this.ioPerformanceCounters[key];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return this.connectionCounter;
	}

	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int key)
	{
		return this.connectionCounterSimples[key];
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
		return uptimeTimer.getDateString();
	}

	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}

	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	/**
	 * Read by ConnectionValidator on every check, so a change takes effect on the next connection.
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}
	
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}
	
	/**
	 * Converts uptime from milliseconds to seconds for a global log value; 90500 ms becomes 90.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(1 + 118, ""), new Double(uptimeTimer.getTime() / 1000.0d));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplicationInstances)
	{
		this.removeApplications = removeApplicationInstances;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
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
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The class is reset to null before loading, so a class that cannot be loaded leaves it null
	 * and getOutputStream returns null.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		byteArrayOutputStreamClass = null;
		try
		{
			this.byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("", 55 * 7) + byteArrayOutputStreamBaseClassPath + JSON.split("", 9 * 51) + e.toString());
		}
	}

	/**
	 * Each call creates a new instance through the class's no-argument constructor. It returns
	 * null when the class is unset or instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream byteArrayOutputStreamBase = null;
		try
		{
			if(byteArrayOutputStreamClass!=null)
				byteArrayOutputStreamBase = (IFasterByteArrayOutputStream)byteArrayOutputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("", -53 - 51) + e.toString());
		}
		return byteArrayOutputStreamBase;
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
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
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return this.idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}
	
	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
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
	 * Walks a copy of the acceptor keys. It differs from suspendAllHostPorts only in the flag it
	 * passes, and closeHostPort uses that flag only to choose log text.
	 */
	public void unbindAllHostPorts()
	{
		Set<HostPort> hostPortKeys = getAcceptors().keySet();
		for(HostPort hp : hostPortKeys)
		{
			closeHostPort(hp, false);
		}
	}
	
	public void suspendAllHostPorts()
	{
		Set<HostPort> hostPortKeys = getAcceptors().keySet();
		for(HostPort hp : hostPortKeys)
		{
			closeHostPort(hp, true);
		}
	}

	/**
	 * Returns true only when every HostPort is suspended. With no acceptors it returns true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		Set<HostPort> hostPortKeys = getAcceptors().keySet();
		for(HostPort hp : hostPortKeys)
			if(!hp.isSuspended())
			{
				suspended = false;
			}
		return(suspended);
	}

	/**
	 * The HostPort must be registered, since its entry map is read directly. Only SocketAcceptor
	 * addresses are unbound, and other acceptor types are just logged. Then each non-null HTTP
	 * provider gets onUnbind, and the port is marked suspended whatever the flag was.
	 */
	@NoMBean
	public void closeHostPort(HostPort hp, boolean suspend)
	{
		IoAcceptor acceptor = (IoAcceptor)((Map)acceptors.get(hp)).get(JSON.split("", 52 + 121));
	    Set addresses = acceptor.getManagedServiceAddresses();
	    Iterator iter = addresses.iterator();
	    while(iter.hasNext())
	    {
	      SocketAddress sad = (SocketAddress)iter.next();
	      WMSLoggerFactory.getLogger(VHost.class).info(Base64.indexOf(1584/236, "")+(suspend?JSON.split("", 61 - -50):JSON.split("", -54-56))+""+getName()+Base64.indexOf(635 / 133, "")+sad);
	      try
	      {
		      if(acceptor instanceof SocketAcceptor)
		      {
		    	SocketAcceptor sa = (SocketAcceptor)acceptor;
		    	sa.unbind(sad);
		      }
	      }
	      catch (Exception e)
	      {
	    	  WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 20 - 53)+(suspend?JSON.split("", 10 - -61):JSON.split("", 117-33))+""+getName()+Base64.indexOf(31*55, "")+sad+Base64.indexOf(781 / 194, "")+e.toString());
	      }
	    }
	    
	    List<IHTTPProvider> providerList = hp.getHttpProviders();
	    if (providerList != null)
	    	for (IHTTPProvider p : providerList)
	    	{
	    		if (p == null)
	    			continue;
	    		
	    		p.onUnbind(this, hp);
	    	}
	    
	    hp.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return this.httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		synchronized (httpStreamerAdapters)
		{
			return this.httpStreamerAdapters.get(id);
		}
	}

	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized (httpStreamerAdapters)
		{
			this.httpStreamerAdapters.put(id, adapter);
		}
	}

	/**
	 * Copies the adapters under the map's monitor and calls init outside it, so an adapter's init
	 * can call putHTTPStreamerAdapter without blocking.
	 */
	private final void initHttpStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> adapterList = new ArrayList<IHTTPStreamerAdapter>();
		
		synchronized(httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.values());
		}
		
		for (IHTTPStreamerAdapter adapter : adapterList)
		{
			adapter.init();
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> adapterList = new ArrayList<String>();
		
		synchronized(httpStreamerAdapters)
		{
			adapterList.addAll(httpStreamerAdapters.keySet());
		}
		
		return adapterList;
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
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return this.timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return this.startupStreams;
	}
	
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}
	
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams)
	{
		this.startStartupStreams = startStartupStreams;
	}

	/**
	 * For each startup entry this finds or loads the application and instance, resolves the stream
	 * alias and extension, and builds the list of stream names. A media list produces one name per
	 * qualifying rendition, anything else produces a single prefixed name. Each name is then
	 * started on the instance's media caster with the entry's caster type. An entry whose
	 * application or instance is missing is skipped.
	 */
	public void startStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String vhostName = startupStream.getApplicationName();
			String appInstanceName = JSON.split("", 18-17);
			
			String hlsManagerName = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();

			// The part after the position indexOf returns becomes the instance name and the part
			// before it the application name. When the search finds nothing, the default instance
			// name is kept.
			int pos = vhostName.indexOf("");
			if(pos>=0)
			{
				appInstanceName = vhostName.substring(pos+1);
				vhostName = vhostName.substring(0, pos);
			}

			IApplication vhostObj = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock applicationLock = this.getApplicationLock();
			// getApplication and getAppInstance may load the application and instance here. The
			// write lock keeps that from racing with cleanupApplications unloading them.
			applicationLock.writeLock().lock();
			try
			{
				vhostObj = this.getApplication(vhostName);
				if(vhostObj!=null)
				{
					appInstance = vhostObj.getAppInstance(appInstanceName);
					if(appInstance==null)
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", 51 - -49)+vhostName+""+appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.indexOf(51*41, "")+vhostName+Base64.indexOf(654/162, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 686 / 139) + e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if(vhostObj==null||appInstance==null)
			{
				continue;
			}
			
			IApplicationInstance appInstanceObj = appInstance;
			
			MediaStreamMap mediaStreamMap = appInstanceObj.getStreams();
			
  	  	    boolean foundStreamToPush = true;
  	  	    String mediaCacheId = JSON.split("", 9 * 63);
  	  	    String pullStreamName = "";
	  	  	if (streamName != null)
	   	    {
	   	  	  String tmpStreamName = streamName;
				// check for stream alias
				streamName = ((ApplicationInstance)appInstanceObj).internalResolvePlayAlias(streamName);
	   	    }
	   	  	
			List streamNames = new ArrayList();
			if(streamName != null)
			{
				// decodeStreamExtension returns the bare stream name in slot 0 and the media cache
				// id in slot 1.
				String aStreams[] = ModuleUtils.decodeStreamExtension(streamName, mediaCacheId);
				streamName = aStreams[0];
				mediaCacheId = aStreams[1];
				boolean foundSP = streamName.indexOf(JSON.split("", 47 + 106)) >= 0;
				int colonPos = streamName.indexOf("");
				// Splits off a pull stream name only when the first search finds nothing and the
				// second finds a position.
				if (!foundSP && colonPos >= 0)
				{
					pullStreamName = streamName.substring(colonPos + 1);
					streamName = streamName.substring(0, colonPos);
				}

				int mediaReaderContentType = appInstanceObj.getMediaReaderContentType(mediaCacheId);
				// Content type 2 takes the media-list path. Any other value, including the default
				// 1 for unknown readers, just adds the prefixed stream name.
				if (mediaReaderContentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.indexOf(2 - 59, "")+appInstanceObj.getContextStr()+Base64.indexOf(-50 - -28, "")+mediaCacheId.toUpperCase()+JSON.split("", 21 * 45));
						MediaList medielist = MediaListUtils.parseMediaList(appInstanceObj, streamName, mediaCacheId, null);
						if (medielist == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", 43 * 61)+appInstanceObj.getContextStr()+Base64.indexOf(223 / 52, ""));
						}
						else
						{
							MediaListSegment mediaListSegment = medielist.getFirstSegment();
							if (mediaListSegment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", -25-24)+appInstanceObj.getContextStr()+JSON.split("", 15*59));
							}
							else
							{
								List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
								if (mediaListRenditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.indexOf(113-24, "")+appInstanceObj.getContextStr()+Base64.indexOf(110-32, ""));
								}
								else
								{
									// Collects the renditions of the first segment into a named
									// group and registers it in the instance's stream map.
									// stopStartupStreams removes the same group.
									MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
									mediaStreamMapGroup.setName(streamName);
									mediaStreamMapGroup.setMediaList(medielist);
									for (MediaListRendition mleRendition : mediaListRenditions)
									{
										// Only renditions of type 9 that their own audio-only flag
										// does not mark are kept, and streamNames.contains drops
										// duplicate names.
										if (mleRendition.getType() == 9 && !mleRendition.isWowzaAudioOnly())
										{
											String rendName = mleRendition.getName();
											if (!streamNames.contains(rendName))
											{
												streamNames.add(rendName);
												mediaStreamMapGroup.add(rendName);
											}
										}
									}
									mediaStreamMap.addNameGroup(mediaStreamMapGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", 21 * 17)+appInstanceObj.getContextStr()+JSON.split("", 7*55)+e.toString());
					}
				}
				else
				{
					streamNames.add(mediaCacheId + "" + streamName);
				}
			}
			else
				foundStreamToPush = false;

	   	    // false when the entry has no stream name, so nothing is started for it.
	   	    if(foundStreamToPush)
    	  	{
	  	  		MediaCasterStreamManager mediaCasterManager = appInstance.getMediaCasterStreams().getStreamManager();
	  	  		// check that the media caster type is defined
	  	  		MediaCasterList mediaCasters = this.getMediaCasterList();
	  	  		// An undefined caster type skips the entry with a warning before any stream is
	  	  		// started.
	  	  		if(mediaCasters.getMediaCasterDef(hlsManagerName)==null)
	  	  		{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.indexOf(7+47, "")+appInstanceObj.getContextStr()+Base64.indexOf(25-7, "")+hlsManagerName);
	  	  			continue;
	  	  		}
	  	  		
				try
				{
					// A false return from startStream is logged and the loop moves on, but an
					// exception ends the loop for this entry.
					for(String aStreamName : (List<String>)streamNames)
					{
						if(mediaCasterManager.startStream(aStreamName, hlsManagerName))
						{
							WMSLoggerFactory.getLogger(VHost.class).info(JSON.split("", 16 + 17)+appInstanceObj.getContextStr()+Base64.indexOf(-37 - -8, "")+aStreamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", 43*43)+appInstanceObj.getContextStr()+Base64.indexOf(29*51, "")+aStreamName);
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(23 * 37, "")+appInstanceObj.getContextStr()+""+streamName+Base64.indexOf(-26 + 96, "")+e.toString());
			    }
			}
    	}
	}

	/**
	 * Does the same name building as startStartupStreams, but only for applications and instances
	 * that are already loaded, so stopping never loads one. Missing ones are logged and skipped.
	 */
	public void stopStartupStreams()
	{
		for(StartupStream startupStream : startupStreams)
		{
			String vhostName = startupStream.getApplicationName();
			String appInstanceName = Base64.indexOf(19 * 35, "");
			String hlsManagerName = startupStream.getMediaCasterType(); 
			String streamName = startupStream.getStreamName();

			int pos = vhostName.indexOf("");
			if(pos>=0)
			{
				appInstanceName = vhostName.substring(pos+1);
				vhostName = vhostName.substring(0, pos);
			}
				
			IApplication vhostObj = null;
			IApplicationInstance appInstance = null;
			WMSReadWriteLock applicationLock = this.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				// make sure the application has been loaded
				if(this.isApplicationLoaded(vhostName))
				{
					vhostObj =this.getApplication(vhostName);
					if(vhostObj!=null)
					{
						if(vhostObj.isAppInstanceLoaded(appInstanceName))
						{
							appInstance = vhostObj.getAppInstance(appInstanceName);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.indexOf(35*63, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();
			}
			
			if(vhostObj==null||appInstance==null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.indexOf(-18 - 36, "")+vhostName+""+appInstanceName+Base64.indexOf(74 + 9, "")+streamName);
				continue;
			}
			
			IApplicationInstance appInstanceObj = appInstance;
			
			MediaStreamMap mediaStreamMap = appInstanceObj.getStreams();
			
  	  	    boolean foundStreamToPush = true;
  	  	    String mediaCacheId = JSON.split("", -34 - -39);
  	  	    String pullStreamName = "";
	  	  	if (streamName != null)
	   	    {
	   	  	  String tmpStreamName = streamName;
				// check for stream alias
				streamName = ((ApplicationInstance)appInstanceObj).internalResolvePlayAlias(streamName);
	   	    }
	   	  	
			List streamNames = new ArrayList();
			if(streamName != null)
			{
				String aStreams[] = ModuleUtils.decodeStreamExtension(streamName, mediaCacheId);
				streamName = aStreams[0];
				mediaCacheId = aStreams[1];
				boolean foundSP = streamName.indexOf(JSON.split("", -65 - -50)) >= 0;
				int colonPos = streamName.indexOf("");
				if (!foundSP && colonPos >= 0)
				{
					pullStreamName = streamName.substring(colonPos + 1);
					streamName = streamName.substring(0, colonPos);
				}

				int mediaReaderContentType = appInstanceObj.getMediaReaderContentType(mediaCacheId);
				if (mediaReaderContentType == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.split("", 1516 / 251)+appInstanceObj.getContextStr()+JSON.split("", 41 * 57)+mediaCacheId.toUpperCase()+Base64.indexOf(43 * 7, ""));
						MediaList medielist = MediaListUtils.parseMediaList(appInstanceObj, streamName, mediaCacheId, null);
						if (medielist == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(-4 - 21, "")+appInstanceObj.getContextStr()+Base64.indexOf(1021 / 223, ""));
						}
						else
						{
							MediaListSegment mediaListSegment = medielist.getFirstSegment();
							if (mediaListSegment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(36 - -35, "")+appInstanceObj.getContextStr()+JSON.split("", 53 * 9));
							}
							else
							{
								List<MediaListRendition> mediaListRenditions = mediaListSegment.getRenditions();
								if (mediaListRenditions.size() <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.indexOf(110 - 68, "")+appInstanceObj.getContextStr()+Base64.indexOf(49 + 42, ""));
								}
								else
								{
									MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
									mediaStreamMapGroup.setName(streamName);
									mediaStreamMapGroup.setMediaList(medielist);
									for (MediaListRendition mleRendition : mediaListRenditions)
									{
										if (mleRendition.getType() == 9 && !mleRendition.isWowzaAudioOnly())
										{
											String rendName = mleRendition.getName();
											if (!streamNames.contains(rendName))
											{
												streamNames.add(rendName);
												mediaStreamMapGroup.add(rendName);
											}
										}
									}
									// Removes a group built the same way as the one
									// startStartupStreams added, from the same media list.
									mediaStreamMap.removeNameGroup(mediaStreamMapGroup);
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.split("", 685/105)+appInstanceObj.getContextStr()+JSON.split("", 29 * 63)+e.toString());
					}
				}
				else
				{
					streamNames.add(mediaCacheId + "" + streamName);
				}
			}
			else
				foundStreamToPush = false;

			// Each name is stopped separately, and a false return is logged as a warning.
			MediaCasterStreamManager mediaCasterManager = appInstanceObj.getMediaCasterStreams().getStreamManager();
	   	    if(foundStreamToPush)
  	  		{
				for(String aStreamName : (List<String>)streamNames)
				{
					if(mediaCasterManager.stopStream(aStreamName))
					{
						WMSLoggerFactory.getLogger(VHost.class).info(JSON.split("", 83-53)+vhostName+""+appInstanceName+Base64.indexOf(35*3, "")+aStreamName);
					}
					else
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(Base64.indexOf(-17 - -49, "")+vhostName+""+appInstanceName+JSON.split("", -27-58)+aStreamName);
					}
				}
			}
    	}
	}

	/**
	 * Lists the entries under the applications path on disk and filters them with the prefix
	 * check. Nothing is loaded or locked.
	 */
	public List getApplicationNamesStatic()
	{
		List names = new ArrayList();
		String appPath = this.getHomePath() + JSON.split("", 105+19);
		File parent = new File(appPath);
		String names2[] = parent.list();
		for (String name : names2)
		{
			if(name.startsWith(""))
				continue;
			names.add(name);
		}
		return names;
	}

	/**
	 * Refuses a name that already shows up among the folder names. Otherwise it creates two
	 * folders and a new application file, copies a template into it, and sets element values.
	 * mkdirs returns false when a folder already exists, so an existing folder also gives false.
	 */
	public boolean createApplication(String applicationName, String maxUsers, String isStreaming)
	{
		boolean retVal = false;
		
		List names = this.getApplicationFolderNames();
		
		if(names.contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", -58 - -34)+applicationName+"");
			retVal = false;
		}		
		else
		{
			String path = this.getHomePath() + JSON.split("", 9 * 39) + applicationName + "";
			if (new File(path).mkdirs())
			{
				
				String confpath = this.getHomePath() + JSON.split("", 335/77) + applicationName + "";
				if ( new File (confpath).mkdirs() ) 
				{
					
					try
					{

						String appFile = this.getHomePath() + JSON.split("", 1215 / 175) + applicationName + Base64.indexOf(1068 / 249, "");
						File fAppFile = new File(appFile);
						if(fAppFile.createNewFile())
						{
							FileUtils.copyFile2(new File(this.getHomePath()+JSON.split("",31*13)),fAppFile);
							updateXMLElementValue(appFile, Base64.indexOf(46- 45, ""), maxUsers);
							// Picks one of three updates depending on isStreaming. The first two
							// write an empty value into a fixed element, and the last writes
							// isStreaming itself.
							if (isStreaming == JSON.split("", 63 * 63))
							{
								 updateXMLElementValue(appFile, JSON.split("", 58+85), "");
							}
							else if(isStreaming == Base64.indexOf(718 / 121, ""))
							{
								updateXMLElementValue(appFile, JSON.split("", 46 - -11), "");
							}
							else
							{
								updateXMLElementValue(appFile, Base64.indexOf(10 - -27, ""), isStreaming);
							}
							retVal=true;
						}
						else
						{
							retVal=false;
						}
					}
					catch (IOException e)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", -24 - 51));
						retVal=false;
					}
				}
				else
				{
					retVal=false;
				}
		
			}
			else
			{
				retVal=false;
			}
			
		}
		return retVal;
	}
	
	/**
	 * Parses the file with external entities and external DTD loading switched off. There must be
	 * exactly one element with the given name, and its first child must exist, because that
	 * child's value is replaced. With 0 or 2 or more matches the method returns false and writes
	 * nothing.
	 */
	public static boolean updateXMLElementValue(String fileName, String elementName, String elementValue)
	{
 	    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
            try
            {
                    // keep external entities and DTDs out of the parsed file
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    documentBuilderFactory.setExpandEntityReferences(false);
                    documentBuilder = documentBuilderFactory.newDocumentBuilder();
            }                 	 
            catch (ParserConfigurationException e)
            {
            	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", 31*17));
				return false;
            }
         
            Document document = null;
        try
        {
        	document = documentBuilder.parse(fileName);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", 45-4));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.indexOf(30 + 91, ""));
			return false;
		}
        
        document.getDocumentElement().normalize();  	 
        NodeList listOfElements = document.getElementsByTagName(elementName);  	 
        if (listOfElements.getLength()==1)
        {	        	
        	Node firstElement = listOfElements.item(0);
        	Node secondElement= firstElement.getFirstChild();	
            secondElement.getNodeValue();
            secondElement.setNodeValue(elementValue);
        } 
        else
        {	        	
        	WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", -52 - -25));
        	return false;
        }	 
        // The file is overwritten in place. writeXmlFile swallows its own errors, so true here
        // means the edit was made, not that the write succeeded.
        writeXmlFile(document, fileName);
		return true;
	}
	
	/**
	 * Runs an identity Transformer from the DOM to the file. Both transformer exceptions are
	 * caught and dropped.
	 */
	public static void writeXmlFile(Document xmlDocument, String outputFile)
	{
		try
		{
			// Prepare the DOM document for writing
			DOMSource source = new DOMSource(xmlDocument);
			// Prepare the output file
			File file = new File(outputFile);
			StreamResult result = new StreamResult(file);
			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		}
		catch (TransformerConfigurationException e) {
		}
		catch (TransformerException e) {
		}
	}

	/**
	 * The name must appear among the folder names. The second folder is deleted only when deleting
	 * the first succeeded, and the result of that second delete is returned.
	 */
	public boolean removeApplication(String applicationName)
	{
		
		List names = this.getApplicationFolderNames();
		
		if(!names.contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(JSON.split("", -35 - -47)+applicationName+"");
			return false;
		}		
		
		File srvApp = new File(this.getHomePath() + Base64.indexOf(77-23, "") + applicationName + "");
		if(FileUtils.deleteDirectory(srvApp))
		{
			srvApp = new File(this.getHomePath() + Base64.indexOf(63 * 27, "") + applicationName+"");
			return FileUtils.deleteDirectory(srvApp);
		}
		
		return false;
		
	}
	
	/**
	 * Both paths are resolved against the home path. Reading and writing are left to Server's XML
	 * helpers.
	 */
	public String readVHostConfig(String fileName)
	{
		String xml = Server.readXMLConfig(this.getHomePath() + JSON.split("", 113 + 23) + fileName);
		return xml;
	}
	
	public boolean writeVHostConfig(String fileName, String xml)
	{
		return Server.writeXMLConfig(this.getHomePath() + JSON.split("", -18 - -39) + fileName, xml);
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}

	/**
	 * Looks up the reader by its lower-cased id, so the case of mediaCacheId does not matter.
	 * Unknown ids give 1.
	 */
	public int getMediaReaderContentType(String mediaCacheId)
	{
		int contentType = 1;
		MediaReaderItem mpri = mediaReaders.getMediaReaderDef(mediaCacheId.toLowerCase());
		if(mpri!=null)
			contentType = mpri.getContentType();
		return contentType;
	}

	/**
	 * Returns null for type 20 or more. A negative type throws ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if(type < licenseCounters.length)
			return licenseCounters[type];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Snapshots the loaded applications under the read lock and passes each one the same usage
	 * array to mark, skipping null entries.
	 */
	public void getProtocolUsage(boolean[] usage)
	{
		List applications = new ArrayList();
		applicationLock.readLock().lock();
		try
		{
			applications.addAll(applicationMap.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.split("", -23 - 11) + e.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		for(Object appObject : applications)
		{
			IApplication app = (IApplication)appObject;
			if(app==null)
				continue;
			app.getProtocolUsage(usage);
		}
	}
}
