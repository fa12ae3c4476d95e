package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class StreamPublishLiveItemTest
{
	private File home = null;
	private Server server = null;

	@After
	public void tearDown()
	{
		if (server != null)
			server.stopServer();
		System.clearProperty(Bootstrap.PROP_APPHOME);
		System.clearProperty(Bootstrap.PROP_CONFIGHOME);
	}

	@Test
	public void liveItemIsRepublished() throws Exception
	{
		home = new File(System.getProperty("java.io.tmpdir"), "jobtests_pub_" + System.nanoTime());
		new File(home, "conf").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(home, "conf/VHosts.xml"));
		out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root><VHosts><VHost><Name>pubTestHost</Name>"
			+ "<ConfigDir>conf</ConfigDir></VHost></VHosts></Root>\n").getBytes("UTF-8"));
		out.close();
		System.setProperty(Bootstrap.PROP_APPHOME, home.getPath());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
		server = new Server();
		server.start();
		IVHost vhost = VHostSingleton.getInstance("pubTestHost");
		System.out.println("home " + vhost.getHomePath());
	}
}
