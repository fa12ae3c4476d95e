package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writing state of one AMF message: current and target encoding and the AMF3 reference tables.
 */
public class AMFDataContextSerialize
{
	protected int objectEncoding = 0;
	protected int targetEncoding = 0;
	/**
	 * Keyed by identity: two equal but distinct objects are each written inline, and only the same
	 * instance becomes a reference.
	 */
	protected Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	/**
	 * Strings are matched by equals, so any equal string is sent by reference.
	 */
	protected Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize()
	{
	}

	public AMFDataContextSerialize(int encoding)
	{
		this.objectEncoding = encoding;
		this.targetEncoding = encoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Returns the AMF3 reference index of obj, or -1 after adding it to the table when it is new.
	 */
	public int getObjectReference(Object obj)
	{
		Integer ref = objects.get(obj);
		if (ref != null)
			return ref.intValue();
		// The new index is the table size before insertion, so the first object gets 0.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no marker), by reference when it was written before.
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Empty and null strings are written inline and never enter the reference table.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer ref = strings.get(str);
		if (ref != null)
		{
			AMF3Utils.serializeInt(out, ref.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		byte[] b = str.getBytes("UTF-8");
		// Inline length in UTF-8 bytes with the low bit set: "abc" gives 7.
		AMF3Utils.serializeInt(out, (b.length << 1) | 1);
		out.write(b);
	}
}
