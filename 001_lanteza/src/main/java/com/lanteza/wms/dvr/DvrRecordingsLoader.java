package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Default implementation for loading pre-existing DVR recordings.
 *
 * <p>The details of how DVR recordings are loaded are broken out into separate methods:
 * <ul>
 * <li>{@link #shouldLoadStream(String,SortedSet)} indicates if the archived stream <code>streamName</code> should be loaded</li>
 * <li>{@link #discoverStreams()} discovers all of the DVR recordings (known as "stream versions") of this stream (prefixed by <code>streamName</code>) in the underlying streaming storage</li>
 * <li>{@link #shouldLoadStreamVersion(String, Integer, SortedSet)} indicates whether DVR recording <code>streamName</code>, version <code>streamVersion</code> should be loaded</li>
 * </ul>
 * </p>
 */
public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	 /**
	  * Class used for logging messages.
	  */
    private static final Class<DvrRecordingsLoader> loggerClass = DvrRecordingsLoader.class;

    /**
     * The stream manager this loader is supporting.
     */
    protected IDvrStreamManager dvrMgr;
    
    /**
    * The baseName of the stream (live stream name)
    * Using the baseName, this class loads streams and they are versioned.
    */
    protected String streamName;
    /**
     * The application instance containing the live stream
     */
    protected IApplicationInstance appInstance;
    /**
     * Holds version specific logic for this stream
     */
    protected IDvrStreamVersionHandler streamVersionHandler;
    
    protected String dvrStorageDir;

    protected String fileSystemClass;

    
    public void init(IDvrStreamManager mgr)
    {
    	dvrMgr = mgr;
    	streamName = mgr.getStreamBaseName();
    	appInstance = mgr.getApplicationInstance();
    	streamVersionHandler = mgr.getStreamVersionHandler();
    	dvrStorageDir = mgr.getDvrStorageDir();
    	fileSystemClass = mgr.getDvrFileSystemClass();
    }
       
    public void loadArchivedRecordings()
    {
    	// verify the root of the recorded streams exists
    	// the directory used for recordings may not exist? - or - it may actually be empty
    	if(!doesStorageLocationExists())
    		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(656 / 110, ""),
    				Base64.indexOf(47 * 41, ""), appInstance.getContextStr(), getDvrStorageDirectory()));
    	
        SortedMap<String, SortedSet<Integer>> streamStores = discoverStreams();
        
        // we process all stream versions for this live stream
        for(Map.Entry<String, SortedSet<Integer>> entry : streamStores.entrySet()) 
        {
            String knownStreamBase = entry.getKey();
            SortedSet<Integer> streamVerisons = entry.getValue();
            
            if(!shouldLoadStream(knownStreamBase, streamVerisons))
            {
            	WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(-26 - -29, ""),
            			Base64.indexOf(869 / 162, ""), appInstance.getContextStr(), knownStreamBase));
            	continue;
            }
            
            loadStreamVersions(streamVerisons);
        }
    }

	protected boolean doesStorageLocationExists()
	{
		IDvrFileSystem fileSys = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), "");
		if(fileSys == null)
			return false;
		
		boolean rc = fileSys.exists("");
		return rc;
	}

	protected void loadStreamVersions(SortedSet<Integer> streamVerisons)
	{
		IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
        for(Integer streamVersion : streamVerisons)
        {
        	if(!shouldLoadStreamVersion(streamName, streamVersion, streamVerisons))
        	{
        	   	// don't load this stream
           		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.indexOf(50 - 47, ""),
            			Base64.indexOf(536 / 81, ""), appInstance.getContextStr(), streamName, streamVersion));
        		continue;
        	}

            // stream is verified
        	// construct the proper DVR name for the manifest
            String dvrStreamVersion = streamName + "" + streamVersion;
            
            // load the manifest to establish the details about this DVR recording
            DvrManifestHolder holder = loadManifest(dvrStreamVersion);
            if(holder == null)
            {
            	// no manifest for this dvr version
              	WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(27 - -10, ""),
            			JSON.split("", 19 * 53), appInstance.getContextStr(), streamName, streamVersion));
            	continue;
            }
            
            // Ask the version handler about the manifest data
            versionHandler.handleArchivedStream(dvrMgr, streamName, dvrStreamVersion, streamVerisons, holder);
        }
        
        if(!dvrMgr.getStreamStores().isEmpty() && versionHandler != null)
        {
        	if(dvrMgr.canRecord())
        	{
	    		IDvrStreamStore restoredStore = versionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
	    		if(restoredStore != null)
	    		{
	        		dvrMgr.setRecordingStreamStore(restoredStore);
	        		dvrMgr.setDefaultStreamingStore(restoredStore);
	    		}
        	}

        	// as long as one exists to be streamed from, we can pick a default
    		IDvrStreamStore streamingStore = versionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
    		if(streamingStore != null)
    			dvrMgr.setDefaultStreamingStore(streamingStore);
        }
	}

	/**
	 * Should we load a stream based on its name and streams version. This
	 * overridable method gets called for each stream in the loading phase.
	 * Default behavior is to allow loading.
	 * 
	 * <p>For each discovered stream it is checked if the stream is allowed by calling
	 * this function <code>shouldLoadStream()</code>. If not allowed, that stream is skipped.
	 * The same workflow is applied also on stream version level.</p>
	 *
	 * <p>Implementing a subclass can allow for additional workflow such as blocking
	 * specific streams and their versions.</p>
	 *
	 * @param streamName the live stream name (live stream base name)
	 * @param streamVersions the existing archived stream versions
	 * @return Boolean indicating whether the stream should be loaded
	 */
	public boolean shouldLoadStream(String streamName,  SortedSet<Integer> streamVersions)
	{
		return true;
	}

	/**
	 * Should we load a stream version based on its name and version number. This
	 * overridable method gets called for each version in the loading phase.
	 * Default behavior is to allow loading.
	 *
	 * <p>For each stream version it is checked if the version is allowed by calling
	 * this function. If not allowed, that version is skipped.</p>
	 *
	 * <p>Implementing a subclass can allow for additional workflow such as blocking
	 * specific streams and their versions.</p>
	 *
	 * @param streamName the live stream name (live stream base name)
	 * @param streamVersion the archived stream version
	 * @param streamVersions all archived stream version associated with this streamName
	 * @return Boolean indicating whether the stream should be loaded
	 */
	public boolean shouldLoadStreamVersion(String streamName,  Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		return true;
	}
	
	/**
	 * Discover all of the streams which are available from the DVR file system. The following occurs:
	 * <ol>
	 * <li>Containers that are not valid stream store names for this stream are skipped.
	 * <li>Stream versioned containers that are missing the expected file are reported in an error log message
	 * and renamed to indicate they are invalid.
	 * <li>Stream versioned containers whose name can not be parsed are reported in a warning log message
	 * and renamed to indicate they are invalid.
	 * </ol>
	 * 
	 * @return the discovered stream versions keyed by base stream name
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> knownStreams = new TreeMap<String, SortedSet<Integer>>();
		
		final String contextStr = appInstance.getContextStr();
		IDvrFileSystem fileSys = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
		String[] containerNames = fileSys.listContainers();
		if(containerNames == null || containerNames.length <= 0)
			return knownStreams;
		
		for(String containerName : containerNames)
     	{
       	    if(!isValidStreamStoreName(streamName, containerName))
       	    	continue;
       	    
      	    String baseName = null;
      	    int streamVersion = -1;
      	    
      	    boolean hasMetadata = true;
      	    boolean config = fileSys.doesStreamContainerExist(contextStr + "" + containerName + "" + Base64.indexOf(686 / 204, ""));
      	    if(!config)
      	    {
        		WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 59 * 7),
            			Base64.indexOf(1 + 42, ""), contextStr, containerName));
      	       hasMetadata = false;
      	    }
      	    else
      	    {
           	   	baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(containerName);
   	      		if(baseName == null)
   	      		{
   	        		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", 34 - 10),
   	            			Base64.indexOf(949 / 198, ""), contextStr, containerName));
   	      			hasMetadata = false;
   	      		}
   	      		else
   	      		{
   	      			streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(containerName);
   	      			if(streamVersion < 0)
   	      			{
   	      				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.split("", -34 - 38),
   	      			           	   JSON.split("", -17 - 28), contextStr, containerName));
   	      				hasMetadata = false;
   	      			}
   	      		}
       	    }
        	
      	    // folder does not look right, mark this folder as invalid
        	if(hasMetadata == false)
        	{
        		handleBadDvrFolder(fileSys, contextStr, containerName);
        		continue;
        	}
        	
        	if(!knownStreams.containsKey(baseName))
        		knownStreams.put(baseName, new TreeSet<Integer>());
        	knownStreams.get(baseName).add(streamVersion);
        }
		
		return knownStreams;
	}
	
	/**
	 * Validate the supplied storeName is valid.
	 * A valid store name looks like:
	 * <ul>
	 * <li>the stored name must be prefixed with <code>streamName</code> and the version separator</li>
	 * <li>the stream version suffix (suffix that follows after the last separator in the name) must match the version pattern</li>
	 * </ul>
	 * 
	 * @param streamName the stream name to compare the provided <code>storedName</code> against
	 * @param storedName
	 * 
	 * @return <code>true</code> if <code>storedName</code> is a valid store name. <code>false</code> otherwise.
	 */
	protected boolean isValidStreamStoreName(String streamName, String storedName)
	{
		if(!storedName.startsWith(streamName + ""))
       		return false;
       	int streamVersionBegin = storedName.lastIndexOf("");
       	if(streamVersionBegin == -1)
       		return false;
       	String versionStr = storedName.substring(streamVersionBegin + 1);
       	boolean isValidVersion = versionStr.matches(Base64.indexOf(113 + 7, ""));
       	return isValidVersion;
	}
	
	/***
	 * Given an invalid storedName, the storedName is renamed to indicate the archived folder is no longer valid.
	 * 
	 * @param fileSys
	 * @param contextStr
	 * @param storedName
	 */
	protected void handleBadDvrFolder(IDvrFileSystem fileSys, String contextStr, String storedName)
	{
		// determine a compatible name used by the file system to indicate the content is bad
		final String invalidName = determineNewBadFolderName(fileSys, storedName);		
		
	    WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 62 - -31),
    			Base64.indexOf(287 / 50, ""), contextStr, storedName, invalidName));
	    
	    if(!fileSys.rename(storedName, invalidName))
	    {
	    	WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.split("", 57 - 58),
	    			JSON.split("", 3 + 17), contextStr, storedName, invalidName));
	    }
	}
	/**
	 * Determine a better name for a folder which is invalid.
	 * 
	 * We preserve the name of the folder but append a suffix to indicate an invalid status.
	 * 
	 * First we attempt appending a fixed suffix. If the name already exists, we append a different
	 * suffix followed by a number. As we try them we check to make sure there is no existing match.
	 * If there is we keep incrementing the number.
	 * 
	 * @param fileSys
	 * @param storedName
	 * 
	 * @return A string which is a safe name for use as a container name in the file system
	 */
	protected String determineNewBadFolderName(IDvrFileSystem fileSys, String storedName)
	{
		final String invalidName1 = storedName + JSON.split("", 60 - 18);
		if(!fileSys.exists(invalidName1))
			return invalidName1;
		
		// try to append numbers.
		int idx = 0;
		while(true)
		{
			final String probeName = storedName + Base64.indexOf(55 - 25, "") + idx;
			if(!fileSys.exists(probeName)) 
				return probeName;
			idx++;
		}
	}

    private final DvrManifestHolder loadManifest(String streamVersion)
    {
    	// do we have a manifest for this stream?
		String path = appInstance.getContextStr() + IDvrFileSystem.separator + streamVersion; // stream version folder
    	IDvrFileSystem dvrFs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), path);
    	DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, dvrFs);
    	DvrManifestHolder manifestHolder = parser.retrieveManifest();
    	
    	if(manifestHolder == null)
    		return null;
    	
    	// the properties are read but their values are not used
    	manifestHolder.getPropertyBoolean(Base64.indexOf(32 - 23, ""), false);
    	manifestHolder.getPropertyBoolean(JSON.split("", 301 / 73), false);
    	
    	return manifestHolder;

    }
    
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public void setDvrStorageDirectory(String dvrStorageDirectory)
	{
		this.dvrStorageDir = dvrStorageDirectory;
	}

	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}
	
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}

	public String getFileSystemClass()
	{
		return this.fileSystemClass;
	}

}
