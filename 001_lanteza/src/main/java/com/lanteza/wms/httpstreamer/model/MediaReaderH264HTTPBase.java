/*
 * Turns samples from an MP4-style container into FLV-style AMFPackets for HTTP streaming chunks.
 * fillChunk walks the inherited cursor over the interleaved audio, video and data samples, in one
 * of two modes: a time window or a video-sample range. fillChunkAudio and fillChunkVideo do the
 * same for one track at a time. Each method prefixes each payload with tag header bytes and reads
 * the sample bytes from the shared videoFileStream, either directly or through a read optimizer
 * that fills buffers only at flushReads. After the flush, stored packets may be
 * PlayReady-decrypted, passed to a caption hook, or retimed by MP3 timecode smoothing. The AAC/MP3
 * rate and last-timecode fields persist across calls on the same instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The fill methods append to chunk.packets rather than return a list, so a caller sees the packets
 * gathered before an exception as well.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
    private static final Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;
    private static final Object staticText = Base64.indexOf(802 / 141, "");
    
    /**
     * Per-track switches read by decryptPlayReady2, which leaves a track's packets untouched when
     * its flag is false; they also decide whether the fill methods call decryption at all.
     */
    protected boolean isPlayReadyEncryptedAudio = false;
    protected boolean isPlayReadyEncryptedVideo = false;
    /**
     * Lets the missing-key warning be logged only once per reader; decryptPlayReady2 clears it
     * after the first report.
     */
    protected boolean playReadyReportKeyMissing = true;
    
    /**
     * When true, each fill call creates its own read optimizer that queues sample reads and
     * performs them together at flushReads.
     */
    protected boolean optimizeFileReads = false;
    /**
     * 48 * 1024 = 49152 bytes of read buffer handed to each optimizer.
     */
    protected int optimizeFileReadsBufferSize = 48*1024;
    
	/**
	 * Prints AAC timecode smoothing details to standard output when set.
	 */
	protected boolean debugAACTimecodes = false;
	/**
	 * Sample rate decoded from the AAC codec config (for example 44100); -1 until a config has
	 * been decoded, which disables AAC smoothing.
	 */
	protected int aacAudioSampleRate = -1;
	/**
	 * Samples per AAC frame from the same config (for example 1024), used as the step between
	 * predicted timecodes.
	 */
	protected int aacAudioSampleCount = -1;
	
	protected boolean debugMP3Timecodes = false;
	/**
	 * MP3 rate, samples per frame and object type, decoded once from the first usable MP3 frame
	 * header in updateMP3Timecodes2; -1 until then.
	 */
	protected int mp3AudioSampleRate = -1;
	protected int mp3AudioSampleCount = -1;
	protected int mp3AudioObjectType = -1;
	
	/**
	 * Four-byte scratch buffer and header holder for MP3 header sync, allocated lazily on the
	 * first MP3 packet and reused afterwards.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

    /**
     * Rate used for the current AAC smoothing run and the running timecode in sample units; a
     * change of rate re-anchors the run.
     */
    protected long lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;

    /**
     * Same running state as the AAC pair, kept separately for MP3 packets.
     */
    protected long lastMP3SampleRate = -1;
    protected long lastMP3Timecode = -1;

    /**
     * Lets the avcC record be parsed only once per reader; until a parse succeeds, nalUnitLen
     * keeps its default of 4 bytes.
     */
    private boolean codecConfigParsed = false;
    protected int nalUnitLen = 4;
   
    static long sharedTimecode = -1;
    
    /**
     * Empty in this class; being protected, it can be overridden.
     */
    protected void initTimedTextOnOpen() {}
    
    /**
     * Decrypts the payload bytes of stored audio and video packets in place, using each sample's
     * PlayReady IV and subsample map looked up through metaFileStream. It must run after
     * flushReads, because with the optimizer the buffers hold no sample bytes before that.
     */
    protected void decryptPlayReady2(List<MediaReaderH264Packet> storedPackets)
    {
    	QTAtommoov moov = container.getMoovAtom();
    	QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
    	QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);

    	MediaReaderEncInfo encInfo =  getEncInfo();
    	PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyDecryptorKey();
    	// Decryption needs encryption method 1 and a key; otherwise every packet is left as it is.
    	if (encInfo.getEncMethod() != 1 || playReadyKeyInfo == null)
    	{
        	// The warning is logged only while the flag is still set, and the next line clears it,
        	// so later chunks stay quiet.
        	if (playReadyReportKeyMissing)
        		WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(JSON.split("", 753 / 135)+stream.getContextStr()+Base64.indexOf(3 * 11, ""));
    		playReadyReportKeyMissing = false;
    		return;
    	}

    	// One encryptor is keyed once for the whole list; each sample then restarts it with its
    	// own IV.
    	PlayReadyEncryptor playReadyEncryptor = new PlayReadyEncryptor();
    	playReadyEncryptor.initDecrypt(playReadyKeyInfo);
    	
    	for(MediaReaderH264Packet packet:storedPackets)
    	{
    		int packetType = packet.getPacketType();
    		long sample = packet.getSample();
    		
    		// A negative sample number has no per-sample encryption entry to look up, so such
    		// packets are passed over.
    		if (sample < 0)
    			continue;
        	
        	AMFPacket amfPacket = packet.getPacket();
        	if (amfPacket == null)
        		continue;
        	
        	byte buf[] = amfPacket.getData();
        	int dataOffset = packet.getDataOffset();
        	// Only the bytes after dataOffset are decrypted. For example, a 202-byte buffer with
        	// dataOffset 2 decrypts 200 bytes and leaves the header bytes clear.
        	int bufsize = buf.length-dataOffset;
        	
            if (packetType == 0x08)
            {
            	// Audio packets are touched only when audio is marked encrypted and the movie has
            	// the indexed audio track.
            	if (!isPlayReadyEncryptedAudio || audioTrack == null)
            		continue;
            	
            	PlayReadySampleInfo sampleInfo = audioTrack.getPlayReadySampleInfo(metaFileStream, sample);
            	// A sample with no info or no IV is treated as clear and skipped.
            	if (sampleInfo == null || sampleInfo.iv == null)
            		continue;
            	
            	// Start, decrypt and stop are run per sample, so the state of one sample never
            	// carries into the next.
            	playReadyEncryptor.startDecrypt(sampleInfo.iv);
            	playReadyEncryptor.decryptChunk(buf, dataOffset, bufsize, sampleInfo.subSample);
            	playReadyEncryptor.stopDecrypt();
            }
            else if (packetType == 0x09)
            {
            	// Video packets follow the same checks as audio, against the video flag and the
            	// video track.
            	if (!isPlayReadyEncryptedVideo || videoTrack == null)
            		continue;
            	
            	PlayReadySampleInfo sampleInfo = videoTrack.getPlayReadySampleInfo(metaFileStream, sample);
            	if (sampleInfo == null || sampleInfo.iv == null)
            		continue;
            	
            	playReadyEncryptor.startDecrypt(sampleInfo.iv);
            	playReadyEncryptor.decryptChunk(buf, dataOffset, bufsize, sampleInfo.subSample);
            	playReadyEncryptor.stopDecrypt();
        	}
        }
    }

	/**
	 * Stamps the session with the current time. The fill loops call it per sample, so a session
	 * stays marked active while a long chunk is built; a null session is ignored.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
    {
    	if (httpSession != null)
    		httpSession.touch(System.currentTimeMillis());
    }
    
    /**
     * Rewrites the 90 kHz alternate timecode of each MP3 packet so that consecutive frames step by
     * exactly one frame's sample count. This applies only when the container's audio timescale
     * differs from the MP3 sample rate.
     */
    protected void updateMP3Timecodes2(List<MediaReaderH264Packet> storedPackets, long audioTimescale)
    {		
		for(MediaReaderH264Packet packet:storedPackets)
		{
			AMFPacket amfPacket = packet.getPacket();
			// Only audio packets with codec 2 and at least 5 bytes qualify: one flag byte plus the
			// 4-byte MP3 frame header.
			if (amfPacket.getType() != 0x08 || packet.getCodec() != 2 || amfPacket.getSize() < 5)
				continue;
			
			// The rate is probed once; until a header syncs, each later qualifying packet is tried
			// again.
			if (mp3AudioSampleRate < 0)
			{
	            if (mp3HeaderBuf == null)
	            {
	            	mp3HeaderBuf = new byte[4];
	            	mp3HeaderData = new MP3HeaderData();
	            }
	
	            // Copies the frame header that follows the one-byte tag flag.
	            System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);
	
	            int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
	            // A result of 0 means no valid header was found, and the fields stay -1.
	            if (mp3Header != 0)
	            {
	            	MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
	            	mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
	            	mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
	            	mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
	            }
			}
			
			long curTime = packet.getTimecode();
			long altTimecode = packet.getTimecodeAlt();
			// Without a known rate, or when the timescale already equals it, the packet's
			// alternate timecode is written back unchanged.
			if (mp3AudioSampleRate > 0 && audioTimescale != mp3AudioSampleRate)
			{
				// The first packet, or a change of rate, anchors the run at ms * rate / 1000. For
				// example, 1000 ms at 44100 Hz gives 44100.
				if (lastMP3SampleRate == -1 || lastMP3SampleRate != mp3AudioSampleRate)
				{
					lastMP3SampleRate = mp3AudioSampleRate;
					lastMP3Timecode = Math.round(curTime * lastMP3SampleRate / 1000.0);
				}
				else
				{
					// Predicts the next frame one frame later. For example, 44100 + 1152 = 45252,
					// which is 1026 ms.
					long nextTimecode = lastMP3Timecode+mp3AudioSampleCount;
					long calcTimecodeMs = Math.round((double)nextTimecode * 1000.0 / (double)lastMP3SampleRate);
					int timecodeDiff = (int)Math.abs(calcTimecodeMs - curTime);
					if (debugMP3Timecodes)
						System.out.println(Base64.indexOf(1497 / 233, "")+timecodeDiff+Base64.indexOf(62 - 5, "")+calcTimecodeMs+""+curTime+""+lastMP3SampleRate+""+audioTimescale);
					// If the packet's own time lies within 1 ms of the prediction, the exact value
					// is used: round(45252 * 90000 / 44100) = 92351. Otherwise the run re-anchors
					// at the packet's time.
					if (timecodeDiff <= 1)
					{
						altTimecode = Math.round((double)(nextTimecode * 90000l) / (double)lastMP3SampleRate);
						lastMP3Timecode = nextTimecode;
					}
					else
					{
						// back up: calculated timecode off by more than +-1
						lastMP3Timecode = Math.round(curTime * lastMP3SampleRate / 1000.0);
						if (debugMP3Timecodes)
							System.out.println(Base64.indexOf(47 - 40, "")+lastMP3Timecode);
					}
				}
			}
			// Always written, so packets that were not adjusted keep their original alternate
			// timecode.
			packet.setTimecodeAlt(altTimecode);
		}
    }
    
    /**
     * A negative chunk.sampleVideoStart selects time-window mode, which collects only audio and
     * data samples from timecodeStart up to timecodeStart + timecodeDuration. Otherwise the chunk
     * covers a video-sample range with all tracks, codec config packets and AAC timecode
     * smoothing.
     */
    protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
    {
    	IRandomAccessReadOptimizer randomAccessOptimizer = null;
    	// The optimizer is created per call; its queued reads fill the packet buffers only when
    	// flushReads runs after the loop.
    	if (optimizeFileReads)
    	{
        	randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
        	randomAccessOptimizer.setBufferSize(optimizeFileReadsBufferSize);
        	randomAccessOptimizer.setContextStr(Base64.indexOf(15 * 13, "")+stream.getContextStr());
    	}
    	
    	List<MediaReaderH264Packet> storedPackets = chunk.packets;

    	try
    	{
	    	long chunkStartTC = chunk.timecodeStart;
	    	// The window end is exclusive in this mode: the loop stops at the first sample whose
	    	// time is at or after it.
	    	long chunkEndTC = chunk.timecodeStart + chunk.timecodeDuration;
	    	long offsetSampleVideo = chunk.sampleVideoStart;
	    	long endSampleVideo = chunk.sampleVideoStop;
	    	
	    	boolean reportMP3AudioTimecodeMismatch = false;

	    	// Time-window mode.
	    	if (offsetSampleVideo < 0)
	    	{
		    	// If an earlier request ran the cursor off the end, all three tracks are rewound
		    	// to sample 0 so this window can be located.
		    	if (cursor.isAtEnd())
		    	{
		    		cursor.setDataSample(0);
		    		cursor.setAudioSample(0);
		    		cursor.setVideoSample(0);
		    	}
		    	
		    	// At the end of the file the current time counts as 0, which forces the audio
		    	// reposition below.
		    	long curTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
		    	long curCTSTime = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
		    	
		    	// Audio is repositioned only if the cursor lies before the chunk start or at least
		    	// half the target duration into it. For example, with start 10000 and target 4000,
		    	// a cursor in [10000, 12000) is kept, continuing from the previous chunk's
		    	// position.
		    	if (curTimecode < chunkStartTC || curTimecode >= chunkStartTC+chunk.chunkDurationTarget/2)
		    	{
					long audioTimecode = cursor.audioTimeMillisToTimecode(chunkStartTC);
					long audioSample = cursor.audioTimecodeToSample(audioTimecode);
					cursor.setAudioSample(audioSample);
		    	}
		    	
		    	touch(httpSession);
				
		    	// Starting at -1 makes the first AAC sample emit its sequence header; another
		    	// header follows whenever the sample description changes.
		    	long lastAudioDescId = -1;
            	do
            	{
            		int atomType = cursor.getCurrentType();
            		
            		long timecode = cursor.getTimeMillis();
                	long curCTSTimeAudio = cursor.getTimeScaled(90000);
            		long dataSample = cursor.getSample();
            		long audioDescId = cursor.getSampleDesc();
            		AMFPacket amfPacket = null;

            		touch(httpSession);
            		
            		// One flag byte; AAC adds a packet-type byte, giving 2.
            		int videoAVCHeaderLength = 1;
            		int videoCTS = 0;
            		int codec = -1;
            		
            		boolean includeSample = true;
            		
            		if (atomType == 0x08)
            		{
    					codec = audioCodec;

    					// The AAC sequence header packet is config length + 2 bytes: 0xaf, a
    					// packet-type byte left at 0, then the decoder config from offset 2.
    					if (audioCodec == 10 && lastAudioDescId != audioDescId)
						{
							byte aacDecoderInfo[] = getAudioCodecConfig(audioDescId);
							if (aacDecoderInfo != null)
							{
								amfPacket = new AMFPacket(0x08, 0, aacDecoderInfo.length+2);
	    						amfPacket.setAbsTimecode(timecode);
	    						storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, audioCodec, 2, true));
	    						
	    						byte[] aacCodecInfo = amfPacket.getData();
	    						aacCodecInfo[0] = (byte)0xaf;
	    						System.arraycopy(aacDecoderInfo, 0, aacCodecInfo, 2, aacDecoderInfo.length);
							}
							lastAudioDescId = audioDescId;
						}

						// Each AAC frame gets the 2-byte header.
						if (audioCodec == 10)
							videoAVCHeaderLength++;
            		}
            		else if (atomType != 0x12 && atomType != 0x0f)
            		{
            			// Any type other than audio (0x08) or data (0x12, 0x0f) is dropped, so
            			// this mode emits no video.
            			includeSample = false;
            		}
            		else if (onMetadataSample >= 0 && dataSample == onMetadataSample)
            		{
            			// onMetaData is sent separately
            			includeSample = false;
            		}

            		if (includeSample)
            		{
                        long dataOffset = cursor.getFileLoc();
                        int sampleSize = (int)cursor.getSize();
                        
                        // Zero-size samples yield no packet, but the cursor still advances past
                        // them.
                        if (sampleSize > 0)
                        {
                    		boolean success = false;
	
                            // Audio branch. With the header lengths set in this mode, only the
                            // first one or two header bytes are filled.
                            if (atomType != 0x12 && atomType != 0x0f)
                            {
                                amfPacket = new AMFPacket(atomType, 0, sampleSize+videoAVCHeaderLength);
                                amfPacket.setAbsTimecode(timecode);
                                byte[] buf = amfPacket.getData();
                                // buf[0] comes from the cursor; buf[1] = 1 marks a raw AAC frame.
                                buf[0] = getFirstByte(cursor);
                                if (videoAVCHeaderLength > 1)
                                	buf[1] = 1;
                                if (videoAVCHeaderLength > 2)
                                {
                                	buf[2] = (byte)((videoCTS >> 16) & 0xff);
                                	buf[3] = (byte)((videoCTS >> 8) & 0xff);
                                	buf[4] = (byte)(videoCTS & 0xff);
                                }

                                // With the optimizer, success is set before any bytes are read;
                                // the buffer is filled at flushReads, starting at the header
                                // length.
                                if (randomAccessOptimizer != null)
                                {
                                    randomAccessOptimizer.addRequest(dataOffset, sampleSize, buf, videoAVCHeaderLength);
                                    success = true;
                                }
                                else
                                {
                                    // Seek and read must run as one step because videoFileStream
                                    // is shared; a short read leaves success false and the sample
                                    // is dropped.
                                    synchronized (videoFileStream)
                                    {
                                    	videoFileStream.seek(dataOffset);
                                        success = sampleSize == videoFileStream.read(buf, videoAVCHeaderLength, sampleSize);
                                    }
                                }
                            }
                            else
                            {
                                // Data samples are read whole and converted by
                                // dataDataToAMFHandler; if it returns null, the raw bytes are
                                // stored.
                                byte[] buf = new byte[sampleSize];

                                int lenRead = 0;
                                synchronized (videoFileStream)
                                {
                                	videoFileStream.seek(dataOffset);
                                    lenRead = videoFileStream.read(buf, 0, buf.length);
                                }
                                
                                if (lenRead == sampleSize)
                                {
                                    QTAtommoov moov = container.getMoovAtom();
                                    QTAtomtrak dataTrack = moov.getDataTrack(trackIndexData);
            		            	byte[] buf2 = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataTrack, buf, 0, buf.length);
                                    if (buf2 != null)
                                    {
                                    	buf = buf2;
                                    }

                                    amfPacket = new AMFPacket(atomType, 0, buf.length);
                                    amfPacket.setAbsTimecode(timecode);
                                    amfPacket.setDataBuffer(buf);
                                    
                                    success = true;
                                }
                            }
	                        
	                        // Stores the sample with its 90 kHz time, its header length, its
	                        // sample number and its description id.
	                        if (success)
	                        	storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, codec, videoAVCHeaderLength, dataSample, audioDescId));
                        }
            		}
                    
                	// The end test runs after the move, so at least one sample is always handled
                	// even if the cursor already starts past the window.
                	cursor.moveNextSample();
            	}
            	while (!cursor.isAtEnd() && cursor.getTimeMillis() < chunkEndTC);
            	
        		// Flushing comes before decryption, which needs the filled buffers.
        		if (randomAccessOptimizer != null)
        		{
        			randomAccessOptimizer.flushReads();
        		}
            	
        		// Only audio can need decryption here, since this mode emits no video.
        		if (isPlayReadyEncryptedAudio)
        			decryptPlayReady2(storedPackets);
	    	}
	    	else
	    	{
	    		// Video-range mode. Repositioning happens only if the cursor is not already on the
	    		// requested video sample, as it would be right after the previous chunk.
	    		if (cursor.getVideoSample() != offsetSampleVideo)
	    		{
	    			// start a few samples early, then move forward to the requested video sample
	    			long targetVideoSample = -1;
	    			// For example, a request for 250 positions at 240 and then steps forward to
	    			// 250. At 10 or below it positions directly, and targetVideoSample stays -1.
	    			if (offsetSampleVideo > 10)
	    			{
	    				targetVideoSample = offsetSampleVideo;
	    				offsetSampleVideo -= 10;
	    			}
	    			
	    			// Converts the video sample to a time, then finds the audio and data samples
	    			// at that same time.
	    			long videoTimecode = cursor.videoSampleToTimecode(offsetSampleVideo);
	    			long videoTimeMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);
	    			long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeMillis);
	    			long audioSample = cursor.audioTimecodeToSample(audioTimecode);
	    			long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeMillis);
	    			long dataSample = cursor.dataTimecodeToSample(dataTimecode);
	    			
	    			// Moves the data sample forward, at most 10 steps, until its time reaches the
	    			// video time; running out of valid samples sets it to -1.
	    			if (dataSample >= 0)
	    			{
	    				for(int index=0;index<10;index++)
	    				{
	    					long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
	    					if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTimeMillis)
	    						break;
	    					if (!cursor.getDataSampleValid(dataSample+1))
	    					{
	    						dataSample = -1;
	    						break;
	    					}
	    					dataSample++;
	    				}
	    			}
	    			
	    			touch(httpSession);
	    			
	    			long audioSampleTimecode = cursor.audioSampleToTimecode(audioSample);
	    			long audioTimeMillis = cursor.audioTimecodeToTimeMillis(audioSampleTimecode);
	    			// When the found audio sample starts after 0 and at or before the video time,
	    			// and a next sample exists, audio begins one sample later.
	    			if (audioTimeMillis > 0 && audioTimeMillis <= videoTimeMillis && cursor.getAudioSampleValid(audioSample+1))
	    			{
	    				audioSample++;
	    				cursor.audioSampleToTimecode(audioSample);
	    			}
	    			
	    			// Puts the cursor on the three chosen samples and clears the end flags left by
	    			// earlier reads.
	    			setStreamPosition(new H264StreamPosition(audioSample, offsetSampleVideo, dataSample));
	    			cursor.resetVideoAtEnd();
	    			cursor.resetAudioAtEnd();
	    			
	    			// Steps forward to the first video sample at or past the target. Audio and
	    			// data samples passed on the way are not emitted.
	    			if (targetVideoSample > 0)
	    			{
	    				long videoSample;
	    				do
	    				{
	    					cursor.moveNextSample();
	    					if (cursor.isAtEnd())
	    						break;
	    					videoSample = cursor.getVideoSample();
	    				}
	    				while (cursor.getCurrentType() != 9 || videoSample < targetVideoSample);
	    			}
	    		}
	    		
    			cursor.getAudioSample();
    			int atomType = 0;
    			
    			long videoSample = -1;
    			
    			long lastAudioDescId = -1;
    			long lastVideoDescId = -1;
    			
    			// The container's audio timescale; AAC and MP3 smoothing applies only when it
    			// differs from the decoded sample rate.
    			long audioTimescale = cursor.getAudioTimescale();
            	do
            	{
            		atomType = cursor.getCurrentType();
            		
            		long timecode = cursor.getTimeMillis();
                	long curCTSTimeAudio = cursor.getTimeScaled(90000);
            		long dataSample = cursor.getSample();
            		long audioDescId = cursor.getSampleDesc();
            		AMFPacket amfPacket = null;

            		touch(httpSession);
            		
            		int videoAVCHeaderLength = 1;
            		int videoCTS = 0;
            		int codec = -1;
            		
            		// Audio branch: it emits a sequence header on a description change and smooths
            		// the AAC 90 kHz times.
            		if (atomType == 0x08)
            		{
            			codec = audioCodec;
    					if (audioCodec == 10 && lastAudioDescId != audioDescId)
						{
							byte aacDecoderInfo[] = getAudioCodecConfig(audioDescId);
							if (aacDecoderInfo != null)
							{
								amfPacket = new AMFPacket(0x08, 0, aacDecoderInfo.length+2);
	    						amfPacket.setAbsTimecode(timecode);
	    						storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, audioCodec, 2, true));
	    						
	    						byte[] aacCodecInfo = amfPacket.getData();
	    						aacCodecInfo[0] = (byte)0xaf;
	    						System.arraycopy(aacDecoderInfo, 0, aacCodecInfo, 2, aacDecoderInfo.length);
	    						// Decoding the config supplies the rate and frame size that the
	    						// smoothing below depends on.
	    						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacDecoderInfo, 0);
	    						if (aacFrame != null)
	    						{
	    							aacAudioSampleRate = aacFrame.getSampleRate();
	    							aacAudioSampleCount = aacFrame.getSampleCount();
	    						}
							}
							lastAudioDescId = audioDescId;
						}

						if (audioCodec == 10)
						{
							videoAVCHeaderLength++;
							
		    				// Same prediction as updateMP3Timecodes2, applied to curCTSTimeAudio.
		    				// For example, at 48000 Hz with 1024-sample frames: anchoring at 2000
		    				// ms gives 96000, and the next prediction is 97024, which is 2021 ms.
		    				// A timecode of 2021 ± 1 then gets round(97024 * 90000 / 48000) =
		    				// 181920.
		    				if (aacAudioSampleRate > 0 && audioTimescale != aacAudioSampleRate)
		    				{
		                        if (lastAACSampleRate == -1 || lastAACSampleRate != aacAudioSampleRate)
		                        {
		                            lastAACSampleRate = aacAudioSampleRate;
		                            lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
		                        }
		                        else
		                        {
		                            long nextTimecode = lastAACTimecode+aacAudioSampleCount;
		                            long calcTimecodeMs = Math.round((double)nextTimecode * 1000.0 / (double)lastAACSampleRate);
		                            int timecodeDiff = (int)Math.abs(calcTimecodeMs - timecode);
		                            if (debugAACTimecodes)
		                                System.out.println(JSON.split("", 406 / 73)+timecodeDiff+Base64.indexOf(59 * 49, "")+calcTimecodeMs+""+timecode+""+lastAACSampleRate);
		                            if (timecodeDiff <= 1)
		                            {
		                            	curCTSTimeAudio = Math.round((double)(nextTimecode * 90000l) / (double)lastAACSampleRate);
		                                lastAACTimecode = nextTimecode;
		                            }
		                            else
		                            {
			                            // back up: calculated timecode off by more than +-1
		                                lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
		                                if (debugAACTimecodes)
		                                    System.out.println(Base64.indexOf(27 * 45, "")+lastAACTimecode);
		                            }
		                        }
		    				}
						}
            		}
            		else if (atomType == 0x09)
            		{
            			codec = videoCodec;
    					// The config is re-sent when getSampleDesc differs from the last value
    					// seen for video.
    					if (lastVideoDescId != audioDescId)
    					{
    						byte h264DecoderInfo[] = getVideoCodecConfig(audioDescId);
    						if (h264DecoderInfo != null)
    						{
        						// The AVC sequence header is config length + 5 bytes: 0x17, the
        						// packet type and a 24-bit composition offset left at 0, then the
        						// avcC record from offset 5.
        						amfPacket = new AMFPacket(0x09, 0, h264DecoderInfo.length+5);
        						amfPacket.setAbsTimecode(timecode);
        						storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, videoCodec, 5, true));
    							
        						byte[] h264CodecInfo = amfPacket.getData();
    							h264CodecInfo[0] = 0x17;
    							System.arraycopy(h264DecoderInfo, 0, h264CodecInfo, 5, h264DecoderInfo.length);

    			    			// On the first config, the NAL length size is read from avcC. A
    			    			// parse exception is ignored, so nalUnitLen keeps its value and
    			    			// the parse is tried again on the next config.
    			    			if (!codecConfigParsed)
    			    			{
    			    				try
    			    				{
    			    					H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
    				    				if (codecConfigInfo != null)
    				    				{
    				    					nalUnitLen = codecConfigInfo.nalUnitLen;
    				    					codecConfigParsed = true;
    				    				}
    			    				}
    			    				catch (Exception e)
    			    				{
    			    				}
    			    			}
    						}
    						lastVideoDescId = audioDescId;
    					}
    					// Video frames carry 1 + 4 = 5 header bytes: the flag byte, packet type 1,
    					// and a 24-bit composition time offset in ms.
    					videoAVCHeaderLength += 4;
    					// For example, a CTTS offset of 66 ms is written as the bytes 0x00 0x00
    					// 0x42.
    					videoCTS = cursor.getCTTSMillis();
            		}

            		// include data
            		if (!chunk.audioOnly || atomType != 9 )
            		{
                        // audioOnly chunks skip video frames here, though video sequence headers
                        // added above are still stored.
                        long dataOffset = cursor.getFileLoc();
                        int sampleSize = (int)cursor.getSize();
                        
                        if (sampleSize > 0)
                        {
                    		boolean success = false;
	
                            if (atomType != 0x12 && atomType != 0x0f)
                            {
                                amfPacket = new AMFPacket(atomType, 0, sampleSize+videoAVCHeaderLength);
                                amfPacket.setAbsTimecode(timecode);
                                byte[] buf = amfPacket.getData();
                                buf[0] = getFirstByte(cursor);
                                if (videoAVCHeaderLength > 1)
                                	buf[1] = 1;
                                if (videoAVCHeaderLength > 2)
                                {
                                	buf[2] = (byte)((videoCTS >> 16) & 0xff);
                                	buf[3] = (byte)((videoCTS >> 8) & 0xff);
                                	buf[4] = (byte)(videoCTS & 0xff);
                                }

                                if (randomAccessOptimizer != null)
                                {
                                    randomAccessOptimizer.addRequest(dataOffset, sampleSize, buf, videoAVCHeaderLength);
                                    success = true;
                                }
                                else
                                {
                                    synchronized (videoFileStream)
                                    {
                                    	videoFileStream.seek(dataOffset);
                                        success = sampleSize == videoFileStream.read(buf, videoAVCHeaderLength, sampleSize);
                                    }
                                }
                            }
                            else
                            {
                                byte[] buf = new byte[sampleSize];

                                int lenRead = 0;
                                synchronized (videoFileStream)
                                {
                                	videoFileStream.seek(dataOffset);
                                    lenRead = videoFileStream.read(buf, 0, buf.length);
                                }
                                
                                if (lenRead == sampleSize)
                                {
                                    QTAtommoov moov = container.getMoovAtom();
                                    QTAtomtrak dataTrack = moov.getDataTrack(trackIndexData);
            		            	byte[] buf2 = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(), dataTrack, buf, 0, buf.length);
                                    if (buf2 != null)
                                    {
                                    	buf = buf2;
                                    }

                                    amfPacket = new AMFPacket(atomType, 0, buf.length);
                                    amfPacket.setAbsTimecode(timecode);
                                    amfPacket.setDataBuffer(buf);
                                    
                                    success = true;
                                }
                            }
	                        
	                        if (success)
	                        {
	                        	// Storing any MP3 frame triggers the MP3 timecode pass after the
	                        	// loop.
	                        	if (atomType == 0x08 && audioCodec == 2)
	                        		reportMP3AudioTimecodeMismatch = true;
	                        	storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, codec, videoAVCHeaderLength, dataSample, audioDescId));
	                        }
                        }
            		}
                    
                	cursor.moveNextSample();

    				// At the end the loop stops before reading next-sample values.
    				if (cursor.isAtEnd())
    					break;
    				
    				// The loop continues while two conditions hold. First, when endSampleVideo is
    				// -2, the next sample's time must be at or before chunkEndTC. Second, when
    				// endSampleVideo is 0 or more, the loop stops at the first video sample
    				// numbered at or past it; for example, an end of 300 emits video up to 299.
    				// Any other negative value leaves only the end of the file to stop the loop.
    				videoSample = cursor.getVideoSample();
    				atomType = cursor.getCurrentType();
            	}
            	while ((endSampleVideo != -2 || cursor.getTimeMillis() <= chunkEndTC) && (endSampleVideo < 0 || atomType != 9 || videoSample < endSampleVideo));
            	
        		// Flushing has to precede decryption, captions and retiming, all of which use the
        		// packet bytes.
        		if (randomAccessOptimizer != null)
        		{
        			randomAccessOptimizer.flushReads();
        		}
            	
        		if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
        			decryptPlayReady2(storedPackets);
        		
        		// Captions are inserted after decryption and before the MP3 retiming.
        		if (captionsEnabled)
        			insertCaptions(storedPackets, chunk);
        		
        		// Runs only if at least one MP3 frame was stored, and rewrites the alternate
        		// timecodes of the stored packets.
        		if (reportMP3AudioTimecodeMismatch)
        			updateMP3Timecodes2(storedPackets, audioTimescale);
	    	}
    	}
    	catch (Exception e)
    	{
        	// The exception is logged and swallowed; packets stored before it stay in
        	// chunk.packets.
        	WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(JSON.split("", 9 + 65)+e.toString());
        	e.printStackTrace();
    	}
    }
    

	/**
	 * Empty in this class; fillChunk calls it after decryption whenever captionsEnabled is set.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> storedPackets, MediaReaderH264Chunk chunk)
	{
	}

    /**
     * Builds an audio-only chunk from audio sample chunk.startSample up to chunk.endSample
     * (exclusive) or chunk.endTimecode. Times here are in the units returned by
     * audioTimecodeToTimeSL, and no AAC sequence header packet is emitted.
     */
    public void fillChunkAudio(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
    {
    	IRandomAccessReadOptimizer randomAccessOptimizer = null;
    	if (optimizeFileReads)
    	{
        	randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
        	randomAccessOptimizer.setBufferSize(optimizeFileReadsBufferSize);
        	randomAccessOptimizer.setContextStr(JSON.split("", 400 / 102)+stream.getContextStr());
    	}
    	
    	List<MediaReaderH264Packet> storedPackets = chunk.packets;
    	
    	try
    	{
		   	// Moves audio to the start sample and video to the sample at the same time, then
		   	// applies both through setStreamPosition.
		   	H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			streamPosition.setAudioSample(chunk.startSample);

			long startTC = cursor.audioSampleToTimecode(chunk.startSample);
			long startTimeMS = cursor.audioTimecodeToTimeMillis(startTC);
			long videoTC = cursor.videoTimeMillisToTimecode(startTimeMS);
			long videoSample = cursor.videoTimecodeToSample(videoTC);
			
	    	// Smoothing is skipped when this timescale already equals the AAC rate.
	    	long lastAACTimescale = cursor.getAudioTimescale();
	    	
			streamPosition.setVideoSample(videoSample);
			setStreamPosition(streamPosition);

			// Set to -1 so the AAC config is decoded for the first audio sample and again whenever
			// the description changes.
			long lastAudioDescId = -1;
			do
        	{
        		int atomType = cursor.getCurrentType();
        		
        		long sampleDesc = -1;
        		// sampleDesc holds cursor.getSample(); at the audio end it stays -1.
        		if (!cursor.isAtAudioEnd())
        			sampleDesc = cursor.getSample();
        		
        		// Stops when audio runs out, or when an audio sample reaches endSample; for
        		// example, endSample 500 emits samples up to 499.
        		if (sampleDesc < 0 || atomType == 8 && chunk.endSample != -1 && sampleDesc >= chunk.endSample)
        			break;
        		
        		long timecode = cursor.getTimeMillis();
        		long audioDescId = cursor.getSampleDesc();

        		touch(httpSession);
        		
        		int videoAVCHeaderLength = 1;
        		
        		if (atomType == 8)
        		{
					int codec = audioCodec;
					// The config is decoded only for its rate and frame size; no sequence header
					// packet is stored here.
					if (codec == 10 && lastAudioDescId != audioDescId)
					{
						byte aacDecoderInfo[] = getAudioCodecConfig(audioDescId);
						if (aacDecoderInfo != null)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(aacDecoderInfo, 0);
							if (aacFrame != null)
							{
								aacAudioSampleRate = aacFrame.getSampleRate();
								aacAudioSampleCount = aacFrame.getSampleCount();
							}
						}
						lastAudioDescId = audioDescId;
					}
					
					// The timestamp is the sample's own container time, converted to SL units.
					long timecodeAudio = cursor.audioSampleToTimecode(sampleDesc);
					long curCTSTimeAudio = cursor.audioTimecodeToTimeSL(timecodeAudio);
	
					if (codec == 10)
					{
						videoAVCHeaderLength++;
						
	    				// Same smoothing run as in fillChunk, but on the 10,000,000-unit scale
	    				// with integer division. For example, 88200 at 44100 Hz gives 20000000.
	    				if (aacAudioSampleRate > 0 && lastAACTimescale != aacAudioSampleRate)
	    				{
	                        if (lastAACSampleRate == -1 || lastAACSampleRate != aacAudioSampleRate)
	                        {
	                            lastAACSampleRate = aacAudioSampleRate;
	                            lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
	                        }
	                        else
	                        {
	                            long nextTimecode = lastAACTimecode+aacAudioSampleCount;
	                            long calcTimecodeMs = Math.round((double)nextTimecode * 1000.0 / (double)lastAACSampleRate);
	                            int timecodeDiff = (int)Math.abs(calcTimecodeMs - timecode);
	                            if (debugAACTimecodes)
	                                System.out.println(JSON.split("", 449 / 72)+timecodeDiff+JSON.split("", 862 / 218)+calcTimecodeMs+""+timecode+""+lastAACSampleRate);
	                            if (timecodeDiff <= 1)
	                            {
	                            	curCTSTimeAudio = nextTimecode * 10000000L / lastAACSampleRate;
	                                lastAACTimecode = nextTimecode;
	                            }
	                            else
	                            {
		                            // back up: calculated timecode off by more than +-1
	                                lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
	                                
	                                if (debugAACTimecodes)
	                                    System.out.println(JSON.split("", 121 + 32)+lastAACTimecode);
	                            }
	                        }
	    				}
					}
	            	
					// A positive endTimecode ends the chunk at the first audio sample past it; 0
					// or less sets no time bound.
					if (chunk.endTimecode > 0 && curCTSTimeAudio > chunk.endTimecode)
						break;
	
	                long dataOffset = cursor.getFileLoc();
	                int sampleSize = (int)cursor.getSize();
	                AMFPacket amfPacket = null;
	                byte[] buf = null;
	                if (sampleSize > 0)
	                {
	                	// Header: a flag byte from the cursor, plus raw-frame marker 1 when the
	                	// header is AAC's 2 bytes.
	                	amfPacket = new AMFPacket(atomType, 0, sampleSize+videoAVCHeaderLength);
	                	amfPacket.setAbsTimecode(timecode);
	                	buf = amfPacket.getData();
	                	buf[0] = getFirstByte(cursor);
	                	if (videoAVCHeaderLength > 1)
	                		buf[1] = 1;
	                	if (randomAccessOptimizer != null)
	                	{
	                		randomAccessOptimizer.addRequest(dataOffset, sampleSize, buf, videoAVCHeaderLength);
	                	}
	                	else
	                	{
	                		int lenRead;
                            synchronized (videoFileStream)
                            {
		                        videoFileStream.seek(dataOffset);
		                        lenRead = videoFileStream.read(buf, videoAVCHeaderLength, sampleSize);
                            }
	                		// A short direct read nulls buf, so the sample is dropped.
	                		if (lenRead != sampleSize)
	                		{
	                			buf = null;
	                		}
	                	}
                	}
	                
	                // With the optimizer, buf stays set and its bytes arrive at flushReads.
	                if (buf != null)
	                {
                		storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, codec, videoAVCHeaderLength, sampleDesc, audioDescId));
	                }
        		}
                
				// Non-audio samples are simply stepped over until the end or a break.
				cursor.moveNextSample();
        	}
        	while (!cursor.isAtEnd());
			
    		if (randomAccessOptimizer != null)
    		{
    			randomAccessOptimizer.flushReads();
    		}
			
    		// Decryption runs only after the optimizer has been flushed.
    		if (isPlayReadyEncryptedAudio)
    			decryptPlayReady2(storedPackets);
    	}
    	catch (Exception e)
    	{
        	// Errors are logged and swallowed; packets stored before the failure stay in
        	// chunk.packets.
        	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.split("", 858 / 215)+e.toString());
    	}
    }

    /**
     * Video counterpart of fillChunkAudio. It emits video samples from chunk.startSample up to
     * endSample (exclusive) or endTimecode, with times in videoTimecodeToTimeSL units.
     */
    public void fillChunkVideo(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
    {
    	IRandomAccessReadOptimizer randomAccessOptimizer = null;
    	if (optimizeFileReads)
    	{
        	randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
        	randomAccessOptimizer.setBufferSize(optimizeFileReadsBufferSize);
        	randomAccessOptimizer.setContextStr(Base64.indexOf(94 + 2, "")+stream.getContextStr());
    	}
    	
    	List<MediaReaderH264Packet> storedPackets = chunk.packets;

    	try
    	{
		   	H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
			// Sets video to the start sample and audio to the sample at the same time before
			// positioning the cursor.
			streamPosition.setVideoSample(chunk.startSample);

			long videoTC = cursor.videoSampleToTimecode(chunk.startSample);
			long startTimeMS = cursor.videoTimecodeToTimeMillis(videoTC);
			long audioTC = cursor.audioTimeMillisToTimecode(startTimeMS);
			
			streamPosition.setAudioSample(cursor.audioTimecodeToSample(audioTC));
			setStreamPosition(streamPosition);

			long lastVideoDescId = -1;
			do
        	{
        		int atomType = cursor.getCurrentType();
        		
        		long dataSample = -1;
        		// At the video end dataSample stays -1 and the loop ends.
        		if (!cursor.isAtVideoEnd())
        			dataSample = cursor.getSample();
        		if (dataSample < 0)
        			break;
        		
				touch(httpSession);
				
        		long sampleDescId = cursor.getSampleDesc();
        		
        		// endSample is exclusive, as in fillChunkAudio.
        		if (atomType == 9 && (chunk.endSample != -1 && dataSample >= chunk.endSample))
        			break;
        		
        		long timecode = cursor.getTimeMillis();
        		int videoAVCHeaderLength = 1;
        		
        		if (atomType == 9)
        		{
        			int videoCodec = this.videoCodec;
        			// Codec 7 frames get 1 + 4 header bytes; other codecs get only the flag byte.
        			if (videoCodec == 7)
    					videoAVCHeaderLength += 4;
        			
        			long timecodeAudio = cursor.videoSampleToTimecode(dataSample);
        			cursor.videoTimecodeToTimeMillis(timecodeAudio);
        			long curCTSTimeAudio = cursor.videoTimecodeToTimeSL(timecodeAudio);
        			
        			boolean keyframe = cursor.isKeyFrame();

        			// Composition time offset in ms, written as 24 bits into bytes 2 to 4.
        			int videoCTS = cursor.getCTTSMillis();
        			
        			// A positive endTimecode stops at the first video sample past it, compared in
        			// SL units.
        			if (chunk.endTimecode > 0 && curCTSTimeAudio > chunk.endTimecode)
        				break;
        			
        			int frameType = keyframe?1:2;
		
	                long dataOffset = cursor.getFileLoc();
	                int sampleSize = (int)cursor.getSize();
	                AMFPacket amfPacket = null;
	                byte[] buf = null;
	                // Zero-size samples get no buffer and are skipped.
	                if (sampleSize > 0)
                	{
	                	amfPacket = new AMFPacket(atomType, 0, sampleSize+videoAVCHeaderLength);
	                	amfPacket.setAbsTimecode(timecode);
	                	buf = amfPacket.getData();
	                	// Queued reads fill the buffer at the offset passed to addRequest only
	                	// when flushReads runs.
	                	if (randomAccessOptimizer != null)
	                	{
	                		randomAccessOptimizer.addRequest(dataOffset, sampleSize, buf, videoAVCHeaderLength);
	                	}
	                	else
	                	{
		                	int lenRead = 0;
                            synchronized (videoFileStream)
                            {
		                        videoFileStream.seek(dataOffset);
		                        lenRead = videoFileStream.read(buf, videoAVCHeaderLength, sampleSize);
                            }
		                    if (lenRead != sampleSize)
		                    	buf = null;
	                	}
                	}
	                
	                // The header bytes are written only once the buffer exists; with the optimizer
	                // this happens before flushReads fills the sample bytes.
	                if (buf != null)
	                {
	                	buf[0] = getFirstByte(cursor);
	                	if (videoAVCHeaderLength > 1)
	                		buf[1] = 1;
	                	if (videoAVCHeaderLength > 2)
	                	{
	                		buf[2] = (byte)((videoCTS >> 16) & 0xff);
	                		buf[3] = (byte)((videoCTS >> 8) & 0xff);
	                		buf[4] = (byte)(videoCTS & 0xff);
	                	}
						storedPackets.add(new MediaReaderH264Packet(amfPacket, curCTSTimeAudio, videoCodec, videoAVCHeaderLength, dataSample, sampleDescId));
	                }
        		}
                
				cursor.moveNextSample();
        	}
        	while (!cursor.isAtEnd());
			
    		// Flushing has to come before decryption of the video payloads.
    		if (randomAccessOptimizer != null)
    		{
    			randomAccessOptimizer.flushReads();
    		}
			
    		// Only video flags matter here, since only video packets are stored.
    		if (isPlayReadyEncryptedVideo)
    			decryptPlayReady2(storedPackets);
    	}
    	catch (Exception e)
    	{
        	// Errors are logged and swallowed, leaving the packets stored so far in place.
        	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.split("", 108 + 41)+e.toString());
    	}
    }


}
