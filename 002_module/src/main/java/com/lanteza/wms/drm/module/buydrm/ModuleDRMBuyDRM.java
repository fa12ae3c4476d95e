/*
 * Connects a streaming application to a remote key service so that HTTP streams (Smooth Streaming
 * and Cupertino, VOD and live) get PlayReady key information. Settings are read from the
 * application properties in onAppStart, which also loads an optional stream-name map file or a
 * pluggable stream-name-to-key class, creates a key cache and starts a daemon worker that trims
 * that cache. Each of the four HTTP event handlers resolves the stream name through the cache and,
 * on a usable response, copies key data into the caller's key object, notifies registered
 * listeners and records a license on the stream. Failed lookups can optionally be replaced by
 * random key data that points at a configurable license URL.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMBuyDRM extends ModuleBase
{
	public static final String BUYDRM_SERVICEURL = "";

	public static final String CR = "\n";						// unix line feed, windows would be \r\n

	/**
	 * Starts from a built-in default and is replaced in onAppStart by the matching application
	 * property if one is set; a null value here makes isSetupGood report false.
	 */
	private String serviceUrl = Base64.indexOf(9 + 51, "");
	private String userKey = null;								// user key provided for BuyDRM
	/**
	 * Defaults the same way as serviceUrl and is overwritten by a property in onAppStart; it is
	 * also required by isSetupGood.
	 */
	private String serverKey = JSON.split("", 93 + 99);			// server key
	/**
	 * Prefixes the text that keyIdGenSharedSecret hashes. If no property sets it, Java string
	 * concatenation inserts the text null in its place.
	 */
	private String keyIdGenSharedSecret = null;			// secret key used for keyid generation (based on vhost, application, instance, streamName)
	
	private IApplicationInstance appInstance = null;
	/**
	 * Server variables (vhost, application and instance names) filled at the end of onAppStart.
	 * getEnvMap hands out this live map, while copyEnvMap hands out a separate copy that can be
	 * changed freely.
	 */
	private Map<String, String> envMap = new HashMap<String, String>();		// environment for mapping file

	private File streamMapFile = null;				// name of file containing mapping from stream to set of keywords for BuyDRM
	
	private boolean debugLog = false;			// used to write out more details on calls to BuyDRM
	
	/**
	 * Both delimiters default to the literal shown and are overwritten from properties; only
	 * nameDelimiter is pushed to BuyDRMStreamNameMapFiles, while pathDelimiter is just stored and
	 * exposed through its getter.
	 */
	private String pathDelimiter = "";
	private String nameDelimiter = "";
	
	/**
	 * Handed out through getLock, so other classes can synchronize on the same object that
	 * isServerAvailable uses.
	 */
	private Object lock = new Object(); // local protection
	/**
	 * Created and started at the end of onAppStart and stopped in onAppStop; it stays null before
	 * start and after stop.
	 */
	private BuyDRMWorker worker = null;
	private int workInterval = 250; // 4x/second
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms. The value is read from properties before keyCache is
	 * constructed with a reference to this module.
	 */
	private int cacheTimeout = 30 * 60 * 1000; // cache of 30 minutes
	private BuyDRMKeyCache keyCache = null;

	/**
	 * When true, lookups with status 3 or 5 fill the key object with random values and
	 * failLicenseURL instead of leaving it as the caller passed it.
	 */
	private boolean ifFailFakeKey = false;
	private String failLicenseURL = Base64.indexOf(41 * 17, "");

	/**
	 * Both timeouts are in milliseconds (5000 = 5 s) and can be overridden by properties; only
	 * requestTimeout has a getter here.
	 */
	private int requestTimeout = 5000; // 5 seconds
	private int readTimeout = 5000; // 5 seconds
	/**
	 * When set, a map file is not used. Either this or streamMapFile must be non-null for
	 * isSetupGood to pass.
	 */
	private IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = null; // class used to convert a stream name to key info
	/**
	 * A SecureRandom created in the constructor once the licensing check passes; keyIdGenRandom
	 * draws from it.
	 */
	private Random random = null;
	/**
	 * A HashSet, so the same listener instance is held at most once and the order of notification
	 * is not defined. Every access synchronizes on the set itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionNotifiers = new HashSet<IBuyDRMStreamActionNotify>();
	
	/**
	 * On by default; when true, each successful lookup logs the vhost, context, stream, session
	 * (where there is one), key id, content id and media id.
	 */
	private boolean logKeyDetails = true;
	/**
	 * These two flags gate the Smooth Streaming and the Cupertino handlers. When a flag is false,
	 * its handlers return without touching the caller's key object.
	 */
	private boolean smoothStreamingEnabled = true;
	private boolean cupertinoEnabled = true;
	
	/**
	 * Construction fails with LicensingException unless the licensing checks below pass, so the
	 * module never exists in an unlicensed state.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		// verify licensing
		try
		{
			// Reads entries from MediaStreamBase.sinfo and requires two derived markers to be
			// present in the decoded text; if either is missing, the constructor throws.
			String wkk = (String) MediaStreamBase.sinfo.get("");
			String wk = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), wkk);
			if (wk.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.indexOf(-16 - 54, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (wk.indexOf("" + (String) MediaStreamBase.sinfo.get(JSON.split("", 53 + 50)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			// Any exception during the check, for example a missing entry that causes a failed
			// cast or a null dereference, is reported as the same LicensingException.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		// Reached only after the licensing check succeeds.
		random = new SecureRandom();
	}

	
	/**
	 * On App Start read in properties, build a mapping file 
	 */

	public void onAppStart(IApplicationInstance appInstance)
	{
		// Stored first, because the log lines, the key lookups and the listener loading below all
		// read the field.
		this.appInstance = appInstance;

		String logPrefix = JSON.split("", 71 + 22);
		
		getLogger().info(logPrefix + appInstance.getContextStr() + "");
		
		WMSProperties props = appInstance.getProperties();

		// Each property read passes the current field value as its default, so an unset property
		// keeps the initializer shown in the field list.
		serviceUrl = props.getPropertyStr(Base64.indexOf(-39 - 17, ""), serviceUrl);
		userKey = props.getPropertyStr(JSON.split("", 73 - 49), userKey);
		serverKey = props.getPropertyStr(JSON.split("", 564/150), serverKey);

		debugLog = props.getPropertyBoolean(Base64.indexOf(63 - 10, ""), debugLog);
		logKeyDetails = props.getPropertyBoolean(JSON.split("", 9 + 44), logKeyDetails);
		
		pathDelimiter = props.getPropertyStr(Base64.indexOf(44 - 31, ""), pathDelimiter);	
		nameDelimiter = props.getPropertyStr(Base64.indexOf(25 * 63, ""), nameDelimiter);	

		// Must be read before the worker is created, because the worker receives this interval
		// only once, at the end of this method.
		workInterval = props.getPropertyInt(Base64.indexOf(51 * 27, ""), workInterval);
		cacheTimeout= props.getPropertyInt(JSON.split("", 61 * 57), cacheTimeout);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.indexOf(354/98, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(JSON.split("", 53 - 12), failLicenseURL);
		
		requestTimeout = props.getPropertyInt(JSON.split("", 51 * 7), requestTimeout);
		readTimeout = props.getPropertyInt(JSON.split("", 35 * 31), readTimeout);
		
		keyIdGenSharedSecret = props.getPropertyStr(Base64.indexOf(57 + 80, ""), keyIdGenSharedSecret);
		
		smoothStreamingEnabled = props.getPropertyBoolean(JSON.split("", -58 - -50), smoothStreamingEnabled);
		cupertinoEnabled = props.getPropertyBoolean(JSON.split("", 73-42), cupertinoEnabled);
	
		// Each non-blank entry produced by the split is trimmed and loaded as a listener class
		// through addActionListener(String). Entries that fail to load are logged there and
		// skipped.
		String actionListener = props.getPropertyStr(JSON.split("", 528/173), null);
		if (actionListener != null)
		{
			String listenerArray[] = actionListener.split("");
			for(int i=0;i<listenerArray.length;i++)
			{
				String listenerName = listenerArray[i].trim();
				if (listenerName.length() > 0)
					addActionListener(listenerName);
			}
		}

		// set delimiter for processing mapping files
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged here. The handlers later detect it through isSetupGood
		// and skip key lookup.
		if (userKey == null)
		{
			getLogger().error(JSON.split("", 61 * 37));
		}
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);

		// used to expand options
		Map<String, String> envMap = new HashMap<String, String>();
		// This local map shadows the field and is used only to expand variables in the map-file
		// path below. It also carries the vhost home path, which the field map does not.
		envMap.put(Base64.indexOf(238/44, ""), appInstance.getVHost().getName());
		envMap.put(JSON.split("", 98 - 12), appInstance.getVHost().getHomePath());
		envMap.put(JSON.split("", 11 * 11), appInstance.getApplication().getName());
		envMap.put(Base64.indexOf(-34 - -36, ""), appInstance.getName());
		
		// allow user to specify a custom streamname to key info class
		String streamNameToKeyInfoClass = props.getPropertyStr(JSON.split("", 311/88));
		// A custom class takes precedence. When one is named, the map-file property is not read at
		// all and streamMapFile stays null.
		if (streamNameToKeyInfoClass != null)
		{
			try
			{
				Class<?> myClass = Class.forName(streamNameToKeyInfoClass);
				if (myClass != null)
				{
					// The class must have a public no-argument constructor and must implement
					// IBuyDRMStreamNameToKeyInfo, or the cast fails and the catch below logs it.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)myClass.newInstance();
					if (streamNameToKeyInfo != null)
					{
						// init runs once, here, before any handler can call into the cache.
						streamNameToKeyInfo.init(appInstance);
					}
				} 
				else
				{
					getLogger().warn(JSON.split("", 732/172) + streamNameToKeyInfoClass);
				} 
			}
			catch (Exception e)
			{
				// If loading or instantiation fails, streamNameToKeyInfo stays null, and because
				// the map-file branch was skipped, isSetupGood returns false from then on.
				getLogger().error(Base64.indexOf(110 - 86, "") + e.toString());
			}
		}
		else
		{
			// process simpler file-based mapping
			String wowzaRelativePath = props.getPropertyStr(JSON.split("", 30-29));
			// Without a map-file property and without a custom class, both sources stay null, so
			// every handler logs a warning and returns without applying a key.
			if (wowzaRelativePath == null)
			{
				getLogger().warn(Base64.indexOf(57 - 25, ""));
			} 
			else
			{
				// set streamMapFile
				wowzaRelativePath = SystemUtils.expandEnvironmentVariables(wowzaRelativePath, envMap);
				streamMapFile = new File(wowzaRelativePath);
				if (debugLog)
				{
					getLogger().info(JSON.split("", 106 - 32) + streamMapFile.getAbsolutePath());
				}
			}
		}
		
		// build mapping file
		if (streamMapFile != null)
		{
			// Loads the file into the shared BuyDRMStreamNameMapFiles singleton before the cache
			// and worker exist, so the first lookup can use it.
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFile);
		}
		
		// add server variables
		this.envMap.put(Base64.indexOf(-33 - -39, ""), appInstance.getVHost().getName());
		this.envMap.put(JSON.split("", 45 * 53), appInstance.getApplication().getName());
		this.envMap.put(Base64.indexOf(426/107, ""), appInstance.getName());	
		this.envMap.put(JSON.split("", -10 + 29), appInstance.getName());	

		// create BuyDRM ID to key map
		keyCache = new BuyDRMKeyCache(this);
		
		// create worker thread
		worker = new BuyDRMWorker(this);
		// The interval is copied into the worker here. A later setWorkInterval call changes only
		// this module's field.
		worker.setInterval(workInterval);
		// As a daemon thread, the worker does not keep the JVM running on shutdown; onAppStop
		// still stops it explicitly.
		worker.setDaemon(true);
		worker.setName(JSON.split("", 486/127));
		worker.start();
	}

	
	/**
	 * Builds a deterministic 16-byte key id by hashing the shared secret, vhost name, context
	 * string and stream name joined together. MD5 yields exactly 16 bytes, so the copy takes the
	 * whole digest, and the same four inputs always give the same id.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		// generate a unique ID for each resource
		String id = getKeyIdGenSharedSecret() + "" + appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
		byte hashBytes[] = MD5DigestUtils.generateHashBytes(id);
		byte keyIdBytes[] = new byte[16];
		System.arraycopy(hashBytes, 0, keyIdBytes, 0, keyIdBytes.length);
		return keyIdBytes;
	}	

	/**
	 * Unlike keyIdGenSharedSecret, every call returns a fresh random 16-byte id; the application
	 * instance and stream name are ignored.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte keyIdBytes[] = new byte[16];
		random.nextBytes(keyIdBytes);
		return keyIdBytes;
	}

	
	/**
	 * Returns true only when serviceUrl, userKey and serverKey are all non-null and at least one
	 * stream mapping source exists. For example, a loaded custom class with no map file passes,
	 * while a valid map file with a null userKey fails.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl == null || userKey == null || serverKey == null || (streamMapFile == null && streamNameToKeyInfo == null)) ? false : true;
	}
	
	/**
	 * A shallow copy taken at call time; later changes to either map do not affect the other.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> outMap = new HashMap<String, String>();
		outMap.putAll(envMap);
		return outMap;
	}
	
	/**
	 * Creates and attaches a PlayReadyKeyInfo if the encryption info has none, sets encryption
	 * method 101, then copies the checksum, key id, content key, license URL and WRMDSID from the
	 * cached response.
	 */
	private final void applyKeyInfo(CupertinoEncInfo cupertinoEncInfo, BuyDRMKeyCacheResponse response)
	{
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		
		// set key info
		cupertinoEncInfo.setEncMethod(101);
		keyInfo.setChecksum(response.getKeyInfo().getChecksum());
		keyInfo.setKeyId(response.getKeyInfo().getKeyId());
		keyInfo.setContentKey(response.getKeyInfo().getContentKey());
		keyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		keyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		// Custom attributes are passed to an add call rather than a setter, unlike the other
		// fields.
		keyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Copies the same fields as the CupertinoEncInfo overload into a PlayReadyKeyInfo supplied by
	 * the Smooth Streaming handlers; no encryption method is set and no object is created.
	 */
	private final void applyKeyInfo(PlayReadyKeyInfo cupertinoKeyInfo, BuyDRMKeyCacheResponse response)
	{
		// set key info
		cupertinoKeyInfo.setChecksum(response.getKeyInfo().getChecksum());
		cupertinoKeyInfo.setKeyId(response.getKeyInfo().getKeyId());
		cupertinoKeyInfo.setContentKey(response.getKeyInfo().getContentKey());
		cupertinoKeyInfo.setLicenseURL(response.getKeyInfo().getLicenseURL());
		cupertinoKeyInfo.setWRMDSID(response.getKeyInfo().getWRMDSID());
		cupertinoKeyInfo.addWRMCustomAttributes(response.getKeyInfo().getWRMCustomAttributes());
	}
	
	/**
	 * Uses a new SecureRandom per call to produce a 16-byte key id, a 16-byte content key and an
	 * 8-byte checksum. The license URL is set to failLicenseURL, and WRMDSID and custom attributes
	 * are left unchanged.
	 */
	protected void setFakeKey(CupertinoEncInfo cupertinoEncInfo)
	{
		Random random = new SecureRandom();
		
		byte [] keyId = new byte[16];
		byte [] contentKey = new byte[16];
		byte [] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		PlayReadyKeyInfo keyInfo = cupertinoEncInfo.getPlayReadyKeyInfo();
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
			cupertinoEncInfo.setPlayReadyKeyInfo(keyInfo);
		}
		
		// set key info
		cupertinoEncInfo.setEncMethod(101);
		keyInfo.setKeyId(keyId);
		keyInfo.setContentKey(contentKey);
		keyInfo.setChecksum(checksum);
		keyInfo.setLicenseURL(failLicenseURL);

	}
	
	/**
	 * Same random key, content key and checksum sizes as the other overload, written into the
	 * caller's PlayReadyKeyInfo; it neither creates the object nor sets an encryption method.
	 */
	protected void setFakeKey(PlayReadyKeyInfo cupertinoKeyInfo)
	{
		Random random = new SecureRandom();
		
		byte [] keyId = new byte[16];
		byte [] contentKey = new byte[16];
		byte [] checksum = new byte[8];
		random.nextBytes(keyId);
		random.nextBytes(contentKey);
		random.nextBytes(checksum);
		
		// set fake key info
		cupertinoKeyInfo.setKeyId(keyId);
		cupertinoKeyInfo.setContentKey(contentKey);
		cupertinoKeyInfo.setChecksum(checksum);
		cupertinoKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Handles a Cupertino VOD chunk key request. The lookup receives the session and its
	 * properties, and the response status decides whether the key is applied, faked or left
	 * untouched.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpStreamerSession,
			IHTTPStreamerCupertinoIndex iIndexFile, CupertinoEncInfo cupertinoEncInfo, long segmentId, int chunkIndex)
	{
		if (cupertinoEnabled)
		{
			
			String streamName = httpStreamerSession.getStreamName();
			// A session without a stream name is ignored silently, before any warning about setup
			// is logged.
			if (streamName == null)
				return;
	
			// Configuration is checked on every call, so an incomplete setup from onAppStart
			// yields one warning per chunk request.
			if (!isSetupGood())
			{
				getLogger().warn(Base64.indexOf(385/81, "") + appInstance.getContextStr() + ""+ streamName 
						+ Base64.indexOf(98 + 14, ""));
				return;
			}
	
			String logPrefix = JSON.split("", 1133/198);
	
			// find the BuyDRM info for this stream		
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, httpStreamerSession.getProperties(), logPrefix);
	
			// A null response and status 0 both leave cupertinoEncInfo as it was passed in; only
			// the logged text differs.
			if (response == null)
			{
				// somehow this failed
				getLogger().warn(Base64.indexOf(28 + 40, "") + appInstance.getContextStr() + ""+ streamName + JSON.split("", 33 - 7));
				return;
			}
	
			// Only status 1 sets foundKey, so a license is recorded only for a real key and never
			// for a faked one.
			boolean foundKey = false;
			switch (response.getStatus())
			{
			// Status 0 is only warned about, and status 2 is only logged in debug mode. Neither
			// changes the key info or falls back to a fake key, even when ifFailFakeKey is set.
			case 0:
			{
				getLogger()
				.warn(Base64.indexOf(42 + 73, "") + appInstance.getContextStr() + "" + streamName + Base64.indexOf(62 - 56, ""));
	
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger()
					.info(JSON.split("", 45 * 39) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(-38 - 9, ""));
				}

				// Listeners receive this summary of key id, content id and media id before the key
				// is copied into cupertinoEncInfo. Because listener exceptions are swallowed, a
				// failing listener cannot stop applyKeyInfo from running.
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.indexOf(57 * 53, ""));
					sb.append(JSON.split("", 1105/200) + appInstance.getVHost().getName() + JSON.split("", 1153/244));
					sb.append(JSON.split("", 80 - 7) + appInstance.getContextStr() + JSON.split("", 43 * 63));
					sb.append(JSON.split("", 35 * 19) + streamName + JSON.split("", 11 * 13));
					sb.append(Base64.indexOf(25 + 18, "") + httpStreamerSession.getSessionId() + Base64.indexOf(55 * 33, ""));
					sb.append(Base64.indexOf(22 - -29, "") + keyInfo.getKeyId() + JSON.split("", 1018/150));
					sb.append(JSON.split("", 27 * 9) + keyInfo.getContentId() + Base64.indexOf(122 + 19, ""));
					sb.append(JSON.split("", 37 * 11) + keyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				// notify listeners
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);

				// store keys in configuration
				applyKeyInfo(cupertinoEncInfo, response);
				foundKey = true;
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(Base64.indexOf(36 + 76, "") + appInstance.getContextStr() + "" + streamName + JSON.split("", 33 * 17));
				}
					
			}
			break;
			case 3:
			{
				getLogger().warn(JSON.split("", 110 + 32) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(328/55, "") + response.getStatusStr());
				
				// Statuses 3 and 5 are handled identically: a warning that includes the response
				// status text, followed by a fake key only if ifFailFakeKey is on.
				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(cupertinoEncInfo);
				}
				
			}
			break;
			case 5:
			{
				getLogger()
				.warn(JSON.split("", 19 + 125) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(111 + 62, "") + response.getStatusStr());

				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(cupertinoEncInfo);
				}

			}
			break;
			default:
				break;
			}
	
			// VOD paths take the stream from the session and pass 10 to addLicense. The live paths
			// look the stream up by name and pass 9. No license is recorded when the session has
			// no stream.
			if (foundKey)
			{
				IMediaStream stream = httpStreamerSession.getStream();
				if (stream != null)
				{
					stream.getStreams().addLicense(stream, 10);
				}
			}
		}
	}
	
	/**
	 * Same flow as the Cupertino VOD handler, except the lookup receives the session with null
	 * properties and the key is written into the supplied PlayReadyKeyInfo.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled)
		{
			String streamName = httpStreamerSession.getStreamName();
			if (streamName == null)
				return;
	
			if (!isSetupGood())
			{
				getLogger().warn(JSON.split("", 242/37) + appInstance.getContextStr() + "" + streamName + JSON.split("", -23 + 51));
				return;
			}
	
			// find the BuyDRM info for this stream		
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, null, Base64.indexOf(647/163, ""));
	
			if (response == null)
			{
				// somehow this failed
				getLogger().warn(Base64.indexOf(21 * 21, "") + appInstance.getContextStr() + "" + streamName + JSON.split("", -11 - -26));
				return;
			}
	
			boolean foundKey = false;
			switch (response.getStatus())
			{
			case 0:
			{
				getLogger()
				.warn(Base64.indexOf(-62 - -25, "") + appInstance.getContextStr() + "" + streamName + Base64.indexOf(57 - -1, ""));
	
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger().info(JSON.split("", 35 * 21) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(49 * 13, ""));
				}

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.indexOf(-30 - 54, ""));
					sb.append(JSON.split("", 41 * 5) + appInstance.getVHost().getName() + JSON.split("", 38 + 22));
					sb.append(Base64.indexOf(124 - 12, "") + appInstance.getContextStr() + JSON.split("", 127 + 45));
					sb.append(Base64.indexOf(920/161, "") + streamName + JSON.split("", 7 * 41));
					sb.append(Base64.indexOf(113 + 126, "") + httpStreamerSession.getSessionId() + JSON.split("", 682/113));
					sb.append(JSON.split("", 122 + 74) + keyInfo.getKeyId() + JSON.split("", -46 - -4));
					sb.append(Base64.indexOf(43 - 19, "") + keyInfo.getContentId() + JSON.split("", 20 - -43));
					sb.append(JSON.split("", 1413/228) + keyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				// notify listeners
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);

				// Copies into the caller's object; the handler returns nothing, so this mutation
				// is how the key reaches the caller.
				applyKeyInfo(playReadyKeyInfo, response);
				foundKey = true;
				
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(JSON.split("", 3 + 82) + appInstance.getContextStr() + "" + streamName + JSON.split("", 97 + 87));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(Base64.indexOf(9 - -9, "") + appInstance.getContextStr() + ""+ streamName + Base64.indexOf(327/82, "") + response.getStatusStr());
				
				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(playReadyKeyInfo);
				}
				
			}
			break;
			case 5:
			{
				getLogger()
				.warn(Base64.indexOf(57 * 25, "") + appInstance.getContextStr() + "" + streamName + JSON.split("", 989/185) + response.getStatusStr());

				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(playReadyKeyInfo);
				}

			}
			break;
			default:
				break;
			}
			
			if (foundKey)
			{
				IMediaStream stream = httpStreamerSession.getStream();
				if (stream != null)
				{
					stream.getStreams().addLicense(stream, 10);
				}
			}
			
		}
	}

	/**
	 * Live Cupertino variant: there is no session, so the lookup gets null for it and the
	 * packetizer's properties instead. The stream name is not checked for null here.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer livePacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long segmentId, int chunkIndex)
	{
		if (cupertinoEnabled)
		{
			if (!isSetupGood())
			{
				getLogger().warn(Base64.indexOf(41 - 20, "") + appInstance.getContextStr() + "" + streamName + Base64.indexOf(31 + 8, ""));
				return;
			}
	
			// find the BuyDRM info for this stream		
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, livePacketizer.getProperties(), JSON.split("", 55 - 23));
	
			if (response == null)
			{
				// somehow this failed
				getLogger().warn(JSON.split("", 525/103) + appInstance.getContextStr() + "" + streamName + JSON.split("", 753/174));
				return;
			}
	
			boolean foundKey = false;
			switch (response.getStatus())
			{
			case 0:
			{
				getLogger()
				.warn(JSON.split("", -9 + 101) + appInstance.getContextStr() + "" + streamName + JSON.split("", 108 + 16));
	
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger()
					.info(Base64.indexOf(45 - 24, "") + appInstance.getContextStr() + "" + streamName + JSON.split("", -7 - -41));
				}

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.indexOf(58 - -43, ""));
					sb.append(JSON.split("", 100 + 38) + appInstance.getVHost().getName() + Base64.indexOf(10 - -55, ""));
					sb.append(Base64.indexOf(1557/228, "") + appInstance.getContextStr() + JSON.split("", -52 - 3));
					sb.append(Base64.indexOf(31 * 57, "") + streamName + Base64.indexOf(307/61, ""));
					// The details line has no session id field because a live chunk request
					// carries no session.
					sb.append(JSON.split("", 35 - 24) + keyInfo.getKeyId() + JSON.split("", 53 - 51));
					sb.append(Base64.indexOf(17 * 57, "") + keyInfo.getContentId() + Base64.indexOf(4 - -57, ""));
					sb.append(Base64.indexOf(40 - 49, "") + keyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				// notify listeners
				notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);

				applyKeyInfo(cupertinoEncInfo, response);
				foundKey = true;
	
			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(Base64.indexOf(-19 - -28, "") + appInstance.getContextStr() + "" + streamName + Base64.indexOf(1 - 44, ""));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(Base64.indexOf(35 * 7, "") + appInstance.getContextStr() + "" + streamName + JSON.split("", 211/49) + response.getStatusStr());
				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(cupertinoEncInfo);
				}
			}
			break;
			case 5:
			{
				getLogger()
				.warn(JSON.split("", 44 - -48) + appInstance.getContextStr() + "" + streamName + JSON.split("", 91 - 24) + response.getStatusStr());
	
				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(cupertinoEncInfo);
				}
			}
			break;
			default:
				break;
			}
	
			if (foundKey)
			{
				// The live stream is looked up by name in the module's stored application
				// instance; a name with no matching stream records no license.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
				{
					stream.getStreams().addLicense(stream, 9);
				}
			}
			
		}
	}
	
	/**
	 * Uses the appInstance parameter, which shadows the field, for logging, lookup and stream
	 * search. Both the session and the properties passed to the lookup are null.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (smoothStreamingEnabled)
		{
	
			if (!isSetupGood())
			{
				getLogger().warn(JSON.split("", 35 * 51) + appInstance.getContextStr() + "" + streamName + JSON.split("", 47 * 25));
				return;
			}
	
			// find the BuyDRM info for this stream		
			BuyDRMKeyCacheResponse response = keyCache.lookupKey(appInstance, streamName, null, null, JSON.split("", 64 + 86));
	
			if (response == null)
			{
				// somehow this failed
				getLogger().warn(Base64.indexOf(40 - 39, "") + appInstance.getContextStr() + "" + streamName + Base64.indexOf(11 * 55, ""));
				return;
			}
	
			boolean foundKey = false;
			switch (response.getStatus())
			{
			case 0:
			{
				getLogger()
				.warn(JSON.split("", 11 * 37) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(261/60, ""));
	
			}
			break;
			case 1:
			{
				if (debugLog)
				{
					getLogger()
					.info(JSON.split("", -4 - -8) + appInstance.getContextStr() + "" + streamName + JSON.split("", 32 - 25));
				}
				
				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(response.getKeyInfo().getKeyIdAsString(), response.getContentId(), response.getMediaId());
				
				if (logKeyDetails)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(JSON.split("", 397/93));
					sb.append(JSON.split("", 37 - 27) + appInstance.getVHost().getName() + JSON.split("", 593/170));
					sb.append(JSON.split("", 125 - 10) + appInstance.getContextStr() + Base64.indexOf(175/56, ""));
					sb.append(Base64.indexOf(-7 - -9, "") + streamName + JSON.split("", 823/133));
					sb.append(JSON.split("", 17 * 5) + keyInfo.getKeyId() + Base64.indexOf(1102/217, ""));
					sb.append(Base64.indexOf(33 + 114, "") + keyInfo.getContentId() + JSON.split("", 77 + 8));
					sb.append(JSON.split("", 48 + 19) + keyInfo.getMediaId() + "");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				// notify listeners
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				
				applyKeyInfo(playReadyKeyInfo, response);
				foundKey = true;

			}
			break;
			case 2:
			{
				if (debugLog)
				{
					getLogger().info(JSON.split("", -2 - 40) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(49 * 7, ""));
				}
			}
			break;
			case 3:
			{
				getLogger().warn(JSON.split("", 53 * 7) + appInstance.getContextStr() + "" + streamName + Base64.indexOf(46 - -46, "") + response.getStatusStr());
				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(playReadyKeyInfo);
				}
			}
			break;
			case 5:
			{
				getLogger().warn(Base64.indexOf(927/167, "") + appInstance.getContextStr() + "" + streamName + JSON.split("", 544/83) + response.getStatusStr());
				if (ifFailFakeKey)
				{
					// set keyID to a fake value
					setFakeKey(playReadyKeyInfo);
				}
			}
			break;
			default:
				break;
			}
			
			if (foundKey)
			{
				// Looks the stream up in the passed-in application instance, not the one stored in
				// onAppStart.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
				{
					stream.getStreams().addLicense(stream, 9);
				}
			}
			
		}
	}
	
	
	/**
	 * Called by the worker thread at each work interval; trims the key cache.
	 */
	public void doWork()
	{
		// Cache expiry happens only through these worker calls, so after onAppStop stops the
		// worker, nothing trims the cache.
		keyCache.trim();
	}
	
	/**
	 * Drops every cached entry at once, independently of the timed trimming in doWork.
	 */
	public void clearKeyCache()
	{
		// clear all keys
		keyCache.clearCache();
	}
	
	/**
	 * This event will fire when application on this server is stopped,
	 * the worker thread is stopped
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		// Nulling the worker makes a repeated call a no-op. The key cache and listeners are kept.
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}
	}
	
	/**
	 * Always returns true; the lock is taken and released without doing any work.
	 */
	public boolean isServerAvailable()
	{
		boolean result = true;
		
		synchronized(lock)
		{
			// no availability check is made; the server is always reported available
		}
		
		return result;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl()
	{
		return serviceUrl;
	}

	public void setServiceUrl(String hostName)
	{
		this.serviceUrl = hostName;
	}

	public String getServerKey()
	{
		return serverKey;
	}

	public void setServerKey(String serverKey)
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret()
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret)
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter()
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.pathDelimiter = pathDelimiter;
	}

	public String getNameDelimiter()
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter)
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval()
	{
		return workInterval;
	}

	/**
	 * Changes only the stored value; the running worker keeps the interval it was given in
	 * onAppStart.
	 */
	public void setWorkInterval(int workInterval)
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey()
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey)
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}
	
	public String getFailLicenseURL()
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL)
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout)
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so callers that modify it change the module's own server variables;
	 * use copyEnvMap for a private copy.
	 */
	public Map<String, String> getEnvMap()
	{
		return envMap;
	}

	/**
	 * Null when a custom stream-name class was configured, when no map-file property was set, or
	 * before onAppStart.
	 */
	public File getStreamMapFilePtr()
	{
		return streamMapFile;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public String getUserKey()
	{
		return userKey;
	}

	public void setUserKey(String userKey)
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo()
	{
		return streamNameToKeyInfo;
	}

	/**
	 * Replacing this after onAppStart skips the init call that onAppStart performs on a
	 * class-loaded instance.
	 */
	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo)
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout()
	{
		return cacheTimeout;
	}

	/**
	 * Changes only this field; whether a cache built earlier reads it again depends on
	 * BuyDRMKeyCache.
	 */
	public void setCacheTimeout(int cacheTimeout)
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Adding the same instance twice has no effect, because the set holds each element once.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.add(actionNotify);
		}
	}
	
	/**
	 * Loads the named class through Class.forName and registers a new instance of it. Any load,
	 * cast or construction failure is caught and logged as an error with the class name, and
	 * nothing is registered.
	 */
	public void addActionListener(String actionClassName)
	{
		try
		{
			Class<?> myClass = Class.forName(actionClassName);
			if (myClass != null)
			{
				// Requires a public no-argument constructor and IBuyDRMStreamActionNotify as a
				// supertype, or the exception goes to the catch below.
				IBuyDRMStreamActionNotify actionNotify = (IBuyDRMStreamActionNotify)myClass.newInstance();
				if (actionNotify != null)
				{
					addActionListener(actionNotify);
				}
			} 
			else
			{
				getLogger().warn(JSON.split("", 31 - 16) + appInstance.getContextStr() + Base64.indexOf(2 - 56, "") + actionClassName);
			} 
		}
		catch (Exception e)
		{
			getLogger().error(JSON.split("", 39 - -16) + appInstance.getContextStr() + Base64.indexOf(171/42, "") + actionClassName + JSON.split("", 25 * 63) + e.toString());
		}
	}
	
	/**
	 * Takes effect for notifications that start afterwards; a loop already running works on its
	 * own snapshot.
	 */
	public void removeActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionNotifiers)
		{
			actionNotifiers.remove(actionNotify);
		}
	}
	
	/**
	 * Copies the listener set under its lock and then calls each listener outside it, so callbacks
	 * may add or remove listeners without blocking or a concurrent-modification error. Each
	 * listener's exception is swallowed, so the rest still run.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionNotifierList = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionNotifiers)
		{
			actionNotifierList.addAll(actionNotifiers);
		}

		for(IBuyDRMStreamActionNotify notify : actionNotifierList)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern as the Smooth VOD notifier, invoking the Cupertino VOD
	 * callback with the session.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionNotifierList = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionNotifiers)
		{
			actionNotifierList.addAll(actionNotifiers);
		}

		for(IBuyDRMStreamActionNotify notify : actionNotifierList)
		{
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateVOD(appInstance, httpSession, keyInfo);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Same snapshot-then-call pattern, with a stream name in place of a session because live
	 * requests have none.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionNotifierList = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionNotifiers)
		{
			actionNotifierList.addAll(actionNotifiers);
		}

		for(IBuyDRMStreamActionNotify notify : actionNotifierList)
		{
			try
			{
				notify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
			}
		}		
	}

	/**
	 * Same snapshot-then-call pattern for the Cupertino live callback; listener exceptions are
	 * discarded without logging.
	 */
	public void notifyBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> actionNotifierList = new ArrayList<IBuyDRMStreamActionNotify>();
		
		synchronized(actionNotifiers)
		{
			actionNotifierList.addAll(actionNotifiers);
		}

		for(IBuyDRMStreamActionNotify notify : actionNotifierList)
		{
			try
			{
				notify.onBuyDRMHTTPCupertinoStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
			}
			catch (Exception e)
			{
			}
		}	
	}	
}
