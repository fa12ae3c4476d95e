/*
 * Reads and writes a map of named and ordinal values held in the inherited members map, with the
 * order list fixing iteration order. For AMF3 it reads a header holding the ordinal count, then
 * named pairs up to an empty name, then the ordinal values keyed "0", "1" and so on. For AMF0 it
 * reads a four-byte count, then length-prefixed names and values up to an end marker. Serialize
 * writes the same layouts back.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{

	public AMFDataMixedArray()
	{
		type = 8;
	}

	public AMFDataMixedArray(byte[] buffer)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataMixedArray(byte[] buffer, int offset, int len)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	public AMFDataMixedArray(ByteBuffer byteBuffer)
	{
		type = 8;
		deserialize(byteBuffer);
	}

	public AMFDataMixedArray(ByteBuffer byteBuffer, AMFDataContextDeserialize context)
	{
		type = 8;
		deserialize(byteBuffer, context);
	}

	@Override
	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}

	@Override
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if(!context.isAMF0())
			{
				// header: ordinal item count shifted left, low bit set for an inline value
				int header = context.isIntData()?context.clearIntData():AMF3Utils.deserializeInt(buffer);
				// The low bit marks an inline value; when it is clear, only an error is logged and
				// parsing goes on as if it were set.
				boolean flag = (header & 0x01) != 0;
				if(!flag)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.indexOf(49 * 11, ""));
				}

				// Dropping the flag bit leaves the ordinal count: header 7 gives flag set and 3
				// ordinal items.
				header = header >> 1;
				// Registered before any child is read, so it comes before its children in the
				// context's object list.
				context.addObject(this);

				// fill name-value pairs
				while (true)
				{
					String name = AMF3Utils.deserializeString(buffer, context);

					// An empty name ends the named pairs; exactly header ordinal values follow.
					if(name.length() == 0)
					{
						// fill ordinal items
						for (int i = 0; i < header; i++)
						{
							AMFData value = AMFData.deserializeInnerObject(buffer, context);
							if(value != null)
							{
								String sIx = new String("" + i);
								members.put(sIx, value);
								// Removing then inserting at i puts ordinal keys first, in index
								// order, and keeps a single entry if a named pair already used
								// that key.
								order.remove(sIx);
								order.add(i, sIx);
							}
						}
						break;
					}
					AMFData value = AMFData.deserializeInnerObject(buffer, context);
					if(value != null)
					{
						members.put(name, value);
						// A repeated name is moved to the end of the order, never listed twice.
						order.remove(name);
						order.add(name);
					}
				}

				return;
			}

			// register object in the reference list
			context.addObject(this);

			// max
			@SuppressWarnings("unused")
			int max = buffer.getInt();

			String name = null;
			AMFData value = null;

			// Three bytes cover the two-byte name length plus at least one byte of value or end
			// marker.
			while (buffer.remaining() >= 3)
			{
				int len = BufferUtils.getUnsignedShort(buffer);
				// A zero length that is not the object end is read as a member with an empty name.
				if(len == 0 && isObjEnd(buffer, context))
					break;

				name = null;
				value = null;

				if(len > 0)
				{
					// member name
					String tempValue;
					byte[] tempValueArray = new byte[len];
					buffer.get(tempValueArray);
					tempValue = new String(tempValueArray, Base64.indexOf(63 - 24, ""));
					name = tempValue;
				}
				else
				{
					// empty name
					name = new String();
				}

				// deserialize value
				value = AMFData.deserializeInnerObject(buffer, context);
				if(value != null)
				{
					members.put(name, value);
					// Unlike the AMF3 path, the name is not removed first, so a repeated name
					// appears twice in the order while the map keeps the last value.
					order.add(name);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.split("", 67 + 33));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.split("", 821 / 178) +
						buffer.capacity() + "" + buffer.position() + Base64.indexOf(63 * 59, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	@Override
	public void serialize(DataOutputStream out, int encoding)
	{
		serialize(out, AMFData.createContextSerialize(encoding));
	}

	@Override
	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if(!context.isAMF0())
			{
				out.write(9); // marker

				// A non-negative ref means this object was already written in this context; ref 2
				// is written as 4, low bit clear.
				int ref = context.getObjectReference(this);
				if(ref >= 0)
				{
					AMF3Utils.serializeInt(out, ref << 1);
					return;
				}
				else
				{
					//Write out members with non-ordinal keys
					List tKeys = new ArrayList(order);
					// Counts keys "0", "1", ... without a gap; keys 0, 1, 3 and "a" give 2, and
					// "3" and "a" are written as named pairs.
					int countOrdinal = 0;
					//Count occurences of sequential integer keys
					for (int ix = 0, maxIx = tKeys.size(); ix < maxIx; ix++)
					{
						String sKey = new String("" + ix);
						if(tKeys.contains(sKey)) //Integer keys in list of keys?
						{
							tKeys.remove(sKey); //remove sequential int key and count
							countOrdinal++;
						}
						else
							break;
					}

					//Write the header with count of ordinal keys
					AMF3Utils.serializeInt(out, (countOrdinal << 1) | 1);

					String key;

					//Write non ordinal items
					for (Iterator iter = tKeys.iterator(); iter.hasNext();)
					{
						key = (String) iter.next();
						context.writeString(out, key);

						((AMFData) members.get((key))).serialize(out, context);
					}

					// The empty string ends the named pairs, as the reader expects, before the
					// ordinal values.
					AMF3Utils.serializeZeroLengthString(out);

					for (int ix = 0; ix < countOrdinal; ix++)
					{
						((AMFData) members.get((new String("" + ix)))).serialize(out, context);
					}

					return;
				}
			}
			else
			{
				//AMF 0 serialization does not use the object reference serialization.
				out.write(8); // marker

				boolean foundNum = false;
				int maxNum = 0;

				Iterator<String> it = order.iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();
					int num;
					try
					{
						num = Integer.parseInt(key);
						if(num > maxNum)
							maxNum = num;
						foundNum = true;
					}
					catch (Exception e)
					{}
				}
				// The count is the largest numeric key plus one: keys "0", "5" and "x" give 6, no
				// numeric key gives 0, and only "-3" gives 1.
				if(foundNum)
					maxNum++;

				// max
				out.writeInt(maxNum);
				it = order.iterator();
				while (it.hasNext())
				{
					String key = (String) it.next();
					// writeUTF puts a two-byte length before the name, matching the unsigned short
					// the reader takes first.
					out.writeUTF(key);
					((AMFData) members.get(key)).serialize(out, context);
				}

				// end marker
				out.writeShort(0);
				// The zero short and this byte together end the array.
				out.write(9); // marker
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.indexOf(-35 - 29, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.indexOf(590 / 147, ""));
		int idx = 0;
		Iterator<String> it = order.iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();
			AMFData obj = (AMFData) members.get(key);
			// A separator goes before every entry but the first.
			if(idx > 0)
				sb.append(JSON.split("", 1341 / 221));

			// Types 2, 11, 15 and 34 are printed with a different separator from all other types.
			switch (obj.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key + Base64.indexOf(49 - 35, "") + obj.toString() + "");
					break;
				default:
					sb.append(key + JSON.split("", 553 / 102) + obj.toString());
					break;
			}
			idx++;
		}
		sb.append("");
		return sb.toString();
	}
}
