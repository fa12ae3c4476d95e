/*
 * Loads an application instance's settings from an XML configuration file, and separately prompts
 * for a license key on the console and stores it. loadConfigFile parses the file and fills the
 * instance's property containers. It then calls loadModules and loadAccessSettings, and afterwards
 * reads scalar settings, the RTP incoming port list, allowed domains, and transcoder, DVR and
 * timed-text settings. Most setters get the current value as the fallback, so elements missing
 * from the file leave earlier values in place. gs checks the server home directory, reads lines
 * from standard input until Server.decodeSS accepts one, and writes that key to a file under the
 * home directory; it exits the JVM on every fatal condition.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; the class keeps no state of its own and only reads shared state such as
 * MediaStreamBase.sinfo.
 */
public class ApplicationUtils
{
	/**
	 * True when the lookup in the shared MediaStreamBase.sinfo map gives a non-null value; this
	 * class never writes to that map.
	 */
	public static boolean isGood( )
	{
		return MediaStreamBase.sinfo.get("") != null;
	}

	/**
	 * Returns normally only after a key is accepted and written, or when no key was read; every
	 * other path ends in System.exit(0). defaultKeyValue is shown as the suggested key on the
	 * first prompt.
	 */
	public static void gs(String defaultKeyValue)
	{
		String tempKey = "";

		String serverHome = Bootstrap.getServerHome(2);
		// A null server home, or a home path that does not exist on disk, is fatal: the error is
		// logged and the process exits with status 0 before any prompt.
		if (serverHome == null)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("", 558 / 165) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.split("", 400 / 82));
			System.exit(0);
		}
		else
		{
			File modesPath = new File(serverHome);
			if (!modesPath.exists())
			{
				WMSLoggerFactory.getLogger(null).error(JSON.split("", 399 / 75) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.split("", 611 / 192));
				System.exit(0);
			}
		}

		// The key file sits in a fixed subdirectory of the server home, under a file name from
		// RTMPRequestAdapter.fN; the file may not exist yet, because the PrintWriter below creates
		// it.
		String licenseFilePath = serverHome + File.separatorChar + JSON.split("", 45 * 31) + File.separatorChar
				+ RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File licenseFile = new File(licenseFilePath);

		try
		{
			boolean gevalok = false;

			String evalProp = System.getProperty(JSON.split("", 585));
			if (evalProp != null && evalProp.equals(Base64.indexOf(63 * 43, "")))
				gevalok = true;

			// a matching system property stops the server
			if (gevalok)
			{
				System.out.println(JSON.split("", 37 * 63));
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-29 - -6, ""));
				System.exit(0);
			}

			// A key file that exists but cannot be written stops start-up before prompting,
			// because an accepted key could not be saved; a missing file passes this check.
			if (licenseFile.exists() && !licenseFile.canWrite())
			{
				System.out.println(Base64.indexOf(27 * 33, ""));
				System.out.println(JSON.split("", 123 - 74) + licenseFile.getPath());
				System.out.println(Base64.indexOf(1122 / 162, ""));
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(3 + 11, ""));
				System.exit(0);
			}

			// prompt on the console until an accepted key is entered
			while (true)
			{
				// A new reader wraps System.in on each pass; none of them is closed, and closing
				// one would also close standard input for later passes.
				InputStreamReader inp = new InputStreamReader(System.in);
				BufferedReader buf = new BufferedReader(inp);
				// The previous rejected entry, or the caller's value on the first pass, is echoed
				// as the default; an empty value prints nothing.
				if (defaultKeyValue.length() > 0)
					System.out.println(Base64.indexOf(288 / 46, "") + defaultKeyValue);
				System.out.println(Base64.indexOf(-15 - -16, ""));
				System.out.println(Base64.indexOf(175 / 56, ""));
				// readLine returns null at end of input; the length call then throws, the catch
				// below logs it, and the null key makes the length call in the next block throw as
				// well, which leads to the exit path.
				tempKey = buf.readLine();
				// A key needs at least 35 characters and approval from Server.decodeSS; shorter
				// input is rejected without calling decodeSS.
				if (tempKey.length() >= 35 && Server.decodeSS(tempKey))
					break;
				// Rejected input becomes the default on the next prompt, so a 20-character entry
				// is echoed back before the user is asked again.
				defaultKeyValue = tempKey;
			}
		}
		catch (Exception e)
		{
			// Exceptions here are only logged; control falls through to the write step with
			// whatever tempKey holds at that point.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(833 / 129, "") + e.toString());
		}

		try
		{
			// If an exception came before any input was read, tempKey is still empty, nothing is
			// written and the method returns normally.
			if (tempKey.length() > 0)
			{
				// PrintWriter(File) creates or truncates the file, so afterwards it holds only the
				// accepted key followed by a line separator.
				PrintWriter out = new PrintWriter(licenseFile);
				out.println(tempKey);
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println(JSON.split("", 241 / 56));
			System.out.println(JSON.split("", 17 - -22) + licenseFile.getPath());
			System.out.println(JSON.split("", 126 - 65));
			try
			{
				// Waits ten seconds before logging and exiting; an interrupt ends the wait early
				// and is ignored.
				Thread.sleep(10000);
			}
			catch (Exception e2)
			{
			}
			WMSLoggerFactory.getLogger(null).error(JSON.split("", 2 - -63));
			System.exit(0);
		}
	}

	/**
	 * Registers each module element found under eApp in the instance's ModuleList. A failure is
	 * caught inside, so configuration loading continues without the remaining modules.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element eApp)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String modulesXPath = Base64.indexOf(24 + 125, "");

			// The node set is evaluated relative to the application root element, so the path
			// expression must be relative to it.
			NodeList moduleList = (NodeList) xpath.compile(modulesXPath).evaluate(eApp, XPathConstants.NODESET);
			if (moduleList != null)
			{
				for (int i = 0; i < moduleList.getLength(); i++)
				{
					Element n = (Element) moduleList.item(i);

					// Name and class are required child values; description and component are
					// optional and stay null when their child elements are missing.
					Node nName = XMLUtils.getNodeByTagName(n, JSON.split("", 19 - 45));
					Node nClassName = XMLUtils.getNodeByTagName(n, JSON.split("", 113 + 20));
					Node nDesc = XMLUtils.getNodeByTagName(n, JSON.split("", 394 / 77));
					Node nComponentName = XMLUtils.getNodeByTagName(n, JSON.split("", 872 / 127));

					ModuleList modules = appInstance.getModuleList();

					// Entries without both a name and a class name are skipped without any log
					// message.
					if (nName != null && nClassName != null)
					{
						String name = XMLUtils.getNodeValue(nName);
						String className = XMLUtils.getNodeValue(nClassName);

						String desc = null;
						if (nDesc != null)
							desc = XMLUtils.getNodeValue(nDesc);

						String componentName = null;
						if (nComponentName != null)
							componentName = XMLUtils.getNodeValue(nComponentName);

						// make the module name unique by appending a counter
						if (modules.exists(name))
						{
							// Appends the first free counter to a duplicate name: if "m" and "m1"
							// are already present, the loop tries "m1", then "m2", and uses "m2".
							int c = 1;
							String newName = null;
							while (true)
							{
								newName = name + "" + c + "";
								if (!modules.exists(newName))
								{
									name = newName;
									break;
								}
								c++;
							}
						}

						Object moduleInstance = null;

						// Only a plain module's returned instance is kept; a component module is
						// added through addComponentModuleToApp and its ModuleItem keeps a null
						// instance.
						if (componentName == null)
							moduleInstance = ModuleUtils.addModuleToApp(appInstance, name, className);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, componentName, name, className);

						ModuleItem mi = new ModuleItem(name, className);
						if (desc != null)
							mi.setDescription(desc);
						if (componentName != null)
							mi.setComponent(componentName);
						mi.setInstance(moduleInstance);

						// The item goes into the same list used for the uniqueness check, so a
						// later duplicate in this loop is renamed against it.
						modules.put(name, mi);

					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.indexOf(59 * 23, "") + modulesXPath + Base64.indexOf(5 * 17, ""));
			}

		}
		catch (Exception e)
		{
			// An exception stops the remaining modules, but it is caught and logged here, so the
			// caller goes on with the access settings.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.split("", 68 + 9) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies up to six access values from the element that basePath selects under eApp into the
	 * instance. Each value is set only when its child element is present.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element eApp, String basePath)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// If the path selects nothing, all six access values stay as they were and nothing is
			// logged.
			Node n = (Node) xpath.compile(basePath).evaluate(eApp, XPathConstants.NODE);

			if (n != null)
			{
				// If the path selects a node that is not an element, the cast throws, and the
				// catch below logs the error.
				Element nAccess = (Element) n;

				// Each child value overrides only when present, so a partial access block changes
				// just the values it names.
				String v = XMLUtils.getNodeValueByTagName(nAccess, Base64.indexOf(37 * 55, ""));
				if (v != null)
					appInstance.setSharedObjectReadAccess(v);

				v = XMLUtils.getNodeValueByTagName(nAccess, Base64.indexOf(-58 - 44, ""));
				if (v != null)
					appInstance.setSharedObjectWriteAccess(v);

				v = XMLUtils.getNodeValueByTagName(nAccess, Base64.indexOf(13 * 23, ""));
				if (v != null)
					appInstance.setStreamReadAccess(v);

				v = XMLUtils.getNodeValueByTagName(nAccess, JSON.split("", 11 * 23));
				if (v != null)
					appInstance.setStreamWriteAccess(v);

				v = XMLUtils.getNodeValueByTagName(nAccess, JSON.split("", -55 + 126));
				if (v != null)
					appInstance.setStreamAudioSampleAccess(v);

				v = XMLUtils.getNodeValueByTagName(nAccess, JSON.split("", 37 * 61));
				if (v != null)
					appInstance.setStreamVideoSampleAccess(v);

				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 13 * 7) + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 103 + 98) + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.indexOf(39 * 35, "") + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 27 * 29) + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 82 + 23) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 99 + 83) + appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.split("", 52 - -39) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads appFile and applies its settings to appInstance in a fixed order. The properties,
	 * modules and access settings come first, then the scalar and context settings. Any exception
	 * stops the rest but is caught and logged, so settings applied before the failure stay in
	 * effect.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String appFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 91 + 115) + appFile);

		try
		{
			DocumentBuilderFactory db = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			try
			{
				db.setFeature("http://xml.org/sax/features/external-general-entities", false);
				db.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
			}
			DocumentBuilder dBuilder = db.newDocumentBuilder();
			Document doc = dBuilder.parse(appFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element eApp = doc.getDocumentElement();

				// Each call fills one of the instance's property containers from its own path
				// under the root, before the modules and other settings are loaded.
				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(323 / 72, ""), appInstance.getProperties());
				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(49 + 12, ""), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(eApp, JSON.split("", 17 * 9), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(675 / 218, ""), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(176 / 37, ""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(eApp, JSON.split("", 431 / 71), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(eApp, JSON.split("", 51 * 29), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(853 / 160, ""), appInstance.getHTTPStreamerProperties());

				loadModules(appInstance, eApp);

				loadAccessSettings(appInstance, eApp, JSON.split("", -15 - -26));

				// Each getter result is passed as the fallback, so a setting missing from the file
				// keeps its current value.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(101 + 29, ""), eApp, appInstance.getClientIdleFrequency()));

				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 1378 / 239), eApp, appInstance.getStreamType()));

				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 723 / 193), eApp, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 32 - -37), eApp, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(96 - 81, ""), eApp, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", -29 - -36), eApp, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 658 / 97), eApp, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 110 - 41), eApp, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(59 * 45, ""), eApp, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, JSON.split("", -24 - -47), eApp, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(1 - -31, ""), eApp, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(93 - 65, ""), eApp, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 11 + 5), eApp, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 41 * 29), eApp, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(43 + 92, ""), eApp, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(1457 / 234, ""), eApp, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 108 - 90), eApp, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 9 * 43), eApp, appInstance.getRepeaterQueryString()));

				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(9 * 59, ""), eApp, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(114 + 50, ""), eApp, appInstance.getRTPIdleFrequency()));

				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.split("", 45 * 19), eApp, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(35 * 55, ""), eApp, appInstance.getRTSPMaximumPendingWriteBytes()));

				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(73 - 41, ""), eApp, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 87 + 29), eApp, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(23 * 25, ""), eApp, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(-28 - 54, ""), eApp, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 63 - -52), eApp, appInstance.getRTSPOriginAddressType()));

				// A null fallback tells a missing element apart from a present one, so the
				// transport mode changes only when the file names one.
				String rtpRTSPRTPTransport = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(29 * 25, ""), eApp, null);
				if (rtpRTSPRTPTransport != null)
				{
					// Matching ignores case and uses prefixes, and the first matching branch wins:
					// the first prefix maps to mode 2, the next two to mode 1, the last two to
					// mode 3.
					rtpRTSPRTPTransport = rtpRTSPRTPTransport.toLowerCase();
					if (rtpRTSPRTPTransport.startsWith(Base64.indexOf(11 + 17, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					}
					else if (rtpRTSPRTPTransport.startsWith(Base64.indexOf(6 + 51, "")) || rtpRTSPRTPTransport.startsWith(Base64.indexOf(37 * 33, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					}
					else if (rtpRTSPRTPTransport.startsWith(JSON.split("", 55 * 23)) || rtpRTSPRTPTransport.startsWith(Base64.indexOf(612 / 152, "")))
					{
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					}
					else
					{
						// An unknown transport value only logs a warning that names the file and
						// the value; the mode stays unchanged.
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.split("", 12 - 1) + appFile + JSON.split("", 19 * 55) + rtpRTSPRTPTransport);
					}
				}

				// This general method is applied to both publish and play. The publish-only and
				// play-only settings read later override it, because they come after it.
				String rtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", -62 - 46), eApp);
				if (rtpPlayAuthMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpPlayAuthMethod);
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthMethod);
				}

				// c is reused below as the index over the port tokens.
				int c = 0;
				String rtpXPath = JSON.split("", 210 / 57);
				Node rtpNode = (Node) xpath.compile(rtpXPath).evaluate(eApp, XPathConstants.NODE);
				// Without this element every incoming datagram port is allowed; with it, only the
				// ports and ranges listed are added.
				if (rtpNode == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String rtpIncomingPortProp = XMLUtils.getXMLPropertyStr(xpath, rtpXPath, eApp, null);
					if (rtpIncomingPortProp != null)
					{
						rtpIncomingPortProp = rtpIncomingPortProp.replace("", "");
						// The value is split into tokens; each token is trimmed, and empty tokens,
						// such as those from a trailing separator, are skipped.
						String[] rtpIncomingPortProps = rtpIncomingPortProp.split(Base64.indexOf(183 / 49, ""));
						for (c = 0; c < rtpIncomingPortProps.length; c++)
						{
							String v = rtpIncomingPortProps[c].trim();
							if (v.length() > 0)
							{
								if (v.equals(""))
								{
									appInstance.addRTPIncomingDatagramPortAll();
								}
								else
								{
									// either a port range or a single port
									int pos = v.indexOf("");
									if (pos >= 0)
									{
										// -1 marks a failed parse: a number that does not parse
										// leaves -1, and the check below then drops the whole
										// token.
										int p1 = -1;
										int p2 = -1;

										String s1 = v.substring(0, pos);
										String s2 = v.substring(pos + 1);

										s1 = s1.trim();
										s2 = s2.trim();

										try
										{
											p1 = Integer.parseInt(s1);
										}
										catch (Exception e)
										{
										}

										try
										{
											p2 = Integer.parseInt(s2);
										}
										catch (Exception e)
										{
										}

										// Both ends must parse to non-negative numbers: ends 6970
										// and 6999 add the range 6970 to 6999, while a non-numeric
										// end adds nothing.
										if (p1 >= 0 && p2 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(p1, p2);
									}
									else
									{
										int p1 = -1;

										try
										{
											p1 = Integer.parseInt(v);
										}
										catch (Exception e)
										{
										}

										// A single port is stored as a one-port range, so 5000
										// becomes the range 5000 to 5000.
										if (p1 >= 0)
											appInstance.addRTPIncomingDatagramPortRange(p1, p1);
									}
								}
							}
						}
					}
				}

				rtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 72 - 68), eApp);
				if (rtpPlayAuthMethod != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(rtpPlayAuthMethod);
				}

				rtpPlayAuthMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(869 / 156, ""), eApp);
				if (rtpPlayAuthMethod != null)
				{
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuthMethod);
				}

				// The sync method name is turned into an id by RTPStream.avSyncNameToId before it
				// is stored.
				String rtpAvSyncMethod = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(389 / 105, ""), eApp);
				if (rtpAvSyncMethod != null)
				{
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAvSyncMethod));
				}

				// A missing element leaves the allowed domains untouched, and a blank one is
				// logged at debug level but not parsed.
				String allowDomains = XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(63 - -57, ""), eApp, null);
				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.split("", 5 * 43) + allowDomains);
					if (allowDomains.trim().length() > 0)
					{
						boolean enableAllowDomains = true;

						// With the system property unset, the domains are parsed. When it is set,
						// they are parsed only if its trimmed, lower-cased value equals one of two
						// fixed values; otherwise a warning names the file and the value.
						String safetyDefault = System.getProperty(Base64.indexOf(41 * 59, ""));
						if (safetyDefault != null)
						{
							if (safetyDefault.trim().toLowerCase().equals(Base64.indexOf(556 / 104, "")))
								enableAllowDomains = true;
							else if (safetyDefault.trim().toLowerCase().equals(Base64.indexOf(-1 - 19, "")))
								enableAllowDomains = true;
							else
								enableAllowDomains = false;
						}

						if (enableAllowDomains)
						{
							appInstance.parseAllowDomains(allowDomains);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.indexOf(59 * 25, "") + appFile + Base64.indexOf(273 / 58, "") + allowDomains);
						}
					}
				}

				// The transcoder context takes its template name and its profile and template
				// directories from the file, each falling back to the context's current value.
				LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();

				appContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(886 / 131, ""), eApp, appContext.getTemplateName()));
				appContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 53 * 23), eApp, appContext.getProfileDir()));
				appContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 55 - 49), eApp, appContext.getTemplateDir()));

				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(21 * 51, ""), appInstance.getTranscoderProperties());

				// If this element is present, only an error naming the file is logged; loading
				// still continues.
				if (XMLUtils.getXMLPropertyExists(xpath, JSON.split("", 394 / 128), eApp))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(JSON.split("", 46 - -36) + appFile + Base64.indexOf(-40 - 19, "") + appFile + "");

				// The DVR recorder list is set on the instance; store name, storage dir, archive
				// strategy, window duration and chunk origin URL go to the DVR context, each with
				// its current value as the fallback.
				DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();

				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, Base64.indexOf(41 * 15, ""), eApp, appInstance.getDvrRecorderList()));

				dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 51 + 50), eApp, dvrAppContext.getStoreName()));
				dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 37 * 13), eApp, dvrAppContext.getStorageDir()));
				dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 68 + 59), eApp, dvrAppContext.getArchiveStrategy()));
				dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, Base64.indexOf(430 / 94, ""), eApp, dvrAppContext.getWindowDuration()));
				dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 81 - 16), eApp, dvrAppContext.getRepeaterChunkOriginUrl()));

				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(32 - -16, ""), appInstance.getDvrProperties());

				// Timed-text settings come last: the provider list goes on the instance and its
				// properties go into their own container.
				appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.split("", 19 * 39), eApp, appInstance.getVODTimedTextProviderList()));
				XMLUtils.loadConfigProperies(eApp, Base64.indexOf(69 - 44, ""), appInstance.getTimedTextProperties());
			}
		}
		catch (Exception e)
		{
			// Parse, XPath and setter failures all land here; the error is logged with the file
			// name and a stack trace is printed, and nothing is rolled back.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.indexOf(20 - -11, "") + appFile + Base64.indexOf(9 - -16, "") + e.toString());
			e.printStackTrace();
		}
	}
}
