/*
 * Reads writer entries the same way MediaReaderUtils reads reader entries, reusing its parseConfig
 * and getValue, but with no ContentType. Each entry with both Name and BaseClass becomes a
 * MediaWriterItem stored under its lowercased name. An entry missing either is logged and skipped,
 * and the loop continues.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the media writer definitions of a virtual host:
 * Root/MediaWriters/MediaWriter with Name, Description, FileExtension, BaseClass and Properties/Property.
 */
public class MediaWriterUtils
{
	public static void loadConfigFile(MediaWriterList mediaWriters, String configURL)
	{
		Element root = MediaReaderUtils.parseConfig(configURL, MediaWriterUtils.class);
		if (root == null)
			return;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression propPath = xpath.compile("Properties/Property");
			// The path is relative to the root element, so MediaWriters must be a direct child of
			// it.
			NodeList nodes = (NodeList) xpath.compile("MediaWriters/MediaWriter").evaluate(root, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element el = (Element) nodes.item(i);
				String name = MediaReaderUtils.getValue(el, "Name");
				String baseClass = MediaReaderUtils.getValue(el, "BaseClass");
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaWriterUtils.class).error("loadConfigFile: MediaWriter without Name or BaseClass: " + configURL);
					continue;
				}
				MediaWriterItem item = new MediaWriterItem(name.toLowerCase(), baseClass);
				String description = MediaReaderUtils.getValue(el, "Description");
				if (description != null)
					item.setDescription(description);
				String fileExtension = MediaReaderUtils.getValue(el, "FileExtension");
				// Name and extension are both lowercased; without FileExtension the name itself
				// serves as the extension, so Name MP4 gives mp4.
				item.setFileExtension(fileExtension == null?name.toLowerCase():fileExtension.toLowerCase());
				NodeList propNodes = (NodeList) propPath.evaluate(el, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, item.getProperties());
				mediaWriters.getMediaWriterDefs().put(item.getName(), item);
				WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(item.toString());
			}
		}
		catch (Exception e)
		{
			// Any exception, such as one from XPath or from loading properties, stops the
			// remaining entries; entries already stored stay in the list.
			WMSLoggerFactory.getLogger(MediaWriterUtils.class).error("loadConfigFile: " + configURL + ": " + e.toString());
		}
	}
}
