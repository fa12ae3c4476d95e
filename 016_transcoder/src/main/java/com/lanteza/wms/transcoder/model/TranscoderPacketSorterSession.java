/*
 * Buffers audio, video and data packets per stream name and releases them in timecode order on a
 * background thread. Callers record submit times with the addXSubmitTimecode methods. Each packet
 * added afterwards is stamped with the wall-clock time at which the nearest matching timecode was
 * submitted, and that stamp is never lower than the previous packet's in its queue. The run loop
 * calls flush every flushInterval ms. flush drains packets once some queue head's stamp is older
 * than bufferSize ms, sends them outside the lock and then wakes the session's sort-adder workers.
 * The lock field guards the stream map, the queues, addIndex and running, while each timecode map
 * has its own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Upper bound on entries kept in each timecode map; past it the earliest-submitted timecodes
	 * are evicted.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Packets wait until their submit stamp is at least this many ms in the past before flush may
	 * release them.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;	// 750ms - maximum amount of buffer time
    /**
     * Milliseconds the run loop sleeps between flush passes.
     */
    public static final int DEFAULTFLUSHINTERVAL = 75;
    
    /**
     * Keyed by stream name; the add methods create entries on first use, and nothing in this class
     * removes them.
     */
    protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();

	/**
	 * One map per media type, so a packet's timecode is matched only against submissions of the
	 * same type.
	 */
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();

    /**
     * Guards sorterStreams, every queue, addIndex and running; the timecode maps use their own
     * mapLock instead.
     */
    protected Object lock = new Object();
    
    protected int timcodeMapCount = TIMECODEMAPCOUNT;
    protected int bufferSize = DEFAULTBUFFERSIZE;
    protected int flushInterval = DEFAULTFLUSHINTERVAL;

    protected boolean running = true;
    protected String sorterName = null;
    /**
     * Copied onto each packet as it is queued; flush advances it once per pass, so packets queued
     * between two passes share a value.
     */
    protected long addIndex = 0;
    
    protected TranscoderSession transcoderSession = null;
    
	/**
	 * Pairs a dequeued packet with the queue it came from; flush collects these so sending happens
	 * after the lock is released.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packetHolder = null;
		
		public SorterItemHolder(SorterListHolder listHolder,TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder = listHolder;
			this.packetHolder = packetHolder;
		}
	}
	
	/**
	 * Wraps one queue of a stream with its FLV tag type, which flush sets to 8 for audio, 9 for
	 * video or 18 for data.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> items = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream stream,int type,LinkedList<TranscoderPacketSorterHolder> items)
		{
			this.stream = stream;
			this.type = type;
			this.items = items;
		}
	}

	// Per-stream queues of audio, video and data packets waiting to be sent
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioQueue = null;
		LinkedList<TranscoderPacketSorterHolder> videoQueue = null;
		LinkedList<TranscoderPacketSorterHolder> dataQueue = null;
		
		String name = null;
		
		SorterStream(String name)
		{
			this.name = name;
		}
		
		/**
		 * Shallow copy: the lists are new but the packet holders inside are shared with the
		 * original, and null queues stay null.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream clonedSorterStream = new SorterStream(this.name);
			if (audioQueue != null)
			{
				clonedSorterStream.audioQueue = new LinkedList<TranscoderPacketSorterHolder>();
				clonedSorterStream.audioQueue.addAll(audioQueue);
			}
			if (videoQueue != null)
			{
				clonedSorterStream.videoQueue = new LinkedList<TranscoderPacketSorterHolder>();
				clonedSorterStream.videoQueue.addAll(videoQueue);
			}
			if (dataQueue != null)
			{
				clonedSorterStream.dataQueue = new LinkedList<TranscoderPacketSorterHolder>();
				clonedSorterStream.dataQueue.addAll(dataQueue);
			}
			return clonedSorterStream;
		}
	}
	
	/**
	 * Maps each submitted timecode to the wall-clock ms at which it was submitted, so packets
	 * coming back later can be stamped with that time.
	 */
	class SorterTimecodeMap
	{
		/**
		 * Insertion order of the map keys, used to evict the earliest-submitted entries first.
		 */
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long, Long> timecodeMap = new TreeMap<Long, Long>();
		Object mapLock = new Object();
		
		boolean debug = false;
		
		/**
		 * Stores submitTimecode mapped to the current time, then trims from the front of the
		 * insertion list until the map is within timcodeMapCount. A repeated timecode replaces its
		 * map value but is listed twice.
		 */
		final void addTimecode(long submitTimecode)
		{
			long nowlTimecode = System.currentTimeMillis();
			Long nowlTimecodeObj = new Long(nowlTimecode);
			Long submitTimecodeObj = new Long(submitTimecode);
			
			if (debug)
				System.out.println(JSON.split("", -16 - -11) + submitTimecodeObj.longValue() + Base64.indexOf(1176 / 224, "") + nowlTimecodeObj.longValue());
			
			synchronized(mapLock)
			{
				timecodes.add(submitTimecodeObj);
				timecodeMap.put(submitTimecodeObj, nowlTimecodeObj);
				
				while(timecodeMap.size() > timcodeMapCount)
				{
					Long tcObj = timecodes.remove(0);
					timecodeMap.remove(tcObj);
				}
			}
		}
		
		/**
		 * Returns the submit time stored for the exact timecode, or else for the closest key on
		 * either side; returns -1 when the map is empty. Example: keys 100 and 140 with lookup 125
		 * gives distances 15 and 25, so 140's time is returned. At 120 the distances tie, and
		 * because the comparison is strict the lower key 100 wins.
		 */
		final long nearestTimecode(long packetTimecode)
		{
			long ret = -1;
			Long obj = null;
			
			Long tcObj = new Long(packetTimecode);
			
			synchronized(mapLock)
			{
				obj = timecodeMap.get(tcObj);
				if (obj == null && timecodeMap.size() > 0)
				{
					SortedMap<Long, Long> tailMap = timecodeMap.tailMap(tcObj);
					SortedMap<Long, Long> headMap = timecodeMap.headMap(tcObj);
					// An empty headMap means every key is above the lookup, so the smallest key is
					// nearest; an empty tailMap means every key is below it.
					if (headMap.size() <= 0)
					{
						obj = timecodeMap.get(tailMap.firstKey());
					}
					else if (tailMap.size() <= 0)
					{
						obj = timecodeMap.get(headMap.lastKey());
					}
					else
					{
						Long t = tailMap.firstKey();
						Long h = headMap.lastKey();
						obj = timecodeMap.get((Math.abs(packetTimecode-t.longValue()) < Math.abs(packetTimecode-h.longValue())) ? t : h);
					}
				}
			}
			
			if (obj != null)
				ret = obj.longValue();
			
			return ret;
		}
	}
	
    public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
    {
    	this.transcoderSession = transcoderSession;
		videoTimecodeMap.debug = false;
    }
	
    public void shutdown()
    {
    	synchronized(lock)
    	{
    		running = false;
    	}
    }
    
    public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.addTimecode(submitTimecode);
	}

	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.addTimecode(submitTimecode);
	}
	
	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.addTimecode(submitTimecode);
	}

	/**
	 * The nearest-timecode lookup runs before taking lock because the map has its own lock. The
	 * stamp is left unchanged when the map is empty. The stream and its video queue are created on
	 * first use.
	 */
	public void addVideoPacket(String streamName,TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = videoTimecodeMap.nearestTimecode(packetHolder.packetTimecode);
		if (submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
    	synchronized(lock)
    	{
    		SorterStream sorterStream = sorterStreams.get(streamName);
    		if (sorterStream == null)
    		{
    			sorterStream = new SorterStream(streamName);
    			sorterStreams.put(streamName, sorterStream);
    		}
    		
    		if (sorterStream.videoQueue == null)
        		sorterStream.videoQueue = new LinkedList<TranscoderPacketSorterHolder>();
			// Raising the stamp to the tail's keeps each queue non-decreasing in submitTimecode,
			// so no later packet is older than the head that flush inspects. Example: with the
			// tail stamped 1000, a packet matched to 990 is stamped 1000.
			if (sorterStream.videoQueue.size() > 0)
			{
				TranscoderPacketSorterHolder tailPacketHolder = sorterStream.videoQueue.get(sorterStream.videoQueue.size()-1);
				if (packetHolder.submitTimecode < tailPacketHolder.submitTimecode)
					packetHolder.submitTimecode = tailPacketHolder.submitTimecode;
			}
			packetHolder.addIndex = addIndex;
    		sorterStream.videoQueue.add(packetHolder);
    	}
	}

	/**
	 * Same steps as addVideoPacket, using the audio map and queue.
	 */
	public void addAudioPacket(String streamName,TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = audioTimecodeMap.nearestTimecode(packetHolder.packetTimecode);
		if (submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
    	synchronized(lock)
    	{
    		SorterStream sorterStream = sorterStreams.get(streamName);
    		if (sorterStream == null)
    		{
    			sorterStream = new SorterStream(streamName);
    			sorterStreams.put(streamName, sorterStream);
    		}
    		
			if (sorterStream.audioQueue == null)
				sorterStream.audioQueue = new LinkedList<TranscoderPacketSorterHolder>();
			if (sorterStream.audioQueue.size() > 0)
			{
				TranscoderPacketSorterHolder tailPacketHolder = sorterStream.audioQueue.get(sorterStream.audioQueue.size()-1);
				if (packetHolder.submitTimecode < tailPacketHolder.submitTimecode)
					packetHolder.submitTimecode = tailPacketHolder.submitTimecode;
			}
			packetHolder.addIndex = addIndex;
			sorterStream.audioQueue.add(packetHolder);
    	}
	}

	/**
	 * Same steps as addVideoPacket, using the data map and queue.
	 */
	public void addDataPacket(String streamName,TranscoderPacketSorterHolder packetHolder)
	{
		long submitTimecode = dataTimecodeMap.nearestTimecode(packetHolder.packetTimecode);
		if (submitTimecode >= 0)
			packetHolder.submitTimecode = submitTimecode;
		
    	synchronized(lock)
    	{
    		SorterStream sorterStream = sorterStreams.get(streamName);
    		if (sorterStream == null)
    		{
    			sorterStream = new SorterStream(streamName);
    			sorterStreams.put(streamName, sorterStream);
    		}
    		
			if (sorterStream.dataQueue == null)
				sorterStream.dataQueue = new LinkedList<TranscoderPacketSorterHolder>();
			if (sorterStream.dataQueue.size() > 0)
			{
				TranscoderPacketSorterHolder tailPacketHolder = sorterStream.dataQueue.get(sorterStream.dataQueue.size()-1);
				if (packetHolder.submitTimecode < tailPacketHolder.submitTimecode)
					packetHolder.submitTimecode = tailPacketHolder.submitTimecode;
			}
			packetHolder.addIndex = addIndex;
			sorterStream.dataQueue.add(packetHolder);
    	}
	}
		
	public int getTimcodeMapCount() 
	{
		return timcodeMapCount;
	}

	/**
	 * Takes effect at the next addTimecode call, which trims the map down to the new count.
	 */
	public void setTimcodeMapCount(int timcodeMapCount) 
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize() 
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) 
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval() 
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) 
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName() 
	{
		return sorterName;
	}

	public void setSorterName(String sorterName) 
	{
		this.sorterName = sorterName;
	}
	
	public void flush()
	{
		// Cutoff: a queue head stamped before this instant makes the pass release packets.
		long olderThan = System.currentTimeMillis()-bufferSize;

		long timecode = -1;
		LinkedList<SorterListHolder> timecodeGroup = new LinkedList<SorterListHolder>();
		SorterItemHolder sorterItemHolder = null;
		
		// The queue lists are captured under the lock. Queues created later wait for the next
		// pass, but packets appended to captured queues during this pass are seen, because the
		// lists are shared.
		LinkedList<SorterListHolder> sorterListItems = new LinkedList<SorterListHolder>();
		LinkedList<SorterItemHolder> sorterItemHolders = new LinkedList<SorterItemHolder>();

    	synchronized(lock)
    	{
    		for(SorterStream sorterStream : sorterStreams.values())
    		{
    			if (sorterStream.dataQueue != null)
    				sorterListItems.add(new SorterListHolder(sorterStream,18,sorterStream.dataQueue));
				if (sorterStream.audioQueue != null)
					sorterListItems.add(new SorterListHolder(sorterStream,8,sorterStream.audioQueue));
				if (sorterStream.videoQueue != null)
					sorterListItems.add(new SorterListHolder(sorterStream,9,sorterStream.videoQueue));
    		}
    		
    		long addIndex = this.addIndex;
    		this.addIndex++;
    	}
    	
    	if (sorterListItems.size() <= 0)
    		return;
    	
		// Each round stops unless some head is past the cutoff, then dequeues every head sharing
		// the smallest packetTimecode. The released heads need not be past the cutoff themselves.
		// Example, bufferSize 750: an audio head with timecode 200 stamped 800 ms ago and a video
		// head with timecode 180 stamped 100 ms ago. The audio head qualifies, so video 180 is
		// released first.
		while(true)
		{
			boolean gotNextItem = false;
	    	synchronized(lock)
	    	{
	    		for(SorterListHolder sl : sorterListItems)
	    		{
	        		if (sl.items.size() > 0)
	        		{
	        			TranscoderPacketSorterHolder packetHolder = sl.items.peek();
	        			if (packetHolder.submitTimecode < olderThan)
	        			{
	        				gotNextItem = true;
	        				break;
	        			}
	        		}
	    		}
	    	}
    		
			if (!gotNextItem)
				break;
			
			timecode = -1;
			timecodeGroup.clear();
			
	    	synchronized(lock)
	    	{
	    		for(SorterListHolder sl : sorterListItems)
	    		{
	    			if (sl.items.size() > 0)
	    			{
	    				TranscoderPacketSorterHolder packetHolder = sl.items.peek();
	    		    	
	    				// A negative timecode means nothing has been picked yet; a lower timecode
	    				// restarts the group, and an equal one joins it.
	    				if (timecode < 0 || packetHolder.packetTimecode < timecode)
	    				{
	    					timecode = packetHolder.packetTimecode;
	    					timecodeGroup.clear();
	    				}
	    				if (packetHolder.packetTimecode == timecode)
	    					timecodeGroup.add(sl);
	    			}
	    		}
	    	}
			
			if (timecodeGroup.size() <= 0)
			{
				break;							// flat out end because no more packets to send
			}
			
	    	synchronized(lock)
	    	{
		        for(SorterListHolder sl : timecodeGroup)
		        {
		        	TranscoderPacketSorterHolder packetHolder = sl.items.remove();
		        	sorterItemHolder = new SorterItemHolder(sl,packetHolder);
		        	sorterItemHolders.add(sorterItemHolder);
		        }
		        timecodeGroup.clear();
	    	}
		}

		// Packets go out in ascending group timecode; within a group they follow sorterListItems
		// order, which is data, audio, then video per stream. The workers are run only when
		// something was sent.
		if (sorterItemHolders.size() > 0)
		{
			for(SorterItemHolder sh : sorterItemHolders)
				sh.packetHolder.send();
			
	    	for(TranscoderWorkerSortAdder worker : transcoderSession.getSortAdderWorkers())
	    		worker.runIfNeeded();
		}
	}

	/**
	 * An exception in flush is logged and the loop continues. running is checked both after flush
	 * and after the sleep, so a shutdown during the sleep exits without another flush.
	 */
	@Override
	public void run()
	{

		while(true)
		{
			try
			{
				flush();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(JSON.split("", 657 / 103) + sorterName + Base64.indexOf(17 * 43, "") + e.toString());
			}

	    	synchronized(lock)
	    	{
	    		if (!running)
	    			break;
	    	}

	    	try
			{ 
	    		// An interrupted sleep is ignored, and the loop goes on to the running check.
	    		Thread.sleep(flushInterval); 
			} 
	    	catch (Exception e) { }
	    	
	    	synchronized(lock)
	    	{
	    		if (!running)
	    			break;
	    	}
		}
	}
}
