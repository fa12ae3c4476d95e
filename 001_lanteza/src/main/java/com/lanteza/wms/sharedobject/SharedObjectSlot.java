/*
 * Holds one named value of a shared object as AMF data, together with its slot version, shared
 * object version, last operation code and last client id, and converts it to and from a text
 * record. setData turns raw bytes into AMF data, and null or empty input gives an empty
 * AMFDataItem. flush prints each field as its own indented line, with the data serialized as AMF3
 * behind a switch byte and then Base64-encoded. load reads the fields back from child nodes of an
 * XML element and builds a new slot, or returns null when a node is missing or a number will not
 * parse.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	/**
	 * lastOperation and lastClientId start at 0 and change only through their setters in this
	 * class.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}

	/**
	 * soVersion is always reset to 0 here, whatever the caller held before, and a null data
	 * argument becomes an empty AMFDataItem.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] value)
	{
		setData(value, null);
	}

	public void setData(byte[] value, AMFDataContextDeserialize contextDeserialize)
	{
		if (value == null)
			data = new AMFDataItem();
		else if (value.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer bb = ByteBuffer.wrap(value);
			// The old value is cleared before decoding, so a failed decode leaves data null rather
			// than stale; flush has its own branch for that null case.
			data = null;
			try
			{
				// When the caller passes no context, a new one is made for this single value.
				if (contextDeserialize == null)
					contextDeserialize = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(bb, contextDeserialize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.split("", 63 - 42) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	/**
	 * There is no overflow guard; past Integer.MAX_VALUE the int wraps to negative.
	 */
	public void incSlotVersion()
	{
		this.slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Exceptions are logged rather than thrown, so a record may be left half written in out if one
	 * of the later lines fails.
	 */
	public void flush(PrintWriter out, String indent)
	{
		try
		{
			out.println(indent + Base64.indexOf(27 * 39, "") + name + JSON.split("", 10 + 75));
			out.println(indent + Base64.indexOf(2 + 21, "") + slotVersion + JSON.split("", 19 * 41));
			out.println(indent + Base64.indexOf(646 / 202, "") + soVersion + JSON.split("", 65 + 51));
			out.println(indent + Base64.indexOf(806 / 155, "") + lastOperation + Base64.indexOf(153 / 32, ""));
			out.println(indent + Base64.indexOf(27 * 35, "") + lastClientId + JSON.split("", 31 * 59));
			if (data == null)
				out.println(indent + Base64.indexOf(-20 - -50, ""));
			else
			{
				String strBytes;
				// The version 3 context matches the switch byte written first, so the stream
				// starts as AMF0 and switches to AMF3 before the value.
				AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream daos = new DataOutputStream(baos);
				// AMF0 switch-to-AMF3 marker
				daos.write(17);
				data.serialize(daos, contextSerialize);
				byte[] b = baos.toByteArray();
				// This default is what gets printed if Base64 encoding throws.
				strBytes = JSON.split("", -61 - 17);
				try
				{
					if (b != null)
					{
						strBytes = Base64.encodeBytes(b);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.indexOf(41 - 23, "") + e.toString());
				}
				out.println(indent + JSON.split("", 13 * 15) + strBytes + JSON.split("", 12 - 50));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.split("", 628 / 94) + e.toString());
		}
	}

	public static SharedObjectSlot load(Element el)
	{
		SharedObjectSlot e = null;
		try
		{
			Node elName = XMLUtils.getNodeByTagName(el, Base64.indexOf(-22 - -57, ""));
			Node elSlotVersion = XMLUtils.getNodeByTagName(el, JSON.split("", 51 - -49));
			Node elSoVersion = XMLUtils.getNodeByTagName(el, JSON.split("", 1216 / 193));
			Node elLastOperation = XMLUtils.getNodeByTagName(el, JSON.split("", 59 * 43));
			Node elLastClientId = XMLUtils.getNodeByTagName(el, Base64.indexOf(-20 - -30, ""));
			Node elData = XMLUtils.getNodeByTagName(el, JSON.split("", 43 * 3));
			// All six child nodes are required; if any is missing, the method returns null without
			// logging anything.
			if (!(elName == null || elSlotVersion == null || elSoVersion == null || elLastOperation == null || elLastClientId == null || elData == null))
			{
				String strName = XMLUtils.getNodeValue(elName);
				String strSlotVersion = XMLUtils.getNodeValue(elSlotVersion);
				String strSoVersion = XMLUtils.getNodeValue(elSoVersion);
				String strLastOperation = XMLUtils.getNodeValue(elLastOperation);
				String strLastClientId = XMLUtils.getNodeValue(elLastClientId);
				String strData = XMLUtils.getNodeValue(elData);
				// A non-numeric value throws NumberFormatException, which the outer catch logs,
				// and the method then returns null.
				int slotVersion = Integer.parseInt(strSlotVersion);
				int soVersion = Integer.parseInt(strSoVersion);
				int lastOperation = Integer.parseInt(strLastOperation);
				Integer.parseInt(strLastClientId);
				AMFData data = null;
				// When the stored text equals this fixed marker, data stays null, and the
				// constructor then replaces it with an empty AMFDataItem.
				if (!strData.equals(Base64.indexOf(-52 + 113, "")))
				{
					byte[] b = null;
					try
					{
						// A decode failure is logged and leaves b null, so the slot is built with
						// an empty AMFDataItem.
						b = Base64.decode(strData);
					}
					catch (Exception e2)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.split("", 487 / 137) + e2.toString());
					}
					if (b != null)
					{
						if (b == null)
							data = new AMFDataItem();
						else if (b.length == 0)
							data = new AMFDataItem();
						else
						{
							ByteBuffer bb = ByteBuffer.wrap(b);
							try
							{
								data = AMFData.deserializeInnerObject(bb, AMFData.createContextDeserialize());
							}
							catch (Exception e2)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.split("", 124 - 57) + e2.toString());
								e2.printStackTrace();
							}
						}
					}
				}
				// The constructor sets slotVersion to 0, so the parsed versions are applied
				// afterwards; lastClientId keeps its default of 0.
				e = new SharedObjectSlot(strName, data);
				e.setSlotVersion(slotVersion);
				e.setSoVersion(soVersion);
				e.setLastOperation(lastOperation);
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.split("", 21 - 24) + e2.toString());
		}
		return e;
	}
}
