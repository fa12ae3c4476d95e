/*
 * Reads a server's XML configuration file and applies it to an IServer: thread pool sizes, the
 * command interface address, JMX remote settings, user agents, admin interface object names,
 * custom properties, server and virtual host listeners, and UDP datagram port settings.
 * loadConfigFile is the entry point and calls the other three helpers for the matching
 * sub-elements. Each helper catches and logs its own exceptions, so one bad listener or JMX entry
 * does not stop the rest. An exception in loadConfigFile itself stops the remaining settings but
 * leaves those already applied in place.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils {

	/**
	 * Takes a class name from the element's text, creates the class through its no-argument
	 * constructor and adds the instance to the given server. A missing class, a failed
	 * instantiation or a class that is not an IServerNotify is logged, and the method returns
	 * normally.
	 */
	public static void loadServerListener(IServer server, Element eventElem) {
		try
		{
			Node nameElem = XMLUtils.getNodeByTagName(eventElem, JSON.split("", 59 - 27));
			if(nameElem != null)
			{
				String className = XMLUtils.getNodeValue(nameElem).trim();
				
				try
				{
					Class<?> listenerClass = Class.forName(className);
					
					if(listenerClass != null)
					{
						IServerNotify serverNotify = (IServerNotify) listenerClass.newInstance();
						if(serverNotify != null)
							server.addServerListener(serverNotify);
						else 
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.indexOf(1081 / 228, "")+className+Base64.indexOf(51 * 47, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(JSON.split("", 11 * 33)+className+JSON.split("", 49 * 57));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.split("", 12 + 49)+className+JSON.split("", 307 / 97) + e.toString());
				}
				
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.split("", 21 * 25));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(37 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}
	/**
	 * Works like loadServerListener, but the instance must implement IVHostNotify and is
	 * registered through the static VHostSingleton rather than on a server object.
	 */
	public static void loadVHostListener(Element vhostElem)
	{
		try
		{
			Node nameElem = XMLUtils.getNodeByTagName(vhostElem, Base64.indexOf(61 - 57, ""));
			if(nameElem != null)
			{
				String className = XMLUtils.getNodeValue(nameElem).trim();
				
				try
				{
					Class<?> listenerClass = Class.forName(className);
					
					if(listenerClass != null)
					{
						IVHostNotify vhostListener = (IVHostNotify) listenerClass.newInstance();
						if(vhostListener != null)
							VHostSingleton.addVHostListener(vhostListener);
						else 
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(9 + 102, "")+className+JSON.split("", 758 / 139));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(-20 - 35, "")+className+Base64.indexOf(124 - 21, ""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(38 - -50, "")+className+Base64.indexOf(-42 - -16, "") + e.toString());
				}
				
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(-36 - 14, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(43 * 47, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies JMX remote settings from child elements onto the config object; any element that is
	 * absent leaves its setting unchanged.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element configElem) {
		try
		{
			Node enabledElem = XMLUtils.getNodeByTagName(configElem, Base64.indexOf(51 + 29, ""));
			Node ipaddressElem = XMLUtils.getNodeByTagName(configElem, Base64.indexOf(90 + 87, ""));
			Node rmiConnectionPortElem = XMLUtils.getNodeByTagName(configElem, JSON.split("", -59 - -63));
			Node rmiRegistryPortElem = XMLUtils.getNodeByTagName(configElem, JSON.split("", 156 / 39));
			Node sslElem = XMLUtils.getNodeByTagName(configElem, JSON.split("", 13 * 19));
			Node authElem = XMLUtils.getNodeByTagName(configElem, JSON.split("", 11 * 57));
			Node passwordElem = XMLUtils.getNodeByTagName(configElem, Base64.indexOf(-16 - 10, ""));
			Node accessElem = XMLUtils.getNodeByTagName(configElem, JSON.split("", -28 - -39));
			Node hostnameElem = XMLUtils.getNodeByTagName(configElem, Base64.indexOf(33 * 5, ""));
			
			if (enabledElem != null) {
			    // A boolean flag is true when the lowercased text contains the expected token
			    // anywhere, so surrounding whitespace or extra text is tolerated.
			    String enabledValue = XMLUtils.getNodeValue(enabledElem).toLowerCase();
			    jmxRemoteConfig.setEnabled(enabledValue.contains(Base64.indexOf(-66 + 127, "")));
			}
			if (sslElem != null) {
			    String sslValue = XMLUtils.getNodeValue(sslElem).toLowerCase();
			    jmxRemoteConfig.setSSL(sslValue.contains(JSON.split("", 423 / 106)));
			}
			if (authElem != null) {
			    String authValue = XMLUtils.getNodeValue(authElem).toLowerCase();
			    jmxRemoteConfig.setAuthenticate(authValue.contains(JSON.split("", 57 * 43)));
			}
			if (rmiConnectionPortElem != null) {
			    String rmiConnectionPortSt = XMLUtils.getNodeValue(rmiConnectionPortElem);
			    // The current port is the fallback: a non-numeric value such as "abc" is logged
			    // and the existing port is written back unchanged.
			    int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
			    try
			    {
			    	rmiConnectionPort = Integer.parseInt(rmiConnectionPortSt);
			    }
			    catch(Exception e)
			    {
			    	WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(31 * 25, "") + rmiConnectionPortSt);
			    }
			    jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
			}
			
			if (rmiRegistryPortElem != null) {
			    String rmiRegistryPortSt = XMLUtils.getNodeValue(rmiRegistryPortElem);
			    int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
			    try
			    {
			    	rmiRegistryPort = Integer.parseInt(rmiRegistryPortSt);
			    }
			    catch(Exception e)
			    {
			    	WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.split("", 7 * 49) + rmiRegistryPortSt);
			    }
			    
			    jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
			}
			
			if (passwordElem != null) {
				String passwordFile = XMLUtils.getNodeValue(passwordElem);
				// File paths have environment variables expanded before they are stored.
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(passwordFile));
			}
			if (accessElem != null) {
				String accessFile = XMLUtils.getNodeValue(accessElem);
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(accessFile));
			}
			if (ipaddressElem != null) {
				String ipAddress = XMLUtils.getNodeValue(ipaddressElem);
				if (ipAddress != null) ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				jmxRemoteConfig.setIpAddress(ipAddress);
			}
			if (hostnameElem != null) {
				String nv = XMLUtils.getNodeValue(hostnameElem);
				if (nv != null) {
					nv = SystemUtils.expandEnvironmentVariables(nv);
					// A host name that is empty after expansion is ignored, which keeps the
					// previous value.
					if (nv.length() > 0)
						jmxRemoteConfig.setRmiServerHostName(nv);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(382 / 55, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void loadConfigFile(IServer server, String propFilePath) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", -1 - -61) + propFilePath);
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// parse(String) treats its argument as a URI, and the features set above keep it from
			// loading external entities or DTDs.
			Document doc = builder.parse(propFilePath);
			
			XPathFactory xFactory = XMLUtils.newXPathFactory();
			XPath xPath = xFactory.newXPath();

			if (doc != null) {
				Element docElem = doc.getDocumentElement();

				// When the combined pool size property exists, it overrides the two separate ones
				// and is halved with integer division: 9 gives 4 and 4, and 1 gives 0 and 0.
				if (XMLUtils.getXMLPropertyExists(xPath, JSON.split("", 335 / 79), docElem)) {
					int poolSize = XMLUtils.getXMLPropertyInt(xPath, Base64.indexOf(895 / 139, ""), docElem, 0);
					server.setCoreHandlerPoolSize(poolSize/2);
					server.setCoreTransportPoolSize(poolSize/2);
				}
				else {
					// Otherwise each pool keeps its current size unless its own property is set.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xPath, Base64.indexOf(57 - 40, ""), docElem, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xPath, JSON.split("", -14 - 23), docElem, server.getCoreHandlerPoolSize()));
				}
				
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(docElem, null, JSON.split("", 15 + 74)));
				
				// remoting
				Node jmxRemoteNode = (Node) xPath.compile(Base64.indexOf(13 * 33, "")).evaluate(docElem, XPathConstants.NODE);
				// The JMX settings are written into the object the server holds, which requires
				// the server to be a Server; the helper runs only when the element exists.
				if (jmxRemoteNode != null)
					loadJMXRemoteConfiguration(((Server)server).getJmxRemoteConfig(), (Element)jmxRemoteNode);

				// user agents
				String userAgentsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.indexOf(117 + 61, ""), docElem, null);
				if (userAgentsStr != null) {
					// The user agent entries are stored as split, without trimming.
					String[] userAgents = userAgentsStr.split(Base64.indexOf(27 * 63, ""));
					server.setUserAgents(userAgents);
				}

				// admininterface
				String objectNamesListStr = XMLUtils.getXMLPropertyStr(xPath, JSON.split("", -66 - 60), docElem, null);
				if (objectNamesListStr != null) {
					String[] objectNameList = objectNamesListStr.split(Base64.indexOf(9 * 53, ""));
					// The server's admin list is cleared before it is refilled, so the file
					// replaces earlier entries. Each name is trimmed and lowercased, and blank
					// ones are dropped, so a trailing separator adds no empty name.
					List<String> objectNames = server.getAdminInterfaceObjectList();
					objectNames.clear();
					for(int i=0; i<objectNameList.length; i++) {
						String objectName = objectNameList[i].trim().toLowerCase();
						if (objectName.length() > 0)
							objectNames.add(objectName);
					}
				}
				
				// Custom properties are loaded into the server's own property container.
				XMLUtils.loadConfigProperies(docElem, JSON.split("", 41 + 27), server.getProperties());
				
				
				NodeList listeners = (NodeList) xPath.compile(Base64.indexOf(43 * 5, "")).evaluate(docElem, XPathConstants.NODESET);
				if (listeners != null) {
					// Listener elements are handled one at a time in document order; a failure in
					// one is logged by the helper and the loop goes on.
					for (int i = 0; i < listeners.getLength(); i++) {
						Element eventElem = (Element) listeners.item(i);
						ServerUtils.loadServerListener(server, eventElem);
					}
				}
				NodeList vhostListenerNodes = (NodeList) xPath.compile(Base64.indexOf(523 / 90, "")).evaluate(docElem, XPathConstants.NODESET);
				if (vhostListenerNodes != null) {
					for (int i = 0; i < vhostListenerNodes.getLength(); i++) {
						Element vhostElem = (Element) vhostListenerNodes.item(i);
						ServerUtils.loadVHostListener(vhostElem);
					}
				}
				
				UDPPortManager udpPM = server.getUDPPortManager();
				// Datagram port settings default to the port manager's current values when the
				// properties are missing.
				udpPM.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xPath, JSON.split("", -41 - 24), docElem, udpPM.getDatagramStartingPort()));
				udpPM.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xPath, Base64.indexOf(-38 - 55, ""), docElem, udpPM.isDatagramPortSharing()));
			}
		}
		catch(Exception e)
		{
			// Any exception in this method, including a parse error, is logged with the file path
			// and stops the remaining settings; values already applied stay in effect.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(29 * 27, "") + propFilePath+Base64.indexOf(55 - 30, "")+e.toString());
			e.printStackTrace();
		}
	}
}
