/*
 * Wraps another depacketizer and passes it RTP packets in sequence order after a fixed holding
 * delay. handleRTPPacket queues each packet, under a shared lock, both in an arrival-order list
 * and in a map keyed by sequence number. A daemon PacketSender thread, started on the first
 * packet, wakes every sleepIntervalMs and releases packets older than sendDelayMs, lowest sequence
 * first, beginning at the expected next number. Skipped numbers are recorded as lost for
 * lostTimeoutMs, so late arrivals for them are dropped rather than delivered out of order, while
 * packets whose first byte is 'G' bypass sorting. setDePacketizer must come first, and
 * setProperties must come before init, which reads the copied properties.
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
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	private int sendDelayMs = 500;
	private int sleepIntervalMs = 10;
	/**
	 * Stays -1 until init, which defaults it to three times sendDelayMs (500 gives 1500) unless a
	 * property overrides it.
	 */
	private int lostTimeoutMs = -1;
	/**
	 * Caps how many lost entries one gap can create.
	 */
	private int maxLostPerGap = 30;

	private boolean logLostPackets = false;
	private String streamContext = "";
	private boolean firstPacket = true;
	private boolean firstNonRtpPacket = true;
	private PacketSender packetSender = null;

	/**
	 * Keeps the caller's array, offset and length as given, together with the arrival time that
	 * decides when the packet may be released.
	 */
	class SortedRTPPacket
	{
		int sequence = 0;
		SocketAddress socketAddress = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long receiveTime = 0;
	};

	/**
	 * The list and the map hold the same pending packets: arrival order decides when a release
	 * happens, and the map decides which packet goes out.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> pendingBySequence = new TreeMap<Integer, SortedRTPPacket>();

	class LostPacket
	{
		int sequence = 0;
		long lostTime = 0;

		public LostPacket(int sequence, long lostTime)
		{
			this.sequence = sequence;
			this.lostTime = lostTime;
		}
	}
	/**
	 * Lost entries appended in the order they were declared, so expiry can stop at the first entry
	 * that is still young; the map gives lookup by sequence.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}

	/**
	 * Passes the properties on and also copies them locally, because init reads its own settings
	 * from this copy.
	 */
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		dePacketizer.init(rtpContext, rtpDePacketizerItem);
		sendDelayMs = properties.getPropertyInt(Base64.indexOf(410 / 112, ""), sendDelayMs);
		sleepIntervalMs = properties.getPropertyInt(JSON.split("", 759 / 178), sleepIntervalMs);
		logLostPackets = properties.getPropertyBoolean(JSON.split("", -55 - -60), logLostPackets);

		lostTimeoutMs = sendDelayMs*3;
		lostTimeoutMs = properties.getPropertyInt(Base64.indexOf(40 + 58, ""), lostTimeoutMs);
		maxLostPerGap = properties.getPropertyInt(Base64.indexOf(5 * 59, ""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(JSON.split("", -42 - 44)+sendDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.indexOf(1075 / 239, "")+sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(JSON.split("", 26 - 6)+logLostPackets);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
		if(packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		dePacketizer.handleRTCPPacket(socketAddress, track, packetBuffer, packetOffset, packetLen);
	}

	private Object lock = new Object();

	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] packetBuffer, int packetOffset, int packetLen)
	{
		long packetTime = System.currentTimeMillis();
		// Packets starting with 'G' skip sorting and go straight through; the warning is logged
		// only once.
		if(packetBuffer[packetOffset] == 'G')
		{
			dePacketizer.handleRTPPacket(socketAddress, track, packetBuffer, packetOffset, packetLen);
			if(firstNonRtpPacket)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(5 * 29, "")+streamContext+""+track.getTrackId()+Base64.indexOf(31 - 27, ""));
				firstNonRtpPacket  = false;
			}
			return;
		}

		// firstPacket stays true until the stream and app instance are known, so this block can
		// repeat, but the null check starts only one sender thread.
		if(firstPacket)
		{
			RTPStream stream = track.getStream();
			if(stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if(appInstance != null)
				{
					this.streamContext = appInstance.getContextStr()+""+stream.getStreamName();
					firstPacket = false;
				}
			}

			if(packetSender == null)
			{
				packetSender = new PacketSender();
				packetSender.setDaemon(true);
				packetSender.setName(Base64.indexOf(3 * 15, ""));
				packetSender.start();
			}
		}

		SortedRTPPacket sortedPacket = new SortedRTPPacket();
		
		// Bytes 2 and 3 of the RTP header hold the 16-bit sequence number.
		int sequence = BufferUtils.byteArrayToInt(packetBuffer, packetOffset + 2, 2);
		
		sortedPacket.sequence = sequence;
		sortedPacket.socketAddress = socketAddress;
		sortedPacket.track = track;
		sortedPacket.buffer = packetBuffer;
		sortedPacket.offset = packetOffset;
		sortedPacket.length = packetLen;
		sortedPacket.receiveTime = packetTime;
		
		Integer key = new Integer(sequence);

		synchronized (lock)
		{
			// A late packet whose number was already declared lost is discarded, and its lost
			// entry is removed with it.
			LostPacket lostPacket = lostBySequence.remove(key);
			if(lostPacket != null)
			{
				// we had to drop the packet so ignore it
				// because we send out of order
				return;
			}
			
			pendingPackets.add(sortedPacket);
			pendingBySequence.put(key, sortedPacket);
		}

	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * -1 until the first release, which then starts the numbering.
		 */
		private int nextSequence = -1;

		/**
		 * run checks the flag before and after each sleep, so the thread stops within about one
		 * interval.
		 */
		public synchronized void quit()
		{
			quitRequested  = true;
		}

		@Override
		public void run()
		{
			List<SortedRTPPacket> sortedPackets = new ArrayList<SortedRTPPacket>();
			List<String> logMessages = new ArrayList<String>();

			while(true)
			{
				try
				{
					while(true)
					{
						long now = System.currentTimeMillis();
						long sendThreshold = now - sendDelayMs;
						long lostThreshold = now - lostTimeoutMs;
						
						synchronized (lock)
						{
							SortedMap<Integer, SortedRTPPacket> tailMap = null;
							// The search starts at nextSequence; if nothing is at or above it, the
							// whole map is used. Example: with pending keys {2, 7} and
							// nextSequence 5, the tail is {7}; with nextSequence 9 it falls back
							// to {2, 7}.
							if(nextSequence < 0)
							{
								tailMap = pendingBySequence;
							}
							else
							{
								tailMap = pendingBySequence.tailMap(nextSequence);
								if(tailMap.size() <= 0)
									tailMap = pendingBySequence;
							}
							
							//////////////////////////////////////////
							if(lostQueue.size() > 0)
							{
								while(true && lostQueue.size() > 0)
								{
									LostPacket lostPacket = (LostPacket)lostQueue.peek();
						    			if(lostPacket.lostTime <= lostThreshold)
						    			{
							    			lostPacket = (LostPacket)lostQueue.remove();
	
							    			lostBySequence.remove(new Integer(lostPacket.sequence));
						    			}
						    			else
						    			{
						    				break;
						    			}
								}
							}
							//////////////////////////////////////////
							
							while(true && pendingPackets.size() > 0)
							{
								SortedRTPPacket sortedPacketNext = (SortedRTPPacket)pendingPackets.peek();
								// The oldest arrival only decides whether a release happens; the
								// packet released is the lowest sequence in the tail, so it is
								// removed from the list by identity.
								if(sortedPacketNext.receiveTime <= sendThreshold)
								{
									if(tailMap.size() <= 0)
										break;
									
									sortedPacketNext = (SortedRTPPacket)tailMap.remove(tailMap.firstKey());
									
									pendingPackets.remove(sortedPacketNext);
									sortedPackets.add(sortedPacketNext);

									if(nextSequence < 0)
									{
										nextSequence = sortedPacketNext.sequence;
									}
									else if(nextSequence != sortedPacketNext.sequence)
									{
										if(logLostPackets)
											logMessages.add(Base64.indexOf(31 + 58, "")+streamContext+""+sortedPacketNext.track.getTrackId()+Base64.indexOf(-58 - -40, "")+nextSequence+Base64.indexOf(51 * 29, "")+sortedPacketNext.sequence);
										
										// Example: with nextSequence 10 and a release of 13, the
										// numbers 10, 11 and 12 are marked lost. The loop adds an
										// entry before checking the cap, so one gap yields at most
										// maxLostPerGap + 1 entries.
										int seqNext = nextSequence;
										int maxLost = maxLostPerGap;
										while(true)
										{
											LostPacket lostPacket = new LostPacket(seqNext, now);
											lostBySequence.put(new Integer(seqNext), lostPacket);
											lostQueue.add(lostPacket);

											// Wraps within the 16-bit sequence space, so 65535 is
											// followed by 0.
											seqNext = (seqNext + 1) % 65536;
											maxLost--;
											if(seqNext == sortedPacketNext.sequence)
												break;
											if(maxLost < 0)
												break;
										}
									}
									nextSequence = (sortedPacketNext.sequence + 1) % 65536;									
									
									// After the wrap to 0, the tail is rebuilt to start from the
									// bottom of the key range.
									if(nextSequence == 0)
										tailMap = pendingBySequence.tailMap(nextSequence);
								}
								else
								{
									break;
								}
							}
						}
		
						// Delivery and logging run outside the lock, so slow downstream work does
						// not block the receiving thread.
						if(sortedPackets.size() > 0)
						{
							for(SortedRTPPacket sortedPacket : sortedPackets)
							{
								dePacketizer.handleRTPPacket(sortedPacket.socketAddress, sortedPacket.track, sortedPacket.buffer, sortedPacket.offset, sortedPacket.length);
							}
							sortedPackets.clear();
						}

						if(logMessages.size() > 0)
						{
							for(String logMessage : logMessages)
								WMSLoggerFactory.getLogger(RTSPCore.class).warn(logMessage);
							logMessages.clear();
						}

						synchronized (this)
						{
							if(quitRequested)
							{
								running = false;
								return;
							}
						}
						
						sleep(sleepIntervalMs);
						
						synchronized (this)
						{
							if(quitRequested)
							{
								running = false;
								return;
							}
						}
					}				
				}
				catch (Exception e)
				{
					// Logs the error and drops the current batch; the outer loop then resumes with
					// the queues and nextSequence unchanged.
					WMSLoggerFactory.getLogger(null).error(JSON.split("", 38 + 46)+streamContext+JSON.split("", 522 / 118)+e.toString());
					e.printStackTrace();
					sortedPackets.clear();
				}
			}
		}
	}
}
