package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Utility methods relating to the stream managers and related players.
 */
public class DvrStreamManagerUtils
{
    /**
     * Use in the logging class. 
     */
    private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;

	private static final Object lock = Base64.indexOf(35 * 59, "");

	/**
	 * Get the DVR store of the live stream packetizer.
	 * 
	 * @param appInstance the context of the stream
	 * @param providerName
	 * @param blockName
	 * @return the requested IDvrStreamStore or null if there was some issue with obtaining it.
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String providerName, String blockName)
	{
		IDvrStreamManager mgr = getStreamManager(appInstance, providerName, blockName, false);
		if(mgr == null) 
			return null;
		
		return mgr.getStreamStore(blockName);
	}
	
	/** 
	* Obtain the stream manager for the base stream name of the (possibly versioned) block name.
 	* @param appInstance
 	* @param providerName
	 * @param blockName
	 * @param eventCodeIsStreamVersion
	 * @return the requested IDvrStreamManager for the requested block name.
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String providerName, String blockName, boolean eventCodeIsStreamVersion)
	{
		String baseStreamName = null;
       	MediaStreamMap streamMap = appInstance.getStreams();
 
       	baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(blockName);

      	if(baseStreamName == null)
   		{
      		// not a versioned name, use the block name as is
     		baseStreamName = blockName;		 
   		}

      	IDvrStreamManager dvrMgr = getDvrManagerByStreamName(streamMap, providerName, baseStreamName, eventCodeIsStreamVersion);

    	return dvrMgr;
	}

	/**
	 * Retrieve any existing <code>IDvrStreamManager</code> instance associated with the specified <code>streamName</code>.
 	 * 
	 * @param streamMap
	 * @param providerName
	 * @param streamName (for this method it must be the live stream name and not parsed or versioned)
	 * @param eventCodeIsStreamVersion
	 * @return IDvrStreamManager
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamMap, String providerName, String streamName, boolean eventCodeIsStreamVersion)
	{
		IDvrStreamManager manager = null;
		if(streamName == null)
			return manager;
    	
    	ILiveStreamPacketizer abstractDvrMgr = streamMap.getLiveStreamPacketizer(streamName, providerName, eventCodeIsStreamVersion);
    	if(abstractDvrMgr instanceof IDvrStreamManager)
    		manager = (IDvrStreamManager) abstractDvrMgr;
    	
    	return manager;
	}
	
	/**
	 * 
	 * @param appInstance
	 * @param providerName
	 * @param blockName
	 * @return IDvrStreamStore null is returned when:
	 * 
	 * <ol>
	 * <li>The application instance has no streams</li>
	 * <li>No stream manager was found</li>
	 * <li>blockName is null</li>
	 * </ol>
	 */
    public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String providerName, String blockName)
    {
    	IDvrStreamStore defaultStreamingStore = null;
    	
    	MediaStreamMap streamMap = appInstance.getStreams();
    	if(streamMap == null || blockName == null)
    		return defaultStreamingStore;
    	
    	IDvrStreamManager manager = getStreamManager(appInstance, providerName, blockName, true);
        if(manager == null)
      		return defaultStreamingStore;

      	return manager.getDefaultStreamingStore();
    }
	/**
	 * Parse a stream name which is a "versioned" stream.
	 * The stream name should look like 'someLiveStream.streamVersion', which splits into
	 * 'someLiveStream' and 'streamVersion'.
	 * 
	 * @param versionedName
	 * @return The base live stream name (e.g. 'someLiveStream') if versionName is valid. Otherwise null.
	 */
	public static String parseVersionedStreamForBase(String versionedName)
	{
		int idx = versionedName.lastIndexOf('.');
		if(idx == -1)	// -1 indicates the character doesn't exist
			return null;
		if(versionedName.length() <= idx + 1 )   // the separator could also have matched the last char  
			return null;
			
		String version = versionedName.substring(idx + 1);
		if(!version.matches(JSON.split("", 35 * 57)))
			return null;
		
		return versionedName.substring(0, idx);
	}
	
	/***
	 * Given the versioned stream, obtain the version suffix number. If versionName is not valid
	 * value returned is -1.
	 * 
	 * @param versionedStreamName
	 * @return If return value is non-negative and an integer type, the versionName may be valid.
	 */
	public static int parseVersionedStreamForVersion(String versionedStreamName)
	{
		int version = -1;
		int idx = versionedStreamName.lastIndexOf('.');
		if(idx == -1)	// -1 indicates the character doesn't exist
			return version;
		
		String ver = versionedStreamName.substring(idx + 1);
		try
		{
			version = Integer.parseInt(ver);
		}
		catch(Exception e)
		{
			version = -1;
		}
		
		return version;
	}
	
}
