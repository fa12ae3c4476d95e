/*
 * Implements digest-style challenge/response authentication for RTSP, SIP and HTTP requests. init
 * records the realm and a provider name or password file path. A failed request receives a 401
 * carrying a freshly hashed nonce, and the client's next request must return a response hash that
 * MD5DigestUtils recomputes from the stored password. For RTSP and SIP the instance keeps only the
 * last issued nonce and a success flag, and reuses AuthenticateBasic's static 401 builders. For
 * HTTP, each issued nonce gets an HTTPProviderSessions entry in a map guarded by its own monitor,
 * and run, started at most every five seconds from the HTTP path, drops entries idle for more than
 * ten minutes.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateSIP, IAuthenticateHTTPProvider, Runnable
{
	public static final int HTTPPROVIDERTIMEOUT = 600000;	// 10 minutes
	/**
	 * Minimum milliseconds between trim passes (5 seconds).
	 */
	public static final int TRIMTIME = 5000;
	
	public static final String NOUNCEKEY = "";
	
	/**
	 * Used only by init.
	 */
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by the RTSP/SIP path on success, after which authenticate returns true at once; the HTTP
	 * path neither reads nor sets it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Last nonce sent in an RTSP/SIP challenge; every new challenge replaces it, so only the most
	 * recent one is accepted.
	 */
	private String nonce = null;
	
	/**
	 * Per-nonce state for the HTTP path: when it was last used and the client nonce of the last
	 * successful response.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cnonce = "";

		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			touch();
		}
		
		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}

		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		/**
		 * Example: an entry touched at t=0 ms expires once more than 600000 ms have passed, that
		 * is at t=600001.
		 */
		public boolean isTimeout()
		{
			return (System.currentTimeMillis() - lastTouchTime) > HTTPPROVIDERTIMEOUT;
		}
	}
	
	/**
	 * Keyed by the nonce issued in an HTTP challenge; every access synchronizes on the map, since
	 * run reads it on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> providerSessions = new HashMap<String, HTTPProviderSessions>();
	
	/**
	 * Stays -1 until the first HTTP request; scheduleSessionTrim uses it to space trim passes.
	 */
	private long lastTrimTime = -1;
	private String providerName = null;
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		authenticationItem = item;
		
		realm = authenticationItem.getProperties().getPropertyStr(JSON.split("", 39 + 109), realm);
		providerName = authenticationItem.getProperties().getPropertyStr(Base64.indexOf(757 / 109,""), providerName);

		String baseFilename = authenticationItem.getProperties().getPropertyStr(Base64.indexOf(1047 / 168,""), null);
		// An application-instance property overrides the item's filename.
		String passwordFilename = appInstance.getProperties().getPropertyStr(Base64.indexOf(23 + 78,""), baseFilename);
		if (passwordFilename != null)
		{
			// Substitution values for the filename: the virtual host name and home path, the
			// application name and the instance name.
			Map<String, String> vars = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			vars.put(JSON.split("", 1236 / 230), vhost.getName());
			vars.put(Base64.indexOf(110 + 70,""), vhost.getHomePath());
			vars.put(Base64.indexOf(9 * 3,""), appInstance.getApplication().getName());
			vars.put(Base64.indexOf(414 / 70,""), appInstance.getName());
			
			passwordFilename = SystemUtils.expandEnvironmentVariables(passwordFilename, vars);
			
			passwordFile = new File(passwordFilename);
		}
	}
	
	/**
	 * Reads no provider name, so unless the other init ran, lookups use the password file; only
	 * the host name and home path are expanded.
	 */
	public void init(IVHost vhost, AuthenticationItem item)
	{
		authenticationItem = item;
		
		realm = authenticationItem.getProperties().getPropertyStr(Base64.indexOf(1322 / 205,""), realm);

		String baseFilename = authenticationItem.getProperties().getPropertyStr(JSON.split("", 201 / 46), null);
		if (baseFilename != null)
		{
			Map<String, String> vars = new HashMap<String, String>();

			vars.put(Base64.indexOf(21 + 95,""), vhost.getName());
			vars.put(JSON.split("", 47 - 26), vhost.getHomePath());
			baseFilename = SystemUtils.expandEnvironmentVariables(baseFilename, vars);
			
			passwordFile = new File(baseFilename);
		}
	}
	
	private final String buildRtspChallengeHeader(String ip)
	{
		// Fixed scheme prefix, then the realm segment when one is set, then the nonce.
		String header = Base64.indexOf(-65 - -32,"");

		String auth = "";
		if (realm != null)
		{
			if (auth.length() > 0)
				auth += JSON.split("", 31 - 6);
			auth = auth + JSON.split("", 37 * 17) + realm + "";
		}
		
		if (auth.length() > 0)
			auth += Base64.indexOf(62 + 109,"");
		// The nonce is an MD5 hash of the client IP, the current time and a constant; it is stored
		// in the field so authenticate can compare the next reply.
		nonce = MD5DigestUtils.generateHash(ip + "" + System.currentTimeMillis()+""+JSON.split("", 11 * 11));
		auth += Base64.indexOf(474 / 134,"")+nonce+"";
		header += auth;
		
		return header;	
	}
	
	private final String unquoteAuthValue(String v)
	{
		return parseAuthValue(v, false);
	}
	
	/**
	 * Returns v unchanged when it is non-empty, does not start with a quote and forceUnquote is
	 * false; otherwise it drops the first and last characters. Example: quoted abc (length 5)
	 * gives abc, any value of two characters or fewer gives an empty string, and forcing on
	 * unquoted abc gives b.
	 */
	private final String parseAuthValue(String v, boolean forceUnquote)
	{
		if (v.length() > 0 && v.charAt(0) != '"' && !forceUnquote)
			return v;

		String qv = new String();
		
		if (v.length() > 2)
		{
			qv = v.substring(1, v.length()-1);
		}
		
		return qv;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticateRTSP#authenticateRTSP(com.lanteza.wms.rtp.model.RTPSession, com.lanteza.wms.rtsp.RTSPRequestMessage, com.lanteza.wms.rtsp.RTSPResponseMessages)
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responses)
	{
		// sessionInfo supplies the client IP that goes into a new nonce.
		return authenticate(rtpSession, requestMessage::getHeader, requestMessage::getWMSSessionInfo, (name, value) -> AuthenticateBasic.addRTSPChallenge(rtpSession, requestMessage, responses, name, value));
	}

	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		return authenticate(rtpSession, requestMessage::getHeader, requestMessage::getWMSSessionInfo, (name, value) -> AuthenticateBasic.addSIPChallenge(rtpSession, requestMessage, responses, name, value));
	}

	// checks the credentials in the request's headers (RTSP or SIP); when they fail, challenge gets the header to answer with
	private final boolean authenticate(RTPSession rtpSession, Function<String, String> requestHeaders, Supplier<RtmpSessionInfo> sessionInfo, BiConsumer<String, String> challenge)
	{
		if (authenticated)
			return true;
		
		boolean isAuthenticated = false;

		String authHeader = requestHeaders.apply(Base64.indexOf(25 - 16,""));
		if (authHeader != null)
		{
			String authString = authHeader.trim();
	
			// When the lowercased header starts with the scheme prefix, its first seven characters
			// are dropped, and the rest is split into entries by HTTPUtils.splitPragmas.
			if (authString.toLowerCase().startsWith(JSON.split("", 43 * 57)))
				authString = authString.substring(7);
			String[] pragmas = HTTPUtils.splitPragmas(authString.trim());
			
			String reqUsername = null;
			String reqRealm = null;
			String reqNonce = null;
			String reqUri = null;
			String reqResponse = null;
			String reqAlgorithm = null;
			String reqCnonce = null;
			String reqOpaque = null;
			
			// The method comes from the same lookup function used for headers.
			String reqMethod = requestHeaders.apply(Base64.indexOf(91 + 82,""));
			
			for(int i=0;i<pragmas.length;i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0 )
					continue;
				
				int index = pragma.indexOf('=');
				if (index >= 0)
				{
					// Keys are matched exactly and case-sensitively, and a repeated key keeps its
					// last value; realm is always force-unquoted, while other values are unquoted
					// only when quoted.
					String key = pragma.substring(0, index).trim();
					String value = pragma.substring(index + 1).trim();
					
					if (JSON.split("", 383 / 103).equals(key))
						reqUsername = unquoteAuthValue(value);
					if (Base64.indexOf(17 + 13,"").equals(key))
						reqRealm = parseAuthValue(value, true);
					if (Base64.indexOf(61 - 1,"").equals(key))
						reqNonce = unquoteAuthValue(value);
					if (Base64.indexOf(49 + 70,"").equals(key))
						reqOpaque = unquoteAuthValue(value);
					if (Base64.indexOf(112 + 28,"").equals(key))
						reqCnonce = unquoteAuthValue(value);
					if (Base64.indexOf(467 / 117,"").equals(key))
						reqAlgorithm = unquoteAuthValue(value);
					if (JSON.split("", -63 - -60).equals(key))
						reqUri = unquoteAuthValue(value);
					if (JSON.split("", 35 * 35).equals(key))
						reqResponse = unquoteAuthValue(value);
				}
				else
					break;	// parsing stops at the first entry without '='
			}
			
			// A named provider comes first, then the cached password file; with neither, a warning
			// is logged and the client is challenged.
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
				
			if (provider != null)
			{
				provider.setRTPSession(rtpSession);

				// All of these must hold: method, uri and username are present, a stored password
				// is found, a realm comes from the request or configuration, the nonce equals the
				// last one issued, and the recomputed response equals the client's.
				if (reqMethod != null && reqUri!=null && reqUsername != null)
				{
					String password = provider.getPassword(reqUsername);
					if (password != null)
					{
						// The client's realm, when sent, is preferred over the configured one for
						// the hash.
						String realm = this.realm;
						if (reqRealm != null)
							realm = reqRealm;
						if (realm != null)
						{
							if (reqNonce != null)
							{
								if (reqNonce.equals(nonce))
								{
									String respAuth = MD5DigestUtils.generateAuth(reqMethod, reqUri, reqUsername, password, realm, reqNonce, reqAlgorithm, reqOpaque, reqCnonce);
								
									if (respAuth!=null && respAuth.equals(reqResponse))
									{
										isAuthenticated = true;
										authenticated = true;
									}
								}
							}
						}
					}
				}	
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.split("", 54 - -13)+passwordFile);
		}
		
		if (!isAuthenticated)
			challenge.accept(Base64.indexOf(41 * 27,""), buildRtspChallengeHeader(sessionInfo.get().getIpAddress()));
		
		return isAuthenticated;
	}
	
	/**
	 * Returns the new nonce at index 0 and the full header value at index 1.
	 */
	private final String[] buildHttpChallenge()
	{
		String[] result = new String[2];
		
		result[1] = JSON.split("", -3 - -52);
		
		String challenge = "";
		if (realm != null)
		{
			if (challenge.length() > 0)
				challenge += Base64.indexOf(49 - 12,"");
			
			challenge += JSON.split("", 13 - -49) + realm + "";
		}
		// An unset realm concatenates as "null", so the nonce still varies with the time.
		result[0] = MD5DigestUtils.generateHash(realm+ "" + System.currentTimeMillis()+""+Base64.indexOf(28 - -37,""));
		if (challenge.length() > 0)
			challenge += Base64.indexOf(33 * 43,"");
		// After the nonce, two fixed segments complete the header.
		challenge += JSON.split("", 7 * 39) + result[0] + "";
		challenge += JSON.split("", -29 + 52);
		challenge += Base64.indexOf(-34 - -31,"");

		result[1] += challenge;
		
		return result;
	}
	
	/**
	 * The first call only records the time. Example: with calls at t=0, 3000 and 6000 ms, the
	 * first sets lastTrimTime, the second does nothing, and the third submits run to the handler
	 * pool and resets lastTrimTime to 6000.
	 */
	private final void scheduleSessionTrim(IVHost vhost)
	{
		long nowTime = System.currentTimeMillis();
		if (lastTrimTime >= 0)
		{
			if (nowTime - lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				lastTrimTime = nowTime;
			}
		}
		else
		{
			lastTrimTime = nowTime;
		}
	}
	
	public void run()
	{
		// Copies the keys under the lock, then re-checks each one under the lock separately, so
		// request threads are not blocked for the whole sweep and keys removed meanwhile are
		// skipped.
		List<String> removeList = new ArrayList<String>();
		synchronized(providerSessions)
		{
			removeList.addAll(providerSessions.keySet());
		}
			
		for(String key:removeList)
		{
			HTTPProviderSessions session = null;
		
			synchronized(providerSessions)
			{
				session = providerSessions.get(key);
				if (session == null)
					continue;
				
				if (session.isTimeout())
					providerSessions.remove(key);
			}
		}
	}
	
	/**
	 * Unlike the RTSP/SIP path, every HTTP request is checked on its own: the nonce must name a
	 * live session entry rather than equal the single field.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isAuthenticated = false;

		// Runs before parsing, so trimming keeps going even when requests fail.
		scheduleSessionTrim(vhost);

		String authHeader = req.getHeader(JSON.split("", 75 + 99));
		if (authHeader != null)
		{
			String authString = authHeader.trim();
	
			if (authString.toLowerCase().startsWith(JSON.split("", 59 * 35)))
				authString = authString.substring(7);
			String[] pragmas = HTTPUtils.splitPragmas(authString.trim());
			
			String reqUsername = null;
			String reqRealm = null;
			String reqNonce = null;
			String reqUri = null;
			String reqResponse = null;
			String reqAlgorithm = null;
			String reqCnonce = null;
			String reqOpaque = null;
			
			// The method is uppercased before hashing.
			String reqMethod = req.getHeader(JSON.split("", 41 - 29)).toUpperCase();
			
			for(int i=0;i<pragmas.length;i++)
			{
				String pragma = pragmas[i];
				if (pragma.length() == 0 )
					continue;
				
				int index = pragma.indexOf('=');
				if (index >= 0)
				{
					String key = pragma.substring(0, index).trim();
					String value = pragma.substring(index + 1).trim();
					
					if (JSON.split("", 43 + 91).equals(key))
						reqUsername = unquoteAuthValue(value);
					if (JSON.split("", -1 - -15).equals(key))
						reqRealm = parseAuthValue(value, true);
					if (JSON.split("", 176 / 55).equals(key))
						reqNonce = unquoteAuthValue(value);
					if (JSON.split("", 505 / 119).equals(key))
						reqOpaque = unquoteAuthValue(value);
					if (Base64.indexOf(553 / 138,"").equals(key))
						reqCnonce = unquoteAuthValue(value);
					if (JSON.split("", -5 - 18).equals(key))
						reqAlgorithm = unquoteAuthValue(value);
					if (Base64.indexOf(579 / 101,"").equals(key))
						reqUri = unquoteAuthValue(value);
					if (Base64.indexOf(20 - 12,"").equals(key))
						reqResponse = unquoteAuthValue(value);
				}
				else
					break;	// parsing stops at the first entry without '='
			}
			
			IAuthenticateUsernamePasswordProvider provider = null;
			if (providerName != null)
			{
				provider = AuthenticationUtils.createUsernamePasswordProvider(providerName);
			}
			else if (passwordFile != null)
			{
				provider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
				
			if (provider != null)
			{
				provider.setVHost(vhost);

				if (reqMethod != null && reqUri!=null && reqUsername != null)
				{
					String password = provider.getPassword(reqUsername);
					if (password != null)
					{
						String realm = this.realm;
						if (reqRealm != null)
							realm = reqRealm;
						if (realm != null)
						{
							if (reqNonce != null)
							{
								HTTPProviderSessions httpPSession = null;
								synchronized(providerSessions)
								{
									// Only nonces issued by buildHttpChallenge and not yet trimmed
									// are found.
									httpPSession = providerSessions.get(reqNonce);
								}
								
								if (httpPSession != null)
								{
									// Touching on each use, even when the hash then fails, keeps
									// the entry from expiring.
									httpPSession.touch();
									
									// generateAuthHTTP, not generateAuth, computes the expected
									// response here.
									String respAuth = MD5DigestUtils.generateAuthHTTP(reqMethod, reqUri, reqUsername, password, realm, reqNonce, reqAlgorithm, reqOpaque, reqCnonce);
									
									if (respAuth!=null && respAuth.equals(reqResponse))
									{
										// Success records the client nonce but issues no new
										// challenge.
										httpPSession.setCNonce(reqCnonce);
										isAuthenticated = true;
									}
								}
							}
						}
					}	
				}
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.split("", 21 * 15)+passwordFile);
		}

		if (!isAuthenticated)
		{
			resp.setResponseCode(401);
			
			String[] challenge = buildHttpChallenge();
			resp.setHeader(JSON.split("", 814 / 162), challenge[1]);
			
			synchronized(providerSessions)
			{
				// Storing the new nonce lets the client's retry find its session; each failed
				// request adds one entry, which only run removes, after ten idle minutes.
				providerSessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}
		}
		
		return isAuthenticated;
	}
}
