/*
 * Builds HTTPStreamerItem definitions from XML configuration and registers them on a virtual host.
 * loadConfigFile parses a file with external entities and external DTD loading switched off. It
 * then passes the root element and a fixed XPath to loadHTTPStreamerList, which evaluates the
 * XPath and turns each matched element into an item through loadHTTStreamerItem. Each item is
 * stored both in the host's definition collection under its name and in its order list. Every
 * method catches its own exceptions, logs them and prints the stack trace rather than propagating
 * them.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
    /**
     * Returns null when the name or type child is missing, or when an exception is thrown before
     * the item is constructed. Otherwise it returns a new item built from name and type, with each
     * optional field applied only when its child element is present.
     */
    public static HTTPStreamerItem loadHTTStreamerItem(Element mediaCasterElem)
    {
    	HTTPStreamerItem httpStreamerItem = null;
		try
		{
	 		Element mediaCasterItemElem = mediaCasterElem;
	 			
 			// A lookup returns null when its tag is absent. Only name and type are required; the
 			// other fields simply keep the item's defaults.
 			Node mediaCasterNameNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,JSON.split("", 43 - -25));
 			Node mediaCasterDescNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,JSON.split("", 59 - 7));
 			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,JSON.split("", 38 - 46));
	 		Node mediaCasterApplicationContextClassNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,Base64.indexOf(561 / 90, ""));
	 		Node mediaCasterIdleFrequenceNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,JSON.split("", 377 / 73));
	 		Node mediaCasterRequestFilterNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,JSON.split("", 1156 / 180));
	 		Node mediaCasterLiveStreamPacketizerNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,JSON.split("", 708 / 120));
	 		Node mediaCasterLiveStreamRepeaterNode = XMLUtils.getNodeByTagName(mediaCasterItemElem,Base64.indexOf(57 + 72, ""));
	 		// The compiled expression is evaluated later against this same element to collect its
	 		// property entries.
	 		XPathExpression propertyPath = XMLUtils.newXPathFactory().newXPath().compile(JSON.split("", 494 / 103));
	 		if (mediaCasterNameNode ==null || mediaCasterTypeNode==null)
	 		{
	 			// Missing required elements are only logged, so the method falls through and
	 			// returns null.
	 			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(JSON.split("", 53 * 55)); 
	 		}
	 		else
	 		{
	 			String name =XMLUtils.getNodeValue(mediaCasterNameNode);
	 			String description = XMLUtils.getNodeValue(mediaCasterDescNode);
	 			String type=XMLUtils.getNodeValue(mediaCasterTypeNode);
	 			String applicationContextClass =XMLUtils.getNodeValue(mediaCasterApplicationContextClassNode);
	     		String requestFilter = XMLUtils.getNodeValue(mediaCasterRequestFilterNode);
	     		String liveStreamPacketizer = XMLUtils.getNodeValue(mediaCasterLiveStreamPacketizerNode);
	     		String liveStreamRepeater=XMLUtils.getNodeValue(mediaCasterLiveStreamRepeaterNode);
	    		String idleFreqStr=XMLUtils.getNodeValue(mediaCasterIdleFrequenceNode);
	    		httpStreamerItem = new HTTPStreamerItem(name,type);
	    		if (applicationContextClass!=null)
	    		{
	    			httpStreamerItem.setApplicationContextClass(applicationContextClass);
	    		}
	    		if (description!=null)
	    		{
	    			httpStreamerItem.setDescription(description);
	    		}

	    		if (requestFilter!=null)
	    		{
	    			httpStreamerItem.setRequestFilter(requestFilter);
	    		}
	      		if (liveStreamPacketizer!=null)
	    		{
	      			httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizer);
	    		}
	      		
	     		if (liveStreamRepeater!=null)
	    		{
	     			httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);
	    		}
		   		// A value that does not parse, or that parses to zero or less, leaves the default
		   		// idle frequency. For example, "abc" and "0" are both ignored, while "250" sets
		   		// 250.
		   		if (idleFreqStr!=null)
		   		{
		   			int idleFreq = -1;
		   			try{
		   				idleFreq = Integer.parseInt(idleFreqStr);
		   			}
		   			catch(Exception e){}
		   			
		   			if (idleFreq>0)
		   				httpStreamerItem.setIdleFrequency(idleFreq);
		   		}
	    		// Properties are loaded into the item's own WMSProperties, so the item must
	    		// already exist at this step.
	    		WMSProperties properties=httpStreamerItem.getProperties();
	    		NodeList propertyList = (NodeList)propertyPath.evaluate(mediaCasterItemElem, XPathConstants.NODESET);
				if (propertyList !=null)
				{
					XMLUtils.loadConfigProperies(propertyList,properties);
				}
	    		WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
	 		}
		}
		catch(Exception e)
		{
			// Any exception, including an XPath evaluation failure, is swallowed here. The caller
			// gets the item as far as it was built, or null if construction had not been reached.
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.indexOf(894 / 132, "")+e.toString());
			e.printStackTrace();
		}
		
		return httpStreamerItem;
    }

	/**
	 * Evaluates the caller's XPath against the configuration element and registers each match in
	 * document order.
	 */
	public static void loadHTTPStreamerList(Element vhostConfigElem,String prefix,IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression mediaCasterPath = xpath.compile(prefix);
			NodeList mediaCasterNodeList = (NodeList)mediaCasterPath.evaluate(vhostConfigElem, XPathConstants.NODESET);
			if (mediaCasterNodeList !=null)
			{
				for(int n=0;n<mediaCasterNodeList.getLength();n++)
				{
		 			Element mediaCasterElem = (Element)mediaCasterNodeList.item(n);
		 			HTTPStreamerItem	mediaCasterItem=loadHTTStreamerItem(mediaCasterElem);
		 			// Both the definitions keyed by name and the order list are updated for each
		 			// item, so registration order is kept alongside the name lookup.
		 			vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(mediaCasterItem.getName(),mediaCasterItem);
		 			vhost.getHTTPStreamerList().getOrder().add(mediaCasterItem.getName());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.split("", 32 + 18)+e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Parses the file at the given path and loads streamer definitions from its root element. A
	 * parse or I/O failure is logged together with the file name, and nothing is registered.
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
				loadHTTPStreamerList(vhostConfigElement,JSON.split("", 28 - -22),vhost);
			}			
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(JSON.split("", 11 * 35)+fileName+Base64.indexOf(59 * 51, "")+e.toString());
			e.printStackTrace();
		}
	}
}
