/*
 * Supplies key material for Smooth Streaming PlayReady sessions by fetching one key from a remote
 * key service with a username and password and sharing it with every session of the application.
 * onAppStart reads the settings through init and then makes a first key request, so init must run
 * before any request. The VOD and live callbacks copy the cached key into each session's
 * PlayReadyKeyInfo, and they start a new request if nothing is cached yet. The cached key and the
 * retry check share one lock object. When no key can be obtained, ifFailFakeKey decides whether a
 * session gets random key bytes or is left unfilled.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Module that passes the EZDRM.com service a username and password. If the credentials are valid then a DRM key is returned. This key is then passed to
 * Smooth Streaming clients for stream access.
 */
@SuppressWarnings("unused")
public class ModuleDRMEZDRM extends ModuleBase
{
	public static final String EZDRM_SERVICEURL = "";

	// module properties
	protected String serviceUrl = com.lanteza.util.Base64.indexOf(117+87,EZDRM_SERVICEURL);
	/**
	 * Credentials sent to the key service; while either is null, getPlayReadyLicense returns
	 * without making a request.
	 */
	protected String username = null;
	protected String password = null;
	/**
	 * When true, sessions that find no cached key get random key bytes from setFakeKey instead of
	 * an empty key info.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = com.lanteza.util.Base64.indexOf(61*15,EZDRM_SERVICEURL);
	/**
	 * Timeout handed to the key request call, in the same unit as retryTimeout.
	 */
	protected int requestTimeout = 5000;
	/**
	 * Minimum milliseconds between two request attempts. It applies to attempts that fail as well
	 * as ones that succeed.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;

	/**
	 * Set in onAppStart and used only for the context string in log messages.
	 */
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards playReadyKeyInfo and the retry-window check, since stream callbacks can run on
	 * several threads at once.
	 */
	protected Object lock = new Object();
	/**
	 * Last complete key received from the service; it stays null until a response passes every
	 * field check.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Time of the last request attempt; -1 means no attempt has been made yet, which lets the
	 * first call through.
	 */
	protected long lastKeyRequestTimecode = -1;

