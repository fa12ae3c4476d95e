/*
 * Converts an array of plain Java values into an array of AMF data values, one output element per
 * input element and in the same order, so callers can pass ordinary objects where AMF parameters
 * are needed. Each element goes through a fixed chain of type checks. A match is wrapped in an
 * AMFDataItem, values that are already AMF data pass through unchanged, and anything else is
 * wrapped as its toString text. If converting one element throws, the failure is logged and that
 * slot gets a fallback string item, so the rest of the array is still converted.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] objects)
    {
    	// Stays null when the input is null or empty, so callers receive null rather than a
    	// zero-length array.
    	AMFData[] params = null;
    	int len = objects!=null?objects.length:0;
    	   	
    	if (len > 0)
    	{
    		params = new AMFData[len];
    		for(int i = 0; i < len; i++)
    		{
	    		Object obj = objects[i];
	    		try
	    		{
	    			// The order of checks matters. Long, Integer, Short and Byte are tested before
	    			// the generic Number case so they keep integer form, while other Number
	    			// subclasses such as BigDecimal become doubles. A null element becomes an
	    			// empty AMFDataItem, and a ByteBuffer contributes its whole backing array from
	    			// array().
	    			if (obj == null)
	    				params[i] = new AMFDataItem();
	    			else if (obj instanceof Double)
	    				params[i] = new AMFDataItem(((Double)obj).doubleValue());
	    			else if (obj instanceof Float)
	    				params[i] = new AMFDataItem(((Float)obj).doubleValue());
	    			else if (obj instanceof Long)
	    				params[i] = new AMFDataItem(((Long)obj).longValue());
	    			else if (obj instanceof Integer)
	    				params[i] = new AMFDataItem(((Integer)obj).intValue());
	    			else if (obj instanceof Short)
	    				params[i] = new AMFDataItem(((Short)obj).intValue());
	    			else if (obj instanceof Byte)
	    				params[i] = new AMFDataItem(((Byte)obj).intValue());
	    			else if (obj instanceof Number)
	    				params[i] = new AMFDataItem(((Number)obj).doubleValue());
	    			else if (obj instanceof Date)
	    				params[i] = new AMFDataItem((Date)obj);
	    			else if (obj instanceof Boolean)
	    				params[i] = new AMFDataItem(((Boolean)obj).booleanValue());
	    			else if (obj instanceof String)
	    				params[i] = new AMFDataItem((String)obj);
	    			else if (obj instanceof StringBuffer)
	    				params[i] = new AMFDataItem(((StringBuffer)obj).toString());
	    			else if (obj instanceof byte[])
	    				params[i] = new AMFDataItem((byte[])obj);
	    			else if (obj instanceof ByteBuffer)
	    				params[i] = new AMFDataItem(((ByteBuffer)obj).array());
	    			else if (obj instanceof AMFData || obj instanceof AMFDataMixedArray || obj instanceof AMFDataArray || obj instanceof AMFDataItem || obj instanceof AMFDataList || obj instanceof AMFDataObj)
	    				params[i] = (AMFData)obj;
	    			else
	    				params[i] =new AMFDataItem(obj.toString());
	    		}
	    		catch(Exception cce)
	    		{
	    			// The failed slot receives a string item built from stored message text, and
	    			// the loop moves on to the next element.
	    			params[i] = new AMFDataItem(JSON.split("", 661 / 191));
    	    		// The log entry records the class of the element that failed together with the
    	    		// exception text.
    	    		WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.split("", 15 * 15)+obj.getClass().getName()+JSON.split("", 1202 / 199)+cce.toString());
	    		}
    		}
    	}
    	
    	return params;
    	
    }
}
