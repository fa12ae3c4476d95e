/*
 * Exercises the DVR recording and reading paths against a temporary directory. The interfaces that
 * the code under test calls are answered by reflection proxies, and each proxy handles only the
 * methods its test needs. Most tests build a ChunkFileStore through createStore, which wires a
 * proxied manager and application to DvrDefaultFileSystem under a fresh directory and starts
 * recording. Chunks then go in through storeChunks and come back through the manifest and
 * getDvrChunkByIndex. Other tests cover the live DVR runner, short chunk file reads, the packet
 * handler after a reset, split HTTP headers, chunk hashing, playback start and default store
 * lookup.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.HTTPDvrByteReader;
import com.lanteza.wms.dvr.impl.io.DvrChunkFileReader;
import com.lanteza.wms.dvr.impl.io.DvrChunkFileWriter;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamDvrRunner;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class DvrRecordAndReadBackTest
{
	/**
	 * The manager proxy's addManifestEntries forwards into this field, so the field must be set
	 * before the store starts working.
	 */
	private IDvrStreamStore store;
	/**
	 * Directory of the current test, or null when the test made none; removeDvrDir deletes it
	 * after every test.
	 */
	private File dir;

	@After
	public void removeDvrDir()
	{
		if (dir != null)
			FileUtils.deleteDirectory(dir);
	}

	// answers the few calls a store makes on its manager and application; everything else is empty
	private static Object stub(Class<?> iface, final InvocationHandler answers)
	{
		// The test's answers come first. A non-null answer, or a null for a reference return type,
		// is returned unchanged.
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				Object ret = answers.invoke(proxy, method, args);
				if (ret != null || !method.getReturnType().isPrimitive())
					return ret;
				// Returning null for a primitive return type would make the proxy call throw a
				// NullPointerException. Such nulls become false, 0L or Integer 0 instead, and void
				// keeps null.
				Class<?> t = method.getReturnType();
				if (t == boolean.class)
					return Boolean.FALSE;
				if (t == long.class)
					return Long.valueOf(0);
				if (t == void.class)
					return null;
				return Integer.valueOf(0);
			}
		});
	}

	/**
	 * Builds one chunk's packets of a single type: a parent holder at startTc and count children
	 * spaced delta apart. For example, startTc 1000, count 3 and delta 40 give 1000, 1040 and
	 * 1080. Each packet is header plus 10 bytes computed from type, index and position. Only those
	 * 10 bytes go to payloads, which is what the read-back test expects to find in the chunk's
	 * mdat box.
	 */
	private static DvrPacketHolder group(int type, int codec, byte[] header, long startTc, int count, int delta, ByteArrayOutputStream payloads)
	{
		DvrPacketHolder group = new DvrPacketHolder(null, type, codec, false, startTc, startTc);
		for (int i = 0; i < count; i++)
		{
			byte[] data = new byte[header.length + 10];
			System.arraycopy(header, 0, data, 0, header.length);
			for (int j = header.length; j < data.length; j++)
				data[j] = (byte)(type + i * 7 + j);
			payloads.write(data, header.length, data.length - header.length);
			AMFPacket packet = new AMFPacket(type, 1, data.length);
			packet.setDataBuffer(data);
			// The relative timecode is the spacing between packets, while the absolute timecode
			// places the packet on the source timeline.
			packet.setTimecode(delta);
			packet.setAbsTimecode(startTc + i * delta);
			group.addHolder(new DvrPacketHolder(packet, type, codec, false, startTc + i * delta, startTc + i * delta));
		}
		return group;
	}

	/**
	 * Walks top-level boxes, each a 4-byte big-endian size that counts its own 8-byte size and
	 * name. Returns the body of the first mdat box, or null if the buffer ends first.
	 */
	private static byte[] mdat(byte[] chunk)
	{
		ByteBuffer bb = ByteBuffer.wrap(chunk);
		while (bb.remaining() >= 8)
		{
			int size = bb.getInt();
			byte[] name = new byte[4];
			bb.get(name);
			if ("mdat".equals(new String(name)))
			{
				byte[] data = new byte[size - 8];
				bb.get(data);
				return data;
			}
			// Moves past the body of a box that is not mdat.
			bb.position(bb.position() + size - 8);
		}
		return null;
	}

	// the store's own chunk file names and its configured chunk reader/writer classes are hidden strings: this store
	// hands its chunk path the project's file writer and reader directly, under names the test gives
	private static class ChunkFileStore extends DvrRecordableStreamStore
	{
		ChunkFileStore(IDvrStreamManager manager)
		{
			super(manager, "myStream");
		}

		/**
		 * Writes the chunk bytes to a file named type_dvrTime.chunk, for example 9_120.chunk for
		 * video at DVR time 120. The file goes inside a container named from the chunk group time,
		 * and the container is created first when it is missing. The artifact records the
		 * container, the name and the size of the written file.
		 */
		protected DvrChunkArtifact createChunkArtifact(int type, long dvrTime, DvrChunk chunk)
		{
			String container = "group" + chunker.calculateChunkGroupTime(dvrTime);
			String name = type + "_" + dvrTime + ".chunk";
			if (!fileSystem.exists(container))
				fileSystem.createContainer(container);
			String path = container + IDvrFileSystem.separator + name;
			DvrChunkFileWriter writer = new DvrChunkFileWriter();
			writer.init(getAppInstance(), null, fileSystem, path);
			try
			{
				writer.open();
				writer.write(chunk.getBytes(), 0, chunk.getBytes().length);
				writer.close();
			}
			catch (IOException e)
			{
				// This override has no throws clause, so a failed write is rethrown unchecked and
				// fails the test.
				throw new RuntimeException(e);
			}
			return new DvrChunkArtifact(container, name, (int)fileSystem.getSize(path));
		}

		/**
		 * Reads the chunk back from the artifact path through the project's chunk file reader.
		 */
		protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
		{
			DvrChunkFileReader reader = new DvrChunkFileReader();
			reader.init(getAppInstance(), null, fileSystem, entry.getDvrArtifact().getPath());
			return DvrChunkReaderUtils.retrieveChunk(reader);
		}
	}

	// a recording store on a temporary DVR directory, its manager and application answering only what a store asks
	private void createStore(final int windowSeconds)
	{
		// nanoTime in the name keeps each test's directory apart from earlier ones.
		dir = new File(System.getProperty("java.io.tmpdir"), "dvrtest" + System.nanoTime());
		// The application answers only with a DVR application context and the context string
		// "live"; every other call gets null, false or 0.
		final IApplicationInstance app = (IApplicationInstance)stub(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("getDvrApplicationContext"))
					return new DvrApplicationContext(null);
				if (m.getName().equals("getContextStr"))
					return "live";
				return null;
			}
		});
		// The same properties object answers every getProperties call.
		final WMSProperties props = new WMSProperties();
		IDvrStreamManager manager = (IDvrStreamManager)stub(IDvrStreamManager.class, new InvocationHandler()
		{
			@SuppressWarnings("unchecked")
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getApplicationInstance"))
					return app;
				if (n.equals("getProperties"))
					return props;
				if (n.equals("getContextStr") || n.equals("getStreamBaseName"))
					return "myStream";
				if (n.equals("getDvrStorageDir"))
					return dir.getAbsolutePath();
				if (n.equals("getDvrFileSystemClass"))
					return DvrDefaultFileSystem.class.getName();
				// The read-back tests pass 0 here and the purge test passes 1, which gives that
				// test its 1 s window.
				if (n.equals("getDvrStorageWindowSeconds"))
					return Integer.valueOf(windowSeconds);
				// Manifest entries sent to the manager are handed straight back to the store,
				// taken from args[1]. The manifest assertions depend on this loop.
				if (n.equals("addManifestEntries"))
					store.addManifestEntries((List<DvrManifestEntry>)args[1]);
				return null;
			}
		});

		// The field is assigned before init and startRecording, so any addManifestEntries call
		// made during them already finds the store.
		store = new ChunkFileStore(manager);
		store.init();
		store.startRecording();
	}

	@Test
	public void alignmentUpdateOfAStoreWithoutRecordedChunksKeepsItsEntryEmpty()
	{
		// the alignment is brought up to date while its rendition's store has recorded nothing yet
		createStore(0);
		// A single rendition at bitrate 1000 with the empty store. Recalculating with true and
		// then false must leave the last playlist index at -1.
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Collections.singletonList(Long.valueOf(1000)), Collections.singletonList(store));
		alignment.recalculateAlignment(true);
		alignment.recalculateAlignment(false);
		assertEquals(-1, alignment.getAlignmentByBitrate(Long.valueOf(1000)).getLastPlaylistIndex());
	}

	@Test(timeout = 30000)
	public void recorderMadeAgainUnderItsNameIsStartedBeforeItsPackets() throws Exception
	{
		// a recorder is removed after its stream timeout and made again under the same name while the stream publishes on
		final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
		// The runner works on a one-thread pool, with a single DVR named dvr configured for the
		// stream.
		MediaStreamLive stream = new MediaStreamLive();
		ThreadPool threadPool = new ThreadPool(null, "dvr");
		threadPool.init(1);
		LiveStreamDvrRunner runner = new LiveStreamDvrRunner(stream, threadPool);
		runner.setLiveStreamDvrs(Collections.singletonMap("dvr", null));
		for (int i = 0; i < 2; i++)
		{
			final int id = i;
			// Each pass puts a new recorder under the same name dvr. Its proxy logs startStream
			// and handlePacket tagged with the pass number, and always reports itself active.
			stream.putDvrRecorder("dvr", (ILiveStreamDvrRecorder)stub(ILiveStreamDvrRecorder.class, new InvocationHandler()
			{
				public Object invoke(Object proxy, Method method, Object[] args)
				{
					if (method.getName().equals("startStream") || method.getName().equals("handlePacket"))
						calls.add(method.getName() + id);
					return method.getName().equals("isActive") ? Boolean.TRUE : null;
				}
			}));
			// One audio packet must bring startStream to the current recorder before handlePacket,
			// in both passes. The polls wait up to 10 s because the work runs on the pool thread.
			runner.handlePacket(new AMFPacket(8, 1, 1));
			assertEquals("startStream" + id, calls.poll(10, TimeUnit.SECONDS));
			assertEquals("handlePacket" + id, calls.poll(10, TimeUnit.SECONDS));
		}
		// Stops the pool thread so it does not outlive the test.
		threadPool.terminate();
	}

	@Test
	public void liveChunksGetContinuousDvrTimeAndReadBack() throws Exception
	{
		createStore(0);
		// Codec headers placed in front of each packet's 10 payload bytes.
		byte[] avcKey = { 0x17, 0x01, 0, 0, 0 };
		byte[] aac = { (byte)0xAF, 0x01 };
		ByteArrayOutputStream v1 = new ByteArrayOutputStream();
		// Three video packets 40 apart and five audio packets 24 apart, all from 1000, with 120
		// given for each track. The first chunk gets index 0 and DVR start 0.
		DvrChunkStorageInfo info1 = store.storeChunks(120, group(9, 7, avcKey, 1000, 3, 40, v1), 120, group(8, 10, aac, 1000, 5, 24, new ByteArrayOutputStream()), 0, null);
		assertEquals(0, info1.index);
		assertEquals(0, info1.vDvrStartTime);

		// the source restarts its timecodes: the DVR timeline goes on where the first chunks ended
		ByteArrayOutputStream v2 = new ByteArrayOutputStream();
		// The second pair starts at packet time 50000, far from the first. It still gets index 1
		// and DVR start 120, which is 0 + 120 straight after the first chunk.
		DvrChunkStorageInfo info2 = store.storeChunks(120, group(9, 7, avcKey, 50000, 3, 40, v2), 120, group(8, 10, aac, 50000, 5, 24, new ByteArrayOutputStream()), 0, null);
		assertEquals(1, info2.index);
		assertEquals(120, info2.vDvrStartTime);
		// Two entries of type 998, one for each timeline start. Packet time 50040, 40 into the
		// second timeline, maps to 120 + 40 = 160.
		assertEquals(2, store.getManifest().getRecordedEntries(998).size());
		assertEquals(160, store.getManifest().getTimeMap().toDvr(50040, IDvrConstants.DvrTimeScale.PACKET_TIME));

		// The mdat box of each chunk read back from its file must equal the payloads of its video
		// packets, without their codec headers.
		DvrChunk chunk = store.getDvrChunkByIndex(9, 1);
		assertNotNull(chunk);
		assertArrayEquals(v2.toByteArray(), mdat(chunk.getBytes()));
		assertArrayEquals(v1.toByteArray(), mdat(store.getDvrChunkByIndex(9, 0).getBytes()));
	}

	@Test
	public void chunkFileShorterThanItsSizeIsClosedAfterTheShortRead() throws Exception
	{
		// the file system reports one byte more than the chunk file holds: the read comes up short
		dir = new File(System.getProperty("java.io.tmpdir"), "dvrtest" + System.nanoTime());
		dir.mkdirs();
		final File file = new File(dir, "chunk");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });
		// The file system gives the real file's path and a size of 4 for the 3-byte file; every
		// other call gets null, false or 0.
		IDvrFileSystem fileSystem = (IDvrFileSystem)stub(IDvrFileSystem.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("getAbsolutePath"))
					return file.getAbsolutePath();
				return m.getName().equals("getSize") ? Long.valueOf(file.length() + 1) : null;
			}
		});
		final List<String> closed = new ArrayList<String>();
		// Records the reader's readFrom value on each close, so the test can check there was
		// exactly one close.
		DvrChunkFileReader reader = new DvrChunkFileReader()
		{
			public void close() throws IOException
			{
				closed.add(readFrom);
				super.close();
			}
		};
		reader.init(null, null, fileSystem, "chunk");
		// A short read gives no chunk, and the reader must still be closed once, for path "chunk".
		assertNull(DvrChunkReaderUtils.retrieveChunk(reader));
		assertEquals(Collections.singletonList("chunk"), closed);
	}

	@Test
	public void windowPurgesOldChunksButKeepsTheTimeMapInForce()
	{
		// A 1 s storage window.
		createStore(1);
		byte[] avcKey = { 0x17, 0x01, 0, 0, 0 };
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++)
		{
			// Three 600-long video-only chunks at packet times 1000, 1600 and 2200, each with
			// three packets 200 apart. Each path is read right after its store call, because entry
			// 0 is gone after the later stores.
			store.storeChunks(600, group(9, 7, avcKey, 1000 + i * 600, 3, 200, new ByteArrayOutputStream()), 0, null, 0, null);
			paths[i] = ((DvrManifestChunkEntry)store.getManifest().getRecordedEntryByIndex(9, i)).getDvrArtifact().getPath();
		}

		// current DVR time 1200 with a 1 s window: the chunk at 0 goes with its file, the one at 600 stays
		assertNull(store.getManifest().getRecordedEntryByIndex(9, 0));
		assertFalse(store.getFileSystem().exists(paths[0]));
		assertNotNull(store.getManifest().getRecordedEntryByIndex(9, 1));
		assertTrue(store.getFileSystem().exists(paths[1]));
		// the time map entry at DVR 0 still maps the kept chunks' packet times
		assertEquals(1, store.getManifest().getRecordedEntries(998).size());
		// Packet time 2400 is 1400 past the first chunk's 1000 on the single timeline, so it maps
		// to DVR 1400 even though that chunk is purged.
		assertEquals(1400, store.getManifest().getTimeMap().toDvr(2400, IDvrConstants.DvrTimeScale.PACKET_TIME));
	}

	/**
	 * A type-18 packet with a fixed 4-byte body at the given absolute timecode, wrapped as a
	 * DvrAMFPacket.
	 */
	private static DvrAMFPacket dataPacket(long absTimecode)
	{
		AMFPacket packet = new AMFPacket(18, 1, 4);
		packet.setDataBuffer(new byte[] { 2, 0, 1, 'x' });
		packet.setAbsTimecode(absTimecode);
		return new DvrAMFPacket(packet, 0);
	}

	@Test
	public void dataAfterAStreamResetWithLowerTimecodesIsKept()
	{
		final List<Long> kept = new ArrayList<Long>();
		// Collects the timecode of each holder the handler passes on, in order.
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			public void handleHolder(DvrPacketHolder holder)
			{
				kept.add(Long.valueOf(holder.getPacketTimecode()));
			}
		};
		handler.initCapabilities(false, false, true);
		handler.handlePacket(null, dataPacket(5000));
		// The reset between the packets at 5000 and 100 is what the test relies on to let the
		// lower timecode through.
		handler.resetStream(null);
		handler.handlePacket(null, dataPacket(100));
		// the data packet after the reset starts the new timeline instead of being dropped as out of order
		assertEquals(Arrays.asList(Long.valueOf(5000), Long.valueOf(100)), kept);
	}

	@Test(timeout = 20000)
	public void responseHeaderThatComesInTwoReadsIsKeptWhole() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread answer = new Thread()
		{
			public void run()
			{
				try (Socket s = server.accept())
				{
					OutputStream out = s.getOutputStream();
					// The status line and the blank line that ends the header are written 300 ms
					// apart, so the client is likely to get them in separate reads.
					out.write("HTTP/1.1 200 OK\r\n".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("\r\n".getBytes());
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
		};
		answer.start();
		// read through sendRequest itself: the header parser's separators are hidden strings, so no status reads as 200 for readDirect
		class Reader extends HTTPDvrByteReader
		{
			Reader()
			{
				// Points the reader at the loopback server's port.
				super("127.0.0.1", server.getLocalPort());
			}

			String header()
			{
				connect();
				// Sends an empty request. The header is expected to contain both writes, 19 bytes
				// in all, as counted by headerLength.
				SendResult result = sendRequest(new byte[0], 0, false);
				return new String(Arrays.copyOf(result.buffer, (int)result.headerLength));
			}
		}
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", new Reader().header());
		answer.join();
		server.close();
	}

	@Test
	public void chunksWithTheSameValuesHaveTheSameHashCode()
	{
		DvrChunk a = new DvrChunk();
		DvrChunk b = new DvrChunk();
		// b shares a's encryption holder, so the two chunks differ only in the values the loop
		// sets alike.
		b.setEncrypts(a.getEncryptionHolder());
		for (DvrChunk chunk : new DvrChunk[] { a, b })
		{
			chunk.setDvrStart(600);
			chunk.setDuration(600);
			chunk.setBytes(new byte[] { 1, 2, 3 });
		}
		assertTrue(a.equals(b));
		// Equal chunks must return equal hash codes, as the equals contract requires.
		assertEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void playbackStartIsKeptInsideTheStorageWindow()
	{
		// a store with a 1 s window at DVR time 5000 ms; the closest start time is the time asked for
		final IDvrPurgeController purge = (IDvrPurgeController)stub(IDvrPurgeController.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				return m.getName().equals("getCurrentTime") ? Long.valueOf(5000) : null;
			}
		});
		IDvrStreamStore windowStore = (IDvrStreamStore)stub(IDvrStreamStore.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("getDvrStorageWindowSeconds"))
					return Integer.valueOf(1);
				if (m.getName().equals("getPurgeController"))
					return purge;
				// getClosestStartTime returns its second argument unchanged, so the result shows
				// the start time the adapter chose.
				return m.getName().equals("getClosestStartTime") ? args[1] : null;
			}
		});
		// Current time 5000 minus the 1 s window gives 4000, so a request for 0 is moved up to
		// 4000.
		assertEquals(4000, new DvrPlayerAdapterBase() {}.determineDvrStartTime(9, 0, windowStore));
	}

	@Test
	public void defaultStreamingStoreOfNoBlockNameIsNull()
	{
		IApplicationInstance app = (IApplicationInstance)stub(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				// getStreams returns an empty stream map owned by this same proxy; every other
				// call gets null, false or 0.
				return m.getName().equals("getStreams") ? new MediaStreamMap((IApplicationInstance)proxy) : null;
			}
		});
		// With no streams and a null third argument, the lookup is expected to return null.
		assertNull(DvrStreamManagerUtils.getDefaultStreamingStore(app, "dvrstreamingpacketizer", null));
	}
}
