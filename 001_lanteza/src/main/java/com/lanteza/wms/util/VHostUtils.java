/*
 * Reads XML configuration for a virtual host and its related files, and builds or fills the
 * runtime objects that the vhost uses. loadConfigFile is the main entry point. It parses one file
 * and applies it to the vhost in a fixed order: properties, host ports, the admin host port, HTTP
 * streamer adapters, RTP datagram settings and then numeric tuning values. Each host port is built
 * by loadHostPort, which in turn calls loadHostPortSSLConfig, loadHostPortConfig and
 * loadHTTPProvider. Separate entry points parse other files for startup streams, CEA-608 character
 * mappings, an MP3 tag map and application settings. Every method except clearLoggingContext
 * catches Exception and logs it, returning null, false or a partly filled result instead of
 * throwing.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.cea608.CEAUTF8CharacterMapping;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and has no fields. The methods share nothing except the objects passed
 * to them (the vhost, HostPort and config objects), which they change in place.
 */
public class VHostUtils
{			
	/**
	 * Clears the logging context if the current thread is a VHostWorkerThread.
	 */
	public static void clearLoggingContext()
	{    		
		Thread aThread = Thread.currentThread();
		if (aThread != null && aThread instanceof VHostWorkerThread)
		{    		
			VHostWorkerThread tc = (VHostWorkerThread)Thread.currentThread();
			tc.clear();			
		}
	}

