/*
 * deserialize reads a holder from a byte range: first the common header fields, then, depending on
 * repeaterType, a media packet, a header payload or a message string. Other repeater types carry
 * only the header fields. The sequence is not part of the serialized form; whoever queues the
 * holder sets it. The remaining members are getters and setters used by code that builds or
 * consumes holders.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// one step of a live fragment (start 1, media packet 2, header 3, end 4, clear 5, key info 6, message 100) as the
// origin hands it to repeater edges
public class SmoothStreamingRepeaterHolder
{
	/**
	 * Not read from the byte form; the repeater list assigns it when queuing and filters on it.
	 */
	private long sequence = 0;
	/**
	 * Track type as read from the first byte; a deserialized media packet is tagged with the same
	 * value.
	 */
	private int type = 0;
	private int repeaterType = 0;
	private long fragmentId = 0;
	private long startTime = 0;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	// layout: type (1), repeaterType (1), fragmentId (8), startTime (8), endTime (8), then for a media packet
	// frameType (1), timecode (8), ctts (8), length (4), bytes; for a header length (4), bytes; for a message UTF
	public static SmoothStreamingRepeaterHolder deserialize(byte[] data, int offset, int len)
	{
		try
		{
			// DataInputStream reads big-endian and is bounded by offset and len, so reading past
			// len throws EOFException.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
			SmoothStreamingRepeaterHolder holder = new SmoothStreamingRepeaterHolder();
			// readByte is signed, so type values above 127 come out negative, while repeaterType
			// is masked to 0..255 so codes such as 100 compare correctly.
			holder.type = in.readByte();
			holder.repeaterType = in.readByte() & 0xff;
			holder.fragmentId = in.readLong();
			holder.startTime = in.readLong();
			holder.endTime = in.readLong();
			if (holder.repeaterType == 2)
			{
				SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
				packet.setType(holder.type);
				packet.setFrameType(in.readByte());
				packet.setTimecode(in.readLong());
				packet.setCTTS(in.readLong());
				// The length prefix is a signed 32-bit int; a negative value throws
				// NegativeArraySizeException, which the catch turns into null.
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				// The whole payload becomes one packet fragment spanning the new array.
				packet.getFragmentList().addPacketFragment(new PacketFragment(bytes, 0, bytes.length));
				holder.mediaPacket = packet;
			}
			else if (holder.repeaterType == 3)
			{
				// Same length-then-bytes form as a packet payload; e.g. a type-3 holder with a
				// 100-byte header occupies 1+1+8+8+8+4+100 = 130 bytes.
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				holder.fragmentHeader = new SmoothStreamingFragmentHeader();
				holder.fragmentHeader.setHeaderData(new PacketFragment(bytes, 0, bytes.length));
			}
			else if (holder.repeaterType == 100)
				holder.repeaterMessage = in.readUTF();
			// Any bytes left after the parsed fields are ignored.
			return holder;
		}
		catch (Exception e)
		{
			// Any read failure, including a truncated range, yields null rather than a partial
			// holder, so callers must check for null.
			return null;
		}
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
