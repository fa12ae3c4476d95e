package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.module.ModuleMediaCasterStreamMonitorAdvanced;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerStartTest;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Test;

/**
 * Past the stream start: a SHOUTcast server's answer (its header, then MP3 frames, in the pieces a
 * socket hands over) goes through the receiver and its decoder into the pulled live stream as FLV audio.
 */
public class ShoutCastReceiverMP3Test
{
	// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no padding, joint stereo: 417 bytes a frame
	private static final byte[] MP3_HEADER = { (byte)0xFF, (byte)0xFB, (byte)0x90, (byte)0x64 };
	private static final int FRAME_SIZE = 417;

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
	public void mp3FromAShoutCastAnswerBecomesFlvAudioPackets() throws Exception
	{
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write("ICY 200 OK\r\nicy-name:loop\r\n\r\n".getBytes("UTF-8"));
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			System.arraycopy(MP3_HEADER, 0, frame, 0, 4);
			for (int j = 4; j < FRAME_SIZE; j++)
				frame[j] = (byte)(i + j);
			answer.write(frame);
		}
		byte[] bytes = answer.toByteArray();

		IApplicationInstance appInstance = startServer();

		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setAppInstance(appInstance);
		receiver.setStream(stream);
		for (int pos = 0; pos < bytes.length; pos += 1000)
		{
			int len = Math.min(1000, bytes.length - pos);
			byte[] piece = new byte[len];
			System.arraycopy(bytes, pos, piece, 0, len);
			receiver.onData(ByteBuffer.wrap(piece));
		}

		// frames go out in groups of four behind one FLV audio byte: MP3, 44 kHz, 16 bit, stereo
		List<AMFPacket> packets = stream.getPlayPackets();
		assertTrue(packets.size() >= 8);
		for (AMFPacket packet : packets)
		{
			byte[] data = packet.getData();
			assertEquals(8, packet.getType());
			assertEquals(1 + 4 * FRAME_SIZE, data.length);
			assertEquals(0x2F, data[0] & 0xFF);
			for (int k = 0; k < 4; k++)
				for (int b = 0; b < 4; b++)
					assertEquals(MP3_HEADER[b], data[1 + k * FRAME_SIZE + b]);
		}
		// the second packet carries frames 4..7 whole
		assertEquals((byte)(4 + 4), packets.get(1).getData()[1 + 4]);
		assertEquals((byte)(7 + FRAME_SIZE - 1), packets.get(1).getData()[4 * FRAME_SIZE]);
	}

	private IApplicationInstance startServer() throws Exception
	{
		home = ServerStartTest.newHome("sc_home_", "scTestHost", "conf/live");
		server = new Server();
		server.start();
		return VHostSingleton.getInstance("scTestHost").getApplication("live").getAppInstance("_definst_");
	}

	@Test
	public void resetOfNameGroupsFollowsGroupsFoundOnTheWay() throws Exception
	{
		IApplicationInstance appInstance = startServer();
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("loop");
		final ShoutCastReceiver receiver = new ShoutCastReceiver();
		receiver.setAppInstance(appInstance);
		receiver.setStream(stream);
		// a chain of name groups: the caster's stream shares a group with n0, n0 one with n1, and so on
		String name = stream.getExt() + stream.getName();
		for (int i = 0; i < 10; i++)
		{
			MediaStreamMapGroup group = new MediaStreamMapGroup();
			group.add(name);
			group.add(name = "n" + i);
			appInstance.getStreams().addNameGroup(group);
		}
		ModuleMediaCasterStreamMonitorAdvanced monitor = new ModuleMediaCasterStreamMonitorAdvanced()
		{
			{
				streamMonitorResetNameGroups = true;
				badStreams.add(receiver);
			}
		};

		monitor.onValidateMediaCastersStop(appInstance);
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
