/*
 * Records two chunks of audio, video and data through the FLV writer. The writer's parent is a
 * disconnected stream, and a proxy application answers only the few calls a recording makes. The
 * test then reads the file tag by tag. It checks each tag's type, timecode, payload and trailing
 * size, the write-complete notice and the duration. A second test checks that a recorder puts a
 * plain file name under the path prefix set in the application's properties.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderFLV;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MediaWriterFLVRecordTest
{
	private File dir;

	@After
	public void removeDir()
	{
		if (dir != null)
			FileUtils.deleteDirectory(dir);
	}

	private static List<Object> list(Object... items)
	{
		// Returns a mutable list, as writePackets receives.
		return new ArrayList<Object>(Arrays.asList(items));
	}

	private static ByteBuffer packet(int... bytes)
	{
		byte[] data = new byte[bytes.length + 6];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i < bytes.length ? bytes[i] : 0x30 + i + bytes[0]);
		return ByteBuffer.wrap(data);
	}

	private static byte[] bytes(ByteBuffer bb)
	{
		// wrap gives a backing array at offset 0, so the array up to the limit is exactly the
		// payload.
		return Arrays.copyOf(bb.array(), bb.limit());
	}

	// the recorder hands the writer chunks of audio, video and data packets: first timecode absolute, then deltas
	@Test(timeout = 20000)
	public void recordedChunksBecomeInterleavedFLVTagsAndNotifyWriteComplete() throws Exception
	{
		dir = new File(System.getProperty("java.io.tmpdir"), "flvrec" + System.nanoTime());
		dir.mkdirs();
		// A one-element array lets the anonymous handler record the completed file for the test to
		// read.
		final File[] completed = new File[1];
		// the application answers only what a recording stream asks: storage path, file mapper, stream properties
		IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getStreamStoragePath"))
					return dir.getAbsolutePath();
				if (n.equals("getStreamFileMapper"))
					return new MediaStreamFileMapperBase();
				if (n.equals("getStreamProperties"))
					return new WMSProperties();
				if (n.equals("notifyMediaWriterOnWriteComplete"))
					completed[0] = (File)args[1];
				// Calls with a boolean result get false, since a proxy that returns null for a
				// primitive result throws. Every other call gets null.
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		MediaStreamDisconnected stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(app), 0, new WMSProperties());
		stream.setName("r", "flv");
		File file = new File(dir, "r.flv");
		// A file with other content already sits at the target. The reads below start at the FLV
		// header and end at end of file, so the old bytes must be gone.
		FileOutputStream old = new FileOutputStream(file);
		old.write("an older recording".getBytes());
		old.close();

		MediaWriterFLV writer = new MediaWriterFLV();
		writer.setParent(stream);

		ByteBuffer[] a = { packet(0xAF, 0x01), packet(0xAF, 0x01), packet(0xAF, 0x01), packet(0xAF, 0x01), packet(0xAF, 0x01) };
		ByteBuffer[] v = { packet(0x17, 0x01, 0, 0, 0), packet(0x27, 0x01, 0, 0, 0), packet(0x27, 0x01, 0, 0, 0), packet(0x17, 0x01, 0, 0, 0) };
		ByteBuffer d = ByteBuffer.wrap(new byte[] { 0x02, 0, 4, 't', 'e', 'x', 't', 0x02, 0, 2, 'h', 'i' });
		// Audio deltas 0, 23, 23 give 0, 23 and 46; the second call's 23, 23 continue at 69 and
		// 92. Video goes 0, 40, then 80 and 120. The single data packet is at 30 with type 18.
		writer.writePackets(list(a[0], a[1], a[2]), list(v[0], v[1]), list(d), list(0L, 23L, 23L), list(0L, 40L), list(30L), list(Integer.valueOf(18)), true, false);
		writer.writePackets(list(a[3], a[4]), list(v[2], v[3]), list(), list(23L, 23L), list(40L, 40L), list(), list(), false, true);

		assertEquals(file.getAbsolutePath(), completed[0].getAbsolutePath());
		// The last video tag, at 120, sets the duration.
		assertEquals(120, writer.getDuration());

		// header, the writer's metadata tag and empty audio tag, then the packets in timecode order across both chunks
		int[][] expected = { { 18, 0 }, { 8, 0 }, { 9, 0 }, { 8, 0 }, { 8, 23 }, { 18, 30 }, { 9, 40 }, { 8, 46 }, { 8, 69 }, { 9, 80 }, { 8, 92 }, { 9, 120 } };
		// Null marks the writer's own two tags. At timecode 0 the video tag comes before the audio
		// tag.
		ByteBuffer[] payloads = { null, null, v[0], a[0], a[1], d, v[1], a[2], a[3], v[2], a[4], v[3] };
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		try
		{
			byte[] header = new byte[13];
			in.readFully(header);
			// FLV signature, version 1, flags 5 for audio plus video, a header size of 9, then a
			// zero previous-tag size.
			assertArrayEquals(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 }, header);
			for (int i = 0; i < expected.length; i++)
			{
				int type = in.readUnsignedByte();
				int size = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
				// An FLV timestamp stores its low 24 bits first and its top 8 bits in the byte
				// after.
				int tc = (in.readUnsignedByte() << 16) | in.readUnsignedShort() | (in.readUnsignedByte() << 24);
				// The 3-byte stream id is skipped.
				in.skipBytes(3);
				byte[] data = new byte[size];
				in.readFully(data);
				assertEquals("tag " + i, expected[i][0], type);
				assertEquals("tag " + i, expected[i][1], tc);
				if (payloads[i] != null)
					assertArrayEquals("tag " + i, bytes(payloads[i]), data);
				else if (type == 8)
					assertEquals(0, size);
				// Each previous-tag size is the 11-byte tag header plus the data.
				assertEquals("tag " + i, size + 11, in.readInt());
			}
			// Nothing follows the last tag.
			assertEquals(-1, in.read());
		}
		finally
		{
			in.close();
		}
	}

	// with a path prefix fixed in the application's properties, a plain file name set on a recorder goes under the prefix
	@Test
	public void plainFileNameGoesUnderTheFixedPathPrefix() throws Exception
	{
		// the recorder's property names are hidden strings, all the empty name: "true" is the path prefix and also
		// turns on the simple file version naming (the other naming's date pattern is a hidden string too)
		final WMSProperties props = new WMSProperties();
		// One empty-named entry holding "true" serves every property the recorder reads.
		props.put("", "true");
		IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(IApplicationInstance.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				// Only getProperties answers; every other call gets null.
				return m.getName().equals("getProperties") ? props : null;
			}
		});
		LiveStreamRecorderFLV recorder = new LiveStreamRecorderFLV();
		recorder.init(app);
		recorder.setFilePath("camera.flv");
		// The prefix and the file name are joined with the platform separator.
		assertEquals("true" + File.separator + "camera.flv", recorder.getFilePath());
	}
}
