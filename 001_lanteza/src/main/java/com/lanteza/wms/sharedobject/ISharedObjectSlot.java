/*
 * Contract for one named value of a shared object. The value can be set from raw bytes, from raw
 * bytes with a deserialize context, or from an existing AMFData. The slot also tracks its own
 * version, a shared-object version, and the last operation and client id, and can dump itself to a
 * PrintWriter at an indent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] value);
	public void setData(byte[] value, AMFDataContextDeserialize contextDeserialize);
	public void setData(AMFData data);
	public String getName();
	public void setName(String name);
	public int getSlotVersion();
	public void setSlotVersion(int slotVersion);
	/**
	 * Steps the slot version forward without the caller reading it first.
	 */
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter out, String indent);
}
