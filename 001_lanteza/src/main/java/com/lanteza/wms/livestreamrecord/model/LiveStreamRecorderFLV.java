/*
 * Writes a live stream's audio, video and optionally data packets into FLV files, either as one
 * file or split into segments by size, duration, schedule or timecode discontinuity.
 * startRecording resolves the output path, opens the file, writes an FLV header for new files and
 * starts a daemon worker. work reads the stream's play packet list under writeLock, resumes after
 * the last sequence number handled, picks a start packet, drops codec header packets, rebases
 * timecodes and writes each packet as an FLV chunk. splitSegment and closeFile finish a file by
 * patching its duration and firing completion notifications. All per-segment state is reset
 * through resetState, and most of it is touched only while holding writeLock.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> logClass = LiveStreamRecorderMP4.class;

    /**
     * Null whenever no file is open; work returns early in that case.
     */
    private FileOutputStream outputStream = null;
    /**
     * Added to every segment-relative timecode, so appended files or later publish sessions
     * continue the earlier timeline instead of restarting at zero.
     */
    private long timecodeOffset = 0;
    
    /**
     * Absolute timecode of the packet chosen as segment start, or -1 while none has been chosen
     * yet; it is subtracted from each packet's absolute timecode.
     */
    private long segmentStartTimecode = -1;
    private boolean awaitingFirstKeyFrame = true;
    /**
     * Sequence number of the last packet examined, used to resume in the play packet list on the
     * next work call.
     */
    private long lastSeq = -1;
    /**
     * Last timecode written, including timecodeOffset; -1 means nothing has been written, and
     * closeFile then skips patching the duration.
     */
    private long lastTimecode = -1;
    private int videoFrameCount = 0;
    private int packetCount = 0;
    
    /**
     * When set, the stream's codec config packet is written once before the next AAC or AVC
     * packet; resetState sets these again so each new file gets its own config.
     */
    private boolean needAudioConfig = true;
    private boolean needVideoConfig = true;
    /**
     * Once set, audio packets no longer trigger splits, so splits wait for a video key frame;
     * resetState does not clear it.
     */
    private boolean videoSeen = false;
    /**
     * Ensures the write-complete and segment-end notifications fire only once per opened file.
     */
    private boolean segmentOpen = true;
    private Map<String, Object> metaData = null;
    
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastCuePointTimecode = -1;
    private int audioBackwardCount = 0;
    private int videoBackwardCount = 0;
    /**
     * True means the next backward timecode may still log a warning; it is cleared after one
     * warning and set again on reset.
     */
    private boolean audioBackwardWarned = true;
    private boolean videoBackwardWarned = true;
        
    /**
     * Closes under writeLock, then outside the lock patches the duration in seconds into the
     * header, e.g. lastTimecode 12500 becomes 12.5. Notifications run only if the close succeeded
     * and the segment was still marked open.
     */
    private final void closeFile()
    {
    	boolean closed = false;
		synchronized(writeLock)
		{
	        if (outputStream != null)
	        {
	        	try
				{
	           		outputStream.close();
	           		closed = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.indexOf(23 * 21, "")+e.toString());
				}
	        }
	        outputStream = null;
		}
		
		if (closed)
		{
			File file = new File(getFilePath());
			
			if (lastTimecode != -1)
			{
				double duration = (double)lastTimecode / 1000.0;

		    	if (file.exists())
		    		FLVUtils.writeDuration(file, duration);
			}

			if (stream != null && segmentOpen)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, file);
				notifySegmentEnd(this);
				segmentOpen = false;
			}
		}
    }
    
    /**
     * fileExists selects append mode. If the stream cannot be opened, the exception is logged,
     * outputStream is not assigned and no segment-start notification is sent.
     */
    private final void openFile(File file, boolean fileExists)
    {
    	try
		{
    		outputStream = new FileOutputStream(file,fileExists);
    		
			notifySegmentStart(this);
			segmentOpen = true;
			
			currentOutputFile = file.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.indexOf(63 * 55, "")+file+Base64.indexOf(1355 / 237, "")+e.toString());
		}
    }
    
    /**
     * Asks the worker to quit under writeLock. With join set, it then polls every millisecond
     * until the worker stops; this wait happens outside the lock, so code needing writeLock is not
     * blocked by it.
     */
    private final void stopWorker(boolean join)
    {
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}
		
		if (worker != null && join)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.indexOf(26 + 17, "")+e.toString());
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
    public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> metaData, long segmentSize)
    {
    	// splitType 2 splits by size, 3 by duration and 1 by schedule; splitFlag 1 also turns on
    	// splitting at timecode discontinuities.
    	setSegmentSize(segmentSize);
    	this.splitType = 2;
    	startRecording(stream, baseFilePath, false, metaData, 1);
    }

    @Override
    public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> metaData,long segmentDuration)
    {
    	setSegmentDuration(segmentDuration);
    	this.splitType = 3;
    	startRecording(stream, baseFilePath, false, metaData, 1);
    }

    @Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> metaData, String schedule)
    {
    	// The schedule is started before recording begins; when it fires, the split happens on a
    	// later packet via splitNow.
    	CrontabEvent segmentScheduleEvent = createSegmentSchedule(schedule, this, debugLog);
		segmentScheduleEvent.setLastRun();
    	segmentScheduleEvent.start();
    	this.splitType = 1;
    	startRecording(stream, baseFilePath, false, metaData, 1);
    }

	@Override
	public void startRecording(IMediaStream stream, String baseFilePath, boolean append, Map<String,Object> metaData)
    {
    	startRecording(stream, baseFilePath, append, metaData, 0);
    }

    @Override
    public void startRecording(IMediaStream stream, String baseFilePath, boolean append, Map<String,Object> metaData, int splitFlag)
    {
        // Any running worker and open file are shut down first, so a restart begins from clean
        // per-segment state; splitFlag 0 leaves splitOnTcDiscontinuity unchanged.
        try
        {
            stopWorker(false);
            worker = null;
            
            closeFile();

            this.stream = stream;

        	setAppendFile(append);
            
            if (baseFilePath == null)
               	setFilePath(stream.getStreamFileForWrite(stream.getName(), Base64.indexOf(63 - -5, ""), stream.getQueryStr()).getAbsolutePath());
            else
               	setFilePath(baseFilePath);
            
        	this.baseFilePath = getFilePath();
            recordStartTime = DateTime.now();
        	segmentNumber = 0;
        	
    		streamNotifier = new LiveStreamRecordActionNotifier(this);
        	this.stream.addClientListener(streamNotifier);
        	
    		segmentStartTimecode = -1;
    		awaitingFirstKeyFrame = true;
    		lastSeq = -1;
    		lastTimecode = -1;
    		timecodeOffset = 0;
    		videoFrameCount = 0;
    		packetCount = 0;
            
            if (splitFlag == 1)
            	splitOnTcDiscontinuity = true;
            else if (splitFlag == 2)
            	splitOnTcDiscontinuity = false;

            boolean fileExists = false;

            File file = new File(getFilePath());
                        
            // Appending happens only when not segmenting. The new timeline starts after the file's
            // last timecode, e.g. a last tag at 60000 makes the next packet written at 60000 plus
            // its relative timecode.
            if (isAppendFile() && file.exists() && splitType == 0)
            {
            	timecodeOffset = FLVUtils.getLastTC(file);
            	fileExists = true;
            }
            else
            {
        		// Without versioning, any existing file is deleted so it is rewritten from
        		// scratch.
        		if (!isVersionFile())
        		{
            		try
    				{
            			file.delete();
    				}
    				catch (Exception ignore)
    				{}
        		}
        		else if (isVersionFile() && splitType != 0 || (splitType == 0 && file.exists()))
        		{
	    			if (fileVersionDelegate == null)
	    			{
	    				fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
	    			}
	    			file = new File(fileVersionDelegate.getFilename(this));
	        		setFilePath(file.getAbsolutePath());
        		}
            }
        	
            openFile(file, fileExists);
            
            this.file = file;
                                    
            if (outputStream != null)
            {
            	// Appended files already have a header, so a header is written only into new
            	// files.
            	if (!fileExists)
            	{
                    if (this.stream != null)
                    	this.stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(this.stream, metaData);

                    this.metaData = metaData;
            		FLVUtils.writeHeader(outputStream, 0.0, metaData);
            	}
            	worker = new LiveStreamRecorderWorker(this);
            	worker.setDaemon(true);
            	worker.start();
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.indexOf(342 / 52, "")+e.toString());
        	e.printStackTrace();
        }
    }    
    
    @Override
    public void stopRecording()
    {
        // Stops any segment schedule so it cannot request further splits, then quits the worker
        // and waits for it to finish.
        try
        {
        	if (getSegmentSchedule() != null)
            {
            	getSegmentSchedule().stop();
            }

            stopWorker(true);
            
            worker = null;
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.indexOf(46 + 13, "")+e.toString());
        	e.printStackTrace();
        }    	
    }

    /**
     * Carries the last written timecode into timecodeOffset so the next session continues the
     * timeline, e.g. a session ending at 30000 makes the next first packet be written at 30000.
     */
    private final void resetState()
    {
		synchronized(writeLock)
		{
			if (lastTimecode != -1)
				timecodeOffset = lastTimecode;
			
			segmentStartTimecode = -1;
			awaitingFirstKeyFrame = true;
			lastSeq = -1;
			lastTimecode = -1;
			videoFrameCount = 0;
			packetCount = 0;

			needAudioConfig = true;
			needVideoConfig = true;
			
			audioBackwardCount = 0;
			videoBackwardCount = 0;
			audioBackwardWarned = true;
			videoBackwardWarned = true;
		    lastAudioTimecode = -1;
		    lastVideoTimecode = -1;
		    lastCuePointTimecode = -1;
		    
		    currentDuration = 0;
		    currentSize = 0;
		}
    }
        
    @Override
    public void onPublish()
    {
		// Reopens the current path in append mode without writing a new header, so a republished
		// stream continues in the same file.
		synchronized(writeLock)
		{
			resetState();
			openFile(new File(getFilePath()), true);
		}
    }
    
    @Override
    public void onUnPublish()
    {
		// closeFile must run before resetState because it needs lastTimecode to write the
		// duration.
		synchronized(writeLock)
		{
			closeFile();
			resetState();
		}    	
    }

    @Override
    public void workStop()
    {
		synchronized(writeLock)
		{
			closeFile();
		}
		
		// Detaches the listener added in startRecording so it stops receiving stream events after
		// the worker ends.
		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}
    }
    
    protected List<AMFPacket> getPlayPackets()
    {
    	return stream.getPlayPackets();
    }
    
    @Override
    public void work()
    {
		synchronized(writeLock)
		{
	    	if (stream == null || outputStream == null)
	    		return;
	    	
			List<AMFPacket> playPackets = getPlayPackets();
	
	    	if (playPackets == null)
	    		return;
	
	    	int packetsSize = playPackets.size();
	    	if (packetsSize == 0)
	    		return;
	
	    	AMFPacket amfPacket = null;
    	
	    	amfPacket = playPackets.get(0);
	    	long seq = amfPacket.getSeq();
	    	    	
	    	// Index of the first unexamined packet, e.g. lastSeq 105 with list head at sequence
	    	// 100 gives index 6. A negative result means older packets dropped out of the list, so
	    	// processing starts at the head.
	    	int i = lastSeq == -1 ? 0 : (int)(lastSeq - seq + 1);
	    	
	    	if (i < 0)
	    		i = 0;
	    	
	    	if (i >= packetsSize)
	    		return;
	    	
	    	// if this is the first packet search for the first keyframe
	    	if (segmentStartTimecode == -1)
	    	{
	    		// Searches from the newest packet backwards. Without startOnKeyFrame, the newest
	    		// audio or video packet is used. Otherwise the newest video key frame is used, or
	    		// an audio packet once more than 20 packets have been counted with no video frame.
	    		// The counts keep growing across calls until a start is found.
	    		for(int j = packetsSize - 1; j >= 0; j--)
	    		{
					amfPacket = playPackets.get(j);
					int type = amfPacket.getType();
					
					if (type == 9 || type == 8)
					{
						packetCount++;
						
						if (!isStartOnKeyFrame())
						{
							i = j;
							segmentStartTimecode = amfPacket.getAbsTimecode();
							break;
						}
						
						if (type == 9)
						{
							videoFrameCount++;
							if (FLVUtils.isVideoKeyFrame(amfPacket))
							{
								i = j;
								segmentStartTimecode = amfPacket.getAbsTimecode();
								break;
							}								
						}
						else
						{
							if (videoFrameCount == 0 && packetCount > 20)
							{
								i = j;
								segmentStartTimecode = amfPacket.getAbsTimecode();
								break;
							}
						}
					}
				}
	    	}
	    	
	    	// No usable start packet yet; wait for more packets.
	    	if (segmentStartTimecode < 0)
	    		return;
	    	
			for(;i<packetsSize;i++)
			{
				amfPacket = playPackets.get(i);
				int type = amfPacket.getType();
				// Updated before any skip, so skipped or dropped packets are not revisited on the
				// next call.
				lastSeq = amfPacket.getSeq();
				
				int packetSize = amfPacket.getSize();
				
				if (!isRecordData() && type != 9 && type != 8)
				{
					continue;
				}
	
				if (type == 9)
				{
					videoSeen = true;
				}

    	    	// skip video until the first key frame
				boolean canWrite = true;
				// Video before the first key frame would not decode, so it is dropped; audio
				// passes through.
				if (awaitingFirstKeyFrame && type == 9)
				{
					canWrite = false;
					if (FLVUtils.isVideoKeyFrame(amfPacket))
					{
						canWrite = true;
						awaitingFirstKeyFrame = false;
					}
				}
				
				if (type == 9 && packetSize >= 2)
				{
					int firstByte = amfPacket.getFirstByte();
					int secondByte = amfPacket.getSecondByte();

					if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
					{
						// skip two-byte video packets that carry only a header
						canWrite = false;
					}
					// For AVC (codec 7) only packets whose second byte is 1 pass; config packets
					// are written separately from the stream's codec config.
					if (FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
					{
						// skip AVC packets that are not NAL units
						canWrite = false;
					}
				}

				// skip AAC packets that are not raw frames
				if (type == 8 && packetSize >= 2)
				{
					int firstByte = amfPacket.getFirstByte();
					int secondByte = amfPacket.getSecondByte();
					// AAC (codec 10) packets pass only with second byte 1; config is written from
					// the stream's stored config packet instead.
					if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte != 1)
					{
						canWrite = false;
					}
				}
				
				if (canWrite)
				{
					long amfTimecode = amfPacket.getAbsTimecode() - segmentStartTimecode;

					// Packets older than the segment start are dropped.
					if (amfTimecode < 0)
						continue;

					currentDuration = amfTimecode;
					// Estimate of the file size after this packet.
					currentSize = file.length() + amfPacket.getSize();
					
					lastTimecode = amfTimecode + timecodeOffset;
	
					boolean doSplit = false;
					
					switch (splitType)	
					{
						case 3:
	    					// Compares the segment-relative timecode, not the offset one, so each
	    					// segment is measured from its own start.
	    					if (amfTimecode >= getSegmentDuration())
	    						doSplit = true;
							break;
						case 2:
	    					if (file.length() + amfPacket.getSize() > getSegmentSize())
	    						doSplit = true;
							break;
					}
	
	    			// Forced split requested from outside this method, such as by the segment
	    			// schedule.
	    			if (splitNow)
	    				doSplit = true;
	
	    			// audio
	    			if (type == 8)
	    			{
	    				// see if the timecode advanced
		    	    	if (lastAudioTimecode >= 0 && amfPacket.getAbsTimecode() < lastAudioTimecode)
		    	    	{
		        			if (audioBackwardWarned)
		        			{
		        				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.split("", 64 + 52)+contextStr+JSON.split("", 45 + 36)+amfPacket.getAbsTimecode()+""+lastAudioTimecode);
		        				audioBackwardWarned = false;
		        			}
		        			audioBackwardCount++;
		        			break;
		    	    	}
	    				lastAudioTimecode = amfPacket.getAbsTimecode();
	    				audioBackwardCount = 0;

	    				// Audio-only streams split on any audio packet; the split runs before the
	    				// config and packet writes so both go into the new file at timecode 0.
	    				if (doSplit && !videoSeen)
	    				{
	    					debug(logClass, Base64.indexOf(537 / 79, "") + amfTimecode + Base64.indexOf(12 - 19, "")+file.getName()+JSON.split("", 365 / 101)+file.length()+Base64.indexOf(82 + 113, "")+packetSize);
	    					splitSegment(amfPacket);
	    				}

	    				if (needAudioConfig)
					    {
						    if (FLVUtils.getAudioCodec(amfPacket.getFirstByte()) == 10)
						    {
							    try
							    {
								    // The config is written with lastTimecode, which is 0 right
								    // after a split.
								    AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(amfPacket.getAbsTimecode());
								    if (audioConfigPacket != null)
								    {
									    FLVUtils.writeChunk(outputStream, audioConfigPacket.getDataBuffer(), audioConfigPacket.getSize(), lastTimecode, (byte) audioConfigPacket.getType());
								    }
							    }
								catch (Exception e)
								{
		        					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + Base64.indexOf(473 / 144, "")+e.toString());									
								}
						    }
						    needAudioConfig = false;
					    }					    
					}
	    			// video
	    			else if (type == 9)
	    			{
	    				// see if the timecode advanced
		    	    	if (lastVideoTimecode >= 0 && amfPacket.getAbsTimecode() < lastVideoTimecode)
		    	    	{
		        			if (videoBackwardWarned)
		        			{
		        				WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.indexOf(47 - 28, "")+contextStr+JSON.split("", -18 - -27)+amfPacket.getAbsTimecode()+""+lastVideoTimecode);
		        				videoBackwardWarned = false;
		        			}
		        			videoBackwardCount++;
		        			break;
		    	    	}
	    				lastVideoTimecode = amfPacket.getAbsTimecode();
	    				videoBackwardCount = 0;

	    				// With video present, splits happen only on key frames so each new file
	    				// starts decodable.
	    				if (FLVUtils.isVideoKeyFrame(amfPacket) && doSplit)
		    			{
							debug(logClass,JSON.split("", 2 + 54)+amfTimecode+JSON.split("", 55 * 31)+file.getName()+Base64.indexOf(19 * 57, "")+file.length()+Base64.indexOf(440 / 141, "")+packetSize);		    				
		    				splitSegment(amfPacket);
		    			}

	    				if (needVideoConfig)
					    {
						    if (FLVUtils.getVideoCodec(amfPacket.getFirstByte()) == 7)
						    {
							    try
							    {
								    AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(amfPacket.getAbsTimecode());
								    if (videoConfigPacket != null)
								    {
									    FLVUtils.writeChunk(outputStream, videoConfigPacket.getDataBuffer(), videoConfigPacket.getSize(), lastTimecode, (byte) videoConfigPacket.getType());
								    }
							    }
								catch (Exception e)
								{
		        					WMSLoggerFactory.getLogger(logClass).error("" + contextStr + "" + JSON.split("", 213 / 61)+e.toString());									
								}
						    }
	    					needVideoConfig = false;
					    }
					}
		            
		            if (type == 18 || type == 15)
		            {
		    	    	// Data packets with backward timecodes also end the batch; otherwise the
		    	    	// packet's embedded timecode is rewritten to lastTimecode before writing.
		    	    	if (lastCuePointTimecode >= 0 && amfPacket.getAbsTimecode() < lastCuePointTimecode)
		    	    		break;		            	
		            	lastCuePointTimecode = amfPacket.getAbsTimecode();
		            	
		            	AMFPacket newAmfPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, lastTimecode);
		            	if (newAmfPacket != null)
		            		amfPacket = newAmfPacket;
		            }

					// The chunk is written with the rebased timecode, not the packet's absolute
					// one.
					FLVUtils.writeChunk(outputStream, amfPacket.getDataBuffer(), amfPacket.getSize(), lastTimecode, (byte) amfPacket.getType());
				}
			}
		
			// check for audio and video timecode backwards
			if (audioBackwardCount > 10 || videoBackwardCount > 10)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(31 - -38, "")+contextStr+Base64.indexOf(421 / 104, "")+audioBackwardCount+""+videoBackwardCount+Base64.indexOf(24 - 26, ""));
				audioBackwardCount = 0;
				videoBackwardCount = 0;
				audioBackwardCount = 0;
				videoBackwardCount = 0;
				audioBackwardWarned = true;
				videoBackwardWarned = true;
			    lastAudioTimecode = -1;
			    lastVideoTimecode = -1;
			    lastCuePointTimecode = -1;
			    
			    if (splitOnTcDiscontinuity)
			    {
			    	WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(41 * 19, "")+contextStr+JSON.split("", 38 - 9));
			    	// amfPacket is the last packet examined in this batch, so its absolute
			    	// timecode becomes the new segment start.
			    	splitSegment(amfPacket);
			    }
			}
		}
    }
    
    private final void splitSegment(AMFPacket amfPacket)
    {
    	// Saved because resetState clears lastSeq, and the next work call must resume after the
    	// packets already handled.
    	long seq = lastSeq;
    	
		// The old file is closed before the reset, so its duration is patched from the old
		// lastTimecode.
		closeFile();
    	
    	resetState();
		    	
		// Each new segment starts at zero, overriding the offset resetState carried over.
		// Key-frame waiting is off because video splits only happen on a key frame.
		timecodeOffset = 0;
		lastTimecode = 0;
		awaitingFirstKeyFrame = false;
		
		lastSeq = seq;
		segmentNumber++;

		if (fileVersionDelegate == null)
		{
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		}
		file = new File(fileVersionDelegate.getFilename(this));
    	setFilePath(file.getAbsolutePath());
    	debug(logClass,JSON.split("", 1566 / 246)+getFilePath());
    	
    	// A leftover file with the new name is deleted so the segment starts empty.
    	if (file.exists())
    	{
    		try
			{
       			file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).warn("" + contextStr + "" + JSON.split("", 497 / 75)+e);
			}
    	}
    	
    	openFile(file, false);
    	
        if (outputStream != null)
        {
            if (stream != null)
            	stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
    		// Each segment gets its own header with the metadata passed when recording started.
    		FLVUtils.writeHeader(outputStream, 0.0, metaData);
        }
    	
    	// Set last so the packet that triggered the split is written at relative timecode 0 in the
    	// new file.
    	segmentStartTimecode = amfPacket.getAbsTimecode();
    	splitNow = false;
    }

}
