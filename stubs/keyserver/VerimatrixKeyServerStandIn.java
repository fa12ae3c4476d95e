/*
 * Stand-in for the Verimatrix key server (see KeyServerStandIn): answers each key-file request with the 16 raw
 * key bytes and a Location header where the player fetches the key.
 */
package keyserver;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;

public class VerimatrixKeyServerStandIn extends KeyServerStandIn
{
	protected void answer(HttpExchange exchange) throws IOException
	{
		exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + getPort() + exchange.getRequestURI().getPath());
		send(exchange, "application/octet-stream", newKey());
	}
}