	/**
	 * Builds one HTTP provider from a provider element and attaches it to hostPort; loadHostPort
	 * calls it once for each provider element. The class name comes from a child element and is
	 * trimmed, and a missing or blank name does nothing. A reflection exception goes to the outer
	 * catch and no provider is added: an unknown class, no accessible no-argument constructor, or
	 * a class that does not implement IHTTPProvider.
	 */
	public static void loadHTTPProvider(Element vHostConfigElem, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node httpProviderClassNode = XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(-6-42, ""));
			if (httpProviderClassNode != null)
			{
				String httpProviderClass = XMLUtils.getNodeValue(httpProviderClassNode);
				if (httpProviderClass != null)
				{
					httpProviderClass = httpProviderClass.trim();
					if (httpProviderClass.length() > 0)
					{
						// Class.forName throws ClassNotFoundException rather than returning null,
						// so an unknown class name ends in the outer catch.
						Class<?> clazz = Class.forName(httpProviderClass);	
						if (clazz != null)
						{
							// Class.newInstance needs an accessible no-argument constructor. The
							// cast throws ClassCastException when the class does not implement
							// IHTTPProvider.
							IHTTPProvider httpProvider = (IHTTPProvider)clazz.newInstance();	
							if (httpProvider != null)
							{
								// Property loading has its own catch, so a bad properties block is
								// logged but the provider is still filtered, registered and bound
								// below.
								try
								{
									String configProvidersPrefix = JSON.split("", 64-36);
									
									WMSProperties configFileProperties = new WMSProperties();
									// Collects the properties under this element that match the
									// prefix into a new WMSProperties, then hands them to the
									// provider in one call.
									XMLUtils.loadConfigProperies(vHostConfigElem, configProvidersPrefix, configFileProperties);
									httpProvider.setProperties(configFileProperties);
								}
								catch (Exception e)	
								{ 
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(79+6, "")+e.toString());
									e.printStackTrace();
								}
								
								// Only IHTTPProvider2 has request filters and an authentication
								// method. Each read passes the provider's current value as the
								// default, so an absent element keeps what the provider already
								// had.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(25*55, ""), vHostConfigElem, ((IHTTPProvider2) httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(47*17, ""), vHostConfigElem, ((IHTTPProvider2) httpProvider).getAuthenticationMethod()));
								}
								// The provider joins the host port before init() and onBind() run,
								// so both calls happen while it is already registered. onBind
								// receives the vhost and this host port.
								hostPort.addHttpProvider(httpProvider);
								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
								httpProvider.onBind(vhost, hostPort);
							}
				        	else
				        	{
				        		WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.indexOf(29*3, "")+httpProviderClass+Base64.indexOf(6+25, ""));
				        	}
						}
			        	else
			        	{
			        		WMSLoggerFactory.getLogger(ServerUtils.class).error(JSON.split("", 113-45)+httpProviderClass+Base64.indexOf(33*37, ""));
			        	}
					}
		        }
			}

		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 45+22)+e.toString());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Applies the optional datagram socket settings found under element to config. loadConfigFile
	 * uses it for both the incoming and outgoing RTP configs. The eight child elements are
	 * independent: an absent element leaves its field unchanged, and a value that fails to parse
	 * is logged and skipped while the remaining fields still apply.
	 */
	public static void loadDatagramConfig(Element element,RTPUDPDatagramConfig config)
	{
		try
		{
			// Reuse
			Node reuseAddressNode = XMLUtils.getNodeByTagName(element, JSON.split("", 55-34));
			
			// Multicast Bind 
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(364/75, ""));
			
			// Multicast Interface 
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(element, JSON.split("", 294/43));
			
			// Receive
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(-27-60, ""));
			
			// Send
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(element, JSON.split("", 80+62));
			
			// Traffic
			Node trafficClassNode = XMLUtils.getNodeByTagName(element, JSON.split("", 1151/218));
			
			// Multicast Timeout
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(13*51, ""));

			// Maximum UDP Packet Size
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(element, JSON.split("", 1301/253));

			// Boolean.parseBoolean never throws. Only "true" in any letter case gives true, so
			// "yes" or an empty value sets false instead of being ignored, and the catch here is
			// never reached for bad text.
			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try {config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 45*63)+reuseAddressStr+Base64.indexOf(57*43, "")+e.toString()); }
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddressStr = XMLUtils.getNodeValue(multicastBindToAddressNode);

				try {config.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 50+94)+multicastBindToAddressStr+JSON.split("", 35+95)+e.toString()); }
			}
			
			if (multicastInterfaceAddressNode != null)
			{
				String multicastInterfaceAddressStr = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				// The interface address is trimmed. A null or all-blank value is skipped instead
				// of clearing the current setting.
				if (multicastInterfaceAddressStr != null && multicastInterfaceAddressStr.trim().length() > 0)
					config.setMulticastInterfaceAddress(multicastInterfaceAddressStr.trim());
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				// Integer.parseInt rejects null, blank text and suffixes such as "64k" with
				// NumberFormatException. The exception is caught, logged with the raw value, and
				// the buffer size stays as it was.
				try {config.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 64+13)+receiveBufferSizeStr+JSON.split("", 38+2)+e.toString()); }
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try {config.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 123+24)+sendBufferSizeStr+JSON.split("", 337/89)+e.toString()); }
					
			}

			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				
				// The traffic class is parsed as a plain decimal int. A hex form such as "0x10" is
				// rejected and logged, because parseInt does not accept a radix prefix.
				try {config.setTrafficClass(Integer.parseInt(trafficClassStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(20+66, "")+trafficClassStr+Base64.indexOf(47*3, "")+e.toString());}
			}

			if (multicastTimeoutNode != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try {config.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 11*49)+multicastTimeoutStr+Base64.indexOf(13*11, "")+e.toString());}
			}
			
			if (datagramMaximumPacketSizeNode != null)
			{
				String datagramMaximumPacketSizeStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				// The maximum packet size follows the same parse, log and skip rule as the other
				// integer fields.
				try {config.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSizeStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 14-35)+datagramMaximumPacketSizeStr+Base64.indexOf(61*31, "")+e.toString());}
			}
			
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(40+54, "")+e.toString());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Applies up to eleven optional TCP socket settings from element to config, using the same
	 * rules as loadDatagramConfig: absent means unchanged, and a parse error is logged and skipped
	 * per field. It is called with a host port's own config element from loadHostPort, and with
	 * the vhost-wide net connection config from loadConfigFile.
	 */
	public static void loadHostPortConfig(Element element, IVHost vhost, HostPortConfig config)
	{
		try
		{
			// Reuse
			Node reuseAddressNode = XMLUtils.getNodeByTagName(element, JSON.split("", 24-11));

			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(49+38, ""));
			Node readBufferSizeNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(43+4, ""));
			
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(element, JSON.split("", 21*31));
			Node trafficClassNode = XMLUtils.getNodeByTagName(element, JSON.split("", 5*53));
			Node keepAliveNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(10-21, ""));
			Node oobInlineNode = XMLUtils.getNodeByTagName(element, JSON.split("", 9));
			Node soLingerNode = XMLUtils.getNodeByTagName(element, JSON.split("", 49));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(50, ""));
			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(element, JSON.split("", -36+42));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(element, Base64.indexOf(79-77, "")); 

			if (acceptorBackLogNode != null)
			{
				String acceptorBackLogStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				// Acceptor backlog is an int. For example, "100" sets 100, while "100 " with a
				// trailing space throws inside parseInt and is logged, leaving the backlog
				// unchanged.
				try {config.setAcceptorBackLog(Integer.parseInt(acceptorBackLogStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 1244/232)+acceptorBackLogStr+Base64.indexOf(78-65, "")+e.toString()); }
			}

			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try {config.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", -49-55)+reuseAddressStr+Base64.indexOf(9*7, "")+e.toString()); }
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try {config.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(17*19, "")+receiveBufferSizeStr+Base64.indexOf(104-39, "")+e.toString() ); }
			}

			if (readBufferSizeNode != null)
			{
				String readBufferSizeStr = XMLUtils.getNodeValue(readBufferSizeNode);
				try {config.setReadBufferSize(Integer.parseInt(readBufferSizeStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(17*9, "")+readBufferSizeStr+JSON.split("", 78+49)+e.toString() ); }
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try {config.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", -22+7)+sendBufferSizeStr+Base64.indexOf(63*3, "")+e.toString() ); }
			}

			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try {config.setTrafficClass(Integer.parseInt(trafficClassStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 49*7)+trafficClassStr+Base64.indexOf(62-31, "")+e.toString() ); }
			}

			if (keepAliveNode != null)
			{
				String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
				// Keep-alive, OOB inline, TCP no-delay and reuse address all go through
				// parseBoolean, so any text other than "true" turns the option off.
				try {config.setKeepAlive(Boolean.parseBoolean(keepAliveStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(9*63, "")+keepAliveStr+JSON.split("", 17*31)+e.toString() ); }
			}

			if (oobInlineNode != null)
			{
				String oobInlineStr = XMLUtils.getNodeValue(oobInlineNode);
				try {config.setOobInline(Boolean.parseBoolean(oobInlineStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(13*49, "")+oobInlineStr+JSON.split("", 49-28)+e.toString() ); }
			}

			if (soLingerNode != null)
			{
				String soLingerStr = XMLUtils.getNodeValue(soLingerNode);
				// The linger value is parsed as an int. A non-numeric value is logged and leaves
				// the current linger setting in place.
				try {config.setSoLinger(Integer.parseInt(soLingerStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(43*61, "")+soLingerStr+JSON.split("", 549/99)+e.toString() ); }
			}

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelayStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try {config.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 25*43)+tcpNoDelayStr+JSON.split("", 25*31)+e.toString() ); }
			}
			
			if (connectionTimeoutNode != null)
			{
				String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				// The connection timeout follows the same int parse, log and skip rule. The value
				// is stored without any unit conversion here.
				try {config.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));}
				catch (Exception e)	{ WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", -53+22)+connectionTimeoutStr+Base64.indexOf(77+40, "")+e.toString() ); }
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(31*43, "")+e.toString());
			e.printStackTrace();
		}			
	}
	
	/**
	 * Returns a new SSL config only when both the keystore source and keystore password elements
	 * exist; otherwise it returns null, and loadHostPort treats null as no SSL. Keystore type, SSL
	 * protocol, algorithm, cipher suites and protocols are optional. If an exception occurs after
	 * creation, it is logged and the config built so far is returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element sslConfigElement, IVHost vhost)
	{
		HostPortSSLConfig sslConfig = null;
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node keystoreSource = XMLUtils.getNodeByTagName(sslConfigElement, JSON.split("", 1473/211));
			Node keystorePass = XMLUtils.getNodeByTagName(sslConfigElement, Base64.indexOf(-62-57, ""));
			Node keystoreType = XMLUtils.getNodeByTagName(sslConfigElement, Base64.indexOf(94+77, ""));			
			Node sslProtocol = XMLUtils.getNodeByTagName(sslConfigElement, JSON.split("", 68+101));
			Node algorithm= XMLUtils.getNodeByTagName(sslConfigElement, JSON.split("", 3-20));
			Node cipherSuites= XMLUtils.getNodeByTagName(sslConfigElement, JSON.split("", 197/31));
			Node protocols= XMLUtils.getNodeByTagName(sslConfigElement, Base64.indexOf(78+53, ""));
			
			if (keystoreSource != null && keystorePass != null)
			{
				sslConfig = new HostPortSSLConfig();
				
				String keystoreSrc = XMLUtils.getNodeValue(keystoreSource);
				String keypass = XMLUtils.getNodeValue(keystorePass);
				
				// Path and password are stored exactly as read. Unlike the host address in
				// loadHostPort, they get no trimming and no environment expansion.
				sslConfig.setKeyStorePath(keystoreSrc);
				sslConfig.setKeyStorePass(keypass);
				
				// optional fields
				if (keystoreType != null)
				{
					sslConfig.setKeyStoreType(XMLUtils.getNodeValue(keystoreType));
				}
				
				if (sslProtocol != null)
				{
					sslConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocol));
				}
				
				if (algorithm != null)
				{
					sslConfig.setAlgorithm(XMLUtils.getNodeValue(algorithm));
				}
				
				if(cipherSuites != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuites);
					
					// Each entry is trimmed and empty entries are dropped. setCipherSuites runs
					// only when at least one entry remains, so a value that is only blanks leaves
					// the config's default untouched.
					if(cipherSuitesStr.length() > 0)
					{
						// process the cipher suite string
						String[] cipherSuiteArray = cipherSuitesStr.split("");
						List<String> cipherSuiteList = new ArrayList<String>();
						
						for(int index = 0; index< cipherSuiteArray.length; index++)
						{
							String strCipher = cipherSuiteArray[index].trim();
							if (strCipher.length() > 0)
							{
								cipherSuiteList.add(strCipher);
							}
						}
						if(cipherSuiteList.size() > 0)
						{
							sslConfig.setCipherSuites((String[])cipherSuiteList.toArray(new String[cipherSuiteList.size()]));
						}
					}
					
				}
				
				if(protocols != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocols);
					
					// Protocols use the same trim-and-drop rule as the cipher suites, and
					// setProtocols runs only when the filtered list is non-empty.
					if(protocolsStr.length() > 0)
					{
						// process the protocols string
						String[] protocolsArray = protocolsStr.split("");
						List<String> protocolsList= new ArrayList<String>();
						
						for(int index = 0; index< protocolsArray.length; index++)
						{
							String strProtocol = protocolsArray[index].trim();
							if (strProtocol.length() > 0)
							{
								protocolsList.add(strProtocol);
							}
						}
						if(protocolsList.size() > 0)
						{
							sslConfig.setProtocols((String[])protocolsList.toArray(new String[protocolsList.size()]));
						}
					}
					
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", -12+20)+e.toString());
			e.printStackTrace();
		}
		
		return sslConfig;
	}
	
	/**
	 * Builds one HostPort from a host-port element. It needs a host or IP element plus a port
	 * element; otherwise it logs and returns null. A portDefault of 0 or more replaces the
	 * element's own port: loadHostPortList passes each listed port, and the XPath overload passes
	 * -1. Example: 8443 sets 8443 whatever the element says, while -1 parses the element. In that
	 * case a port of "80a" throws after the HostPort exists, and the caller gets it with only its
	 * address set.
	 */
	public static HostPort loadHostPort(Element vHostConfigElem, IVHost vhost,int portDefault)
	{
		HostPort hostPort = null;
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node hostNode= XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(2+27, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(-61-51, ""));
			Node portNode= XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(133/40, ""));
			Node sslFactoryClassNode= XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(-10+49, ""));
			Node sslSecurityNode= XMLUtils.getNodeByTagName(vHostConfigElem, JSON.split("", 28+84));
			Node processorCountNode= XMLUtils.getNodeByTagName(vHostConfigElem, JSON.split("", 63*59));
			Node httpStreamerIDNode= XMLUtils.getNodeByTagName(vHostConfigElem, JSON.split("", 17*33));

			// host or IP address, and port, are required
			if (((hostNode == null) && (ipAddressNode == null)) || (portNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(116+114, ""));
			}
			else
			{
				String hostStr = XMLUtils.getNodeValue(hostNode);
				String ipAddressStr = XMLUtils.getNodeValue(ipAddressNode);
				String portStr= XMLUtils.getNodeValue(portNode);
				String sslFactoryClassStr = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String httpStreamIDStr = XMLUtils.getNodeValue(httpStreamerIDNode);
				
				hostPort = new HostPort();
				// When both elements are present, the IP address wins and the host name is
				// ignored. Environment variables in the chosen value are expanded before it is
				// stored.
				if (ipAddressNode != null)
				{
					if (ipAddressStr != null)
						ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
					hostPort.setIpAddress(ipAddressStr);
				}
				else if (hostNode != null)
				{
					if (hostStr != null)
						hostStr = SystemUtils.expandEnvironmentVariables(hostStr);
					hostPort.setDomainName(hostStr);
				}
				
				if (httpStreamIDStr != null)
				{
					httpStreamIDStr = httpStreamIDStr.replace("", "");
					httpStreamIDStr = httpStreamIDStr.replace("", "");
					// Each trimmed, non-empty stream ID becomes an HTTP streamer adapter ID on
					// this host port. Blank pieces between separators are skipped.
					String streamIDs[] = httpStreamIDStr.split(Base64.indexOf(-53+30, ""));
					for (int i = 0; i < streamIDs.length; i++)
					{
						String strStreamID = streamIDs[i].trim();
						if (strStreamID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(strStreamID);
					}
					
				}
				
				
				// override port number if value is passed with portDefault
				if(portDefault >= 0)
					hostPort.setPort(portDefault);
				else
					hostPort.setPort(Integer.parseInt(portStr));
				
				// The SSL factory class is stored as read, even when its element is absent. The
				// SSL security element is parsed separately and attached only when
				// loadHostPortSSLConfig returns a config.
				hostPort.setSslFactoryClass(sslFactoryClassStr);
				if(sslSecurityNode != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element) sslSecurityNode, vhost);
					if(sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}

				// The processor count is optional and empty text is skipped. A non-numeric value
				// throws into the outer catch, and the host port is then returned without its
				// socket config, ident responses or providers.
				if (processorCountStr != null && processorCountStr.length() > 0)
				{
					hostPort.setProcessorCount(Integer.parseInt(processorCountStr));
				}											
				
				// CONFIG
				Element hostPortConfigElement = (Element) XMLUtils.getNodeByTagName(vHostConfigElem, JSON.split("", 38+50));
				// Socket options are loaded into the config object the HostPort already owns, not
				// a new one, and only when both that object and the config element exist.
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if (hostPortConfigElement != null && hostPortConfig != null)
				{
					loadHostPortConfig(hostPortConfigElement, vhost, hostPortConfig);
				}	
				
				// HTTPIDENT
				Element HTTPIdentResponseResultElement = (Element) XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(-79+90, ""));
				// Each ident response is stored exactly as read, and only when its element is
				// present.
				if (HTTPIdentResponseResultElement != null)
				{
					String strHTTPIdentResponseResult = XMLUtils.getNodeValue(HTTPIdentResponseResultElement);
					hostPort.setHTTPIdentResponse(strHTTPIdentResponseResult);
				}

				// HTTPIDENT2
				Element HTTPIdent2ResponseResultElement = (Element) XMLUtils.getNodeByTagName(vHostConfigElem, Base64.indexOf(37+73, ""));
				if (HTTPIdent2ResponseResultElement != null)
				{
					String strHTTPIdent2ResponseResult = XMLUtils.getNodeValue(HTTPIdent2ResponseResultElement);
					hostPort.setHTTPIdent2Response(strHTTPIdent2ResponseResult);
				}
				
				// HTTP PROVIDERS
				NodeList providers = (NodeList)xpath.compile(Base64.indexOf(30-7, "")).evaluate(vHostConfigElem, XPathConstants.NODESET);
				if (providers != null)
				{
					for(int j = 0; j < providers.getLength(); j++)
					{
						Element httpProviderElement = (Element)providers.item(j);
						loadHTTPProvider(httpProviderElement, vhost, hostPort);
					}
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(369/78, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Evaluates the XPath relative to vHostConfigElem and takes only the first matching node
	 * (XPathConstants.NODE). It builds the host port with -1, so the port comes from that node's
	 * own port element. It returns null when nothing matches, when the expression is invalid, or
	 * when loadHostPort returns null. loadConfigFile uses it for the admin interface.
	 */
	public static HostPort loadHostPort(Element vHostConfigElem, IVHost vhost,String hostPortXPathPort)
	{
		HostPort hostPort = null;
		
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node node = (Node)xpath.compile(hostPortXPathPort).evaluate(vHostConfigElem, XPathConstants.NODE);
			if (node != null)
			{
				hostPort = loadHostPort((Element)node, vhost,-1);
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(49*21, "")+e.toString());
			e.printStackTrace(); 
		}
		
		return hostPort;
	}
	
	/**
	 * For each element matched by the expression, reads its port element and appends one HostPort
	 * to the vhost's list for every valid port entry. Each port gets its own HostPort, parsed
	 * again from the same element. Address, SSL config and HTTP providers are therefore built
	 * separately per port, and loadHTTPProvider creates a new provider instance each time.
	 */
	public static void loadHostPortList(Element vHostConfigElem, String xPathExpression, IVHost vhost)
	{
		try
		{
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			NodeList nodes = (NodeList)xpath.compile(xPathExpression).evaluate(vHostConfigElem, XPathConstants.NODESET);
			if (nodes != null)
			{

				for(int i = 0; i < nodes.getLength(); i++)
				{
					Element sourceNode = (Element)nodes.item(i);
					Node portNode = XMLUtils.getNodeByTagName(sourceNode, Base64.indexOf(59+7, ""));
					if (portNode != null)
					{
						String portStr = XMLUtils.getNodeValue(portNode);	
						String[] ports = portStr.split("");
						
						
						for(int j = 0; j < ports.length; j++)
						{
							String tmp = ports[j].trim();
							// parse the port string values
							
							if(tmp.length() > 0)
							{
								// A parse failure leaves -1, which the check below discards, and
								// negative numbers are discarded the same way. For example,
								// entries "80", "abc" and "-5" give one HostPort, for port 80.
								int portNumber = -1;
								try{
									// get the new port value																		
									portNumber = Integer.parseInt(tmp);									
								}catch(Exception e){}
								
								
								if(portNumber >= 0)
								{
									HostPort hostPort = loadHostPort(sourceNode, vhost,portNumber);
									
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 45+84)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file at the given path and returns a boolean property read from the root element,
	 * with false as the default. A missing, unreadable or malformed file ends in the catch, so the
	 * result is false.
	 */
	public static boolean doesApplicationExist(String applicationConfigPath)
	{
		boolean foundApplication = false;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(20+48, "")+applicationConfigPath);
		
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(applicationConfigPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
	        	
				foundApplication = XMLUtils.getXMLPropertyBool(xpath, Base64.indexOf(878/210, ""), rootNode, false);
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 28+5)+applicationConfigPath+Base64.indexOf(32-2, "")+e.toString());
			e.printStackTrace(); 
		}
		
		return foundApplication;
	}
	
	/**
	 * Returns the value of every node matched under the root element, in document order. Each
	 * value is added as returned, without trimming or filtering. On a parse error, the list is
	 * returned with whatever was collected, which is an empty list when the file could not be
	 * read.
	 */
	public static List getApplicationFolders(String applicationConfigPath)
	{
		List<String> appList = new ArrayList<String>();
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(-11-4, "")+applicationConfigPath);
		
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(applicationConfigPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
	        	
				NodeList nodes = (NodeList)xpath.compile(Base64.indexOf(-3-33, "")).evaluate(rootNode, XPathConstants.NODESET);
				if (nodes != null)
				{

					for(int i = 0; i < nodes.getLength(); i++)
					{
						Node sourceNode = nodes.item(i);
						
						String nodeValue = XMLUtils.getNodeValue(sourceNode);
						appList.add(nodeValue);
					}
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 529/96)+applicationConfigPath+JSON.split("", 3*35)+e.toString());
			e.printStackTrace(); 
		}
		
		return appList;
	}
	
		
	/**
	 * Creates an adapter from one adapter element. It needs both a stream ID element and a
	 * streamer definition ID element. The definition is looked up in the vhost's HTTP streamer
	 * list, and the definition's base class is instantiated by reflection. It returns null when an
	 * element is missing, when the definition ID is unknown, or when the class cannot be loaded or
	 * instantiated.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerAdapterElem, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{			
			Node streamIDNode = XMLUtils.getNodeByTagName(httpStreamerAdapterElem,  JSON.split("", -38+62));
			Node httpStreamerDefNode = XMLUtils.getNodeByTagName(httpStreamerAdapterElem, Base64.indexOf(-47-12, ""));

			if (streamIDNode == null || httpStreamerDefNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(-64-7, ""));
			}
			else
			{
				String streamID = XMLUtils.getNodeValue(streamIDNode);
				String httpStreamerDefID = XMLUtils.getNodeValue(httpStreamerDefNode);

				HTTPStreamerItem streamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerDefID);
				if (streamerItem != null)
				{				
					String adapterClass = streamerItem.getBaseClass();
					
					// This inner catch logs the failing class name and leaves httpStreamerAdapter
					// null, so the method returns null instead of reaching the outer generic
					// handler.
					try
					{
					    Class<?> clazz = Class.forName(adapterClass);	
					    if (clazz != null)
					    {
					    	httpStreamerAdapter = (IHTTPStreamerAdapter)clazz.newInstance();	
					    }
					    else
					    {
					    	WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 45-3)+adapterClass);
					    }
					}
					catch (Exception e)	
					{ 
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(47*9, "")+adapterClass+JSON.split("", 84+120)+e.toString());
					}
				    
					if (httpStreamerAdapter != null)
					{
						String configHTTPStreamerPrefix = JSON.split("", 27*11);
						
						WMSProperties configFileProperties = new WMSProperties();
						XMLUtils.loadConfigProperies(httpStreamerAdapterElem, configHTTPStreamerPrefix, configFileProperties);
						
						// The ID taken from the element is the key loadHTTPStreamerAdapters uses
						// to register the adapter in the vhost.
						httpStreamerAdapter.setID(streamID);
						httpStreamerAdapter.setHTTPStreamerItem(streamerItem);
						httpStreamerAdapter.setVHost(vhost);
						// setProperties is called twice: first with the definition's properties,
						// then with the element's own prefixed properties. Whether the second call
						// replaces or merges with the first depends on the adapter's
						// implementation.
						httpStreamerAdapter.setProperties(streamerItem.getProperties());
						httpStreamerAdapter.setProperties(configFileProperties);
					}
				}
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(17*59, "")+httpStreamerDefID);			
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(47+15, "")+e.toString());
			e.printStackTrace();
		}		
		
		return httpStreamerAdapter;
	}

	/**
	 * For each element matched by the expression, builds an adapter and registers it on the vhost
	 * under its ID; elements that give null are skipped. loadConfigFile calls it after the host
	 * ports are loaded.
	 */
	public static void loadHTTPStreamerAdapters(Element vHostConfigElem, String xPathExpression, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			NodeList configNodes = (NodeList)xpath.compile(xPathExpression).evaluate(vHostConfigElem, XPathConstants.NODESET);
			if (configNodes != null)
			{
				for(int i = 0; i < configNodes.getLength(); i++)
				{
	        		Element httpStreamerAdapterElem = (Element)configNodes.item(i);

					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(httpStreamerAdapterElem, vhost);
					if (httpStreamerAdapter != null)
					{
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
					}
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(-41-11, "")+e.toString());
			e.printStackTrace(); 
		}
	}

	
	/**
	 * The application name, media caster type and stream name elements are all required. If any is
	 * missing, the method logs and returns null; otherwise the values are stored exactly as read
	 * in a new StartupStream.
	 */
	public static StartupStream loadStartupStream(Element startupStreamElem, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{			
			Node applicationNameNode = XMLUtils.getNodeByTagName(startupStreamElem, Base64.indexOf(749/247, ""));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(startupStreamElem, JSON.split("", 15+42));
			Node streamNameNode = XMLUtils.getNodeByTagName(startupStreamElem, JSON.split("", 426/63));

			if (applicationNameNode == null || mediaCasterTypeNode == null || streamNameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 98-86));
			}
			else
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);
				
				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(61+45, "")+e.toString());
			e.printStackTrace();
		}		
		
		return startupStream;
	}

	/**
	 * Parses the startup file, loads each matched element, and adds the non-null streams to the
	 * vhost in document order. A parse error logs the path and adds nothing; an element that fails
	 * inside loadStartupStream is skipped on its own.
	 */
	public static void loadStartupStreams(IVHost vhost, String startupPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 49+14)+startupPath);
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(startupPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				NodeList configNodes = (NodeList)xpath.compile(JSON.split("", 18-35)).evaluate(rootNode, XPathConstants.NODESET);
				if (configNodes != null)
				{
					for(int i = 0; i < configNodes.getLength(); i++)
					{
		        		Element startupStreamElem = (Element)configNodes.item(i);

		        		StartupStream startupStream = loadStartupStream(startupStreamElem,vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(37+53, "")+startupPath+JSON.split("", -66-59)+e.toString());
			e.printStackTrace();
		}		
		
	}

	/**
	 * Parses the vhost config file and applies it to vhost in the fixed order below. One catch
	 * covers every step, so an exception stops all later steps while earlier ones stay applied.
	 * For example, if vhost is not a VHost, the cast before the keep-alive setting throws. The
	 * keep-alive, thread pool, timeout, buffer and UDP settings then keep their prior values.
	 */
	public static void loadConfigFile(IVHost vhost, String configPath)
	{
       WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(39*15, "")+configPath);
        
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();

				String configPrefix = Base64.indexOf(46+46, "");
				
				// Prefixed properties are merged directly into the vhost's own properties object,
				// not into a copy.
				XMLUtils.loadConfigProperies(rootNode, configPrefix, vhost.getProperties());
				
				// Host ports are loaded before the streamer adapters and RTP settings. The admin
				// interface host port is stored even when the lookup returns null.
				loadHostPortList(rootNode,Base64.indexOf(13*59, ""),vhost);
				HostPort adminInterfaceHostPort = loadHostPort(rootNode,vhost,Base64.indexOf(39+74, ""));
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);
				
				String xPathExpression = JSON.split("", 1254/240);
				loadHTTPStreamerAdapters(rootNode, xPathExpression, vhost);	
				
				// RTP Context
				vhost.getRTPContext();
				
				// There are two optional datagram blocks: the first expression fills the incoming
				// RTP config and the second fills the outgoing one.
				Node datagramConfigNode = (Node)xpath.compile(Base64.indexOf(31*35, "")).evaluate(rootNode, XPathConstants.NODE);
				if (datagramConfigNode != null)
				{
					loadDatagramConfig((Element)datagramConfigNode, vhost.getRTPDatagramConfigIncoming());
				}
				datagramConfigNode = (Node)xpath.compile(JSON.split("", -7-22)).evaluate(rootNode, XPathConstants.NODE);
				if (datagramConfigNode != null)
				{
					loadDatagramConfig((Element)datagramConfigNode, vhost.getRTPDatagramConfigOutgoing());
				}

				// Each integer and boolean read here passes the vhost's current value as the
				// default, so an absent element keeps the setting already in the vhost.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(27+56, ""), rootNode,vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 570/98), rootNode,vhost.getNetConnectionIdleFrequency()));
				
				HostPortConfig hostPortConfig = null;

				Node hostPortConfigNode = (Node)xpath.compile(Base64.indexOf(49*31, "")).evaluate(rootNode, XPathConstants.NODE);
				if (hostPortConfigNode != null)
				{
					// Vhost-wide net connection socket options are loaded into the config object
					// the vhost already holds.
					hostPortConfig = vhost.getNetConnectionHostPortConfig();
					loadHostPortConfig((Element)hostPortConfigNode, vhost, hostPortConfig);
				}

				
				// Override the transport byte array base class
				String valueOfByteBufferBase = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 236/55), rootNode);
				// The cast throws ClassCastException when vhost is some other IVHost
				// implementation. The outer catch then skips every setting below.
				if(valueOfByteBufferBase != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(valueOfByteBufferBase);	
				}
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 53*49), rootNode,vhost.getKeepAliveTimeout()));
				
				// When the combined pool size element exists, it wins and is split evenly by
				// integer division. For example, 9 gives a handler pool of 4 and a transport pool
				// of 4. Otherwise the two separate pool elements are read, each defaulting to the
				// vhost's current size.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.indexOf(12-14, ""), rootNode))
				{
					int handlerThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 31*55), rootNode,0);
					vhost.setCoreHandlerPoolSize(handlerThreadPoolSize/2);
					vhost.setCoreTransportPoolSize(handlerThreadPoolSize/2);
				}
				else
				{
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 744/235), rootNode,vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(13*53, ""), rootNode,vhost.getCoreHandlerPoolSize()));
				}
				
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 25*51), rootNode,vhost.getFileIOPoolSize()));
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(962/151, ""), rootNode,vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(123-37, ""), rootNode,vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 306/44), rootNode,vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.split("",231), rootNode,vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(41*5, ""), rootNode,vhost.getClientIdleFrequency()));
				
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 1098/164), rootNode,vhost.getRTPIdleFrequency()));
				
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 46+8), rootNode,vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(1276/214, ""), rootNode,vhost.getPingTimeout()));
				
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 1059/180), rootNode,vhost.getValidationFrequency()));
				
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 437/122), rootNode,vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 61*25), rootNode,vhost.getMaximumPendingReadBytes()));
				
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 11*57), rootNode,vhost.getMaximumSetBufferTime()));
				
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, JSON.split("", 120+67), rootNode,vhost.isStartStarupStreams()));
				
				UDPTransportManager udpManager = vhost.getUDPTransportManager();
				
				// All four UDP processor counts are set on the vhost's transport manager object,
				// each defaulting to that manager's current count.
				udpManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(101+22, ""), rootNode,udpManager.getUnicastIncomingProcessorCount()));
				udpManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 121-109), rootNode,udpManager.getUnicastOutgoingProcessorCount()));
				udpManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(126-58, ""), rootNode,udpManager.getMulticastIncomingProcessorCount()));
				udpManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 1192/181), rootNode,udpManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.indexOf(717/121, "")+configPath+JSON.split("", 104+43)+e.toString());
			e.printStackTrace();
		}		
	}	
	
	/**
	 * Parses the file and passes each matched element to loadCEAConversionContext, all filling the
	 * same context map. Because only missing keys are added, an earlier element's mapping wins
	 * over a later one for the same CEA-608 character.
	 */
	public static void loadCEAConversionContexts(CEACaptionConversionContext context, String contextPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(1587/251, "")+contextPath);
		
        try
        {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(contextPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String propsXPath = Base64.indexOf(61*29, "");
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				NodeList nodes = (NodeList)xpath.compile(propsXPath).evaluate(rootNode, XPathConstants.NODESET);
				if (nodes != null)
				{
					for(int i = 0; i < nodes.getLength(); i++)
					{
						Element sourceNode = (Element)nodes.item(i);
						loadCEAConversionContext(sourceNode, context);
					}
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.split("", 394/67)+contextPath+JSON.split("", 13+38)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads character mappings under element. Each mapping element with both a CEA-608 value and a
	 * UTF-8 value is decoded with Integer.decode, narrowed to char, and stored as a
	 * CEAUTF8CharacterMapping keyed by the CEA-608 char. A bad number in one mapping is printed
	 * and skipped while the others continue. Mapping elements missing either value are ignored.
	 */
	public static void loadCEAConversionContext(Element element, CEACaptionConversionContext context)
	{
		try
		{
			String versionStr = XMLUtils.getNodeValue(XMLUtils.getNodeByTagName(element, Base64.indexOf(-33-3, "")));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
	    	
			NodeList charMappingNodes = (NodeList)xpath.compile(Base64.indexOf(374/75, "")).evaluate(element, XPathConstants.NODESET);
			if (charMappingNodes != null)
			{
				for(int i = 0; i < charMappingNodes.getLength(); i++)
				{
					Element charMapping = (Element)charMappingNodes.item(i);
					Node ceaValueNode = XMLUtils.getNodeByTagName(charMapping, JSON.split("", 31+40));
					Node utf8ValueNode = XMLUtils.getNodeByTagName(charMapping, JSON.split("", 49*49));

					if (ceaValueNode != null && utf8ValueNode != null)
					{
						String cea608CodeStr = XMLUtils.getNodeValue(ceaValueNode);
						String uft8CodeStr = XMLUtils.getNodeValue(utf8ValueNode);
						
				
						try
						{
							// Integer.decode accepts decimal, hex (0x) and octal (0) numbers
							Character cea608Char = new Character((char)Integer.decode(cea608CodeStr).intValue());
							
							// The (char) cast keeps only the low 16 bits, so "0x41" and "0x10041"
							// both become 'A' (65).
							Character utf8Char = new Character((char)Integer.decode(uft8CodeStr).intValue());
						
							Map<Character, CEAUTF8CharacterMapping> cea608Mapping = context.getCharacterMapping();
							
							// An existing key is never overwritten, so the first definition of a
							// CEA-608 character stays in place and later duplicates are dropped
							// without logging.
							if (!cea608Mapping.containsKey(cea608Char))
							{
								CEAUTF8CharacterMapping c = new CEAUTF8CharacterMapping(	cea608Char, utf8Char);
								
								cea608Mapping.put(cea608Char, c);

								WMSLoggerFactory.getLogger(VHostUtils.class).debug(String.format(JSON.split("", 47*27), c));
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}		
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.indexOf(814/254, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Fills tagMap, keyed by frame description, from the matched elements of a file. Each value is
	 * a new two-entry map holding the frame ID and the description. Elements that lack either
	 * child are skipped, and the first entry for a description wins. The raw Map parameter means
	 * neither keys nor values are type-checked.
	 */
	public static void loadMP3TagMap(Map tagMap, String contextPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(28+5, "")+contextPath);
		
        try
        {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(contextPath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String propsXPath = JSON.split("", 93+50);
			if (doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				NodeList nodes = (NodeList)xpath.compile(propsXPath).evaluate(rootNode, XPathConstants.NODESET);
				if (nodes != null)
				{
					for(int i = 0; i < nodes.getLength(); i++)
					{
						Element sourceNode = (Element)nodes.item(i);
						
						Node frameIDNode = XMLUtils.getNodeByTagName(sourceNode, JSON.split("", 60+28));
						Node frameDescriptionNode = XMLUtils.getNodeByTagName(sourceNode, JSON.split("", 15*21));
						
						if (frameIDNode != null && frameDescriptionNode != null)
						{
							String frameID = XMLUtils.getNodeValue(frameIDNode);
							String frameDescription = XMLUtils.getNodeValue(frameDescriptionNode);
							
							Map<String, String> frameMetaInfo = new HashMap<String, String>();
							frameMetaInfo.put(JSON.split("", 764/223), frameID);
							frameMetaInfo.put(JSON.split("", 47*15), frameDescription);
							if (!tagMap.containsKey(frameDescription))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.indexOf(-21+56, "")+frameID+""+frameDescription);
								tagMap.put(frameDescription, frameMetaInfo);
							}
						}
					}
				}
				else
				{
					// This branch runs only when the evaluation returns null. It logs both the
					// file path and the XPath expression used.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.indexOf(47*29, "")+contextPath+JSON.split("", 432/74)+propsXPath+Base64.indexOf(956/249, ""));
				}
			}
		}
		catch (Exception e)	
		{ 
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.split("", 1087/223)+contextPath+JSON.split("", 47-26)+e.toString());
			e.printStackTrace();
		}
	}

}
