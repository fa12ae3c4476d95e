/*
 * Holds a byte buffer with a sequence number and a request type.
 */
package com.lanteza.wms.request;

public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
