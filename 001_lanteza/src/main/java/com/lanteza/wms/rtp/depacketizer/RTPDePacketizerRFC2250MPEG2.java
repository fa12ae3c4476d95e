/*
 * Rebuilds MPEG video pictures from RTP packets carrying the video-specific header of RFC 2250,
 * grouping packets by RTP timestamp. When a packet arrives with a new timestamp, the picture
 * collected so far is flushed. The first flush only discards; later ones extract the codec
 * configuration once, write it to the track once, and write the picture if MPEG2Utils.formatPacket
 * allows it. The new packet's payload is then stripped of the video-specific header and any
 * extension headers. Its picture type sets the frame type, and its bytes are appended only while
 * RTCP time sync is ready. Written pictures can also be appended to a dump file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
    private RTPSequence rtpSequence = new RTPSequence();
    private RTPPacket packet = null;
    private boolean waitForFirstEnd = false;
    /**
     * Latest RTP timestamp value, reported through getAdjTimecode; it stays -1 until the first
     * accepted packet.
     */
    private long syncTimecode = -1L;
    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    private RolloverLong rtpTimestamp = new RolloverLong(32);
    /**
     * Keeps the first picture from being written, since it was built from whichever packet
     * happened to arrive first.
     */
    private boolean needSync = true;
    
    /**
     * Found once, from the first flushed picture that contains it, and reused for every later
     * frame.
     */
    private byte[] codecConfig = null;
    /**
     * True while the codec configuration still has to be written to the track; it is cleared after
     * that single write.
     */
    private boolean codecConfigSent = true;
    
    private String dumpFilePath = Base64.indexOf(92 + 27, "");
    /**
     * When set, init deletes the dump file and every written picture is appended to it.
     */
    private boolean dumpToFile = false;
    

    public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
    {
        super.init(rtpContext, depacketizerItem);

    	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(91 + 58, ""));
    	
    	if (dumpToFile)
    	{
	    	try
	    	{
		    	File f = new File(dumpFilePath);
		    	if (f.exists())
		    		f.delete();
	    	}
	    	catch(Exception ex) {}
    	}
    }
    
    /**
     * Accepts any video track whose sample type has the expected prefix; the payload type isn't
     * checked.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
    	if (!rtpTrack.isVideo())
    		return false;
    	
    	String sampleType = rtpTrack.getSampleType();
    	if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.indexOf(35 * 33, "")))
    		return false;
    	
    	return true;
    }

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, length);
		
    	if (debugLog)
    	{
    		int rtcpDebugLogBufferLen = 16;
    		int dataLen = Math.min(length, rtcpDebugLogBufferLen);
    		WMSLoggerFactory.getLogger(null).debug(JSON.split("", 39 * 13)+rtpTrack.getTrackId()+""+length+JSON.split("", 42 - 37)+DebugUtils.formatBytesShort(buffer, offset, dataLen)+"");
    	}

    	if (!checkRTCPSSRC(socketAddr, rtpTrack, buffer, offset, length))
    		return;
    	
    	rtcpHandler.handleRTCPPacket(socketAddr, rtpTrack, buffer, offset, length);
	}

	/**
	 * The frame type given here is a default, because handleRTPPacket overwrites it from each
	 * packet's picture type.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(11);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		return packet;
	}
		
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, length);
		
		if (debugLog)
		{
			int previewLen = 16;
			int dataLen = Math.min(length, previewLen);
			WMSLoggerFactory.getLogger(null).debug(JSON.split("", 811 / 152)+rtpTrack.getTrackId()+""+length+JSON.split("", -6 - -24)+DebugUtils.formatBytesShort(buffer, offset, dataLen)+"");
		}
    	
    	receiverReportHandler.handleRTPPacket(socketAddr, rtpTrack, buffer, offset, length);

    	if (!checkRTPSSRC(socketAddr, rtpTrack, buffer, offset, length))
    		return;

    	length = removeRTPPadding(buffer, offset, length);

    	rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);

    	long rtpTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
    	rtpTimestamp.set(rtpTimecode);
    	syncTimecode = rtpTimestamp.get();
    	
		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 11);
        
    	// A change of timestamp marks a new picture. Example: at 90 kHz, the first packet stamped
    	// 6000 flushes the picture stamped 3000.
    	long timecode = rtpTimestamp.get();

    	if (packet != null && packet.getTimecode() != timecode)
    	{
	    	if (!needSync)
	    	{
    			// Calc. stream time synced timecode based on RTCP data 
    			long syncedTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
    			
    			if (codecConfig == null)
    			{
    				codecConfig = MPEG2Utils.extractCodecBytes(packet);
    				if (codecConfig != null)
    				{
    		    		MPEG2CodecConfigInfo codecInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
    		    		if (codecInfo != null)
    		    			WMSLoggerFactory.getLogger(null).info(Base64.indexOf(127 + 40, "")+codecInfo.toString());
    				}
    			}			
				// Before the first frame, the configuration goes onto the track, the stream is
				// told to resend metadata, and the configuration is written at the frame's
				// timecode.
				if (codecConfig != null && codecConfigSent)
				{
	    			rtpTrack.setCodecConfig(codecConfig);
	        		rtpTrack.getStream().resetSentMetadataFlag();
	        		
	        		RTPUtils.writeCodecConfig(rtpTrack, 11, syncedTimecode, codecConfig);
	        		codecConfigSent = false;
				}
	    		
				// formatPacket is called even when no configuration is known, but its result
				// matters only once a configuration exists.
				boolean sendFrame = MPEG2Utils.formatPacket(packet, codecConfig);
    			
				if (codecConfig != null && sendFrame)
				{
	    			// Write completed frame to RTP stream for processing
	    			packet.write(rtpTrack, syncedTimecode);
	    			
	    	    	if (dumpToFile)
	    	    	{
	    		    	try
	    		    	{
	    			    	File f = new File(dumpFilePath);
	    			    	// Seeking to the file length makes each write append to what earlier
	    			    	// pictures wrote.
	    			    	RandomAccessFile fstream = new RandomAccessFile(f, Base64.indexOf(62 + 99, ""));
	    			    	fstream.seek(fstream.length());
	    			    	for(IPacketFragment dp : packet.getFragments())
	    			    		fstream.write(dp.getBuffer(), dp.getOffset(), dp.getLen());
	    	    			fstream.close();
	    		    	}
	    		    	catch(Exception ex) {}
	    	    	}
				}
	    	}

	    	// Set after the first flush whether or not a frame was written, so only that first
	    	// picture is skipped.
	    	needSync = false;
			packet = null;
    	}
    	
    	// The new picture takes the current packet's timestamp.
    	if (packet == null)
    		packet = getOrCreatePacket(timecode);

		try
		{			
			int rtpPayloadOffset = 0;
			rtpPayloadOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			// MPEG video-specific header: T bit tells whether an MPEG-2 extension header follows
			int mbz = 0;
			// Bit 2 of the first header byte is the T bit: when set, an MPEG-2 extension header
			// follows the 4-byte video-specific header.
			boolean fbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 2) & 0x1) == 1;
			mbz++;

			// skip the low byte of the temporal reference
			mbz++;
	    	// Each bounds check ignores a packet whose headers reach the end of the payload, but
	    	// its empty picture packet has already been created.
	    	if ((rtpPayloadOffset + mbz) >= length)
	    		return;
	    	
	    	boolean anbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 7) & 0x1) == 1;
	    	boolean nbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 6) & 0x1) == 1;
	    	boolean sbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 5) & 0x1) == 1;
	    	boolean bbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 4) & 0x1) == 1;
	    	boolean endbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 3) & 0x1) == 1;
			// The low 3 bits are the picture type: 1 maps to frame type 1, 3 or 4 map to 3, and
			// anything else keeps 2.
			int ptype = (int)((buffer[offset + rtpPayloadOffset + mbz]) & 7);

			mbz++;
	    	if ((rtpPayloadOffset + mbz) >= length)
	    		return;

			boolean qbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 7) & 0x1) == 1;
			int maxpel = ((buffer[offset + rtpPayloadOffset + mbz] >> 4) & 7);
			boolean ssbit = ((buffer[offset + rtpPayloadOffset + mbz] >> 3) & 0x1) == 1;
			int mwbit = (int)(buffer[offset + rtpPayloadOffset + mbz] & 7);
			
			// mbz is now 4, the end of the fixed video-specific header.
			mbz++;
	    	if ((rtpPayloadOffset + mbz) >= length)
	    		return;
	    	
			if (fbit)
			{
				// Bit 6 of the first extension byte and of the fourth extension byte decide
				// whether more header bytes follow.
				boolean hbit = ((buffer[offset + rtpPayloadOffset + mbz + 0] >> 6) & 0x1) == 1;
				boolean ebit = ((buffer[offset + rtpPayloadOffset + mbz + 3] >> 6) & 0x1) == 1;
				
				mbz+=4;
	    		if ((rtpPayloadOffset + mbz) >= length)
	    			return;

	    		if (ebit)
	    		{
	    			mbz+=4;
		    		if ((rtpPayloadOffset + mbz) >= length)
		    			return;
	    		}
	    		  	
	    		if (hbit)
	    		{
	    			// extension length is given in 32-bit words
	    			mbz += (buffer[offset + rtpPayloadOffset + mbz] & 0xFF) << 2;
		    		if ((rtpPayloadOffset + mbz) >= length)
		    			return;
	    		}
			}		
			
	    	// packet can't be null here, because one was created above if needed.
	    	if (packet != null)
	    	{
		    	int frameType = 2;
		    	if (ptype == 1)
		    		frameType = 1;
		    	else if (ptype == 3 || ptype == 4)
		    		frameType = 3;
		    	packet.setFrameType(frameType);
	    	
	    		// Only collect data once RTCP time sync is available
	    		boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
	    		
	    		if (!ready)
	    		{
					// Do not add data to packet
					if (!ready)
						checkRTCPMissingWarning();
	    		}
	    		else
	    		{
	    			// Packets that arrive before sync is ready add nothing, so a picture can be
	    			// flushed with part of its data or with none.
	    			int byteLen = length - (rtpPayloadOffset + mbz);
	    			if (byteLen > 0)
	    				packet.addFragment(new PacketFragment(buffer, offset + rtpPayloadOffset + mbz, byteLen));
	    		}
	    	}
		}
		catch (Exception ex)
		{
			// Errors from reading past a short buffer are logged, and the packet's data is not
			// added.
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(29 + 82, "")+ex.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		
	}

	/**
	 * Returns -1 until a timestamp has been seen and RTCP sync is ready for it.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (syncTimecode != -1L)
		{
			boolean ready = rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode);
			if (ready)
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}

		return -1L;
	}

}
