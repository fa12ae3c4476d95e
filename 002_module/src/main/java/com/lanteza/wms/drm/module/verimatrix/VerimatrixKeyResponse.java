/*
 * Key request result; isGoodKey accepts a status from 200 to 299 with a non-empty key.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;

	public boolean isGoodKey()
	{
		return code >= 200 && code < 300 && key != null && key.length > 0;
	}
}
