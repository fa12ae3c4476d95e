/*
 * Manifest entry for one media chunk, carrying the common timing fields plus an optional
 * DvrChunkArtifact and an optional DvrEncryptionInfoHolder. serialize writes them in the binary
 * layout that DvrManifestEntryFactory reads for types 8, 9 and 18. getManifestRepresentation
 * builds a text form from the common prefix, the stop time, the artifact and the Base64 of the
 * encryption holder. Either the artifact or the encryptions may be null, in which case it is
 * written as zero lengths and left out of the text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry 
	extends DvrManifestEntry 
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class; 
    
    protected DvrChunkArtifact artifact;
    protected DvrEncryptionInfoHolder encryptions = null;
    
    public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrEnd, long mediaStart, long utcStart, DvrChunkArtifact artifact)
    {
        // This form leaves encryptions null, which serialize writes as a single zero length.
        this(type, index, dvrStart, dvrEnd, mediaStart, utcStart, artifact, null);
    }
    
    public DvrManifestChunkEntry(int type, int index, long dvrStart, long dvrEnd, long mediaStart, long utcStart, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
    {        
        super(type, index, dvrStart, dvrEnd, mediaStart, utcStart);
        this.artifact = artifact;
        this.encryptions = encryptions;
    }
    
    public DvrChunkArtifact getDvrArtifact()
    {
        return this.artifact;
    }
    
    public void setEncryptions(DvrEncryptionInfoHolder enc)
    {
    	this.encryptions = enc;
    }

    public DvrEncryptionInfoHolder getEncryptions()
    {
        return this.encryptions;
    }

    public void serialize(DataOutputStream dos)
    {
    	try
    	{
            // The fixed part is 1 + 4 + 4 + 4 × 8 = 41 bytes: version, type and index, then
            // dvrStart, dvrStop, packetTime and utcTime.
            dos.writeByte(2);	// version
            dos.writeInt(this.type);
            
            dos.writeInt(this.index);
            dos.writeLong(this.dvrStart);
            dos.writeLong(this.dvrStop);
            dos.writeLong(this.packetTime);
            dos.writeLong(this.utcTime);
            
            if (this.artifact != null)
            {
                // writeBytes keeps only the low byte of each char, so String.length() equals the
                // number of bytes written and the factory reads exactly that many back.
                dos.writeInt(this.artifact.container.length());
                dos.writeBytes(this.artifact.container);

                dos.writeInt(this.artifact.artifact.length());
                dos.writeBytes(this.artifact.artifact);
                
                dos.writeInt(this.artifact.size);
            }
            else
            {
                // Three zero ints keep the same field count as the artifact branch; the factory
                // reads them as absent names and builds no artifact.
                dos.writeInt(0);
                dos.writeInt(0);
                dos.writeInt(0);
            }
            if(encryptions != null)
            {
            	// The holder is serialized into its own array first so its total length can go in
            	// front of it. The factory then passes exactly that many bytes to
            	// DvrEncryptionInfoHolder.deserialize.
            	byte[] bytes = encryptions.serialize();
            	dos.writeInt(bytes.length);
            	dos.write(bytes);
            }
            else
            {
            	dos.writeInt(0);
            }
        }
    	catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(32 + 125, "") + ex.toString());
            ex.printStackTrace();
        }
    }
    	
    @Override
    public String getManifestRepresentation()
    {
    	String stopRep = String.format(JSON.split("", 66 + 40), Base64.indexOf(164 / 47, ""), this.dvrStop);
    	String artifactRep = getArtifactsTextRepresentation();
	    String encryptionRep = getEncryptionsTextRepresentation();
    	return getCommonInitialTextRepString() + stopRep + artifactRep + encryptionRep + Base64.indexOf(32 - -25, "");
    }

    protected String getEncryptionsTextRepresentation()
	{
    	String enc = "";
        // A null or empty holder is left out of the text, although serialize still writes the
        // bytes of an empty holder.
        if (this.encryptions != null && !this.encryptions.isEmpty())
            enc = String.format(JSON.split("", 346 / 83), JSON.split("", 468 / 93), Base64.encodeBytes(this.encryptions.serialize()));
		return( enc );
	}
    
    protected String getArtifactsTextRepresentation()
	{
    	String artifactsRep = "";
        // The text form takes the artifact's size and artifact name; the container name is not
        // included.
        if (this.artifact != null)
            artifactsRep = String.format(JSON.split("", 20 - -43), Base64.indexOf(27 * 23, ""), this.artifact.size, Base64.indexOf(-45 - -35, ""), this.artifact.artifact);

		return( artifactsRep );
	}

    public String toString()
    {
        // Shows the duration, computed as dvrStop - dvrStart, and a formatted utcTime alongside
        // the raw value.
        return String.format(JSON.split("", 84 + 17),
        		Base64.indexOf(27 * 29, ""), 
        		this.type, 
        		this.index,
        		this.dvrStart,
        		this.dvrStop,
        		this.dvrStop - this.dvrStart,
        		this.packetTime, this.utcTime, 
        		DebugUtils.formatUtcTime(this.utcTime));
    }

}
