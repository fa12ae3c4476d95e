/*
 * Wraps either one AMF packet with its timing and codec flags, or a group of such holders built up
 * through addHolder. A group takes its packet, timecodes and metadata packet from its first child.
 * As more children arrive it tracks packet count, data length and time span. getLastPacket walks
 * nested groups down to a leaf, and each holder also collects encryption info records.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	/**
	 * -1 marks a timecode that has not been set.
	 */
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Counts only non codec-config children added through addHolder; the single-packet constructor
	 * leaves it at 0.
	 */
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();

	public DvrPacketHolder()
	{
	}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;

		// Codec config packets add neither size nor duration; for other packets, the packet's
		// timecode, cast to int, becomes the starting duration.
		if (packet != null && !codecConfig)
		{
			dataLen += getPacketDataSize(packet);
			duration = (int) (packet.getTimecode());
		}
	}

	/**
	 * Packet size, plus 5 when the packet type is 8 and FLVUtils reports audio codec 10.
	 */
	private final int getPacketDataSize(AMFPacket packet)
	{
		int size = packet.getSize();

		if (packet.getType() == 8)
		{
			if (FLVUtils.getAudioCodec(packet) == 10)
				size += 5;
		}

		return size;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode = timecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long timecode90)
	{
		this.packetTimecode90 = timecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	
	public void setUtcTimecode(long timecode)
	{
		this.utcTimecode = timecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	/**
	 * The list is created on first use, which also makes isGroup true from then on.
	 */
	public void addHolder(DvrPacketHolder holder)
	{
		if (this.holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		holders.add(holder);

		// Codec config children are stored but left out of the count and the data length.
		if (!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketDataSize(holder.getPacket());
		}

		// The first child, config or not, supplies the group's packet, timecodes and metadata
		// packet.
		if (this.holders.size() == 1)
		{
			this.packet = holder.packet;
			this.packetTimecode = holder.packetTimecode;
			this.packetTimecode90 = holder.packetTimecode90;
			this.metaDataPacket = holder.metaDataPacket;
		}
		else if (this.holders.size() > 1)
		{
			// Span from the first child's start to the end of the newest child: a first child at
			// 1000 and a new child at 1040 lasting 20 give 60. It is recomputed from the most
			// recently added child, not from the latest one in time.
			duration = (int) (holder.packetTimecode - packetTimecode + holder.duration);
		}
	}

	public boolean isGroup()
	{
		return (holders != null);
	}

	public List<DvrPacketHolder> getHolders()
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

	public void setCodec(int codec)
	{
		this.codec = codec;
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

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	/**
	 * Replaces the total built up by the constructor and addHolder; later addHolder calls add to
	 * this value.
	 */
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

	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}

	/**
	 * Recurses into the last child until a leaf is reached; a group list is never empty, since
	 * only addHolder creates it and adds to it at once.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> list = holder.getHolders();
			return getLastPacket((DvrPacketHolder) list.get(list.size() - 1));
		}
		return holder.getPacket();
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if (holder.isGroup())
		{
			List<DvrPacketHolder> list = holder.getHolders();
			return getLastPacket((DvrPacketHolder) list.get(0));
		}
		return holder.getPacket();
	}

	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryption(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encryptionList)
	{
		if (encryptions == null)
			encryptions = new DvrEncryptionInfoHolder();
		encryptions.addEncryptions(encryptionList);
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String keyStr = String.format(JSON.split("", -47 - -31), key ? Base64.indexOf(814 / 182, "") : "", codecConfig ? JSON.split("", 15 * 27) : "");
		String typeStr = (type == 8) ? "" : (type == 9) ? "" : "";

		return String.format(Base64.indexOf(351 / 56, ""), 
				typeStr, 
				packetTimecode, 
				utcTimecode, 
				duration, 
				keyStr, 
				codec, 
				packetCount, 
				dataLen, 
				encryptions.size(), 
				packet);
	}
}
