/*
 * Represents an AMF object as a name-to-value map plus a list of names in insertion order. Both
 * writers and toString walk that list, so members go out in the order they were added. put keeps
 * the two in step, and the typed getters read AMFDataItem members, falling back to 0, false or
 * null. Reading registers the object in the context before its members so nested references to it
 * resolve. AMF3 reading applies inline or referenced traits, while AMF3 writing sends either a
 * reference or inline dynamic traits with no sealed members.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.BufferUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were added.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Keys of members and entries of order are the same set; code that changes one must change the
	 * other.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = "";

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(byte[] buffer)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataObj(byte[] buffer, int offset, int len)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	public AMFDataObj(ByteBuffer buffer)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buffer);
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(buffer, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className == null?"":className;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index < order.size()?order.get(index):null;
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null?null:members.get(key);
	}

	public void put(String name, AMFData value)
	{
		if (value == null)
			value = new AMFDataItem();
		// Replacing an existing key keeps its original position in order; only new keys are
		// appended.
		if (members.put(name, value) == null)
			order.add(name);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		order.remove(name);
		return members.remove(name);
	}

	public AMFData remove(int index)
	{
		String key = getKey(index);
		return key == null?null:remove(key);
	}

	public void clear()
	{
		members.clear();
		order.clear();
	}

	public int getType(String name)
	{
		AMFData d = get(name);
		return d == null?-1:d.getType();
	}

	private AMFDataItem getItem(String name)
	{
		AMFData d = members.get(name);
		return (d instanceof AMFDataItem)?(AMFDataItem) d:null;
	}

	public String getString(String name)
	{
		AMFDataItem d = getItem(name);
		// Null and undefined give null; other items go through toString, so a number 5.0 reads as
		// "5".
		return (d == null || d.isNull())?null:d.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?0:d.intValue();
	}

	public long getLong(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?0:d.longValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?0:d.doubleValue();
	}

	public float getFloat(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?0:d.floatValue();
	}

	public short getShort(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?0:d.shortValue();
	}

	public byte getByte(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?0:d.byteValue();
	}

	public boolean getBoolean(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?false:d.booleanValue();
	}

	public Date getDate(String name)
	{
		AMFDataItem d = getItem(name);
		return d == null?null:d.dateValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData d = members.get(name);
		return (d instanceof AMFDataObj)?(AMFDataObj) d:null;
	}

	public AMFDataArray getArray(String name)
	{
		AMFData d = members.get(name);
		return (d instanceof AMFDataArray)?(AMFDataArray) d:null;
	}

	public AMFDataMixedArray getMixedArray(String name)
	{
		AMFData d = members.get(name);
		return (d instanceof AMFDataMixedArray)?(AMFDataMixedArray) d:null;
	}

	@Override
	public Object getValue()
	{
		return members;
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		if (!context.isAMF0())
		{
			deserializeAMF3(buffer, context);
			return;
		}

		// Registered before the members are read so a member that refers back to this object finds
		// it in the AMF0 table.
		context.addObject(this);
		// Each pass needs at least a 2-byte name length and a marker; a zero length stops the loop
		// when isObjEnd confirms the end, and otherwise reads a member with an empty name.
		while (buffer.remaining() >= 3)
		{
			int len = BufferUtils.getUnsignedShort(buffer);
			if (len == 0 && isObjEnd(buffer, context))
				break;
			String name = len > 0?AMF3Utils.readUTF8(buffer, len):"";
			AMFData value = AMFData.deserializeInnerObject(buffer, context);
			// A member whose value reads as null is skipped; a repeated name replaces the earlier
			// value at its first position.
			if (value != null)
			{
				if (members.put(name, value) == null)
					order.add(name);
			}
		}
	}

	private void deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Uses a header a caller already read and parked with setIntData; otherwise the header is
		// read here.
		int header = context.isIntData()?context.clearIntData():AMF3Utils.deserializeInt(buffer);
		AMF3Traits traits;
		// Bit 1 clear means the traits are a reference: header 0x05 takes traits index 1 from the
		// context.
		if ((header & 0x02) == 0)
			traits = context.getTraits(header >> 2);
		else
		{
			traits = new AMF3Traits();
			traits.externalizable = (header & 0x04) != 0;
			traits.dynamic = (header & 0x08) != 0;
			// Bit 2 is externalizable, bit 3 dynamic and the bits above give the sealed count; the
			// 0x0B header written below decodes as inline traits, dynamic, no sealed names.
			int sealedCount = header >> 4;
			traits.className = AMF3Utils.deserializeString(buffer, context);
			for (int i = 0; i < sealedCount; i++)
				traits.sealedNames.add(AMF3Utils.deserializeString(buffer, context));
			// New traits are stored so later objects can refer to them by index.
			context.addTraits(traits);
		}
		if (traits.externalizable)
			throw new IllegalArgumentException("AMF3: externalizable class not supported: " + traits.className);

		className = traits.className;
		// Added after the traits but before any member value, so a nested back-reference finds it.
		context.addObject(this);

		for (String name : traits.sealedNames)
			put(name, AMFData.deserializeInnerObject(buffer, context));

		if (traits.dynamic)
		{
			while (true)
			{
				String name = AMF3Utils.deserializeString(buffer, context);
				if (name.length() == 0)
					break;
				put(name, AMFData.deserializeInnerObject(buffer, context));
			}
		}
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(DATA_TYPE_OBJECT);
				Iterator<String> it = order.iterator();
				while (it.hasNext())
				{
					String key = it.next();
					byte[] b = key.getBytes("UTF-8");
					out.writeShort(b.length);
					out.write(b);
					// No member value is null here, since put replaces null with a null item and
					// reading skips null values.
					members.get(key).serialize(out, context);
				}
				// The empty name followed by the end marker closes the AMF0 object.
				out.writeShort(0);
				out.write(DATA_TYPE_OBJECT_END);
				return;
			}

			out.write(AMF3_OBJECT);
			// Seen before in this message: only index<<1 is written, without traits or members.
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(out, ref << 1);
				return;
			}
			// inline traits, dynamic, no sealed members
			AMF3Utils.serializeInt(out, 0x0B);
			context.writeString(out, className);
			Iterator<String> it = order.iterator();
			while (it.hasNext())
			{
				String key = it.next();
				if (key.length() == 0)
					continue; // an empty name would end the member list
				context.writeString(out, key);
				members.get(key).serialize(out, context);
			}
			AMF3Utils.serializeZeroLengthString(out);
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		int idx = 0;
		Iterator<String> it = order.iterator();
		while (it.hasNext())
		{
			String key = it.next();
			if (idx++ > 0)
				sb.append(", ");
			// Values print through their own toString, so nested objects appear as nested braces.
			sb.append(key + ": " + members.get(key));
		}
		sb.append("}");
		return sb.toString();
	}
}
