/*
 * Converts a DVR stream's packets into MPEG-TS bytes and appends them to a single chunk, always
 * holding the most recently converted block back until the next one arrives. init stores the track
 * settings and queues a header block. addToChunk converts audio or video packets through
 * CupertinoTSPacketizer and passes each result to swapHolder. swapHolder encrypts the pending
 * block when a chunk encryptor is set, then flushHolder writes it and updates the chunk's counts.
 * Calling swapHolder(null), or a conversion that yields nothing, flushes the last pending block.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer
{
	private static final Class<DvrCupertinoTSPacketizer> logClass = DvrCupertinoTSPacketizer.class;
	/**
	 * Format argument for the encryption error log message, built once for the class.
	 */
	private static final Object encryptErrorFormat = Base64.indexOf(27, "");

	/**
	 * Keeps counter state across calls; it is reset only when the context asks for a reset at
	 * chunk start.
	 */
	private CupertinoTSPacketizer 							packetizer = new CupertinoTSPacketizer();
	/**
	 * Block converted but not yet written; it is flushed only when the next block replaces it, so
	 * the encryptor can be told which block is last.
	 */
	private CupertinoTSHolder 								currentHolder = null;
	private ICupertinoEncryptor                             encryptor;

	private LiveStreamPacketizerCupertinoChunk				chunk;
	
	// context parameters
	private DvrPlayerAdapterContextCupertino				adapterContext;

	private int												packetType;
	private int												trackIndex;
	private MediaCodecInfoVideo								videoInfo;
	private int												audioTrackIndex;
	private MediaCodecInfoAudio								audioInfo;

	/**
	 * Static, so it is shared by every instance and caps encryption error logging at eight
	 * failures overall.
	 */
	private static int 										encryptErrorCount = 0;

	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino adapterContext, int packetType, int trackIndex, MediaCodecInfoVideo videoInfo, int audioTrackIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		this.chunk = chunk;
		this.adapterContext = adapterContext;
		
		this.packetType=packetType;
		this.trackIndex=trackIndex;
		this.videoInfo=videoInfo;
		this.audioTrackIndex=audioTrackIndex;
		this.audioInfo=audioInfo;

		// The header becomes the first pending holder with type 18, which flushHolder counts as
		// neither audio nor video; its second timestamp is timecode times 90, so 1000 becomes
		// 90000. createChunkHeader reads encryptor, so setEncryptor must run before init for the
		// header to reflect sample encryption.
		byte[] headerBytes = createChunkHeader(this.adapterContext,packetType, trackIndex, videoInfo, audioTrackIndex, audioInfo, timecode);
		if (headerBytes != null)
			swapHolder(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, timecode * 90), false);
	}
	
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		// A sample encryptor works inside the packetizer on each packet; any other kind leaves the
		// packetizer unencrypted and, if it is a chunk encryptor, is applied in swapHolder
		// instead. encryptor must be non-null here.
		if (encryptor.isSampleEncryptor())
			this.packetizer.setEncryptor(encryptor);
		else
			this.packetizer.setEncryptor(null);
	}
	
	public void addToChunk(CupertinoPacketHolder cupPacket,int audioFormat)
	{
		if (cupPacket == null || packetizer == null)
			return;

		CupertinoTSHolder holder = null;

		if (cupPacket.getType() == 0x8)
		{
			byte[] tsBytes = null;
			// audioFormat picks the conversion: 2 for MP3, 3 for AAC, 4 for AC3, and anything else
			// for generic TS audio packets.
			if(audioFormat==2)
			{
				tsBytes = packetizer.audioPacketsToMP3(cupPacket.getHolders());
			}
			else if(audioFormat==3){
				tsBytes = packetizer.audioPacketsToAAC(cupPacket.getHolders());
			}
			else if(audioFormat == 4)
			{
				tsBytes = packetizer.audioPacketsToAC3(cupPacket.getHolders());
			}
			else
			{
				List holdersList = cupPacket.getHolders();
				tsBytes = packetizer.audioPacketsToTS(holdersList);
			}

			if (tsBytes != null)
			{
				holder = new CupertinoTSHolder(0x8, cupPacket.getCodec(), tsBytes, 0, tsBytes.length, cupPacket.getTimecode(), cupPacket.getTimecode90());
				holder.setDataLen(cupPacket.getDataLen());
			}

			// Runs even when tsBytes is null, so a failed conversion flushes the pending block and
			// leaves nothing pending.
			swapHolder(holder, false);
		}
		else if (cupPacket.getType() == 0x9)
		{
			if (cupPacket.isCodecConfig())
			{
				// Codec config only updates packetizer state; no holder is swapped, so the pending
				// block stays pending.
				packetizer.videoCodecConfigIngest(cupPacket.getPacket());
			}
			else
			{
				byte[] tsBytes = packetizer.videoPacketToTS(cupPacket);
				if (tsBytes != null)
				{
					holder = new CupertinoTSHolder(0x9, cupPacket.getCodec(), tsBytes, 0, tsBytes.length, cupPacket.getTimecode(), cupPacket.getTimecode90());
					holder.setDataLen(cupPacket.getDataLen());
					holder.setKey(cupPacket.isKey());
				}

				swapHolder(holder, false);
			}
		}
		else if (cupPacket.getType() == 0x12)
		{
			// metadata packets are not written to the chunk
		}
	}

	// Creates the header for the start of a TS chunk
	private final byte[] createChunkHeader(DvrPlayerAdapterContextCupertino adapterContext, int packetType, int trackIndex, MediaCodecInfoVideo videoInfo, int audioTrackIndex, MediaCodecInfoAudio audioInfo, long timecode)
	{
		byte[] headerBytes = null;
		boolean sampleEncrypt = encryptor != null ? encryptor.isSampleEncryptor() : false;
		
		// Type 1 gets a TS header built from the track info, optionally after a counter reset;
		// types 2, 3 and 4 get an audio ID3 header; any other type returns null, and init then
		// queues no header.
		if (packetType == 1)
		{
			if (adapterContext != null && adapterContext.onChunkStartResetCounter)
				packetizer.resetCounters();

			headerBytes = packetizer.getTSHeader(trackIndex, videoInfo, audioTrackIndex, audioInfo, sampleEncrypt);
		}
		else if (packetType == 3 || packetType == 2 || packetType == 4)
		{
			// audio-only chunks start with an ID3 tag header
			headerBytes = CupertinoTSPacketizer.getAudioID3TagHeader(timecode * 90, audioTrackIndex, audioInfo, sampleEncrypt);
		}

		return headerBytes;
	}

	final void swapHolder(CupertinoTSHolder newHolder, boolean paddingPacket)
	{
		if (currentHolder != null)
		{
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				// encrypt before flushing
				byte[] block = currentHolder.getBlock();
				int offset = currentHolder.getOffset();
				int len = currentHolder.getLen();
				byte[] encryptedBlock = null;
				try
				{
					// The last-block flag is true when no new holder follows, as with
					// swapHolder(null).
					encryptedBlock = encryptor.encryptChunk(block, offset, len, (newHolder == null));
				}
				catch (Exception e)
				{
					if (encryptErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 4), encryptErrorFormat, offset, len, e.getMessage()), e);
						encryptErrorCount++;
						e.printStackTrace();
					}
				}

				if (encryptedBlock != null)
				{
					currentHolder.setBlock(encryptedBlock);
					currentHolder.setOffset(0);
					currentHolder.setLen(encryptedBlock.length);
				}
				else
					currentHolder = null;
			}

			flushHolder(currentHolder);

			currentHolder = null;
		}

		currentHolder = newHolder;
	}

	private final void flushHolder(CupertinoTSHolder fHolder)
	{
		if (chunk == null || fHolder == null)
			return;

		byte[] block = fHolder.getBlock();
		// Only types 8 and 9 update the chunk's audio and video counts, and key video frames also
		// raise the key count; header holders only add bytes.
		switch (fHolder.getType())
		{
			case 8:
				chunk.incAudioCount();
				break;
			case 9:
				chunk.incVideoCount();
				if (fHolder.isKey())
					chunk.incVideoKeyCount();
				break;
			default:
				break;
		}

		int off = fHolder.getOffset();
		int len = fHolder.getLen();

		chunk.addBlock(block, off, len);
		// Data size uses the dataLen copied from the source packet, not len, which is the TS byte
		// count.
		chunk.incDataSize(fHolder.getDataLen());
	}
}
