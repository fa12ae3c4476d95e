/*
 * Pairs a packet with the wall-clock milliseconds read when the holder was constructed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		this.systime = System.currentTimeMillis();
	}
}
