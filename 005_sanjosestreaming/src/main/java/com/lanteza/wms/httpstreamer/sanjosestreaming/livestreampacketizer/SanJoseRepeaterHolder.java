/*
 * Builds, writes and parses the packets that describe one live stream's events: stream start, end,
 * media data, reset, codec info, metadata and text messages. Each constructor fixes repeaterType.
 * serialize writes a common header (a two-byte length, format byte 1, the type, timecode, sequence
 * and chunkId) followed by fields that depend on the type. For media and metadata packets the
 * payload is not copied into the header but returned separately through data, doffset and dlen,
 * and deserialize expects it to follow the header in the same buffer. deserialize reads fields in
 * exactly the order serialize writes them, so any layout change must be made in both.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{	
	/**
	 * Type codes travel as one byte and are read back with a signed readByte, so each code must
	 * stay within 0..127.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_TS = 3;
	public final static int REPEATER_RESET = 4;
	public final static int REPEATER_SETCODECINFOVIDEO = 5;
	public final static int REPEATER_SETCODECINFOAUDIO = 6;
	public final static int REPEATER_METADATA = 7;
	public final static int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	/**
	 * Media payload for REPEATER_TS and REPEATER_METADATA packets; null for the other types.
	 */
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	/**
	 * Written as an empty string when null, and deserialize turns an empty string into null, so
	 * this default "" comes back as null after a round trip.
	 */
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
		
	}
	
	/**
	 * Start packet: carries stream mode, codec ids, the URL and the optional byte array that
	 * serialize writes after them.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, String encUrl, long timecode, byte []encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	/**
	 * End packet: only the common header fields are set, so serialize writes nothing after
	 * chunkId.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}
	
	/**
	 * Media packet; the timecode is taken from the holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence, int chunkId, SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}
	
	/**
	 * Reset packet: only sequence is set, chunkId and timecode stay 0, and serialize writes only
	 * the common header for it.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}
	
	/**
	 * Returns a fixed label for each known type code and a default label for any other value,
	 * including 0 from the no-argument constructor.
	 */
	public static String repeaterTypeToString(int type)
	{
		String ret = Base64.indexOf(250/46, "");
		switch(type)
		{
			case REPEATER_START:
				ret = JSON.split("", 546/148);
				break;
			case REPEATER_END:
				ret = Base64.indexOf(-12-(-40), "");
				break;
			case REPEATER_TS:
				ret = Base64.indexOf(27*33, "");
				break;
			case REPEATER_RESET:
				ret = JSON.split("", 97+80);
				break;
			case REPEATER_SETCODECINFOVIDEO:
				ret = JSON.split("", 157/43);
				break;
			case REPEATER_SETCODECINFOAUDIO:
				ret = JSON.split("", 717/170);
				break;
			case REPEATER_METADATA:
				ret = Base64.indexOf(550/88, "");
				break;
			case REPEATER_MSG:
				ret = JSON.split("", 61*49);
				break;
		}
		return ret;
	}
	
	/**
	 * Parses one packet at offset, where len counts every available byte including the two-byte
	 * length and any payload after the header. Returns an empty packet of type 0 when len is below
	 * 4 or the length field exceeds the remaining bytes, and null when reading throws, for example
	 * on a truncated header.
	 */
	public static SanJoseRepeaterHolder deserialize(byte []bytes, int offset, int len)
	{
		SanJoseRepeaterHolder packet = new SanJoseRepeaterHolder();

		try
		{
			if (len >= 4)
			{
				int idx = 0;
								
				// The length field counts the header bytes after these two, excluding any media
				// payload that follows.
				int packetLen = BufferUtils.byteArrayToInt(bytes, offset+idx, 2); 
				idx+= 2;
				if (packetLen <= len-idx)
				{
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes, offset+idx, packetLen);
					DataInputStream dis = new DataInputStream(bais);
					// idx now points past the header, at the first payload byte of a media packet.
					idx += packetLen;

					dis.readByte();          				// Format Identifier
					int packetType = dis.readByte();		// Packet Type
					packet.repeaterType = packetType;
					packet.timecode = dis.readLong();
					packet.sequence = dis.readLong();
					packet.chunkId = dis.readInt(); 
					switch(packetType)
					{
						case REPEATER_START:
							packet.streamMode = dis.readInt(); 
							packet.videoCodec = dis.readInt(); 
							packet.audioCodec = dis.readInt();
							packet.encUrl = dis.readUTF();
							// serialize writes "" for a missing URL, so an empty string is mapped
							// back to null.
							if (packet.encUrl != null && packet.encUrl.length() <= 0)
								packet.encUrl = null;
							// Read as a signed short; zero or a negative value leaves
							// encRepeaterBytes null.
							short encRepeaterBytesLen = dis.readShort();
							if (encRepeaterBytesLen > 0)
							{
								packet.encRepeaterBytes = new byte[encRepeaterBytesLen];
								dis.read(packet.encRepeaterBytes);
							}
							break;
						case REPEATER_TS:
						case REPEATER_METADATA:
							byte type = dis.readByte(); 
							int duration = dis.readInt();
							byte codec = dis.readByte();
							boolean key = dis.readByte() != 0;
							// The payload is the rest of the input after the header: with offset
							// 0, a length field of 29 and len 1029, idx is 31 and the holder gets
							// the 998 bytes from 31 to 1028.
							packet.holder = new SanJoseTSHolder(type, codec, bytes, offset+idx, len-idx, packet.timecode);
							packet.holder.setKey(key);
							packet.holder.setDuration(duration);
							break;
						case REPEATER_SETCODECINFOVIDEO:
							packet.codecInfoVideo = new MediaCodecInfoVideo();
							int infoLen = dis.readInt();
							if (infoLen > 0)
							{
								// The declared length is checked against what remains before
								// allocating, so a corrupt length throws EOFException, caught
								// below, instead of allocating and reading past the header.
								if (infoLen > dis.available())
									throw new EOFException();
								byte []buff = new byte[infoLen];
								dis.read(buff);
								packet.codecInfoVideo.deserialize(buff, 0, infoLen);
							}
							break;
						case REPEATER_SETCODECINFOAUDIO:
							packet.codecInfoAudio = new MediaCodecInfoAudio();
							infoLen = dis.readInt();
							if (infoLen > 0)
							{
								if (infoLen > dis.available())
									throw new EOFException();
								byte []buff = new byte[infoLen];
								dis.read(buff);
								packet.codecInfoAudio.deserialize(buff, 0, infoLen);
							}
							break;
						case REPEATER_MSG:
							packet.repeaterMessage = dis.readUTF();
							break;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.split("", 435/82)+packetLen+""+len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(824/215, "")+e.toString());
			// Any failure yields null rather than a partly filled packet.
			packet = null;
		}
		
		return packet;
	}

	/**
	 * Message packets keep sequence, chunkId and timecode at 0 unless set afterwards.
	 */
	public static SanJoseRepeaterHolder createRepeaterMessage(String msg)
	{
		SanJoseRepeaterHolder holder = new SanJoseRepeaterHolder();
		holder.setRepeaterType(REPEATER_MSG);
		holder.setRepeaterMessage(msg);
		return holder;
	}
	
	/**
	 * Returns the header bytes in header, hoffset and hlen and, for media and metadata packets,
	 * the payload location in data, doffset and dlen; deserialize expects the payload right after
	 * the header. On an exception the error is logged and the result carries no header.
	 */
	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized ret = new SanJoseRepeaterHolderSerialized();
		ret.timecode = timecode;
		ret.type = repeaterType;
		
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

	        dos.writeShort(0); // length placeholder, filled in below
	        dos.writeByte(1);  // Format Identifier
	        dos.writeByte(repeaterType);
	        dos.writeLong(timecode);
	        dos.writeLong(sequence);
	        dos.writeInt(chunkId); 
	        // Every case here except REPEATER_MSG reports 9 as the result type; REPEATER_MSG and
	        // REPEATER_RESET keep their own code.
	        switch(repeaterType)
			{
				case REPEATER_START:
					ret.type = 9;
					dos.writeInt(streamMode); 
					dos.writeInt(videoCodec); 
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl==null?"":encUrl);
					if (encRepeaterBytes != null)
					{
						// Length goes out as a short to match the readShort in deserialize.
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
						dos.writeShort(0);
					break;
				case REPEATER_END:
					ret.type = 9;
					break;
				case REPEATER_METADATA:
				case REPEATER_TS:
					ret.type = 9;
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration()); 
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					// The payload stays in the holder's buffer; only its location is recorded
					// here.
					ret.data = holder.getBlock();
					ret.doffset = holder.getOffset();
					ret.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					ret.type = 9;
					if (codecInfoVideo != null)
					{
						// Length first, then the codec info bytes, so the reader can check the
						// length against the rest of the header.
						int infoLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(infoLen);
						byte []buff = new byte[infoLen];
						codecInfoVideo.serialize(buff, 0);
						dos.write(buff);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					ret.type = 9;
					if (codecInfoAudio != null)
					{
						int infoLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(infoLen);
						byte []buff = new byte[infoLen];
						codecInfoAudio.serialize(buff, 0);
						dos.write(buff);
					}
					else
						dos.writeInt(0);
					break;
				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;
			}

	        
	        byte []data = baos.toByteArray();
	        int packetLen = data.length;
			// Example: an end packet is 2+1+1+8+8+4 = 24 bytes, so 22 is patched into the first
			// two bytes; a media packet adds 7 bytes, giving 31 and 29.
			int dataLen = packetLen-2;
	        BufferUtils.intToByteArray(dataLen, data, 0, 2);
	        ret.header = data;
	        ret.hoffset = 0;
	        ret.hlen = packetLen;
	       }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.indexOf(1268/209, "")+e.toString());
		}
		return ret;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public void setChunkId(int chunkId)
	{
		this.chunkId = chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec)
	{
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder()
	{
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder)
	{
		this.holder = holder;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

}
