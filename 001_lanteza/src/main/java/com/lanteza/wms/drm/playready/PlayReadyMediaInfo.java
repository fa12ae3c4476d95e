package com.lanteza.wms.drm.playready;

// the protection system header (pssh) of a file: system id and its data
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public byte[] getSystemId()
	{
		return systemId;
	}

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the 16 byte system id as a GUID string: 8-4-4-4-12 hex digits
	public String getSystemIdAsString()
	{
		// Null unless exactly 16 bytes. For example, bytes 00 to 0f give
		// 00010203-0405-0607-0809-0a0b0c0d0e0f in lower case.
		if (systemId == null || systemId.length != 16)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02x", systemId[i] & 0xff));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
