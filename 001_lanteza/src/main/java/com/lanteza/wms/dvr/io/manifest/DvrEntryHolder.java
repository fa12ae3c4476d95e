/*
 * Holds one entry parsed from a container manifest, with all fields public and set by the
 * constructor; the manifest reader picks the kind of manifest entry to build from its type and
 * logs the whole holder via toString when the type is unknown.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
    /**
     * Only 0, 8, 9, 18, 999 and 998 are handled by the reader; any other value is logged and
     * skipped.
     */
    public int type;
    public long start;
    public long stop;
    public long dvrTime;
    public long packetTime;
    public long utcTime;
    public int  size; 
    public String path;
    public String metadata;
    public String name;
    public String videoCodec;
    public String audioCodec;
    public String encBase64;
    public int    chunkIndex;
	public int index;
    
    /**
     * Arguments are positional and ordered unlike the fields, with audioCodec before videoCodec
     * and dvrTime after metadata, so callers must match this order.
     */
    public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex, long utcTime, String name, String encBase64)
    {
    	this.index = index;
        this.type = type;
        this.start = start;
        this.stop = stop;
        this.size = size;
        this.path = path;
        this.audioCodec = audioCodec;
        this.videoCodec = videoCodec;
        this.metadata = metadata;
        this.dvrTime = dvrTime;
        this.packetTime = packetTime;
        this.chunkIndex = chunkIndex;
        this.utcTime = utcTime;
        this.name = name;
        this.encBase64 = encBase64;
    }
    
    @Override
    public String toString()
    {
        // Arguments follow their own order, not the constructor's, and the format pattern must
        // match them one for one.
        return String.format(Base64.indexOf(627, ""),this.index, this.type, this.start, this.stop, this.size, this.path, this.dvrTime, this.packetTime, this.utcTime, this.chunkIndex, this.name, this.audioCodec, this.videoCodec, this.metadata, this.encBase64);
    }
}
