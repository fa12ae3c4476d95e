/*
 * Abstract base for AMF values. Each value carries a type code and serializes and deserializes
 * itself through a context. The context holds the encoding and the reference tables, so every
 * value of one message must share it. deserializeInnerObject reads a marker byte and builds an
 * AMFDataItem, AMFDataObj, AMFDataArray, AMFDataMixedArray or AMFDataByteArray. The 0x11 marker
 * switches a single value from AMF0 to AMF3. The no-context entry points create a fresh context
 * per call.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of every AMF value. Type numbers follow the AMF0 markers; AMF3 values read back map onto them.
 */
public abstract class AMFData
{
	/**
	 * Codes 0 to 17 equal the AMF0 marker bytes, so deserializeAMF0 switches on them directly; 33
	 * and 34 are extra codes for AMF3-only kinds.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_MOVIECLIP = 4;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_RECORDSET = 14;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	public static final int DATA_TYPE_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	// AMF3 markers
	public static final int AMF3_UNDEFINED = 0x00;
	public static final int AMF3_NULL = 0x01;
	public static final int AMF3_FALSE = 0x02;
	public static final int AMF3_TRUE = 0x03;
	public static final int AMF3_INTEGER = 0x04;
	public static final int AMF3_DOUBLE = 0x05;
	public static final int AMF3_STRING = 0x06;
	public static final int AMF3_XML_DOC = 0x07;
	public static final int AMF3_DATE = 0x08;
	public static final int AMF3_ARRAY = 0x09;
	public static final int AMF3_OBJECT = 0x0A;
	public static final int AMF3_XML = 0x0B;
	public static final int AMF3_BYTEARRAY = 0x0C;

	/**
	 * Subclasses set their own code in every constructor; deserialization may overwrite it on an
	 * AMFDataItem, as with XML.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public static AMFDataContextSerialize createContextSerialize(int encoding)
	{
		return new AMFDataContextSerialize(encoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when a value written to an AMF3 target is sent as AMF3 (after the 0x11 switch marker).
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// A null value gives false.
		if (data == null)
			return false;
		switch (data.getType())
		{
			case DATA_TYPE_OBJECT:
			case DATA_TYPE_MIXED_ARRAY:
			case DATA_TYPE_ARRAY:
			case DATA_TYPE_BYTEARRAY:
			case DATA_TYPE_AMF3_XML:
				return true;
		}
		return false;
	}

	/**
	 * After an empty AMF0 member name: consumes the object end marker if it follows.
	 */
	protected boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// The marker is read by absolute index, so the position moves only when the end marker is
		// really there.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == DATA_TYPE_OBJECT_END)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer buffer)
	{
		// Each call gets a fresh context, so references never reach across separate messages.
		deserialize(buffer, createContextDeserialize());
	}

