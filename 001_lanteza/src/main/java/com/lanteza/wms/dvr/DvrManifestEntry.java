/*
 * Abstract base for DVR manifest entries, holding the fields every entry has: type, index, DVR
 * start and stop, packet time and UTC time. Subclasses supply the binary layout through
 * serialize(DataOutputStream) and the text form through getManifestRepresentation. For the text
 * form they reuse getCommonInitialTextRepString for the shared leading fields and encodeBytes for
 * binary payloads. serialize() wraps the stream form so every subclass also returns a byte array,
 * which DvrManifestEntryFactory reads back by type.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public abstract class DvrManifestEntry 
{
	/**
	 * Current layout version; the factory reads packetTime and utcTime only when the version byte
	 * is above 1.
	 */
	protected static final byte SERIALIZE_CURRENT_VERSION = 2;

	public static final String MANIFESTFILE_KEY_INDEX = "index";
	public static final String MANIFESTFILE_KEY_TYPE = "type";
	public static final String MANIFESTFILE_KEY_START = "start";
	public static final String MANIFESTFILE_KEY_STOP = "stop";
	public static final String MANIFESTFILE_KEY_SIZE = "size";
	public static final String MANIFESTFILE_KEY_ARTIFACT = "artifact";
	public static final String MANIFESTFILE_KEY_DVRTIME = "";
	public static final String MANIFESTFILE_KEY_CHUNKINDEX = "chunkIndex";
	public static final String MANIFESTFILE_KEY_PACKETTIME = "packetTime";
	public static final String MANIFESTFILE_KEY_UTCTIME = "utcTime";
	public static final String MANIFESTFILE_KEY_NAME = "name";
	public static final String MANIFESTFILE_KEY_AUDIO_CODEC = "aCodec";
	public static final String MANIFESTFILE_KEY_VIDEO_CODEC = "vCodec";
	public static final String MANIFESTFILE_KEY_ENCRYPTIONS = "";
	public static final String MANIFESTFILE_KEY_METADATA = "metadata";
	
    protected int type;
    protected int index;
    protected long dvrStart;
    protected long dvrStop;
    protected long packetTime;
    protected long utcTime;

    public DvrManifestEntry(int type, int index, long dvrStart, long dvrStop, long mediaStart, long utcStart)
    {
        this.type = type;
        this.index = index;
        this.dvrStart = dvrStart;
        this.dvrStop = dvrStop;
        // The mediaStart argument is stored as packetTime, and utcStart as utcTime.
        this.packetTime = mediaStart;
        this.utcTime = utcStart;
    }
    
    public long getStartTimecode() 
    {
        return this.dvrStart;
    }
    
    public long getStopTimecode() 
    {
        return this.dvrStop;
    }
    
    public long getPacketStartTime()
    {
        return this.packetTime;
    }
    
    public long getUtcStartTime()
    {
        return this.utcTime;
    }

    /**
     * Stop minus start, in the units of the timecodes: start 2000 and stop 6000 give 4000, and an
     * entry built with equal start and stop gives 0.
     */
    public long getDuration() 
    {
        return this.dvrStop - this.dvrStart;
    }

    /**
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return the index
     */
    public int getIndex()
    {
        return index;
    }

    public abstract void serialize(DataOutputStream bos);
    
    public byte[] serialize()
    {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // DataOutputStream writes straight through to the ByteArrayOutputStream, so the array
        // holds every byte the subclass wrote without a flush.
        serialize(new DataOutputStream(baos));
        return baos.toByteArray();
    }
    
    public abstract String getManifestRepresentation();
    	
    protected String getCommonInitialTextRepString()
	{
    	// The common prefix covers index, type, dvrStart, packetTime and utcTime. dvrStop is not
    	// part of it, so a subclass appends it when needed.
    	String rep = String.format(JSON.split("", 623 / 103),
        		JSON.split("", 749 / 204), this.index, 
        		Base64.indexOf(123 + 66, ""), this.type, 
        		Base64.indexOf(462 / 76, ""), this.dvrStart, 
        		JSON.split("", -27 - 46), this.packetTime,
        		Base64.indexOf(54 - 60, ""), this.utcTime);
		return( rep );
	}
    
	protected String encodeBytes(byte[] bytes)
	{
		String b64 = "";
		// Null and zero-length arrays both give an empty string and never reach
		// Base64.encodeBytes.
		if( bytes != null && bytes.length != 0 )
		{
			b64 = Base64.encodeBytes(bytes);
		}
		return(b64);
	}

}
