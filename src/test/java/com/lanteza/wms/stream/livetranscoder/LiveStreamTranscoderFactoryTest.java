/*
 * Checks that LiveStreamTranscoderFactory.createInstance returns null when the transcoder class
 * named by the item is built but its init throws. The transcoder runs the base init and then
 * fails. The stream stub gives only a name, a stream map and an empty context string, and the
 * application stub answers null to every call.
 */
package com.lanteza.wms.stream.livetranscoder;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

// The factory makes a stream's transcoder from its item's class and hands back only one that was made and set up
public class LiveStreamTranscoderFactoryTest
{
	// a transcoder whose template can't be read
	public static class TemplateMissingTranscoder extends LiveStreamTranscoderBase
	{
		public void init(String streamName, IMediaStream stream, String streamType, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
		{
			super.init(streamName, stream, streamType, appInstance, liveStreamTranscoderItem);
			// The throw comes after super.init, so the base setup has already run when the factory
			// sees the failure.
			throw new IllegalStateException("no template for " + streamName);
		}
		public LicenseHolder getLicenseHolder() { return new LicenseHolder(); }
		/**
		 * The remaining overrides do nothing, so init alone decides the outcome.
		 */
		public boolean isTemplateLoaded() { return false; }
		public void handlePacket(IMediaStream stream, AMFPacket amfPacket) {}
		public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long timecode, boolean insert) {}
		public void resetStream(IMediaStream stream) {}
		public void close(IMediaStream stream) {}
		public void shutdown(IMediaStream stream) {}
	}

	private static Object stub(Class<?> type, InvocationHandler handler)
	{
		// Each stub implements just the one interface and routes every call to the handler.
		return Proxy.newProxyInstance(LiveStreamTranscoderFactoryTest.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	public void transcoderWhoseInitFailsIsNotHandedBack()
	{
		final IApplicationInstance appInstance = (IApplicationInstance)stub(IApplicationInstance.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args) { return null; }
		});
		IMediaStream stream = (IMediaStream)stub(IMediaStream.class, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("getName"))
					return "camera";
				if (m.getName().equals("getStreams"))
					return new MediaStreamMap(appInstance);
				// Every other method answers null.
				return m.getName().equals("getContextStr") ? "" : null;
			}
		});

		// The exception from init doesn't leave createInstance; the factory returns null instead.
		assertNull(LiveStreamTranscoderFactory.createInstance(stream, new LiveStreamTranscoderItem("transcode", TemplateMissingTranscoder.class.getName())));
	}
}
