/*
 * Records a live stream into an MP4 file through QTWriterContext tracks, using an output file plus
 * a temporary file that closeFiles merges before writing the moov atom. startRecording picks and
 * opens the file and starts a daemon LiveStreamRecorderWorker. work reads the stream's play
 * packets, resumes after the last sequence it examined, picks a start packet, and adds audio,
 * video and data samples timed from that start. When splitNow is set by size or duration, or skip
 * counts signal a timecode gap, splitSegment closes the file and opens the next versioned one. All
 * per-file state is guarded by writeLock, and resetState must follow closeFiles because it drops
 * qtContext.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> loggerClass = LiveStreamRecorderMP4.class;
	
	/**
	 * Samples go to outputRaf and tempRaf is given to qtContext as temporary output; isFileOpen
	 * requires both, and closeFiles nulls both.
	 */
	private RandomAccessFile outputRaf = null;
	private RandomAccessFile tempRaf = null;
	private File tempFile = null;

    /**
     * Absolute timecode of the start packet, or -1 while work still has to choose one; each
     * sample's time is its absolute timecode minus this value.
     */
    private long startTimecode = -1;
	/**
	 * While true, video packets that are not key frames are dropped, so a file never starts on a
	 * dependent frame.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Sequence number of the last packet work examined, including skipped ones; -1 makes work
	 * start from the beginning of the play-packet list.
	 */
	private long lastSeq = -1;
	/**
	 * Counted only during the start search and kept across work calls until resetState or
	 * startRecording clears them.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;

	private QTWriterContext qtContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * One-shot setup flags per file; resetState sets them all back to true.
	 */
	private boolean needAudioCodecInfo = true;
	private boolean needVideoCodecInfo = true;
	private boolean needDataCodecConfig = true;
	private boolean needAudioStart = true;
	private boolean needVideoStart = true;
	private boolean needOnTimeCoord = true;
	private boolean sawVideo = false;
	
	private boolean warnAudioCodec = true;
	private boolean warnVideoCodec = true;

    /**
     * Bytes cut from the front of each payload before it becomes a sample: 5 for H.264 and 2 for
     * AAC, set when codec info is read.
     */
    private int videoHeaderSize = 1;
    private int audioHeaderSize = 1;
    
    /**
     * Length in milliseconds of the content already in a file opened for append; it is added to
     * cue point timecodes.
     */
    private long appendDuration = 0;
    /**
     * Makes closeFiles send the write-complete and segment-end notifications once per opened file,
     * even when closeFiles runs twice.
     */
    private boolean segmentOpen = true;
    
    private boolean recordOnMetaData = false;
    
    private int startPacketType;
    /**
     * Last accepted absolute timecode per packet kind, -1 when none; the skip counts track
     * consecutive out-of-order audio or video packets.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    private int audioSkipCount = 0;
    private int videoSkipCount = 0;
    private boolean warnAudioOrder = true;
    private boolean warnVideoOrder = true;
    private boolean loggedZeroTimecode = false;

	private boolean isFileOpen()
	{
		return outputRaf != null && tempRaf != null;
	}
	
	/**
	 * Flushes the temporary data into the output and only then writes the moov atom, so the index
	 * covers every sample. Each close and delete swallows its exception so the later steps still
	 * run.
	 */
	private void closeFiles()
	{
		synchronized(writeLock)
		{
			if (qtContext != null && outputRaf != null && tempRaf != null)
			{
				QTWriterUtils.flush(outputRaf, tempRaf, qtContext);
				QTWriterUtils.writeMOOVAtom(outputRaf, qtContext);
			}
	
			if (outputRaf != null)
			{
				try
				{
					outputRaf.close();
				}
				catch (Exception e)
				{
				}
			}
			outputRaf = null;
			
			if (tempRaf != null)
			{
				try
				{
					tempRaf.close();
				}
				catch (Exception e)
				{
				}
			}
			tempRaf = null;
			
			if (tempFile != null && tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			tempFile = null;
			
			
			// segmentOpen is cleared here, so a second closeFiles call (for example splitSegment
			// followed by workStop) does not notify again.
			if(stream != null &&(segmentOpen))
			{	
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream,new File(getFilePath())); 
					
				notifySegmentEnd(this);
				
				segmentOpen = false;
				
			}
	
		}
	}
	
	/**
	 * Opens the output and temporary files and writes a new header, or loads an existing file for
	 * append; exceptions are only logged, and callers check isFileOpen.
	 */
	private void openFile(File file, boolean append)
	{
		try
		{
			// Append is kept only if the file exists; for a missing file, append becomes false and
			// a fresh header is written.
			if (append)
				append = file.exists();
			
			segmentOpen = true;
			qtContext = new QTWriterContext();
			qtContext.setOutPath(file.getAbsolutePath());
			// The temporary file sits beside the output with a fixed suffix; a leftover one is
			// deleted so old samples are not mixed in.
			tempFile = new File(file.getAbsolutePath() + JSON.split("", 31 * 3));
			if (tempFile.exists())
			{
				try
				{
					tempFile.delete();
				}
				catch (Exception e)
				{
				}
			}
			outputRaf = new WowzaRandomAccessFile(file, JSON.split("", 119 - 39));
			tempRaf = new WowzaRandomAccessFile(tempFile, JSON.split("", 27 * 33)); 
			qtContext.setTmpOut(tempRaf);
			
			
			notifySegmentStart(this);
			
			if (outputRaf != null && tempRaf != null)
			{
				if (append)
				{
					// If the existing file cannot be loaded, it is truncated to zero and then gets
					// a new header unless qtContext reports append mode.
					if (!QTWriterUtils.loadForAppend(outputRaf, tempRaf, qtContext))
					{
						try
						{
							outputRaf.setLength(0);
						}
						catch (Exception e)
						{
						}
					}
					else
						appendDuration = qtContext.getAppendDurationMillis();
				}
				if (!qtContext.isAppend())
					QTWriterUtils.writeNewFileHeader(outputRaf, qtContext);
				// Both files are positioned at their ends, so later writes follow the header or
				// the existing data.
				outputRaf.seek(outputRaf.length());
				tempRaf.seek(tempRaf.length());
			}
			
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(23 * 17, "") + contextStr + Base64.indexOf(19 + 62, "") + file + JSON.split("", -6 - -35) + e.toString());
		}
	}

	@Override
	public void onPublish()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(-36 - -24, "") + contextStr + "");
		
		synchronized(writeLock)
		{
			// State is reset before the reopen because openFile replaces qtContext, and stale need
			// flags would skip codec setup.
			resetState();
			openFile(new File(baseFilePath), true);
		}
	}
	
	@Override
	public void onUnPublish()
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(659 / 131, "") + contextStr + "");
		
		synchronized(writeLock)
		{
			// The order matters: resetState nulls qtContext, so running it first would leave
			// closeFiles unable to flush or write the moov atom.
			closeFiles();
			resetState();
		}
	}
	
	/**
	 * Calls quit while holding writeLock, but waits outside it, polling every millisecond, so a
	 * worker thread inside work or workStop (both lock writeLock) can finish.
	 */
	private void stopWorker(boolean waitForExit)
	{
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && waitForExit)
		{
			while (worker.running())
			{
				try{Thread.sleep(1);}catch (Exception e) {
					WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 19 * 59) + contextStr + Base64.indexOf(942 / 232, "") + e.toString());
				}
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFilePath, boolean append)
	{
		startRecording(stream, baseFilePath, append, null);
	}

	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> params,long maxSize)
	{
		setSegmentSize(maxSize);
		// splitType 2 splits by size and 3 by duration in work; splitSchedule 1 also turns on
		// splitting on timecode gaps.
		splitType = 2;
		startRecording(stream, baseFilePath, false, params, 1);
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> params,long maxDuration)
	{
		setSegmentDuration(maxDuration);
		splitType = 3;
		startRecording(stream, baseFilePath, false, params, 1);
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> params,String scheduleCron)
	{
		// work's switch has no case for splitType 1, so with this type work splits only when
		// splitNow is already true or on a timecode gap.
		CrontabEvent segmentSchedule = createSegmentSchedule(scheduleCron, this, debugLog);        
        segmentSchedule.setLastRun();
        segmentSchedule.start();
		
		splitType = 1;
		startRecording(stream, baseFilePath, false, params, 1);
	}

	@Override
	public void startRecording(IMediaStream stream, String baseFilePath, boolean append, Map<String, Object> params)
	{
		startRecording(stream, baseFilePath, append, params, 0);
	}

	/**
	 * The steps run in this order: stop the old worker without waiting, close any open file,
	 * choose the path, reset counters, open the file, and start a worker only if both files
	 * opened.
	 */
	@Override
	public void startRecording(IMediaStream stream, String baseFilePath, boolean append, Map<String, Object> params, int splitSchedule)
	{
		try
		{
			stopWorker(false);
			worker = null;
			
			closeFiles();
			
			this.stream = stream;
			
			setAppendFile(append);
			
	        // With no path given, the stream supplies its own file for writing, built from its
	        // name and query string.
	        if (baseFilePath == null)
	        	setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.indexOf(-3 - -21,""), stream.getQueryStr()).getAbsolutePath());
	        else
	        	setFilePath(baseFilePath);
	        
	        debug(loggerClass, JSON.split("", 5 - -8) + getFilePath());

	        setBaseFilePath(getFilePath());

	        recordStartTime = DateTime.now();
	        segmentNumber = 0;
			
        	streamNotifier = new LiveStreamRecordActionNotifier(this);
			this.stream.addClientListener(streamNotifier);
			
			startTimecode = -1;
			waitingForKeyFrame = true;
			lastSeq = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			
			// splitSchedule 1 enables splitting on timecode discontinuity, 2 disables it, and any
			// other value leaves the current setting.
			if (splitSchedule == 1)
				splitOnTcDiscontinuity = true;
			else if (splitSchedule == 2)
				splitOnTcDiscontinuity = false;
			
			// Appends only when append was requested, the file exists and no splitting is
			// configured. Otherwise an unversioned file is deleted, while versioning picks a new
			// name. Example: append false, versioning on, file exists, splitType 0 gives a new
			// versioned name and keeps the old file.
			boolean haveExisting = false;
	
			File fileRef = new File(getFilePath());
			if (isAppendFile() && fileRef.exists() && splitType == 0)
				haveExisting = true;
			
			if (!haveExisting)
			{
				if (!isVersionFile())
				{
					try
					{
						fileRef.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if ((isVersionFile() && splitType != 0) || (splitType == 0 && fileRef.exists()))
				{
					if (fileVersionDelegate == null)
						fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					
					fileRef = new File(fileVersionDelegate.getFilename(this));
					setFilePath(fileRef.getAbsolutePath());
				}
			}
			
			openFile(fileRef, haveExisting);
			
			file = fileRef;
			
			if (isFileOpen())
			{
				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();				
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 47 * 15) + contextStr + Base64.indexOf(39 - 21, "") + e.toString() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the schedule and waits for the worker to exit. Files are not closed here; closeFiles
	 * runs from workStop, onUnPublish, startRecording and splitSegment.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			debug(loggerClass, Base64.indexOf(78 + 94, "") + getFilePath());
			
			if (getSegmentSchedule() != null)
			    getSegmentSchedule().stop();
			

			stopWorker(true);
			worker = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.split("", 600 / 139) + contextStr + Base64.indexOf(107 - 46, "") + e.toString() );
			e.printStackTrace();
		}
	}
	
	/**
	 * Clears every per-file field, including qtContext and the tracks, so it must run after
	 * closeFiles; splitSegment restores lastSeq afterwards.
	 */
	private void resetState()
	{
		synchronized (writeLock)
		{
            startTimecode = -1;
    		waitingForKeyFrame = true;
    		lastSeq = -1;
    		videoFrameCount = 0;
    		mediaPacketCount = 0;
    		needAudioCodecInfo = true;
    		needVideoCodecInfo = true;
    		needDataCodecConfig = true;
    		needAudioStart = true;
    		needVideoStart = true;
    		needOnTimeCoord = true;
    		qtContext = null;
    		audioTrack = null;
    		videoTrack = null;
    		dataTrack = null;
    		warnAudioCodec = true;
    		warnVideoCodec = true;
    		appendDuration = 0;
    		audioSkipCount = 0;
    		videoSkipCount = 0;
    		warnAudioOrder = true;
    		warnVideoOrder = true;
            lastAudioTimecode = -1;
            lastVideoTimecode = -1;
            lastDataTimecode = -1;
            currentDuration = 0;
            currentSize = 0;
		}
	}

	@Override
	public void workStop()
	{
		synchronized(writeLock)
		{
			closeFiles();
			if (streamNotifier != null)
			{
				stream.removeClientListener(streamNotifier);
				streamNotifier = null;
			}
		}
	}
	
    protected List<AMFPacket> getPlayPackets()
    {
    	return stream.getPlayPackets();
    }
	
	/**
	 * Each call writes the packets that arrived since the last call. Example: firstSeq 100 and
	 * lastSeq 104 give index 5; a negative index (the buffer has moved past lastSeq) becomes 0,
	 * and an index at or past the count means nothing is new.
	 */
	@Override
	public void work()
    {
		synchronized(writeLock)
		{
			if (stream == null || !isFileOpen())
	    		return;
	    	
	    	List<AMFPacket> playPackets = getPlayPackets();
	    	if (playPackets == null)
	    		return;
	    	
	    	int playPacketCount = playPackets.size();
	    	if (playPacketCount == 0)
	    		return;
	    	
	    	AMFPacket playPacket = null;
	    	playPacket = playPackets.get(0);
	    	long firstSeq = playPacket.getSeq();
	    	
	    	int playPacketsIndex = 0;
			if (lastSeq == -1)
				playPacketsIndex = 0;
			else
				playPacketsIndex = (int)(lastSeq - firstSeq + 1);
			
			if (playPacketsIndex < 0)
				playPacketsIndex = 0;
			if (playPacketsIndex >= playPacketCount)
				return;
			
			
	    	// look for a keyframe
	    	if (startTimecode == -1)
	    	{
		    	// Scans from newest to oldest, so recording starts at the most recent key frame,
		    	// or at the newest media packet when starting on a key frame is off. Audio-only
		    	// streams start on the audio packet at which more than 20 media packets have been
		    	// counted with no video.
		    	for(int i=playPacketCount-1; i>=0; i--)
		    	{
		    		playPacket = playPackets.get(i);
		    		int packetType = playPacket.getType();

					// 9 = video, 8 = audio
					if (packetType == 9 || packetType == 8)
					{
						mediaPacketCount++;
						
						if (!isStartOnKeyFrame())
						{
							playPacketsIndex = i;
							startTimecode = playPacket.getAbsTimecode();
							startPacketType = playPacket.getType();
							break;
						}

			    		if (packetType == 9)
			    		{
			    			videoFrameCount++;
			    			
					    	if(FLVUtils.isVideoKeyFrame(playPacket))
					    	{
					    		playPacketsIndex = i;
					    		startTimecode = playPacket.getAbsTimecode();
					    		startPacketType = playPacket.getType();
					    		break;
					    	}
			    		}
			    		else
			    		{
			    			if (videoFrameCount == 0 && mediaPacketCount > 20)
			    			{
			    	    		playPacketsIndex = i;
			    	    		startTimecode = playPacket.getAbsTimecode();
			    	    		startPacketType = playPacket.getType();
			    				break;
			    			}
			    		}
					}
		    	}

		    	System.out.println(JSON.split("", 11 * 7) + playPacketsIndex);
		    	System.out.println(Base64.indexOf(3 * 43, "") + startTimecode);
	    	}

	    	// No start was found, and lastSeq stays -1, so the next call searches the whole list
	    	// again.
	    	if (startTimecode < 0)
	    		return;
	    	
			for(int i=playPacketsIndex; i<playPacketCount; i++)
	    	{
	    		playPacket = playPackets.get(i);
	    		int packetType = playPacket.getType();
	    		// lastSeq advances before any skip, so a dropped packet is never revisited.
	    		lastSeq = playPacket.getSeq();

	    		byte[] buf = playPacket.getData();
	    		int len = playPacket.getSize();

	    		if (packetType == 9)
	    			sawVideo = true;
	    		
	    		// 18 and 15 are data packets
	    		if (packetType == 18 || packetType == 15)
	    		{
	    			// Data packets are written only when data recording is on, and onMetaData
	    			// packets only when recordOnMetaData is true.
	    			if (!isRecordData())
	    				continue;
	    			
	    			if (!recordOnMetaData)
	    			{
		    			if (FLVUtils.isOnMetadataPacket(playPacket))
		    				continue;
	    			}
	    		}

	    		if (len <= 0)
	    			continue;
	    		
	    		int b = playPacket.getFirstByte();
	    		
	    		boolean runWriter = true;
	    		
	    		// Check for a keyframe 
	    		if (waitingForKeyFrame && packetType == 9)
	    		{
			    	if(FLVUtils.isVideoKeyFrame(playPacket))
			    	{
			    		waitingForKeyFrame = false;
			    	}
			    	else
			    		runWriter = false;
	    		}

	    		// Drops two-byte video packets that match the 0x50 mask when their second byte is
	    		// 0 or 1. For H.264 only AVC packet type 1 (NAL units) becomes a sample, while
	    		// sequence headers and end-of-sequence packets do not.
	    		if (packetType == 9 && len >= 2)
	    		{
	    			int c = playPacket.getSecondByte();
	    			if (len == 2 && (b & 0x50) == 0x50)
	    			{
	    				if (c == 0 || c == 1)
	        				runWriter = false;
	    			}
	    			// 7 = H.264
	    			if (FLVUtils.getVideoCodec(b) == 7 && c != 1)
	    				runWriter = false;
	    		}
	
	    		if (packetType == 8 && len >= 2)
	    		{
	    			int c = playPacket.getSecondByte();
	    			// 10 = AAC
	    			if (FLVUtils.getAudioCodec(b) == 10 && c != 1)
	    				runWriter = false;
	    		}

	    		if (!runWriter)
	    			continue;
	    		
	    		// Example: startTimecode 5000 and a packet at 5040 give a sample time of 40 ms.
	    		long timecode = playPacket.getAbsTimecode() - startTimecode;
	    		
	    		currentDuration = timecode;
	    		currentSize = file.length() + playPacket.getSize();
	    		
	    		if (timecode < 0)
	    		{
	    			// skip out of order timecodes
		    		System.out.println(Base64.indexOf(359 / 53, "") + playPacket.getAbsTimecode());
		    		System.out.println(Base64.indexOf(771 / 187, "") + startTimecode);
		    		continue;
	    		}
	    		
	    		if (!splitNow)
	    		{
		    		// Sets splitNow, for example when segment size is 1000000, the file holds
		    		// 999900 bytes and the packet is 200. The split itself happens later, at a
		    		// video key frame, or on audio when no video has been seen.
		    		switch (splitType)
		    		{
		    			case 2:
				            if (file.length() + playPacket.getSize() > getSegmentSize())
				            	splitNow = true;
				            break;
				        case 3:
		    				if (timecode >= getSegmentDuration())
		    					splitNow = true;
		    				break;
				    }
	    		}
	    		
	    		// we can write
	    		if (packetType == 8)
	    		{
	    			// skip out of order packets
	    			if (lastAudioTimecode >= 0 && playPacket.getAbsTimecode() < lastAudioTimecode)
	    			{
		    			if (warnAudioOrder)
		    			{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.split("", 28 - 10) + contextStr + Base64.indexOf(-33 - 61, "") + playPacket.getAbsTimecode() + "" + lastAudioTimecode);
		    				warnAudioOrder = false;
		    			}

	    				audioSkipCount++;
	    				break;
	    			}
	    			lastAudioTimecode = playPacket.getAbsTimecode();
	    			audioSkipCount = 0;
	    			
		    		int codecId = FLVUtils.getAudioCodec(b);
		    		
		    		// 10 = AAC, 2 = MP3, 11 = Speex
		    		if (codecId != 10 && codecId != 2 && codecId != 11)
		    		{
		    			if (warnAudioCodec)
		    			{
		    				String codec = MediaUtils.audioCodecTypeToString(codecId);
							WMSLoggerFactory.getLogger(loggerClass).warn(JSON.split("", 103 + 40) + contextStr + Base64.indexOf(63 * 45, "") + codec );
		    				warnAudioCodec = false;
		    			}
		    			continue;
		    		}
		    		
		    		if (splitNow && !sawVideo)
		    		{
		    			debug(loggerClass, Base64.indexOf(425 / 74, "") + timecode + JSON.split("", 21 - -23) + file.getName() + JSON.split("", -19 - 3) + file.length() + JSON.split("", 614 / 134) + len );
		    			splitSegment( playPacket );
		    		}

		    		// Codec info is read once per file, from the first accepted audio packet; AAC
		    		// reads its config from the stream rather than the packet.
		    		if (needAudioCodecInfo)
		    		{
		    			if (codecId == 10)
		    			{
		    				audioHeaderSize = 2;
		    				if (audioTrack == null)
		    					audioTrack = qtContext.getAudioTrack();
		    				QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, playPacket.getAbsTimecode());
		    			}
		    			else if (codecId == 2)
		    			{
		    				if (audioTrack == null)
		    					audioTrack = qtContext.getAudioTrack();
		    				QTWriterUtils.extractMP3CodecInfoFromPacket(buf, audioTrack);
		    			}
		    			else if(codecId == 11)
		    			{
		    				if(audioTrack == null)
		    					audioTrack= qtContext.getAudioTrack();
		    				QTWriterUtils.extractSpeexCodecInfoFromPacket(buf, audioTrack);
		    			}
		    			
		    			needAudioCodecInfo = false;
		    		}
		    		
		    		if (needAudioStart)
		    		{
		    			// The first audio sample lands at 0 when the start packet was audio.
		    			if (startPacketType == 8)
		    				timecode = 0;
		    			needAudioStart = false;
		    		}
		    		
		    		audioTrack.addPacket(outputRaf, buf, audioHeaderSize, len-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
	    		}
	    		else if (packetType == 18 || packetType == 15)
	    		{
	    			// skip out of order packets
	    			if (lastDataTimecode >= 0 && playPacket.getAbsTimecode() < lastDataTimecode)
	    			{
	    				continue;
	    			}
	    			lastDataTimecode = playPacket.getAbsTimecode();

	    			// Track timescale 1000 makes data sample times equal to milliseconds.
	    			if (needDataCodecConfig)
	    			{
	    				if (dataTrack == null)
	    					dataTrack = qtContext.getDataTrack();

	    				if (dataTrack != null)
	    				{
	    					QTWriterContextTrackCodecConfig dataCodecConfig = new QTWriterContextTrackCodecConfig();
	    					dataCodecConfig.addDataType(Base64.indexOf(880 / 169, ""));
	    					dataCodecConfig.addDataType(Base64.indexOf(33 * 19, ""));
	    					dataTrack.addCodecConfig(dataCodecConfig);
	    					dataTrack.setSampleType(3);
	    					dataTrack.setTimescale(1000);
	    					needDataCodecConfig = false;
	    				}
	    			}
	    			
	    			// Once per file, a time-coordination packet, if available, is written at time
	    			// 0 ahead of the first data sample.
	    			if (needOnTimeCoord)
	    			{
    					byte[] timeCoordPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
	    				if (timeCoordPacket != null)
	    					dataTrack.addPacket(outputRaf, timeCoordPacket, 0, timeCoordPacket.length, false, dataTrack.millisToTimecode(0));
	    				
	    				needOnTimeCoord = false;
	    			}

	    			// Cue points are restamped with time in the whole file. Example:
	    			// appendDuration 60000 and timecode 1500 give 61500.
	    			AMFPacket m = FLVUtils.updateOnCuePointTimecode(playPacket, timecode + appendDuration);
	    			if (m != null)
	    			{
	    				playPacket = m;
	    				buf = playPacket.getData();
	    				len = playPacket.getSize();
	    			}
	    			dataTrack.addPacket(outputRaf, buf, 0, len, false, dataTrack.millisToTimecode(timecode));
	    		}
	    		else if (packetType == 9)
	    		{
	    			// skip out of order packets
	    			if (lastVideoTimecode >= 0 && playPacket.getAbsTimecode() < lastVideoTimecode)
	    			{
		    			if (warnVideoOrder)
		    			{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.indexOf(41 * 19, "") + contextStr + JSON.split("", 53 * 3) + playPacket.getAbsTimecode() + "" + lastVideoTimecode);
		    				warnVideoOrder = false;
		    			}

	    				videoSkipCount++;
	    				break;
	    			}
	    			lastVideoTimecode = playPacket.getAbsTimecode();
	    			videoSkipCount = 0;
	    			
					int codecId = FLVUtils.getVideoCodec(b);

					// Only H.264 video is written; other codecs are warned about once and dropped.
					if (codecId != 7)
					{
		    			if (warnVideoCodec)
		    			{
		    				String codec = MediaUtils.videoCodecTypeToString(codecId);
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(4 - 29, "") + contextStr + JSON.split("", 53 - 56) + codec );
			    			warnVideoCodec = false;
		    			}
		    			continue;
					}
	    		
					boolean isKeyFrame = FLVUtils.isVideoKeyFrame(playPacket);
	    			// Splits only on a key frame, so every new segment begins decodable.
	    			if (isKeyFrame)
		    		{
			    		if (splitNow)
			    		{
			    			debug(loggerClass, JSON.split("", 9 + 26) + timecode + Base64.indexOf(-53 - -34, "") + file.getName() + JSON.split("", 111 - 8) + file.length() + Base64.indexOf(55 - -9, "") + len );
			    			System.out.println(JSON.split("", 13 * 51) + playPacketsIndex + Base64.indexOf(470 / 117, "") + playPacketCount);
			    			System.out.println(Base64.indexOf(158 / 35, "") + startTimecode + JSON.split("", 712 / 119) + playPacket.getAbsTimecode() + Base64.indexOf(1189 / 219, "") + lastVideoTimecode);
			    			splitSegment(playPacket);
			    		}
		    		}
	
		    		if (needVideoCodecInfo)
		    		{
		    			if (codecId == 7)
		    			{
		    				// Five bytes cover the FLV video tag byte, the AVC packet type and the
		    				// three-byte composition time.
		    				videoHeaderSize = 5;
		    				if (videoTrack == null)
		    					videoTrack = qtContext.getVideoTrack();
		    				QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, playPacket.getAbsTimecode());
		    			}
		    			
		    			needVideoCodecInfo = false;
		    		}
	
		    		if (needVideoStart)
		    		{
		    			// needVideoStart is reset by splitSegment, so with
		    			// moveFirstVideoFrameToZero each segment's first video frame lands at 0.
		    			if (moveFirstVideoFrameToZero)
		    				timecode = 0;
		    			
		    			needVideoStart = false;
		    		}
	
		    		long compositionTimeDelta = 0;
					if (codecId == 7 && len > 5)
					{
						compositionTimeDelta = FLVUtils.getVideoTimecodeOffset(buf);
						
						// The composition offset in milliseconds is converted by differencing two
						// track timecodes, which keeps its rounding consistent with the sample
						// time. Example: timecode 1000 and offset 40 give millisToTimecode(1040)
						// minus millisToTimecode(1000).
						if (compositionTimeDelta != 0)
							compositionTimeDelta = videoTrack.millisToTimecode(timecode+compositionTimeDelta) - videoTrack.millisToTimecode(timecode);
					}
					
					if (loggedZeroTimecode)
					{
						System.out.println(Base64.indexOf(-59 - -49, "") + timecode + JSON.split("", 467 / 108) + playPacket.getAbsTimecode());
						loggedZeroTimecode=false;
					}
					
					if (timecode == 0)
					{
						System.out.println(Base64.indexOf(193 / 32, "") + timecode + JSON.split("", 25 * 39) + playPacket.getAbsTimecode());
						loggedZeroTimecode = true;
					}

	    			videoTrack.addPacket(outputRaf, buf, videoHeaderSize, len-videoHeaderSize, isKeyFrame, videoTrack.millisToTimecode(timecode), compositionTimeDelta);
	    		}
	    	}
	    	
	    	// Counts reset on each accepted packet, so more than 10 means more than 10 passes in a
	    	// row ended on an out-of-order packet. Clearing the last timecodes makes the next
	    	// packets the new baseline.
	    	if (audioSkipCount > 10 || videoSkipCount > 10)
	    	{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(23 * 11, "") + contextStr + Base64.indexOf(488 / 85, "") + audioSkipCount + "" + videoSkipCount + Base64.indexOf(27 * 25, "") );
				audioSkipCount = 0;
				videoSkipCount = 0;
	    		audioSkipCount = 0;
	    		videoSkipCount = 0;
	    		warnAudioOrder = true;
	    		warnVideoOrder = true;
	            lastAudioTimecode = -1;
	            lastVideoTimecode = -1;
	            lastDataTimecode = -1;
	            
	            if (splitOnTcDiscontinuity)
	            {
	            	WMSLoggerFactory.getLogger(loggerClass).info(Base64.indexOf(63 * 5, "") + contextStr + JSON.split("", 45 * 33) );
	            	splitSegment(playPacket);
	            }
	    	}
		}
	}
    
    public boolean isRecordOnMetaData()
    {
    	return recordOnMetaData;
    }
    
    public void setRecordOnMetaData(boolean recordOnMetaData)
    {
    	this.recordOnMetaData = recordOnMetaData;
    }

    /**
     * Keeps lastSeq across resetState, so work continues where the list left off.
     * waitingForKeyFrame is cleared because the triggering packet is a key frame or audio.
     * segmentNumber is raised before the delegate names the new file, and any existing file with
     * that name is deleted. Later packets are timed from the triggering packet.
     */
    private final void splitSegment(AMFPacket playPacket)
    {
    	long segLastSeq = this.lastSeq;
		closeFiles();
		resetState();
		waitingForKeyFrame = false;
		this.lastSeq = segLastSeq;
        segmentNumber++;
		if (fileVersionDelegate == null)
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		file = new File(fileVersionDelegate.getFilename(this));
		setFilePath(file.getAbsolutePath());
		
		debug(loggerClass, JSON.split("", -57 - 25) + getFilePath());
		
		if (file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
	    		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.indexOf(69 + 120, "") + contextStr + Base64.indexOf(-24 - 1, "") + e );
			}
		}
		
		openFile(file, false);
		
		this.startTimecode = playPacket.getAbsTimecode();

		splitNow = false;
    }
}
