/*
 * Takes each sorted packet, wrapped in a TranscoderPacketSorterHolder.
 */
package com.lanteza.wms.transcoder.model;

public interface ITranscoderWorkerSorterSender
{
	public void sendSortedPacket(TranscoderPacketSorterHolder packetHolder);
}