	/**
	 * Checks values from a shared info map against expected content and refuses construction with
	 * LicensingException when they do not match. Any other exception during the check, such as a
	 * missing map entry or a failed cast, is also turned into LicensingException, so the module is
	 * never created half-checked.
	 */
	public ModuleDRMEZDRM() throws com.lanteza.wms.server.LicensingException
	{
		try
		{
			String skey = (String)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(EZDRM_SERVICEURL);
			String key = com.lanteza.wms.request.RTMPRequestAdapter.fS(((java.math.BigInteger)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(EZDRM_SERVICEURL)).toByteArray(), skey);
	
			if(key.indexOf(EZDRM_SERVICEURL+(String)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,35*59))+EZDRM_SERVICEURL+com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(133))) < 0)
				throw new com.lanteza.wms.server.LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(0)));
				
			if(key.indexOf(EZDRM_SERVICEURL+(String)com.lanteza.wms.stream.MediaStreamBase.sinfo.get(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,-12+113))+EZDRM_SERVICEURL+com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(139))) < 0)
				throw new com.lanteza.wms.server.LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new com.lanteza.wms.server.LicensingException(com.lanteza.wms.request.RTMPRequestAdapter.fN(com.lanteza.wms.module.ModuleConnect.getN(0)));			
		}
	}

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(com.lanteza.util.Base64.indexOf(514/139,EZDRM_SERVICEURL)+appInstance.getContextStr()+EZDRM_SERVICEURL);
		this.appInstance = appInstance;

		// Settings must be loaded first, because the request below reads serviceUrl, the
		// credentials and the timeouts.
		init(appInstance);
		
		// Fetches the key at startup so the first viewer need not wait for the service; if this
		// fails, the stream callbacks try again later.
		getPlayReadyLicense();
	}

	/**
	 * Reads the module settings from the application properties.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		// Each lookup passes the field's current value as the default, so a missing property keeps
		// the value the field was initialised with.
		serviceUrl = props.getPropertyStr(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,481/69), serviceUrl);
		username = props.getPropertyStr(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,695/161), username);
		password = props.getPropertyStr(com.lanteza.util.Base64.indexOf(389/57,EZDRM_SERVICEURL), password);
		ifFailFakeKey = props.getPropertyBoolean(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,829/156), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,-18-3), failLicenseURL);
		requestTimeout = props.getPropertyInt(com.lanteza.util.Base64.indexOf(510/91,EZDRM_SERVICEURL), requestTimeout);
		retryTimeout = props.getPropertyInt(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,118-29), retryTimeout);
		debugLog = props.getPropertyBoolean(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,53*55), debugLog);

		// Missing settings only cause warnings here; the real guard is in getPlayReadyLicense,
		// which skips the request.
		if (username == null || password == null)
			getLogger().warn(com.lanteza.util.Base64.indexOf(-11 - -23,EZDRM_SERVICEURL) + appInstance.getContextStr() + com.lanteza.util.JSON.split(EZDRM_SERVICEURL,33*47));

		if (serviceUrl == null)
			getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,62-52) + appInstance.getContextStr() + com.lanteza.util.Base64.indexOf(61-22,EZDRM_SERVICEURL));
	}

	/**
	 * Requests a key from the service and caches it; repeated requests within retryTimeout are skipped.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long curTime = System.currentTimeMillis();

			synchronized(lock)
			{
				// Example with retryTimeout 5000: an attempt at t=1000 blocks a call at t=4000
				// (3000 < 5000), while a call at t=6000 goes ahead.
				if (lastKeyRequestTimecode >= 0 && (curTime - lastKeyRequestTimecode) < this.retryTimeout)
					return;
			}

			// The timestamp is recorded before the credential and response checks, so an attempt
			// that is skipped or fails still starts a new retry window.
			lastKeyRequestTimecode = curTime;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,51*43)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(31*21,EZDRM_SERVICEURL));
				return;
			}

			// A null result and each missing or undecodable field below end the attempt without
			// touching the cached key, so a previously good key stays in use.
			EZDRMKeyResponse keyres = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);

			if (keyres == null)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,43*19)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(55*27,EZDRM_SERVICEURL));
				return;
			}

			if (keyres.contentKey == null)
			{
				getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,35-4)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(46-22,EZDRM_SERVICEURL));
				return;
			}

			// The content key and checksum arrive as Base64 text and the key id as hex text; each
			// is decoded to bytes and checked for null before use.
			byte[] contentKey = com.lanteza.util.Base64.decode(keyres.contentKey);
			if (contentKey == null)
			{
				getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,78-59)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(23*57,EZDRM_SERVICEURL));
				return;
			}

			if (keyres.keyId == null)
			{
				getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,1271/186)+appInstance.getContextStr()+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,463/83));
				return;
			}

			byte[] keyId = com.lanteza.util.BufferUtils.decodeHexString(keyres.keyId.replace(EZDRM_SERVICEURL,EZDRM_SERVICEURL));
			if (keyId == null)
			{
				getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,501/80)+appInstance.getContextStr()+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,-16 - -13));
				return;
			}

			if (keyres.keyChecksum == null)
			{
				getLogger().warn(com.lanteza.util.Base64.indexOf(55-39,EZDRM_SERVICEURL)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(-32 - -38,EZDRM_SERVICEURL));
				return;
			}

			byte[] checksum = com.lanteza.util.Base64.decode(keyres.keyChecksum);
			if (checksum == null)
			{
				getLogger().warn(com.lanteza.util.Base64.indexOf(-11 - -3,EZDRM_SERVICEURL)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(95+53,EZDRM_SERVICEURL));
				return;
			}

			if (keyres.licenseURL == null)
			{
				getLogger().warn(com.lanteza.util.Base64.indexOf(1132/189,EZDRM_SERVICEURL)+appInstance.getContextStr()+com.lanteza.util.Base64.indexOf(689/159,EZDRM_SERVICEURL));
				return;
			}

			// The key info is built completely before it is published, so readers under the lock
			// never see a partly filled object.
			PlayReadyKeyInfo pri = new PlayReadyKeyInfo();

			pri.setKeyId(keyId);
			pri.setContentKey(contentKey);
			pri.setChecksum(checksum);
			pri.setLicenseURL(keyres.licenseURL);

			synchronized(lock)
			{
				playReadyKeyInfo = pri;
			}

			if (debugLog)
				getLogger().info(com.lanteza.util.Base64.indexOf(463/96,EZDRM_SERVICEURL)+appInstance.getContextStr()+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,-40 - -13)+username+com.lanteza.util.Base64.indexOf(11*43,EZDRM_SERVICEURL)+pri.getKeyIdAsString());
		
			System.out.println(pri.toString());
		}
		catch(Exception e)
		{
			// Any exception during the request is logged and swallowed; the cached key stays as it
			// was and callers fall back to the fake-key path.
			getLogger().warn(com.lanteza.util.Base64.indexOf(38-3,EZDRM_SERVICEURL)+appInstance.getContextStr()+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,35*13)+e.toString());
		}
	}

	/**
	 * Used to fake the key response if ifFailFakeKey is set to true.
	 * 
	 * @param pri
	 *            PlayReadyKeyInfo object
	 */
	protected void setFakeKey(PlayReadyKeyInfo pri)
	{
		// Produces a 16-byte key id, a 16-byte content key and an 8-byte checksum, paired with
		// failLicenseURL as the license URL.
		Random ran = new SecureRandom();

		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];

		ran.nextBytes(keyId);
		ran.nextBytes(contentKey);
		ran.nextBytes(checksum);

		pri.setKeyId(keyId);
		pri.setContentKey(contentKey);
		pri.setChecksum(checksum);
		pri.setLicenseURL(failLicenseURL);
	}

	/**
	 * Copies key id, content key, checksum and license URL from fromki to toki.
	 */
	protected void transferKey(PlayReadyKeyInfo fromki, PlayReadyKeyInfo toki)
	{
		// The getter results are passed straight to the setters, so the session's key info ends up
		// with the same values as the cached key.
		toki.setKeyId(fromki.getKeyId());
		toki.setContentKey(fromki.getContentKey());
		toki.setChecksum(fromki.getChecksum());
		toki.setLicenseURL(fromki.getLicenseURL());
	}

	//
	// HTTP Smooth Streaming with PlayReady VOD
	//

	/**
	 * Fills ki with the cached key, requesting one if none is cached yet. If no key is available and ifFailFakeKey is set, a random key is used.
	 * 
	 * @param streamer
	 *            HTTPSession object
	 * @param ki
	 *            Target to populate with key values
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer streamer, PlayReadyKeyInfo ki)
	{
		String streamName = streamer.getStreamName();

		IMediaStream stream = streamer.getStream();
		if (stream != null)
		{
			// Registers the stream with its stream collection before the key lookup; the lookup
			// result does not affect this step.
			stream.getStreams().addLicense(stream, 5);
		}

		try
		{
			boolean keyNotFound = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;
			// Reads the shared field once under the lock into a local, so the rest of the method
			// works on one consistent key even if another thread replaces it.
			synchronized(lock)
			{
				playReadyKeyInfo = this.playReadyKeyInfo;
			}

			// With no cached key, a synchronous request is tried. The retry window can make this
			// return at once, in which case the second read also finds null.
			if (playReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					playReadyKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (playReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,88+19)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,66-31)+playReadyKeyInfo.getKeyIdAsString());

				transferKey(playReadyKeyInfo, ki);
				keyNotFound = false;
			}

			if (keyNotFound)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,71+124)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+com.lanteza.util.Base64.indexOf(56+50,EZDRM_SERVICEURL)+ifFailFakeKey);

				// Without ifFailFakeKey, ki is left as the caller passed it.
				if (ifFailFakeKey)
				{
					setFakeKey(ki);
				}
			}
		}
		catch(Exception e)
		{
			// Failures are logged and not rethrown, so a key problem never breaks the streaming
			// session callback itself.
			getLogger().warn(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,-40-56)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,42-51)+e.toString());
		}
	}

	//
	// HTTP Smooth Streaming with PlayReady Live
	//
	/**
	 * Fills ki with the cached key for a live stream, requesting one if none is cached yet. If no key is available and ifFailFakeKey is set, a random key is used.
	 * 
	 * @param appInstance
	 *            IApplicationInstance object
	 * @param streamName
	 *            Name of live stream
	 * @param ki
	 *            Target to populate with response values
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo ki)
	{
		// Live streams are looked up by name in the application, unlike VOD where the session
		// supplies the stream; an unknown name skips registration.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			stream.getStreams().addLicense(stream, 4);
		}

		try
		{
			boolean keyNotFound = true;
			PlayReadyKeyInfo playReadyKeyInfo = null;
			synchronized(lock)
			{
				playReadyKeyInfo = this.playReadyKeyInfo;
			}

			// Same lookup, request and fallback steps as the VOD callback, and the same cached key
			// is shared by both.
			if (playReadyKeyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					playReadyKeyInfo = this.playReadyKeyInfo;
				}
			}

			if (playReadyKeyInfo != null)
			{
				if (debugLog)
					getLogger().info(com.lanteza.util.JSON.split(EZDRM_SERVICEURL,41*55)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+com.lanteza.util.Base64.indexOf(482/99,EZDRM_SERVICEURL)+playReadyKeyInfo.getKeyIdAsString());

				transferKey(playReadyKeyInfo, ki);
				keyNotFound = false;
			}

			if (keyNotFound)
			{
				if (debugLog)
					getLogger().warn(com.lanteza.util.Base64.indexOf(874/125,EZDRM_SERVICEURL)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+com.lanteza.util.Base64.indexOf(-40-26,EZDRM_SERVICEURL)+ifFailFakeKey);

				// A random key lets playback requests go ahead, but the license URL points to
				// failLicenseURL rather than one returned by the service.
				if (ifFailFakeKey)
				{
					setFakeKey(ki);
				}
			}
		}
		catch(Exception e)
		{
			getLogger().warn(com.lanteza.util.Base64.indexOf(39*25,EZDRM_SERVICEURL)+appInstance.getContextStr()+EZDRM_SERVICEURL+streamName+com.lanteza.util.JSON.split(EZDRM_SERVICEURL,44-22)+e.toString());
		}
	}
}
