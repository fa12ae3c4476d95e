/*
 * Loads LiveStreamTranscoderItem definitions and a concurrency limit from XML configuration onto a
 * virtual host. loadConfigFile parses the file with external entities and external DTD loading
 * disabled. It then passes the root element and a fixed XPath to loadLiveStreamTranscoderList.
 * That method first sets the host list's maximum concurrent transcodes, then turns each matched
 * element into an item via loadLiveStreamTranscoderItem. Items that come back null are skipped,
 * and each method logs and prints its own exceptions rather than throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{

	/**
	 * Returns an item built from the name and request filter values. It returns null if either
	 * element is missing or if an exception is thrown before construction.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element liveStreamTranscoderElem)
	{
		LiveStreamTranscoderItem mediaCasterItem = null;

		try
		{
			Element mediaCasterElem = liveStreamTranscoderElem;

			Node mediaCasterNameNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.split("", 81 + 33));
			Node mediaCasterDescNode = XMLUtils.getNodeByTagName(mediaCasterElem, JSON.split("", 34 - -16));
			Node mediaCasterRequestFilterNode = XMLUtils.getNodeByTagName(mediaCasterElem, Base64.indexOf(92 + 68, ""));
			XMLUtils.getNodeByTagName(mediaCasterElem, Base64.indexOf(124 + 122, ""));
			XMLUtils.getNodeByTagName(mediaCasterElem, JSON.split("", 27 * 19));

			XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile(JSON.split("", 10 - -54));
			// Name and request filter are both required because both go into the constructor;
			// description is the only optional field set afterwards.
			if (mediaCasterNameNode == null || mediaCasterRequestFilterNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.split("", 109 + 107));
			}
			else
			{
				String name = XMLUtils.getNodeValue(mediaCasterNameNode);
				String description = XMLUtils.getNodeValue(mediaCasterDescNode);
				String requestFilter = XMLUtils.getNodeValue(mediaCasterRequestFilterNode);
				mediaCasterItem = new LiveStreamTranscoderItem(name, requestFilter);
				if (description != null)
				{
					mediaCasterItem.setDescription(description);
				}

				WMSProperties properties = mediaCasterItem.getProperties();

				// Property entries matched by the compiled expression go into the item's own
				// WMSProperties.
				NodeList propertyList = (NodeList) propertyPath.evaluate(mediaCasterElem, XPathConstants.NODESET);
				if (propertyList != null)
				{
					XMLUtils.loadConfigProperies(propertyList, properties);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediaCasterItem.toString());
			}
		}
		catch (Exception e)
		{
			// On failure the item is returned as far as it was built, or null if construction had
			// not been reached.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(11 * 59, "") + e.toString());
			e.printStackTrace();
		}

		return mediaCasterItem;
	}

	/**
	 * Applies the list-wide concurrency setting before loading items, then evaluates the caller's
	 * XPath and stores each successfully built item under its name.
	 */
	public static void loadLiveStreamTranscoderList(Element vhostConfigElem, String prefix, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression mediaCasterPath = xpath.compile(prefix);

			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			// The list's current maximum is passed as the fallback value and is read before any
			// item is loaded.
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 1556 / 248), vhostConfigElem, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));

			NodeList mediaCasterNodeList = (NodeList) mediaCasterPath.evaluate(vhostConfigElem, XPathConstants.NODESET);
			if (mediaCasterNodeList != null)
			{
				for (int n = 0; n < mediaCasterNodeList.getLength(); n++)
				{
					Element mediaCasterElem = (Element) mediaCasterNodeList.item(n);
					LiveStreamTranscoderItem mediaCasterItem = loadLiveStreamTranscoderItem(vhost, mediaCasterElem);
					// Null items from incomplete or failing elements are skipped, so one bad
					// element does not stop the rest from loading.
					if (mediaCasterItem != null)
						liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(mediaCasterItem.getName(), mediaCasterItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.indexOf(25 - 3, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the named file and loads transcoder settings from its root element. Parse or I/O
	 * failures are logged with the file name and leave the host unchanged.
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed configuration
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document document = builder.parse(fileName);
			XMLUtils.newXPathFactory().newXPath();
			if (document != null)
			{
				Element vhostConfigElement = document.getDocumentElement();
				loadLiveStreamTranscoderList(vhostConfigElement, JSON.split("", 67 - 3), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.split("", 266 / 42) + fileName + Base64.indexOf(55 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}
}
