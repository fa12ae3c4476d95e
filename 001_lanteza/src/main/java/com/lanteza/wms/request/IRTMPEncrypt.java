/*
 * Transforms len bytes of buffer in place from offset; RC4 implements it.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void encrypt(byte[] buffer, int offset, int len);
}
