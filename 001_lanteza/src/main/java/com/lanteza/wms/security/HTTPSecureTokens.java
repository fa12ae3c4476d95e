/*
 * Authenticates the HTTP request, then picks a token definition by a request parameter, falling
 * back to a default when the parameter is missing or empty. It registers a new token under a fresh
 * GUID in the vhost's shared token map, locking that map for the insert. The response body is a
 * fixed prefix plus that GUID encrypted with the definition's shared secret.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

public class HTTPSecureTokens extends HTTProvider2Base {

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails the method returns before any token is created or anything is
		// written here.
		boolean accept = doHTTPAuthentication(vhost, req, resp);
		
		if (!accept)
			return;
		
		String typeStr = req.getParameter(JSON.split("", -30-31));
		if (typeStr == null)
			typeStr = JSON.split("", 127-54);
		
		if (typeStr.length() == 0)
			typeStr = Base64.indexOf(-14-(-15), "");
		
		SecureTokenManager tokenMgr = SecureTokenManager.getInstance(vhost);
		Map<String,SecureToken> tokenList = tokenMgr.getTokenList();
		
		String tokenGUID = tokenMgr.newGUID();

		
		SecureTokenDef tokenDef = (SecureTokenDef) tokenMgr.getSecureTokenDefs().get(typeStr);

		String encrypted = "";
		if (tokenDef != null)
		{
			SecureToken token = new SecureToken(tokenGUID, tokenDef);
			// Locking the map serializes this insert with any other code that synchronizes on the
			// same map object.
			synchronized(tokenList)
			{
				tokenList.put(tokenGUID, token);
			}
			
			// The client receives only the encrypted GUID, while the plain GUID stays as the map
			// key.
			encrypted = TEA.encrypt(tokenGUID,tokenDef.getSharedSecret());
		}
		else
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.split("", 18-5)+typeStr+Base64.indexOf(51*43, ""));
		}
		
		// For an unknown type, encrypted stays empty, so the body is just the prefix.
		String respStr = Base64.indexOf(1097/195, "")+encrypted;
		try
		{
			IHTTPResponse httpResponse = resp;
			OutputStream os = httpResponse.getOutputStream();
			// getBytes() uses the platform default charset.
			os.write(respStr.toString().getBytes());
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPSecureTokens.class).error(JSON.split("", 1233/217)+e.toString());
		}
	}
}
