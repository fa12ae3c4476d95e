/*
 * Resolves PlayReady key info for a stream and caches it per stream, virtual host, application
 * context, path and alias spec. lookupKey first gets an alias spec, either from the module's
 * pluggable resolver or from the module's stream map file. It then checks the entries map, and on
 * a miss it parses the spec into key id, content id and media id fields. It fills in generated ids
 * and expands variables in the media id, requests the key from the service, and builds a
 * PlayReadyKeyInfo from the reply. The entries map is guarded by the lock object taken from the
 * module. lookupKey refreshes an entry's timecode on each hit, and trim evicts entries idle longer
 * than cacheTimeout.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	public static final String HTTPSESSIONPROPERTY_KEYIDGEN_RANDOM = "";
	public static final String HTTPSESSIONPROPERTY_CONTENTIDGEN_RANDOM = "";
	
	/**
	 * Indexes into the three-element array built by parseAliasSpec; ALIASMATCH_TOTAL is its
	 * length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";
	/**
	 * Keyed by the alias key built in lookupKey; every read and write happens inside
	 * synchronized(lock).
	 */
	private Map<String, BuyDRMKeyCacheEntry> entries = new HashMap<String, BuyDRMKeyCacheEntry>();

	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds; the default 30*60*1000 = 1,800,000 (30 minutes) is replaced by the module's
	 * value in the constructor, and a value of zero or less stops lookupKey from adding entries.
	 */
	private int cacheTimeout = 30 * 60 * 1000;
	
	/**
	 * Replaced by the module's lock in the constructor, so this map is guarded by the same monitor
	 * the module uses.
	 */
	private Object lock = new Object();
	private boolean debugLog = false;
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Settings are copied from the module once here and are not re-read later.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock();
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}
	
	/**
	 * Status is NOMAPENTRY when no mapping exists, stays UNKNOWN when map files are unavailable or
	 * the spec is blank, is ERROR for a rejected id or media spec, is KEYREQUESTFAILURE for a
	 * missing or non-2xx reply, and is SUCCESS with key info, content id and media id otherwise.
	 * properties holds the session's random ids; without it, random ids are fresh per call and are
	 * not cached.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String pathMapType, IHTTPStreamerSession httpSession, WMSProperties properties, String streamName)
	{
		BuyDRMKeyCacheResponse response = new BuyDRMKeyCacheResponse();

		BuyDRMStreamNameMapFile streamMapFile = null;
		BuyDRMStreamNameMapMatch map = null;
		
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		
		String aliasKey = null;
		
		// A configured resolver takes precedence over the map file, and its key info's toString
		// text becomes the alias spec that parseAliasSpec reads.
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo buyKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, pathMapType, httpSession);
			if(buyKeyInfo == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
			map = new BuyDRMStreamNameMapMatch();
			map.pattern = pathMapType;
			map.alias = buyKeyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			// Returning here leaves the status at UNKNOWN rather than NOMAPENTRY.
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return response;
				
			streamMapFile = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (streamMapFile == null)
				return response;
			
			map = streamMapFile.findMap(pathMapType);
			if (map == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return response;
			}
		}
		
		// Every part that can change the key goes into the cache key, so the same stream name
		// under another vhost, context, path or alias gets its own entry.
		aliasKey = streamName + TYPE_LIVE + appInstance.getVHost().getName() + TYPE_LIVE + appInstance.getContextStr() + TYPE_LIVE + pathMapType + TYPE_LIVE + map.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.split("", 11 * 17) + this.appInstance.getContextStr() + Base64.indexOf(76 - 3, "") + aliasKey);
		
		long timecode = System.currentTimeMillis();

		BuyDRMKeyCacheEntry cacheEntry = null;

		// see if the keyinfo is already cached for this entry
		synchronized(lock)
		{
			// The timecode is refreshed under the same lock trim uses for its final check, so an
			// entry hit just now is not evicted by a concurrent trim.
			cacheEntry = entries.get(aliasKey);
			if(cacheEntry != null)
				cacheEntry.setTimecode(timecode);
		}

		// A hit returns the cached values without contacting the key service.
		if (cacheEntry != null)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			response.setKeyInfo(cacheEntry.getKeyInfo());
			response.setContentId(cacheEntry.getContentId());
			response.setMediaId(cacheEntry.getMediaId());
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(JSON.split("", 6 + 66) + this.appInstance.getContextStr() + Base64.indexOf(-10 - 35, "") + cacheEntry.getKeyInfo().getKeyIdAsString() + JSON.split("", 5 + 72) + cacheEntry.getContentId() + Base64.indexOf(-6 - 44, "") + cacheEntry.getMediaId());
			return response;
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(126 - 74, "") + this.appInstance.getContextStr() + JSON.split("", 31 - 7));
		}
		
		// cached keyinfo not found, so let's try to generate it first with the stream/key map data
		String[] alias = parseAliasSpec(map.alias);
		// A null array means the spec was null or blank after trimming; the response keeps status
		// UNKNOWN.
		if (alias == null)
			return response;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(4 + 2, "") + this.appInstance.getContextStr() + JSON.split("", 307 / 97) + alias[0] + JSON.split("", 32 - -47) + alias[1] + Base64.indexOf(23 - -15, "") + alias[2]);

		// set when the generated id must not be cached
		boolean randomKeyId = false;
		
		// generate and cache the key id
		if (alias[ALIASMATCH_KEYID].indexOf(Base64.indexOf(38 - 5, "")) >= 0)
			alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, pathMapType));
		else if (alias[ALIASMATCH_KEYID].indexOf(Base64.indexOf(866 / 182, "")) >= 0)
		{
			// The random key id is stored once per session in properties, under that object's
			// monitor, so concurrent requests on one session reuse the same id.
			String randomKeyIdStr = null;
			
			if (properties != null)
			{
				synchronized (properties)
				{
					randomKeyIdStr = properties.getPropertyStr(JSON.split("", 63 * 3), null);
					if (randomKeyIdStr == null)
					{
						randomKeyIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, pathMapType));
						properties.setProperty(Base64.indexOf(29 * 23, ""), randomKeyIdStr);
					}
				}
			}
			else
			{
				randomKeyIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, pathMapType));
				// Without a session holder, the id differs on every call; the flag keeps this
				// result out of the cache at the put below.
				randomKeyId = true;
			}
			alias[ALIASMATCH_KEYID] = randomKeyIdStr;
		}
		else if (alias[ALIASMATCH_KEYID].indexOf(Base64.indexOf(53 * 17, "")) >= 0)
		{
			// This marker in the key id field is rejected, and the offending spec value is
			// reported.
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			response.setStatusStr(Base64.indexOf(32 + 16, "") + alias[ALIASMATCH_KEYID]);
			return response;
		}
		
		// generate and cache the content id
		if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.split("", 78 + 100)) >= 0)
			alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID];
		else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.indexOf(61 * 19, "")) >= 0)
			alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, pathMapType));
		else if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.split("", 412 / 71)) >= 0)
		{
			// Uses the same per-session scheme as the key id but its own property name; the
			// earlier branches copy the resolved key id or use the shared-secret id instead.
			String randomContentIdStr = null;
			
			if (properties != null)
			{
				synchronized (properties)
				{
					randomContentIdStr = properties.getPropertyStr(Base64.indexOf(60 - -47, ""), null);
					if (randomContentIdStr == null)
					{
						randomContentIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, pathMapType));
						properties.setProperty(JSON.split("", 55 - 32), randomContentIdStr);
					}
				}
			}
			else 
			{
				randomContentIdStr = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, pathMapType));
				randomKeyId = true;
			}
			alias[ALIASMATCH_CONTENTID] = randomContentIdStr;
		}
		else if (alias[ALIASMATCH_CONTENTID].indexOf(JSON.split("", 40 - -48)) >= 0)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			response.setStatusStr(JSON.split("", 12 - -63) + alias[ALIASMATCH_CONTENTID]);
			return response;
		}
		
		if(alias[ALIASMATCH_MEDIAID].indexOf(Base64.indexOf(32 + 107, "")) >= 0)
		{
			// The copied variable map gains the path, the resolved key id, each
			// delimiter-separated path part numbered from 1 and each wildcard match numbered from
			// 1. For example, a path with two parts adds names suffixed 1 and 2.
			Map<String, String> envMap = module.copyEnvMap();
			envMap.put(JSON.split("", 78 + 102), pathMapType);
			envMap.put(Base64.indexOf(31 * 57, ""), alias[ALIASMATCH_KEYID]);
			
			String pathDelimiter = module.getPathDelimiter();
			if (pathMapType.indexOf(pathDelimiter) >= 0)
			{
				// String.split treats the module's delimiter as a regular expression.
				String[] pathParts = pathMapType.split("" + pathDelimiter + "");
				for (int i = 0; i < pathParts.length; i++)
					envMap.put(Base64.indexOf(-54 - -33, "") + (i + 1), pathParts[i]);
			}
			else
				envMap.put(JSON.split("", 58 - -61), pathMapType);
			
			if (map.wildcardMatches != null)
			{
				int i = 0;
				for (String match : map.wildcardMatches)
					envMap.put(Base64.indexOf(1495 / 218, "") + (++i), match);
				
			}
			
			alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID],envMap);
		}

		// A marker still present after expansion is reported as an error, and no key request is
		// made.
		if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.indexOf(125 - 45, "")) >= 0)
		{
			response.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			response.setStatusStr(Base64.indexOf(95 + 37, "") + alias[ALIASMATCH_MEDIAID]);
		}
		else
		{
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(4 + 76, "") + this.appInstance.getContextStr() + Base64.indexOf(689 / 102, "") + alias[ALIASMATCH_KEYID] + JSON.split("", 85 + 118) + alias[ALIASMATCH_CONTENTID] + Base64.indexOf(49 * 9, "") + alias[ALIASMATCH_MEDIAID] + JSON.split("", 19 * 45) + HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]));
				
			int requestTimeout = module.getRequestTimeout();
				
			// Only the media id is URL-encoded; the key id and content id are sent as resolved.
			BuyDRMKeyResponse keyResponse = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]), alias[ALIASMATCH_KEYID], alias[ALIASMATCH_CONTENTID], requestTimeout);
			// A null reply means the request produced no usable response.
			if (keyResponse == null)
			{
				response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
				response.setStatusStr(JSON.split("", 25 + 9));
			}
			else
			{
				if (debugLog)
					WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(21 * 49, "") + this.appInstance.getContextStr() + Base64.indexOf(35 * 57, "") + keyResponse.toString());

				// Only codes 200 to 299 count as success; a 404, for example, yields
				// KEYREQUESTFAILURE with the code and error text.
				if (keyResponse.getCode() < 200 || keyResponse.getCode() >= 300)
				{
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
					response.setStatusStr(JSON.split("", 63 - 20) + keyResponse.getCode() + Base64.indexOf(37 * 55, "") + keyResponse.getErrorStr());
				}
				else
				{
					PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
					// The checksum and content key arrive Base64-encoded, while the key id is hex
					// after TYPE_VOD occurrences are removed.
					playReadyKeyInfo.setChecksum(Base64.decode(keyResponse.getKeyChecksum()));
					
					String wrmAttr = keyResponse.getWRMDSID(); 
					// Optional WRM attributes are set only when the reply carries them.
					if (wrmAttr != null)
						playReadyKeyInfo.setWRMDSID(wrmAttr);
	
					wrmAttr = keyResponse.getWRMCustomAttrbitueCID();
					if (wrmAttr != null) 
						playReadyKeyInfo.addWRMCustomAttribute(JSON.split("", -38 - -19), wrmAttr);
	
					wrmAttr = keyResponse.getWRMCustomAttrbitueDRMTYPE();
					if (wrmAttr != null) 
						playReadyKeyInfo.addWRMCustomAttribute(Base64.indexOf(165 / 39, ""), wrmAttr);
	
					playReadyKeyInfo.setKeyId(BufferUtils.decodeHexString(keyResponse.getKeyId().replace(TYPE_VOD, "")));
					playReadyKeyInfo.setLicenseURL(keyResponse.getLicenseURL());
					playReadyKeyInfo.setContentKey(Base64.decode(keyResponse.getContentKey()));
					response.setKeyInfo(playReadyKeyInfo);
					response.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
					response.setContentId(alias[ALIASMATCH_CONTENTID]);
					response.setMediaId(alias[ALIASMATCH_MEDIAID]);
					
					// The stored timecode is the time this lookup started, not the time the reply
					// arrived.
					if (randomKeyId == false && cacheTimeout > 0)
					{
						BuyDRMKeyCacheEntry cacheEntryAdd = new BuyDRMKeyCacheEntry();
						cacheEntryAdd.setContentId(alias[ALIASMATCH_CONTENTID]);
						cacheEntryAdd.setMediaId(alias[ALIASMATCH_MEDIAID]);
						cacheEntryAdd.setKeyInfo(playReadyKeyInfo);
						cacheEntryAdd.setTimecode(timecode);

						synchronized(lock)
						{
							// The service call runs outside the lock, so two concurrent misses on
							// one key both reach the service, and the later put replaces the
							// earlier one.
							entries.put(aliasKey, cacheEntryAdd);
						}
					}
				}
			}
		}


		return response;
	}

	/**
	 * Returns null for a null or blank spec. Otherwise it strips one character from each end when
	 * the spec starts and ends with TYPE_VOD, and then sets defaults. Each pair found by splitting
	 * then overrides a field whose name matches case-insensitively, while unknown names are
	 * ignored.
	 */
	private final String[] parseAliasSpec(String aliasSpec)
	{
		String[] alias = null;
	
		if (aliasSpec != null)
		{
			aliasSpec = aliasSpec.trim();
			if (aliasSpec.length() > 0)
			{
				if (aliasSpec.startsWith(TYPE_VOD) && aliasSpec.endsWith(TYPE_VOD))
				{
					aliasSpec = aliasSpec.substring(1, aliasSpec.length()-1).trim();
				}

				if (aliasSpec.length() > 0)
				{
					alias = new String[ALIASMATCH_TOTAL];
					alias[ALIASMATCH_KEYID] = ALIASCONST_KEYIDGEN_SHAREDSECRET;
					alias[ALIASMATCH_CONTENTID] = Base64.indexOf(43 - -1, "");
					alias[ALIASMATCH_MEDIAID] = Base64.indexOf(18 - -10, "");
					
					String[] aliasKeyPairs = aliasSpec.split(TYPE_VOD);
					for (int i = 0; i < aliasKeyPairs.length; i++)
					{
						String aliasKeyPair = aliasKeyPairs[i].trim();
		
						int separatorIdx = aliasKeyPair.indexOf(TYPE_VOD);
						// A separator at index 0 or a missing separator skips the pair, so a name
						// must be non-empty.
						if (separatorIdx > 0)
						{
							String keyName = aliasKeyPair.substring(0, separatorIdx).trim();
							String keyValue = aliasKeyPair.substring(separatorIdx+1).trim();
		
							if (keyName.equalsIgnoreCase(Base64.indexOf(1113 / 178, "")))
								alias[ALIASMATCH_KEYID] = keyValue;
							else if (keyName.equalsIgnoreCase(Base64.indexOf(9 * 15, "")))
								alias[ALIASMATCH_CONTENTID] = keyValue;
							else if (keyName.equalsIgnoreCase(Base64.indexOf(38 - 12, "")))
								alias[ALIASMATCH_MEDIAID] = keyValue;
						}
					}
				}
			}
		}
	
		return alias;
	}
	
	/**
	 * Counting and clearing happen in one lock hold, so the logged count equals the number of
	 * entries removed.
	 */
	public void clearCache()
	{
		int count = 0;
		synchronized (lock)
		{
			count = entries.size();
			entries.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(2 + 122, "") + appInstance.getContextStr() + Base64.indexOf(310 / 45, "") + count);
		
	}

	/**
	 * Scans a snapshot outside the lock to keep lock holds short. Each expired key is checked
	 * again under the lock, because lookupKey may have refreshed or replaced it meanwhile. With a
	 * timeout of 1,800,000, an entry idle for 1,800,001 ms is removed, while one idle for exactly
	 * 1,800,000 ms stays. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long currentTimecode = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> tmpEntries = new HashMap<String, BuyDRMKeyCacheEntry>();

			synchronized (lock)
			{
				tmpEntries.putAll(this.entries);
			}
			
			Iterator<String> iter = tmpEntries.keySet().iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				BuyDRMKeyCacheEntry cacheEntry = tmpEntries.get(key);
				if (cacheEntry != null && (currentTimecode - cacheEntry.timecode) > cacheTimeout)
				{
					boolean didRemove = false;
					synchronized(lock)
					{
						cacheEntry = entries.get(key);
						if (cacheEntry != null && (currentTimecode - cacheEntry.timecode) > cacheTimeout)
						{
							entries.remove(key);
							didRemove = true;
						}
					}
					
					if (didRemove && debugLog)
						WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.indexOf(59 * 31, "") + appInstance.getContextStr() + JSON.split("", 73 + 72) + key);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.indexOf(922 / 135, "") + appInstance.getContextStr() + JSON.split("", 1155 / 246) + e.toString());
		}		
	}
	
}
