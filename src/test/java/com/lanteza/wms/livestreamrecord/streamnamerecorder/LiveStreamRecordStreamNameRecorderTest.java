package com.lanteza.wms.livestreamrecord.streamnamerecorder;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.livestreamrecord.http.HTTPLiveStreamRecord;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerStartTest;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Record on demand: a name registered for recording starts its recording when a stream publishes under it,
 * also a stream that the application held before the name's first registration.
 */
public class LiveStreamRecordStreamNameRecorderTest
{
	@Test(timeout = 60000)
	public void streamCreatedBeforeTheRegistrationStartsRecordingOnPublish() throws Exception
	{
		File home = new File(System.getProperty("java.io.tmpdir"), "record_byname_home_" + System.nanoTime());
		ServerStartTest.copyConf(ServerStartTest.findShippedConf(), new File(home, "conf"), ServerStartTest.freePort(), ServerStartTest.freePort());
		System.setProperty(Bootstrap.PROP_APPHOME, home.getPath());
		System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
		Server server = new Server();
		server.start();
		try
		{
			IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
			// the stream types' names in the shipped conf are hidden strings: the live type is given here
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
			IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
			IMediaStream stream = appInstance.getStreams().getStreamClientless(1, "live");

			final List<String> started = new ArrayList<String>();
			LiveStreamRecordStreamNameRecorder recorder = new LiveStreamRecordStreamNameRecorder();
			recorder.init(vhost, new ILiveStreamRecordStreamNameRecorderActionNotify()
			{
				public void onStartRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
				{
					started.add(streamName + ":" + opaque);
				}

				public void onSwitchRecord(IApplicationInstance appInstance, IMediaStream oldStream, IMediaStream newStream, String streamName, Object opaque)
				{
				}

				public void onStopRecord(IApplicationInstance appInstance, IMediaStream stream, String streamName, Object opaque)
				{
				}
			});
			recorder.registerStreamName(appInstance, "camera", "recorder1");
			stream.notifyActionPublish("camera", false, false);
			assertEquals("[camera:recorder1]", started.toString());
		}
		finally
		{
			server.stopServer();
			System.clearProperty(Bootstrap.PROP_APPHOME);
			System.clearProperty(Bootstrap.PROP_CONFIGHOME);
			ServerStartTest.deleteAll(home);
		}
	}

	// the record-on-demand page writes names and messages through its HTML encoder: markup comes out as text
	@Test
	public void recordPageEncodesMarkup()
	{
		assertEquals("a&amp;b &lt;b&gt;", HTTPLiveStreamRecord.HTMLEncode("a&b <b>"));
	}
}
