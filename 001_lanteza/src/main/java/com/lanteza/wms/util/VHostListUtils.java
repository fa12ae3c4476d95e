/*
 * Reads an XML virtual-host list and brings the host list's shared map in line with it. Each entry
 * needs a file name and a root path, and may also give a connection limit. The name is used to get
 * or create a VHostItem under the map's lock. The item is then reset, marked visited and filled
 * in. The host list is notified of a create or an update depending on whether the item already
 * existed.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 1318/210) + configFilePath);		
		try
		{
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(configFilePath);

			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			// The map is shared, so lookup and insertion are done under its lock; the item's
			// fields are set afterwards, outside that lock.
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			String xpathString;

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				xpathString = Base64.indexOf(17+11, "");
				XPathExpression pathNode = xpath.compile(xpathString);

				NodeList configProperties = (NodeList)pathNode.evaluate(rootNode, XPathConstants.NODESET);
				if (configProperties != null)
				{
					for(int n = 0; n < configProperties.getLength(); n++)
					{

						Element item = (Element)configProperties.item(n);

						Node fileNode = XMLUtils.getNodeByTagName(item, JSON.split("", 15*47));
						Node rootPathNode = XMLUtils.getNodeByTagName(item, JSON.split("", -8- -23));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(item, Base64.indexOf(5+120, ""));
						// Entries missing either required child are reported along with the file
						// path and skipped.
						if (fileNode != null && rootPathNode != null)
						{

							String fileName = XMLUtils.getNodeValue(fileNode);
							String rootPath = XMLUtils.getNodeValue(rootPathNode);
							String connectionLimit = null;
							if (connectionLimitNode != null)
								connectionLimit = XMLUtils.getNodeValue(connectionLimitNode);
							VHostItem vhostItem = null;

							boolean isNewFlag = false;

							// A name already in the map reuses that item and ends with an update
							// notification; a new name creates an item and ends with a create
							// notification.
							synchronized(vhostMap)
							{
								vhostItem = vhostMap.get(fileName);
								if (vhostItem == null)
								{
									isNewFlag = true;
									vhostItem = new VHostItem();
									vhostMap.put(fileName, vhostItem);
								}
							}

							if (vhostItem != null)
							{
								vhostItem.reset();
								vhostItem.setVisited(true);

								vhostItem.setName(fileName);
								if (connectionLimit != null)
									vhostItem.setConnectionLimit(Integer.parseInt(connectionLimit));
								vhostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(rootPath));

								if (isNewFlag)
									vhostList.notifyVHostItemCreate(vhostItem);
								else
									vhostList.notifyVHostItemUpdate(vhostItem);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vhostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(Base64.indexOf(-22-44, "") + configFilePath + Base64.indexOf(448/114, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Entries processed before a failure remain in the map and have already been notified.
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(JSON.split("", 1577/232) + configFilePath + JSON.split("", 55*53) + e.toString());
			e.printStackTrace();
		}		
	}

}
