/*
 * Runs two transcoder paths on hand-built objects rather than a running server. One passes a bare
 * Overlay element to loadConfigOverlay and counts what reaches the provider and the image map. The
 * other chains an audio encoder to a session, a session destination and a publisher whose stream
 * is a recording proxy, sends one AAC frame with its codec config, and compares the declared audio
 * size with the bytes handed over. Fields the objects would normally fill during setup are written
 * with setField through reflection.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

// The transcoder's template overlays and the audio encoder's messages to its destination publisher
public class TranscoderOverlayAndAudioConfigTest
{
	/**
	 * getDeclaredField searches only the target's own runtime class, so a field declared in a
	 * superclass makes this throw NoSuchFieldException. setAccessible lets private fields be
	 * written.
	 */
	private static void setField(Object target, String name, Object value) throws Exception
	{
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	@Test
	public void overlayWithoutAlignmentIsRegistered() throws Exception
	{
		// A freshly created element has no attributes and no children, so no alignment is given.
		Element overlayEl = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay");
		final List<Integer> provided = new ArrayList<Integer>();
		final Map<Integer, TranscoderVideoOverlayFrame> images = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		TranscoderStreamUtils.loadConfigOverlay(overlayEl, new ITranscoderOverlayProvider()
		{
			public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame) { provided.add(index); }
			public void clearOverlay(int index) {}
		}, new ITranscoderOverlayImages()
		{
			public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame) { images.put(index, overlayFrame); }
			public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages() { return images; }
		}, new HashSet<Integer>());

		// A single overlay must reach both the provider and the image map to count as registered.
		assertEquals(1, provided.size());
		assertEquals(1, images.size());
	}

	@Test
	public void aacCodecConfigSentStraightToThePublisherDeclaresItsOwnLength() throws Exception
	{
		// the session's constructor opens the native codec library, which is not here; made bare, it has no packet sorter
		Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafeField.setAccessible(true);
		Object unsafe = unsafeField.get(null);
		// allocateInstance creates the session without running any constructor, so every field
		// keeps its default null, zero or false.
		TranscoderSession session = (TranscoderSession)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, TranscoderSession.class);

		// the publisher's stream counts the audio length each message declares and the bytes it is given
		final int[] declared = new int[1];
		final int[] given = new int[1];
		// The proxy answers every call with null. setAudioSize keeps the last size declared, and
		// addAudioData adds its third argument to a running total.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method m, Object[] args)
			{
				if (m.getName().equals("setAudioSize"))
					declared[0] = (Integer)args[0];
				else if (m.getName().equals("addAudioData"))
					given[0] += (Integer)args[2];
				return null;
			}
		});
		Constructor<Publisher> publisherConstructor = Publisher.class.getDeclaredConstructor();
		publisherConstructor.setAccessible(true);
		// The publisher's no-argument constructor is not public, so it is opened before use. Its
		// stream is then pointed at the proxy, so every audio write lands in the counters.
		Publisher publisher = publisherConstructor.newInstance();
		setField(publisher, "stream", stream);

		TranscoderStreamDestination destination = new TranscoderStreamDestination();
		destination.setStreamName("out");
		TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(session, destination);
		// Swapping in this publisher makes the encoder's output reach the recording stream.
		setField(sessionDestination, "publisher", publisher);

		TranscoderWorkerAudioEncoder encoder = new TranscoderWorkerAudioEncoder();
		encoder.transcodingSession = session;
		setField(encoder, "sessionDestination", sessionDestination);
		setField(encoder, "sampleRate", 44100);

		// the first encoded frame (ADTS header and 93 bytes) goes out after the AAC config: AF 00 and two config bytes
		TranscoderPacket packet = new TranscoderPacket();
		packet.buffer = new byte[100];
		packet.len = 100;
		packet.timecode = 1024;
		// The frame goes through sendAACFrame together with a four-byte config array.
		encoder.sendAACFrame(packet, new byte[] { (byte)0xAF, 0, 0x12, 0x10 });

		// Both counters must end at 4, the length of the config array AF 00 12 10, so the size
		// declared matches the bytes given.
		assertEquals(4, given[0]);
		assertEquals(4, declared[0]);
	}
}
