/*
 * Turns one packet with a 32-bit timecode into an FLV tag through SanJoseUtilities and checks each
 * field of the tag, plus the length reported for a short ABST string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

// HDS: a packet goes into an F4F fragment as one FLV tag: tag header with a 32-bit time split 24 + 8,
// the body, then the previous-tag size
public class SanJoseFragmentTagTest
{
	@Test
	public void packetBecomesFlvTagWithExtendedTimestamp()
	{
		byte[] body = new byte[]{0x17, 0x01, 0, 0, 0, 5, 6, 7};
		AMFPacket packet = new AMFPacket(9, 0, body.length);
		packet.setDataBuffer(body);
		long timecode = 0x12345678L;
		byte[] tag = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(packet, 9, 7, false, timecode));

		ByteBuffer buf = ByteBuffer.wrap(tag);
		// An 11-byte header, an 8-byte body and a 4-byte trailer make 23 bytes.
		assertEquals(11 + body.length + 4, tag.length);
		assertEquals(9, buf.get(0));
		assertEquals(body.length, ((tag[1] & 0xff) << 16) | ((tag[2] & 0xff) << 8) | (tag[3] & 0xff));
		// 0x12345678 splits into 0x345678 in bytes 4 to 6 and 0x12 in byte 7.
		assertEquals(0x345678, ((tag[4] & 0xff) << 16) | ((tag[5] & 0xff) << 8) | (tag[6] & 0xff));
		assertEquals(0x12, tag[7]);
		byte[] copied = new byte[body.length];
		System.arraycopy(tag, 11, copied, 0, body.length);
		assertArrayEquals(body, copied);
		// The trailer holds header plus body, 19, at offset 19.
		assertEquals(11 + body.length, buf.getInt(11 + body.length));
		assertEquals(1 + 1, SanJoseUtilities.getABSTStringLength("a"));
	}
}
