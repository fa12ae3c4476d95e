package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

// The transcoder's template overlays
public class TranscoderOverlayAndAudioConfigTest
{
	@Test
	public void overlayWithoutAlignmentIsRegistered() throws Exception
	{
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

		assertEquals(1, provided.size());
		assertEquals(1, images.size());
	}
}
