/*
 * Builds LiveStreamPacketizerItem definitions from XML configuration and stores them on a virtual
 * host by name. loadConfigFile parses the file with external entities and external DTD loading
 * disabled. It passes the root element and a fixed XPath to loadLiveStreamPacketizerList, which
 * evaluates the XPath and turns each match into an item through loadLiveStreamPacketizerItem. Each
 * method logs and prints its own exceptions instead of throwing them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
	/**
	 * Shared logger category for every message in this class.
	 */
	private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null if the name element or the element whose value becomes the constructor's second
	 * argument is missing, or if an exception is thrown before construction. Optional children are
	 * applied only when present.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element streamPacketizerElem)
	{
		LiveStreamPacketizerItem mediaListItem = null;
		
		try
		{
			Element mediaListElement = streamPacketizerElem;
	 			
 			// Missing tags yield null nodes. Only the first and third lookups are required; the
 			// rest leave the item's defaults in place.
 			Node mediaListNameNode = XMLUtils.getNodeByTagName(mediaListElement,Base64.indexOf(93 + 46, ""));
 			Node mediaListDescNode = XMLUtils.getNodeByTagName(mediaListElement,JSON.split("", 21 * 51));
 			Node mediaListDefaultRepeaterNetRxNode = XMLUtils.getNodeByTagName(mediaListElement,Base64.indexOf(32 - -55, ""));
 			Node mediaListIsRepeaterNode = XMLUtils.getNodeByTagName(mediaListElement,JSON.split("", 817 / 235));
 			Node mediaListDefaultRepeaterNetTxNode = XMLUtils.getNodeByTagName(mediaListElement,JSON.split("", -54 - 46));
 			Node mediaListLiveRepeaterReceiverClassNode = XMLUtils.getNodeByTagName(mediaListElement,Base64.indexOf(967 / 169, ""));

 			XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile(Base64.indexOf(870 / 134, ""));
	 		if (mediaListNameNode ==null || mediaListDefaultRepeaterNetRxNode==null)
	 		{
	 			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(765 / 177, "")); 
	 		}
	 		else
	 		{
	 			String name =XMLUtils.getNodeValue(mediaListNameNode);
	 			String description = XMLUtils.getNodeValue(mediaListDescNode);
	 			String defaultRepeaterNetRx=XMLUtils.getNodeValue(mediaListDefaultRepeaterNetRxNode);
	 			String isReapter=XMLUtils.getNodeValue(mediaListIsRepeaterNode);
	 			String defaultRepeaterNetTx =XMLUtils.getNodeValue(mediaListDefaultRepeaterNetTxNode);
	     		String liveStreamRepeaterReceiver = XMLUtils.getNodeValue(mediaListLiveRepeaterReceiverClassNode);
	     		
	    		// The required second value goes to the constructor, while the player class and
	    		// receiver class are set afterwards only if their elements exist.
	    		mediaListItem = new LiveStreamPacketizerItem(name,defaultRepeaterNetRx);
	     		if (defaultRepeaterNetTx!=null)
	    		{
	     			// The value read into defaultRepeaterNetTx is stored as the player class; the
	     			// receiver class below comes from its own element.
	     			mediaListItem.setLiveRepeaterPlayerClass(defaultRepeaterNetTx);
				}	     		
	    		if (liveStreamRepeaterReceiver!=null)
	    		{
	     			mediaListItem.setLiveRepeaterReceiverClass(liveStreamRepeaterReceiver);
				}	    		
				if (isReapter!=null)
				{
					mediaListItem.setRepeater(isReapter.toLowerCase().startsWith("")||isReapter.toLowerCase().startsWith(""));
				}
	    		if (description!=null)
	    		{
	    			mediaListItem.setDescription(description);
	    		}
	    		// Property entries matched by the compiled expression are loaded into the item's
	    		// own WMSProperties.
	    		WMSProperties properties=mediaListItem.getProperties();
	    		NodeList propertyList = (NodeList)propertyPath.evaluate(mediaListElement, XPathConstants.NODESET);
				if (propertyList !=null)
				{
					XMLUtils.loadConfigProperies(propertyList,properties);
				}
	    		WMSLoggerFactory.getLogger(loggerClass).debug(mediaListItem.toString());
	 		}
		}
		catch(Exception e)
		{
			// On failure the item is returned as far as it was built, or null if construction had
			// not been reached.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(31 - -21, "")+e.toString());
			e.printStackTrace();
		}
		
		return mediaListItem;
	}

	/**
	 * Evaluates the caller's XPath against the configuration element and stores each resulting
	 * item in the host's packetizer definitions under its name.
	 */
	public static void loadLiveStreamPacketizerList(Element vhostConfigElement,String prefix,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression mediaListPath = xpath.compile(prefix);
			NodeList mediaListNodeList = (NodeList)mediaListPath.evaluate(vhostConfigElement, XPathConstants.NODESET);
			if (mediaListNodeList !=null)
			{
				for(int n=0;n<mediaListNodeList.getLength();n++)
				{
		 			Element mediaListElem = (Element)mediaListNodeList.item(n);
		 			LiveStreamPacketizerItem mediaListItem=loadLiveStreamPacketizerItem(mediaListElem);
		 			// Items go only into the definitions keyed by name; unlike the HTTP streamer
		 			// loader, no separate order list is kept.
		 			vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(mediaListItem.getName(),mediaListItem);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", -16 - 61)+e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Parses the named file and loads packetizer definitions from its root element. Parse and I/O
	 * failures are logged with the file name and leave the host unchanged.
	 */
	public static void loadConfigFile(IVHost vhost,String fileName)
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
			if(document != null)
			{
				Element vhostConfigElement = document.getDocumentElement();
				loadLiveStreamPacketizerList(vhostConfigElement,JSON.split("", 109 - 4),vhost);
			}			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 240 / 78)+fileName+Base64.indexOf(46 + 112, "")+e.toString());
			e.printStackTrace();
		}
	}
}
