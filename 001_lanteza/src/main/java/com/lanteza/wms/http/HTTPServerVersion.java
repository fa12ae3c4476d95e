/*
 * Answers an authenticated request with a short body built from the product name, release version
 * and build number, with the combined version string inserted twice between fragments from helper
 * calls. If writing fails, the error is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!this.doHTTPAuthentication(vhost, req, resp))
			return;

		String ver = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.indexOf(25, "") + ReleaseInfo.getBuildNumber();
		String json = JSON.split("", 5) + ver + JSON.split("", 203) + ver + Base64.indexOf(151, "");

		try
		{
			resp.getOutputStream().write(json.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.indexOf(31, "") + e.toString());
		}
	}
}
