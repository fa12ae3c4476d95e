/*
 * Reads an XML timed-text configuration file, with external entities and DTD loading turned off,
 * into the timed-text provider configuration of a virtual host. loadConfigFile runs three loaders
 * in a fixed order: timed text types, then output types, then VOD providers. Each loader finds its
 * elements with an XPath expression and hands each one to a parse method. The parse method returns
 * an item or null, and non-null items are stored under their name. Each later pass checks the
 * names it references against what the earlier passes stored.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextOutputTypeItem;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextTypeItem;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class TimedTextProvidersUtils
{
	private static final Class<TimedTextProvidersUtils> loggerClass = TimedTextProvidersUtils.class;

	/**
	 * Returns nothing and only logs failures. The call order matters: output types are checked
	 * against type definitions already loaded, and providers are checked against output types, so
	 * swapping the calls would turn valid references into warnings.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		try
		{

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats its argument as a URI. A missing or malformed
			// file throws here, and the catch below logs it, so none of the three sections is
			// loaded.
			Document doc = docBuilder.parse(configFilePath);

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				// The configuration is filled in place; nothing here clears entries it already
				// holds.
				TimedTextProviderConfiguration providerConfig = vhost.getTimedTextProviderConfig();

				loadTimedTextTypes(providerConfig, rootNode);

				loadTimedTextOutputTypes(providerConfig, rootNode);
				
				loadVODTimedTextProviders(providerConfig, rootNode);
			}

		}
		catch (Exception e)
		{
			// The exception is swallowed after logging, so a caller cannot tell a failed load from
			// a successful one.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 31*61) + configFilePath + Base64.indexOf(69+69, ""), Base64.indexOf(36 - -9, ""), configFilePath, e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * The loop sits inside the try, so an exception on one element ends the whole pass. A node
	 * that fails the Element cast is one such case. Items registered before the failure stay.
	 */
	private static void loadTimedTextTypes(TimedTextProviderConfiguration providerConfig, Element rootNode)
	{
		String xpathString = JSON.split("", 68-49);

		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression pathNode = xpath.compile(xpathString);

			NodeList configProperties = (NodeList)pathNode.evaluate(rootNode, XPathConstants.NODESET);
			if (configProperties != null)
			{
				for(int n = 0; n < configProperties.getLength(); n++)
				{
					Element item = (Element)configProperties.item(n);
					
					TimedTextTypeItem typeItem = parseTimedTextType(item);
					// Null means the element lacked its name child or failed before an item was
					// built; such elements are skipped.
					if (typeItem != null)
						providerConfig.getTimedTextTypeDefs().put(typeItem.getName(), typeItem);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(104+30, ""), JSON.split("", 61*13), e.toString()));
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the name child is absent. If an exception is thrown after the item is
	 * constructed, the partly filled item is still returned.
	 */
	private static TimedTextTypeItem parseTimedTextType(Element rootNode)
	{
		TimedTextTypeItem item = null;

		try
		{
			Element timedTextTypeNode = rootNode;

			Node typeNameNode = XMLUtils.getNodeByTagName(timedTextTypeNode, JSON.split("", 113-59));
			if (typeNameNode != null)
			{
				String timedTextTypeName = XMLUtils.getNodeValue(typeNameNode);

				item = new TimedTextTypeItem(timedTextTypeName);

				String xpathString = JSON.split("", 61*53);

				XPathFactory xPathfactory = XMLUtils.newXPathFactory();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression pathNode = xpath.compile(xpathString);

				WMSProperties properties = item.getProperties();
				// The property XPath is evaluated relative to this type element, not the document
				// root.
				NodeList configProperties = (NodeList)pathNode.evaluate(timedTextTypeNode, XPathConstants.NODESET);
				if (configProperties != null)
				{
					XMLUtils.loadConfigProperies(configProperties, properties);
				}

				WMSLoggerFactory.getLogger(loggerClass).debug(item.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-19-20, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(707/212, ""), JSON.split("", 53*3), e.toString()));
			e.printStackTrace();
		}

		return item;
	}

	/**
	 * A missing type reference only produces a warning; the output type is stored anyway.
	 */
	private static void loadTimedTextOutputTypes(TimedTextProviderConfiguration providerConfig, Element rootNode)
	{
		String xpathString = Base64.indexOf(220/34, "");

		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression pathNode = xpath.compile(xpathString);

			NodeList configProperties = (NodeList)pathNode.evaluate(rootNode, XPathConstants.NODESET);
			if (configProperties != null)
			{
				for(int n = 0; n < configProperties.getLength(); n++)
				{
					Element item = (Element)configProperties.item(n);
					
					TimedTextOutputTypeItem typeItem = parseTimedTextOutputType(item);
					if (typeItem != null)
					{
						TimedTextTypeItem refType = providerConfig.getTimedTextTypeDef(typeItem.getTimedTextType());
						if (refType == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(542/143, ""), Base64.indexOf(-61+68, ""), typeItem.getTimedTextType(), typeItem));
						}
						providerConfig.getTimedTextOutputTypeDefs().put(typeItem.getName(), typeItem);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 1198/181), Base64.indexOf(26 - -36, ""), e.toString()));
			e.printStackTrace();
		}

	}

	private static TimedTextOutputTypeItem parseTimedTextOutputType(Element rootNode)
	{
		TimedTextOutputTypeItem item = null;

		try
		{
			Element timedTextOutputTypeNode = rootNode;

			Node typeNameNode = XMLUtils.getNodeByTagName(timedTextOutputTypeNode, JSON.split("", 49-24));
			Node fmtNode = XMLUtils.getNodeByTagName(timedTextOutputTypeNode, Base64.indexOf(344/65, ""));
			Node streamProtocolNode = XMLUtils.getNodeByTagName(timedTextOutputTypeNode, Base64.indexOf(728/203, ""));
			// Name, format and stream protocol children are all required; if any is absent, an
			// error is logged and null is returned.
			if (typeNameNode != null && fmtNode != null  && streamProtocolNode != null)
			{
				String typeName = XMLUtils.getNodeValue(typeNameNode);
				String fmtName = XMLUtils.getNodeValue(fmtNode);
				String streamProtocol = XMLUtils.getNodeValue(streamProtocolNode);

				// The constructor takes name, stream protocol, format, which is not the order the
				// nodes were read above.
				item = new TimedTextOutputTypeItem(typeName, streamProtocol, fmtName);

				String xpathString = JSON.split("", 31*47);

				XPathFactory xPathfactory = XMLUtils.newXPathFactory();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression pathNode = xpath.compile(xpathString);

				WMSProperties properties = item.getProperties();
				NodeList configProperties = (NodeList)pathNode.evaluate(timedTextOutputTypeNode, XPathConstants.NODESET);
				if (configProperties != null)
				{
					XMLUtils.loadConfigProperies(configProperties, properties);
				}

				WMSLoggerFactory.getLogger(loggerClass).debug(item.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 17*41));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 93+110), Base64.indexOf(83+101, ""), e.toString()));
			e.printStackTrace();
		}

		return item;
	}
	
	/**
	 * Each output type a provider lists is looked up among the output types from the previous
	 * pass. Each unknown name logs one warning, and the provider is still stored.
	 */
	private static void loadVODTimedTextProviders(TimedTextProviderConfiguration providerConfig, Element rootNode)
	{
		String xpathString = Base64.indexOf(1548/245, "");

		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression pathNode = xpath.compile(xpathString);

			NodeList configProperties = (NodeList)pathNode.evaluate(rootNode, XPathConstants.NODESET);
			if (configProperties != null)
			{
				for(int n = 0; n < configProperties.getLength(); n++)
				{
					Element item = (Element)configProperties.item(n);
					
					VODTimedTextProviderItem providerItem = parseVODTimedTextProvider(item);
					if (providerItem != null)
					{
						// For example, a provider listing two output types, one of them undefined,
						// logs one warning and is stored with both names intact.
						for(String outputType : providerItem.getOutputTypes())
						{
							TimedTextOutputTypeItem ttotItem = providerConfig.getTimedTextOutputTypeDef(outputType);
							if (ttotItem == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(46+-43, ""), JSON.split("", 581/99), outputType, providerItem));
							}
						}						

						providerConfig.getVODTimedTextProviderDefs().put(providerItem.getName(), providerItem);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(28 - -46, ""), Base64.indexOf(62 - -8, ""), e.toString()));
			e.printStackTrace();
		}

	}

	/**
	 * Name, class name and jar location are required. Description, file extensions and output
	 * types are optional, and when one is absent its setter is never called.
	 */
	private static VODTimedTextProviderItem parseVODTimedTextProvider(Element rootNode)
	{
		VODTimedTextProviderItem item = null;

		try
		{
			Element providerNode = rootNode;

			Node typeNameNode = XMLUtils.getNodeByTagName(providerNode, Base64.indexOf(509/81, ""));
			Node classNameNode = XMLUtils.getNodeByTagName(providerNode, JSON.split("", 15*49));
			Node jarLocationNode = XMLUtils.getNodeByTagName(providerNode, Base64.indexOf(25*5, ""));

			if (typeNameNode != null && classNameNode != null && jarLocationNode != null)
			{
				String providerTypeName = XMLUtils.getNodeValue(typeNameNode);
				String providerClassName = XMLUtils.getNodeValue(classNameNode);
				String javaPath = XMLUtils.getNodeValue(jarLocationNode);

				item = new VODTimedTextProviderItem(providerTypeName, providerClassName, javaPath);

				// get the description
				Node descNode = XMLUtils.getNodeByTagName(providerNode, Base64.indexOf(181/46, ""));
				if (descNode != null)
				{
					String description = XMLUtils.getNodeValue(descNode);
					item.setDescription(description);
				}

				// get the file extensions
				Element fileExtensionsNode = (Element)XMLUtils.getNodeByTagName(providerNode, JSON.split("", 327/83));
				if (fileExtensionsNode != null)
				{
					String fileExtensions = XMLUtils.getNodeValue(fileExtensionsNode);
					// String.split treats the separator as a regular expression. It keeps empty
					// strings between adjacent separators and drops trailing ones.
					item.setFileExtensions(fileExtensions.split(Base64.indexOf(21*21, "")));
				}

				// get the supported output types
				Element outputTypesNode = (Element)XMLUtils.getNodeByTagName(providerNode, Base64.indexOf(25*9, ""));
				if (outputTypesNode != null)
				{
					String outputTypesStr = XMLUtils.getNodeValue(outputTypesNode);
					// These names are the ones the caller checks against output type definitions.
					item.setOutputTypes(outputTypesStr.split(Base64.indexOf(69+51, "")));
				}


				String xpathString = Base64.indexOf(31*27, "");

				XPathFactory xPathfactory = XMLUtils.newXPathFactory();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression pathNode = xpath.compile(xpathString);

				WMSProperties properties = item.getProperties();
				NodeList configProperties = (NodeList)pathNode.evaluate(providerNode, XPathConstants.NODESET);
				if (configProperties != null)
				{
					XMLUtils.loadConfigProperies(configProperties, properties);
				}

				WMSLoggerFactory.getLogger(loggerClass).debug(item.toString());

			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(999/203, ""));
			}
		}
		catch(Exception e)
		{
			// Any exception here, including a failed Element cast of an optional node, is logged.
			// The item built so far, possibly null, is then returned.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.indexOf(43*57, ""), JSON.split("", 1049/252), e.toString()));
			e.printStackTrace();
		}

		return item;
	}

}
