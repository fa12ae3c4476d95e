package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A file stream, made by the stream factory from its stream type, is given a name and extension the way
 * MediaStream.setName's callers give them; its playlist node points at the stored file, name then extension.
 */
public class MediaStreamFilePlayTest
{
	@Test
	public void playlistNodeUrlEndsInNameAndExtension() throws Exception
	{
		final StreamList types = new StreamList();
		types.getStreamDefs().put("file", new StreamItem("file", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		// application and virtual host answer only the storage path (with its scheme, so the built URL parses) and the stream types
		IApplicationInstance app = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplicationInstance.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				String n = m.getName();
				if (n.equals("getVHost"))
					return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IVHost.class }, this);
				if (n.equals("getStreamTypes"))
					return types;
				if (n.equals("getStreamStoragePath"))
					return "file:/media/";
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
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
}
