/*
 * Stand-in for the EZDRM key service (see KeyServerStandIn): answers each key request with an XML key response
 * holding a new key id, content key, key checksum and licence URL.
 */
package keyserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class EZDRMKeyServerStandIn extends KeyServerStandIn
{
	protected void answer(HttpExchange exchange) throws IOException
	{
		// The licence URL points back at this local server, not at the service's own host.
		String xml = "<KeyResponse><KeyID>" + base64(newKey()) + "</KeyID><KeyChecksum>" + base64(newKey())
			+ "</KeyChecksum><ContentKey>" + base64(newKey()) + "</ContentKey><LicenseURL>http://127.0.0.1:" + getPort()
			+ "/license</LicenseURL></KeyResponse>";
		send(exchange, "text/xml", xml.getBytes("UTF-8"));
	}
}
