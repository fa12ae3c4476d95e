/*
 * Holds the live state of one named instance of an application: its clients, RTP, HTTP streamer
 * and publisher sessions, shared objects, per-area property sets, I/O and connection counters, and
 * the listener sets that carry lifecycle events out to modules. The constructor copies defaults
 * from the virtual host and then loads the instance configuration, which can override them through
 * the setters here. Clients pass through initClient on connect and shutdownClient on disconnect,
 * and sessions use the matching add, register and remove methods, all under one read-write lock.
 * Each notify method copies its listener set under that set's monitor and calls the listeners
 * outside it.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instance is its own default stream-name alias provider and its own packetizer, transcoder
 * and DVR recorder control. The fields that hold these start out pointing at this object, and
 * their setters can swap in other implementations without subclassing.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * The constructor assigns this through fixName, so it is not empty after construction; setName
	 * stores whatever it is given, with no such check.
	 */
	private String name = "";
	/**
	 * Created in the constructor rather than here because the map is built with a reference to
	 * this instance.
	 */
	private MediaStreamMap streams = null;

	private IApplication application = null;
	
	private String streamType = Base64.indexOf(1196 / 205, "");
	
	/**
	 * Instance-wide properties. The constructor reads two boolean flags from this set only after
	 * loadConfig has run, so values supplied by the configuration file are the ones that take
	 * effect.
	 */
	protected WMSProperties 	properties = new WMSProperties();
	protected WMSProperties		streamProperties = new WMSProperties();
	protected WMSProperties		mediaCasterProperties = new WMSProperties();
	protected WMSProperties		mediaReaderProperties = new WMSProperties();
	protected WMSProperties		mediaWriterProperties = new WMSProperties();
	protected WMSProperties		rtpProperties = new WMSProperties();
	protected WMSProperties		liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties		transcoderProperties = new WMSProperties();
	protected WMSProperties		httpStreamerProperties = new WMSProperties();

	/**
	 * Copied into each client by initClient, so changing it affects only clients initialized after
	 * the change, not those already connected.
	 */
	private boolean acceptConnection = true;

	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	
	/**
	 * Clients currently attached, added by initClient and removed by shutdownClient; read and
	 * write only while holding clientsLock.
	 */
	private List<IClient> clients = new ArrayList<IClient>();

	/**
	 * Running count of everything ever added: each client in initClient, each RTP session added or
	 * newly registered, and each call to addHTTPStreamerSession. No method here decrements it.
	 */
	private int clientCountTotal = 0;
	/**
	 * Guards more than the client list: the RTP and HTTP session lists and maps, the publisher
	 * list, clientCountTotal and lastTouchTime are all read and written under this one lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	/**
	 * Non-persistent shared objects; the persistent set below is given a storage directory and
	 * loaded from it in init.
	 */
	private ISharedObjects sharedObjects = new SharedObjects(false);
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);
	
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * Per-category counters, eight slots. Slot 0 collects client traffic, slot 1 RTP sessions, and
	 * slots 2, 3 and 4 HTTP streamer sessions of protocols 1, 0 and 2; updateIOPerformance(int)
	 * and the remove methods use the same mapping.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	
	private IOPerformanceCounter previousIOPerformance = null;
	/**
	 * One snapshot per category, taken by addIOPerformance(int, ...), so each call can be paired
	 * with the snapshot from the call before; a slot stays null until its first call.
	 */
	private IOPerformanceCounter[] previousIOPerformances = new IOPerformanceCounter[ioPerformanceCounters.length];
	
	/**
	 * Overall connection counter. The constructor registers a ConnectionNotifier on it, so accept,
	 * reject and disconnect events also reach the per-type counters, and gives it the connection
	 * validator after the configuration has loaded.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();	
	/**
	 * Twenty license counters, indexed by license type; the constructor builds each with its own
	 * index and hands it the shared licenseValidator.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Per-connection-type counters, same length as ioPerformanceCounters. ConnectionNotifier
	 * indexes this array with the holder's connection type, so that type must be below eight.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[ioPerformanceCounters.length];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Started when the instance is constructed; getDateStarted, getTimeRunning,
	 * getTimeRunningSeconds and updateLoggingDuration all read it.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Wall-clock time of the latest client, RTP session or HTTP session removal, in
	 * System.currentTimeMillis terms; 0 until the first removal.
	 */
	private long clientRemoveTime = 0;
	
	/**
	 * Two-way index of playing streams: streams per name here, and the single name of each stream
	 * below. Both are changed only inside synchronized(playStreamsByName), and a stream is filed
	 * under at most one name at a time.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();	

	/**
	 * Built in the constructor with a reference to this instance; shutdown stops it and doWatchdog
	 * forwards to it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();
	
	/**
	 * Defaults used only when the application has no virtual host; otherwise the constructor
	 * overwrites this and the next four values, plus rtpIdleFrequency, from the host before
	 * loading the configuration.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 1000*12;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Not taken from the virtual host: 512 * 1024 gives a default of 524288 unless a setter
	 * changes it.
	 */
	private int maximumPendingReadBytes = 512 * 1024;
	private int maximumSetBufferTime = 0;
	
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	
	private String[] allowDomains = null;
	
	/**
	 * Values of zero or below mean initClient leaves the client's own idle frequency in place; the
	 * default -1 therefore changes nothing.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	// stream and shared object access
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";

	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	
	private String defaultRtpAuthenticationMethod = Base64.indexOf(31 - 33, "");
	/**
	 * Null means not set; the two getters then fall back to defaultRtpAuthenticationMethod, so
	 * publish and play can be configured apart or share one default.
	 */
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;

	private int rtpAVSyncMethod = 1;
	private int rtpMaxRtcpWaitTime = 1000*10;

	private int rtspSessionTimeout = 90*1000;
	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * All RTP sessions, plus a per-stream-name index of those whose RTSP stream has a name; both
	 * are guarded by clientsLock.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions kept three ways: one flat list, one list per protocol, and one
	 * name-to-list map per protocol. The per-protocol arrays have six slots, each filled in the
	 * constructor, and protocol numbers outside 0..5 are kept only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[6];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[6];
	
	/**
	 * Guarded by clientsLock even though publishers are not clients.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();
	
	/**
	 * Upper limit on how many missing directory levels createStorageDirs will walk up through;
	 * zero or below turns automatic directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	/**
	 * Names parsed out of liveStreamPacketizerList; each list of names below is changed and
	 * searched only while holding its own monitor.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	private List<String> transcoderNames = new ArrayList<String>();
	
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Starts as this instance, whose resolvePlayAlias and resolveStreamAlias delegate to
	 * MediaCasterUtils; every internalResolve method goes through this field.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	
	/**
	 * Lazily filled cache of HTTP streamer application contexts by streamer name;
	 * getHTTPStreamerApplicationContext creates entries and holds the map's monitor while doing
	 * so.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Null until the first range is added; while null, isRTPIncomingDatagramPortValid rejects
	 * every port.
	 */
	private List<DatagramPortRange> datagramPortRanges = null;
	
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	/**
	 * Time of the latest touch call; -1 until the first one.
	 */
	private long lastTouchTime = -1;
	
	private int applicationInstanceTouchTimeout = 5000;
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.split("", 7 + 58);
	private String rtspConnectionAddressType = JSON.split("", 33 - 21);
	private String rtspOriginIpAddress = Base64.indexOf(41 + 31, "");
	private String rtspOriginAddressType = JSON.split("", 271 / 58);
	
	private boolean validateFMLEConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	
	/**
	 * Starts as this instance, so shouldDvrRecord here decides recording unless another control is
	 * set.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	
	private String dvrRecorderList = null;
	private List<String> dvrRecorderNames = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	private IMediaListProvider mediaListProvider = null;
	
	private int mediacasterRTPRTSPRTPTransportMode = 2;
	
	private boolean debugAppTimeout = false;
	
	private String vodTimedTextProviderList;
	/**
	 * Despite the name this is a list: setVODTimedTextProviderList appends every non-empty name,
	 * so a name given twice appears twice.
	 */
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	protected WMSProperties timedTextProperties = new WMSProperties();
	
	/**
	 * Wraps the application's connection validator: it applies one more key transform to the
	 * caller's key and then delegates.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private ApplicationInstance app = null;
		
		public ConnectionValidator(ApplicationInstance app)
		{
			this.app = app;
		}

		@Override
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionInfo, byte[] xkey)
		{
			boolean status = false;
			
			// Combines each byte of the caller's array in place with a byte of a key stored in
			// MediaStreamBase.sinfo, starting three bytes in and wrapping by modulo; the caller's
			// array is altered, not copied. For a 4-byte stored key, byte 0 pairs with key byte 3
			// and byte 1 with key byte 0.
			byte[] thexkey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(97 + 48, ""))).toByteArray();
			for(int i=0;i<xkey.length;i++)
			{
				xkey[i] = (byte) (xkey[i] ^ (thexkey[(i+3)%thexkey.length]));
			}
			
			// Requires the owning application to be an Application instance; any other
			// IApplication makes this cast throw.
			status = ((Application)(app.application)).getConnectionValidator().validateConnection(counter, connectionInfo, xkey);
			
			return status;
		}
	}

	/**
	 * Same shape as ConnectionValidator: alters the caller's key in place with a stored key at
	 * offset i+3, then hands it to the application's license validator. Every license counter
	 * built in the constructor shares this one object.
	 */
	class LicenseValidator implements ILicenseValidator {
		private ApplicationInstance app = null;
		public LicenseValidator(ApplicationInstance app)
		{
			this.app = app;
		}
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseInfo, byte[] xkey)
		{
			boolean status = false;
			
			byte[] thexkey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.indexOf(25 * 35, ""))).toByteArray();

			for(int i=0;i<xkey.length;i++)
				xkey[i] = (byte) (xkey[i] ^ (thexkey[(i+3)%thexkey.length]));
			
			status = ((Application)(app.application)).getLicenseValidator().validateLicense(counter, licenseInfo, xkey);
			
			return status;
		}

	}

	/**
	 * Mirrors overall connection events into the per-type counters, chosen by the connection type
	 * carried in each holder.
	 */
	class ConnectionNotifier implements IConnectionNotify {
		
		private ApplicationInstance app = null;
		
		public ConnectionNotifier(ApplicationInstance app)
		{
			this.app = app; 
		}

		@Override
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date date, long time)
		{
			// The connection type is used directly as an array index, so types must fall within
			// the eight slots created in the constructor.
			ApplicationInstance.this.connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, date, time);
		}

		@Override
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean accepted, Date date, long time)
		{
			ApplicationInstance.this.connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, date, time);
		}

		@Override
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int errno, Date date, long time)
		{
			ApplicationInstance.this.connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errno, date, time);
		}
		
	}
	
	/**
	 * Package-private, so instances are made from inside the application package. Steps run in a
	 * fixed order: helper objects that need this, then the counter arrays, then host defaults,
	 * then the configuration, and only then the checks that read configured values.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		this.name = ApplicationInstance.fixName(name);
		this.application = application;
	
		// These four helpers need a reference to this instance, which is why they are built here
		// and not in the field declarations.
		this.streams = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		this.transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		this.dvrApplicationContext = new DvrApplicationContext(this);
		
		// Registered before loadConfig so connection events raised while or after the
		// configuration loads are already mirrored into the per-type counters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		this.connectionCounter.addConnectionListener(connectionNotifier);
		
		// All per-protocol session containers and per-type counters exist before loadConfig runs,
		// so setters reached from the configuration never meet a null slot.
		for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();

		for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
		for(int i=0;i<ioPerformanceCounters.length;i++) {
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		
		// Each license counter gets its own index as license type, matching the index
		// getLicenseCounter uses to look it up.
		for(int i=0;i<licenseCounters.length;i++) {
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Host values overwrite the field defaults before the configuration is read, so instance
		// configuration overrides host settings and host settings override built-in defaults.
		IVHost vhost = this.application.getVHost();
		if (vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency = vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Applies this instance's configuration file or remote configuration through the setters
		// of this class.
		loadConfig();

		// Set after loadConfig, so connections are validated through the wrapper even if
		// configuration code touched the counter.
		connectionCounter.setConnectionValidator(this.connectionValidator);
		this.debugAppTimeout = properties.getPropertyBoolean(Base64.indexOf(119 + 124, ""), this.debugAppTimeout);
		
		this.validateFMLEConnections = properties.getPropertyBoolean(JSON.split("", 7 * 15), this.validateFMLEConnections);
		
		
		// When packetizers are configured, looks up the stream type's definition on the host and
		// logs a warning if a particular boolean property of it is missing or false; nothing is
		// changed, only logged.
		if(this.packetizerNames.size()>0)
		{
			String streamType = getStreamType();
			StreamItem streamItem = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem!=null && streamItem.getProperties().getPropertyBoolean(Base64.indexOf(214 / 64, ""),false) == false)
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(1437 / 231, "")+getContextStr()+Base64.indexOf(23 * 5, "")+streamType+JSON.split("", -53 - 37)+this.liveStreamPacketizerList+Base64.indexOf(45 - 59, ""));
		}
	}
	
	/**
	 * Must run after construction: it resolves the shared-object storage path, which creates
	 * default directories if none was configured, and then loads the persistent shared objects
	 * from there.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();		
	}
	
	/**
	 * Copies the instance's stream type, access rules, packetizer and transcoder lists and FMLE
	 * validation flag into the client before adding it to the list, so the client is fully set up
	 * before getClients can return it.
	 */
	public void initClient(IClient client)
	{
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);
		
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);

		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);

		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);
		
		// Only a positive idle frequency is pushed to the client; with the default -1 the client
		// keeps its own setting.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		// Adding to the list and counting the total happen together under the write lock, so a
		// reader never sees one without the other.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			++this.clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 22 - -62) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Listeners are told after the lock is released, so a listener may call back into
		// getClients or getClientCount without deadlock.
		notifyClientConnect(client);	
	}
	
	/**
	 * Rebuilds the expected key by combining a template with two stored keys, one at offset i+11
	 * and one at offset i+8, and compares it byte by byte with the given array. The comparison
	 * covers the template's length, so the array must be at least that long.
	 */
	private static void verifyChecksum(byte[] xkey)
	{
		byte[] tkey = new byte[ModuleConnect.keyTemplate.length];
	
		System.arraycopy(ModuleConnect.keyTemplate, 0, tkey, 0, ModuleConnect.keyTemplate.length);
	
		BigInteger si1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(7 * 9, ""));
		BigInteger si2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(75 + 116, ""));
		
		byte[] si1key = si1.toByteArray();
		byte[] si2key = si2.toByteArray();
	
		for(int i=0;i<ModuleConnect.keyTemplate.length;i++) {
			tkey[i] ^= si1key[(i+11)%si1key.length];
			tkey[i] ^= si2key[(i+8)%si2key.length];
			if (xkey[i] != tkey[i]) {
				WMSLoggerFactory.getLogger(null).error(JSON.split("", 873 / 137) + xkey[i]+""+tkey[i]);
				// On the first mismatching byte the error is logged and the whole process ends
				// with status 1; later bytes are not checked.
				System.exit(1);
			} 
		}
	}
	
	/**
	 * Tears a client down in a fixed order: modules, client listeners, shared objects, the client
	 * list, I/O totals, then the connection counter. Each step has its own try block, so a failure
	 * in one is logged and the later steps still run.
	 */
	public void shutdownClient(IClient client)
	{
		try
		{
			// Modules see the disconnect first, while the client is still in the list and in its
			// shared objects.
			ModuleFunctions mf = getModFunctions();
			if (mf != null)
				mf.onDisconnect(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 29 * 33) + e.toString());
		}

		try
		{
			notifyClientDisconnect(client);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(99 + 24, "") + e.toString());
		}
		
		try
		{
			// Drops the client from both shared-object sets so neither keeps sending it updates.
			this.sharedObjects.removeClient(client);
			this.persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 41 * 49) + e.toString());
		}

		// Removed under the write lock, the same lock initClient used to add it.
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 9 - 14) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
		// The client's traffic is added to the instance total and to category 0 as it leaves, so
		// its bytes stay in the totals after it is no longer listed.
		try
		{
			((Client)client).addIOPerformance(ioPerformance);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(29 - -39, "") + e.toString());
		}
		
		// Prepares a key from the template and the first stored key only. verifyChecksum
		// afterwards expects the template combined with both stored keys, so it passes only if the
		// disconnect call has brought the array to that form; otherwise the process exits.
		try
		{
			Object obj = null;
			byte[] tkey = new byte[ModuleConnect.keyTemplate.length];
			System.arraycopy(ModuleConnect.keyTemplate, 0, tkey, 0, ModuleConnect.keyTemplate.length);
			BigInteger si1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.split("", 818 / 202));
			byte[] si1key = si1.toByteArray();
			for(int i=0;i<tkey.length;i++)
				tkey[i] ^= si1key[(i+11)%si1key.length];

			// The counter disconnect runs under the virtual host's application write lock, not
			// under clientsLock.
			WMSReadWriteLock appLock = getVHost().getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), tkey);		
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(15 * 15, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			verifyChecksum(tkey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 7 * 23) + e.toString());
		}
		
		// Stamped last, after every cleanup step, whether or not those steps succeeded.
		clientRemoveTime = System.currentTimeMillis();
	}
	
	
	/**
	 * Holds the virtual host's application write lock for the whole pass and asks the host to kill
	 * each client by id; a failure for one client is logged and the loop moves on to the next.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			// Iterates a copy taken under the read lock, so the loop is not affected by changes to
			// the live list while clients are being killed.
			List<IClient> ac = new ArrayList<IClient>();
			clientsLock.readLock().lock();
			try
			{
				ac.addAll(this.clients);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 62 - 20) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
			
			for(IClient c : ac)
			{
				// Null entries in the copy are skipped rather than passed to the host.
				if (c==null) continue;
				try
				{
					vhost.killClient(c.getClientId());
				}
				catch(Exception e2)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(39 * 39, "")+c.getClientId()+Base64.indexOf(45 * 49, "") + e2.toString());
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.indexOf(-62 - 11, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
	/**
	 * Stops the media caster streams, removes DVR recorders, tells modules the application has
	 * stopped and finally sends unload notices for every module; the two parameters are not read
	 * here.
	 */
	public void shutdown(boolean wait, boolean remove) {
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}
	
	/**
	 * Asks the stream map to remove a DVR recorder for each stream name it currently holds.
	 */
	protected void shutdownDvrRecorders(){
		// remove the DVR recorder of each stream
		for(IMediaStream stream : this.streams.getStreams())
		{
			String streamName = stream.getName();
			this.streams.removeDvrRecorder(streamName);
		}
	}
	
	/**
	 * An empty name is replaced by a fixed default, so an instance always has a name to build
	 * directory paths and context strings from; a null argument throws.
	 */
	public static String fixName(String aName)
	{
		if(aName.length() == 0){
			return JSON.split("", 43 * 33);
		}
		return aName;
	}

	/**
	 * Chooses one of three sources: the local file at the application's configuration path if it
	 * exists, else the bootstrap configuration URL if one is set, else nothing but an error log
	 * naming the missing path.
	 */
	private final void loadConfig()
	{
		String configFilePath = application.getConfigPath();
		if (new File(configFilePath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configFilePath));		
		}
		else if (Bootstrap.getConfigURL() != null)
		{
			// Adds the virtual host name, a fixed value and the application name to the remote URL
			// as encoded parameters, so the remote side can tell which configuration to return.
			String configFileURL = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), JSON.split("", 79 - 62)+URLUtils.encodeValue(getVHost().getName())+Base64.indexOf(51 - -52, "")+URLUtils.encodeValue(JSON.split("", 115 + 89))+JSON.split("", 29 - 63)+URLUtils.encodeValue(getApplication().getName()));
			ApplicationUtils.loadConfigFile(this, configFileURL);
		}
		else 
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 526 / 151) + configFilePath);
		}
	}
	
	/**
	 * Sends a load notice for every module in the module list; the two methods here differ only in
	 * the notice sent.
	 */
	public void notifyModuleLoadAll() {
		for(String key : (Set<String>) moduleList.getModuleItems().keySet()) {
			notifyModuleLoad(moduleList.getModuleItem(key));
		}
	}

	public void notifyModuleUnloadAll() {
		for(String key : (Set<String>) moduleList.getModuleItems().keySet()) {
			notifyModuleUnload(moduleList.getModuleItem(key));
		}
	}

	public IApplication getApplication()
	{
		return application;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}
	
	public IVHost getVHost()
	{
		return application.getVHost();
	}

	/**
	 * An empty configured directory means a default is built under the application path: a fixed
	 * subfolder, then a folder named after this instance, each made with a single-level mkdir if
	 * missing. A configured directory is returned as set, since its setter already expanded and
	 * created it.
	 */
	public String getStreamStoragePath()
	{
		String storageDir = this.streamStorageDir;
		if (storageDir.length() == 0)
		{
			String appPath = application.getApplicationPath() + File.separatorChar + JSON.split("", -53 - -46);
			
			try
			{
				File f = new File(appPath);
				if (!f.exists()) f.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -14 - -49) + e.toString());
			}

			storageDir = appPath + File.separatorChar + name;
			
			try
			{
				File f2 = new File(storageDir);
				if (!f2.exists()) f2.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(70 + 42, "") + e.toString());
			}
		}

		return storageDir;
	}

	/**
	 * Same default scheme as getStreamStoragePath with a different fixed subfolder; a failure to
	 * make either folder is logged and the path is still returned.
	 */
	public String getStreamKeyPath()
	{
		String keyDir = this.streamKeyDir;
		if (keyDir.length() == 0)
		{
			String appPath = application.getApplicationPath() + File.separatorChar + JSON.split("", 36 - 4);

			try
			{
				File f = new File(appPath);
				if (!f.exists()) f.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-4 - 43, "") + e.toString());
			}

			keyDir = appPath + File.separatorChar + name;
			
			try
			{
				File f2 = new File(keyDir);
				if (!f2.exists()) f2.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -34 - -56) + e.toString());
			}
		}

		return keyDir;
	}

	/**
	 * Same default scheme again for shared-object storage; init uses this path for the persistent
	 * shared objects.
	 */
	public String getRsoStoragePath()
	{
		String storageDir = this.rsoStorageDir;
		if (storageDir.length() == 0)
		{
			String appPath = application.getApplicationPath() + File.separatorChar + JSON.split("", 106 - 79);
			
			try
			{
				File f = new File(appPath);
				if (!f.exists()) f.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 15 * 19) + e.toString());
			}
			
			storageDir = appPath + File.separatorChar + name;

			try
			{
				File f2 = new File(storageDir);
				if (!f2.exists()) f2.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(30 + 23, "") + e.toString());
			}
		}

		return storageDir;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Number of clients attached now, read under the read lock; getClientCountTotal instead
	 * reports every client and session ever added.
	 */
	public int getClientCount()
	{
		int retval = 0;
		clientsLock.readLock().lock();
		try
		{
			retval = clients.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-32 - -64, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retval;
	}

	public int getClientCountTotal()
	{
		int retval = 0;
		clientsLock.readLock().lock();
		try
		{
			retval = clientCountTotal;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 23 * 9) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retval;
	}

	/**
	 * Adds one to the value getClientCountTotal reports without adding anything to any list.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 431 / 136) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a copy made under the read lock, so callers may iterate it while clients come and
	 * go.
	 */
	public List<IClient> getClients() {
		List<IClient> retval = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			retval.addAll(clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 37 * 21) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retval;
	}

	public IClient getClient(int clientId)
	{
		IClient retval = null;
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(-10 - -40, ""));
		
		return retval;
	}
	
	/**
	 * Looks the id up on the virtual host rather than in this instance's own list.
	 */
	public IClient getClientById(int clientId)
	{
		return getVHost().getClient(clientId);
	}

	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}

	/**
	 * true selects the persistent set loaded in init, false the in-memory set.
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		return persistent ? persistentSharedObjects : sharedObjects;
	}

	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(listener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(listener);
		}
	}

	/**
	 * Packetizers that are also DVR stream managers are sent only to the DVR stream manager
	 * listeners, and ordinary packetizer listeners never hear of them; the destroy and init
	 * notices below split the same way.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer packetizer, String streamName)
	{
		if(packetizer instanceof IDvrStreamManager){
			notifyDvrStreamManagerCreate((IDvrStreamManager)packetizer);
			return;
		}
		
		// The listener set is copied under its monitor and the copy is walked outside it, so
		// listeners can add or remove listeners during a callback without a
		// concurrent-modification failure.
		ArrayList<ILiveStreamPacketizerActionNotify> sharedListeners = null;
		synchronized(packetizerListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : sharedListeners)
		{
			notify.onLiveStreamPacketizerCreate(packetizer, streamName);
		}		
	}

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer packetizer)
	{
		if(packetizer instanceof IDvrStreamManager){
			notifyDvrStreamManagerDestroy((IDvrStreamManager)packetizer);
			return;
		}
		
		ArrayList<ILiveStreamPacketizerActionNotify> sharedListeners = null;
		synchronized(packetizerListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : sharedListeners)
		{
			notify.onLiveStreamPacketizerDestroy(packetizer);
		}		
	}

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer packetizer, String streamName)
	{
		if(packetizer instanceof IDvrStreamManager){
			notifyDvrStreamManagerInit((IDvrStreamManager)packetizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> sharedListeners = null;
		synchronized(packetizerListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}
		
		for(ILiveStreamPacketizerActionNotify notify : sharedListeners)
		{
			notify.onLiveStreamPacketizerInit(packetizer, streamName);
		}		
	}
	
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(listener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(listener);
		}
	}

	/**
	 * Unlike the media caster notices, this loop catches nothing, so an exception from one
	 * listener stops the rest from being told; the same holds for the reader, writer, module,
	 * client and DVR notices.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> sharedListeners = null;
		synchronized(transcoderListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify notify : sharedListeners)
		{
			notify.onLiveStreamTranscoderCreate(transcoder, stream);
		}		
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> sharedListeners = null;
		synchronized(transcoderListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify notify : sharedListeners)
		{
			notify.onLiveStreamTranscoderDestroy(transcoder,stream);
		}		
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> sharedListeners = null;
		synchronized(transcoderListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}
		
		for(ILiveStreamTranscoderNotify notify : sharedListeners)
		{
			notify.onLiveStreamTranscoderInit(transcoder,stream);
		}		
	}
	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}		
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}		
	}

	/**
	 * Each reader notice walks a fresh copy of the reader listeners, so a listener added during
	 * one notice is first called on the next.
	 */
	public void notifyMediaReaderCreate(IMediaReader reader) {
		ArrayList<IMediaReaderActionNotify> sharedListeners = null;
		synchronized(mediaReaderListeners)
		{
			sharedListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : sharedListeners)
		{
			notify.onMediaReaderCreate(reader);
		}		
	}

	public void notifyMediaReaderInit(IMediaReader reader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> sharedListeners = null;
		synchronized(mediaReaderListeners)
		{
			sharedListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : sharedListeners)
		{
			notify.onMediaReaderInit(reader,stream);
		}		
		
	}

	public void notifyMediaReaderOpen(IMediaReader reader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> sharedListeners = null;
		synchronized(mediaReaderListeners)
		{
			sharedListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : sharedListeners)
		{
			notify.onMediaReaderOpen(reader,stream);
		}		
	}

	public void notifyMediaReaderExtractMetaData(IMediaReader reader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> sharedListeners = null;
		synchronized(mediaReaderListeners)
		{
			sharedListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : sharedListeners)
		{
			notify.onMediaReaderExtractMetaData(reader,stream);
		}		
	}

	public void notifyMediaReaderClose(IMediaReader reader, IMediaStream stream) {
		ArrayList<IMediaReaderActionNotify> sharedListeners = null;
		synchronized(mediaReaderListeners)
		{
			sharedListeners = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for(IMediaReaderActionNotify notify : sharedListeners)
		{
			notify.onMediaReaderClose(reader,stream);
		}		
	}

	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	/**
	 * Both listener kinds go into the same set; the connect and stream notices below reach only
	 * those that implement IMediaCasterNotify2.
	 */
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}		
	}

	/**
	 * Each listener call has its own try block, so one failing listener is logged and the others
	 * are still told.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{	
				notify.onMediaCasterCreate(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(57 * 29, "") + e.toString());
			}
		}		
		
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{			
				notify.onMediaCasterDestroy(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -20 - 50) + e.toString());
			}
		}		
		
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{			
				notify.onRegisterPlayer(mediaCaster,player);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 242 / 38) + e.toString());
			}
		}		
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{			
				notify.onUnRegisterPlayer(mediaCaster,player);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -24 - -34) + e.toString());
			}
		}		
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{
				notify.onSetSourceStream(mediaCaster,stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(49 + 125, "") + e.toString());
			}
		}		
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{			
				// Listeners that implement only IMediaCasterNotify are skipped silently for this
				// and the other connect and stream notices.
				if (notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectStart(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 35 - -16) + e.toString());
			}
		}		
		
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{
				if (notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectSuccess(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-50 - 61, "") + e.toString());
			}
		}		
		
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{
				if (notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onConnectFailure(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -54 - 16) + e.toString());
			}
		}		
		
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{			
				if (notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onStreamStart(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-17 - 63, "") + e.toString());
			}
		}		
		
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster) {
		ArrayList<IMediaCasterNotify> sharedListeners = null;
		synchronized(mediaCasterListeners)
		{
			sharedListeners = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify notify : sharedListeners)
		{
			try
			{			
				if (notify instanceof IMediaCasterNotify2)
					((IMediaCasterNotify2)notify).onStreamStop(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 47 * 39) + e.toString());
				e.printStackTrace();
			}
		}		
	}	

	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}

	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}

	/**
	 * Called with the written file once a media writer finishes; listeners are called in the
	 * copied set's iteration order, which a HashSet does not fix.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> sharedListeners = null;
		synchronized(mediaWriterListeners)
		{
			sharedListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify notify : sharedListeners)
		{
			notify.onWriteComplete(stream, file);
		}		
	}

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData) {
		ArrayList<IMediaWriterActionNotify> sharedListeners = null;
		synchronized(mediaWriterListeners)
		{
			sharedListeners = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}
		
		for(IMediaWriterActionNotify notify : sharedListeners)
		{
			notify.onFLVAddMetadata(stream, metaData);
		}		
	}
	
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}

	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * Called per module by notifyModuleLoadAll and notifyModuleUnloadAll, and available for single
	 * modules.
	 */
	public void notifyModuleLoad(ModuleItem module)
	{
		ArrayList<IModuleNotify> sharedListeners = null;
		synchronized(moduleListeners)
		{
			sharedListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify notify : sharedListeners)
		{
			notify.onModuleLoad(module);
		}		
	}

	public void notifyModuleUnload(ModuleItem module)
	{
		ArrayList<IModuleNotify> sharedListeners = null;
		synchronized(moduleListeners)
		{
			sharedListeners = new ArrayList<IModuleNotify>(moduleListeners);
		}
		
		for(IModuleNotify notify : sharedListeners)
		{
			notify.onModuleUnload(module);
		}		
	}

	/**
	 * initClient calls this after the client is in the list; shutdownClient calls
	 * notifyClientDisconnect after modules have seen the disconnect.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> sharedListeners = null;
		synchronized(clientListeners)
		{
			sharedListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : sharedListeners)
		{
			notify.onClientConnect(client);
		}		
	}

	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> sharedListeners = null;
		synchronized(clientListeners)
		{
			sharedListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : sharedListeners)
		{
			notify.onClientDisconnect(client);
		}		
	}
	
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> sharedListeners = null;
		synchronized(clientListeners)
		{
			sharedListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : sharedListeners)
		{
			notify.onClientAccept(client);
		}		
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> sharedListeners = null;
		synchronized(clientListeners)
		{
			sharedListeners = new ArrayList<IClientNotify>(clientListeners);
		}
		
		for(IClientNotify notify : sharedListeners)
		{
			notify.onClientReject(client);
		}		
	}

	/**
	 * Stream listeners live in the stream map, not in a set of this class, so adding and removing
	 * go straight through to it.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.addMediaStreamListener(listener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}

	/**
	 * The boolean picks the shared-object set the listener is attached to, as in getSharedObjects.
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent) {
		ISharedObjects so = persistent ? persistentSharedObjects : sharedObjects;
		so.addSharedObjectListener(listener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent) {
		ISharedObjects so = persistent ? persistentSharedObjects : sharedObjects;
		so.removeSharedObjectListener(listener);		
	}

	/**
	 * Copies the client, RTP and HTTP lists under the read lock, leaving an empty list as null,
	 * then adds each member's traffic into the instance total after the lock is released, so
	 * per-session work does not hold other threads out.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> ac = null;
		List<RTPSession> ar = null;
		List<IHTTPStreamerSession> ah = null;
		
		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				ac = new ArrayList<IClient>();
				ac.addAll(clients);
			}
			
			if (rtpSessions.size() > 0)
			{
				ar = new ArrayList<RTPSession>();
				ar.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				ah = new ArrayList<IHTTPStreamerSession>();
				ah.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(58 + 110, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// Every client is treated as a Client here; another IClient implementation would make this
		// cast throw.
		if (ac != null)
		{
			for(IClient client : ac)
			{
				((Client)client).addIOPerformance(ioPerformance);
			}
		}

		if (ah != null)
		{
			for(IHTTPStreamerSession session : ah)
			{
				session.addIOPerformance(ioPerformance);
			}
		}
		
		if (ar != null)
		{
			for(RTPSession session : ar)
			{
				session.addIOPerformance(ioPerformance);
			}
		}
		
		return ioPerformance;
	}

	/**
	 * Updates one category counter. Only the members of that category are copied: clients for 0,
	 * RTP sessions for 1, one HTTP protocol list for 2, 3 or 4; other ids copy nothing and return
	 * the counter as it is. The id must be below eight or the first lookup throws.
	 */
	public IOPerformanceCounter updateIOPerformance(int id)
	{
		List<IClient> ac = null;
		List<RTPSession> ar = null;
		List<IHTTPStreamerSession> ah = null;
		
		IOPerformanceCounter iopc = ioPerformanceCounters[id];
		clientsLock.readLock().lock();
		try
		{
			// Category 0 collects client traffic and category 1 RTP traffic; the HTTP categories
			// are matched below.
			if (id == 0 && clients.size() > 0)
			{
				ac = new ArrayList<IClient>();
				ac.addAll(clients);
			}
			
			if (id == 1 && rtpSessions.size() > 0)
			{
				ar = new ArrayList<RTPSession>();
				ar.addAll(rtpSessions);
			}

			// Counter 2 reads HTTP protocol 1, counter 3 protocol 0 and counter 4 protocol 2;
			// removeHTTPStreamerSession uses the same pairing when a session leaves.
			if (id == 2 || id == 3 || id == 4) 
			{
				// map the counter id to its HTTP session protocol
				int offset = -1;
				switch(id) {
				case 2:
					offset = 1;
					break;
				case 3:
					offset = 0;
					break;
				case 4:
					offset = 2;
					break;
				}

				if (offset >= 0 && offset < httpStreamerSessionsByProtocol.length && httpStreamerSessionsByProtocol[offset].size() > 0)
				{
					ah = new ArrayList<IHTTPStreamerSession>();
					ah.addAll(httpStreamerSessionsByProtocol[offset]);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(45 * 59, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (ac != null)
		{
			for(IClient client : ac)
			{
				((Client)client).addIOPerformance2(iopc);
			}
		}
		
		if (ah != null)
		{
			for(IHTTPStreamerSession session : ah)
			{
				session.addIOPerformance2(iopc);
			}
		}

		if (ar != null)
		{
			for(RTPSession session : ar)
			{
				session.addIOPerformance2(iopc);
			}
		}

		return iopc;
	}
	
	/**
	 * Refreshes the chosen category, clones it, hands addDifference the fresh clone together with
	 * the snapshot kept from the previous call, and stores the clone for next time, so consecutive
	 * calls pair consecutive snapshots. Returns the live counter, not the clone.
	 */
	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter recvSendIOPerformance)
	{
		this.updateIOPerformance(type);
		IOPerformanceCounter crit = ioPerformanceCounters[type].clone();
		recvSendIOPerformance.addDifference(crit, previousIOPerformances[type]);
		previousIOPerformances[type] = crit;
		return ioPerformanceCounters[type];
	}
	
	/**
	 * Same pattern for the instance total, using previousIOPerformance as the stored snapshot.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter recvSendIOPerformance)
	{
		this.updateIOPerformance();
		IOPerformanceCounter crit = ioPerformance.clone();
		recvSendIOPerformance.addDifference(crit, previousIOPerformance);
		previousIOPerformance = crit;
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformance;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}
	
	public long getMessagesInCount()
	{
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

	/**
	 * The id indexes the eight per-type counters directly; eight or more throws.
	 */
	public ConnectionCounterSimple getConnectionCounter(int id)
	{
		return connectionCounters[id];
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
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	/**
	 * Publishes the running time as seconds by dividing the timer's reading by 1000.0, so a
	 * reading of 90500 is logged as 90.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 781 / 183), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime()
	{
		return clientRemoveTime;
	}

	public void setClientRemoveTime(long t)
	{
		clientRemoveTime = t;
	}

	/**
	 * The three-argument call passes null as the whole parameter array, not an array holding one
	 * null.
	 */
	public void broadcastMsg(List<IClient> clients, String handlerName)
	{
		broadcastMsg(clients, handlerName, null);
	}

	public void broadcastMsg(List<IClient> clients, String handlerName, Object... params)
	{
		AMFData[] props = AMFUtils.convertParams(params);
		
		for(IClient client : clients)
		{
			// Null entries in the caller's list are skipped; every other entry must be a Client
			// for the cast to work.
			if (client == null) continue;
			((Client)client).callInternal(handlerName, null, props);
		}
	}

	public void broadcastMsg(String handlerName)
	{
		// The cast makes the varargs parameter itself null instead of a one-element array holding
		// null.
		broadcastMsg(handlerName, (Object[]) null);
	}
	
	/**
	 * Converts the parameters once and sends the same converted values to every client in a copy
	 * of the list taken under the read lock.
	 */
	public void broadcastMsg(String handlerName, Object... params)
	{
		AMFData[] props = AMFUtils.convertParams(params);
				
		List<IClient> ac = null;		
		clientsLock.readLock().lock();
		try
		{
			ac = new ArrayList<IClient>(this.clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -7 - -47) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		for(IClient client : ac)
		{
			((Client)client).callInternal(handlerName, null, props);
		}
	}
	
	/**
	 * Calling removePlayStreamByName first means re-adding a stream under a new name moves it, so
	 * it is never counted under two names; the nested call takes the same monitor again, which
	 * Java allows.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		List<IMediaStream> streamList = null;
		synchronized(playStreamsByName)
		{
			// remove the old name
			removePlayStreamByName(stream);
			
			this.playStreamNames.put(stream, streamName);
			
			streamList = this.playStreamsByName.get(streamName);
			if (streamList != null)
				streamList.add(stream);
			else
			{
				streamList = new ArrayList<IMediaStream>();
				streamList.add(stream);
				this.playStreamsByName.put(streamName, streamList);
			}
		}
	}
	
	/**
	 * A stream not in the index is ignored. When the last stream of a name leaves, the name's
	 * entry is dropped, so the counts map below never reports a zero.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = this.playStreamNames.get(stream);
			if (streamName != null)
			{
				this.playStreamNames.remove(stream);
				List<IMediaStream> streamList = this.playStreamsByName.get(streamName);
				if (streamList != null)
				{
					streamList.remove(stream);
					if (streamList.size() == 0)
						this.playStreamsByName.remove(streamName);
				}
			}
		}		
	}
	
	/**
	 * Returns a new map of name to count; for a name with streams A and B it holds that name with
	 * 2.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> retMap = new HashMap<String, Integer>();
		synchronized(playStreamsByName)
		{
			for(String name : this.playStreamsByName.keySet())
				retMap.put(name, new Integer(this.playStreamsByName.get(name).size()));			
		}
		return retMap;
	}

	public int getPlayStreamCount(String streamName)
	{
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = this.playStreamsByName.get(streamName);
			if (streamList != null)
				return streamList.size();
		}
		return 0;
	}
	
	/**
	 * Returns null, not an empty list, when no stream plays under the name; otherwise a copy of
	 * the list.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> retList = null;
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = this.playStreamsByName.get(streamName);
			if (streamList != null)
				retList = new ArrayList<IMediaStream>(streamList);
		}
		return retList;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog() {
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount() {
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList() {
		return moduleList;
	}

	public Object getModuleInstance(String moduleName) {
		Object retval = null;
		ModuleItem mi = moduleList.getModuleItem(moduleName);
		if (mi != null)
			retval = mi.getInstance();
		return retval;
	}

	/**
	 * Returns -1 when no stream of that name is published, otherwise the stream's source id.
	 */
	public int getPublishStreamIdByName(String streamName) {
		IMediaStream stream = streams.getStream(streamName);
		return stream == null ? -1 : stream.getSrc();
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

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}
	
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}
	
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * Splits the entry on a fixed separator, trims each piece and drops empty ones. If the
	 * separator splits an entry into "a", " " and "b ", the result is {"a", "b"}; a null entry, or
	 * one with only empty pieces, leaves allowDomains null.
	 */
	public void parseAllowDomains(String allowDomainEntry)
	{
		if (allowDomainEntry == null)
		{
			this.allowDomains = null;
			return;
		}
		
		this.allowDomains = null;
		List<String> allowDomainList = new ArrayList<String>();
		String[] tmpAllowDomains = allowDomainEntry.split(Base64.indexOf(42 - -30, ""));
		for(int i=0;i<tmpAllowDomains.length;i++)
		{
			String tmpAllowDomain = tmpAllowDomains[i].trim();
			if (tmpAllowDomain.length() > 0)
				allowDomainList.add(tmpAllowDomain);
		}

		if (allowDomainList.size() > 0)
		{
			String[] allowDomainArray = new String[0];
			allowDomainArray = allowDomainList.toArray(allowDomainArray);
			this.allowDomains = allowDomainArray;
		}
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Builds a variable map from the virtual host name and home path, the application name and
	 * this instance's name, and expands those variables inside the given directory string.
	 */
	public String decodeStorageDir(String storageDir)
	{
		Map<String, String> env = new HashMap<String, String>();
		if (getVHost() != null) {
			env.put(Base64.indexOf(53 - 62, ""), getVHost().getName());
			env.put(JSON.split("", 55 - 12), getVHost().getHomePath());
		}
		
		env.put(JSON.split("", -41 - -60), getApplication().getName());
		if (this != null)
			env.put(Base64.indexOf(1034 / 157, ""), getName());
		
		String decodedStorageDir = SystemUtils.expandEnvironmentVariables(storageDir, env);
		
		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(111 + 9, "")+storageDir+""+decodedStorageDir);
		
		return decodedStorageDir;
	}

	/**
	 * Creates every missing directory level of filePath, outermost first. It walks up from the
	 * path until it reaches a directory that exists, collecting the missing names; if it must
	 * climb maxStorageDirDepth levels or more it logs a warning and creates nothing.
	 */
	private final void createStorageDirs(String filePath)
	{
		if (maxStorageDirDepth <= 0) return;
			
		ArrayList<String> unmadeDirs = new ArrayList<String>();

		filePath = filePath.replace("", "");
		
		File dir = new File(filePath);
		int dirDepth = 0;
		
		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(429 / 118, "")+dir);
		
		// Paths that begin with the fixed prefix tested here are left alone and no directories are
		// made for them.
		if (filePath.startsWith(JSON.split("", 57 * 5)))
			return;

		// The walk also ends when a path has no parent, as for a single-name relative path; the
		// collected levels are then made starting from that topmost name's own path.
		while(!dir.exists())
		{
			String parentStr = dir.getParent();
			
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(63 * 55, "")+parentStr);
			
			if (parentStr == null)
			{
				break;
			}
			
			// The level is kept as the part of the path after its parent, separator included, so
			// it can be appended directly onto an ancestor path later.
			String relPathStr = dir.toString().substring(parentStr.length(), dir.toString().length());

			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 121 + 110)+relPathStr);
			
			// Inserting at the front puts the outermost missing level first. For an existing /data
			// and the path /data/a/b, the list ends as "/a" then "/b", with a depth of 2.
			unmadeDirs.add(0, relPathStr);
			dir = new File(parentStr);
			dirDepth ++;
			
			if (dirDepth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.split("", -60 - -36) + maxStorageDirDepth + Base64.indexOf(-57 - 3, "") + filePath);
				break;
			}
		}
		
		//do not create dir that has greater than max depth
		if(dirDepth>= maxStorageDirDepth)
			return;
		
		// Building starts from the absolute path of the deepest existing ancestor, /data in the
		// example above.
		String progressFilePath = dir.getAbsolutePath();

		// make the dirs
		for(String dirPath : unmadeDirs)
		{
			// Each level is appended to the path built so far, giving /data/a and then /data/a/b.
			progressFilePath = progressFilePath + dirPath;
			File newDir = new File(progressFilePath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(31 * 33, "")+newDir);
				// A false return from mkdir is not checked; only an exception stops the remaining
				// levels.
				newDir.mkdir();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(108 + 57, "") + progressFilePath + JSON.split("", 123 + 87) + e.toString());
				break;
			}
		}
	}
	
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Each storage directory setter expands variables first, stores the expanded path and then
	 * creates any missing levels, so the getters return an expanded path.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}
	
	public String getStreamVideoSampleAccess() {
		return streamVideoSampleAccess;
	}
	
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess() {
		return streamAudioSampleAccess;
	}
	
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;		
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;		
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;		
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;		
	}

	/**
	 * Returns the publish-specific method when one is set, otherwise the shared default;
	 * getRTPPlayAuthenticationMethod works the same way.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		return rtpPublishAuthenticationMethod != null ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		return rtpPlayAuthenticationMethod != null ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRtcpWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime)
	{
		this.rtpMaxRtcpWaitTime = rtpMaxRtcpWaitTime;
	}
	
	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * Returns a copy of the sessions indexed under the name, or an empty list if there are none;
	 * only sessions registered through registerPlayRTPSession appear in the index.
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		List<RTPSession> retList = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> playList = rtpSessionsByName.get(streamName);
			if (playList != null)
			{
				retList.addAll(playList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(3 - -56, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> retList = new ArrayList<RTPSession>();
		clientsLock.readLock().lock();
		try
		{
			retList.addAll(this.rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 893 / 192) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}
	
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> retMap = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			for(String name : this.rtpSessionsByName.keySet())
				retMap.put(name, new Integer(this.rtpSessionsByName.get(name).size()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 2 + 121) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retMap;
	}

	public int getRTPSessionCount(String streamName)
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> playList = rtpSessionsByName.get(streamName);
			if (playList != null)
			{
				retVal = playList.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(22 - -27, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}
	
	public int getRTPSessionCount()
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			retVal = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 806 / 214) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}

	/**
	 * Adds to the flat list and to the total every time, with no duplicate check and no name
	 * index; registerPlayRTPSession is the variant that checks for duplicates and indexes by name.
	 */
	public void addRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal ++;
			rtpSessions.add(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("",72 + 21) + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Files the session under its RTSP stream's name when it has both, skipping duplicates, and
	 * adds it to the flat list and the total only if it is not already there, so registering twice
	 * counts once.
	 */
	public void registerPlayRTPSession(RTPSession rtpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspSession = rtpSession.getRTSPStream();
			if (rtspSession != null)
			{
				String streamName = rtspSession.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> playList = rtpSessionsByName.get(streamName);
					if (playList == null)
					{
						playList = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, playList);
					}
					if (!playList.contains(rtpSession))
						playList.add(rtpSession);
				}
			}

			if (!rtpSessions.contains(rtpSession))
			{
				clientCountTotal ++;
				rtpSessions.add(rtpSession);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(25 * 39, "") + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Traffic is added to the instance total and to category 1 before the lock is taken, then the
	 * session leaves the name index and the flat list; an emptied name entry is dropped.
	 */
	public void removeRTPSession(RTPSession rtpSession)
	{
		rtpSession.addIOPerformance(ioPerformance);
		rtpSession.addIOPerformance2(ioPerformanceCounters[1]);
		
		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspSession = rtpSession.getRTSPStream();
			if (rtspSession != null)
			{
				String streamName = rtspSession.getStreamName();
				if (streamName != null)
				{
					List<RTPSession> playList = rtpSessionsByName.get(streamName);
					if (playList != null)
					{
						playList.remove(rtpSession);
						if (playList.size() <= 0)
							rtpSessionsByName.remove(streamName);
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();			
			rtpSessions.remove(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 11 - -50) + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside the six slots gives an empty list rather than an exception.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> retList = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
				retList.addAll(this.httpStreamerSessionsByProtocol[protocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 26 - -9) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}
		
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> retList = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			retList.addAll(this.httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-9 + 101, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}

	/**
	 * Looks only at the one protocol's name map; an unknown protocol or name gives an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> retList = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> playList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (playList != null)
					retList.addAll(playList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 65 - 27) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}


	/**
	 * Gathers the named sessions from all six protocol maps into one list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> retList = new ArrayList<IHTTPStreamerSession>();
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
			{
				List<IHTTPStreamerSession> playList = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (playList != null)
					retList.addAll(playList);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(5 * 13, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> retMap = new HashMap<String, Integer>();
		clientsLock.readLock().lock();
		try
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByNameAndProtocol.length)
				for(String name : this.httpStreamerSessionsByNameAndProtocol[protocol].keySet())
					retMap.put(name, new Integer(this.httpStreamerSessionsByNameAndProtocol[protocol].get(name).size()));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(662 / 98, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return retMap;
	}
	
	/**
	 * Sums the named sessions across all six protocols; for example two sessions of protocol 0 and
	 * one of protocol 2 under the same name give 3.
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			for(int i=0;i<httpStreamerSessionsByNameAndProtocol.length;i++)
			{
				List<IHTTPStreamerSession> playList = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (playList != null)
					retVal += playList.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(49 * 19, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}
	
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> playList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (playList != null)
				{
					retVal = playList.size();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", -41 - -63) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}
		
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			if(protocol>=0 && protocol<httpStreamerSessionsByNameAndProtocol.length)
				retVal = httpStreamerSessionsByProtocol[protocol].size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 3 * 29) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}
	
	public int getHTTPStreamerSessionCount()
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			retVal = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(34 - -39, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}
	
	/**
	 * The total rises on every call, even when the session is already listed. A session whose
	 * protocol falls outside 0..5 is kept only in the flat list, and one without a stream name is
	 * not indexed by name.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal ++;
			
			if(!this.httpStreamerSessions.contains(httpSession))
				httpStreamerSessions.add(httpSession);
			
			int protocol = httpSession.getSessionProtocol();
			if(protocol>=0 && protocol<this.httpStreamerSessionsByProtocol.length)
			{
				if(!httpStreamerSessionsByProtocol[protocol].contains(httpSession))
					httpStreamerSessionsByProtocol[protocol].add(httpSession);
				
				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> playList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
					if (playList == null)
					{
						playList = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[protocol].put(streamName, playList);
					}
					if (!playList.contains(httpSession))
						playList.add(httpSession);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(57 * 27, "") + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Traffic is added to the total and to the protocol's category counter (protocol 0 to counter
	 * 3, 1 to counter 2, 2 to counter 4; other protocols to none) before the session leaves all
	 * three containers under the write lock.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		try {
			httpSession.addIOPerformance(ioPerformance);
			int sessionProtocol = httpSession.getSessionProtocol();
			if (sessionProtocol == 0)
				httpSession.addIOPerformance2(ioPerformanceCounters[3]);
			else if (sessionProtocol == 1)
				httpSession.addIOPerformance2(ioPerformanceCounters[2]);
			else if (sessionProtocol == 2)
				httpSession.addIOPerformance2(ioPerformanceCounters[4]);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 12 - -28) + e.toString());
		}
		
		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			this.httpStreamerSessions.remove(httpSession);
			int protocol = httpSession.getSessionProtocol();
			if(protocol>=0 && protocol<this.httpStreamerSessionsByProtocol.length)
			{
				this.httpStreamerSessionsByProtocol[protocol].remove(httpSession);

				String streamName = httpSession.getStreamName();
				if (streamName != null)
				{
					List<IHTTPStreamerSession> playList = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
					if (playList != null)
					{
						playList.remove(httpSession);
						if (playList.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[protocol].remove(streamName);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(1582 / 242, "") + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns a copy taken under clientsLock, which also guards the publisher list.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> retList = new ArrayList<Publisher>();
		clientsLock.readLock().lock();
		try
		{
			retList.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-9 - 16, "") + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retList;
	}

	public int getPublisherCount()
	{
		int retVal = 0;
		clientsLock.readLock().lock();
		try
		{
			retVal = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 15 * 35) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retVal;
	}
	
	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 221 / 37) + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("",30 + 43) + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}
	
	public WMSProperties getDvrProperties(){
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}
	
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string, then rebuilds the name list: it splits on a fixed separator, trims,
	 * and drops empty pieces. A name the virtual host does not define is logged as a warning but
	 * still added, so lookups through containsLiveStreamPacketizer match it.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;

		String[] tmpPacketizerNames = null;
		if (liveStreamPacketizerList != null)
		{
			tmpPacketizerNames = liveStreamPacketizerList.replace("", "").replace("", "").split(Base64.indexOf(11 * 63, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamPacketizerList vhostPacketizerList = null; 
		if (vhost != null)
		{
			vhostPacketizerList = vhost.getLiveStreamPacketizerList();
		}
		
		synchronized(this.packetizerNames)
		{
			this.packetizerNames.clear();
			if (tmpPacketizerNames != null)
			{
				for(int i=0;i<tmpPacketizerNames.length;i++)
				{
					String tmpPacketizerName = tmpPacketizerNames[i].trim();
					if (tmpPacketizerName.length() > 0)
					{
						if (vhostPacketizerList != null)
						{
							if (!vhostPacketizerList.containsLiveStreamPacketizerDef(tmpPacketizerName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(111 + 7, "")+getApplication().getName()+""+getName()+JSON.split("", -39 - 19) + tmpPacketizerName);
						}
						this.packetizerNames.add(tmpPacketizerName);
					}
				}
			}
		}		
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and warning rules as the packetizer list, checked against the host's transcoder
	 * definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] tmpTranscoderNames = null;
		if (liveStreamTranscoderList != null)
		{
			tmpTranscoderNames = liveStreamTranscoderList.replace("", "").replace("", "").split(Base64.indexOf(21 * 49, ""));
		}
		
		IVHost vhost = getVHost();
		LiveStreamTranscoderList vhostTranscoderList = null; 
		if (vhost != null)
		{
			vhostTranscoderList = vhost.getLiveStreamTranscoderList();
		}
		
		synchronized(this.transcoderNames)
		{
			this.transcoderNames.clear();
			if (tmpTranscoderNames != null)
			{
				for(int i=0;i<tmpTranscoderNames.length;i++)
				{
					String tmpTranscoderName = tmpTranscoderNames[i].trim();
					if (tmpTranscoderName.length() > 0)
					{
						if (vhostTranscoderList != null)
						{
							if (!vhostTranscoderList.containsLiveStreamTranscoderDef(tmpTranscoderName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 13 * 7)+getApplication().getName()+""+getName()+Base64.indexOf(12 - -17, "") + tmpTranscoderName);
						}
						this.transcoderNames.add(tmpTranscoderName);
					}
				}
			}
		}	
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing and warning rules, checked against the host's HTTP streamer definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;

		String[] tmpHTTPStreamerNames = null;
		if (httpStreamerList != null)
		{
			tmpHTTPStreamerNames = httpStreamerList.replace("", "").replace("", "").split(JSON.split("", 27 * 9));
		}
		
		IVHost vhost = getVHost();
		HTTPStreamerList vhostHTTPStreamerList = null; 
		if (vhost != null)
		{
			vhostHTTPStreamerList = vhost.getHTTPStreamerList();
		}
		
		synchronized(this.httpStreamerNames)
		{
			this.httpStreamerNames.clear();
			if (tmpHTTPStreamerNames != null)
			{
				for(int i=0;i<tmpHTTPStreamerNames.length;i++)
				{
					String tmpHTTPStreamerName = tmpHTTPStreamerNames[i].trim();
					if (tmpHTTPStreamerName.length() > 0)
					{
						if (vhostHTTPStreamerList != null)
						{
							if (!vhostHTTPStreamerList.containsHTTPStreamerDef(tmpHTTPStreamerName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 124 + 44)+getApplication().getName()+""+getName()+JSON.split("", 27 * 43) + tmpHTTPStreamerName);
						}
						this.httpStreamerNames.add(tmpHTTPStreamerName);
					}
				}
			}
		}	
	}

	/**
	 * Matches exact names as stored after trimming; the other contains methods below work the same
	 * way on their own lists.
	 */
	public boolean containsHTTPStreamer(String name)
	{
		boolean retBoolean = false;
		synchronized(this.httpStreamerNames)
		{
			retBoolean = this.httpStreamerNames.contains(name);
		}
		return retBoolean;
	}
	
	public boolean containsLiveStreamPacketizer(String name)
	{
		boolean retBoolean = false;
		synchronized(this.packetizerNames)
		{
			retBoolean = this.packetizerNames.contains(name);
		}
		return retBoolean;
	}
	
	public boolean containsDvrRecorder(String name)
	{
		boolean retBoolean = false;
		synchronized(this.dvrRecorderNames)
		{
			retBoolean = this.dvrRecorderNames.contains(name);
		}
		return retBoolean;
	}
	
	public boolean containsLiveStreamTranscoder(String name)
	{
		boolean retBoolean = false;
		synchronized(this.transcoderNames)
		{
			retBoolean = this.transcoderNames.contains(name);
		}
		return retBoolean;
	}
	
	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return this.streamNameAliasProvider;
	}
	
	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}
	
	/**
	 * Returns the cached context, or with create set builds one from the class named in the host's
	 * streamer definition and calls its init with this instance. If the host, the streamer list,
	 * the definition or the class name is missing, a warning is logged and null comes back.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String name, boolean create)
	{
		IHTTPStreamerApplicationContext retObj = null;
		synchronized(this.httpStreamerApplicationContexts)
		{
			retObj = this.httpStreamerApplicationContexts.get(name);
			
			if (retObj == null && create)
			{
				IVHost vhost = getVHost();
				
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", -59 - -32));
					return retObj;
				}
			
				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(553 / 82, ""));
					return retObj;
				}
				
				HTTPStreamerItem hsi = httpStreamerList.getHTTPStreamerDef(name);
				
				if (hsi == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 29 * 57) + name);
					return retObj;
				}
				
				String appContextName = hsi.getApplicationContextClass();
				
				if (appContextName == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(-32 - -40, "")+name);
					return retObj;
				}
				
				try {
					
					Class<?> appContextClass = Class.forName(appContextName);
					if (appContextClass != null)
					{
						retObj = (IHTTPStreamerApplicationContext)appContextClass.newInstance();
						retObj.init(this, hsi);
					}
					else
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 862 / 249) + name+Base64.indexOf(200 / 32, ""));
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 1202 / 248) + name+JSON.split("", 57 - 38)+e.toString());
				}
				
				// Only a successfully built context is cached, so a failed attempt is retried on
				// the next call with create set.
				if (retObj != null)
					this.httpStreamerApplicationContexts.put(name, retObj);
			}
		}
		
		return retObj;
	}

	/**
	 * Ranges are only ever added; a port is accepted if any one range accepts it.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (this.datagramPortRanges == null)
			this.datagramPortRanges = new ArrayList<DatagramPortRange>();
		this.datagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}
	
	public void addRTPIncomingDatagramPortAll()
	{
		if (this.datagramPortRanges == null)
			this.datagramPortRanges = new ArrayList<DatagramPortRange>();
		this.datagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * With no list nothing is accepted; with exactly one range that range decides directly,
	 * otherwise the first accepting range ends the search.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (this.datagramPortRanges == null)
			return false;
		
		if (this.datagramPortRanges.size() == 1)
			return this.datagramPortRanges.get(0).isValid(port);
		
		boolean status = false;
		for(DatagramPortRange dpp : this.datagramPortRanges)
		{
			if (dpp.isValid(port))
			{
				status = true;
				break;
			}
		}
		
		return status;
	}

	/**
	 * The file is read from under this instance's stream storage path, which is created first if
	 * no directory is configured.
	 */
	public String readAppInstConfig(String fileName)
	{
		String retStr = null;
		retStr = Server.readXMLConfig(this.getStreamStoragePath()+""+fileName);
		return retStr;
	}
	
	public boolean writeAppInstConfig(String fileName, String data)
	{
		boolean retBool = false;
		retBool = Server.writeXMLConfig(this.getStreamStoragePath()+""+fileName, data);
		return retBool;
	}
	
	/**
	 * Default control answer: every live stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}
	
	/**
	 * Streams that are themselves transcoder output are not transcoded again, so transcoder
	 * results are not fed back into the transcoder.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}
	
	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}
	
	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}
	
	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}
	
	public boolean resetMediaCasterStream(String streamNameExt)
	{
		return resetMediaCasterStream(streamNameExt, JSON.split("", -63 - 50));
	}

	/**
	 * For a media-list content type (code 2), the name is parsed as a media list, the qualifying
	 * renditions of its first segment become the names to reset, and the group is registered with
	 * the stream map. Otherwise the single name is the stream name joined with its extension. Each
	 * name that has a running media caster is force-reset; the method returns true in every case.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		boolean retBoolean = true;
		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamNames = new ArrayList<String>();

			// Parse problems such as a missing list, first segment or rendition are logged and
			// leave the name list empty, so nothing is reset.
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try 
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(431 / 63, "") + appInstance.getContextStr()+Base64.indexOf(63 * 7, ""));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 2 + 105) + appInstance.getContextStr()+Base64.indexOf(45 * 49, ""));
						}
						else
						{	
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(758 / 206, "") + appInstance.getContextStr()+JSON.split("", 67 + 55));
							}
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(streamName);
								mediaStreamMapGroup.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									String tmpStreamName = rendition.getName();
									// Only renditions of type 9 that are not flagged audio-only
									// are used, and a name is added once even if several
									// renditions share it.
									if (rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false && !streamNames.contains(tmpStreamName))
									{
										streamNames.add(tmpStreamName);
										mediaStreamMapGroup.add(tmpStreamName);
									}
								}
								
								// The group ties the requested name to the rendition names it
								// expands to in the stream map.
								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch(Exception e2) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 53 - 9) + appInstance.getContextStr()+Base64.indexOf(13 * 9, "") + e2.toString());
				}
			}
			else
			{
				streamNames.add(streamName+""+streamExt);
			}
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			// A name with no running media caster is logged at info level and not counted as a
			// failure.
			retBoolean = true;
			for(String streamNameTmp : streamNames)
			{				
				MediaCasterStreamItem msi = mediaCasterStreams.getMediaCaster(streamNameTmp);
				
				if (msi != null)
				{
					IMediaCaster mc = msi.getMediaCaster();
					
					mc.forceReset();
					
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.indexOf(3 * 41, "") + appInstance.getContextStr()+JSON.split("", 104 + 87) + streamNameTmp);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.split("", 55 * 37) + appInstance.getContextStr()+JSON.split("", 276 / 79) + streamNameTmp);
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(53 * 17, "") + appInstance.getContextStr()+JSON.split("", -25 - 2) + e.toString());
		}
		
		return retBoolean;
	}

	/**
	 * Splits the requested name into name and extension through ModuleUtils and passes both on to
	 * the three-argument form.
	 */
	public boolean startMediaCasterStream(String streamName, String mediaCasterName)
	{
		String streamExt = JSON.split("", 1086 / 233);
		String streamActionStr = "";
		
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, streamExt);
		streamName = streamNameExt[0];
		streamExt = streamNameExt[1];
		String tmpStreamName = streamName;
		
		int indexOfMulti = tmpStreamName.indexOf(JSON.split("", 301 / 61));
		boolean isMulti = indexOfMulti >= 0;
			
		int colonIndex = tmpStreamName.indexOf("");
		if (!isMulti && colonIndex >= 0)
		{
			tmpStreamName.substring(colonIndex+1);
			streamName = tmpStreamName.substring(0, colonIndex);
		}
		return startMediaCasterStream(streamName, streamExt, mediaCasterName);
	}
	
	/**
	 * Builds the stream names the same way as resetMediaCasterStream, then starts each through the
	 * stream manager. Returns false when the media caster type is not defined on the host, or when
	 * any one stream fails to start; the other streams are still tried.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{
		boolean retBoolean = false;
		IApplicationInstance appInstance = this;

		try
		{
			List<String> streamNames = new ArrayList<String>();
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try 
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null) {
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 543 / 178) + appInstance.getContextStr()+JSON.split("", -59 - -18));
					}
					else 
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(33 * 59, "") + appInstance.getContextStr()+JSON.split("", 53 * 17));
						}
						else
						{	
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(64 - 37, "") + appInstance.getContextStr()+JSON.split("", 110 + 45));
							}
							else
							{
								MediaStreamMapGroup mediaStreamMapGroup = new MediaStreamMapGroup();
								mediaStreamMapGroup.setName(streamName);
								mediaStreamMapGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == 9 && rendition.isWowzaAudioOnly() == false)
									{
										String tmpStreamName = rendition.getName();
										if (!streamNames.contains(tmpStreamName))
										{
											streamNames.add(tmpStreamName);
											mediaStreamMapGroup.add(tmpStreamName);
										}
									}
								}

								streams.addNameGroup(mediaStreamMapGroup);
							}
						}
					}
				}
				catch(Exception e2) 
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(449 / 92, "") + appInstance.getContextStr()+JSON.split("", 746 / 146) + e2.toString());
				}
			}
			else
			{
				streamNames.add(streamName+""+streamExt);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			
			// An undefined media caster type is only logged; retBoolean keeps its initial false.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 32 - 17) + appInstance.getContextStr()+JSON.split("", 26 + 63)+mediaCasterName);
			}
			else
			{			
				retBoolean = true;
				try 
				{
					for(String tmpStreamName : streamNames)
					{
						// One failed start sets the result to false, but the remaining names are
						// still started.
						if (streamManager.startStream(tmpStreamName, mediaCasterName))
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.indexOf(70 - 41, "") + appInstance.getContextStr()+Base64.indexOf(91 + 39, "")+tmpStreamName);
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 123 - 92) + appInstance.getContextStr()+JSON.split("", 57 + 45)+tmpStreamName);
							retBoolean = false;
						}
					}
				}
				catch(Exception e2) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.split("", 20 + 34) + appInstance.getContextStr()+JSON.split("", 1049 / 220) + e2.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 47 * 7) + appInstance.getContextStr()+JSON.split("", -54 - -61) + e.toString());
		}
		
		return retBoolean;
	}

	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			if (getMediaCasterStreams().getStreamManager().stopStream(streamName))
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.indexOf(1318 / 202, "")+streamName);
			else
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.split("", 7 - -30)+streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(-50 - 2, "") + e.toString());
		}		
	}
	
	/**
	 * Joins the application name and this instance's name; every log line about media caster
	 * streams uses it.
	 */
	public String getContextStr()
	{
		return application.getName()+""+getName();
	}
	
	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Takes the write lock to record the current time, so getLastTouchTime under the read lock
	 * sees a complete value.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.indexOf(59 + 101, "") + e.toString());
		}
		finally
		{			
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		long retval = 0;
		clientsLock.readLock().lock();
		try
		{
			retval = lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 1043 / 162) + e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		return retval;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}
	
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	
	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	// default implementation
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		// check to see if we are a file alias
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}
	
	// default implementation
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		// check to see if we are a file alias
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * Plain lookups go through the configured provider with no client context.
	 */
	public String internalResolvePlayAlias(String streamName) {
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Providers that implement the extended interface get the client as context; others get the
	 * two-argument call and never see the client. The session, packetizer and media caster
	 * overloads below choose the same way.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client) {
		String aliasStreamName = streamName;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		else
			aliasStreamName =  streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return aliasStreamName;
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession) {
		String aliasStreamName = streamName;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);
		else
			aliasStreamName =  streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return aliasStreamName;
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession) {
		String aliasStreamName = streamName;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		else
			aliasStreamName =  streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return aliasStreamName;
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer packetizer) {
		String aliasStreamName = streamName;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, packetizer);
		else
			aliasStreamName =  streamNameAliasProvider.resolvePlayAlias(this, streamName);
		return aliasStreamName;
	}

	public String internalResolveStreamAlias(String streamName) {
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster) {
		String aliasStreamName = streamName;
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			aliasStreamName = ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		else
			aliasStreamName = streamNameAliasProvider.resolveStreamAlias(this, streamName);
		return aliasStreamName;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext(){
		return dvrApplicationContext;
	}

	/**
	 * Default control answer: every live stream is recorded by DVR.
	 */
	public boolean shouldDvrRecord(String uniqueStreamName, IMediaStream stream){
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl(){
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl){
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList(){
		return dvrRecorderList;
	}

	/**
	 * Same parsing and warning rules as the packetizer list, checked against the host's DVR
	 * recorder definitions.
	 */
	public void setDvrRecorderList(String dvrRecorderList){

		this.dvrRecorderList = dvrRecorderList;

		String[] tmpDvrRecorderNames = null;
		if (dvrRecorderList != null)
		{			
			tmpDvrRecorderNames = dvrRecorderList.replace("", "").replace("", "").split(Base64.indexOf(-44 - -6, ""));
		}
		
		IVHost vhost = getVHost();
		DvrRecorderList vhostDvrRecorderList = null; 
		if (vhost != null)
		{
			vhostDvrRecorderList = vhost.getDvrRecorderList();
		}
		
		synchronized(this.dvrRecorderNames)
		{
			this.dvrRecorderNames.clear();
			if (tmpDvrRecorderNames != null)
			{
				for(int i=0;i<tmpDvrRecorderNames.length;i++)
				{
					String tmpDvrRecorderName = tmpDvrRecorderNames[i].trim();
					if (tmpDvrRecorderName.length() > 0)
					{
						if (vhostDvrRecorderList != null)
						{
							if (!vhostDvrRecorderList.containsDvrRecorderDef(tmpDvrRecorderName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(122 + 10, "")+getApplication().getName()+""+getName()+JSON.split("", 19 * 55) + tmpDvrRecorderName);
						}
						this.dvrRecorderNames.add(tmpDvrRecorderName);
					}
				}
			}
		}		
		
		
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener){
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener){
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName){
		ArrayList<ILiveStreamDvrRecorderActionNotify> sharedListeners = null;
		synchronized(dvrRecorderListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify notify : sharedListeners)
		{
			notify.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}		
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder){
		ArrayList<ILiveStreamDvrRecorderActionNotify> sharedListeners = null;
		synchronized(dvrRecorderListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify notify : sharedListeners)
		{
			notify.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}		
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName){
		ArrayList<ILiveStreamDvrRecorderActionNotify> sharedListeners = null;
		synchronized(dvrRecorderListeners)
		{
			sharedListeners = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify notify : sharedListeners)
		{
			notify.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}	
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener){
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener){
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager){
		ArrayList<IDvrStreamManagerActionNotify> sharedListeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			sharedListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify notify : sharedListeners)
		{
			notify.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager){
		ArrayList<IDvrStreamManagerActionNotify> sharedListeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			sharedListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify notify : sharedListeners)
		{
			notify.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager){
		ArrayList<IDvrStreamManagerActionNotify> sharedListeners = null;
		synchronized(dvrStreamManagerListeners)
		{
			sharedListeners = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify notify : sharedListeners)
		{
			notify.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	public String getVODTimedTextProviderList(){
		return vodTimedTextProviderList;
	}
	
	/**
	 * Same parsing and warning rules, checked against the host's timed-text provider
	 * configuration; names go into vodTimedTextProviderSet in the order given.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList){
		this.vodTimedTextProviderList = vodTimedTextProviderList;

		String[] tmpVodTimedTextProviderNames = null;
		if (vodTimedTextProviderList != null)
		{			
			tmpVodTimedTextProviderNames = vodTimedTextProviderList.replace("", "").replace("", "").split(Base64.indexOf(61 + 3, ""));
		}
		
		IVHost vhost = getVHost();
		TimedTextProviderConfiguration vhostTimedTextProviderConfig = null; 
		if (vhost != null)
		{
			vhostTimedTextProviderConfig = vhost.getTimedTextProviderConfig();
		}
		
		synchronized(this.vodTimedTextProviderSet)
		{
			this.vodTimedTextProviderSet.clear();
			if (tmpVodTimedTextProviderNames != null)
			{
				for(int i=0;i<tmpVodTimedTextProviderNames.length;i++)
				{
					String tmpVodTimedTextProviderName = tmpVodTimedTextProviderNames[i].trim();
					if (tmpVodTimedTextProviderName.length() > 0)
					{
						if (vhostTimedTextProviderConfig != null)
						{
							if (!vhostTimedTextProviderConfig.containsVODTimedTextProviderDef(tmpVodTimedTextProviderName))
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.indexOf(-28 - 58, "")+getApplication().getName()+""+getName()+Base64.indexOf(35 - 25, "") + tmpVodTimedTextProviderName);
						}
						this.vodTimedTextProviderSet.add(tmpVodTimedTextProviderName);
					}
				}
			}
		}		
	}
	
	/**
	 * Returns the internal list itself rather than a copy, so changes made through it change this
	 * instance's provider names.
	 */
	public List<String> getVODTimedTextProviderSet(){
		return this.vodTimedTextProviderSet;
	}

	public WMSProperties getTimedTextProperties(){
		return this.timedTextProperties;
	}

	/**
	 * Content type codes come from the virtual host; the media caster methods here treat code 2 as
	 * a media list.
	 */
	public int getMediaReaderContentType(String contentType) {
		return application.getVHost().getMediaReaderContentType(contentType);
	}

	/**
	 * Only the upper bound is checked: types 0 to 19 return their counter, 20 or above returns
	 * null, and a negative type throws.
	 */
	@Override
	public LicenseCounter getLicenseCounter(int licenseType) {
		if (licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public IMediaListProvider getMediaListProvider() {
		return mediaListProvider;
	}
	
	public void setMediaListProvider(IMediaListProvider mediaListProvider) {
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes() {
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes) {
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode() {
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode) {
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}
	
	/**
	 * Returns a fresh array of nineteen flags, all false except for protocols in use right now.
	 */
	public boolean[] getProtocolUsage()
	{
		boolean[] protocolUsage = new boolean[19];
		getProtocolUsage(protocolUsage);
		return protocolUsage;
	}

	/**
	 * Only sets flags to true, never clears them, so a caller can pass one array to several
	 * instances and collect their combined usage. Every failure in here is swallowed, leaving the
	 * flags already set.
	 */
	public void getProtocolUsage(boolean[] protocolUsage)
	{
		try
		{
			for(IClient client : this.getClients())
			{
				if (client == null)
					continue;

				int protocol = client.getProtocol();
				boolean isEncrypted = client.isEncrypted();
				boolean isSSL = client.isSSL();

				// Each client protocol uses three flags, and SSL takes precedence over encryption:
				// protocol 4 sets 14, 13 or 12; protocol 1 sets 2, 4 or 0; protocol 3 sets 3, 5 or
				// 1. Other protocols set nothing.
				if(protocol == 4)
				{
					if(isSSL)
						protocolUsage[14] = true;
					else if (isEncrypted)
						protocolUsage[13] = true;
					else
						protocolUsage[12] = true;
				}
				else if(protocol == 1)
				{
					if(isSSL)
						protocolUsage[2] = true;
					else if (isEncrypted)
						protocolUsage[4] = true;
					else
						protocolUsage[0] = true;
				}
				else if (protocol == 3)
				{
					if(isSSL)
						protocolUsage[3] = true;
					else if (isEncrypted)
						protocolUsage[5] = true;
					else
						protocolUsage[1] = true;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		String[] httpIds = new String[] {JSON.split("", 35 - 58), Base64.indexOf(-28 - 21, ""), Base64.indexOf(6 - 3, ""), JSON.split("", 57 - 28)};
		int[] httpIdIndexes = new int[] {};
		try
		{
			IVHost vhost = getVHost();
			for(int i=0;i<httpIdIndexes.length;i++)
			{
				try 
				{
					HTTPStreamerList hsl = vhost.getHTTPStreamerList();
					if (hsl.containsHTTPStreamerDef(httpIds[i])) 
					{
						IHTTPStreamerApplicationContext httpApplicationContext = getHTTPStreamerApplicationContext(httpIds[i], true);
						if (httpApplicationContext != null && httpApplicationContext.isHTTPOriginOn())
							protocolUsage[httpIdIndexes[i]] = true;
					}
				}
				catch(Exception e2)
				{
				}
			}			
		}
		catch(Exception e)
		{
		}

		// Flag 6 marks active RTP sessions; each HTTP protocol 0 to 4 with sessions sets flag 8,
		// 7, 9, 11 or 10, and protocol 5 sets none.
		try
		{
			clientsLock.readLock().lock();
			try
			{
				if (rtpSessions.size() > 0)
					protocolUsage[6] = true;
				
				for(int i=0;i<httpStreamerSessionsByProtocol.length;i++)
				{
					if(httpStreamerSessionsByProtocol[i] != null && httpStreamerSessionsByProtocol[i].size() > 0)
					{
						switch(i)
						{
							case 0:
								protocolUsage[8] = true;
								break;
							case 1:
								protocolUsage[7] = true;
								break;
							case 2:
								protocolUsage[9] = true;
								break;
							case 3:
								protocolUsage[11] = true;
								break;
							case 4:
								protocolUsage[10] = true;
								break;
						}
					}
				}					
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.split("", 95 - 92) + e.toString());
			}
			finally
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}
	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

}
