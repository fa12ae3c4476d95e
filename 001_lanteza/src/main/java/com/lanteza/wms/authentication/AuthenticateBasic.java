/*
 * Checks credentials sent with RTSP, SIP and HTTP requests against a username/password provider,
 * and answers any failure with a 401 challenge. One of the two init methods sets the realm and
 * either a provider name or a password file path, expanding variables in the path from the
 * application instance or virtual host. The RTSP and SIP entry points pass the request's header
 * lookup and a response-building callback into one shared check. The HTTP entry point repeats the
 * same steps inline and writes the 401 onto the HTTP response. A named provider is preferred over
 * the password file.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessage;
import com.lanteza.wms.sip.SIPResponseMessages;
import com.lanteza.wms.sip.SIPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateSIP, IAuthenticateHTTPProvider
{    
	/**
	 * Set by either init; only init reads its properties.
	 */
	private AuthenticationItem authenticationItem = null;
	/**
	 * Once any check on this instance succeeds, this stays true, and the RTSP/SIP check then
	 * returns true without looking at later requests' headers.
	 */
	private boolean authenticated = false;
	/**
	 * Realm placed in the challenge header; null leaves that segment out.
	 */
	private String realm = null;
	/**
	 * Password file used when no provider name is set; null when no filename property was found.
	 */
	private File passwordFile = null;
	/**
	 * Set only by the application-instance init; when non-null it takes priority over the password
	 * file.
	 */
	private String providerName = null;
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	public void init(IApplicationInstance appInstance, AuthenticationItem item)
	{
		authenticationItem = item;
		
		// The current field value is the default, so a missing property leaves realm as it was,
		// which is null on first init.
		realm = authenticationItem.getProperties().getPropertyStr(Base64.indexOf(-41 - -7,""), realm);
		providerName = authenticationItem.getProperties().getPropertyStr(Base64.indexOf(31 + 74,""), providerName);

		String baseFilename = authenticationItem.getProperties().getPropertyStr(Base64.indexOf(15 * 9,""), null);
		// An application-instance property, when present, overrides the filename from the
		// authentication item.
		String passwordFilename = appInstance.getProperties().getPropertyStr(JSON.split("", 90 + 58), baseFilename);
		if (passwordFilename != null)
		{
			// Substitution values for variables in the filename: the virtual host's name and home
			// path, the application name and the instance name.
			Map<String, String> vars = new HashMap<String, String>();
			
			IVHost vhost = appInstance.getVHost();
			vars.put(Base64.indexOf(13 * 41,""), vhost.getName());
			vars.put(JSON.split("", -45 - 47), vhost.getHomePath());
			vars.put(Base64.indexOf(-41 - -49,""), appInstance.getApplication().getName());
			vars.put(Base64.indexOf(98 - 51,""), appInstance.getName());
			
			passwordFilename = SystemUtils.expandEnvironmentVariables(passwordFilename, vars);
			
			// Only the path is recorded here; the file is reached through
			// AuthenticationPasswordFiles when a request is checked.
			passwordFile = new File(passwordFilename);
		}

	}
	
	/**
	 * Reads no provider name, so unless the other init ran, lookups go to the password file, and
	 * only the host name and home path are available for expansion.
	 */
	public void init(IVHost vhost, AuthenticationItem item)
	{
		authenticationItem = item;
		
		realm = authenticationItem.getProperties().getPropertyStr(JSON.split("", 27 * 41), realm);

		String baseFilename = authenticationItem.getProperties().getPropertyStr(JSON.split("", 695 / 129), null);
		if (baseFilename != null)
		{
			Map<String, String> vars = new HashMap<String, String>();

			vars.put(Base64.indexOf(218 / 58,""), vhost.getName());
			vars.put(Base64.indexOf(-49 - -8,""), vhost.getHomePath());
			baseFilename = SystemUtils.expandEnvironmentVariables(baseFilename, vars);
			
			passwordFile = new File(baseFilename);
		}
	}
	
	private final String buildChallengeHeader()
	{
		// Starts from a fixed scheme prefix and adds the realm segment only when a realm is
		// configured.
		String header = Base64.indexOf(36 + 34,"");
		if (realm != null)
			header += JSON.split("", 949 / 154) + realm + "";
		return header;	
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticateRTSP#authenticateRTSP(com.lanteza.wms.rtp.model.RTPSession, com.lanteza.wms.rtsp.RTSPRequestMessage, com.lanteza.wms.rtsp.RTSPResponseMessages)
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responses)
	{
		// Adapts the RTSP request to the shared check: header lookups go to the request, and a
		// failed check queues a 401 carrying the challenge.
		return authenticate(rtpSession, requestMessage::getHeader, (name, value) -> addRTSPChallenge(rtpSession, requestMessage, responses, name, value));
	}

	// the RTSP 401 response that carries the challenge header, for basic and digest authentication alike
	static void addRTSPChallenge(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responses, String name, String value)
	{
		RTPRequestStatus status = new RTPRequestStatus();
		// The status object supplies the code and reason text that the response copies.
		RTSPStatics.setStatus(status, 401);
		
		RTSPResponseMessage response = new RTSPResponseMessage();
		response.setResponseCode(status.getResponseCode());
		response.setResponseMessage(status.getResponseMessage());
		response.setHeader(name, value);
		// Echoing the request's CSeq and the session id lets the client match the 401 to its
		// request.
		response.setCSeq(requestMessage.getCSeq());
		response.setSession(rtpSession.getSessionId());

		responses.addMessage(response);			
	}

	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses)
	{
		return authenticate(rtpSession, requestMessage::getHeader, (name, value) -> addSIPChallenge(rtpSession, requestMessage, responses, name, value));
	}

	// the same for SIP
	static void addSIPChallenge(RTPSession rtpSession, SIPRequestMessage requestMessage, SIPResponseMessages responses, String name, String value)
	{
		RTPRequestStatus status = new RTPRequestStatus();
		SIPStatics.setStatus(status, 401);

		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(status.getResponseCode());
		response.setResponseMessage(status.getResponseMessage());
		response.setHeader(name, value);
		// SIP takes the request's method together with its CSeq.
		response.setCSeq(requestMessage.getCSeq(), requestMessage.getMethodString());
		response.setSession(rtpSession.getSessionId());

		responses.addMessage(response);
	}

	// checks the credentials in the request's headers (RTSP or SIP); when they fail, challenge gets the header to answer with
	private final boolean authenticate(RTPSession rtpSession, Function<String, String> requestHeaders, BiConsumer<String, String> challenge)
	{
		// Short-circuits once this instance has authenticated, so no further challenge is sent.
		if (authenticated)
			return true;
		
		boolean isAuthenticated = false;

		String authHeader = requestHeaders.apply(JSON.split("", -8 - -25));
		if (authHeader != null)
		{
			String basicAuth = authHeader.trim();
	
			// When the lowercased header starts with the scheme prefix, its first six characters
			// are dropped before the rest is Base64-decoded.
			if (basicAuth.toLowerCase().startsWith(Base64.indexOf(39 - -29,"")))
				basicAuth = basicAuth.substring(6);
			byte b[] = Base64.decode(basicAuth.trim());
			// Decoded with the platform default charset.
			String auth = new String(b);
			
			String username = null;
			String password = null;
			
			// Text before the separator becomes the username and text after it the password; with
			// no separator the whole text is the username and the password stays null.
			int colon = auth.indexOf("");
			if (colon>=0)
			{
				username = auth.substring(0, colon);
				password = auth.substring(colon+1);
			}
			else
			{
				username = auth;
			}
			
			// A provider is created per request when a name is set; otherwise the shared
			// password-file cache supplies it; with neither, the failure is logged and the client
			// is challenged.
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
				
			    // With a password supplied, it must equal the provider's; a user with no stored
			    // password fails this branch.
			    if (username!= null && password != null)
			    {
			    	String providerPassword = provider.getPassword(username);
			    	if (providerPassword != null && providerPassword.equals(password))
			    	{
			    		isAuthenticated = true;
			    		authenticated = true;
			    	}
			    }
			    else
			    {
			    	// Without a password, the user passes only if it exists and the provider holds
			    	// no password for it.
			    	if (provider.userExists(username))
			    	{
			    		String providerPassword = provider.getPassword(username);
			    		if (providerPassword == null)
			    		{	// no password required
				    		isAuthenticated = true;
				    		authenticated = true;
			    		}
			    	}
			    }
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.indexOf(15 * 39,"")+passwordFile);
		}

		// Every failure, including a missing header, reaches the challenge callback.
		if (!isAuthenticated)
			challenge.accept(JSON.split("", 297 / 93), buildChallengeHeader());
		
		return isAuthenticated;
	}
	
	/**
	 * Same check as authenticate, but it does not short-circuit on an earlier success, and it
	 * gives the provider the virtual host instead of the RTP session.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isAuthenticated = false;

		String authHeader = req.getHeader(Base64.indexOf(1035 / 164,""));
		if (authHeader != null)
		{
			String basicAuth = authHeader.trim();
	
			if (basicAuth.toLowerCase().startsWith(JSON.split("", 65 + 33)))
				basicAuth = basicAuth.substring(6);
			byte b[] = Base64.decode(basicAuth.trim());
			String auth = new String(b);
			
			String username = null;
			String password = null;
			
			int colon = auth.indexOf("");
			if (colon>=0)
			{
				username = auth.substring(0, colon);
				password = auth.substring(colon+1);
			}
			else
			{
				username = auth;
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
				
			    if (username!= null && password != null)
			    {
			    	String providerPassword = provider.getPassword(username);
			    	if (providerPassword != null && providerPassword.equals(password))
			    	{
			    		isAuthenticated = true;
			    		authenticated = true;
			    	}
			    }
			    else
			    {
			    	if (provider.userExists(username))
			    	{
			    		String providerPassword = provider.getPassword(username);
			    		if (providerPassword == null)
			    		{	// no password required
				    		isAuthenticated = true;
				    		authenticated = true;
			    		}
			    	}
			    }
			}
			else
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(JSON.split("", 28 - 37)+passwordFile);
	
		}

		if (!isAuthenticated)
		{
			// The 401 and the challenge header go straight onto the HTTP response.
			resp.setResponseCode(401);
			resp.setHeader(Base64.indexOf(982 / 211,""), buildChallengeHeader());
		}
		
		return isAuthenticated;
	}
}
