/*
 * Holds a key ID and key bytes; isValid is true only when both are non-null.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashEncInfo
{
	private byte[] keyId = null;
	private byte[] encKeyBytes = null;

	public boolean isValid()
	{
		return keyId != null && encKeyBytes != null;
	}
}
