/*
 * An ordered list of AMF values with bounds-tolerant getters and typed accessors. add and set
 * replace null with a null AMFDataItem. In AMF0 it reads and writes a 32-bit count followed by the
 * elements. In AMF3 it uses a U29 header and an empty associative part, and writes a back
 * reference for an array the context already knows. Elements go through AMFData with the same
 * context, so nested references stay consistent.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dense AMF array (AMF0 strict array, AMF3 array without associative part).
 */
public class AMFDataArray extends AMFData
{
	protected List<AMFData> array = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(byte[] buffer)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataArray(byte[] buffer, int offset, int len)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	public AMFDataArray(ByteBuffer buffer)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buffer);
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(buffer, context);
	}

	public int size()
	{
		return array.size();
	}

	public AMFData get(int index)
	{
		// An out-of-range index gives null rather than throwing; remove behaves the same.
		return (index >= 0 && index < array.size())?array.get(index):null;
	}

	public AMFData remove(int index)
	{
		return (index >= 0 && index < array.size())?array.remove(index):null;
	}

	public void clear()
	{
		array.clear();
	}

	public void add(AMFData value)
	{
		array.add(value == null?new AMFDataItem():value);
	}

	public void add(int index, AMFData value)
	{
		// The indexed add and set still throw IndexOutOfBoundsException for a bad index, unlike
		// get.
		array.add(index, value == null?new AMFDataItem():value);
	}

	public void add(String value)
	{
		add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		add(new AMFDataItem(value));
	}

	public void set(int index, AMFData value)
	{
		array.set(index, value == null?new AMFDataItem():value);
	}

	public int getType(int index)
	{
		AMFData d = get(index);
		// -1 means no element at that index.
		return d == null?-1:d.getType();
	}

	private AMFDataItem getItem(int index)
	{
		AMFData d = get(index);
		// Objects and arrays are not items, so the typed getters fall back to 0, false or null for
		// them.
		return (d instanceof AMFDataItem)?(AMFDataItem) d:null;
	}

	public String getString(int index)
	{
		AMFDataItem d = getItem(index);
		// A null AMF value gives Java null, not the text "null".
		return (d == null || d.isNull())?null:d.toString();
	}

	public int getInt(int index)
	{
		AMFDataItem d = getItem(index);
		return d == null?0:d.intValue();
	}

	public long getLong(int index)
	{
		AMFDataItem d = getItem(index);
		return d == null?0:d.longValue();
	}

	public double getDouble(int index)
	{
		AMFDataItem d = getItem(index);
		return d == null?0:d.doubleValue();
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem d = getItem(index);
		return d == null?false:d.booleanValue();
	}

	public Date getDate(int index)
	{
		AMFDataItem d = getItem(index);
		return d == null?null:d.dateValue();
	}

	public AMFDataObj getObject(int index)
	{
		AMFData d = get(index);
		return (d instanceof AMFDataObj)?(AMFDataObj) d:null;
	}

	public AMFDataArray getArray(int index)
	{
		AMFData d = get(index);
		return (d instanceof AMFDataArray)?(AMFDataArray) d:null;
	}

	@Override
	public Object getValue()
	{
		return array;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int count;
		if (context.isAMF0())
		{
			// Registered before its elements, so a nested reference back to this array finds it at
			// the right index.
			context.addObject(this);
			count = buffer.getInt();
		}
		else
		{
			// Reads its own header only when deserializeAMF3 has not already left it in the
			// context.
			int header = context.isIntData()?context.clearIntData():AMF3Utils.deserializeInt(buffer);
			count = header >> 1;
			// As in AMF0, it is registered before the elements are read.
			context.addObject(this);
			// associative part: kept only when empty (the dense array case)
			String name = AMF3Utils.deserializeString(buffer, context);
			if (name.length() != 0)
				throw new IllegalArgumentException("AMF3: associative array read as dense array");
		}
		// Header 7 gives count 3.
		for (int i = 0; i < count; i++)
			array.add(AMFData.deserializeInnerObject(buffer, context));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(DATA_TYPE_ARRAY);
				// AMF0 strict array: marker 10, then a 32-bit element count.
				out.writeInt(array.size());
			}
			else
			{
				out.write(AMF3_ARRAY);
				// If this context has written this array before, a reference goes out instead:
				// index << 1, with the low bit clear.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// Three elements give header (3 << 1) | 1 = 7, one byte; 0x01 then marks the empty
				// associative part.
				AMF3Utils.serializeInt(out, (array.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(out);
			}
			// Elements are written with the same context, so their encoding and references carry
			// through.
			for (AMFData d : array)
				d.serialize(out, context);
		}
		catch (IOException e)
		{
			// IOException is rethrown unchecked because the method declares none.
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		// Each element is shown through its own toString, so nested arrays print as nested
		// brackets.
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < array.size(); i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append(array.get(i));
		}
		sb.append("]");
		return sb.toString();
	}
}
