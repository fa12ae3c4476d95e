package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerStartTest;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Up to the licence gate (which stops media data entering a published stream): a server-side stream
 * is published by name as soon as its playlist is given, steps past live items whose source is missing,
 * unpublishes when the playlist runs out, and with repeat stays up until it is closed.
 */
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
		deleteAll(home);
	}

	@Test
	public void playlistStreamIsPublishedStepsThroughItemsAndUnpublishes() throws Exception
	{
		home = ServerStartTest.newHome("pub_home_", "pubTestHost", "conf/live");
		server = new Server();
		server.start();
		IVHost vhost = VHostSingleton.getInstance("pubTestHost");

		Stream once = Stream.createInstance(vhost, "live", "channel");
		assertNotNull(once);
		// the stream type a publisher asks for, as StreamTypes.xml would define it
		String type = once.getPublisher().getStreamType();
		vhost.getStreamTypes().getStreamDefs().put(type, new StreamItem(type, MediaStreamLive.class.getName(), null));
		MediaStreamMap streams = once.getPublisher().getAppInstance().getStreams();

		once.play("camera", -1, -1, true);
		assertSame(once.getPublisher().getStream(), streams.getStream("channel"));
		once.play("studio", -1, -1, false);
		// both live sources are missing: each item ends at once and the playlist runs out
		long deadline = System.currentTimeMillis() + 2000;
		while (streams.getStream("channel") != null && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertNull(streams.getStream("channel"));

		Stream looped = Stream.createInstance(vhost, "live", "loop");
		looped.setRepeat(true);
		looped.play("camera", -1, -1, true);
		Thread.sleep(400);
		assertNotNull(streams.getStream("loop"));
		looped.closeAndWait();
		assertNull(streams.getStream("loop"));
	}

	private static void deleteAll(File file)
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
