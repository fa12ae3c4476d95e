/*
 * Rebuilds a DvrManifestEntry from the bytes an entry's serialize produced. It reads a version
 * byte and a type int, then switches on the type: 999 gives a codec entry, 0 a metadata entry, 8,
 * 9 and 18 a chunk entry, and 998 a time-map entry. Each case reads its fields in the order its
 * writer wrote them. Variable-length parts are an int length followed by that many bytes, with
 * zero meaning absent. Any other type, or any exception while reading, yields null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory 
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class; 
	
	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads from the buffer's current position and leaves it past the entry, so entries stored
	 * back to back can be read by calling this repeatedly on one buffer. A truncated entry throws
	 * inside; the error is logged and null is returned.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer bb)
	{
    	DvrManifestEntry entry = null;
		try
    	{
			int type = -1;
			
			String name = null;
			long dvrStart = 0, dvrEnd = 0;
			int index = 0;
			int size = 0;
			byte[] by = null;	
			long packetTime = 0, utcTime = 0;
			int length = 0;
			String containerName = null;
			
			// bb.get returns a signed byte. Version 2 and later carry packetTime and utcTime after
			// the start fields, and a version 1 record leaves both at 0.
			int iVersion = bb.get();	// version
			type = bb.getInt();
			switch(type)
			{
				case 999:	// codec
					
					index = bb.getInt();
					dvrStart = bb.getLong();
					if(iVersion>1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
        			MediaCodecInfoVideo vCodec = null;
        			MediaCodecInfoAudio aCodec = null;

        			// Video is read before audio to match DvrManifestCodecEntry.serialize.
        			length = bb.getInt();
        			if(length>0)
        			{
        				by = new byte[length];
        				bb.get(by,0,length);	    		
                
	            		vCodec = new MediaCodecInfoVideo();
	            		vCodec.deserialize(by,0,length);
        			}
        			
        			length = bb.getInt();
        			if(length>0)
        			{
        				by = new byte[length];
        				bb.get(by,0,length);	    		
                
	            		aCodec = new MediaCodecInfoAudio();
	            		aCodec.deserialize(by,0,length);
        			}
        			
        			entry = new DvrManifestCodecEntry(index, dvrStart, packetTime, utcTime, aCodec, vCodec);
				break;
				
				case 0:	// metadata
					index = bb.getInt();
					dvrStart = bb.getLong();
					if(iVersion>1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
					containerName = null;
					name = null;
					size = 0;
	
					length = bb.getInt();
	    			if(length>0)
	    			{
	    				by = new byte[length];
	    				bb.get(by,0,length);	    		
	            
	    				// new String(byte[]) decodes with the platform default charset.
	    				containerName = new String(by);
	    			}
	    			length = bb.getInt();
	    			if(length>0)
	    			{
	    				by = new byte[length];
	    				bb.get(by,0,length);	    		
	            
	    				name = new String(by);
	    			}
	    			size = bb.getInt();
	    			DvrChunkArtifact metadataArtifact = null;
	    			// The artifact is built only when both names were present. The size int is
	    			// read either way so the position stays aligned with the writer's three
	    			// fields.
	    			if (containerName != null && name != null)
	    				metadataArtifact=new DvrChunkArtifact(containerName, name, size);

		    		length = bb.getInt();
		    		// A metadata entry is created only when its payload is non-empty; with length
		    		// 0 the method returns null for this record.
		    		if(length >0)
		    		{
		        		by = new byte[length];
		        		bb.get(by,0,length);	    		
		        
		        		entry = new DvrManifestOnMetadataEntry(index, dvrStart, packetTime, utcTime, metadataArtifact, by);
		    		}
				break;
				case 8:
				case 9:
				case 18:
					index = bb.getInt();
					dvrStart = bb.getLong();
					// Chunk types carry dvrEnd, which codec, metadata and time-map records do not.
					dvrEnd = bb.getLong();
					if(iVersion>1)
					{
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
					
					containerName = null;
					name = null;
					size = 0;
	
					length = bb.getInt();
	    			if(length>0)
	    			{
	    				by = new byte[length];
	    				bb.get(by,0,length);	    		
	            
	    				containerName = new String(by);
	    			}
	    			length = bb.getInt();
	    			if(length>0)
	    			{
	    				by = new byte[length];
	    				bb.get(by,0,length);	    		
	            
	    				name = new String(by);
	    			}
	    			size = bb.getInt();
	    			DvrChunkArtifact mediaArtifact = null;
	    			if (containerName != null && name != null)
	    				mediaArtifact=new DvrChunkArtifact(containerName, name, size);
	    			
    			DvrEncryptionInfoHolder encryptions = null;
    			
		    		length = bb.getInt();
		    		if(length>0)
		    		{
		        		by = new byte[length];
		        		bb.get(by,0,length);	    		
		        
		        		encryptions = new DvrEncryptionInfoHolder();
		        		// The encryption bytes are parsed by DvrEncryptionInfoHolder, which logs
		        		// its own errors instead of throwing, so a bad holder does not fail this
		        		// entry.
		        		encryptions.deserialize(by);		
		    		}
		    		
		    		entry = new DvrManifestChunkEntry(type, index, dvrStart, dvrEnd, packetTime, utcTime, mediaArtifact, encryptions);
				break;
				case 998:	// time map
					index = bb.getInt();
					dvrStart = bb.getLong();
					// From version 2 on, the time-map index sits between dvrStart and packetTime;
					// a version 1 record keeps it at 0.
					int timemapIndex = 0;
					if(iVersion>1)
					{
						timemapIndex = bb.getInt();
						packetTime = bb.getLong();
						utcTime = bb.getLong();
					}
		    		length = bb.getInt();
		    		TimeMapRecord tr = null;
		    		if(length>0)
		    		{
		        		by = new byte[length];
		        		bb.get(by,0,length);	    		
		        
		        		tr = new TimeMapRecord();
		        		tr.deserialize(by,0,length);
		    		}
		    		
		    		entry = new DvrManifestTimeMapEntry(index,timemapIndex,dvrStart,packetTime,utcTime,tr);
				break;
			}
    	}
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 512 / 107)  
											+ex.toString());
            ex.printStackTrace();
            entry = null;
        }
    	
    	return(entry);
	}
}
