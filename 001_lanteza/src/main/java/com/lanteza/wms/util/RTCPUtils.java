/*
 * Builds RTCP sender-report packets from a fixed template and converts millisecond times into
 * 64-bit NTP timestamps. NTP seconds fill the high 32 bits and the fraction of a second fills the
 * low 32 bits.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	/**
	 * This is 2^32 seconds after the NTP origin, expressed in Unix milliseconds; times from this
	 * point on are counted from here.
	 */
	protected final static long msb0baseTime = 2085978496000L;
    protected final static long msb1baseTime = -2208988800000L;
	
	public static final byte[] SR_PACKET = {};
	
    static public byte[] createSenderReport(RTPTrack rtpTrack, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount){
        
        byte[] packetData = null;
        try{
            // The template is copied so the shared constant array is never written to.
            packetData = new byte[SR_PACKET.length];
            System.arraycopy(SR_PACKET, 0, packetData, 0, packetData.length);
            
            // The header fields sit at fixed offsets: the SSRC at byte 4, the NTP timestamp at
            // bytes 8 to 15, the RTP timestamp at 16, the packet count at 20 and the octet count
            // at 24.
            int pos = 4;
            BufferUtils.longToByteArray(rtpTrack.getSSRC(), packetData, pos, 4);
            pos += 4;
            BufferUtils.longToByteArray(ntpTimestamp, packetData, pos, 8);
            pos += 8;
            BufferUtils.longToByteArray(rtpTimestamp, packetData, pos, 4);
            pos += 4;
            BufferUtils.longToByteArray(packetCount, packetData, pos, 4);
            pos += 4;
            BufferUtils.longToByteArray(octetCount, packetData, pos, 4);
        }
        catch(Exception e){
            // On failure the error is logged, and the return value is null or the array filled so
            // far.
            WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.indexOf(75, "") + e.toString());
            e.printStackTrace();
        }
        
        
        return packetData;
    }
    
    static public long toNtpTime(long time)
    {
        // times before msb0baseTime are counted from 1900 and get the high bit set,
        // later times are counted from msb0baseTime
        
        boolean msb1 = (time < msb0baseTime);
        if (msb1)
            time = time - msb1baseTime;
        else
            time = time - msb0baseTime;
        
        long secs = time / 1000;
        long ms = time % 1000;
        
        // The milliseconds are scaled to units of 2^-32 seconds; for example, ms = 500 gives 500 ×
        // 4294967296 / 1000 = 2147483648 (0x80000000).
        long lsb = ((ms * 0x100000000L) / 1000);
        
        if (msb1)
            secs = secs | 0x80000000L;
        
        // Example: time 0 counts from the NTP origin, giving secs = 2208988800 and lsb = 0, so the
        // result is 2208988800 shifted left by 32.
        return (secs << 32) | lsb;
    }
}
