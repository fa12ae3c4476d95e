package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrRepeaterItemsHolder
{
	private static final Class<DvrRepeaterItemsHolder> loggerClass = DvrRepeaterItemsHolder.class;

	/**
	 * Whenever we create repeater items we use this sequence number. It provides a way to know which items we have already sent.
	 * It is accessed within a synchronized block.
	 */
	public long repeaterSeq = 0L;
	/**
	 * Repeater items keyed by their sequence number.
	 */
	public TreeMap<Long, DvrRepeaterHolder> repeaterItems = new TreeMap<Long, DvrRepeaterHolder>();
	/**
	 *  Maps DVR chunk indexes to repeater sequence numbers.
	 */
	public TreeMap<Long, Long> chunkToRepeaterMap = new TreeMap<Long, Long>();
	/**
	 * Lock object guarding the repeater items and sequence.
	 */
	private Object lock = new Object();
	
    private String loggingContext = "";
    private boolean debug = false;
    private boolean logToSysout = false;

	
	public DvrRepeaterItemsHolder()
	{
	}
	
	/**
	 * Retrieve the sequence index associated with the last repeater item.
	 * @return the last sequence, or -1 if there are no items
	 */
	public long getRepeaterLastSequence()
	{
		long lastSequence = -1;
		synchronized(lock)
 		{
  			 if(!repeaterItems.isEmpty())
  			 {
  				Long key = repeaterItems.lastKey();
  				if(key == null)
  					lastSequence = -1;
  				
  				lastSequence = key;
  			 }
 		}
		return lastSequence;
	}

	public void addItem(long chunkIndex, DvrRepeaterHolder holder)
	{
		synchronized(lock)
		{
			long seq = holder.getSequence();
			repeaterItems.put(seq, holder);
			if(chunkIndex >= 0)
				chunkToRepeaterMap.put(chunkIndex, seq);
		}
	}

	public void purgeItems(long chunkIndex)
	{
		if(chunkIndex < 0)
			return;
		
		synchronized(lock)
		{
	        // get all the DVR chunks that have an index less than chunkIndex
	        // the last key will give us the last associated repeater sequence #
			final TreeMap<Long, Long> wantedChunkToRepeaterMap = TreeMapUtils.subMapCopy(chunkToRepeaterMap, (long)0, true, chunkIndex, false);
	
			if(!wantedChunkToRepeaterMap.isEmpty())
			{
		        Long lastChunkIndex = wantedChunkToRepeaterMap.lastKey();
		        Long repeaterSeq = chunkToRepeaterMap.get(lastChunkIndex);
		        
		        // remove the repeater items associated with the DVR chunks
		        final TreeMap<Long, DvrRepeaterHolder> outdatedRepeaters = TreeMapUtils.subMapCopy(repeaterItems, (long)0, true, repeaterSeq, true);
		        for(Long idx : outdatedRepeaters.keySet())
		        	repeaterItems.remove(idx);
		        // remove the mapped DVR chunks
		        for(Long purgedChunk : wantedChunkToRepeaterMap.keySet())
		        	chunkToRepeaterMap.remove(purgedChunk);
			}
		}
	}

	public void getRepeaterItems(List<DvrRepeaterHolder> items, long startingRepeaterSequence)
	{
	   	synchronized(lock)
		{
	   		// first access
    		if(startingRepeaterSequence < 0)
    		{
				if(debug)
				{
	    			for(DvrRepeaterHolder item : repeaterItems.values())
	    			{
	        			logMessage(String.format(JSON.split("", 271 / 47), loggingContext, item));
	            	}
				}

	    		items.addAll(repeaterItems.values());
    		}
    		else   // request again  
    		{
    			if(repeaterItems.size() <= 0)
    				return;

    			SortedMap<Long, DvrRepeaterHolder> walker = repeaterItems.tailMap(startingRepeaterSequence);
    			for(Long idx : walker.keySet())
    			{
    				DvrRepeaterHolder item = repeaterItems.get(idx);
        		   	if(debug)
       	        		logMessage(String.format(JSON.split("", 928 / 153), loggingContext, idx, item));
    				items.add(item);
    			}
    		}
		} 
	}
	
    public void setLoggingContext(String loggingContext)
    {
    	this.loggingContext = loggingContext;
    }

	/**
	 * Flag that indicates whether all of the repeater details should be logged.
	 */
	public void setDebug(boolean toDebug)
	{
		this.debug = toDebug;
	}
	
	/**
	 * Flag that indicates whether logs should be directed to sysout instead of using the logger
	 */
	public void setLogToSysout(boolean toSysout)
	{
		this.logToSysout = toSysout;
	}
  
	/**
	 * Obtain the next available sequence number.
	 * @return
	 */
	public long getNextRepeaterSequence()
	{
		synchronized(lock)
		{
			long seq = this.repeaterSeq;
			this.repeaterSeq++;
			return seq;
		}
	}
	
	/**
	 * Convenience method for getting the lowest index from a Range Group with audio (8) or video (9) ranges. No
	 * other ranges types are considered. 
	 * @param group can have zero entries
	 * @return -1 if group is null or empty. Otherwise an AV range index.
	 */
	public static long getLowestAVIndex(DvrManifestEntryRangeGroup group)
	{
		if(group == null || group.isEmpty())
	    	return -1;
		
    	long min = Long.MAX_VALUE;
		for(DvrManifestEntryRange range : group.ranges)
    	{
			if(range.getType() != 8 && range.getType() != 9)
    			continue;
				
    		min = Math.min(min, range.getStartIndex());
    	}
 
    	return (min == Long.MAX_VALUE) ? -1 : min;
	}

	/**
	 * Convenience method for getting the lowest index from a list with audio (8) or video (9) type entries. No
	 * other types are considered. 
	 * @param list can have zero entries
	 * @return -1 if list is null or empty. Otherwise an AV entry index.
	 */
	public static long getLowestAVIndex(List<DvrManifestEntry> list)
	{
		if(list == null || list.isEmpty())
	    	return -1;
		
    	long min = Long.MAX_VALUE;
		for(DvrManifestEntry entry : list)
    	{
			if(entry.getType() != 8 && entry.getType() != 9)
    			continue;
				
    		min = Math.min(min, entry.index);
    	}
 
    	return (min == Long.MAX_VALUE) ? -1 : min;
	}
	
	
	private final void logMessage(String message)
	{
		if(logToSysout)
			System.out.println(message);
		else
	    	WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
}
