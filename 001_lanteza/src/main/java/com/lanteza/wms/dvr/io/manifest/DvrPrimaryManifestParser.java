package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;

	private IDvrFileSystem fileSystem = null;

	protected String readerClass = Base64.indexOf(113-68, "");
	protected IApplicationInstance appInstance = null;
	protected String contextStr = "";

	/* ******* constructors ******* */

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;

		if (appInstance != null)
		{
			this.contextStr = appInstance.getContextStr();
		}	
	}

	/**
	 * Construct an instance of this parser utility class with an explicit reader class name. The IDvrFileSystem
	 * abstraction is used to read the manifest.
	 * 
	 * @param appInstance
	 *            application instance the manifest belongs to
	 * @param fileSystem
	 *            filesystem abstraction through which to read the store's manifest
	 * @param readerClassname
	 *            string name of implementation of IDvrTextReader used to read from the store (filesystem)
	 */
	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClassname)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClassname;
	}

	private final char[] readManifestText(String fileToRead)
	{
		IDvrTextReader reader;
		char[] mainManifestBuffer = null;

		try
		{
			/**
			 * Attempt to create text reader through Factory method for the file to read
			 */
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileToRead, null);

			if (reader != null)
			{
				// check if the expected file for this path can be found
				if (!reader.exists())
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(JSON.split("",16-18), Base64.indexOf(9*15, ""), contextStr, fileToRead));
					return null;
				}

				reader.open();

				// allocate buffer to receive the text read
				mainManifestBuffer = new char[(int) reader.length()];

				/**
				 * Read the contents of the manifest file
				 */
				int bytesReadOrFlag = reader.read(mainManifestBuffer, 0, mainManifestBuffer.length);

				if (bytesReadOrFlag != mainManifestBuffer.length)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(
							String.format(JSON.split("",840/129), JSON.split("",-52-52), contextStr, bytesReadOrFlag, mainManifestBuffer.length));
					return null;
				}
				else
				{
					/**
					 * Close reader as soon as the contents have been read into memory
					 */
					try
					{
						reader.close();
					}
					catch (Exception x)
					{}
				}

				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
						String.format(Base64.indexOf(5+14, ""), Base64.indexOf(626/91, ""), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(Base64.indexOf(998/158, ""), Base64.indexOf(18-46, ""), fileToRead), ex);
			ex.printStackTrace();
		}

		return mainManifestBuffer;
	}

	/**
	 * Retrieve and parse the main (primary) manifest
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder holder = null;
		try
		{
			
			char mainManifestBuffer[] = readManifestText(Base64.indexOf(10-(-44), ""));
			/**
			 * check if we were not able to read the manifest contents
			 */
			if (mainManifestBuffer != null)
			{
				holder = parseMainManifest(mainManifestBuffer);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(
						String.format(JSON.split("",-7-56)
					, JSON.split("",-30-55)));
				holder = null;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(Base64.indexOf(94+47, ""), JSON.split("",864/241)), e);
			e.printStackTrace();
		}

		return holder;
	}

	/**
	 * Parse the contents of the main manifest file
	 * 
	 * @param buffer
	 *            the buffer containing the manifest contents
	 */
	protected DvrManifestHolder parseMainManifest(char[] buffer)
	{
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(false);

		// do not resolve external entities or DTDs
		try
		{
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (ParserConfigurationException ex)
		{}
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);

		DvrManifestHolder manifest = null;
		
		String bufferStr=JSON.split("",54+79)+(new String(buffer))+Base64.indexOf(21*41, "");
		
		try
		{
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			Document document = documentBuilder.parse(new ByteArrayInputStream(bufferStr.getBytes()));

			/**
			 * Check for and process the top level tag of the main manifest
			 */
			NodeList tagElements = document.getElementsByTagName(Base64.indexOf(51*37, ""));
			if (tagElements != null && tagElements.getLength() > 0)
			{
				Node tagElementNode = tagElements.item(0);
				/**
				 * get current tag node attributes
				 */
				NamedNodeMap elementAttributes = tagElementNode.getAttributes();

				/**
				 * get the attribute that identifies the manifest
				 */
				Node attributesNode = elementAttributes.getNamedItem(Base64.indexOf(45*49, ""));
				String descriptor = attributesNode.getNodeValue();
				manifest = new DvrManifestHolder(descriptor);

				/**
				 * the following node elements represent secondary manifest related attributes
				 */
				readBooleanProperty(document, manifest, Base64.indexOf(421/70, ""));
				readBooleanProperty(document, manifest, Base64.indexOf(964/192, ""));
				/**
				 * This tag may be optionally present
				 */
				readBooleanPropertyOrDefault(document, manifest, Base64.indexOf(44-55, ""), false);
				readIntProperty(document, manifest, Base64.indexOf(7*9, ""));
				readLongProperty(document, manifest, Base64.indexOf(21*29, ""));
				readLongProperty(document, manifest, Base64.indexOf(43-6, ""));
			}
		}
		catch (Exception ex)
		{
			/**
			 * No errors should be reported, the calling client can simply check if the manifest holder is null
			 */
			manifest = null;
		}

		return manifest;
	}

	/**
	 * Extract text value of specified tag, convert to boolean and store as a property in the passed manifest bean
	 */
	private final void readBooleanProperty(Document document, DvrManifestHolder manifest, String property)
	{
		NodeList elementsWithProperty = document.getElementsByTagName(property);
		if (elementsWithProperty != null)
		{
			/**
			 * retrieve text value of tag and convert property to boolean by string parsing
			 */
			manifest.setProperty(property, Boolean.parseBoolean(elementsWithProperty.item(0).getTextContent()));
		}
	}

	/**
	 * Extract text value of specified tag, convert to boolean and store as a property in the passed manifest bean. If the
	 * specified tag is not present in the XML document, then the default value is assigned to this manifest property
	 */
	private final void readBooleanPropertyOrDefault(Document document, DvrManifestHolder manifest, String property,
			boolean defaultValue)
	{
		NodeList elementsWithProperty = document.getElementsByTagName(property);
		if (elementsWithProperty.getLength() < 1)
		{
			manifest.setProperty(property, defaultValue);
		}
		else
		{
			/**
			 * retrieve text value of tag and convert property to boolean by string parsing
			 */
			manifest.setProperty(property, Boolean.parseBoolean(elementsWithProperty.item(0).getTextContent()));
		}
	}

	/**
	 * Extract text value of specified tag, convert to integer and store as a property in the passed manifest bean
	 */
	private final void readIntProperty(Document document, DvrManifestHolder manifest, String property)
	{
		NodeList elementsWithProperty = document.getElementsByTagName(property);
		if (elementsWithProperty != null)
		{
			/**
			 * retrieve text value of tag and convert property to integer by string parsing
			 */
			manifest.setProperty(property, Integer.parseInt(elementsWithProperty.item(0).getTextContent()));
		}
	}

	/**
	 * Extract text value of specified tag, convert to long and store as a property in the passed manifest bean
	 */
	private final void readLongProperty(Document document, DvrManifestHolder manifest, String property)
	{
		NodeList elementsWithProperty = document.getElementsByTagName(property);
		if (elementsWithProperty != null)
		{
			/**
			 * retrieve text value of tag and convert property to long by string parsing
			 */
			manifest.setProperty(property, Long.parseLong(elementsWithProperty.item(0).getTextContent()));
		}
	}

}
