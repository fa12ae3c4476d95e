/*
 * Wraps an existing AMFPacket and adds a UTC time that the wrapped packet does not hold. Every
 * method overridden here, apart from clone and the UTC time accessors, forwards to the wrapped
 * packet. Size, type, timecode and data changes made through the wrapper therefore land on that
 * inner packet and are visible to anything else holding it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

/**
 * We attach the utcTime to the AMFPacket
 */
public class DvrAMFPacket extends AMFPacket {
	
	/**
	 * The packet that all overridden accessors read and write; getPacket exposes it directly.
	 */
	private AMFPacket packet;
	/**
	 * Kept only on the wrapper, so unwrapping with getPacket drops this value.
	 */
	private long utcTime;
	
	public DvrAMFPacket(AMFPacket packet, long utcTime) {
		this.packet = packet;
		this.utcTime = utcTime;
	}
	
	@Override
	public AMFPacket clone() {
		// Clones the wrapped packet and wraps the copy with the same UTC time, so the result is
		// again a DvrAMFPacket.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime() {
		return utcTime;
	}

	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket() {
		return packet;
	}


	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int size) {
		packet.truncatePacket(size);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer buffer) {
		packet.setDataBuffer(buffer);
	}

	@Override
	public void setDataBuffer(byte[] buffer) {
		packet.setDataBuffer(buffer);
	}

	@Override
	public int addData(byte[] buffer, int headerSize, int chunkSize) {
		return packet.addData(buffer, headerSize, chunkSize);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int dst) {
		packet.setSrc(dst);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long nanoCount) {
		// Both values are forwarded together in one call to the wrapped packet's own setTimecodes.
		packet.setTimecodes(timecode, nanoCount);
	}

	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long timecode) {
		packet.setAbsTimecode(timecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] buffer, int headerSize, int chunkSize, int flags) {
		return packet.addDataEx(buffer, headerSize, chunkSize, flags);
	}

	@Override
	public String toString() {
		// Shows the wrapped packet's size, type, source, sequence, absolute and relative
		// timecodes, followed by the wrapper's UTC time.
		return String.format(JSON.split("",93), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}

}
