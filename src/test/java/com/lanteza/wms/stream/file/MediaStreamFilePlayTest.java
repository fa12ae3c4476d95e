package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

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
				// Boolean methods get false because a null result for a primitive return type
				// throws NullPointerException; all other calls get null.
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		// The "file" stream type maps through the StreamList to MediaStreamFilePlay as the player
		// class.
		IMediaStream stream = MediaStreamFactory.createStream("file", new MediaStreamMap(app), 1);

		stream.setName("song", null, "mp3", "", 0.0, -1.0, 1);

		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist();
		// Storage path, name and extension are joined as they stand, with no dot put between name
		// and extension.
		assertEquals("file:/media/songmp3", playlist.get(0).getURL().toString());
	}
}
