/*
 * Pairs an entry type with an IndexRange of entry indexes and converts the pair to and from a
 * 13-byte record: a version byte, the type, the start index and the end index. The three-argument
 * constructor keeps the end no lower than the start. The no-argument form leaves type -1 and a
 * default IndexRange for deserialize to fill in. Range queries such as isInRange and isEmpty are
 * passed to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange 
{
	private static final Class<DvrManifestEntryRange> loggerClass = DvrManifestEntryRange.class;
	
	private int type = -1;
	private IndexRange range = new IndexRange();

	DvrManifestEntryRange()
	{
	}
	
    DvrManifestEntryRange(int type)
	{
        // Uses -1 for both indexes because this form is given no index.
        this(type, -1, -1);
    }
    
    public DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
        this.type = type;
        // An end below the start is raised to the start, so (type, 5, 3) gives the range 5 to 5.
        if(endIndex < startIndex)
        	endIndex = startIndex;
        range = new IndexRange(startIndex, endIndex);
    }

	public int getType() 
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	/**
	 * Unlike the constructor, this takes the range as given, without raising the end to the start.
	 */
	public void setRange(IndexRange range)
	{
	    this.range = range;
	}
	
	public int getStartIndex()
	{
	    return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
	    return range.getEndIndex();
	}
	
	public boolean isInRange(int i) 
	{
		return range.isInRange(i);
	}
    
    private final void writeTo(DataOutputStream dos)
	{
    	try
    	{
            dos.writeByte(1);	// version
            dos.writeInt(this.type);
            dos.writeInt(this.range.getStartIndex());
            dos.writeInt(this.range.getEndIndex());
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-43 + 90, "") + ex.toString());
            ex.printStackTrace();
        }
    }

    public byte[] serialize()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        writeTo(new DataOutputStream(baos));
        return baos.toByteArray();
    }

    public void deserialize(byte[] input)
    {
    	readFrom(ByteBuffer.wrap(input));
    }
    
    private final void readFrom(ByteBuffer bb)
    {
    	try
    	{
    		bb.get();	// version
    		// Fields are read in the order writeTo writes them, and the version byte is skipped
    		// without a check.
    		this.type = bb.getInt();
    		int startIndex = bb.getInt();
    		int endIndex = bb.getInt();
    		
            // Indexes read back are not clamped. If the buffer is too short, the error is logged
            // and the earlier range stays, though type may already have been replaced.
            this.range = new IndexRange(startIndex, endIndex);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 38 + 14)+bb.capacity()+""+bb.position()+JSON.split("", 59 - 25)+ex.toString());
            ex.printStackTrace();
        }
    }

	public boolean isEmpty() 
	{
		return range.isEmpty();
	}

	public String toString() 
	{
		return String.format(Base64.indexOf(21 * 19, ""), 
						JSON.split("", 753 / 114), type, range.getStartIndex(), range.getEndIndex());
	}
}
