/*
 * Starts a real Server from a copy of the shipped conf directory, with its two port settings
 * rewritten to free loopback ports. The test checks that both ports accept TCP connections, and
 * that stop ends the default virtual host and releases its host port. Helpers find the shipped
 * conf by walking up from the working directory, copy it with the port text replaced, and build
 * minimal homes for other tests. The bootstrap home properties must be set before server.start,
 * and tearDown clears them.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.bootstrap.Bootstrap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * The server starts from the shipped conf/ (its ports moved to free loopback ports),
 * accepts TCP connections on the virtual host's host port and on the command port, and on stop
 * shuts the virtual host down and frees its host port.
 */
public class ServerStartTest
{
	private File home = null;

	@After
	public void tearDown()
	{
		System.clearProperty(Bootstrap.PROP_APPHOME);
		System.clearProperty(Bootstrap.PROP_CONFIGHOME);
		deleteAll(home);
	}

	@Test
	public void startsFromShippedConfAcceptsConnectionsAndStops() throws Exception
	{
		int hostPort = freePort();
		int commandPort = freePort();
		// A nanoTime suffix gives each run its own temporary home.
		home = new File(System.getProperty("java.io.tmpdir"), "server_home_" + System.nanoTime());
		copyConf(findShippedConf(), new File(home, "conf"), hostPort, commandPort);
		System.setProperty(Bootstrap.PROP_APPHOME, home.getPath());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());

		Server server = new Server();
		server.start();
		try
		{
			// _defaultVHost_ must be defined by the shipped VHosts.xml for this check to pass.
			assertTrue(server.isVHostRunning("_defaultVHost_"));
			assertConnects(hostPort);
			assertConnects(commandPort);
		}
		finally
		{
			// stopServer runs even when an assertion fails, so the ports do not stay bound.
			server.stopServer();
		}
		assertFalse(server.isVHostRunning("_defaultVHost_"));
		// the acceptor lets its listening socket go on its own thread: allow it a moment
		long deadline = System.currentTimeMillis() + 3000;
		while (true)
		{
			try
			{
				// A successful connect means the port still listens; the socket is closed and the
				// loop tries again.
				new Socket("127.0.0.1", hostPort).close();
			}
			catch (IOException expected)
			{
				break;
			}
			if (System.currentTimeMillis() > deadline)
				fail("host port still bound after stop");
			Thread.sleep(50);
		}
	}

	private static void assertConnects(int port) throws IOException
	{
		Socket socket = new Socket();
		// A 5-second connect timeout keeps an unresponsive port from stalling the test.
		socket.connect(new InetSocketAddress("127.0.0.1", port), 5000);
		assertTrue(socket.isConnected());
		socket.close();
	}

	public static int freePort() throws IOException
	{
		// Binds on loopback with a backlog of 1; the OS picks the port, and closing frees it for
		// the server.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** A new home whose conf/VHosts.xml names one virtual host, with the folder made under it; the bootstrap reads from it. */
	public static File newHome(String prefix, String vhostName, String folder) throws IOException
	{
		File home = new File(System.getProperty("java.io.tmpdir"), prefix + System.nanoTime());
		// mkdirs creates the home as well; callers pass "conf" as the folder, so VHosts.xml below
		// has its directory.
		new File(home, folder).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(home, "conf/VHosts.xml"));
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root><VHosts><VHost><Name>" + vhostName + "</Name>"
			+ "<ConfigDir>conf</ConfigDir></VHost></VHosts></Root>\n").getBytes("UTF-8"));
		out.close();
		System.setProperty(Bootstrap.PROP_APPHOME, home.getPath());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
		return home;
	}

	public static File findShippedConf()
	{
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// Walks up to the filesystem root; the nearest ancestor that holds conf/VHosts.xml wins.
		while (dir != null)
		{
			File conf = new File(dir, "conf");
			if (new File(conf, "VHosts.xml").isFile())
				return conf;
			dir = dir.getParentFile();
		}
		throw new IllegalStateException("no shipped conf/ above " + System.getProperty("user.dir"));
	}

	public static void copyConf(File from, File to, int hostPort, int commandPort) throws IOException
	{
		to.mkdirs();
		for (File file : from.listFiles())
		{
			File target = new File(to, file.getName());
			if (file.isDirectory())
			{
				copyConf(file, target, hostPort, commandPort);
				continue;
			}
			String text = read(file);
			// Plain text replacement in every copied file: each exact <Port>1935</Port> takes the
			// host port, and each <Port>8083</Port> the command port.
			text = text.replace("<Port>1935</Port>", "<Port>" + hostPort + "</Port>");
			text = text.replace("<Port>8083</Port>", "<Port>" + commandPort + "</Port>");
			OutputStream out = new FileOutputStream(target);
			out.write(text.getBytes("UTF-8"));
			out.close();
		}
	}

	private static String read(File file) throws IOException
	{
		InputStream in = new FileInputStream(file);
		byte[] data = new byte[(int)file.length()];
		int pos = 0;
		// read may return fewer bytes than asked for, so the loop runs until the array is full or
		// the stream ends.
		while (pos < data.length)
		{
			int len = in.read(data, pos, data.length - pos);
			if (len < 0)
				break;
			pos += len;
		}
		in.close();
		// Builds the string from only the bytes actually read.
		return new String(data, 0, pos, "UTF-8");
	}

	public static void deleteAll(File file)
	{
		if (file == null)
			return;
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				deleteAll(f);
		file.delete();
	}
}
