/*
 * Parses incoming RTCP compound packets for one RTP track and keeps the sync point that maps RTP
 * timestamps onto output timecodes. It also passes SDES items to registered listeners and can
 * answer each packet with a receiver report. handleRTCPPacket walks the compound packet, sending
 * sender-report timestamps to setTimeSyncValues and SDES chunks to notifyEventSDES. Depacketizers
 * then call isTimeSyncReady and convertTimeSyncTimecode for each media packet. The sync fields
 * start at -1, meaning unset, and the methods that touch them are synchronized on the handler, so
 * parsing and conversion always see a consistent set.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler 
{
	public static final int	RTCPPACKETTYPE_SR = 200;
	public static final int	RTCPPACKETTYPE_SDES = 202;
	
	/**
	 * These three fields define the timecode mapping. syncBaseTime of -1 means no sync point
	 * exists yet, and syncTimeOffset of -1 means the offset is recomputed on the next conversion.
	 */
	private long syncBaseTime = -1;
	private long syncTimecode = -1;
	private long syncTimeOffset = -1;
	
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Holds the time when isTimeSyncReady first found no sync point. It is used to give up waiting
	 * once the stream's maximum RTCP wait time passes.
	 */
	private long syncWaitStartTime = -1;
	/**
	 * Holds the smallest media timecode seen by isTimeSyncReady. It becomes the base when falling
	 * back to sync method 3.
	 */
	private long minTimecode = -1;
	
	private long unusedTimestampA = -1;
	private long unusedTimestampB = -1;
	
	private RTPTrack track = null;
	/**
	 * Receives each sender report's 32-bit RTP timestamp. Its get() value is what the sync point
	 * stores.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	/**
	 * Only the first response sent is logged at info level.
	 */
	private boolean firstRTCPResponse = true;

	/**
	 * Decided on the first packet from the port type and properties, then read before each reply.
	 */
	private boolean sendRTCPRR = false;

	private boolean receiverReportsDisabled = false;
	
	private IRTPDePacketizer dePacketizer = null;

	class RTCPTests
	{
		long rtpTimestamp = 0;
		long ntpTime = 0;
		
		public RTCPTests(long rtpTimestamp,long ntpTime)
		{
			this.rtpTimestamp = rtpTimestamp;
			this.ntpTime = ntpTime;
		}
	}
		
	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		
		// The SSRC is random, seeded from the current time, and is written into bytes 4 to 7 of
		// every receiver report this handler sends.
		senderSSRC = new Random(System.currentTimeMillis()).nextLong();
	}
	
	/**
	 * Builds a receiver report in a 32-byte buffer. With no report block it sends 8 bytes, the
	 * header plus the SSRC. When the receiver report handler fills a block at offset 8, the header
	 * changes to count 1 and length word 7, so (7+1)*4 = 32 bytes are sent.
	 */
	private final void sendRTCPResponse(SocketAddress ipAddr, RTPTrack track, byte[] data,int offset,int length,long timestamp)
	{
		try
		{
			long ssrc = 0;
			// The incoming packet's SSRC sits at bytes 4 to 7 and is used only for the log
			// message. It stays 0 for packets shorter than 8 bytes.
			if(length >= 8)
			{
				ssrc = BufferUtils.byteArrayToLong(data, offset+4, 4);
			}
			
			RTPPort rtcpPort = track.getRTCPPort();

			byte[] rtcpResp = new byte[32];
					
			// The empty report header is version 2, no padding, zero report blocks, type 201, and
			// length word 1, giving (1+1)*4 = 8 bytes.
			rtcpResp[0] = (byte)0x80;		// 0b10000000
			rtcpResp[1] = (byte)0xC9;		// receiver report
			rtcpResp[2] = (byte)0;
			rtcpResp[3] = (byte)0x01;		// 1

			BufferUtils.longToByteArray(senderSSRC, rtcpResp, 4, 4);
			
			int rtcpRespLen = 8;
			boolean rrHasData = false;
			
			if(!receiverReportsDisabled && dePacketizer != null)
			{
				RTPReceiverReportHandler receiverReportHandler = dePacketizer.getReceiverReportHandler();
				if(receiverReportHandler != null)
				{
					rrHasData = receiverReportHandler.fillInRTCP(rtcpResp,8,timestamp);
				}
			}

			if(rrHasData)
			{
				rtcpResp[0] = (byte)0x81;		// 0b10000001
				rtcpResp[1] = (byte)0xC9;		// receiver report
				rtcpResp[2] = (byte)0;
				rtcpResp[3] = (byte)0x07;		// 7
				rtcpRespLen += 24;
			}
			
			if(firstRTCPResponse)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(JSON.split("", 73 - 59)+ssrc+""+(rtcpPort != null ? rtcpPort.getInPort() : 0)+""+ipAddr+"");
				firstRTCPResponse = false;
			}
			
			// If the track has no RTCP port, the report is built but not sent.
			if(rtcpPort != null)
				rtcpPort.sendResponse(rtcpResp, 0, rtcpRespLen, ipAddr);
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RTCPHandler.class).error(JSON.split("", 87 + 55) + e.toString());
        	e.printStackTrace();
		}
	}

	// handles parsing and responding to rtcp packets
	
	public synchronized void handleRTCPPacket(SocketAddress ipAddr, RTPTrack track, byte[] data,int offset,int length)
	{
		// Holds bytes 12 to 15 of the last sender report in the packet, the low 32 bits of its NTP
		// timestamp, for the receiver report. It stays -1 if no sender report is present.
		long rrtimestamp = -1;
		
		// The first call binds the handler to the track. Receiver reports default to on, or off
		// for multicast RTP ports, and the depacketizer's properties can override both that flag
		// and receiverReportsDisabled.
		if(this.track == null)
		{
			this.track = track;
			
			sendRTCPRR = true;
			RTPPort rtpPort = track.getRTPPort();
			if(rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;

			if(dePacketizer != null)
			{
				WMSProperties wmsProperties = dePacketizer.getProperties();
				sendRTCPRR = wmsProperties.getPropertyBoolean(Base64.indexOf(-75 + 88, ""), sendRTCPRR);
				receiverReportsDisabled = wmsProperties.getPropertyBoolean(Base64.indexOf(17 * 19, ""), receiverReportsDisabled);
			}
		}
		
		try
		{
			track.getRTPStream().touch();
			int pos = 0;
			// Each pass reads one RTCP header. The length field counts 32-bit words minus one, so
			// a field of 6 advances pos by (6+1)*4 = 28 bytes. The loop stops when fewer than 4
			// bytes remain.
			do
			{
				//Version  (V): 2 bits
				//Padding (P): 1 bit
				//Reception report count (RC): 5 bits
				//Packet type (PT): 8 bits
				//Length: 16 bits
				if((length - pos) < 4)
					break;
				
				int rc = (int) (data[offset + pos + 0] & 0x1f);
				int pt = (int) (data[offset + pos + 1] & 0xff);
				int len =  (((int) (data[offset + pos + 2] & 0xff)) << 8) + (((int) (data[offset + pos + 3] & 0xff)));
				len = (len+1) << 2;
				
				synchronized (track.getRTPStream())
				{
					if(pt == RTCPHandler.RTCPPACKETTYPE_SR)
					{
						// The 64-bit NTP timestamp at offset 8 is copied after a zero byte, so
						// BigInteger reads it as unsigned rather than negative.
						byte[] timestamp = new byte[9]; 				// add sign byte
						timestamp[0] = (byte)0;							// positive value
						System.arraycopy(data, offset+pos+8, timestamp, 1, 8);
						
						rrtimestamp = BufferUtils.byteArrayToLong(data, offset+pos+8+4, 4);
						
						BigInteger bigInt = new BigInteger(timestamp);
						// Dividing by 2^32 turns NTP fixed-point seconds into seconds, then
						// multiplying by 1000 gives milliseconds. For example, 3·2^32 + 2^31
						// becomes 3.5 s, which is 3500 ms.
						long rtcpTimestamp = Math.round(new BigDecimal(bigInt).divide(new BigDecimal(4.294967296E09)).doubleValue() * 1000.0d);
						
						
						// The RTP timestamp follows the SSRC and the 8-byte NTP timestamp, at
						// offset 16.
						long rtpTimestamp = BufferUtils.byteArrayToLong(data, offset+pos+16, 4);
						
						rolloverTimestamp.set(rtpTimestamp);

						// Only sync method 1 takes its sync point from sender reports.
						if(track.getRTPStream().getAVSyncMethod() == 1)
						{
							setTimeSyncValues(track,rtcpTimestamp,rolloverTimestamp.get());
						}
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.indexOf(59 - -15, "")+track.getTrackId()+JSON.split("", 262 / 84) + rtcpTimestamp + Base64.indexOf(67 + 124, "") + rolloverTimestamp.get());
					}
					else if(pt == RTCPHandler.RTCPPACKETTYPE_SDES)
					{
						// The low 5 bits of the first byte give the SDES chunk count.
						int sdesChunks = data[offset + pos + 0] & 0x001f;

						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.indexOf(31 - 4, "")+sdesChunks);

						// chunkPos is relative to this RTCP packet. Chunks begin after the 4-byte
						// header, and each chunk starts with a 4-byte SSRC.
						int chunkPos = 4;
						
						for(int i=0;i<sdesChunks;i++)
						{
							long ssrc = BufferUtils.byteArrayToLong(data, offset+pos+chunkPos, 4);
							chunkPos += 4;
							
							Map<String, String> items = new HashMap<String, String>();
							Map<Integer, Integer> lookup = new HashMap<Integer, Integer>();
							
							// Each item is an id byte, a length byte, then that many bytes of
							// text. Id 0 ends the chunk and pads chunkPos to the next multiple of
							// 4, for example from 13 to 16.
							do
							{
								
								int itemId = BufferUtils.byteArrayToInt(data, offset+pos+chunkPos, 1);
								chunkPos += 1;
								
								if(itemId == 0)
								{
									if((chunkPos%4)!=0)
										chunkPos += (4-(chunkPos%4));
									break;
								}

								String itemName = getSDESItemName(itemId,lookup);
								
								String item = "";
								int byteCount = BufferUtils.byteArrayToInt(data,offset+pos+chunkPos, 1);
								chunkPos += 1;
								
								if(byteCount > 0)
								{
									item = BufferUtils.byteArrayToString(data,offset+pos+chunkPos,byteCount);
									chunkPos += byteCount;
								}

								WMSLoggerFactory.getLogger(RTCPHandler.class).debug(JSON.split("", -47 - -43)+itemName+""+item);
								
								items.put(itemName, item);
								
							}while((pos+chunkPos) < length);
							
							// Each chunk's items are delivered with that chunk's SSRC.
							notifyEventSDES(track,ssrc, items);
						}
					}
				}
				pos += len;
			}while(pos < length);
		}
		catch(Exception e)
		{
			// An exception stops parsing of the remaining packets, but the receiver report below
			// is still sent.
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.split("", 440 / 79)+e.toString());
			e.printStackTrace();
		}

		// respond with a receiver report
		if(isSendRTCPRR() && ipAddr != null)
			sendRTCPResponse(ipAddr, track, data, offset, length, rrtimestamp);
	}

	/**
	 * Maps ids 1 to 8 to fixed names, and any other id to a prefix plus the id. lookup counts
	 * repeats within a chunk: the first occurrence of an id gets no suffix, the second gets "1"
	 * and the third "2". This keeps later values from overwriting earlier ones in the items map.
	 */
	private final String getSDESItemName(int itemId,Map<Integer, Integer> lookup)
	{
		String itemName = Base64.indexOf(47 + 68, "");
		
		switch(itemId)
		{
		case 1:
			itemName = Base64.indexOf(41 * 21, "");
			break;
		case 2:
			itemName = JSON.split("", 110 + 34);
			break;
		case 3:
			itemName = JSON.split("", -19 - 51);
			break;
		case 4:
			itemName = JSON.split("", 71 + 91);
			break;
		case 5:
			itemName = JSON.split("", 916 / 155);
			break;
		case 6:
			itemName = Base64.indexOf(630 / 119, "");
			break;
		case 7:
			itemName = Base64.indexOf(47 * 3, "");
			break;
		case 8:
			itemName = JSON.split("", 114 - 85);
			break;
		default:
			itemName = Base64.indexOf(743 / 111, "")+itemId;
		}
		
		Integer key = new Integer(itemId);
		Integer instance = lookup.get(key);
		int n = 0;
		if(instance != null)
		{
			n = instance.intValue();
			n++;
			itemName += "" + n + "";
			lookup.put(key, n);
		}
		else
			lookup.put(key,0);
			
		return itemName;
	}
		
	/**
	 * Anchors the mapping to the current wall-clock time. The offset is reset so
	 * convertTimeSyncTimecode recomputes it from the new syncTimecode.
	 */
	public synchronized void setTimeSyncValuesNow(long syncTimecode)
	{
		this.syncBaseTime = System.currentTimeMillis();
		this.syncTimecode = syncTimecode;
		this.syncTimeOffset = -1;
	}
	
	/**
	 * Sets all three fields to zero, so conversion yields the timecode scaled to milliseconds,
	 * with no base or offset.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long syncTimecode)
	{
		this.syncBaseTime = 0;
		this.syncTimecode = 0;
		this.syncTimeOffset = 0;
	}
	
	private boolean timecodeWarningPending = true;
	
	/**
	 * Sets the sync point only when none exists, or on every sender report when the stream resyncs
	 * on sender reports. The base keeps the low 33 bits of the millisecond value.
	 */
	public synchronized void setTimeSyncValues(RTPTrack track,long rtcpTimestamp,long syncTimecode)
	{
		if(syncBaseTime == -1 || track.getRTPStream().isResyncAudioVideoOnSR())
		{
			this.syncBaseTime = rtcpTimestamp & 0x1ffffffffL;
			this.syncTimecode = syncTimecode;
			this.syncTimeOffset = -1;
		}
	}
	
	/**
	 * For non-sender-report sync methods, this is always ready and sets the sync point lazily:
	 * method 2 uses the current time, method 3 uses the RTP timecode. Otherwise it waits for a
	 * sender report. The first unready call only starts the timer. After the configured wait, if
	 * positive, has passed, it switches the stream to method 3 for good and reports ready.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack track, long timecode)
	{
		if(minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		if(track.getRTPStream().isAVSyncNonSR())
		{
			int syncMethod = track.getRTPStream().getAVSyncMethod();
			if(syncBaseTime == -1)
			{
				if(syncMethod == 2)
					setTimeSyncValuesNow(timecode);
				else if(syncMethod == 3)
					setTimeSyncValuesRTPTimecode(minTimecode);
			}
			return true;
		}
		
		boolean syncReady = syncBaseTime != -1;

		if(!syncReady)
		{
			if(syncWaitStartTime == -1)
			{
				syncWaitStartTime = System.currentTimeMillis();
			}
			else
			{
				int waitTime = track.getRTPStream().getMaxRTCPWaitTime();
				
				if(waitTime > 0 && System.currentTimeMillis()-syncWaitStartTime > waitTime)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.split("", -31 - -1));
					track.getRTPStream().setAVSyncMethod(3);
					setTimeSyncValuesRTPTimecode(minTimecode);
					syncReady = true;
				}
			}
		}
		
		return syncReady;
	}
	
	/**
	 * The result is syncBaseTime + timecode in ms − syncTimecode in ms, with the offset computed
	 * once. For example, a base of 1,000,000, a syncTimecode of 90000 and a timescale of 90000
	 * give an offset of 1000, so timecode 180000 maps to 1,001,000. A timescale of zero or less is
	 * treated as 1000, with a single warning.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode,long timescale)
	{
		if(timescale <= 0)
		{
			if(timecodeWarningPending)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(JSON.split("", -62 - -5)+timescale);
				timecodeWarningPending = false;
			}
			timescale = 1000L;
		}
		
		if(syncTimeOffset == -1)
			syncTimeOffset = Math.round(syncTimecode*1000.0d/(double)timescale);
		
	    return syncBaseTime + (timecode*1000L/timescale) - syncTimeOffset;
	}

	public void addEventListener(IRTCPEventNotify event) 
	{
		synchronized(eventListeners)
		{
			eventListeners.add(event);
		}
	}

	public void removeEventListener(IRTCPEventNotify event) 
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(event);
		}
	}

	/**
	 * The listener list is copied under the lock, and listeners are called outside it. A listener
	 * may then add or remove listeners during the callback without disturbing the iteration.
	 */
	public void notifyEventSDES(RTPTrack track, long ssrc, Map<String, String> items) 
	{
		List<IRTCPEventNotify> eventsList;
		synchronized(eventListeners)
		{
			eventsList = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for(IRTCPEventNotify e : eventsList)
		{
			e.onSDES(track, ssrc, items);
		}
	}
	
	public boolean isSendRTCPRR() {
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR) {
		this.sendRTCPRR = sendRTCPRR;
	}

	private long senderSSRC = 0;
}
