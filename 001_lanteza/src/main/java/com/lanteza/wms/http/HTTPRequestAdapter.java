/*
 * Sends an incoming request to the HTTP providers registered on its host port. One request and
 * response wrapper is built, and the providers are tried in list order; the first one that accepts
 * the path and returns normally ends the loop.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List<IHTTPProvider> httpProviders = (hostPort==null)?null:hostPort.getHttpProviders();

		// With no host port or no provider list, the method returns without touching the response.
		if (httpProviders == null)
			return;
		
		HTTPRequest httpRequest = new HTTPRequest(requestMessage);
		HTTPResponse httpResponse = new HTTPResponse(responseMessage);

		String path = requestMessage.getPath();
		
		for(IHTTPProvider httpProvider : httpProviders)
		{
			try
			{
				if (httpProvider == null)
					continue;
				
				// Providers that can filter by path are skipped when they decline; other providers
				// are called for every path.
				if (httpProvider instanceof IHTTPProvider2)
				{
					if (!((IHTTPProvider2)httpProvider).canHandle(path))
						continue;
				}
				
				httpProvider.onHTTPRequest(requestMessage.getVHost(), httpRequest, httpResponse);
				// A provider that throws does not end the loop: the next one gets the same request
				// and response objects, which may already hold state set by the failed one.
				break;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.indexOf(1729 / 251, "")+e.toString());
				e.printStackTrace();
			}
		}
	}
}
