/*
 * parseMediaList maps a stream name to a file under the application's stream storage path. It
 * parses that file with external entities and DTDs turned off and passes the root to parseSMIL.
 * parseSMIL makes one segment per switch element, or one for the whole document when there is no
 * switch, and keeps only segments with at least one rendition. parseSegment builds the renditions,
 * reading numbers leniently through getInt and getMillis. A bad name, a missing file, a parse
 * error or an empty list all end in null rather than an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a SMIL media list from the content folder: each switch element is a segment, its video and audio
 * elements are the renditions (src, system-bitrate, width, height, clipBegin, clipEnd and param children
 * audioBitrate, videoBitrate, videoCodecId, audioCodecId, audioOnly).
 */
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		if (streamName == null)
			return null;
		String name = streamName.replace('\\', '/');
		// Appends the extension unless the name already ends with it in any case: playlist with
		// smil becomes playlist.smil, while Show.SMIL stays as is.
		if (streamExt != null && streamExt.length() > 0 && !name.toLowerCase().endsWith("." + streamExt.toLowerCase()))
			name += "." + streamExt;
		// Wrapping the name in slashes lets one test catch a .. segment at the start, middle or
		// end: a/../b.smil and ../b.smil are refused, but ..b.smil passes.
		if (name.startsWith("/") || ("/" + name + "/").indexOf("/../") >= 0)
			return null; // stays inside the content folder
		File file = new File(appInstance.getStreamStoragePath(), name);
		if (!file.isFile())
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).warn("parseMediaList: not found: " + file);
			return null;
		}
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(file);
			// The list is named after the stream name as given, not the name with the appended
			// extension.
			return parseSMIL(doc.getDocumentElement(), streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + file + ": " + e.toString());
		}
		return null;
	}

	private static MediaList parseSMIL(Element root, String listName)
	{
		MediaList mediaList = new MediaList();
		mediaList.setName(listName);
		// switch elements are found at any depth, in document order.
		NodeList switches = root.getElementsByTagName("switch");
		if (switches.getLength() == 0)
		{
			MediaListSegment segment = parseSegment(root);
			if (segment.getRenditions().size() > 0)
				mediaList.addSegment(segment);
		}
		for (int i = 0; i < switches.getLength(); i++)
		{
			MediaListSegment segment = parseSegment((Element) switches.item(i));
			if (segment.getRenditions().size() > 0)
				mediaList.addSegment(segment);
		}
		// null when no segment kept a rendition.
		return mediaList.getSegment().size() > 0?mediaList:null;
	}

	private static MediaListSegment parseSegment(Element parent)
	{
		MediaListSegment segment = new MediaListSegment();
		// All descendant elements, not only children, so a video nested inside another element
		// still counts.
		NodeList nodes = parent.getElementsByTagName("*");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element el = (Element) nodes.item(i);
			String tag = el.getTagName();
			if (!tag.equals("video") && !tag.equals("audio"))
				continue;
			String src = el.getAttribute("src");
			// DOM getAttribute returns an empty string for a missing attribute, so an element
			// without src is skipped.
			if (src.length() == 0)
				continue;
			MediaListRendition rendition = new MediaListRendition();
			rendition.setName(src);
			rendition.setType(tag.equals("audio")?IVHost.CONTENTTYPE_AUDIO:IVHost.CONTENTTYPE_VIDEO);
			// system-bitrate wins over systemBitrate. A missing, blank or non-numeric value, or
			// one of zero or less, leaves the bitrate unset.
			int bitrate = getInt(el.getAttribute("system-bitrate"), getInt(el.getAttribute("systemBitrate"), -1));
			if (bitrate > 0)
				rendition.setBitrateTotal(bitrate);
			// A missing width or height becomes 0.
			rendition.setSize(getInt(el.getAttribute("width"), 0), getInt(el.getAttribute("height"), 0));
			long clipBegin = getMillis(el.getAttribute("clipBegin"));
			long clipEnd = getMillis(el.getAttribute("clipEnd"));
			if (clipBegin > 0)
				rendition.setPlayStart(clipBegin);
			// clipBegin 10s and clipEnd 70s give a start of 10000 and a duration of 60000 ms. With
			// no clipBegin (-1) and clipEnd 30s, no start is set and the duration is 30000. A
			// clipEnd at or before clipBegin sets no duration.
			if (clipEnd > clipBegin)
				rendition.setPlayDuration(clipEnd - Math.max(clipBegin, 0));
			// param elements at any depth below the rendition are read.
			NodeList params = el.getElementsByTagName("param");
			for (int j = 0; j < params.getLength(); j++)
			{
				Element param = (Element) params.item(j);
				String pname = param.getAttribute("name");
				String value = param.getAttribute("value").trim();
				// Names match in any case. audioOnly is true only for the value true, in any case.
				// Any other non-empty name is stored in the rendition's properties.
				if (pname.equalsIgnoreCase("audioBitrate"))
					rendition.setBitrateAudio(getInt(value, -1));
				else if (pname.equalsIgnoreCase("videoBitrate"))
					rendition.setBitrateVideo(getInt(value, -1));
				else if (pname.equalsIgnoreCase("videoCodecId"))
					rendition.setVideoCodecId(value);
				else if (pname.equalsIgnoreCase("audioCodecId"))
					rendition.setAudioCodecId(value);
				else if (pname.equalsIgnoreCase("audioOnly"))
					rendition.setWowzaAudioOnly(value.equalsIgnoreCase("true"));
				else if (pname.length() > 0)
					rendition.getProperties(true).setProperty(pname, value);
			}
			segment.addRendition(rendition);
		}
		return segment;
	}

	private static int getInt(String value, int defaultValue)
	{
		try
		{
			// Blank or non-numeric text gives the default: " 42 " gives 42, and "4k" gives the
			// default.
			return value == null || value.trim().length() == 0?defaultValue:Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	/**
	 * A SMIL clock value in seconds ("12.5", "12.5s") or milliseconds ("500ms"); -1 when absent.
	 */
	private static long getMillis(String value)
	{
		if (value == null || value.trim().length() == 0)
			return -1;
		value = value.trim();
		try
		{
			// ms is tested before s because "500ms" also ends in s. "500ms" gives 500, while
			// "1.5ms" fails parseLong and gives -1.
			if (value.endsWith("ms"))
				return Long.parseLong(value.substring(0, value.length() - 2).trim());
			if (value.endsWith("s"))
				value = value.substring(0, value.length() - 1);
			// "12.5s" and "12.5" both give 12500; the cast drops any fraction of a millisecond.
			return (long) (Double.parseDouble(value) * 1000.0);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}
}
