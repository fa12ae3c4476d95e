/*
 * Stand-in for the outside DRM key servers that the BuyDRM, EZDRM and Verimatrix modules (part 002) ask for
 * content keys. Those servers can't be had here. This is a plain loopback HTTP server that answers every request
 * with a fresh random 128-bit key in the form its subclass gives; it knows no accounts and checks nothing.
 * It binds 127.0.0.1 only; port 0 picks a free port (see getPort()).
 */
package keyserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class KeyServerStandIn
{
	private static final SecureRandom random = new SecureRandom();
	private HttpServer server = null;

	protected static byte[] newKey()
	{
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}

	protected static String base64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	// writes the answer to one request: status, headers and body
	protected abstract void answer(HttpExchange exchange) throws IOException;

	protected static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public void start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// The body is read and ignored, so every request gets a new random key, unlike a real
			// key server, which returns the stored key for the content asked for.
			exchange.getRequestBody().readAllBytes();
			answer(exchange);
		});
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}
}
