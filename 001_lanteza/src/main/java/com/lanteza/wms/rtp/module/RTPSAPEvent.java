/*
 * Plain public fields with defaults; toString builds a one-line summary.
 */
package com.lanteza.wms.rtp.module;

// one received SAP announcement (RFC 2974): header fields and its (usually SDP) payload
public class RTPSAPEvent
{
	public int version = 0;
	public boolean isIPV6 = false;
	public boolean isDelete = false;
	public boolean isEncrypt = false;
	public boolean isCompress = false;
	public int hashId = 0;
	public byte[] srcAddress = null;
	public byte[] authData = null;
	public String payloadType = null;
	public String payload = null;

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("SAP v" + version + (isDelete ? " delete" : " announce") + " hash:" + hashId);
		if (srcAddress != null)
		{
			sb.append(" src:");
			for (int i = 0; i < srcAddress.length; i++)
			{
				if (i > 0)
					sb.append(isIPV6 ? ":" : ".");
				sb.append(isIPV6 ? Integer.toHexString(srcAddress[i] & 0xff) : String.valueOf(srcAddress[i] & 0xff));
			}
		}
		sb.append(" type:" + payloadType);
		// The payload appears only as its length in characters, 0 when null.
		sb.append(" payload:" + (payload == null ? 0 : payload.length()));
		return sb.toString();
	}
}
