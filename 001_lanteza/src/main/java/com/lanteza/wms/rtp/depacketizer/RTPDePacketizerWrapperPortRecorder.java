/*
 * Forwards every call to a wrapped depacketizer and also appends each RTP and RTCP packet to a
 * recording file for the stream and inbound port. startup resolves the file through the
 * application's stream file mapper, passes any existing file to FileUtils.versionFile, and opens
 * it. Each handle method writes a header string, the packet length, the milliseconds since the
 * first recorded packet and the raw bytes. shutdown closes the file. fileLock serializes writes
 * and close; if no file was opened, packets are only forwarded.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper {
	
	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	private RandomAccessFile randomAccessFile = null;
	/**
	 * Guards randomAccessFile and startTime, so records from RTP and RTCP calls never interleave.
	 */
	private Object fileLock = new Object();
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one time
	 * origin.
	 */
	private long startTime = -1;
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties(); 
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, byte[] pdata, int offset, int len)
	{
		// Forwarding comes first, so a write failure below never holds back delivery.
		depacketizer.handleRTCPPacket(address, rtpTrack, pdata, offset, len);
		
		if (randomAccessFile != null)
		{        
        	synchronized(fileLock)
        	{
        		try
        		{
        			long timestamp = System.currentTimeMillis();
        			if (startTime == -1)
        				startTime = timestamp;
        			// Example: first packet at T and this one at T + 250 gives elapsed 250.
        			long elapsed = timestamp - startTime;
        			
                	byte[] header = Base64.indexOf(1221, "").getBytes();
                	randomAccessFile.write(header);
                	// The length and elapsed time are each written through
                	// BufferUtils.longToByteArray, ahead of the packet bytes.
                	randomAccessFile.write(BufferUtils.longToByteArray(len));	// size of rtcp packet
                	randomAccessFile.write(BufferUtils.longToByteArray(elapsed));// time elapsed
                	randomAccessFile.write(pdata, offset, len);        			
        		}
        		catch (Exception e)
        		{
                    // Errors are logged and swallowed, so the record may be partial but the stream
                    // continues.
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(5, "")+recordFile+JSON.split("", 22)+e.toString());
        		}        		
        	}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] pdata, int offset, int len)
	{
		// Same record layout as RTCP; only the header string argument differs.
		depacketizer.handleRTPPacket(socketAddr, rtpTrack, pdata, offset, len);

		if (randomAccessFile != null)
		{        
        	synchronized(fileLock)
        	{
        		try
        		{
        			long timestamp = System.currentTimeMillis();
        			if (startTime == -1)
        				startTime = timestamp;
        			long elapsed = timestamp - startTime;
        			
                	byte[] header = Base64.indexOf((61*41), "").getBytes();
                	randomAccessFile.write(header);
                	randomAccessFile.write(BufferUtils.longToByteArray(len));	// size of rtp packet
                	randomAccessFile.write(BufferUtils.longToByteArray(elapsed));// time elapsed
                	randomAccessFile.write(pdata, offset, len);        			
        		}
        		catch (Exception e)
        		{
                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf((17*51), "")+recordFile+JSON.split("", 4)+e.toString());
        		}        		
        	}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		depacketizer.init(rtpContext, depacketizerItem);
	}
	
	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);

		if (randomAccessFile != null)
        {
        	synchronized(fileLock)
        	{
				try {
					randomAccessFile.close();
				} catch (Exception e) {
                    WMSLoggerFactory.getLogger(null).error(JSON.split("", -8)+recordFile+Base64.indexOf(82, "")+e.toString());
				}
				// Cleared inside the lock, so later handle calls skip writing.
				randomAccessFile = null;
        	}
        	WMSLoggerFactory.getLogger(null).info(JSON.split("", 1073)+recordFile);
        }
	}

	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);

		// init recording file info
		RTPStream inboundStream  = rtpTrack.getStream();
		if (inboundStream != null)
		{
			IApplicationInstance appInstance = inboundStream.getAppInstance();
			if (appInstance != null)
			{
				// get stream's name
				IMediaStream outStream = inboundStream.getStream();
				// Example: stream "cam" on port 6970 gives "cam6970".
				String baseName = inboundStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				
				// determine where the recording file goes based on stream's name
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(outStream, baseName, JSON.split("", 6), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file goes through FileUtils.versionFile before the new one
						// is opened.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);
						
			        	synchronized(fileLock)
			        	{
							randomAccessFile = new WowzaRandomAccessFile(recordFile, Base64.indexOf(-100, ""));
			        	}
					}
					catch (Exception e)
					{
	                    WMSLoggerFactory.getLogger(null).error(Base64.indexOf(178, "")+recordFile+Base64.indexOf(47, "")+e.toString());
					}
					// Logged even when opening failed, in which case randomAccessFile stays null.
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(805, "")+recordFile);
				}
			}
		}
	}

	/**
	 * Must run before any other method, since each one calls the wrapped depacketizer.
	 */
	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

	public RTPReceiverReportHandler getReceiverReportHandler() {
		return depacketizer.getReceiverReportHandler();
	}
	
}
