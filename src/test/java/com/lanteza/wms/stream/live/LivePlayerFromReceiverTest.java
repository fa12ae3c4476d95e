package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerStartTest;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * Behind the licence check: LiveReceiver.addAudioData/addVideoData refuse every stream registered in the
 * stream map (a licence holder without a key), so the publisher here is a live stream that is not registered,
 * fed the way a publishing connection feeds it (timecode, size, data). A client's live play stream, set up as
 * the stream factory sets one up, has its LivePlayer take the publisher's packets (as a mediacaster play stream
 * does) and write them as RTMP messages: after the first pass, a second pass sends just the newly published
 * audio and video, in order, with their timecodes.
 */
public class LivePlayerFromReceiverTest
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

	@Test(timeout = 60000)
	public void publishedPacketsReachThePlayerInOrder() throws Exception
	{
		home = ServerStartTest.newHome("live_home_", "liveTestHost", "conf/live");
		server = new Server();
		server.start();
		IVHost vhost = VHostSingleton.getInstance("liveTestHost");
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");

		MediaStreamLive publisher = new MediaStreamLive();
		publisher.init(appInstance.getStreams(), 1, new WMSProperties());

		Client client = new Client(vhost, 9);
		client.setAppInstance(appInstance);
		MediaStreamLive playStream = new MediaStreamLive();
		playStream.init(appInstance.getStreams(), 1, new WMSProperties());
		MediaStreamLivePlay play = new MediaStreamLivePlay();
		play.init(playStream, appInstance.getStreams());
		playStream.setPlayer(play);
		playStream.setClient(client);
		playStream.setOpen(true);
		client.addPlayStreams(playStream);

		// H.263 key frame, MP3 audio, H.263 inter frame; the last byte tells the packets apart
		publishVideo(publisher, 0, 0x12, 1);
		publishAudio(publisher, 10, 2);
		publishVideo(publisher, 40, 0x22, 3);
		publisher.flush();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		play.play(publisher, wire, playStream.getRespAMFAudioObj(), playStream.getRespAMFVideoObj(), playStream.getRespAMFDataObj(), new long[8]);
		int firstPass = wire.size();

		publishAudio(publisher, 60, 4);
		publishVideo(publisher, 80, 0x22, 5);
		publishAudio(publisher, 90, 6);
		publishVideo(publisher, 120, 0x12, 7);
		publisher.flush();
		play.play(publisher, wire, playStream.getRespAMFAudioObj(), playStream.getRespAMFVideoObj(), playStream.getRespAMFDataObj(), new long[8]);

		List<long[]> media = readMedia(wire.toByteArray(), client.getSendChunkSize(), firstPass);
		assertEquals("[[8, 60, 4], [9, 80, 5], [8, 90, 6], [9, 120, 7]]", toString(media));
	}

	private static void publishVideo(MediaStreamLive stream, long tc, int firstByte, int mark)
	{
		byte[] data = { (byte)firstByte, 0, 0, (byte)mark };
		stream.setVideoTC(tc, true);
		stream.setVideoSize(data.length);
		stream.startVideoPacket();
		stream.addVideoData(data, 0, data.length);
	}

	private static void publishAudio(MediaStreamLive stream, long tc, int mark)
	{
		byte[] data = { 0x2F, (byte)0xFF, (byte)0xFB, (byte)mark };
		stream.setAudioTC(tc, true);
		stream.setAudioSize(data.length);
		stream.startAudioPacket();
		stream.addAudioData(data, 0, data.length);
	}

	// reads RTMP chunks; gives {type, timecode, last byte} of each audio/video message starting at or after 'from'
	private static List<long[]> readMedia(byte[] b, int chunkSize, int from)
	{
		Map<Integer, long[]> state = new HashMap<Integer, long[]>(); // timecode, delta, length, type, left
		Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
		List<long[]> media = new ArrayList<long[]>();
		int pos = 0;
		while (pos < b.length)
		{
			int start = pos;
			int fmt = (b[pos] >> 6) & 3;
			int csid = b[pos++] & 0x3F;
			long[] s = state.get(csid);
			if (s == null)
				state.put(csid, s = new long[5]);
			if (fmt < 3)
			{
				long ts = read(b, pos, 3);
				pos += 3;
				if (fmt < 2)
				{
					s[2] = read(b, pos, 3);
					s[3] = b[pos + 3] & 0xFF;
					pos += 4;
				}
				if (fmt == 0)
					pos += 4;
				s[1] = ts;
				s[0] = fmt == 0 ? ts : s[0] + ts;
			}
			else if (s[4] == 0)
				s[0] += s[1];
			if (s[4] == 0)
			{
				s[4] = s[2];
				bodies.put(csid, new ByteArrayOutputStream());
			}
			int n = (int)Math.min(chunkSize, s[4]);
			bodies.get(csid).write(b, pos, n);
			pos += n;
			s[4] -= n;
			if (s[4] == 0 && (s[3] == 8 || s[3] == 9) && s[2] > 0 && start >= from)
			{
				byte[] body = bodies.get(csid).toByteArray();
				media.add(new long[] { s[3], s[0], body[body.length - 1] });
			}
		}
		return media;
	}

	private static long read(byte[] b, int pos, int len)
	{
		long v = 0;
		for (int i = 0; i < len; i++)
			v = (v << 8) | (b[pos + i] & 0xFF);
		return v;
	}

	private static String toString(List<long[]> list)
	{
		StringBuffer sb = new StringBuffer("[");
		for (long[] item : list)
			sb.append(sb.length() > 1 ? ", " : "").append(java.util.Arrays.toString(item));
		return sb.append("]").toString();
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
