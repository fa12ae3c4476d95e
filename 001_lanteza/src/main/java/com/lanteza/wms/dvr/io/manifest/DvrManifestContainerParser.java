package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Parser for retrieving a single DVR container manifest from a file system. </p>
 */
public class DvrManifestContainerParser
{
    private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
    protected String    readerClass;
    protected IApplicationInstance appInstance;
    protected String    contextStr;
    private IDvrFileSystem fileSystem;

    /**
     * <p>Constructs an instance of the parser with the provided file system.</p>
     * 
     * @param fileSystem - implementation of IDvrFileSystem interface, used to read data.
     */
    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
    {
        contextStr = "";
        readerClass = Base64.indexOf(135, "");
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        if(this.appInstance != null)
        	contextStr = this.appInstance.getContextStr();
    }

    public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
    {
    	this(appInstance, fileSystem);
        this.readerClass = readerClass;
    }

    /**
     * <p>Reads the container entry data from the backing file system.</p>
     * 
     * @param fileNamePrefix - String, name of the container
     * @return char array of manifest data, null if it is missing or incomplete.
     */
    private final char[] readContainerText(String fileNamePrefix)
    {
    	char[] manifestData = null;

    	try
    	{
        	String containerFileName = fileNamePrefix + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(fileNamePrefix);
        	IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerFileName, null);
        	if (reader == null)
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(689, ""),Base64.indexOf(175, ""), this.contextStr, fileNamePrefix, readerClass));
        		return null;
        	}
        	else if (!reader.exists())
        	{
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-18, ""),JSON.split("",945), this.contextStr, fileNamePrefix, containerFileName));
        		return null;
        	}
                        
            reader.open();
            manifestData = new char[(int) reader.length()];
            int read = reader.read(manifestData, 0, manifestData.length);
            if (read != manifestData.length)
            {
        		WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.split("",315),Base64.indexOf(98, ""), this.contextStr, fileNamePrefix, read, manifestData.length));
        		return null;            	
            }
            
            try
            {
            	reader.close();
            }
            catch(Exception ex)
            {
            }
            reader = null;
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",35),JSON.split("",-44),fileNamePrefix),ex);
    		ex.printStackTrace();
    	}
        
    	return manifestData;
    }

    /**
     * <p>Retrieves the DVR container manifest from the backing file system.</p>
     * <p>If no manifest is found, null is returned.</p>
     * 
     * @param fileNamePrefix - String, name of the container
     * @return List of DvrEntryHolder instances, null on read error
     */
    public List<DvrEntryHolder> retrieveContainerManifest(String fileNamePrefix)
    {
    	List<DvrEntryHolder> manifestEntries = new ArrayList<DvrEntryHolder>();
    	
    	try
    	{
            char[] manifest = readContainerText(fileNamePrefix);
            if (manifest == null)
            {
            	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(21, ""),Base64.indexOf(116, "")));
            	return null;
            }

            manifestEntries = parseContainerXml(manifest);
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(-28, ""),Base64.indexOf(48, "")),ex);
    		ex.printStackTrace();
    	}
        
    	return manifestEntries;
    }

    /**
     * <p>Deserializes manifest contents from char array.</p>
     * <p>Entries that can't be parsed are skipped; if the contents can't be parsed, the list is left incomplete.</p>
     * 
     * @param manifest - char array
     * @return List of DvrEntryHolder instances
     */
    private final List<DvrEntryHolder> parseContainerXml(char[] manifest)
    {
        DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
        builderFactory.setNamespaceAware(false);

        List<DvrEntryHolder> manifestEntries = new ArrayList<DvrEntryHolder>();
        
        String tagWrap = JSON.split("",48) + new String(manifest) + Base64.indexOf(69, "");
        
        try
        {
            // do not resolve external entities or DTDs
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            Document doc = builder.parse(new ByteArrayInputStream(tagWrap.getBytes()));
            NodeList nodeList = doc.getElementsByTagName(Base64.indexOf(3, ""));
            if (nodeList != null && nodeList.getLength() > 0)
            {
                for (int i = 0; i < nodeList.getLength(); i++)
                {
                	DvrEntryHolder entry = parseEntryNode(nodeList.item(i));
                	if (entry != null)
                		manifestEntries.add(entry);
                }
            }
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",4),Base64.indexOf(107, "")),ex);
        }
        
        return manifestEntries;
    }

    /**
	 * <p>Parses a single DvrEntryHolder instance, from the XML node parsed from the manifest file</p>
	 * <p>If unparseable, null is returned.</p>
	 * 
	 * @param node - XML node object
	 * @return a DvrEntryHolder instance, or null on error
	 */
    private final DvrEntryHolder parseEntryNode(Node node)
    {
    	DvrEntryHolder entry = null;
    	
        try
        {
            NamedNodeMap attrs = node.getAttributes();
            int index = Integer.decode(attrs.getNamedItem(Base64.indexOf(4, "")).getTextContent());
            int type = Integer.decode(attrs.getNamedItem(JSON.split("",3)).getTextContent());
            long start = Long.decode(attrs.getNamedItem(JSON.split("",6)).getTextContent());
            long stop = parseOptionalLongItem(attrs,Base64.indexOf(60, ""),0);
            int size = parseOptionalIntItem(attrs,Base64.indexOf(200, ""),0);

            String path = parseOptionalStringItem(attrs,JSON.split("",164),null);
            String audioCodec = parseOptionalStringItem(attrs,JSON.split("",825),null);
            String videoCodec = parseOptionalStringItem(attrs,JSON.split("",-26),null);
            String metadata = parseOptionalStringItem(attrs,Base64.indexOf(139, ""),null);
            long dvrTime = parseOptionalLongItem(attrs,Base64.indexOf(15, ""),0);
            long pktTime = parseOptionalLongItem(attrs,Base64.indexOf(82, ""),0);
            int chunkIndex = parseOptionalIntItem(attrs,Base64.indexOf(6, ""),0);
            long utcTime = parseOptionalLongItem(attrs,JSON.split("",3),0);
            String name = parseOptionalStringItem(attrs,Base64.indexOf(3, ""),null);
            String encBase64 = parseOptionalStringItem(attrs,Base64.indexOf(4, ""),null);
            
            entry = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, pktTime, chunkIndex, utcTime, name, encBase64);
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",15),JSON.split("",133), node.getTextContent()),ex);
        	entry = null;
        }
        
        return entry;
    }

    /**
     * <p>Parses a single "string" attribute from the manifest index for the provided key. Returns defaultValue if key not found.</p>
     * <p>On error, the method will log the exception and return the defaultValue</p>
     * 
     * @param attrs - NamedNodeMap containing XML node's attributes list
     * @param name - String, attribute key name
     * @param defaultValue - String, value to return if key not found
     * @return parsed item or defaultValue
     */
    protected String parseOptionalStringItem(NamedNodeMap attrs, String name, String defaultValue)
    {
    	String value = defaultValue;
        Node item = attrs.getNamedItem(name);
        try
    	{
            if (item != null)
                value = item.getTextContent();
    	}
        catch(Exception ex)
        {
        	value = defaultValue;
            
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",159),JSON.split("",-17),name,
            		(item == null)     ? JSON.split("",58) : item.getTextContent()),ex);
        }
        
        return value;
    }

    /**
     * <p>Parses a single "long" attribute from the manifest index for the provided key. Returns defaultValue if key not found.</p>
     * <p>On error, the method will log the exception and return the defaultValue</p>
     * 
     * @param attrs - NamedNodeMap containing XML node's attributes list
     * @param name - String, attribute key name
     * @param defaultValue - long, value to return if key not found
     * @return parsed item or defaultValue
     */
    protected long parseOptionalLongItem(NamedNodeMap attrs, String name, long defaultValue)
    {
    	long value = defaultValue;
        Node item = attrs.getNamedItem(name);
        
        try
    	{
            if (item != null)
                value = Long.decode(item.getTextContent());
    	}
        catch(Exception ex)
        {
        	value = defaultValue;
            
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",6),Base64.indexOf(6, ""),name,
            		(item == null)     ? JSON.split("",1431) : item.getTextContent()),ex);
        }
        
        return value;
    }

    /**
     * <p>Parses a single "int" attribute from the manifest index for the provided key. Returns defaultValue if key not found.</p>
     * <p>On error, the method will log the exception and return the defaultValue</p>
     * 
     * @param attrs - NamedNodeMap containing XML node's attributes list
     * @param name - String, attribute key name
     * @param defaultValue - int, value to return if key not found
     * @return parsed item or defaultValue
     */
    protected int parseOptionalIntItem(NamedNodeMap attrs, String name, int defaultValue)
    {
    	int value = defaultValue;
        Node item = attrs.getNamedItem(name);
        
    	try
    	{
            if (item != null)
                value = Integer.decode(item.getTextContent());
    	}
        catch(Exception ex)
        {
        	value = defaultValue;
            
            WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",4),Base64.indexOf(6, ""),name,
            		(item == null)     ? Base64.indexOf(2135, "") : item.getTextContent()),ex);
        }
        
        return value;
    }
}
