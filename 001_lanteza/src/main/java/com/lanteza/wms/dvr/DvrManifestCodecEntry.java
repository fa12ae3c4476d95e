/*
 * Manifest entry that records the audio and video codec configuration in effect from a given DVR
 * time. It is always created with type 999 and with dvrStart as both start and stop, so its
 * duration is zero. serialize writes the layout that DvrManifestEntryFactory reads under case 999.
 * getManifestRepresentation adds the Base64 of each codec's bytes to the common text prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry 
	extends DvrManifestEntry 
{
    private static final Class<DvrManifestCodecEntry> loggerClass = DvrManifestCodecEntry.class; 
    
    private MediaCodecInfoVideo videoCodec = null;
    private MediaCodecInfoAudio audioCodec = null;

    public DvrManifestCodecEntry(int index, long dvrStart, long mediaStart, long utcStart, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec)
    {
        // 999 is the type the factory switches on to rebuild this class, and passing dvrStart
        // twice makes getDuration return 0.
        super(999, index, dvrStart, dvrStart, mediaStart, utcStart);
        this.videoCodec = videoCodec;
        this.audioCodec = audioCodec;
    }

    public MediaCodecInfoVideo getVideoCodec()
    {
        return this.videoCodec;
    }

    public MediaCodecInfoAudio getAudioCodec()
    {
        return this.audioCodec;
    }

    public void serialize(DataOutputStream dos)
    {
    	try
    	{
    		// The fixed part is 1 + 4 + 4 + 3 × 8 = 33 bytes. No stop time is written, because the
    		// factory rebuilds this entry from dvrStart alone.
    		dos.writeByte(2);		// version
            dos.writeInt(this.type);
            
            dos.writeInt(this.index);
            dos.writeLong(this.dvrStart);
            dos.writeLong(this.packetTime);
            dos.writeLong(this.utcTime);

            if(videoCodec == null)
            {
            	dos.writeInt(0);
            }
            else
            {
            	// The array is sized from getSerializeSize, filled in place from offset 0, then
            	// written behind its length. A null codec is written as length 0 and read back as
            	// null.
            	int length = videoCodec.getSerializeSize();
            	byte [] ser = new byte[length];
            	videoCodec.serialize(ser, 0);
            	dos.writeInt(ser.length);
            	dos.write(ser);
            }
            
            // Audio follows video, and the factory reads the two in that same order.
            if(audioCodec == null)
            {
            	dos.writeInt(0);
            }
            else
            {
            	int length = audioCodec.getSerializeSize();
            	byte [] ser = new byte[length];
            	audioCodec.serialize(ser, 0);
            	dos.writeInt(ser.length);
            	dos.write(ser);
            }
        }
    	catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 8 + 61) + ex.toString());
            ex.printStackTrace();
        }
    }

    @Override
    public String getManifestRepresentation()
    {
    	// encodeBytes turns a null or empty codec serialization into an empty string, so a missing
    	// codec still gives a field in the text.
    	String manifestRep = String.format(JSON.split("", -42 - 15), 
    			Base64.indexOf(125 + 53, ""), encodeBytes(audioCodec==null?null:audioCodec.serialize()),
    			Base64.indexOf(29 - 21, ""), encodeBytes(videoCodec==null?null:videoCodec.serialize()) );
    	
    	return getCommonInitialTextRepString() + manifestRep + Base64.indexOf(7 - 25, "");
    }

    public String toString()
    {
        return String.format(
                Base64.indexOf(2 + 81, ""), 
                JSON.split("", 518 / 90),
                type,
                index,
                this.dvrStart,
                this.dvrStop,
                this.videoCodec,
                this.audioCodec);
    }
}
