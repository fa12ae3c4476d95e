/*
 * Wraps one AMF packet with its type, codec, key and codec config flags and two timecodes, or acts
 * as a group that collects other holders. dataLen sums the computed sizes of the packets it
 * covers, and packetCount counts the non-config holders added to a group. In a group, the first
 * added holder supplies the packet and both timecodes, and later ones set duration from that first
 * timecode.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder()
	{
	}

	/**
	 * The single timecode argument is stored as timecode90, while timecode, type and codec stay 0.
	 * Because codecConfig is false, a non-null packet's size is counted.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, long timecode)
	{
		this.packet = packet;
		this.timecode90 = timecode;
		if (packet != null)
			dataLen += computePacketSize(packet);

	}

	/**
	 * Codec config packets are kept but add nothing to dataLen.
	 */
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		if (packet!=null && !codecConfig)
			dataLen += computePacketSize(packet);
	}

	/**
	 * Example: a 200-byte AAC audio packet counts as 205 bytes, and any other packet counts as its
	 * getSize().
	 */
	private final int computePacketSize(AMFPacket pkt)
	{
		int packetSize = pkt.getSize();
		// audio packet
		if (pkt.getType() == 8)
		{
			int audioCodec = FLVUtils.getAudioCodec(pkt);
			// AAC packets get 5 extra bytes
			if (audioCodec == 10)
				packetSize += 5;
		}
		return packetSize;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode)
	{
		this.timecode90 = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	/**
	 * Creates the list on first use, so isGroup becomes true after the first call. packetCount and
	 * dataLen grow only for non-config holders.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder packetHolder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();

		holders.add(packetHolder);

		if (!packetHolder.isCodecConfig())
		{
			packetCount++;
			dataLen += computePacketSize(packetHolder.getPacket());
		}

		if (holders.size() == 1)
		{
			packet = packetHolder.packet;
			timecode = packetHolder.timecode;
			timecode90 = packetHolder.timecode90;
		}
		else if (holders.size() > 1)
		{
			// Duration is the newest holder's timecode minus the first one's: first at 1000 and
			// newest at 1040 gives 40. Each later add overwrites it.
			duration = (int) (packetHolder.timecode - timecode);
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}

	public int getDuration()
	{
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int type)
	{
		this.codec = type;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean isKeyFrame)
	{
		this.key = isKeyFrame;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	
	@Override
	public String toString()
	{
		return String.format(Base64.indexOf( 63 * 35, ""), this.type, this.codec, this.codecConfig, this.key, this.timecode, this.timecode90, this.duration, this.packetCount, this.forceFlush,
				this.dataLen);
	}
	
}
