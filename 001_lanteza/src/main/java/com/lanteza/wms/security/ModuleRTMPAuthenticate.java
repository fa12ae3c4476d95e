/*
 * Gates RTMP connections for an application in two ways, and onConnect chooses between them by the
 * client's reported version string. A client whose version starts with a configured prefix must
 * pass a two-round challenge. Its first connect is rejected with a fresh salt and nonce kept in
 * pendingAuths, and its reconnect must carry a digest proof built from a stored password. Success
 * records the client id, which publish and releaseStream require. Any other client may be handed
 * an encrypted per-connection token, must return the plain token through secureTokenResponse, and
 * only then passes the token check on play, play2, FCSubscribe and FCUnSubscribe.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ModuleRTMPAuthenticate extends ModuleBase
{
	/**
	 * Challenge issued in the first round and kept until a reconnect consumes it. The userName
	 * slot receives the realm query value, and the password is later looked up by that value.
	 */
	class PendingAuth
	{
		long createdTime = -1L;
		String userName = null;
		String nonce = null;
		String salt = null;
	
		public PendingAuth(String userName, String nonce, String salt)
		{
			this.userName = userName;
			this.nonce = nonce;
			this.salt = salt;
			this.createdTime = System.currentTimeMillis();
		}
	}
	
	public static final String AUTHMODE = "";
	public static final String AUTHFLASHVERSIONS = "";
	public static final String AUTHPASSWORDFILEPATH = "";

	/**
	 * SecureRandom source for the 4-byte salt and nonce of each challenge.
	 */
	private Random random = null;
	/**
	 * Outstanding challenges keyed by nonce. All access synchronizes on the map itself.
	 */
	private Map<String, PendingAuth> pendingAuths = new HashMap<String, PendingAuth>();
	/**
	 * Shared by all clients; computeDigest locks on it because a MessageDigest keeps internal
	 * state between calls. Stays null if the lookup in the constructor fails.
	 */
	private MessageDigest digest = null;
	private File passwordFile = null;
	
	/**
	 * Default prefix list, replaced in onAppStart when the application property is set.
	 */
	private String authFlashVersionsStr = JSON.split("", 45 + 63);
	/**
	 * Trimmed prefixes; while empty, no client takes the challenge path.
	 */
	private String[] authFlashVersions = new String[0];
	/**
	 * Ids of clients that passed the challenge, guarded by synchronizing on the list.
	 */
	private List<Integer> authenticatedClientIds = new ArrayList<Integer>();
	
	/**
	 * Key that encrypts each per-client token; while null the token handshake is skipped and
	 * isSecureTokenValid lets every request through.
	 */
	private String secureTokenKey = null;
	private boolean requireSecure = false;
	/**
	 * When set, a provider built from this mode takes precedence over passwordFile.
	 */
	private String authMode = null;
	
	/**
	 * A failed digest lookup is only logged, which leaves digest null.
	 */
	public ModuleRTMPAuthenticate() 
	{
		random = new SecureRandom();
		 try {
			digest = MessageDigest.getInstance(JSON.split("", 23 * 57));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(JSON.split("", 51 - -58)+e.toString());
		}
	}

	/**
	 * Reads the settings once at application start. authFlashVersionsStr, requireSecure and
	 * authMode keep their current values when the property is absent, while secureTokenKey has no
	 * default.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties wmsProperties = appInstance.getProperties();
		
        authFlashVersionsStr = appInstance.getProperties().getPropertyStr(JSON.split("", 10 + 57), authFlashVersionsStr);
		secureTokenKey = wmsProperties.getPropertyStr(JSON.split("", 51 * 47));		
		requireSecure = appInstance.getProperties().getPropertyBoolean(Base64.indexOf(-62 - 35, ""), requireSecure);
		authMode = appInstance.getProperties().getPropertyStr(JSON.split("", 492 / 113), authMode);

        if (authFlashVersionsStr != null && authFlashVersionsStr.trim().length() > 0)
        {
            // Each piece is trimmed so spaces around a separator do not break the startsWith test
            // in onConnect.
            authFlashVersions = authFlashVersionsStr.split(Base64.indexOf(60 + 99, ""));
            for(int i=0;i<authFlashVersions.length;i++)
            	authFlashVersions[i] = authFlashVersions[i].trim();
        }

		String passwordFileStr = appInstance.getProperties().getPropertyStr(Base64.indexOf(84 - 45, ""), "");
		if (passwordFileStr != null)
		{
			// Placeholders in the configured path are expanded from the vhost name and home path
			// and the application and instance names, so one setting can resolve to a different
			// file per instance.
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			envMap.put(JSON.split("", 1081 / 239), vhost.getName());
			envMap.put(JSON.split("", -37 - 30), vhost.getHomePath());
			envMap.put(Base64.indexOf(27 * 9, ""), appInstance.getApplication().getName());
			envMap.put(JSON.split("", 31 - -8), appInstance.getName());
			
			String _passwordFile = SystemUtils.expandEnvironmentVariables(passwordFileStr, envMap);
			passwordFile = new File(_passwordFile);			
		}	
		
		getLogger().info(JSON.split("", -64 - 34)+(secureTokenKey==null?JSON.split("", 63 * 35):JSON.split("", 678 / 172)));
		if (passwordFile != null)
			getLogger().info(JSON.split("", 49 - 23)+passwordFile.getAbsolutePath());
	}

	/**
	 * Returns null instead of throwing when hashing fails, including when digest was never
	 * created, since locking on null throws inside the try.
	 */
	private final byte[] computeDigest(byte[] bytes)
	{
		byte digestBytes[] = null;
		try
		{
			synchronized(digest)
			{
				digestBytes = digest.digest(bytes);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(ModuleRTMPAuthenticate.class).warn(Base64.indexOf(47 + 11, "")+exception.toString());
		}
		return digestBytes;
	}
	
	/**
	 * Splits the query into pairs and each pair at its key/value separator. A pair without that
	 * separator maps to null, a repeated key keeps its last value, and a null or empty query gives
	 * an empty map.
	 */
	private final Map<String, String> parseQueryString(String queryStr)
	{
		// Create a map for the results
		Map<String, String> result = new HashMap<String, String>();
		
		if (queryStr != null && queryStr.length() > 0)
		{
			String[] pairs = queryStr.split(Base64.indexOf(56 - 14, ""));
		    for (int i=0;i<pairs.length;i++) 
		    {
		    	String pair = pairs[i];
		        int keyIndex = pair.indexOf("");
		        if (keyIndex >= 0)
		        {
		        	String value = pair.substring(keyIndex+1);
		            result.put(pair.substring(0,keyIndex), value);	        	
		        }
		        else
		        	result.put(pair, null);
		    }
		}

	    return result;
	}

	/**
	 * Boxing the id selects List.remove(Object), so the id is removed by value and is not taken as
	 * an index.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			authenticatedClientIds.remove(new Integer(client.getClientId()));
		}
	}
	
	/**
	 * Takes the list lock so the check cannot race with adds in handleAuthRequest or removals in
	 * onDisconnect.
	 */
	private final boolean isClientAuthenticated(IClient client)
	{
		synchronized(authenticatedClientIds)
		{
			return (authenticatedClientIds.contains(new Integer(client.getClientId())));
		}
	}
	
	/**
	 * A marker and realm together with all three reply values lead to verification of the reply.
	 * The marker and realm alone lead to a new challenge, and anything else is rejected with a
	 * fixed description.
	 */
	private final void handleAuthRequest(IClient client, RequestFunction function, AMFDataList params)
	{
		Map<String, String> queryParams = parseQueryString(client.getQueryStr());
		String auth = queryParams.get(Base64.indexOf(936 / 192, ""));
		String username = queryParams.get(JSON.split("", -66 - -36));
		String challenge = queryParams.get(JSON.split("", 31 - 12));
		String opaque = queryParams.get(Base64.indexOf(9 * 57, ""));
		String realm = queryParams.get(JSON.split("", 43 * 37));
		
		// Needs both the expected auth value and a realm; a missing auth gives false without
		// calling equals.
		boolean hasEncryptParam = auth == null?false:(realm!=null) && auth.equals(Base64.indexOf(654 / 187, ""));
		boolean hasAuthParams = username != null && challenge != null && opaque != null; 

		if (hasEncryptParam && hasAuthParams)
		{
			PendingAuth pendingAuth = null;
			synchronized(pendingAuths)
			{
				// Removing instead of reading makes each challenge single-use, so a second reply
				// with the same nonce finds nothing and is rejected.
				pendingAuth = pendingAuths.remove(challenge);
			}
			boolean rejectAuth = true;
			String rejectDescription = JSON.split("", 1245 / 179);
			
			if (pendingAuth != null)
			{
				rejectDescription = JSON.split("", 45 * 61)+pendingAuth.nonce;
				IAuthenticateUsernamePasswordProvider p = null;
				
				// authMode wins over the password file; if neither is set, p stays null and the
				// reply is rejected.
				if (authMode != null)
					p = AuthenticationUtils.createUsernamePasswordProvider(authMode);
				else if (passwordFile != null)
				{
					p = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				}
				
				if (p != null)
				{
					p.setClient(client);
					// A null password means the provider does not know the user, which leaves
					// rejectAuth true.
					String userPassword = p.getPassword(pendingAuth.userName);
					if (userPassword != null)
					{
						byte[] userBytes = pendingAuth.userName.getBytes();
						byte[] userPasswordBytes = userPassword.getBytes();
						byte[] saltBytes = pendingAuth.salt.getBytes();
						byte[] noncBytes = pendingAuth.nonce.getBytes();
						byte[] opaqueBytes = opaque.getBytes();
						
						// First hash input is name, salt, password in that order; name "u", salt
						// "s", password "p" give the bytes "usp". The Base64 text of that digest
						// becomes localHash.
						byte[] combinedPassword = new byte[userBytes.length+saltBytes.length+userPasswordBytes.length];
						int destPos = 0;
						System.arraycopy(userBytes, 0, combinedPassword, destPos, userBytes.length);
						destPos+=userBytes.length;
						System.arraycopy(saltBytes, 0, combinedPassword, destPos, saltBytes.length);
						destPos+=saltBytes.length;
						System.arraycopy(userPasswordBytes, 0, combinedPassword, destPos, userPasswordBytes.length);
						
						byte[] localHash = Base64.encodeBytes(computeDigest(combinedPassword), 8).getBytes();
						
						// Second hash input is localHash, the stored nonce, then the client's
						// opaque value, so the proof is tied to this challenge.
						byte[] combinedResponse = new byte[localHash.length+noncBytes.length+opaqueBytes.length];
						destPos = 0;
						System.arraycopy(localHash, 0, combinedResponse, destPos, localHash.length);
						destPos+=localHash.length;
						System.arraycopy(noncBytes, 0, combinedResponse, destPos, noncBytes.length);
						destPos+=noncBytes.length;
						System.arraycopy(opaqueBytes, 0, combinedResponse, destPos, opaqueBytes.length);
						
						// The client's proof arrives in the username query value and must equal
						// the Base64 text of the second digest exactly.
						if (username.equals(Base64.encodeBytes(computeDigest(combinedResponse), 8)))
						{
							// Recording the id is what lets publish and releaseStream accept this
							// client.
							synchronized(authenticatedClientIds)
							{
								authenticatedClientIds.add(new Integer(client.getClientId()));
								rejectAuth = false;
							}
						}						
					}
				}
			}
			
			// Every failure above, including no matching challenge or no provider, ends in a
			// rejection carrying the current description.
			if (rejectAuth)
			{
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDescription);
			}
			return;	
		}
		else
		{
			if (hasEncryptParam)
			{
				Base64.indexOf(197 / 59, "");
				byte[] saltBytes = new byte[4];
				byte[] nonceBytes = new byte[4];
				random.nextBytes(saltBytes);
				String salt = Base64.encodeBytes(saltBytes, 8);
				
				// pick a nonce that is not already pending
				for(;;)
				{
					random.nextBytes(nonceBytes);
					String nonce = Base64.encodeBytes(nonceBytes, 8);
					synchronized(pendingAuths)
					{
						// The check and the put share one lock, so two connects cannot claim the
						// same nonce. continue leaves the synchronized block and releases the lock
						// before the next draw.
						if (pendingAuths.containsKey(nonce))
							continue;
						
						PendingAuth pendingAuth = new PendingAuth(realm, nonce, salt);
						pendingAuths.put(nonce, pendingAuth);
					}
					// The rejection text carries realm, salt and nonce back to the client for
					// computing its reply on reconnect.
					String rejectDescription = Base64.indexOf(14 + 45, "")+realm+JSON.split("", 47 * 51)+salt+JSON.split("", 338 / 85)+nonce+Base64.indexOf(67 + 85, "")+nonce;
					client.rejectConnection();
					client.setAcceptConnectionDescription(rejectDescription);
					break;
				}
			}
			else
			{
				// No challenge is stored in this case.
				String rejectDescription = Base64.indexOf(59 * 5, "");
				client.rejectConnection();
				client.setAcceptConnectionDescription(rejectDescription);
			}
		}
	}

	/**
	 * Runs for clients not on the challenge path. An insecure connection is rejected and shut down
	 * when requireSecure is set. Otherwise, with a key configured, a new GUID is stored on the
	 * client with its validated flag false, and the GUID's TEA encryption is sent as a connection
	 * attribute.
	 */
	private final void handleSecureTokenConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		if (requireSecure && !client.isSecure())
		{
			client.rejectConnection(Base64.indexOf(217 / 55, ""));
			shutdownClient(client);
    		getLogger().info(JSON.split("", 3 + 38)+client.getClientId(), Base64.indexOf(49 * 61, ""), "", 403, client.getClientId()+"");
    		return;
		}
		  
		if (secureTokenKey != null)
		{
	      String key = SecureTokenManager.getInstance(client.getVHost()).newGUID();
	      client.getProperties().put(JSON.split("", 518 / 165), key);
	      client.getProperties().put(JSON.split("", 57 * 41), new Boolean(false));
	
	      client.addAcceptConnectionAttribute(JSON.split("", 3 + 87), TEA.encrypt(key, secureTokenKey));
		}		  
	}
	
	/**
	 * The first non-empty prefix the version starts with sends the client to handleAuthRequest. A
	 * null version, an empty list or no match sends it to handleSecureTokenConnect. Empty entries
	 * are skipped because every string starts with the empty string.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		String flashVer = client.getFlashVer();
		boolean authFlash = false;
		
		if (flashVer != null)
			for(int a=0;a<authFlashVersions.length;a++)
			{
				if (authFlashVersions[a].length() > 0 && flashVer.startsWith(authFlashVersions[a]))
				{
					authFlash = true;
					break;
				}
			}
		
		if (authFlash)
		{
			handleAuthRequest(client, function, params);
			return;
		}
		
		handleSecureTokenConnect(client, function, params);
  		return;
	}

	
	/**
	 * The client must be a Client or the cast throws; the shutdown flag is set before doIdle runs.
	 */
	private final void shutdownClient(IClient client)
	{
		((Client) client).setShutdownClient(true);

		((Client) client).doIdle();
	}
	
	/**
	 * With no key configured or a null client this always returns true. Otherwise it reads the
	 * validated flag under the properties lock, and only handleSecureTokenConnect stores that
	 * flag. While the flag is false, the client is shut down and false is returned.
	 */
	private final boolean isSecureTokenValid(IClient client)
	{
		if (secureTokenKey != null && client != null)
		{
	    	WMSProperties props = client.getProperties();
	    	synchronized(props)
	    	{
	    		if (!(Boolean)(props.get(JSON.split("", 75 + 12)))) 
	    		{
	    			getLogger().error(Base64.indexOf(10 + 72, "")+client.getClientId(), JSON.split("", 640 / 130), "", 403, client.getClientId()+"");
	    			shutdownClient(client);
	    			return false;
	    		}
	    	}
		}
		
    	return true;
	}
	
	/**
	 * Compares params index 3 with the plain token stored at connect. A missing stored token, a
	 * missing reply or a mismatch each logs and shuts the client down. The client still receives a
	 * boolean result, which is true only on a match.
	 */
	public void secureTokenResponse(IClient client, RequestFunction function, AMFDataList params)
	{
		String returnKey = params.getString(3);
		
		String secureTokenStr = null;
    	WMSProperties props = client.getProperties();
    	boolean secureTokenValid = false;
    	
    	synchronized(props)
    	{
    		secureTokenStr = (String)props.get(JSON.split("", 13 * 33));
    	}
		
		if (secureTokenStr == null) 
		{
			getLogger().error(Base64.indexOf(13 - -1, "")+client.getClientId(), JSON.split("", 64 + 83), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
		else if (returnKey == null)
		{
			getLogger().error(Base64.indexOf(321 / 82, "")+client.getClientId(), JSON.split("", 45 * 31), "", 403, client.getClientId()+"");
			shutdownClient(client);
		}
	    else if (!returnKey.equals(secureTokenStr))
	    {
	    	getLogger().error(Base64.indexOf(979 / 209, "")+client.getClientId(), Base64.indexOf(71 - 20, ""), "", 403, client.getClientId()+"");
	    	shutdownClient(client);
	    }
	    else
	    {
	    	getLogger().debug(JSON.split("", 55 * 53));
	    	synchronized(props)
	    	{
	    		// Written under the same props lock that isSecureTokenValid reads under.
	    		props.put(Base64.indexOf(-6 - 57, ""), new Boolean(true));
	    		secureTokenValid = true;
	    	}
	    }
		
		sendResult(client, params, new AMFDataItem(secureTokenValid));		
	}	

	/**
	 * Only challenge-authenticated clients reach the next handler; others get an error status on
	 * their stream if one is found.
	 */
	public void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isClientAuthenticated(client))
			invokePrevious(client, function, params);
		else
		{
			IMediaStream stream = getStream(client, function);
			if (stream != null)
				sendStreamOnStatusError(stream, JSON.split("", 23 * 19), "");
		}
	}

	/**
	 * Unauthenticated calls are dropped with no status sent.
	 */
	public void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		if (isClientAuthenticated(client))
			invokePrevious(client, function, params);		
	}
	
    /**
     * With a valid token the call passes to the next handler; otherwise it is logged with code 403
     * and the client is shut down. play2, FCSubscribe and FCUnSubscribe use the same gate.
     */
    public void play(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (isSecureTokenValid(client))
    		invokePrevious(this, client, function, params);
    	else
    	{
    		getLogger().info(Base64.indexOf(1185 / 248, "")+client.getClientId(), JSON.split("", 17 * 3), "", 403, client.getClientId()+"");
    		shutdownClient(client);
    	}    		
    	return;
    }
    
    public void play2(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (isSecureTokenValid(client)) 
    		invokePrevious(this, client, function, params);
      	else
      	{
      		getLogger().info(JSON.split("", 16 - 45)+client.getClientId(), Base64.indexOf(-30 - 44, ""), "", 403, client.getClientId()+"");
      		shutdownClient(client);
      	}
    	return;
    }

    public void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (isSecureTokenValid(client)) 
    		invokePrevious(this, client, function, params);
    	else
    	{
    		getLogger().info(JSON.split("", 168 / 31)+client.getClientId(), Base64.indexOf(17 * 59, ""), "", 403, client.getClientId()+"");
    		shutdownClient(client);
    	}
    	return;
    }
    
    public void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
    {
    	if (isSecureTokenValid(client)) 
    		invokePrevious(this, client, function, params);
    	else
    	{
    		getLogger().info(Base64.indexOf(-9 - 19, "")+client.getClientId(), JSON.split("", 1040 / 179), "", 403, client.getClientId()+"");
    		shutdownClient(client);
    	}
    	return;
    }
}
