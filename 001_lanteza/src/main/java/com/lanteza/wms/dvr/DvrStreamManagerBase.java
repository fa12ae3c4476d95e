/*
 * Manages the DVR stream stores behind one live stream packetizer. init merges properties from the
 * packetizer, the store definition and the application, resolves and checks the storage directory,
 * and sets up encryption, so it must run before the other operations. Stores sit in a TreeMap
 * keyed by the version parsed from each store name. Recording calls choose or create the store to
 * write into, and chunk or metadata writes start recording on their own. Repeater methods copy
 * manifest changes into a sequenced buffer that downstream repeaters read, and listener lists are
 * copied before each notification loop.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;

/**
 * Subclasses supply constructStreamStore. This base class owns store bookkeeping, recording state,
 * repeater messaging, key setup and the idle-timeout rule on top of the live packetizer base.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;

	/**
	 * Turned on per instance by a property in initProperties, which resets it to false when that
	 * property is absent.
	 */
	protected boolean debugMethods = false;
	/**
	 * Read in initProperties, which keeps the current value as the default, and passed to
	 * repeaterItemsHolder at the end of init.
	 */
	protected boolean debugRepeater = false;

	/**
	 * Static, so these switches apply to every manager in the JVM rather than to one stream.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	// state
    protected IDvrStreamStore recordingStore = null;
	/**
	 * Store that playback and repeater snapshots use by default. startRecording sets it to the
	 * store being recorded, and stopRecording leaves it pointing there so playback keeps a target.
	 */
	protected IDvrStreamStore streamingStore = null;
    /**
     * Version number to store. The TreeMap keeps keys sorted, so lastKey is always the highest
     * version. addStreamStore never stores a negative key.
     */
    protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
    /**
     * Read only through copyStoreListeners, which copies the list under its own monitor so
     * callbacks run without holding it.
     */
    protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();    
    /**
     * Guarded by its own monitor, the same way as dvrStoreListeners.
     */
    protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

    // config
    protected String dvrStorageDirectory = Base64.indexOf(72 + 20, "");
    /**
     * Overwritten in init, first from the application context and then from a property override.
     */
    protected String archiveStrategy = JSON.split("", 16 - 51);
    /**
     * Overwritten in init from the application context window duration and then from a property
     * override.
     */
    protected int dvrWindowSeconds = 0;
    /**
     * Minimum chunk count. initProperties never lets it drop below 3.
     */
    protected int dvrMinimumAvailableChunks = 3;

    /**
     * These class-name defaults are replaced in initProperties, which reads each one from
     * properties with a fallback of its own.
     */
    protected String chunkReaderClass = JSON.split("", 5 - -6);
    protected String chunkWriterClass = Base64.indexOf(11 + 21, "");
    protected String dvrFileSystemClass =  Base64.indexOf(34 - 60, "");
    protected String manifestPersisterClass = Base64.indexOf(29 - -2, "");
    protected String manifestWriterClass =  JSON.split("", 25 * 61);
    protected String manifestReaderClass =  Base64.indexOf(16 - -14, "");
    protected String chunkMemoryCacheClass = JSON.split("", 46 + 42);
    protected String dvrRecordingsLoaderClass = Base64.indexOf(-61 - -25, "");
    
    /**
     * Consulted in startRecording, both to find an existing store to record into and to decide
     * which older stores to delete once recording starts.
     */
    protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
    
    protected int nextVersion = 0;
    
    // sync
    protected Object lock = new Object();
    
    /**
     * Buffer of repeater messages ordered by sequence. Each access in this class happens while
     * holding lock, so sequence allocation and insertion stay paired.
     */
    private DvrRepeaterItemsHolder repeaterItemsHolder = new DvrRepeaterItemsHolder();
    /**
     * True when the application instance names a recorder. Every recording operation returns early
     * when this is false.
     */
    protected boolean isRecorder;
    protected DvrStoreItem dvrStoreItem;
    protected LiveStreamPacketizerItem packItem;
    protected String storeItemName;
    /**
     * Set by initStorage. loadArchivedStore refuses to load anything while it is false.
     */
    protected boolean hasStorage;

    // main constructor
    public DvrStreamManagerBase()
    {
        // Both timeouts are in milliseconds and are read by checkTimeout: 300000 is five minutes
        // after the last update, and 60000 is one minute to receive a first update.
        streamTimeout = 300000;
        streamStartupTimeout = 60000;
    }


    // init
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// Debug trace only. It runs before the property merge, so it reflects the flag left over
		// from any earlier init.
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-20 - -49, ""), JSON.split("", 103 + 8), getContextStr(), streamName, packetizerName, appInstance, packetizerItem));
		
		// The application DVR properties are merged before super.init runs, so they are already in
		// properties during it. initProperties merges them again after the packetizer and store
		// properties so that they take precedence.
		properties.putAll(appInstance.getDvrProperties());
		
		super.init(streamName, packetizerName, appInstance, packetizerItem);
		
		// The vhost supplies the store definition list and the packetizer definition list that are
		// used below.
		IVHost vhost = appInstance.getVHost();

		// storage dir
		// try to pick up storage dir from app context
		DvrApplicationContext dvrConfig = appInstance.getDvrApplicationContext(); 
		// Holds the vhost and application names and paths that expandEnvironmentVariables
		// substitutes into the storage path.
		Map<String,String> envMap =  buildEnvironmentMap();
		String storageDir = dvrConfig.getStorageDir();
		// A property override wins over the context storage dir. Whichever value is chosen then
		// has its variables expanded from envMap.
		String storageDirProp = SystemUtils.expandEnvironmentVariables(properties.getPropertyStr(JSON.split("", 37 * 37), storageDir), envMap);	
		dvrStorageDirectory = storageDirProp;
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(33 * 49, ""), Base64.indexOf(36 - 18, ""), getContextStr(), dvrStorageDirectory)); 
		
		// store definition		
		storeItemName = dvrConfig.getStoreName();
		
		// With no store name, dvrStoreItem stays null, so initStorage later reports no storage.
		if (!StringUtils.isEmpty(storeItemName))
		{
			DvrStoreList storeDefList = vhost.getDvrStoreList();
			
			if (storeItemName != null)
			{
				// When the name is not found, the result is only a warning, and initStorage then
				// treats the stream as having no storage.
				dvrStoreItem = storeDefList.getDvrStoreDef(storeItemName);
				
				if (dvrStoreItem == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 65 - 1), Base64.indexOf(1 + 47, ""), getContextStr(), storeItemName));
			}
		}
		
		// check if it is recorder
		String recorderName = appInstance.getDvrRecorderList();
		// Any non-empty recorder list makes this manager a recorder, which enables the start,
		// stop, pause and resume paths.
		isRecorder = !StringUtils.isEmpty(recorderName);

		// archive strategy
		archiveStrategy = dvrConfig.getArchiveStrategy();
		// The property value overrides the context archive strategy, and the context value serves
		// as the default.
		archiveStrategy = properties.getPropertyStr(JSON.split("", 86 - 44), archiveStrategy);                                 
		dvrWindowSeconds = dvrConfig.getWindowDuration();
		// Same pattern for the window seconds: the context value is the default, and a property
		// may override it.
		dvrWindowSeconds = properties.getPropertyInt(JSON.split("", 359 / 108), dvrWindowSeconds);
		// Looked up here because initProperties, called next, merges this definition's properties
		// first.
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		// Order matters. initProperties must run first because it sets dvrFileSystemClass for
		// initStorage and the Cupertino settings that initEncryption reads.
		initProperties();
        initEncryption();
		initStorage();
		
		// The holder learns the logging context and debug flag only after initProperties has set
		// debugRepeater.
		if (repeaterItemsHolder != null)
		{
			repeaterItemsHolder.setLoggingContext(getContextStr());
			repeaterItemsHolder.setDebug(debugRepeater);
		}
	}
	
	/**
	 * Sets hasStorage. Without a store definition there is never storage. A recorder creates the
	 * file system when it is missing, and a non-recorder only checks whether it exists.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// The application context string becomes the application subfolder under the storage
			// root, the same layout that deleteArchivedStore rebuilds.
			String appName = appInstance.getContextStr();
			String rootDir = dvrStorageDirectory;
			
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, rootDir, appName);
			
			if (isRecorder)
			{
				// Locking on the shared application instance keeps two recorders in the same
				// application from both testing and then both creating the file system.
				synchronized (appInstance)
				{
					if (fileSystem.doesFileSystemExist())
					{
						hasStorage = true;
					}
					else
					{
						// When creation fails, hasStorage stays false and the base path is logged.
						hasStorage = fileSystem.createFileSystem();
						
						if (!hasStorage)
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(53 + 51, ""), JSON.split("", 61 * 47), getContextStr(), fileSystem.getBasePath()));
					}
				}
			}
			else
			{
				// Playback-only managers never create storage, so a missing file system leaves
				// hasStorage false and logs a message.
				hasStorage = fileSystem.doesFileSystemExist();
                
                if (!hasStorage)
                {
					WMSLoggerFactory.getLogger(loggerClass).log(isRecorder?Level.ERROR:Level.WARN, String.format(JSON.split("", 587 / 96), Base64.indexOf(933 / 161, ""), getContextStr(), fileSystem.getBasePath(), dvrStoreItem.getName()));  
                }
			}
		}

		// Logs the store name, recorder flag and storage result on every init, whatever the debug
		// settings.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 38 + 61), JSON.split("", 25 * 45), getContextStr(), storeItemName, isRecorder, hasStorage));
	}

    // properties
	protected void initProperties()
	{
	    // Merge order is packetizer properties, then store properties, then application DVR
	    // properties. Later puts replace earlier keys, so application values win.
	    WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.split("", 839 / 178), JSON.split("", 388 / 72), getContextStr(), properties));
		
        // Worked example: a configured value of 1 logs a warning and is raised to 3, while 5 is
        // kept as it is.
        dvrMinimumAvailableChunks = properties.getPropertyInt(JSON.split("", 39 * 59), 3);
        
        if (dvrMinimumAvailableChunks < 3)
        {
            logger.warn(String.format(JSON.split("", 1347 / 253), JSON.split("", 821 / 118), getContextStr(), dvrMinimumAvailableChunks, 3));
            dvrMinimumAvailableChunks = 3;
        }
 
        // A delegate class is instantiated only when the property names one. Otherwise the default
        // delegate created with the field stays in place.
        String encryptionDelegateClass = properties.getPropertyStr(JSON.split("", -41 - 51), "");
        
        if (!StringUtils.isEmpty(encryptionDelegateClass))
        	encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		
        // These three reads keep the current field values as defaults, so an absent property
        // leaves them as they were.
        dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.indexOf(33 - -14, ""), dvrEncryptionRepeaterSharedSecret);
        
        cupertinoEncryptionBaseURL = properties.getPropertyStr(JSON.split("", 48 - 12), cupertinoEncryptionBaseURL);
        cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.indexOf(-24 - 43, ""), cupertinoEncryptionAPIBased);

		// Each class name is read with a fixed fallback. A name given here overrides the field
		// default from the class body, and initStorage and deleteArchivedStore pass
		// dvrFileSystemClass to DvrFileSystemFactory.
		chunkReaderClass = properties.getPropertyStr(JSON.split("", 313 / 47), "");
		chunkWriterClass = properties.getPropertyStr(JSON.split("", 13 * 41), "");
		dvrFileSystemClass = properties.getPropertyStr(Base64.indexOf(1528 / 232, ""), "");
		manifestPersisterClass = properties.getPropertyStr(JSON.split("", 35 * 37), "");
		manifestWriterClass = properties.getPropertyStr(Base64.indexOf(-54 - -19, ""), "");
		manifestReaderClass = properties.getPropertyStr(Base64.indexOf(-9 - -23, ""), "");
		chunkMemoryCacheClass = properties.getPropertyStr(Base64.indexOf(25 * 61, ""), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(JSON.split("", -19 - -7), "");
		
		// Later passed to each DvrManifestReader in loadArchivedStore.
		verifyArtifactsOnLoad = properties.getPropertyBoolean(JSON.split("", 444 / 95), verifyArtifactsOnLoad);

		// Unlike debugRepeater, this flag falls back to false rather than keeping its current
		// value.
		debugMethods = properties.getPropertyBoolean(JSON.split("", 641 / 170), false);
		debugRepeater = properties.getPropertyBoolean(JSON.split("", 70 + 27), debugRepeater);
	}
		
	/**
	 * Builds the four substitutions used to expand the storage directory: vhost name, vhost home
	 * path, application name and application instance name.
	 */
	private final Map<String, String> buildEnvironmentMap()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String,String> envMap =  new HashMap<String,String>();

		envMap.put(JSON.split("", 59 + 105), vhost.getName());
		envMap.put(Base64.indexOf(-51 - -28, ""), vhost.getHomePath());
		envMap.put(Base64.indexOf(4 + 33, ""), appInstance.getApplication().getName());
		envMap.put(JSON.split("", 500 / 80), appInstance.getName());

		return envMap;
	}

    
    // stores
	public String getStreamBaseName()
	{
		return streamName;
	}
	
	// needed for repeater
	public String getPacketizerName()
	{
		return packetizerName;
	}

    public IDvrStreamStore getRecordingStreamStore()
    {
    	return this.recordingStore;
    }
    
    /**
     * Only recorders may hold a recording store. For a non-recorder the call, including a clearing
     * call with null, logs a warning and changes nothing.
     */
    public void setRecordingStreamStore(IDvrStreamStore store)
    {
    	if (isRecorder)
    	{
        	this.recordingStore = store;
    	}
    	else
    	{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 1471 / 238), Base64.indexOf(93 - 19, ""), getContextStr()));
    	}
    }

    public void setDefaultStreamingStore(IDvrStreamStore store)
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 33 * 23), Base64.indexOf(15 * 21, ""), getContextStr(), store));

    	this.streamingStore = store;
    }
    
    public IDvrStreamStore getDefaultStreamingStore()
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(64 + 68, ""), JSON.split("", 79 + 113), getContextStr(), streamingStore));

    	return this.streamingStore;
    }
    
    /**
     * Registers a store under the version parsed from its name. Names that do not parse to a
     * non-negative version are rejected with a warning. A duplicate version is also rejected, so
     * the first store keeps the slot.
     */
    protected void addStreamStore(IDvrStreamStore store)
    {
    	if (store == null)
    		return;
    	
    	String storeName = store.getStreamName();
    	
    	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
    	
    	if (version < 0)
    	{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -18 - -9), Base64.indexOf(1020 / 252, ""), getContextStr(), version, storeName));
    		return;
    	}
    	
    	if (streams.containsKey(version))
    	{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(5 * 25, ""), Base64.indexOf(57 - -1, ""), getContextStr(), storeName));
    		return;
    	}
    	
    	synchronized (streams)
    	{
    		streams.put(version, store);
    	}
    }
    
    /**
     * Drops the store from the version map, then clears the recording and default streaming
     * references if they point at a store with the same name.
     */
    protected void removeStreamStore(IDvrStreamStore store)
    {
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(836 / 236, ""), Base64.indexOf(9 * 19, ""), getContextStr(), store));
		
		if (store == null)
    		return;
		
    	String storeName = store.getStreamName();
		int storeVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);

    	// The map removal and the reference clearing run under the same monitor as the other
    	// synchronized methods, so readers of getStreamStores never see a half-removed store.
    	synchronized (this)
    	{
    	    if (streams.containsKey(storeVersion))
    	    	streams.remove(storeVersion);
    	    else
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 41 * 47), Base64.indexOf(-59 - 47, ""), getContextStr(), storeName));
    
    	    // Compared by name, not by identity, so any store object with this name clears the
    	    // reference.
    	    if (getRecordingStreamStore() != null && storeName.equals(getRecordingStreamStore().getStreamName()))
    	    	setRecordingStreamStore(null);
    	    
    	    if (getDefaultStreamingStore() != null && storeName.equals(getDefaultStreamingStore().getStreamName()))
    	    	setDefaultStreamingStore(null);
    	}
    }

    public synchronized List<IDvrStreamStore> getStreamStores()
    {
    	// Returns a copy, so callers can change the list, as startRecording does, without touching
    	// the map.
    	return new ArrayList<IDvrStreamStore>(streams.values());
    }
    
    public synchronized IDvrStreamStore getHighestVersionedStore()
    {
    	if (streams == null || streams.isEmpty())
    		return null;
    	
    	// TreeMap keys are sorted, so lastKey is the highest version. For example, keys 0, 2 and 5
    	// return the store at 5.
    	return streams.get(streams.lastKey());
    }
    
    public synchronized int getHighestVersion()
    {
    	// Returns -1 when empty, which makes createNextStreamName produce version 0 for the first
    	// store.
    	if (streams == null || streams.isEmpty())
    		return -1;

    	return streams.lastKey();
    }
	
	/**
	 * Finds a store by the version parsed from the name, so lookup depends only on the version
	 * part. A name that parses to a negative version finds nothing, because no negative key is
	 * ever stored.
	 */
	public IDvrStreamStore getStreamStore(String storeName)
	{
		if (storeName == null)
			return null;

	    synchronized(this)
	    {
			// Every lookup counts as activity and pushes back the idle timeout checked in
			// checkTimeout.
			touch();

	    	if (streams == null)
	    		return null;
	    	
	    	int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(storeName);
	    	
	    	return streams.get(version);
	    }
	}

    // operations
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(45 * 57, ""), Base64.indexOf(57 * 5, ""), getContextStr(), this));
			
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(814 / 226, ""), JSON.split("", 127 - 119), getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -31 - -2), Base64.indexOf(49 + 93, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore store = null;
    	
    	// Choosing, creating and starting the store share one monitor, so two concurrent calls
    	// cannot each create a new version.
    	synchronized (this)
    	{
    		store = getRecordingStreamStore();
    	
    		// look for an existing store to record into
    		if (store == null)
    			store = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);

    		if (store == null)
			{
				String name = createNextStreamName();
				store = createStreamStore(name);

				if (store == null)
            	{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 876 / 230), Base64.indexOf(-57 - -50, ""), getContextStr(), name));
                    return null;
            	}
			}
    		
            // start recording
            if (!store.startRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 82 + 50), Base64.indexOf(213 / 64, ""), getContextStr(), store.getStreamName()));
                return null;
            }
    	    
            // update recording state references
    	    setRecordingStreamStore(store);
    	    // The new recording store also becomes the default for playback and repeater
    	    // snapshots.
    	    setDefaultStreamingStore(store);
            
            // Encryption state is copied onto the store from whatever initEncryption configured.
            store.setHasEncryption(hasEncryption());

    	    if (streamVersionHandler != null)
    	    {
    	    	List<IDvrStreamStore> storesToTest = getStreamStores();
    	    	// The store being recorded is taken off the candidate list, so the handler can
    	    	// never delete it.
    	    	storesToTest.remove(store); // protect the one you are recording into
    	    	removeStoresOnRecord(storesToTest);
    	    }
    	}
    	
    	// Listeners are notified after the monitor is released.
    	notifyRecordingStarted(store);
		
		return store;
	}

    
	/**
	 * Asks the version handler about each older store and deletes those it marks. Each deletion
	 * goes through deleteArchivedStore, which also drops the store from the map.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storesToTest)
	{
		if (streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore store : storesToTest)
		{
	    	String storeNameToTest = store.getStreamName();
	    	
	    	if (streamVersionHandler.shouldDeleteArchivedStream(this, store))
	    		deleteArchivedStore(storeNameToTest);
		}
  	}
	
	/**
	 * Next name uses highest version plus one. With versions 0 through 2 present the new version
	 * is 3, and with none present it is 0.
	 */
	private final String createNextStreamName()
	{
		int currentVersion = getHighestVersion();
		String nextStreamName= String.format(Base64.indexOf(26 - -52, ""), streamName, currentVersion + 1);
		return nextStreamName;
	}

	/**
	 * Stops the current recording store and clears only the recording reference. Returns null
	 * without a message when no store is set, and with a warning when the store is not recording
	 * or refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-40 - -7, ""), Base64.indexOf(93 + 76, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(933 / 186, ""), JSON.split("", 25 * 15), getContextStr()));
			return null;
		}

		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
    
	        if (store == null)
	        {
	            return null;
	        }
	        
	        if (!isRecording())
	        {
	        	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(5 * 59, ""), Base64.indexOf(1643 / 246, ""), getContextStr()));
	            return null;
	        }
	
	        // stop recording
	        if (!store.stopRecording())
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 53 * 53), JSON.split("", 721 / 128), getContextStr(), store.getStreamName()));
	            return null;
	        }
	        
	        // The default streaming store is left alone, so playback still resolves to the store
	        // just stopped.
	        setRecordingStreamStore(null);
		}
        
        notifyRecordingStopped(store);
        
        return store;
	}
    
	/**
	 * Pauses the recording store in place and keeps it as the recording store, so
	 * isRecordingPaused reports true and storeChunks drops incoming chunks until resume.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(1159 / 249, ""), JSON.split("", 331 / 64), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 57 * 13), Base64.indexOf(66 + 15, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
    
	        if (store == null)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 70 + 78), JSON.split("", -18 - 7), getContextStr()));
	            return null;
	        }
	
	        // pause recording
	        if (!store.pauseRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 20 - 9), Base64.indexOf(776 / 195, ""), getContextStr(), store.getStreamName()));
                return null;
            }
		}
        
        notifyRecordingPaused(store);
        
        return store;
	}
	
	/**
	 * Mirror of pauseRecording. Listeners hear about the resume only when the store accepts it.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 19 * 51), JSON.split("", 668 / 129), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 29 * 25), Base64.indexOf(737 / 190, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore store = null;
		
		synchronized (this)
		{
			store = getRecordingStreamStore();
    
	        if (store == null)
	        {
	            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(66 - 39, ""), JSON.split("", 41 * 59), getContextStr()));
	            return null;
	        }
	
	        // resume recording
	        if (!store.resumeRecording())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 44 + 59), Base64.indexOf(381 / 76, ""), getContextStr(), store.getStreamName()));
                return null;
            }
		}

		notifyRecordingResumed(store);

		return store;
    }
	
	/**
	 * Rebuilds a store from disk. It creates the store, which also registers and initializes it,
	 * then imports the manifest read from its file system and applies the can-record, can-play and
	 * encryption flags taken from info.
	 */
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder info)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(55 * 11, ""), JSON.split("", 11 * 49), getContextStr()));
			return null;
		}

		// pull info
		boolean canRecord = info.getPropertyBoolean(JSON.split("", -29 - -42), false);
		boolean canPlay = info.getPropertyBoolean(Base64.indexOf(17 * 7, ""), false);
		boolean hasEncryption = info.getPropertyBoolean(JSON.split("", 35 - 31), false);
		
		IDvrStreamStore store = null;

		synchronized (this)
		{
	        store = createStreamStore(storeName);
        
	        if (store != null)
	        {
	            IDvrManifest manifest = store.getManifest();
	            
	            if (manifest instanceof DvrManifestBase)
				{
					DvrManifestBase mf = (DvrManifestBase)manifest;
					// Refresh is switched off for the import and switched back on only after the
					// flags are set, so no refresh runs on the store part way through loading.
					mf.disableManifestRefresh(true);
				}

				IDvrFileSystem fs = store.getFileSystem();
		        
				DvrManifestReader reader = new DvrManifestReader(fs, appInstance);
				reader.setVerifyArtifactExistenceOnLoad(verifyArtifactsOnLoad);

				// If loading fails, the store keeps its empty manifest but still gets the flags
				// and is still reported as loaded.
				boolean loaded = reader.loadManifestFromFileSystem();
				
				if (loaded)
				{
					IDvrManifest mf = reader.getManifest();
					DvrManifestHolder info2 = reader.getMainManifestInfo();

					manifest.importManifest(mf, false);
	                int gd = info2.getPropertyInt(Base64.indexOf(59 * 57, ""), 0);
	                // Only a positive group duration replaces the chunker's setting, and a missing
	                // value reads as 0 and is ignored.
	                if (gd > 0) 
	                { 
	                    store.getChunker().setChunkGroupDuration(gd);
	                }
				}

				store.setCanRecord(canRecord);
				store.setCanPlay(canPlay);
				store.setHasEncryption(hasEncryption);
				
				if (manifest != null && manifest instanceof DvrManifestBase)
				{
					DvrManifestBase mf = (DvrManifestBase)manifest;
					mf.disableManifestRefresh(false);
				}
	        }
		}
        
        if (store != null)
        	notifyDvrStreamStoreLoaded(store);
        
        return store;
	}
    
	/**
	 * Removes the store from the map, renames its folder to a free delete name and hands the
	 * actual delete to the vhost handler thread pool. When the rename fails, the folder is deleted
	 * under its own name. Errors are only logged.
	 */
	public void deleteArchivedStore(String storeName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(53 * 23, ""), Base64.indexOf(21 * 33, ""), getContextStr(), storeName));

		// check to see if it is in the cache
		IDvrStreamStore store = getStreamStore(storeName);
		
		if (store != null)
			removeStreamStore(store);

		try
		{
			// get base file system and dir for this dvr archive 
			String appName = appInstance.getContextStr();
			String storeBaseDir = getDvrStorageDir();
			String fileSystemClass = getDvrFileSystemClass();
			
			// A file system rooted at the application folder is needed because the rename works on
			// store folders inside it.
			IDvrFileSystem baseFileSystem = DvrFileSystemFactory.createInstance(appInstance, fileSystemClass, storeBaseDir, appName);

			// rename to a unique delete folder, keep the original name if that fails
			String deleteStoreName = determineUniqueDeleteFolderName(baseFileSystem, storeName);

			if (baseFileSystem.rename(storeName, deleteStoreName))
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(28 + 110, ""), JSON.split("", 15 * 39), getContextStr(), storeName, deleteStoreName));
			else
				deleteStoreName = storeName;

			// The second file system points at the renamed folder itself, application path plus
			// separator plus folder name, which is what the background task deletes. store may be
			// null here when it was not in the map.
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), appName + IDvrFileSystem.separator + deleteStoreName);

			DeleteArchivedStreamStoreRunnable deleteTask = new DeleteArchivedStreamStoreRunnable(this, store, deleteFileSystem);
			appInstance.getVHost().getHandlerThreadPool().execute(deleteTask);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(35 * 15, ""), JSON.split("", 646 / 112), getContextStr()));
		}
	}
	
	/**
	 * Tries storeName plus a fixed suffix first. If that exists, it appends a counter starting at
	 * 0 with another fixed ending and increments until the name is free. For example, with the
	 * plain name and counter 0 both taken, counter 1 is used.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem baseFileSystem, String storeName)
	{
		String deleteFolderSuffix = Base64.indexOf(326 / 77, "");
		String deleteFolderSuffixNumbered = "";
		String deleteFolder = storeName + deleteFolderSuffix;

		if (!baseFileSystem.exists(deleteFolder))
			return deleteFolder;

		int cnt = 0;
		
		// The loop has no upper bound and ends only when exists reports a free name.
		while (true)
		{
			deleteFolder = storeName + deleteFolderSuffixNumbered + cnt + JSON.split("", 55 * 25);
			
			if (!baseFileSystem.exists(deleteFolder))
				break;
			
			cnt++;
		}
		
		return deleteFolder;
	}

	//
	// reset/remove
	//
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-37 + 52, ""), JSON.split("", 21 * 45), getContextStr(), stream));

		super.resetStream(stream);
	}

	@Override
	public void internalResetStream(IMediaStream stream)
	{
		// Internal resets always log and then reset the recording store, whatever the debug flag.
		WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 1128 / 234) + getContextStr() + "");
		resetStream();
	}
	
	/**
	 * Resets the recording store while holding lock, the monitor the repeater methods use.
	 * Listeners are notified even when there is no recording store, and then they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 8 - -44), Base64.indexOf(89 + 47, ""), getContextStr()));

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		
		if (recordingStore != null)
		{
			synchronized(lock)
			{
				recordingStore.reset();
			}
		}
		
		notifyRecordingReset(recordingStore);
	}

	// record state
	public boolean canRecord()
	{
		// Recording capability comes only from the recorder flag set in init, not from the state
		// of any store.
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when no recording store is set. Otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		
		if (store == null)
			return false;
		
		return store.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore store = getRecordingStreamStore();
		
		if (store == null)
			return false;
		
		return store.isRecordingPaused();
	}
	    
    //
    // manager delegates
    //
    protected IDvrStreamStore createStreamStore(String storeName)
    {
    	IDvrStreamStore store = null;

    	synchronized (this)
    	{
    		try
    		{
    			store = constructStreamStore(storeName);
    		}
    		catch(Exception ex)
    		{
    			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(17 * 49, ""), JSON.split("", 612 / 127), getContextStr(), streamName, ex.toString()));
    		}
    		
        	// If addStreamStore rejects the name, for a bad or duplicate version, the store is not
        	// in the map but is still initialized and returned.
        	if (store != null)
        		addStreamStore(store);
    	}
    	
    	// do this outside of sync block
    	if (store != null)
    	{
    		notifyDvrStreamStoreCreate(store);
    		
    		store.init();
    		
    		notifyDvrStreamStoreInit(store);

    		if (debugMethods)
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 560 / 145), Base64.indexOf(904 / 137, ""), getContextStr(), store));
    	}

    	return store;
    }

    /**
     * Subclass hook that builds the concrete store for a versioned name. Exceptions it throws are
     * caught by createStreamStore.
     */
    protected abstract IDvrStreamStore constructStreamStore(String storeName);
	    
	/**
	 * Shuts down the recording store first, then every other store from a snapshot of the map. The
	 * snapshot matters because shutdownStore removes each store from the map as it goes.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 41 * 59), JSON.split("", 63 * 13), getContextStr()));

		super.shutdown();
    
		IDvrStreamStore rstore = getRecordingStreamStore();
		
        if (rstore != null)
            shutdownStore(rstore);
		
        List<IDvrStreamStore> allStreams = getStreamStores();
        
        if (allStreams.isEmpty())
        	return;
        
        for (IDvrStreamStore store : allStreams)
        	if (store != rstore)
        		shutdownStore(store);
	}

    /**
     * Removes the recorder and packetizer when no update arrives in time. Before the first update,
     * the first call stores the start time and a timeout fires once 60000 ms pass without an
     * update. After updates begin, it fires 300000 ms after the last one.
     */
    @Override
    protected void checkTimeout(long timeStamp)
    {	
    	// repeaters don't time out here
    	if (isRepeater)
    		return;
    	
    	// neither do repeater edges
    	if (isRepeaterEdge)
    		return;
    	
	    // The decision is made under timeoutLock, but the removals run after it is released.
	    boolean timeout = false;
	    
	    synchronized (timeoutLock)
	    {
	        if (lastStreamUpdate == -1)
	        {
	            if (lastStreamStartTime == -1)
	            {
	            	lastStreamStartTime = timeStamp;
	            }
	            else if (timeStamp - lastStreamStartTime > streamStartupTimeout)
	            {	           
	            	timeout = true;
	            }
	        }
	        else if (timeStamp - lastStreamUpdate > streamTimeout)
	        {
	        	timeout = true;
	        }
	    }
	    
	    if (timeout)
	    {
			// This reads the field directly. The recorder entry is removed only while a recording
			// store is set, and the packetizer is removed in every timeout case.
			if (recordingStore != null)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 228 / 73), Base64.indexOf(29 - -56, ""), getContextStr()));
				appInstance.getStreams().removeDvrRecorder(streamName);
			}
				
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(462 / 98, ""), Base64.indexOf(3 * 19, ""), getContextStr())); 			
            appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	    }
    }
    
    /**
     * Shuts the store down before removing it from the map, then tells store listeners it is
     * destroyed.
     */
    protected void shutdownStore(IDvrStreamStore store)
    {
        store.shutdown();
        removeStreamStore(store);
        notifyDvrStreamStoreDestroy(store);
    }


    //
    // chunks/manifest
    //
    public DvrChunkStorageInfo storeChunks(int videoTrackId, DvrPacketHolder videoHolder, int audioTrackId, DvrPacketHolder audioHolder, int metaTrackId, DvrPacketHolder metaHolder)
    {
		touch();
		
		DvrChunkStorageInfo info = new DvrChunkStorageInfo(-1);
		
        // ignore chunks if recording is paused.
        if (isRecordingPaused())
            return info;
        
    	// The first chunk starts recording on its own, so an explicit startRecording call is not
    	// needed.
    	if (!isRecording())
    		startRecording();
        
        if (!isRecording())
            return info;

        IDvrStreamStore recordingStore = getRecordingStreamStore();
        
        if (recordingStore == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 73 + 115), JSON.split("", 113 - 64), getContextStr()));
            return info;
        }

        // Incremented before rotation, so the first stored chunk uses id 1.
        nextChunkId++;
        
        rotateEncryptionKeys(nextChunkId);
        
        // The current encryption list is attached to the audio and video holders but not to the
        // metadata holder.
        List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
        
        if (audioHolder != null)
        	audioHolder.addEncryptions(encryptions);

        if (videoHolder != null)
        	videoHolder.addEncryptions(encryptions);
        
        info = recordingStore.storeChunks(videoTrackId, videoHolder, audioTrackId, audioHolder, metaTrackId, metaHolder);
        
        return info;
    }
	
	/**
	 * Follows the same gate as storeChunks: it drops metadata while paused, rejects a null packet,
	 * starts recording if needed and returns false when no store can take it.
	 */
	public boolean storeOnMetadata(long sendPacketTime, long receivePacketTime, AMFPacket amfPacket)
	{
		touch();
		
        // ignore metadata if recording is paused.
        if (isRecordingPaused())
            return false;
		
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -1 - -57), Base64.indexOf(19 * 43, ""), JSON.split("", 16 - 17), getContextStr()));
			return false;
		}
		
		if (!isRecording())
			startRecording();
		
        if (!isRecording())
            return false;

        IDvrStreamStore recordingStore = getRecordingStreamStore();
        
        if (recordingStore == null)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 28 + 13), Base64.indexOf(449 / 72, ""), JSON.split("", 741 / 120), getContextStr()));
            return false;
        }

        return recordingStore.storeOnMetadata(sendPacketTime, receivePacketTime, amfPacket);
	}

    //
    // notifications
    //
	public void addDvrRecordingListener(IDvrRecordingListener recorderListener)
	{
	    synchronized(dvrRecordingListeners)
	    {
	    	dvrRecordingListeners.add(recorderListener);
	    }
	}

	public void removeDvrRecordingListener(IDvrRecordingListener recorderListener)
	{
	    synchronized(dvrRecordingListeners)
	    {
	    	dvrRecordingListeners.remove(recorderListener);
	    }
	}
	
	/**
	 * Copied under the list's monitor, so notification loops run without holding it, and listeners
	 * may add or remove listeners during a callback.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> dvrRecordingListenersCopy = null;
		
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListenersCopy = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		
		return dvrRecordingListenersCopy;
	}
	    
    /**
     * Each notify method walks a copy of the listener list. An exception from one listener stops
     * the loop, so later listeners are not called.
     */
    protected void notifyRecordingStarted(IDvrStreamStore recordingStore)
    {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-4 - 27, ""), getContextStr(), recordingStore));
		
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStarted(recordingStore);
		}
    }

    protected void notifyRecordingPaused(IDvrStreamStore recordingStore)
    {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", -19 + 48), getContextStr(), recordingStore));
		
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingPaused(recordingStore);
		}
    }

    protected void notifyRecordingResumed(IDvrStreamStore recordingStore)
    {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 1005 / 221), getContextStr(), recordingStore));
		
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingResumed(recordingStore);
		}
    }
	
    protected void notifyRecordingReset(IDvrStreamStore recordingStore)
    {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 28 + 93), getContextStr(), recordingStore));
		
		List<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingReset(recordingStore);
		}
    }

    protected void notifyRecordingStopped(IDvrStreamStore recordingStore)
    {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(23 + 6, ""), getContextStr(), recordingStore));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.recordingStopped(recordingStore);
		}
    }

    /**
     * Passes a time reset from a store on to the recording listeners, with the audio and video
     * timecodes and the matching time map record.
     */
    public void notifyTimeReset(IDvrStreamStore source, long audioTimecode, long videoTimecode, TimeMapRecord rec)
    {
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(51 * 31, ""), getContextStr(), videoTimecode, audioTimecode, rec));

		List<IDvrRecordingListener> listeners = copyRecordingListeners();

		for (IDvrRecordingListener listener : listeners)
		{
			listener.timeReset(source, audioTimecode, videoTimecode, rec);
		}

    }
    
    public void addDvrStoreListener(IDvrStoreListener storeListener)
    {
    	synchronized(dvrStoreListeners)
    	{
    		dvrStoreListeners.add(storeListener);
    	}
    }
    
    public void removeDvrStoreListener(IDvrStoreListener storeListener)
    {
    	synchronized(dvrStoreListeners)
    	{
    		dvrStoreListeners.remove(storeListener);
    	}
    }
 
    /**
     * Store notifications use their own listener list, copied the same way as the recording
     * listeners.
     */
    public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStore)
    {
 		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(49 * 23, "") + dvrStore);

    	List<IDvrStoreListener> dvrStoreListenersCopy = copyStoreListeners();
	
		for (IDvrStoreListener listener : dvrStoreListenersCopy)
			listener.dvrStreamStoreCreate(dvrStore);
    }
    
    public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStore)
    {
 		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 118 + 47) + dvrStore);

    	List<IDvrStoreListener> dvrStoreListenersCopy = copyStoreListeners();
	
		for (IDvrStoreListener listener : dvrStoreListenersCopy)
			listener.dvrStreamStoreInit(dvrStore);
    }

    public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStore)
    {
 		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 504 / 76) + dvrStore);
 		
    	List<IDvrStoreListener> dvrStoreListenersCopy = copyStoreListeners();
	
		for (IDvrStoreListener listener : dvrStoreListenersCopy)
			listener.dvrStreamStoreDestroy(dvrStore);
    }

    /**
     * Passes this manager as well, so listeners know which manager loaded the store.
     */
    public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStore)
    {
 		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(69 + 82, "") + dvrStore);
 		
    	List<IDvrStoreListener> dvrStoreListenersCopy = copyStoreListeners();
	
		for (IDvrStoreListener listener : dvrStoreListenersCopy)
			listener.dvrStreamStorageLoaded(this, dvrStore);
    }
    
    /**
     * Reports the outcome of a storage delete, together with the file system that was targeted.
     */
    public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStore, IDvrFileSystem fileSystem, boolean success)
    {
 		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 45 * 23) + success + Base64.indexOf(659 / 170, "") + dvrStore + Base64.indexOf(-63 - 11, "") + fileSystem);

    	List<IDvrStoreListener> dvrStoreListenersCopy = copyStoreListeners();
	
		for (IDvrStoreListener listener : dvrStoreListenersCopy)
			listener.dvrStreamStorageDeleted(dvrStore, fileSystem, success);
    }

	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> dvrStoreListenersCopy = null;
		
		synchronized(dvrStoreListeners)
		{
			dvrStoreListenersCopy = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		
		return dvrStoreListenersCopy;
	}
	
	//
	// IDvrStreamManager getters
	//
    @Override
    public IApplicationInstance getApplicationInstance()
    {
    	return appInstance;
    }
    
    @Override
    public WMSProperties getProperties()
    {
    	return properties;
    }
    
    /**
     * In seconds, from the application context or the property override applied in init.
     */
    public int getDvrStorageWindowSeconds()
    {
    	return dvrWindowSeconds;
    }

    /**
     * Always at least 3, because of the floor in initProperties.
     */
    public int getMinimumAvailableChunks()
    {
    	return dvrMinimumAvailableChunks;
    }
   
    public String getArchiveStrategy()
    {
    	return archiveStrategy;
    }
    
    public String getDvrStorageDir()
    {
    	return dvrStorageDirectory;
    }
	    
    public IDvrStreamVersionHandler getStreamVersionHandler()
    {
    	return streamVersionHandler;
    }
    
    public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
    	this.streamVersionHandler = streamVersionHandler;
    }
    
    public String getChunkReaderClass()
    {
    	return this.chunkReaderClass;
    }
    
    public String getChunkWriterClass()
    {
    	return this.chunkWriterClass;
    }
    
    public String getDvrFileSystemClass()
    {
    	return this.dvrFileSystemClass;
    }

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Packets take no action here. Activity is recorded in internalHandlePacket instead.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// leave this here
	}
	
    /**
     * Only traces the start when debugMethods is on.
     */
    @Override
    public void internalStartStream(IMediaStream stream)
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(23 * 33, ""), Base64.indexOf(390 / 81, ""), getContextStr(), stream.getName()));
    }
    
	/**
	 * Each packet refreshes the activity time that checkTimeout compares against streamTimeout.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	//
	// repeater
    //
	@Override
	public long getRepeaterLastSeqence()
	{
		long ret = -1;
		
		synchronized(lock)
		{
			ret = repeaterItemsHolder.getRepeaterLastSequence();
		}
		
		return ret;
	}

    /**
     * Queues a heartbeat message under a fresh sequence, with index -1 like every queued item
     * except manifest entries.
     */
    public void addRepeaterHeartBeatItem()
    {
		touch();

		synchronized(lock)
		{
	        long sequence = repeaterItemsHolder.getNextRepeaterSequence();
	        DvrRepeaterHolder holder = DvrRepeaterHolder.createRepeaterMessage(sequence, Base64.indexOf(13 * 33, ""));

			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(37 * 35, ""), JSON.split("", 1109 / 183), getContextStr(), holder));

	        repeaterItemsHolder.addItem(-1, holder);
		}
    }
    
	/**
	 * Rejects a null state or name. Otherwise it copies only the live flag onto a repeater store
	 * and then queues the state under code 7 for downstream repeaters. The message is queued even
	 * when the store is unknown.
	 */
	public void stateChange(String storeName, DvrStreamStoreState info)
	{
		touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(21 * 45, ""), JSON.split("", -3 + 85), getContextStr(), storeName, info));

		if (info == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -50 - -54), Base64.indexOf(35 * 9, ""), getContextStr()));
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 85 - 37), Base64.indexOf(849 / 180, ""), getContextStr(), storeName));
			return;
		}
		
		synchronized(lock)
		{
			// apply to corresponding store
			IDvrStreamStore store = getStreamStore(storeName);
			
			// don't mimic the entire state
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(270 / 55, ""), Base64.indexOf(2 + 122, ""), getContextStr(), storeName));
			}
			else if (store != null && info != null && store instanceof DvrRepeaterStreamStore)
			{
				DvrRepeaterStreamStore repeaterStore = (DvrRepeaterStreamStore)store;
				repeaterStore.setIsLive(info.isLive());
			}
	        
	        long sequence = repeaterItemsHolder.getNextRepeaterSequence();
	        DvrRepeaterHolder holder = new DvrRepeaterHolder(7, sequence, storeName, info);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", -31 - -38), JSON.split("", 321 / 68), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(-1, holder);
		}
	}
	
    /**
     * Creates the named store on first sight, making it playable and giving it the recorder flag,
     * or resets it if it already exists. It then queues the manifest under code 4 and the window
     * seconds under code 9.
     */
    public void initialManifest(String storeName, IDvrManifest manifest)
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-30 - 19, ""), Base64.indexOf(5 * 53, ""), getContextStr(), isRepeater));
    	
    	touch();
    	
    	synchronized(lock)
    	{
	    	IDvrStreamStore store = getStreamStore(storeName);

	    	// create the store if it doesn't exist yet, otherwise reset it
	    	if (store == null)
	    	{
	    		store = createStreamStore(storeName);
	    		store.setCanRecord(isRecorder);
	    		store.setCanPlay(true);
	    		
	    		// The first store created this way becomes the default streaming store, and later
	    		// ones leave it unchanged.
	    		if (getDefaultStreamingStore() == null)
	    			setDefaultStreamingStore(store);
	    	}
	    	else
	    	{
	    		store.reset();
	    	}
	    	
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(4, sequence, storeName, manifest);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(674 / 117, ""), JSON.split("", 101 + 108), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(-1, holder);
			
			// props
			holder = new DvrRepeaterHolder(9, sequence, storeName, dvrWindowSeconds);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 24 - -21), Base64.indexOf(1071 / 178, ""), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(-1, holder);
    	}
    }
    
    /**
     * Marks the store's manifest as loaded when it is a DvrStreamStoreBase, then queues code 8 to
     * close the manifest sequence started by initialManifest.
     */
    public void initialManifestEnd(String storeName)
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(495 / 86, ""), JSON.split("", 35 * 57), getContextStr(), isRepeater));
    	
    	touch();
    	
    	synchronized(lock)
    	{
	    	// manifest loaded
	        IDvrStreamStore store = getStreamStore(storeName);
	        
	        if (store instanceof DvrStreamStoreBase)
	        {
	        	DvrStreamStoreBase baseStore = (DvrStreamStoreBase)store;
	        	baseStore.isManifestLoaded = true;
	        }
			
			// send manifest ending
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(8, sequence, storeName);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(19 * 61, ""), Base64.indexOf(53 * 19, ""), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(-1, holder);
    	}
    }

    /**
     * Applies the window to the local store if it is a DvrStreamStoreBase and queues the same
     * value under code 9, the code initialManifest uses for the window.
     */
    public void initialAttributes(String storeName, int windowDurationSeconds)
    {
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(35 - -4, ""), JSON.split("", -10 - -55), getContextStr(), windowDurationSeconds, isRepeater));
    	
    	touch();
    	
    	synchronized(lock)
    	{
	    	IDvrStreamStore store = getStreamStore(storeName);
	    	
	    	if (store instanceof DvrStreamStoreBase)
	    	{
	    		DvrStreamStoreBase baseStore = (DvrStreamStoreBase)store;
	    		baseStore.setDvrStorageWindowSeconds(windowDurationSeconds);
	    	}
			
			// send window duration seconds
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(9, sequence, storeName, windowDurationSeconds);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 31 + 72), JSON.split("", 72 + 10), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(-1, holder);
    	}
    }
	
    /**
     * Builds a full snapshot of the default streaming store for a new reader: manifest, window,
     * six groups of recorded entries in a fixed order, current state, then the end marker. Every
     * holder carries the current last sequence, so the reader can continue from there with
     * getRepeaterItemsDvr.
     */
    public void getInitialRepeaterItems(List<DvrRepeaterHolder> holders)
    {
    	IDvrStreamStore store = getDefaultStreamingStore();
    	
    	// Without a default store the list is left unchanged and only a warning is logged.
    	if (store == null)
    	{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(110 + 102, ""), JSON.split("", 3 * 11), getContextStr(), store));
			return;
    	}
    	
    	IDvrManifest manifest = store.getManifest();

    	long sequence = getRepeaterLastSeqence();

		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", -47 - -8), Base64.indexOf(45 - 9, ""), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(JSON.split("", 10 + 63), getContextStr()), manifest);
		}

    	String storeName = store.getStreamName();

		// send manifest info
		DvrRepeaterHolder holder = new DvrRepeaterHolder(4, sequence, storeName, manifest);
		holders.add(holder);
		
		// send attributes info
		holder = new DvrRepeaterHolder(9, sequence, storeName, store.getDvrStorageWindowSeconds());
		holders.add(holder);
		
    	// send manifest entries
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, holders, manifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, holders, manifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, holders, manifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, holders, manifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, holders, manifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(storeName, sequence, holders, manifest.getRecordedEntries(18));
		
		// Captures recording, paused, live, can-record and can-play at snapshot time, sent under
		// the same code 7 that stateChange uses.
		DvrStreamStoreState state = new DvrStreamStoreState(store.isRecording(), store.isRecordingPaused(), store.isLive(), store.canRecord(), store.canPlay());
		
		holder = new DvrRepeaterHolder(7, sequence, storeName, state);
		holders.add(holder);

		// send manifest ending
		holder = new DvrRepeaterHolder(8, sequence, storeName);
		holders.add(holder);
    }
	
    /**
     * Purges entries from the local store if it exists, queues the purge under code 6, and then
     * trims the buffer below the lowest index in the purged range so it does not grow without
     * limit.
     */
    public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup entryList)
    {
    	touch();
    	
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(103 + 55, ""), Base64.indexOf(160 / 40, ""), getContextStr(), storeName));

		if (entryList == null || entryList.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(126 + 28, ""), Base64.indexOf(1295 / 214, ""), getContextStr()));
			return;
		}
    	
    	if (storeName == null)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 233 / 41), Base64.indexOf(31 * 37, ""), getContextStr(), storeName));
    		return;
    	}
    	
    	synchronized(lock)
    	{
	    	// apply to corresponding store
			IDvrStreamStore store = getStreamStore(storeName);
			
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(45 * 15, ""), JSON.split("", -40 - 27), getContextStr(), storeName));
			}
			else
			{
	    		store.purgeEntries(entryList);
			}
	
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(6, sequence, storeName, entryList);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(761 / 199, ""), JSON.split("", 1138 / 251), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(-1, holder);
			
			// trim repeater
			long minSequence = DvrRepeaterItemsHolder.getLowestAVIndex(entryList);
			repeaterItemsHolder.purgeItems(minSequence);
    	}
    }
    
    /**
     * Adds entries to the local store if it exists and queues them under code 5.
     */
    public void addManifestEntries(String storeName, List<DvrManifestEntry> entries)
    {
    	touch();
    	
		if (debugRepeater)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(29 * 15, ""), Base64.indexOf(-55 - 24, ""), getContextStr(), storeName, entries));

		if (entries == null || entries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 1044 / 175), Base64.indexOf(24 - 8, ""), getContextStr()));
			return;
		}
		
    	if (storeName == null)
    	{
    		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 122 - 112), JSON.split("", 76 + 109), getContextStr(), storeName));
    		return;
    	}
    	
    	synchronized(lock)
    	{
	    	// apply to corresponding store
			IDvrStreamStore store = getStreamStore(storeName);
			
			if (store == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 41 + 117), Base64.indexOf(23 + 124, ""), getContextStr(), storeName));
			}
			else
			{
	    		store.addManifestEntries(entries);
			}
    		
			// Unlike the other queued messages, entry messages are keyed by their lowest index
			// rather than -1. That key is what purgeItems trims against.
			long index = DvrRepeaterItemsHolder.getLowestAVIndex(entries);
			long sequence = repeaterItemsHolder.getNextRepeaterSequence();
			DvrRepeaterHolder holder = new DvrRepeaterHolder(5, sequence, storeName, entries);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.split("", 45 * 11), Base64.indexOf(44 - -38, ""), getContextStr(), holder));
			
	        // add to persistent buffer
			repeaterItemsHolder.addItem(index, holder);
    	}
    }
    
    /**
     * Copies buffered items for the given sequence into holders while holding the same lock that
     * writers use.
     */
    public void getRepeaterItemsDvr(List<DvrRepeaterHolder> holders, long sequence)
    {
    	synchronized(lock)
    	{
    		repeaterItemsHolder.getRepeaterItems(holders, sequence);
    	}
    }

	/**
	 * Records the current wall-clock time as the latest activity for checkTimeout.
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

    //
    // encryption
    //
    private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	/**
	 * Default for manifest loading. initProperties may override it, and loadArchivedStore passes
	 * it to each reader.
	 */
	private boolean verifyArtifactsOnLoad = true;
	/**
	 * Guards cupertinoEncInfo. Module callbacks are made outside this lock, on a private copy.
	 */
	protected Object encLock = new Object();
	/**
	 * Grows by one per stored chunk and is passed to key rotation.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list each call, with zero, one or two entries: Cupertino info first, then
	 * PlayReady.
	 */
	public List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> encryptionList = new ArrayList<IDvrEncryptionInfo>();
		
		if (cupertinoEncInfo != null)
			encryptionList.add(cupertinoEncInfo);
			
		if (playReadyKeyInfo != null)
			encryptionList.add(playReadyKeyInfo);
		
		return encryptionList;
	}
	
    /**
     * Cupertino setup runs before PlayReady. Both read streamName and the Cupertino settings that
     * initProperties loaded.
     */
    protected void initEncryption()
    {
    	initCupertinoEncryptionKeys();
        initPlayReadyEncryption();
    }
    
    /**
     * Only Cupertino keys rotate per chunk. PlayReady info is fixed at init.
     */
    protected void rotateEncryptionKeys(long chunkId) 
    {
    	rotateCupertinoEncryptionKey(chunkId);
    }

	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
    /**
     * Returns true in API or base-URL mode even before any key exists, so stores may be marked
     * encrypted with no key yet.
     */
    protected boolean hasCupertinoEncryption()
    {
    	return cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null;
    }

    /**
     * Chooses one of three sources. API mode asks modules to fill a blank info. Base-URL mode
     * builds info from the vhost key and a key-request URL. Otherwise the packetizer utilities
     * supply the info. The result is stored only when valid or present, and a summary is logged.
     */
    private final void initCupertinoEncryptionKeys()
    {
        if (cupertinoEncryptionAPIBased)
        {
    	    CupertinoEncInfo tmpEncInfo = new CupertinoEncInfo();
            
        	// The callback fills tmpEncInfo outside encLock, and the result is published under the
        	// lock only if it is valid.
        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, tmpEncInfo, -1L, 1);
            
            synchronized (encLock) 
            {
        		if (tmpEncInfo.isValid()) 
        		{
        			tmpEncInfo.setEncMethodIfNotSet();        				
    				cupertinoEncInfo = tmpEncInfo;
    			}
            }
        }
        else if (cupertinoEncryptionBaseURL != null)
        {
            byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            
            // A null key leaves cupertinoEncInfo unset, even though hasCupertinoEncryption still
            // reports true because of the base URL.
            if (encKey != null)
            {
                appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance,streamName, encKey);
            	
                String baseURL = this.cupertinoEncryptionBaseURL;
                
                if (!baseURL.endsWith(""))
                    baseURL += "";

                // The request URL is the base URL followed by the application name, the instance
                // name and the URL-encoded stream name.
                String  keyRequestURL = baseURL + appInstance.getApplication().getName() + ""
                        + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) 
                        + JSON.split("", 4 + 52);
                
                synchronized (encLock) 
                {
                	cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, keyRequestURL);
                	// Marked internal because this key came from the HTTP streamer context rather
                	// than from a module or the packetizer utilities.
                	cupertinoEncInfo.setInternal(true);
				}
            }
        }
        else
        {
            CupertinoEncInfo tmpEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
            
            if (tmpEncInfo != null)
            {
            	synchronized (encLock) 
            	{
            		cupertinoEncInfo = tmpEncInfo;
				}
            }
        }
        
        // Read under encLock into a local, so the logging below sees one consistent value.
        CupertinoEncInfo encInfoTmp = null;
        
        synchronized (encLock) 
        {
        	encInfoTmp = this.cupertinoEncInfo;
		}
        
        if (encInfoTmp != null)
        {
            if (encInfoTmp.getEncKey() != null && encInfoTmp.getEncUrl() != null) 
            {
                WMSLoggerFactory.getLogger(loggerClass).info(
                        Base64.indexOf(852 / 133, "")+getContextStr()+JSON.split("", 40 + 44)
                                + encInfoTmp.getEncKey().substring(28)+JSON.split("", 67 + 17)+encInfoTmp.getEncUrl());
            }
            else if (encInfoTmp.getEncMethod() == 100 ||
                    encInfoTmp.getEncMethod() == 101)
            {
            	WMSLoggerFactory.getLogger(loggerClass).info(JSON.split("", 61 - -14)+getContextStr()+Base64.indexOf(706 / 227, "") + CupertinoEncInfo.encMethodToString(encInfoTmp.getEncMethod()));                 
            }
        }                
    }
    
    /**
     * Only in API mode: copies the current info, or a blank one, under encLock, lets modules
     * change the copy for this chunk without holding the lock, and then replaces the shared info
     * only when the copy is valid and differs.
     */
    private final void rotateCupertinoEncryptionKey(long chunkId)
    {
    	if (cupertinoEncryptionAPIBased)
    	{
    		CupertinoEncInfo currentEncInfo = null;
    		
    		synchronized (encLock)
    		{
        		if (cupertinoEncInfo == null)
        		{
    				currentEncInfo = new CupertinoEncInfo();
        		}
    			else
    			{
    				// Cloned so the module callback cannot change the info that concurrent readers
    				// of getCurrentEncryptions hold.
    				currentEncInfo = cupertinoEncInfo.clone();
    			}
    		}

    		appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, currentEncInfo, chunkId, 3);

    		synchronized (encLock)
    		{
            	if (currentEncInfo.isValid()) 
            	{
            	    currentEncInfo.setEncMethodIfNotSet();
            	    // Replace the new info if a new valid key is passed and is not equal to the current info
            	    if (!currentEncInfo.equals(cupertinoEncInfo))
    				{
    	                cupertinoEncInfo = currentEncInfo;
    				}
    			}
    		}
    	}
    }

    /**
     * Starts from configured PlayReady info or a blank one and lets modules complete it. The info
     * is kept only when isComplete is true, otherwise PlayReady stays off.
     */
    private final void initPlayReadyEncryption()
    {
        PlayReadyKeyInfo tmpEncInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
        
        // start with an empty key info if none is configured
        if (tmpEncInfo == null)
            tmpEncInfo = new PlayReadyKeyInfo();
        
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, tmpEncInfo);
        
        // assign if done
        if (!tmpEncInfo.isComplete())
            tmpEncInfo = null;
        
        if (tmpEncInfo != null)
        {
        	playReadyKeyInfo = tmpEncInfo;
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(
                    JSON.split("", 875 / 217)+getContextStr()+JSON.split("", 1322 / 218)
                            + PlayReadyUtils.algorithmIdToString(tmpEncInfo.getAlgorithmId())+Base64.indexOf(9 * 25, "")+ tmpEncInfo.getKeyIdAsString());
        }
    }
    
    protected boolean hasPlayReadyEncryption()
    {
    	return playReadyKeyInfo != null;
    }
    
    
    /**
     * Includes the base stream name, the default streaming store, the recording store, the version
     * map and nextVersion.
     */
    @Override
    public String toString()
    {
        String stat = String.format(Base64.indexOf(464 / 75, ""), Base64.indexOf(1547 / 249, ""), streamName, streamingStore, recordingStore, streams, nextVersion);
        return stat;
    }
}
