/*
 * Keeps an ordered list of IDvrEncryptionInfo records and converts it to and from a compact binary
 * form and a Base64 string. serialize writes a version byte, an entry count and then each record's
 * own bytes behind an int length. deserialize reads the same layout back, rebuilds each record
 * through DvrEncryptionInfoFactory and appends it. The list is the only state: it starts empty,
 * setEncrypts replaces it, and the add methods and deserialize append to it. Failures in either
 * direction are logged and printed rather than thrown.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class; 
    
    private List<IDvrEncryptionInfo> encryptions = new ArrayList<IDvrEncryptionInfo>();

    public int size()
    {
    	return CollectionUtils.size(encryptions);
    }
    
    public boolean isEmpty()
    {
    	return CollectionUtils.isEmpty(encryptions);
    }
    
    /**
     * Scans the list in order and returns the first record whose getEncryptionType equals type. It
     * returns null when nothing matches or the list is empty, and a later record of the same type
     * is never returned.
     */
    public IDvrEncryptionInfo getEncryption(int type)
    {
    	IDvrEncryptionInfo encryption = null;
        if (this.encryptions != null && size() > 0)
        {
            for(IDvrEncryptionInfo encrypt : this.encryptions)
            {
                if (encrypt.getEncryptionType() == type)
                {
                	encryption = encrypt;
                	break;
                }
            }
        }
        return encryption;
    }
    
    public void setEncrypts(List<IDvrEncryptionInfo> encrypts)
    {
        // A fresh list is built, so later changes to the caller's list do not reach this holder; a
        // null argument makes addAll throw.
        this.encryptions = new ArrayList<IDvrEncryptionInfo>();
        this.encryptions.addAll(encrypts);
    }
    
    public void addEncryption(IDvrEncryptionInfo encryption)
    {
        this.encryptions.add(encryption);
    }
    
    public void addEncryptions(List<IDvrEncryptionInfo> encrypts)
    {
        this.encryptions.addAll(encrypts);
    }
    
    /**
     * Returns the live list, not a copy, so a caller that modifies it changes what serialize
     * writes.
     */
    public List<IDvrEncryptionInfo> getEncrypts()
    {
        return this.encryptions;
    }
    
    /**
     * Returns 0 for an empty list. Otherwise it counts 5 header bytes plus, per record, a 4-byte
     * length and the record's own reported size: two records of 10 and 20 bytes give 5 + 14 + 24 =
     * 43.
     */
    public int getSerializeSize()
    {
        int serializeSize = 0;
        if (CollectionUtils.size(encryptions) > 0)
        {
            serializeSize = 1 + 4; // length of type, and count int
            
            for(IDvrEncryptionInfo encryption : this.encryptions)
            {
                serializeSize += 4; // add room for u8[] length
                serializeSize += encryption.getSerializeSize();
            }
        }
        return serializeSize;
    }
    
    public void serialize(DataOutputStream dos)
    {
    	try
    	{
            dos.writeByte(1);    // version
            int len = CollectionUtils.size(encryptions);        // count
            dos.writeInt(len);
            
            if(len > 0)
            {
	            for(IDvrEncryptionInfo encryption : this.encryptions)
	            {
	            	// A null result is written as length 0, which deserialize skips, so that
	            	// record is not restored.
	            	byte[] bytes = encryption.serialize();
	                if (bytes != null)
	                {
	                	dos.writeInt(bytes.length);
	                	dos.write(bytes);
	                }
	                else
	                	dos.writeInt(0);
	            }
            }
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(51 * 61, "") + ex.toString());
            ex.printStackTrace();
        }
    }
    
    public byte[] serialize()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // DataOutputStream passes each write straight to the ByteArrayOutputStream, so toByteArray
        // sees every byte without a flush.
        serialize(new DataOutputStream(baos));
        return baos.toByteArray();
    }
    
    public void deserializeBase64(String b64)
    {
    	try
    	{
    		if(StringUtils.isEmpty(b64))
    			return;
	    	byte[] bytes = Base64.decode(b64);
	        if (ArrayUtils.isEmpty(bytes))
	            return;
	        deserialize(bytes);
    	}
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(63 * 21, "") + ex.toString());
            ex.printStackTrace();
        }
    }

    public void deserialize(byte[] bytes)
    {
    	deserialize(ByteBuffer.wrap(bytes));
    }
    
    public void deserialize(ByteBuffer bb)
    {
    	try
    	{
    		// The version byte is read only to move the position forward; its value does not
    		// change the parsing.
    		bb.get();		// version
    		int size = bb.getInt();		// count
    		
    		if(size > 0)
    		{
	    		// Records are appended to whatever the list already holds, so call setEncrypts
	    		// first to replace it. If the buffer runs out partway, the records read so far
	    		// stay in the list and the error is logged.
	    		for(int ii=0;ii<size;ii++)
	    		{
	    			byte[] bytes = null;
	    			int length = bb.getInt();
	    			// A zero length marks a record that was null when written; it has no payload
	    			// bytes and adds nothing.
	    			if(length>0)
	    			{
	    				bytes = new byte[length];
	    				bb.get(bytes,0,length);	    		
	            
	    				addEncryption(DvrEncryptionInfoFactory.deserialize(bytes));
	    			}
	    		}
	    	}
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(11 * 11, "")  
        											+bb.capacity()+""+bb.position()+JSON.split("", 13 * 5)+ex.toString());
            ex.printStackTrace();
        }
    }
    
    public String toString()
    {
        return String.format(
                JSON.split("", -2 - 29), 
                JSON.split("", 1 - -39), 
                CollectionUtils.size(encryptions), 
                encryptions);
    }    
}
