/*
 * Holds one DVR media chunk: its payload bytes, start times on the DVR, UTC and packet clocks,
 * duration, bitrate, optional audio and video codec info, and encryption entries. serialize writes
 * the fields in a fixed order and deserialize reads them back by position, so a field added to one
 * must be added at the same spot in the other. deepCopy gives this chunk its own copies of the
 * codec info, encryption entries and payload. equals and hashCode use every field, including the
 * payload content.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	private byte[] data = null;
	/**
	 * Time fields start at -1 and are carried as is by toString and by the serialized form;
	 * duration and bitrate start at 0.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null, so getEncryptionHolder and toString get an
	 * object unless setEncrypts is given null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	
	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}
	
	public long getUtcStart()
	{
		return utcStart;
	}
	
	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public long getPacketStart()
	{
		return packetStart;
	}
	
	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}
	
	public long getPacketStart90()
	{
		return packetStart90;
	}
	
	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}
	
	public byte[] getBytes()
	{
		return data;
	}
	
	/**
	 * Keeps the caller's array itself, so later changes to that array show up in this chunk;
	 * deepCopy is what produces a separate copy.
	 */
	public void setBytes(byte[] data)
	{
		this.data = data;
	}
	
	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}
	
	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}
	
	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}
	
	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	
	public void setEncrypts(DvrEncryptionInfoHolder encryptionHolder)
	{
		this.encryptionHolder  = encryptionHolder;
	}
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/*
	 * Writes a length-prefixed binary form, led by a version byte.
	 * deserialize(ByteBuffer) reads the same layout.
	 */
	public void serialize(DataOutputStream dos, boolean includeEncryption)
	{
		// The fixed header is 1 + 8 + 4 + 8 + 8 + 8 = 37 bytes, followed by four int length
		// prefixes, so a chunk with no codec info, encryption or data serializes to 53 bytes.
		// Bitrate is not written.
		int version = 1;
		byte[] includeVideoBytes = null;
		byte[] includeAudioBytes = null;
		byte[] encryptsBytes = null;
		try
		{
			dos.writeByte(version);
			dos.writeLong(this.dvrStart);
			dos.writeInt(this.duration);
			dos.writeLong(this.utcStart);
			dos.writeLong(this.packetStart);
			dos.writeLong(this.packetStart90);

			// Audio is written before video, and deserialize reads them in that order; a length of
			// 0 stands for absent info.
			if(this.mediaInfoAudio != null){
				includeAudioBytes = mediaInfoAudio.serialize();
			}

			if (includeAudioBytes != null)
			{
				dos.writeInt(includeAudioBytes.length);
				dos.write(includeAudioBytes);
			}
			else
			{
				dos.writeInt(0);
			}
			if (this.mediaInfoVideo != null)
			{
				includeVideoBytes = this.mediaInfoVideo.serialize();
			}
			if (includeVideoBytes != null)
			{
				dos.writeInt(includeVideoBytes.length);
				dos.write(includeVideoBytes);
			}
			else
			{
				dos.writeInt(0);
			}
			
			// Encryption is written only when requested and when the holder serializes to at least
			// one byte; otherwise a length of 0 is written and a reader gets no entries.
			if(includeEncryption && this.encryptionHolder != null)
			{
				encryptsBytes = this.encryptionHolder.serialize();
			}
			
			if(encryptsBytes != null && encryptsBytes.length > 0)
			{
				dos.writeInt(encryptsBytes.length);
				dos.write(encryptsBytes);
			}
			else
			{
				dos.writeInt(0);
			}
			
			if(this.data != null)
			{
				dos.writeInt(this.data.length);
				dos.write(this.data);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			// Write failures are logged and swallowed, so the caller gets the bytes written before
			// the failure and no exception.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-27 - -59, "") + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize(boolean includeEncryption)
	{
		// DataOutputStream writes straight through to the byte array stream, so toByteArray sees
		// every byte without a flush.
		ByteArrayOutputStream bis = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bis);

		serialize(dos, includeEncryption);
		
		return bis.toByteArray();
	}

	public void deserialize(byte[] b)
	{
		deserialize(ByteBuffer.wrap(b));
	}

	public void deserialize(ByteBuffer bb)
	{
		byte[] includeVideoBytes = null;
		byte[] includeAudioBytes = null;
		byte[] encryptsBytes = null;
		try
		{
			// skip the version byte
			bb.get();
			// These are relative reads that advance the buffer's position past this chunk, so
			// several chunks stored in one buffer can be read back to back. Bitrate is not in the
			// layout and keeps its current value.
			this.dvrStart = bb.getLong();
			this.duration = bb.getInt();
			this.utcStart = bb.getLong();
			this.packetStart = bb.getLong();
			this.packetStart90 = bb.getLong();

			int audioLen = bb.getInt();
			// A length of 0 leaves the field as it was instead of setting it to null, so
			// deserializing into a chunk that already holds values can keep its old codec info,
			// encryption or data.
			if (audioLen > 0)
			{
				includeAudioBytes = new byte[audioLen];
				bb.get(includeAudioBytes , 0 , includeAudioBytes .length);
				this.mediaInfoAudio = new MediaCodecInfoAudio();
				this.mediaInfoAudio.deserialize(includeAudioBytes , 0 , includeAudioBytes.length);
			}

			int videoLen = bb.getInt();
			if (videoLen > 0)
			{
				includeVideoBytes = new byte[videoLen];
				bb.get(includeVideoBytes , 0 , includeVideoBytes.length);
				this.mediaInfoVideo = new MediaCodecInfoVideo();
				this.mediaInfoVideo.deserialize(includeVideoBytes , 0 , includeVideoBytes.length);
			}
			
			int encryptsBytesCount = bb.getInt();
			if (encryptsBytesCount > 0){
				encryptsBytes = new byte[encryptsBytesCount];
				bb.get(encryptsBytes, 0 , encryptsBytes.length);
				this.encryptionHolder = new DvrEncryptionInfoHolder();
				this.encryptionHolder.deserialize(encryptsBytes);
			}
			
			int dataBytesCount = bb.getInt();
			if(dataBytesCount > 0)
			{
				byte[] dataLocal = new byte[dataBytesCount];
				bb.get(dataLocal, 0 , dataLocal.length);
				this.data = dataLocal;
			}
		}
		catch (Exception e)
		{
			// Short input, such as a length prefix that reaches past the end of the buffer, is
			// logged with the buffer's capacity and position; fields read before the failure keep
			// their new values.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(26 + 65, "") + bb.capacity() + "" + bb.position() + JSON.split("", 41 * 47) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Copies the values of the given chunk into this one, with its own copies
	 * of the codec info, encryption entries and data.
	 * 
	 * @param toCopy
	 */
	public void deepCopy(DvrChunk toCopy)
	{
		// A null source changes nothing, and a null codec info or null data in the source leaves
		// this chunk's own value in place.
		if(toCopy == null)
		{
			return;
		}
		this.dvrStart = toCopy.dvrStart;
		this.utcStart = toCopy.utcStart;
		this.packetStart = toCopy.packetStart;
		this.packetStart90 = toCopy.packetStart90;
		this.duration = toCopy.duration;
		this.bitrate = toCopy.bitrate;
		if(toCopy.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(toCopy.mediaInfoVideo);
		}
		if(toCopy.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(toCopy.mediaInfoAudio);
		}
		DvrEncryptionInfoHolder encryptionHolder = toCopy.getEncryptionHolder();
		if(encryptionHolder != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> encrypts = encryptionHolder.getEncrypts();
			if(!CollectionUtils.isEmpty(encrypts))
			{
				for (IDvrEncryptionInfo iDvrEncryptionInfo : encrypts)
				{
					try
					{
						// Each encryption entry is cloned; an entry that cannot be cloned is
						// skipped after its stack trace is printed, so the copy can end up with
						// fewer entries.
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) iDvrEncryptionInfo.clone());
					}
					catch (CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			
			}
		}
		if(toCopy.data != null)
		{
			this.data = new byte[toCopy.data.length];
			System.arraycopy(toCopy.data, 0, this.data, 0, this.data.length);
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof DvrChunk))
		{
			return false;
		}
		DvrChunk other = (DvrChunk) obj;
		// The payload is compared by content through Arrays.equals, so two chunks holding separate
		// but equal arrays are equal.
		return this.dvrStart == other.dvrStart && this.duration == other.duration && this.packetStart == other.packetStart && this.packetStart90 == other.packetStart90 && this.utcStart == other.utcStart &&  
				this.bitrate == other.bitrate 
				&& ((this.mediaInfoAudio == null) ? other.mediaInfoAudio==null : this.mediaInfoAudio.equals(other.mediaInfoAudio))  
				&& ((this.mediaInfoVideo == null) ? other.mediaInfoVideo==null : this.mediaInfoVideo.equals(other.mediaInfoVideo))
				&& ((this.encryptionHolder == null) ? other.encryptionHolder==null : this.encryptionHolder.equals(other.encryptionHolder)) 
				&& Arrays.equals(this.data, other.data);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Long fields are cast to int, which keeps only their low 32 bits, so 0x100000005 hashes
		// as 5; equal chunks still get equal hashes because the same fields feed both methods.
		result = prime * result + (int)dvrStart;
		result = prime * result + duration;
		result = prime * result + (int)packetStart;
		result = prime * result + (int)packetStart90;
		result = prime * result + (int)utcStart;
		result = prime * result + bitrate;
		result = prime * result + ((this.mediaInfoAudio == null) ? 0 : this.mediaInfoAudio.hashCode());
		result = prime * result + ((this.mediaInfoVideo == null) ? 0 : this.mediaInfoVideo.hashCode());
		result = prime * result + ((this.encryptionHolder == null) ? 0 : this.encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(this.data);
		return result;
	}

	@Override
	public String toString()
	{
		// The data is shown only by its length, 0 when it is null, and the encryption holder only
		// by its entry count.
		String aBytes = String.format(JSON.split("", 389 / 83),
					this.dvrStart ,this.duration, this.packetStart, this.packetStart90, this.utcStart, this.bitrate, (this.data == null)? 0 : this.data.length, this.mediaInfoAudio, this.mediaInfoVideo, this.encryptionHolder.size());
		return aBytes;
	}

}
