/*
 * Wraps one scalar AMF value as a type code plus a Java object: Double, Boolean, String (also for
 * XML), Date, byte[] or null. Setters keep the two in step, and the typed accessors convert
 * between kinds with lenient defaults. serialize picks the AMF0 or AMF3 writer from the context's
 * encoding. In AMF0, byte arrays switch the context to AMF3 for one value, and in AMF3, dates, XML
 * and byte arrays go through the context's reference table.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A simple AMF value: number, boolean, string, date, XML, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	/**
	 * Its Java class must match type, since the accessors and writers cast it by type.
	 */
	protected Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		setValue(value);
	}

	public AMFDataItem(double value)
	{
		setValue(value);
	}

	public AMFDataItem(int value)
	{
		// int, long and float are all stored as a Double; a long past 2^53 in magnitude can lose
		// low digits.
		setValue((double) value);
	}

	public AMFDataItem(long value)
	{
		setValue((double) value);
	}

	public AMFDataItem(float value)
	{
		setValue((double) value);
	}

	public AMFDataItem(boolean value)
	{
		setValue(value);
	}

	public AMFDataItem(Date value)
	{
		setValue(value);
	}

	public AMFDataItem(byte[] value)
	{
		this.type = (value == null)?DATA_TYPE_NULL:DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public AMFDataItem(byte[] buffer, int offset, int len)
	{
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	public AMFDataItem(ByteBuffer buffer)
	{
		deserialize(buffer);
	}

	public AMFDataItem(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		deserialize(buffer, context);
	}

	public void setValue(String value)
	{
		this.type = (value == null)?DATA_TYPE_NULL:DATA_TYPE_STRING;
		this.value = value;
	}

	public void setValue(double value)
	{
		this.type = DATA_TYPE_NUMBER;
		this.value = new Double(value);
	}

	public void setValue(int value)
	{
		setValue((double) value);
	}

	public void setValue(long value)
	{
		setValue((double) value);
	}

	public void setValue(boolean value)
	{
		this.type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public void setValue(Date value)
	{
		this.type = (value == null)?DATA_TYPE_NULL:DATA_TYPE_DATE;
		this.value = value;
	}

	public void setNull()
	{
		this.type = DATA_TYPE_NULL;
		this.value = null;
	}

	public boolean isNull()
	{
		return type == DATA_TYPE_NULL || type == DATA_TYPE_UNDEFINED;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				return ((Double) value).doubleValue();
			case DATA_TYPE_BOOLEAN:
				return ((Boolean) value).booleanValue()?1:0;
			case DATA_TYPE_STRING:
				try
				{
					// Surrounding spaces are trimmed and text that is not a number gives 0, so "
					// 12.5 " yields 12.5 and "abc" yields 0.
					return Double.parseDouble(((String) value).trim());
				}
				catch (NumberFormatException e)
				{
					return 0;
				}
			case DATA_TYPE_DATE:
				// Dates convert to milliseconds since the epoch; null, undefined and byte arrays
				// fall through to 0.
				return ((Date) value).getTime();
		}
		return 0;
	}

	public int intValue()
	{
		// Narrowing follows Java casts of the double: 3.9 gives 3, -3.9 gives -3.
		return (int) doubleValue();
	}

	public long longValue()
	{
		return (long) doubleValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		return (short) doubleValue();
	}

	public byte byteValue()
	{
		return (byte) doubleValue();
	}

	public boolean booleanValue()
	{
		switch (type)
		{
			case DATA_TYPE_BOOLEAN:
				return ((Boolean) value).booleanValue();
			case DATA_TYPE_NUMBER:
				return ((Double) value).doubleValue() != 0;
			case DATA_TYPE_STRING:
				// Accepts "true" and "on" in any case, but "1" only exactly; "yes" or " 1" give
				// false.
				return "true".equalsIgnoreCase((String) value) || "on".equalsIgnoreCase((String) value) || "1".equals(value);
		}
		return false;
	}

	public Date dateValue()
	{
		return type == DATA_TYPE_DATE?(Date) value:null;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(buffer, context);
		// Only scalar items and byte arrays are taken over; any other kind read leaves this item's
		// type and value unchanged.
		if (data instanceof AMFDataItem)
		{
			this.type = data.type;
			this.value = ((AMFDataItem) data).value;
		}
		else if (data instanceof AMFDataByteArray)
		{
			this.type = DATA_TYPE_BYTEARRAY;
			this.value = data.getValue();
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out, context);
			else
				serializeAMF3(out, context);
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	private void serializeAMF0(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				out.write(DATA_TYPE_NUMBER);
				out.writeDouble(((Double) value).doubleValue());
				return;
			case DATA_TYPE_BOOLEAN:
				out.write(DATA_TYPE_BOOLEAN);
				out.write(((Boolean) value).booleanValue()?1:0);
				return;
			case DATA_TYPE_STRING:
			{
				byte[] b = ((String) value).getBytes("UTF-8");
				// Strings past 65535 UTF-8 bytes need the long-string marker with a 32-bit length;
				// 70000 bytes take that path, 100 bytes use a 16-bit length.
				if (b.length > 0xFFFF)
				{
					out.write(DATA_TYPE_LONG_STRING);
					out.writeInt(b.length);
				}
				else
				{
					out.write(DATA_TYPE_STRING);
					out.writeShort(b.length);
				}
				out.write(b);
				return;
			}
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				byte[] b = ((String) value).getBytes("UTF-8");
				// Both XML kinds are written with the single AMF0 XML marker and a 32-bit length.
				out.write(DATA_TYPE_XML);
				out.writeInt(b.length);
				out.write(b);
				return;
			}
			case DATA_TYPE_DATE:
				out.write(DATA_TYPE_DATE);
				out.writeDouble(((Date) value).getTime());
				// The AMF0 date also carries a 16-bit time-zone field, written as zero.
				out.writeShort(0);
				return;
			case DATA_TYPE_UNDEFINED:
				out.write(DATA_TYPE_UNDEFINED);
				return;
			case DATA_TYPE_BYTEARRAY:
			{
				// AMF0 has no byte array: switch to AMF3 for this value
				out.write(DATA_TYPE_AMF3);
				context.setObjectEncoding(3);
				try
				{
					serializeAMF3(out, context);
				}
				finally
				{
					// Restored in finally so the values written after this one go on in AMF0 even
					// when the write fails.
					context.setObjectEncoding(0);
				}
				return;
			}
		}
		// Null and any type not handled above end here as the null marker.
		out.write(DATA_TYPE_NULL);
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = ((Double) value).doubleValue();
				int i = (int) d;
				// Whole numbers within AMF3Utils' integer bounds go out as AMF3 integers, so 3.0
				// becomes integer 3. Doubles are kept for 3.5, for NaN (cast to 0 but not equal to
				// it), for values out of range and for -0.0 (caught by 1/d being negative).
				if (i == d && i >= AMF3Utils.INT_MIN && i <= AMF3Utils.INT_MAX && !(d == 0 && 1 / d < 0))
				{
					out.write(AMF3_INTEGER);
					AMF3Utils.serializeInt(out, i);
				}
				else
				{
					out.write(AMF3_DOUBLE);
					out.writeDouble(d);
				}
				return;
			}
			case DATA_TYPE_BOOLEAN:
				out.write(((Boolean) value).booleanValue()?AMF3_TRUE:AMF3_FALSE);
				return;
			case DATA_TYPE_STRING:
				out.write(AMF3_STRING);
				context.writeString(out, (String) value);
				return;
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				out.write(type == DATA_TYPE_XML?AMF3_XML_DOC:AMF3_XML);
				// The item itself is the reference key, so writing the same item again sends only
				// index<<1.
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				byte[] b = ((String) value).getBytes("UTF-8");
				AMF3Utils.serializeInt(out, (b.length << 1) | 1);
				out.write(b);
				return;
			}
			case DATA_TYPE_DATE:
			{
				out.write(AMF3_DATE);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				// Header 1 marks an inline date with no length; the time follows as a double.
				AMF3Utils.serializeInt(out, 1);
				out.writeDouble(((Date) value).getTime());
				return;
			}
			case DATA_TYPE_BYTEARRAY:
				AMFDataByteArray.serializeBytes(out, context, this, (byte[]) value);
				return;
			case DATA_TYPE_UNDEFINED:
				out.write(AMF3_UNDEFINED);
				return;
		}
		out.write(AMF3_NULL);
	}

	@Override
	public String toString()
	{
		if (value == null)
			return type == DATA_TYPE_UNDEFINED?"undefined":"null";
		if (type == DATA_TYPE_NUMBER)
		{
			double d = ((Double) value).doubleValue();
			// Whole numbers print without a fractional part, so 5.0 shows as "5"; infinities skip
			// that path.
			if (d == (long) d && !Double.isInfinite(d))
				return Long.toString((long) d);
			return Double.toString(d);
		}
		if (type == DATA_TYPE_BYTEARRAY)
			return "bytes[" + ((byte[]) value).length + "]";
		return value.toString();
	}
}
