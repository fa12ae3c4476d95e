package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A file stream, made by the stream factory from its stream type, is given a name and extension the way
 * MediaStream.setName's callers give them; its playlist node points at the stored file, name then extension.
 */
public class MediaStreamFilePlayTest
{
	// an application with the file stream type, whose virtual host is itself; it answers the storage path (with its
	// scheme, so the built URL parses), the stream types, the given readers with empty properties, and zero, false
	// or null for the rest
	private static IApplicationInstance fileApplication(final MediaReaderList readers)
	{
		final StreamList types = new StreamList();
		types.getStreamDefs().put("file", new StreamItem("file", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		return (IApplicationInstance)Proxy.newProxyInstance(MediaStreamFilePlayTest.class.getClassLoader(), new Class<?>[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getVHost"))
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IVHost.class }, this);
				if (n.equals("getStreamTypes"))
					return types;
				if (n.equals("getMediaReaders"))
					return readers;
				if (n.equals("getMediaReaderProperties"))
					return new WMSProperties();
				if (n.equals("getStreamStoragePath"))
					return "file:/media/";
				Class<?> t = m.getReturnType();
				if (t == int.class)
					return Integer.valueOf(0);
				if (t == long.class)
					return Long.valueOf(0);
				return t == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@Test
	public void playlistNodeUrlEndsInNameAndExtension() throws Exception
	{
		IApplicationInstance app = fileApplication(null);
		IMediaStream stream = MediaStreamFactory.createStream("file", new MediaStreamMap(app), 1);

		stream.setName("song", null, "mp3", "", 0.0, -1.0, 1);

		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist();
		assertEquals("file:/media/songmp3", playlist.get(0).getURL().toString());
	}

	// an MP3's attached picture whose description is UTF-16 (with its byte order mark and two-byte end)
	@Test
	public void attachedPictureWithUtf16DescriptionKeepsItsPictureData() throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(ID3V2FrameBase.TEXTENCODING_UTF16);
		body.write("image/jpeg\0".getBytes("ISO-8859-1"));
		body.write(ID3V2FrameAttachedPicture.PICTURETYPE_COVERFRONT);
		body.write("\uFEFFCover\0".getBytes("UTF-16LE"));
		byte[] picture = { (byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xE0 };
		body.write(picture);
		byte[] data = body.toByteArray();

		ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture();
		frame.deserializeBody(data, 0, data.length);

		assertEquals("Cover", frame.getDescription());
		assertArrayEquals(picture, frame.getPictureData());
	}

	// a recommended buffer size frame's 8-byte body: size, embedded flag and the offset to the next tag
	@Test
	public void recommendedBufferSizeReadsTheOffsetToTheNextTag()
	{
		ID3V2FrameRecommendedBufferSize written = new ID3V2FrameRecommendedBufferSize();
		written.setBufferSize(4096);
		written.setEmbeddedFlag((byte)1);
		written.setOffsetToNextTag(1234);
		byte[] data = new byte[written.getBodySize()];
		written.serializeBody(data, 0);

		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize();
		frame.deserializeBody(data, 0, data.length);

		assertEquals(4096, frame.getBufferSize());
		assertEquals(1, frame.getEmbeddedFlag());
		assertEquals(1234, frame.getOffsetToNextTag());
	}

	// a played file's index, cloned while it has room for more seconds than it holds, keeps only its filled seconds
	@Test
	public void clonedIndexEndsAtItsLastFilledSecond()
	{
		MediaStreamIndex index = new MediaStreamIndex();
		for (int i = 0; i < 10; i++)
			index.indexFileSet(i, 1000L * (i + 1));

		MediaStreamIndex clone = index.clone();

		assertEquals(10000, clone.indexFileLast());
		assertEquals(10000, clone.indexFileGet(60000));
	}

	// a file played from 10 s, past the maximum lead (8 s): the first buffer fill reaches past the start
	@Test
	public void playFromPastTheMaximumLeadFillsTheBufferAfterTheStart() throws Exception
	{
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("tst", new MediaReaderItem("tst", RecordingReader.class.getName()));
		IApplicationInstance app = fileApplication(readers);
		IMediaStream stream = MediaStreamFactory.createStream("file", new MediaStreamMap(app), 1);
		Client client = new Client(app.getVHost(), 9);
		client.setIsConnected(true);
		stream.setClient(client);
		stream.setOpen(true);
		stream.setIsPlaying(true);
		stream.setName("clip", null, "tst", "", 10000.0, -1.0, 0);

		RecordingReader.maxTCs.clear();
		stream.getPlayer().play(new ByteArrayOutputStream(), stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[8]);

		assertEquals("[11000]", RecordingReader.maxTCs.toString());
	}

	// a reader whose file starts wherever it is sought; it notes the last timecode each packet write may reach
	public static class RecordingReader implements IMediaReader
	{
		static List<Long> maxTCs = new ArrayList<Long>();
		private boolean open = false;

		public void setProperties(WMSProperties properties) {}
		public void setMediaReaderItem(MediaReaderItem mediaReaderItem) {}
		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName) {}
		public void open(String basePath, String mediaName) { open = true; }
		public void close() { open = false; }
		public boolean isOpen() { return open; }
		public List getMetadata() { return null; }
		public void rewind() {}
		public PlaylistSeekResult seek(long seekTC, int flags) { return new PlaylistSeekResult(seekTC); }
		public IMediaReaderStreamPosition getStreamPosition() { return null; }
		public void setStreamPosition(IMediaReaderStreamPosition streamPosition) {}
		public void startPlayback() {}
		public int writeGeneratedKeyFrame(IMediaStream toStream, OutputStream os, AMFObj amfObj, AMFObj amfSendObj, AMFObj amfHeaderObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings, boolean writeBufferShort) { return 0; }
		public int writePackets(IMediaStream toStream, OutputStream os, AMFObj amfObj, AMFObj amfSendObj, AMFObj amfHeaderObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings, boolean writeBufferShort)
		{
			maxTCs.add(writeControl.getMaxTC());
			return 0;
		}
		public int writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, FastPlaySettings fastPlaySettings) { return 0; }
		public int sendZeroLengthPacket(int type, int tcSeek, boolean absoluteTimecode, IMediaStream toStream, OutputStream os, AMFObj amfSendObj, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResult, long[] bw, boolean writeBufferShort) { return 0; }
		public long getDuration() { return 60000; }
		public long getLength() { return 0; }
		public String getPath() { return null; }
		public String getMediaExtension() { return "tst"; }
	}
}
