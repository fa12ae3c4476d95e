package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Used to represent list of objects.
 *
 */
public class AMFDataList extends AMFData
{
	private List items = new ArrayList();

	/**
	 * Default constructor
	 */
	public AMFDataList()
	{
		type = 10;
	}

	/**
	 * Constructor that uses a byte array for deserialization
	 *
	 * @param buffer
	 *            byte array for deserialization
	 */
	public AMFDataList(byte[] buffer)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(buffer));
	}

	/**
	 * Constructor that uses a byte array for deserialization
	 *
	 * @param buffer
	 *            byte array for deserialization
	 * @param offset
	 *            array start position
	 * @param len
	 *            array length
	 */
	public AMFDataList(byte[] buffer, int offset, int len)
	{
		type = 10;
		deserialize(ByteBuffer.wrap(buffer, offset, len));
	}

	/**
	 * Constructor that uses a byte buffer for deserialization
	 *
	 * @param byteBuffer
	 *            byte buffer for deserialization
	 */
	public AMFDataList(ByteBuffer byteBuffer)
	{
		type = 10;
		deserialize(byteBuffer);
	}

	/**
	 * Constructor that uses a byte buffer and context for deserialization
	 *
	 * @param byteBuffer
	 *            byte buffer for deserialization
	 * @param context
	 *            deserialization context
	 */
	public AMFDataList(ByteBuffer byteBuffer, AMFDataContextDeserialize context)
	{
		type = 10;
		deserialize(byteBuffer, context);
	}

	/**
	 * Removes object from the list
	 *
	 * @param index
	 *            object index
	 * @return removed object
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	/**
	 * Returns list size
	 *
	 * @return list size
	 */
	public int size()
	{
		return items.size();
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(AMFData value)
	{
		items.add(value);
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param value
	 *            new object
	 */
	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, AMFData value)
	{
		items.add(index, value);
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Adds object to the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, AMFData value)
	{
		items.set(index, value);
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Changes object in the list
	 *
	 * @param index
	 *            list index
	 * @param value
	 *            new object
	 */
	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	/**
	 * Returns object type
	 *
	 * @param index
	 *            object index
	 * @return object type
	 */
	public int getType(int index)
	{
		try
		{
			if(index >= items.size())
				return -1;

			AMFData d = (AMFData) items.get(index);
			return d == null?-1:d.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.split("", 50 - -17) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns object
	 *
	 * @param index
	 *            object index
	 * @return object
	 */
	public AMFData get(int index)
	{
		try
		{
			if(index >= items.size())
				return null;

			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.indexOf(263 / 45, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns object as string
	 *
	 * @param index
	 *            object index
	 * @return object as string
	 */
	public String getString(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.toString():null;
	}

	/**
	 * Returns object as int
	 *
	 * @param index
	 *            object index
	 * @return object as int
	 */
	public int getInt(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.intValue():0;
	}

	/**
	 * Returns object as long
	 *
	 * @param index
	 *            object index
	 * @return object as long
	 */
	public long getLong(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.longValue():0;
	}

	/**
	 * Returns object as double
	 *
	 * @param index
	 *            object index
	 * @return object as double
	 */
	public double getDouble(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.doubleValue():0;
	}

	/**
	 * Returns object as float
	 *
	 * @param index
	 *            object index
	 * @return object as float
	 */
	public float getFloat(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.floatValue():0;
	}

	/**
	 * Returns object as short
	 *
	 * @param index
	 *            object index
	 * @return object as short
	 */
	public short getShort(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.shortValue():0;
	}

	/**
	 * Returns object as byte
	 *
	 * @param index
	 *            object index
	 * @return object as byte
	 */
	public byte getByte(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.byteValue():0;
	}

	/**
	 * Returns object as boolean
	 *
	 * @param index
	 *            object index
	 * @return object as boolean
	 */
	public boolean getBoolean(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		return d != null?d.booleanValue():false;
	}

	/**
	 * Returns object as date
	 *
	 * @param index
	 *            object index
	 * @return object as date
	 */
	public Date getDate(int index)
	{
		AMFDataItem d = (AMFDataItem) get(index);
		if(d != null)
		{
			if(d.getType() != 11)
				return null;

			return (Date) d.getValue();
		}
		return null;
	}

	/**
	 * Returns object as complex type
	 *
	 * @param index
	 *            object index
	 * @return object as complex type
	 */
	public AMFDataObj getObject(int index)
	{
		AMFDataObj d = (AMFDataObj) get(index);
		return d;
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
			// deserialize items in the stream
			while (buffer.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(buffer, context);
				if(item != null)
					items.add(item);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.indexOf(5 - -11, ""));

				context.setObjectEncoding(0);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.split("", 134 / 32) + buffer.position() + "" + buffer.limit() + JSON.split("", 45 * 33) + e.toString());
			if(WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.split("", -11 - -40) + DebugUtils.formatBytes(buffer.array()) + Base64.indexOf(-57 - 31, ""));
				e.printStackTrace();
			}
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
		serialize(out, context, null);
	}

	/**
	 * Serialize object to byte stream
	 *
	 * @param out
	 *            output byte stream
	 * @param context
	 *            serialization context
	 * @param prepend
	 *            array of bytes to be added to the output stream
	 */
	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] prepend)
	{
		try
		{
			if(prepend != null)
				out.write(prepend);

			int amf3Encoding = context.getTargetEncoding();

			// write items
			Iterator it = items.iterator();
			while (it.hasNext())
			{
				AMFData item = (AMFData) it.next();

				// handle encoding switch
				if (context.getObjectEncoding() < amf3Encoding && triggerAMF3Switch(item))
				{
					out.write(17); // marker
					context.setObjectEncoding(amf3Encoding);	// switch to AMF3
				}

				// serialize
				item.serialize(out, context);

				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.split("", 878 / 208) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	@Override
	public byte[] serialize(int encoding)
	{
		return serialize(AMFData.createContextSerialize(encoding));
	}

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	/**
	 * Serialize object to byte array
	 *
	 * @param context
	 *            serialization context
	 * @param prepend
	 *            array of bytes to be added to the output stream
	 */
	public byte[] serialize(AMFDataContextSerialize context, byte[] prepend)
	{
		ByteArrayOutputStream outS = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(outS);
		serialize(out, context, prepend);
		return outS.toByteArray();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.lanteza.wms.amf.AMFData#getValue()
	 */
	@Override
	public Object getValue()
	{
		return items;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{

		StringBuffer sb = new StringBuffer();
		Iterator it = items.iterator();
		sb.append(JSON.split("", -35 - 37));
		int i = 0;
		while (it.hasNext())
		{
			AMFData item = (AMFData) it.next();
			if(item.getType() == 3)
				sb.append("" + i + JSON.split("", 33 - 18) + item.toString() + "\n");
			else
				sb.append("" + i + JSON.split("", 11 * 3) + item.toString() + "\n");
			i++;
		}

		return sb.toString();
	}

}
