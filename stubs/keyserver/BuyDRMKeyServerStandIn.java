/*
 * Stand-in for the BuyDRM key service (see KeyServerStandIn): answers each encryption-info request with an XML
 * response holding a new key id, content key and a PlayReady header placeholder.
 */
package keyserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class BuyDRMKeyServerStandIn extends KeyServerStandIn
{
	protected void answer(HttpExchange exchange) throws IOException
	{
		// The licence URL points back at this local server, not at the service's own host.
		String xml = "<EncryptionInfoResponse><KeyId>" + base64(newKey()) + "</KeyId><ContentKey>" + base64(newKey())
			+ "</ContentKey><LicenseAcquisitionUrl>http://127.0.0.1:" + getPort() + "/license</LicenseAcquisitionUrl></EncryptionInfoResponse>";
		send(exchange, "text/xml", xml.getBytes("UTF-8"));
	}
}
