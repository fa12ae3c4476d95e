package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Media caster definitions of a virtual host and the stream alias files (a name.stream file in the content
 * folder whose first line is the URL of the stream to pull).
 */
public class MediaCasterUtils
{
	public static final String STREAM_FILE_EXTENSION = ".stream";

	/**
	 * Root/MediaCasters/MediaCaster with Name, Description, StreamType, BaseClass, ConnectionTimeout,
	 * KeepAliveTime and Properties/Property.
	 */
	public static void loadConfigFile(IVHost vhost, String configURL)
	{
		// Parse failures are already logged; nothing is loaded.
		Element root = MediaReaderUtils.parseConfig(configURL, MediaCasterUtils.class);
		if (root == null)
			return;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled once and reused for every MediaCaster element.
			XPathExpression propPath = xpath.compile("Properties/Property");
			NodeList nodes = (NodeList) xpath.compile("MediaCasters/MediaCaster").evaluate(root, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element el = (Element) nodes.item(i);
				String name = MediaReaderUtils.getValue(el, "Name");
				String baseClass = MediaReaderUtils.getValue(el, "BaseClass");
				// An entry without both fields is skipped; the rest still load.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("loadConfigFile: MediaCaster without Name or BaseClass: " + configURL);
					continue;
				}
				String streamType = MediaReaderUtils.getValue(el, "StreamType");
				// StreamType may be null here.
				MediaCasterItem item = new MediaCasterItem(name, streamType, baseClass);
				String description = MediaReaderUtils.getValue(el, "Description");
				if (description != null)
					item.setDescription(description);
				String value = MediaReaderUtils.getValue(el, "ConnectionTimeout");
				// A non-numeric value throws into the outer catch. Loading of the remaining
				// entries stops, and earlier entries stay.
				if (value != null && value.length() > 0)
					item.setConnectionTimeout(Integer.parseInt(value));
				value = MediaReaderUtils.getValue(el, "KeepAliveTime");
				if (value != null && value.length() > 0)
					item.setKeepAliveTime(Integer.parseInt(value));
				NodeList propNodes = (NodeList) propPath.evaluate(el, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, item.getProperties());
				// The name is kept as written, not lower-cased; a later entry with the same name
				// replaces the earlier one.
				vhost.getMediaCasterList().getMediaCasterDefs().put(item.getName(), item);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("loadConfigFile: " + configURL + ": " + e.toString());
		}
	}

	/**
	 * A played stream keeps its name: the media caster of a .stream name resolves the file when it connects.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String streamName)
	{
		// Always returns the name unchanged.
		return streamName;
	}

	/**
	 * For a name ending in .stream, the URL written in that file of the content folder; the name otherwise.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String streamName)
	{
		// The extension check ignores case.
		if (streamName == null || !streamName.toLowerCase().endsWith(STREAM_FILE_EXTENSION))
			return streamName;
		// Backslashes become slashes so the checks below see both separators.
		String name = streamName.replace('\\', '/');
		// Wrapping in slashes also catches ".." at either end: "../a.stream" becomes
		// "/../a.stream/".
		if (name.startsWith("/") || ("/" + name + "/").indexOf("/../") >= 0)
			return streamName; // stays inside the content folder
		File file = new File(appInstance.getStreamStoragePath(), name);
		if (!file.isFile())
			return streamName;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			// Blank and # lines are skipped; the first other trimmed line is the URL. An empty
			// file gives back the name.
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#"))
					return line;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error("handleStreamAliasFile: " + file + ": " + e.toString());
		}
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (Exception e)
			{
			}
		}
		// Also reached after a read error is logged.
		return streamName;
	}
}
