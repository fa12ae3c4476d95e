package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * One packet (or a group of audio packets) on its way into a TS chunk: the packet, its type
 * (8 audio, 9 video, 18 data), codec, time in milliseconds and in 90 kHz units.
 */
public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	private int codec = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	private long timecode90 = 0;
	private int dataLen = 0;
	private boolean fromPacket = false;
	private IMediaCodecInfo codecInfo = null;
	private List<CupertinoPacketHolder> holders = null;

	public CupertinoPacketHolder()
	{
	}

	/**
	 * Codec config packets leave dataLen at 0, so they add nothing to a group's data length.
	 */
	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;

		// codec config packets don't count toward the data length
		if (packet != null && !codecConfig)
			this.dataLen = packet.getSize();
	}

	// a packet read from a file; type, codec, key and codec config come from the packet itself when asked for
	// (the reader may fill in the packet data after the holder is made)
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		// packet must not be null, because its type and absolute timecode are read here.
		this.type = packet.getType();
		this.timecode = packet.getAbsTimecode();
		this.timecode90 = timecode90;
		this.fromPacket = true;
	}

	/**
	 * The child's data length is added as it stands now, so later changes to the child's packet
	 * are not counted. This holder's own packet is never part of the list.
	 */
	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
		dataLen += holder.getDataLen();
	}

	// the packets of a group; a single packet holder is its own list
	public List<CupertinoPacketHolder> getHolders()
	{
		// A grouped holder returns its live list. Otherwise each call builds a new list, which is
		// empty when there is no packet.
		if (holders == null)
		{
			List<CupertinoPacketHolder> ret = new ArrayList<CupertinoPacketHolder>();
			if (packet != null)
				ret.add(this);
			return ret;
		}
		return holders;
	}

	public int getPacketCount()
	{
		return holders == null ? (packet == null ? 0 : 1) : holders.size();
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		// Holders built from a packet report -1 for anything that is neither audio nor video.
		if (fromPacket)
			return type == IVHost.CONTENTTYPE_AUDIO ? FLVUtils.getAudioCodec(packet) : (type == IVHost.CONTENTTYPE_VIDEO ? FLVUtils.getVideoCodec(packet) : -1);
		return codec;
	}

	public boolean isCodecConfig()
	{
		if (fromPacket)
			return FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		return codecConfig;
	}

	public boolean isKey()
	{
		// setKey has no effect on holders built from a packet.
		if (fromPacket)
			return FLVUtils.isVideoKeyFrame(packet);
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	// time from this packet to the end of the group: the video composition offset does not count
	public int getDuration()
	{
		// With fewer than two packets the duration is 0.
		if (holders == null || holders.size() < 2)
			return 0;
		return (int)(holders.get(holders.size()-1).getTimecode() - holders.get(0).getTimecode());
	}

	public int getDataLen()
	{
		if (fromPacket && packet != null)
			return isCodecConfig() ? 0 : packet.getSize();
		return dataLen;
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
		return "type:" + type + " codec:" + getCodec() + " config:" + isCodecConfig() + " key:" + isKey() + " timecode:" + timecode + " timecode90:" + timecode90 + " packets:" + getPacketCount();
	}
}
