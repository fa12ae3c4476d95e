/*
 * Receives a live stream on a DVR repeater edge and turns its video payload into DVR manifest
 * updates. Video bytes are gathered into one buffer until bufferSize bytes have arrived. The full
 * buffer is then deserialized as a DvrRepeaterHolder, using the stream manager's shared secret
 * when one is set, and dispatched by repeater type to the packetizer acting as IDvrStreamManager.
 * Audio and data bytes are only counted, never stored. init must run first to set the stream,
 * application instance, name and packetizer id that every later call uses; the first video
 * delivery rebuilds the packetizer as a repeater edge, and close removes it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Read once in init from the application's DVR properties, with false as the default when the
	 * property is absent.
	 */
	private boolean debugEnabled = false;
	
	private IMediaStream stream = null;
	/**
	 * Holds one partial video block. It is created on the first video call after a block completes
	 * and dropped again once bufferSize bytes have been handled.
	 */
	private byte[] videoBuffer = null;
	
	private String streamName = null;
	private String packetizerId = null;
	
	private IApplicationInstance appInstance = null;
	
	/**
	 * Cleared by the first addVideoData, so the packetizer is rebuilt as a repeater edge only once
	 * per receiver.
	 */
	private boolean initPending = true;
	/**
	 * Cleared after the first encryption error is logged, so a receiver logs at most one such
	 * error whichever branch reports it.
	 */
	private boolean encryptionErrorPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		
		debugEnabled = this.appInstance.getDvrProperties().getPropertyBoolean(JSON.split("", 23 - 13), debugEnabled);

		streamName = this.stream.getName();
		// The parsed media caster name is used unless it holds the encoded-URL marker. In that
		// case a successful decode wins, and a failed decode leaves streamName as the full raw
		// name from getName rather than parsedName.
		MediaCasterItem mci = MediaCasterItem.parseIdString(streamName);
		String parsedName = mci.getName();
		
		// an encoded URL name that cannot be decoded keeps the raw stream name
		if (parsedName.indexOf(JSON.split("", 112 + 116)) >= 0)
		{
			String streamName2 = LiveMediaStreamURL.decodeURLToStreamName(parsedName);
			if (streamName2 != null)
				streamName = streamName2;
		}
		else
			streamName = parsedName;

		// streamName and packetizerId together are the key for every packetizer lookup and removal
		// in this class.
		packetizerId = this.stream.getLiveStreamPacketizer();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(82 + 56, ""), JSON.split("", 148 / 40), getContextStr(), streamName, packetizerId));
	}
	
	@Override
	public void close()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(1047 / 253, ""), Base64.indexOf(63 * 39, ""), getContextStr()));
		super.close();
		// Removing the packetizer after super.close leaves no repeater packetizer behind for this
		// name and id.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
	}
	
	/**
	 * Discards any packetizer under this name and id, fetches one again and marks the result as a
	 * repeater edge. Holding the map's packetizer lock keeps the removal and the lookup from
	 * interleaving with other code that takes the same lock.
	 */
	private final void reattachRepeaterEdge()
	{
		MediaStreamMap streams = stream.getStreams();
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(50 - 57, ""), JSON.split("", 7 * 7), getContextStr(), streamName, packetizerId));

		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			packetizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Each missing count is bufferSize minus what has arrived toward the current block; for
	 * example, bufferSize 100 with videoLevel 30 gives 70.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - audioLevel;
	}

	public int getDataMissing(int bufferSize)
	{
		return bufferSize - dataLevel;
	}

	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - videoLevel;
	}

	/**
	 * Audio bytes are discarded and only the level advances, returning to 0 once it reaches
	 * bufferSize. For example, level 90 plus 10 bytes with bufferSize 100 becomes 0.
	 */
	public void addAudioData(byte[] audioData, int startIndex, int length, int bufferSize, long ts)
	{
		audioLevel += length;
		if (audioLevel >= bufferSize)
			audioLevel = 0;
	}

	/**
	 * Counts data bytes the same way as audio.
	 */
	public void addDataData(byte[] dataData, int startIndex, int length, int bufferSize, long ts)
	{
		dataLevel += length;
		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}

	/**
	 * Does nothing while a block is in progress, so a different bufferSize in later calls does not
	 * resize the buffer until the current block is finished.
	 */
	private final void allocateVideoBuffer(int bufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			videoLevel = 0;
		}
	}
	public void addVideoData(byte[] videoData, int startIndex, int length, int bufferSize, long ts)
	{
		if(initPending)
		{
			reattachRepeaterEdge();
			initPending = false;
		}
		
		allocateVideoBuffer(bufferSize);
		
		try
		{
			// Bytes land at the current level, so calls of 60 and then 40 bytes with bufferSize
			// 100 fill offsets 0-59 and then 60-99. A failed copy is only logged, and videoLevel
			// still advances by length below.
			System.arraycopy(videoData, startIndex, videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 27 + 108), Base64.indexOf(212 / 55, ""), getContextStr(), e.toString()));
		}
		videoLevel += length;
		
		try
		{
			// Only a full block is decoded; a partial block waits for more calls.
			if (videoLevel >= bufferSize)
			{
				if(videoBuffer != null)
				{	
					MediaStreamMap streams = stream.getStreams();
					ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
					if (packetizer != null)
					{
						// Packetizers that are not a DvrStreamManagerBase are passed over, and the
						// block is dropped.
						if (packetizer instanceof DvrStreamManagerBase)
						{
							IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase)packetizer;
							
							// Touched with the current time on every complete block, before any
							// decoding, so blocks that fail to decode still touch the manager.
							dvrStreamManager.touch(System.currentTimeMillis());
							
							String repeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
							
							// Decoding is tried when the block does not look encrypted or when a
							// shared secret is configured. Encrypted-looking data with no secret
							// goes to the else branch.
							if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || !StringUtils.isEmpty(repeaterSharedSecret))
							{
								DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, repeaterSharedSecret);
								// A null holder is logged, once, only when a secret is set;
								// without a secret it is ignored silently.
								if (repeaterHolder == null)
								{
									if(encryptionErrorPending && !StringUtils.isEmpty(repeaterSharedSecret))
									{
										WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("", 214 / 68), JSON.split("", 422 / 114), getContextStr(), JSON.split("", 57 - 56)));
										encryptionErrorPending = false;
									}
								}
								else
								{
									String versionedStreamName = repeaterHolder.getVersionedStreamName();
									
									if (debugEnabled)
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.split("", 249 / 41), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
									
									// repeater request types
									switch (repeaterHolder.getRepeaterType())
									{
									// Each type maps to one stream manager call that takes the
									// versioned stream name. Unknown types fall to default and are
									// ignored.
									case 4:
										dvrStreamManager.initialManifest(versionedStreamName, repeaterHolder.getManifest());
										break;
			
									case 8:
										dvrStreamManager.initialManifestEnd(versionedStreamName);
										break;
			
									case 9:
										dvrStreamManager.initialAttributes(versionedStreamName, repeaterHolder.getDVRWindow());
										break;
			
									case 7:
										dvrStreamManager.stateChange(versionedStreamName, repeaterHolder.getState());
										break;
			
									case 5:
										dvrStreamManager.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
										break;
			
									case 6:
			
										DvrManifestEntryRangeGroup erg = repeaterHolder.getEntryRanges();
										if (debugEnabled)
											WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.indexOf(5 + 124, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), erg));
										dvrStreamManager.purgeManifestEntries(versionedStreamName, erg);
										break;
			
									case 3:
			
										dvrStreamManager.resetStream();
										break;
			
									case 100:
										// A null message throws on equals and ends in the outer
										// catch; a message matching neither string is ignored.
										String msg = repeaterHolder.getRepeaterMessage();
										
										if(msg.equals(Base64.indexOf(693 / 106, "")))
										{
											// Performs the same rebuild as reattachRepeaterEdge.
											// The rebound dvrStreamManager is not used after this
											// case breaks.
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(streamName, packetizerId);
												packetizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
												packetizer.setRepeaterEdge(true);											
												dvrStreamManager = (IDvrStreamManager)packetizer;
											}
										}
										else if (msg.equals(JSON.split("", 45 * 3)))
											dvrStreamManager.addRepeaterHeartBeatItem();
										
										break;
			
									default:
										break;
									}
								}
							}
							else
							{
								// encrypted data arrived but no shared secret is configured
								if (encryptionErrorPending)
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.indexOf(1441 / 211, ""), Base64.indexOf(495 / 104, ""), getContextStr(), Base64.indexOf(61 * 41, "")));
									encryptionErrorPending = false;
								}
							}
						}
					}
				}
				
			}
		}
		catch (Exception e)
		{
			// Any failure in decoding or dispatch is logged here, so the reset below still runs.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(17 * 23, "") + e.toString());
			e.printStackTrace();
		}
		
		// The level and buffer are reset after every full block, whether or not it decoded, so the
		// next call starts a new buffer at offset 0.
		if (videoLevel >= bufferSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	/**
	 * Joins the application name, instance name and stream name without separators. Before init
	 * sets appInstance, it falls back to a fixed prefix followed by the stream name.
	 */
	public String getContextStr() {
		String context = "";
		if (appInstance != null)
			context = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		else
			context = Base64.indexOf(51 * 59, "") + streamName;
		return context;
	}
}
