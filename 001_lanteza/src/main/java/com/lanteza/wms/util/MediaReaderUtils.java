/*
 * parseConfig turns a configuration URL into its root element, and getValue reads one trimmed
 * child value. MediaCasterUtils and MediaWriterUtils call both, which is why they are
 * package-visible. loadConfigFile walks each MediaReader entry with XPath relative to the root. It
 * stores one MediaReaderItem per entry that has both a Name and a BaseClass.
 */
package com.lanteza.wms.util;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads the media reader definitions of a virtual host:
 * Root/MediaReaders/MediaReader with Name, Description, FileExtension, BaseClass, ContentType and Properties/Property.
 */
public class MediaReaderUtils
{
	/**
	 * Parses a configuration document (external entities and DTDs are not loaded); null when it fails.
	 */
	static Element parseConfig(String configURL, Class<?> logClass)
	{
		// Errors are logged under the caller's class with the loadConfigFile prefix, because each
		// loader reaches its file through this method.
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			// The string is taken as a URI, so any URL the parser can open works, not only a local
			// path.
			Document doc = factory.newDocumentBuilder().parse(configURL);
			return doc == null?null:doc.getDocumentElement();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("loadConfigFile: " + configURL + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Text of the node XMLUtils.getNodeByTagName finds for the tag, trimmed; null when there is no
	 * such node or it has no value.
	 */
	static String getValue(Element el, String tagName)
	{
		Node node = XMLUtils.getNodeByTagName(el, tagName);
		if (node == null)
			return null;
		String value = XMLUtils.getNodeValue(node);
		return value == null?null:value.trim();
	}

	public static void loadConfigFile(MediaReaderList mediaReaders, String configURL)
	{
		Element root = parseConfig(configURL, MediaReaderUtils.class);
		if (root == null)
			return;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Compiled once and evaluated against each entry, so Properties/Property is read
			// relative to that MediaReader element.
			XPathExpression propPath = xpath.compile("Properties/Property");
			NodeList nodes = (NodeList) xpath.compile("MediaReaders/MediaReader").evaluate(root, XPathConstants.NODESET);
			for (int i = 0; nodes != null && i < nodes.getLength(); i++)
			{
				Element el = (Element) nodes.item(i);
				String name = getValue(el, "Name");
				String baseClass = getValue(el, "BaseClass");
				// An entry without Name or BaseClass is logged and skipped, and the loop goes on
				// to the next one.
				if (name == null || baseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaReaderUtils.class).error("loadConfigFile: MediaReader without Name or BaseClass: " + configURL);
					continue;
				}
				// Keys are lowercase, so MP4 and mp4 name the same reader.
				MediaReaderItem item = new MediaReaderItem(name.toLowerCase(), baseClass);
				String description = getValue(el, "Description");
				if (description != null)
					item.setDescription(description);
				String fileExtension = getValue(el, "FileExtension");
				// FileExtension defaults to the lowercased name: Name MP4 with no FileExtension
				// gives extension mp4.
				item.setFileExtension(fileExtension == null?name.toLowerCase():fileExtension.toLowerCase());
				String contentType = getValue(el, "ContentType");
				if (contentType != null && contentType.length() > 0)
					item.setContentType(Integer.parseInt(contentType));
				NodeList propNodes = (NodeList) propPath.evaluate(el, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, item.getProperties());
				mediaReaders.getMediaReaderDefs().put(item.getName(), item);
				WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(item.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderUtils.class).error("loadConfigFile: " + configURL + ": " + e.toString());
		}
	}
}
