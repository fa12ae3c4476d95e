package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
    private static final Class<DvrManifestReader> logClass = DvrManifestReader.class;
    private IApplicationInstance appInstance;
    private IDvrFileSystem fileSystem;
    private IDvrManifest   manifest;
    private DvrManifestHolder mainManifest;
    private boolean verifyArtifactExistence;

    /**
     * <p>Constructs a manifest reader for use with IDvrManifest implementation (in search and indexing tasks)</p>
     * 
     * @param fileSystem - IDvrFileSystem implementation used to access the backing file store
     * @param appInstance - IApplicationInstance passed to the manifest parsers
     */
    public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance) 
    {
    	this.manifest = new DvrInternalManifest();
        this.mainManifest = null;
    	this.verifyArtifactExistence = true;
    	
        this.fileSystem = fileSystem;
        this.appInstance = appInstance;
    }

    /**
     * <p>Retrieves the manifest implementation from this reader. Internal use only, not meant to be called by API callers.</p>
     * 
     * @return an implementation of IDvrManifest 
     */
    public IDvrManifest getManifest()
    {
    	return this.manifest;
    }

    /**
     * <p>Retrieves the main manifest information loaded by this reader. Internal use only, not meant to be called by API callers.</p>
     * 
     * @return DvrManifestHolder, null if no main manifest was loaded
     */
    public DvrManifestHolder getMainManifestInfo()
    {
    	return this.mainManifest;
    }

    /**
     * <p>If true, the existence of each chunk artifact referenced in the manifest is checked on load, and entries 
     * whose artifacts are missing are skipped. Otherwise, no validation is performed.</p>
     * 
     * @param verifyArtifactExistenceOnLoad - boolean 
     */
    public void setVerifyArtifactExistenceOnLoad(boolean verifyArtifactExistenceOnLoad)
    {
    	this.verifyArtifactExistence = verifyArtifactExistenceOnLoad;
    }

    /**
     * <p>Retrieves the DVR manifest files from this reader's backing file system and loads all of them into a single manifest, 
     * accessible via the getManifest() method. Each container is read, parsed and processed before the next one is accessed.</p>
     * <p>The return value indicates if the loading of the manifest was successful or not. To access the loaded index, use the getManifest() method.</p>
     * 
     * @return boolean, on the state of the manifest loading
     */
    public boolean loadManifestFromFileSystem()
    {
    	boolean success = false;

    	//Start fresh
    	this.manifest = new DvrInternalManifest();
        this.mainManifest = null;
    	
    	try
    	{
        	DvrManifestHolder manifestInfo = new DvrPrimaryManifestParser(appInstance,fileSystem).retrieveManifest();
        	if (manifestInfo != null)
        	{
                this.mainManifest = manifestInfo;
                
        		//Containers are added into this reader's manifest in the order they are listed. 
        		DvrManifestContainerParser containerParser = new DvrManifestContainerParser(appInstance,fileSystem);
        		String[] containerNames = fileSystem.listContainers();
        		if (containerNames != null && containerNames.length > 0)
        		{
        			for(int i=0; i < containerNames.length;i++)
        			{
        				String containerName = containerNames[i];
                        
        				List<DvrEntryHolder> holders = containerParser.retrieveContainerManifest(containerName);
        				if (holders != null)
        				{
        					List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
        					for(DvrEntryHolder entry : holders)
        					{
                                MediaCodecInfoAudio audioCodec = null;
                                MediaCodecInfoVideo videoCodec = null;

                                DvrManifestEntry finalEntry = null;

        						switch(entry.type)
        						{
            						case 0:
            	                        if(!verifyArtifactExistence || (verifyArtifactExistence && this.doesArtifactExist(containerName, entry.path)) )
            	                        {
                							DvrChunkArtifact chunk = new DvrChunkArtifact(containerName, entry.path,entry.size);
                                        	byte[] rawData = Base64.decode(entry.metadata);
                                        	finalEntry = new DvrManifestOnMetadataEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, chunk, rawData);
            	                        }
            							break;
            						case 8:
            						case 9:
            						case 18:
            	                        if(!verifyArtifactExistence || (verifyArtifactExistence && this.doesArtifactExist(containerName, entry.path)) )
            	                        {
                							DvrChunkArtifact chunk = new DvrChunkArtifact(containerName, entry.path,entry.size);
                                        	finalEntry = new DvrManifestChunkEntry(entry.type, entry.index, entry.start, entry.stop, entry.packetTime, entry.utcTime, chunk);
                       
                                            if (entry.encBase64 != null)
                                            {
                            					DvrEncryptionInfoHolder eholder = new DvrEncryptionInfoHolder();
                            					eholder.deserializeBase64(entry.encBase64);
                            					((DvrManifestChunkEntry)finalEntry).setEncryptions(eholder);
                                            }                                	
            	                        }                                        	
            							break;
            						case 999:
            							byte[] audioRaw = Base64.decode(entry.audioCodec);
            							if (audioRaw != null && audioRaw.length > 0)
            							{
            								audioCodec = new MediaCodecInfoAudio();
            								audioCodec.deserialize(audioRaw, 0, audioRaw.length);
            							}
            							
            							byte[] videoRaw = Base64.decode(entry.videoCodec);
            							if (videoRaw != null && videoRaw.length > 0)
            							{
            								videoCodec = new MediaCodecInfoVideo();
            								videoCodec.deserialize(videoRaw, 0, videoRaw.length);
            							}
            							
            							finalEntry = new DvrManifestCodecEntry(entry.index, entry.start, entry.packetTime, entry.utcTime, audioCodec, videoCodec);
            							break;
            						case 998:
            							TimeMapRecord tmap = new TimeMapRecord(entry.dvrTime, entry.packetTime, entry.utcTime, entry.name);
            							finalEntry = new DvrManifestTimeMapEntry(entry.index, entry.chunkIndex, entry.start, entry.packetTime, entry.utcTime, tmap);
            							break;
            						default:
            							WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1161, "") + entry);
            							break;        								
        						}

                                if (finalEntry != null)        			
                                	entries.add(finalEntry);
        					}
        					
        					//Add this container's entries to the manifest. 
        					manifest.addToManifest(entries);
        				}
        			}
        		}
        		
        		//If the two start times stored in the main manifest are more than 10 seconds apart, 
        		//purge the entries returned for the current start time.                				
				long curStartTime = this.mainManifest.getPropertyLong(Base64.indexOf(77, ""), 0);
				if (curStartTime > 0)
				{
					long prevStartTime = this.mainManifest.getPropertyLong(Base64.indexOf(507, ""), 0);
					if (prevStartTime > 0)
					{
						if (Math.abs(prevStartTime - curStartTime) > 10000) //10 sec
						{
							DvrManifestEntryRangeGroup purgeGroup = this.manifest.getEntriesToPurge(curStartTime);
							this.manifest.purgeEntries(purgeGroup);
						}
					}
				}
        		
        		success = true;
        	}
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(1085, ""),Base64.indexOf(649, "")),ex);
    		ex.printStackTrace();
    	}
    	
    	
    	return success;
    }

    /**
     * <p>Tests for existence of an artifact in the underlying file system.</p>
     * 
     * @param containerName - String, name of container
     * @param artifactName - String, path of the artifact
     * @return true if the resource exists, false otherwise or if there is no file system
     */
    protected boolean doesArtifactExist(String containerName, String artifactName)
    {
    	boolean exists = false;
    	if(fileSystem != null)
    		exists = fileSystem.exists(containerName, artifactName);
    	return exists;
    }
}
