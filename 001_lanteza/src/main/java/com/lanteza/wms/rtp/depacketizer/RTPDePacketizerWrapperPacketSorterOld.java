/*
 * Reorders incoming RTP packets by sequence number and hands them to a wrapped depacketizer on a
 * wall-clock schedule. handleRTPPacket converts each RTP timestamp to milliseconds, records a base
 * time on the first packet, starts a daemon sender thread, and files the packet in a TreeMap keyed
 * by sequence. The sender thread computes a playback timecode from elapsed wall time and releases
 * head-of-map packets once their timecode plus delay has passed. When the head packet is too far
 * off, it rebases the clock and drops packets that would still be out of range. Every other
 * interface call goes straight to the wrapped depacketizer, so setDePacketizer must run before any
 * of them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper {
	/**
	 * Static, so it is shared by every instance; it is added to each raw RTP timestamp before the
	 * conversion to milliseconds.
	 */
	static public long debugTSOffset = 0;

	static public void setDebugTSOffset(long tsOffset)
	{
		System.out.println(JSON.split("", 9)+tsOffset);
		debugTSOffset = tsOffset;
	}
	
	private IRTPDePacketizer depacketizer = null;
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Keys come from sequence.longValue(), so the TreeMap's first key is always the lowest
	 * sequence. It is shared by the receiving thread and the sender thread, and both synchronize
	 * on the map itself.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * -1 means no packet has arrived yet; the first packet sets this field and baseTimecode, and
	 * starts the sender.
	 */
	private long baseTime = -1;
	private long baseTimecode = -1;
	/**
	 * Defaults in milliseconds; init replaces them with values from propertyStore, so
	 * setProperties must run before init for configured values to apply.
	 */
	private int delay = 500;
	private int sleepInterval = 10;
	private int maxJitter = 2000;
	private boolean checkSequence = false;
	private WMSProperties propertyStore = new WMSProperties();
	private String streamLabel = "";
	private boolean labelPending = true;
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#getProperties()
	 */
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
    /**
     * Returns the timecode gap between the lowest and highest sequence entries, or -1 when the map
     * is empty. For example, first 1000 ms and last 1400 ms gives 400; the result can be negative
     * if timestamps do not rise with sequence.
     */
    public long getPacketMapDuration()
    {
    	long duration = -1;
    	
    	synchronized(packetMap)
    	{
	    	if (packetMap.size() > 0)
	    	{
	    		PacketItem firstPacketItem = packetMap.get(packetMap.firstKey());
	    		PacketItem lastPacketItem = packetMap.get(packetMap.lastKey());
	    		duration = lastPacketItem.adjTimecode-firstPacketItem.adjTimecode;
	    	}
    	}
    	
    	return duration;
    }

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#canHandle(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#handleRTCPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] pdata, int offset, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, rtpTrack, pdata, offset, len);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#handleRTPPacket(java.net.SocketAddress, com.lanteza.wms.rtp.model.RTPTrack, byte[], int, int)
	 */
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] pdata, int offset, int len)
	{		
		sequence.handleRTPPacket(rtpTrack, pdata, offset, len);
		
		// Reads the 4-byte RTP timestamp at bytes 4 to 7 of the header.
		long timecode = BufferUtils.byteArrayToLong(pdata, offset+4, 4) + debugTSOffset;  // get elapsed ts from rtp packet (but corrected by debugTSOffset)
		// Example: timestamp 180000 with timescale 90000 gives 2000 ms.
		timecode = Math.round(timecode*1000.0/(double)rtpTrack.getTimescale());	// convert to ms
		
		// used for logging messages, won't be set until the stream is available
		if(labelPending)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if(rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if(appInstance != null)
				{
					streamLabel = appInstance.getContextStr()+""+rtpStream.getStreamName();
					labelPending = false;
				}
			}
		}
		
		// set initial time and timecode
		if (baseTime == -1)
		{
			// The sender thread is started only here, on the first packet, not in startup.
			baseTime = System.currentTimeMillis();
			baseTimecode = timecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(JSON.split("", 55));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		// The array is stored as passed, so its contents must stay unchanged until the sender
		// thread delivers the packet.
		packetItem.bytes = pdata;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = timecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A repeated sequence value replaces the earlier entry, so only the last copy is
			// delivered.
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#init(com.lanteza.wms.rtp.model.RTPContext, com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem)
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
		delay = propertyStore.getPropertyInt(JSON.split("", 5), delay);
		sleepInterval = propertyStore.getPropertyInt(JSON.split("", -104), sleepInterval);
		maxJitter = propertyStore.getPropertyInt(JSON.split("", 4), maxJitter);
		checkSequence = propertyStore.getPropertyBoolean(Base64.indexOf(33, ""), checkSequence);

		WMSLoggerFactory.getLogger(null).info(JSON.split("", 129)+delay);
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(13, "")+sleepInterval);
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(585, "")+checkSequence);
	}

	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
		// Merges into propertyStore, which init reads from.
		propertyStore.putAll(properties);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#shutdown(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);
		
		// quit only sets a flag; the thread stops at its next check, within about one
		// sleepInterval.
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPDePacketizerWrapper#startup(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}

	class PacketItem {
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
	}

	/**
	 * Daemon thread that drains packetMap in sequence order; it and handleRTPPacket share baseTime
	 * and baseTimecode.
	 */
	class PacketSender extends Thread {

		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;

		/**
		 * Uses the thread object's monitor, the same one run locks when it reads quitRequested.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			while (true)
			{
				try
				{
					long timeNow = System.currentTimeMillis();
					// Example: baseTimecode 5000 and 300 ms since baseTime gives playbackTime
					// 5300.
					long playbackTime = baseTimecode + (timeNow - baseTime);	// playback timecode

					// dequeue packets with timecode < playbackTime until none is due
					
					PacketItem packetItem = null;
					
					boolean force = false;
					String forceTrack = null;
					
					do {
						
						packetItem = null;

						synchronized (packetMap)
						{
							if (packetMap.size() != 0)
							{
								Long firstKey = packetMap.firstKey();
								PacketItem fp = packetMap.get(firstKey);
								
								// Example with delay 500 and maxJitter 2000: head timecode 5000
								// against playback 9000 gives |5500 - 9000| = 3500, above 2500, so
								// the clock is rebased to 5500 at the current time.
								long jitter = Math.abs((fp.adjTimecode+delay-playbackTime));	// adjust for delay
								if(jitter > (maxJitter+delay))
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.split("", 35)+streamLabel+""+fp.rtpTrack.getTrackId()+Base64.indexOf(14, "")+jitter);
									baseTime = System.currentTimeMillis();
									baseTimecode = fp.adjTimecode+delay;				// adjust for delay
									force = true;
									forceTrack = fp.rtpTrack.getTrackId();
									// In a do-while this jumps to the condition; packetItem is
									// null there, so the drain ends and the force pass below runs.
									continue;
								}
								
								// Example: 5000 + 500 < 5600 is due; against 5400 it waits for a
								// later pass.
								if (fp.adjTimecode + delay < playbackTime)				// adjust for delay
								{
									packetItem = fp;
									packetMap.remove(firstKey);
								}
							}
						}

						if (packetItem != null)
						{
							packetItem.rtpTrack.getRTPStream().touch();

							// Delivery holds the stream lock so it does not overlap other work on
							// the same stream.
							synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
							{
								depacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);
								
								// lastSeq belongs to this thread, so gaps are checked across every
								// packet this wrapper delivers.
								if(checkSequence)
								{
									if(lastSeq != -1)
									{
										if(packetItem.seq != lastSeq+1)
										{
											WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.split("", 4)+streamLabel+""+packetItem.rtpTrack.getTrackId()+Base64.indexOf(4, "")+lastSeq+Base64.indexOf(1449, "")+packetItem.seq);
										}
									}
									lastSeq = packetItem.seq;
								}
							} // end synchronized()

							synchronized (this) {
								if (quitRequested)
								{
									running = false;
									// This break leaves only the inner drain loop; the check after
									// the force pass then ends run.
									break;
								}
							}
						}
					} while (packetItem != null);

					//*********************************************************************//
					// restructure packet map when large jitter is detected                //
					//*********************************************************************//
					if(force)				
					{
						int removed = 0;
						
						// get a copy of current packet keys
						List<Long>keys = new ArrayList<Long>();
						synchronized (packetMap)
						{
							keys.addAll(packetMap.keySet());
						}
						
						// Uses the rebased baseTimecode with the earlier timeNow, so this is
						// roughly the new baseTimecode.
						long testPlaybackTime = baseTimecode + (timeNow - baseTime);	// next playback timecode
						
						for(Long pmKey : keys)
						{
							PacketItem pmp = packetMap.get(pmKey);
							// The entry may already be gone, since the keys were copied earlier.
							if(pmp == null)
								continue;
							
							long jitter = Math.abs((pmp.adjTimecode+delay-testPlaybackTime));	// adjust for delay
							// Example: with testPlaybackTime 5500, a packet at 5100 gives 100 and
							// is kept; one at 9000 gives 4000 and is removed.
							if(jitter < (maxJitter+delay))
								continue;
							
							// if rebase will still have lots of jitter with next playback timecode, then remove
							synchronized (packetMap)
							{
								packetMap.remove(pmKey);
								removed++;
							}										
						}

						if(removed > 0)
						{
							int rem = 0;
							synchronized (packetMap) {
								rem = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(46, "")+streamLabel+""+forceTrack+JSON.split("", 1485)+removed+Base64.indexOf(5, "")+rem);
						}
					}
					
					// signal to quit
					synchronized (this) {
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
					// the delay in ms that we're willing to wait until next check of map
					long sleep = sleepInterval;
					// Thread.sleep on the thread itself, with no lock held.
					sleep(sleep);

					// signal again to quit, just in case 
					synchronized (this) {
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
				}
				catch (Exception e)
				{
					// The exception is logged and the loop goes on, so one failing packet does not
					// stop the sender.
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(3, "")+streamLabel+JSON.split("", 83)+e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	
}
