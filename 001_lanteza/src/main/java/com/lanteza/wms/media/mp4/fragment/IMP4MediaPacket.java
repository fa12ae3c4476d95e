/*
 * Media packet fed to MP4 fragment writing: type, size, timecode, CTTS value, frame type and the
 * fragments holding its bytes.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public interface IMP4MediaPacket
{
	public int getType();
	public int getSize();
	public long getTimecode();
	public long getCTTS();
	public int getFrameType();
	public PacketFragmentList getFragmentList();
}