	public abstract void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context);

	public void serialize(DataOutputStream out)
	{
		// Encoding 0 is the default; 3 is the value deserializeAMF0 sets for AMF3.
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, createContextSerialize(encoding));
	}

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int encoding)
	{
		return serialize(createContextSerialize(encoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream outS = new ByteArrayOutputStream();
		serialize(new DataOutputStream(outS), context);
		return outS.toByteArray();
	}

	/**
	 * Reads one value (marker and body) in the context's current encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// An empty buffer yields null instead of throwing.
		if (!buffer.hasRemaining())
			return null;
		if (context.isAMF0())
			return deserializeAMF0(buffer, context);
		return deserializeAMF3(buffer, context);
	}

	private static AMFData deserializeAMF0(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Masking with 0xFF turns the signed byte into a marker from 0 to 255.
		int marker = buffer.get() & 0xFF;
		switch (marker)
		{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(buffer.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(buffer.get() != 0);
			case DATA_TYPE_STRING:
				// A plain string has a 16-bit unsigned length; long strings and XML use a 32-bit
				// length.
				return new AMFDataItem(AMF3Utils.readUTF8(buffer, BufferUtils.getUnsignedShort(buffer)));
			case DATA_TYPE_LONG_STRING:
				return new AMFDataItem(AMF3Utils.readUTF8(buffer, buffer.getInt()));
			case DATA_TYPE_XML:
			{
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF8(buffer, buffer.getInt()));
				item.type = DATA_TYPE_XML;
				return item;
			}
			case DATA_TYPE_NULL:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
			case DATA_TYPE_UNSUPPORTED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case DATA_TYPE_DATE:
			{
				double ms = buffer.getDouble();
				// The two-byte time zone is read only to step past it.
				buffer.getShort(); // time zone, not used
				// The double millisecond count is truncated to a long.
				return new AMFDataItem(new Date((long) ms));
			}
			case DATA_TYPE_REFERENCE:
				// The index counts the objects that context.addObject registered earlier in this
				// message, in order.
				return (AMFData) context.getObject(BufferUtils.getUnsignedShort(buffer));
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(buffer, context);
			case DATA_TYPE_TYPED_OBJECT:
			{
				String className = AMF3Utils.readUTF8(buffer, BufferUtils.getUnsignedShort(buffer));
				AMFDataObj obj = new AMFDataObj(buffer, context);
				obj.setClassName(className);
				return obj;
			}
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(buffer, context);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(buffer, context);
			case DATA_TYPE_AMF3:
			{
				// The encoding is saved and restored in finally, even when parsing throws, so the
				// enclosing stream keeps reading AMF0.
				int encoding = context.getObjectEncoding();
				context.setObjectEncoding(3);
				try
				{
					return deserializeAMF3(buffer, context);
				}
				finally
				{
					context.setObjectEncoding(encoding);
				}
			}
		}
		// position minus one points back at the marker byte.
		throw new IllegalArgumentException("AMF0: unknown marker " + marker + " at " + (buffer.position() - 1));
	}

	private static AMFData deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int marker = buffer.get() & 0xFF;
		switch (marker)
		{
			case AMF3_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case AMF3_NULL:
				return new AMFDataItem();
			case AMF3_FALSE:
				return new AMFDataItem(false);
			case AMF3_TRUE:
				return new AMFDataItem(true);
			case AMF3_INTEGER:
				// AMF3 integers become doubles, so they read back like AMF0 numbers: a U29 of
				// 0x1FFFFFFF gives -1.
				return new AMFDataItem((double) AMF3Utils.deserializeSignedInt(buffer));
			case AMF3_DOUBLE:
				return new AMFDataItem(buffer.getDouble());
			case AMF3_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, context));
		}

		// the remaining types are kept in the object reference table
		int header = AMF3Utils.deserializeInt(buffer);
		// A low bit of 0 marks a reference: header 4 means the object at index 2.
		if ((header & 0x01) == 0)
			return (AMFData) context.getObject(header >> 1);

		switch (marker)
		{
			case AMF3_XML_DOC:
			case AMF3_XML:
			{
				// For XML the rest of the header is the byte length.
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF8(buffer, header >> 1));
				// XMLDocument (0x07) maps to the AMF0 XML type, and 0x0B to DATA_TYPE_AMF3_XML.
				item.type = (marker == AMF3_XML)?DATA_TYPE_AMF3_XML:DATA_TYPE_XML;
				// Registered in read order; the index must match the writer's, or later references
				// resolve to the wrong object.
				context.addObject(item);
				return item;
			}
			case AMF3_DATE:
			{
				// Unlike AMF0, an AMF3 date has no time zone field after the milliseconds.
				AMFDataItem item = new AMFDataItem(new Date((long) buffer.getDouble()));
				context.addObject(item);
				return item;
			}
			case AMF3_BYTEARRAY:
			{
				AMFDataByteArray item = new AMFDataByteArray(AMF3Utils.deserializeBytes(buffer, header));
				context.addObject(item);
				return item;
			}
			case AMF3_ARRAY:
			{
				// The header already read is passed on through the context's int slot, so the
				// constructor does not read it again.
				context.setIntData(header);
				// an empty associative part means a dense array
				if (buffer.hasRemaining() && buffer.get(buffer.position()) == 0x01)
					return new AMFDataArray(buffer, context);
				// A non-empty associative part goes to the mixed array type.
				return new AMFDataMixedArray(buffer, context);
			}
			case AMF3_OBJECT:
			{
				// The object's trait bits travel the same way, through the context's int slot.
				context.setIntData(header);
				return new AMFDataObj(buffer, context);
			}
		}
		throw new IllegalArgumentException("AMF3: unknown marker " + marker + " at " + (buffer.position() - 1));
	}
}
