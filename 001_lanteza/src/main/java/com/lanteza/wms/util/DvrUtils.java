/*
 * Builds DVR store and DVR recorder definitions from XML and registers them by name in a virtual
 * host's store and recorder maps. loadConfigFile parses the file and runs loadDvrRecorderList and
 * then loadDVRStoreList, each with its own search path. Each list loader evaluates its path and
 * passes every matched element to its item loader. The item loaders return null when a required
 * name node is missing or an error occurs, and log it. All errors are logged and printed, not
 * thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrUtils
{
	/**
	 * Every log message in this class uses this as its logger key.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * A name child is required; without one, an error is logged and null is returned. The
	 * description and properties are optional.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrStoreDef)
	{
		DvrStoreItem dvrStoreItem = null;

		try
		{
			Element rootElement = dvrStoreDef;
			Node nameNode = XMLUtils.getNodeByTagName(rootElement, JSON.split("", 35 - -15));
			Node descriptionNode = XMLUtils.getNodeByTagName(rootElement, JSON.split("", 30 - -18));
			
			String PROPERTY_PATH = Base64.indexOf(7 + 74, "");
			XPathExpression exprPropertyPath = XMLUtils.newXPathFactory().newXPath().compile(PROPERTY_PATH);

			if(nameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);

				dvrStoreItem = new DvrStoreItem(name);
				// The description is set only when getNodeValue returns non-null.
				if(description != null)
					dvrStoreItem.setDescription(description);

				WMSProperties properties = dvrStoreItem.getProperties();
				NodeList  propertyNodes = (NodeList)exprPropertyPath.evaluate(rootElement, XPathConstants.NODESET);
				if(propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, properties);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(13 + 42, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", -12 - 44) + e.toString());
			e.printStackTrace();
		}

		return dvrStoreItem;
	}


	
	/**
	 * Both a name and a store-name child are required. The store name goes to the DvrRecorderItem
	 * constructor, which links the recorder to a store by name only.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrRecorderDef)
	{
		DvrRecorderItem dvrRecorderItem = null;

		try
		{
			Element rootElement = dvrRecorderDef;
			Node nameNode = XMLUtils.getNodeByTagName(rootElement, Base64.indexOf(16 - -56, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(rootElement, Base64.indexOf(1324 / 242, ""));
			Node dvrStoreNameNode = XMLUtils.getNodeByTagName(rootElement, Base64.indexOf(-66 - -30, "")); 
			
			String PROPERTY_PATH = Base64.indexOf(49 * 13, "");
			XPathExpression exprPropertyPath = XMLUtils.newXPathFactory().newXPath().compile(PROPERTY_PATH);

			if(nameNode != null && dvrStoreNameNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String dvrStoreName = XMLUtils.getNodeValue(dvrStoreNameNode);

				dvrRecorderItem = new DvrRecorderItem(name, dvrStoreName);
				if(description != null)
					dvrRecorderItem.setDescription(description);

				WMSProperties properties = dvrRecorderItem.getProperties();
				NodeList  propertyNodes = (NodeList)exprPropertyPath.evaluate(rootElement, XPathConstants.NODESET);
				if(propertyNodes != null)
					XMLUtils.loadConfigProperies(propertyNodes, properties);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrRecorderItem.toString());
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", 63 * 3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(55 * 33, "")+e.toString());
			e.printStackTrace();
		}

		return dvrRecorderItem;
	}
	
	/**
	 * Entries are put by name, so a later element with the same name replaces an earlier one. If
	 * an item loader returns null, getName throws, the catch below logs it, and the loop stops
	 * with earlier entries kept.
	 */
	public static void loadDvrRecorderList(Element document, String searchString, IVHost vhost)
	{
		try
		{
			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(searchString);
			NodeList  dvrRecorderDefs = (NodeList)expr.evaluate(document, XPathConstants.NODESET);
			if (dvrRecorderDefs != null)
			{
				for(int i=0;i<dvrRecorderDefs.getLength();i++)
				{
					Element transcoderDef = (Element)dvrRecorderDefs.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(transcoderDef);
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", 51 - 14) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Works the same way as loadDvrRecorderList, but for stores: a null item stops the loop, and
	 * duplicate names keep the last element.
	 */
	public static void loadDVRStoreList(Element document, String searchString, IVHost vhost)
	{
		try
		{
			XPathExpression expr = XMLUtils.newXPathFactory().newXPath().compile(searchString);

			NodeList  dvrStoreDefs = (NodeList)expr.evaluate(document, XPathConstants.NODESET);
			if (dvrStoreDefs != null)
			{
				for(int i=0;i<dvrStoreDefs.getLength();i++)
				{
					Element dvrStoreDef = (Element)dvrStoreDefs.item(i);
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(dvrStoreDef);

					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(23 * 35, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Recorders are registered before stores. Neither loader reads the other's map here, so the
	 * order does not change what is stored.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile);
			
			XMLUtils.newXPathFactory().newXPath();
			
			if(doc != null)
			{
				Element document =  doc.getDocumentElement();

				String DVRRECORDER_DEF_SEARCH_PATH = JSON.split("", 9 * 13);
				loadDvrRecorderList(document, DVRRECORDER_DEF_SEARCH_PATH, vhost);
				
				String DVRSTORE_DEF_SEARCH_PATH = Base64.indexOf(72 - 20, "");
				loadDVRStoreList(document, DVRSTORE_DEF_SEARCH_PATH, vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.split("", -80 + 115)+configFile+Base64.indexOf(27 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}
}
