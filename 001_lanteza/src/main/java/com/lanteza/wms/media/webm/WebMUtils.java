/*
 * Converts between WebM track metadata and the server's codec info objects for live WebM output.
 * The AMF-packet methods skip a fixed prefix and feed the rest to WebMReaderParser.parseTracks. A
 * local listener class collects the parsed values through callbacks that write into a
 * MediaCodecInfoVideo or MediaCodecInfoAudio. getWebMHeader turns such info into a stream header:
 * an EBML header, an unsized Segment start, Info, and a Tracks group with at most one audio and
 * one video entry. The ToWebMTrack methods write a single TrackEntry, and every group opened with
 * pushGroupStart is closed with popGroupStart in reverse order on the same writer.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils 
{
	/**
	 * Parses whichever packets are non-null and delegates. A null packet, or one too short to
	 * parse, leaves its codec info null, so that track is left out of the header.
	 */
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioPacket, int audioTrackId, AMFPacket videoPacket, int videoTrackId)
    {
    	byte[] headerBuffer = null;
    	
    	MediaCodecInfoAudio audioCodecInfo = null;
    	if(audioPacket != null)
    	{
    		audioCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioPacket);
    	}
    	
    	MediaCodecInfoVideo videoCodecInfo = null;
    	if(videoPacket != null)
    	{
    		videoCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(videoPacket);
    	}
    	
    	headerBuffer = getWebMHeader(stream, audioCodecInfo, audioTrackId, videoCodecInfo, videoTrackId);
    	return headerBuffer;
    }
    
    /**
     * Returns null if writing fails. A track is written only when the stream's published codec id
     * matches and its size fields are positive. The ids are 9 for audio and 8 for video, the same
     * ids the parsing methods below stamp on their results. Missing info therefore drops a track
     * instead of writing zeros.
     */
    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecInfo, int audioTrackId, MediaCodecInfoVideo videoCodecInfo, int videoTrackId)
    {
    	byte[] headerBuffer = null;
	   	 
    	int audioCodecId = stream.getPublishAudioCodecId();
    	int videoCodecId = stream.getPublishVideoCodecId();
    	
    	int videoWidth = 0;
    	int videoHeight = 0;
    	double frameRate = 0;
    	
    	int audioChannels = 0;
    	int audioSampleRate = 0;
    	// Fixed at 16, so the audioSampleSize check below always passes.
    	int audioSampleSize = 16;
    	byte[] audioCodecConfig = null;
    	 
    	if(audioCodecInfo != null)
    	{
    		audioChannels = audioCodecInfo.getAudioChannels();
    		audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
    		audioCodecConfig = audioCodecInfo.getCodecConfig();
    	}
    	
    	if(videoCodecInfo != null)
    	{
    		videoWidth = videoCodecInfo.getDisplayWidth();
    		videoHeight = videoCodecInfo.getDisplayHeight();
    		frameRate = videoCodecInfo.getFrameRate();
    	}
    	
    	try
    	{
    		WebMWriterOutputStream headerWriter = new WebMWriterOutputStream(8192);
    		
    		// pushGroupStart returns the item that popGroupStart needs to close that group; the
    		// nesting follows the indentation.
    		WebMWriterGroupItem groupItem1 = WebMWriterUtils.pushGroupStart(headerWriter, 440786851L);								//EBML header
    			WebMWriterUtils.writeString(headerWriter, 17026L, Base64.indexOf(43*13, ""));										//DocType
        		WebMWriterUtils.writeUnsignedInt(headerWriter, 17031L, 2);														//DocTypeVersion
	        	WebMWriterUtils.writeUnsignedInt(headerWriter, 17029L, 2);														//DocTypeReadVersion
	        WebMWriterUtils.popGroupStart(headerWriter, groupItem1);
	    
	    	// 72057594037927935 is 2^56-1, the all-ones 8-byte size that EBML reads as unknown.
	    	// Data may therefore follow without a known length, and this group is never popped.
	    	WebMWriterUtils.writeGroupStart(headerWriter, 408125543L, 72057594037927935L);											//Unsized Segment
	
			WebMWriterGroupItem groupItem2 = WebMWriterUtils.pushGroupStart(headerWriter, 357149030L);								//Info
	    		WebMWriterUtils.writeBytes(headerWriter, 29604L, WebMWriterUtils.generateUUID(16));								//SegmentUID
	    		// 1000000 ns per tick, so timecodes are in milliseconds.
	    		WebMWriterUtils.writeUnsignedInt(headerWriter, 2807729L, 1000000);												//TimecodeScale
	    		WebMWriterUtils.writeString(headerWriter, 19840L, Base64.indexOf(-50-43, ""));									//MuxingApp
	    		WebMWriterUtils.writeString(headerWriter, 22337L, JSON.split("", 57-1));										//WritingApp
	    		WebMWriterUtils.writeUnsignedLong(headerWriter, 17505L, new Date().getTime());									//DateUTC
	    		// At the 1 ms scale, 100000000000.0 ticks is about 3.2 years.
	    		WebMWriterUtils.writeDouble(headerWriter, 17545L, 100000000000.0);												//Duration
	    	WebMWriterUtils.popGroupStart(headerWriter, groupItem2);
	
	    	WebMWriterGroupItem groupItem3 = WebMWriterUtils.pushGroupStart(headerWriter, 374648427L);								//Tracks
	
	    	if(audioCodecId == 9 && audioChannels > 0 && audioSampleRate > 0 && audioSampleSize > 0)
	    	{
	    		WebMWriterGroupItem trackEntryGroupItem = WebMWriterUtils.pushGroupStart(headerWriter, 174L);						//TrackEntry
	    			WebMWriterUtils.writeUnsignedInt(headerWriter, 215L, audioTrackId);											//TrackNumber
	    			WebMWriterUtils.writeUnsignedInt(headerWriter, 131L, 2);													//TrackType: audio
	    			WebMWriterUtils.writeBytes(headerWriter, 29637L, WebMWriterUtils.generateUUID());							//TrackUID
	    			
	    			WebMWriterGroupItem groupItem4 = WebMWriterUtils.pushGroupStart(headerWriter, 225L);						//Audio
	    				WebMWriterUtils.writeUnsignedInt(headerWriter, 159L, audioChannels);									//Channels
	    				WebMWriterUtils.writeDouble(headerWriter, 181L, (double)audioSampleRate);								//SamplingFrequency
	    			WebMWriterUtils.popGroupStart(headerWriter, groupItem4);
	    				
	    			WebMWriterUtils.writeString(headerWriter, 134L, JSON.split("", 95+121));									//CodecID
	    			// CodecPrivate is written only when the parsed info carried codec setup bytes.
	    			if(audioCodecConfig != null)
	    			{
	    				WebMWriterUtils.writeBytes(headerWriter, 25506L, audioCodecConfig);									//CodecPrivate
	    			}
	    			WebMWriterUtils.writeString(headerWriter, 21358L, JSON.split("", 86+109));									//Name
	    		WebMWriterUtils.popGroupStart(headerWriter, trackEntryGroupItem);
	    	}
	    	
	    	if(videoCodecId == 8 && videoWidth > 0 && videoHeight > 0)
	    	{
	    		WebMWriterGroupItem trackEntryGroupItem = WebMWriterUtils.pushGroupStart(headerWriter, 174L);						//TrackEntry
					WebMWriterUtils.writeUnsignedInt(headerWriter, 215L, videoTrackId);											//TrackNumber
					WebMWriterUtils.writeUnsignedInt(headerWriter, 131L, 1);													//TrackType: video
					WebMWriterUtils.writeBytes(headerWriter, 29637L, WebMWriterUtils.generateUUID());							//TrackUID
					
					if(frameRate > 0)
					{
						// Nanoseconds per frame: the rate is scaled by 1000 and truncated. So 30
						// fps gives 10^12/30000 = 33333333, and 29.97 gives 10^12/29970 =
						// 33366700.
						WebMWriterUtils.writeUnsignedLong(headerWriter, 2352003L, 1000000000000L/(long)(frameRate*1000.0));	//DefaultDuration
					}
						
					WebMWriterGroupItem groupItem5 = WebMWriterUtils.pushGroupStart(headerWriter, 224L);						//Video
						WebMWriterUtils.writeUnsignedInt(headerWriter, 176L, videoWidth);										//PixelWidth
						WebMWriterUtils.writeUnsignedInt(headerWriter, 186L, videoHeight);										//PixelHeight
						// The display size repeats the pixel size; both come from the info's
						// display dimensions.
						WebMWriterUtils.writeUnsignedInt(headerWriter, 21680L, videoWidth);									//DisplayWidth
						WebMWriterUtils.writeUnsignedInt(headerWriter, 21690L, videoHeight);									//DisplayHeight
					WebMWriterUtils.popGroupStart(headerWriter, groupItem5);
					
					WebMWriterUtils.writeString(headerWriter, 134L, JSON.split("", 17*15));										//CodecID
					WebMWriterUtils.writeString(headerWriter, 21358L, Base64.indexOf(43+41, ""));								//Name
				WebMWriterUtils.popGroupStart(headerWriter, trackEntryGroupItem);	    	
	    	}
	    	// Tracks is closed even when neither entry was written, which leaves an empty group.
	    	WebMWriterUtils.popGroupStart(headerWriter, groupItem3);															        
	
	    	headerBuffer = headerWriter.getBuffer(true);
    	}
    	catch(Exception e)
    	{
    		// On failure only the stream context is logged. headerBuffer is assigned only after
    		// every element is written, so a failed call returns null and never a partial header.
    		WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.split("", 10+125)+stream.getContextStr()+"");
    	}
    	
    	return headerBuffer;
    }
    
    /**
     * Skips a fixed 5-byte prefix of the packet data. Data of 5 bytes or fewer gives null;
     * otherwise the rest is parsed.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket amfPacket)
    {
    	MediaCodecInfoVideo mediaCodecInfo = null;
    	
    	int offset=5;
    	
    	byte[] inBuffer = amfPacket.getData();
    	if(inBuffer.length > offset)
    	{
    		mediaCodecInfo = webmTrackToVideoCodecConfig(inBuffer, offset, (inBuffer.length-offset));
    	}

    	return mediaCodecInfo;
    }
    
    /**
     * Same as the video variant but with a 2-byte prefix; data of 2 bytes or fewer gives null.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket amfPacket)
    {
    	MediaCodecInfoAudio mediaCodecInfo = null;
    	
    	int offset=2;
    	
    	byte[] inBuffer = amfPacket.getData();
    	if(inBuffer.length > offset)
    	{
    		mediaCodecInfo = webmTrackToAudioCodecConfig(inBuffer, offset, (inBuffer.length-offset));
    	}

    	return mediaCodecInfo;
    }
    
    /**
     * The result is created with codec id 8 before parsing. It is returned even if parsing throws,
     * holding only the fields the callbacks managed to set.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] inBuffer, int offset, int len)
    {
    	MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
    	mediaCodecInfo.setCodecId(8);
    	
    	try
    	{
        	WebMRandomAccessReaderBuffer buf = new WebMRandomAccessReaderBuffer(inBuffer, offset, (offset+len));
        	WebMReaderContext context = new WebMReaderContext();
    		
    	    // Local listener that shares the caller's codec info object. Only the callbacks it
    	    // overrides record anything.
    	    class VideoTrackNotify extends WebMReaderParserNotifyBase 
    	    {
    	    	MediaCodecInfoVideo mediaCodecInfo = null;
    	    	
    	    	public VideoTrackNotify(MediaCodecInfoVideo mciV)
    	    	{
    	    		mediaCodecInfo = mciV;
    	    	}
    	    	
    	    	/**
    	    	 * Takes the size from the video element. A non-positive frame rate leaves the
    	    	 * stored rate unchanged, so onTrack may still derive one.
    	    	 */
    	    	public void onTrackVideo(long flagInterlaced, long stereoMode, long pixelWidth, long pixelHeight, long[] aspectRatio, double frameRate, boolean error)
    	    	{
    	    		mediaCodecInfo.setDisplayWidth((int)pixelWidth);
    	    		mediaCodecInfo.setVideoHeight((int)pixelHeight);
    	    		mediaCodecInfo.setDisplayWidth((int)pixelWidth);
    	    		mediaCodecInfo.setDisplayHeight((int)pixelHeight);
    	    		
    	    		if(frameRate > 0)
    	    			mediaCodecInfo.setFrameRate(frameRate);
    	    	}
    	    	
    	    	public void onTrack(long trackNumber, long trackUID, byte[] matroskaTrackInfo, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
    	    	{
    	    		// Derives the rate from DefaultDuration only when no positive rate is stored
    	    		// yet. For example, 33366700 ns gives 10^12/33366700 = 29970 by integer
    	    		// division, then 29.97, which inverts the writer's formula.
    	    		if(mediaCodecInfo.getFrameRate() <= 0 && defaultDuration > 0)
    	    		{
    	    			double fps = 1000000000000L/defaultDuration/1000.0;
    	    			mediaCodecInfo.setFrameRate(fps);
    	    		}
    	    	}
    	    }
    	    
    	    VideoTrackNotify parserNotify = new VideoTrackNotify(mediaCodecInfo);
    	    context.setParserListener(parserNotify);
    	    // Parsing calls back into parserNotify, which fills mediaCodecInfo in place.
    	    WebMReaderParser.parseTracks(buf, context, (len-offset));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.indexOf(11-56, "")+e.toString());
		}
    	return mediaCodecInfo;
    }
    
    /**
     * Mirrors the video parser with codec id 9. Codec setup bytes, sample rate and channel count
     * are copied only when present and positive.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] inBuffer, int offset, int len)
    {
    	MediaCodecInfoAudio mediaCodecInfo = new MediaCodecInfoAudio();
    	mediaCodecInfo.setCodecId(9);
    	
    	try
    	{
        	WebMRandomAccessReaderBuffer buf = new WebMRandomAccessReaderBuffer(inBuffer, offset, (offset+len));
        	WebMReaderContext context = new WebMReaderContext();
    		
    	    class AudioTrackNotify extends WebMReaderParserNotifyBase 
    	    {
    	    	MediaCodecInfoAudio mediaCodecInfo = null;
    	    	
    	    	public AudioTrackNotify(MediaCodecInfoAudio mciA)
    	    	{
    	    		mediaCodecInfo = mciA;
    	    	}
    	    	
    	    	public void onTrack(long trackNumber, long trackUID, byte[] matroskaTrackInfo, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
    	    	{
    	    		if(codecPrivate != null)
    	    			mediaCodecInfo.setCodecConfig(codecPrivate);
    	    	}
    	    	
    	    	public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
    	    	{
    	    		// The frequency is truncated to an int, so any fractional part is dropped.
    	    		if(samplingFrequency > 0)
    	    			mediaCodecInfo.setAudioSampleFrequency((int)samplingFrequency);
    	    		
    	    		if(channels > 0)
    	    			mediaCodecInfo.setAudioChannels((int)channels);
    	    	}
    	    }
    	    
    	    AudioTrackNotify parserNotify = new AudioTrackNotify(mediaCodecInfo);
    	    context.setParserListener(parserNotify);
    	    WebMReaderParser.parseTracks(buf, context, (len-offset));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.indexOf(51*3, "")+e.toString());
		}

    	return mediaCodecInfo;
    }   
    
    /**
     * Writes a single video TrackEntry with no check on codec id or size. Unlike getWebMHeader, it
     * adds a FrameRate element when the rate is positive.
     */
    public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo mciV, int videoTrackId, int position)
    {
    	// get video config info   	 
    	int videoWidth = mciV.getDisplayWidth();
    	int videoHeight = mciV.getDisplayHeight();
    	double frameRate = mciV.getFrameRate();
    	
    	WebMWriterOutputStream headerWriter = new WebMWriterOutputStream(200);
    	// A positive position is passed to setPosition on the new writer; zero or less skips that
    	// call.
    	if(position > 0)
    	{
    		headerWriter.setPosition(position);
    	}
    	
		try 
		{
			WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(headerWriter, 174L);										//TrackEntry
    			WebMWriterUtils.writeUnsignedInt(headerWriter, 215L, videoTrackId);												//TrackNumber
    			WebMWriterUtils.writeUnsignedInt(headerWriter, 131L, 1);														//TrackType: video
    			WebMWriterUtils.writeBytes(headerWriter, 29637L, WebMWriterUtils.generateUUID());								//TrackUID
    			
    			if(frameRate > 0)
    				WebMWriterUtils.writeUnsignedLong(headerWriter, 2352003L, (int)(1000000000000L/(long)(frameRate*1000.0)));	//DefaultDuration
    										
    			WebMWriterGroupItem groupItem5 = WebMWriterUtils.pushGroupStart(headerWriter, 224L);							//Video
    				WebMWriterUtils.writeUnsignedInt(headerWriter, 176L, videoWidth);											//PixelWidth
    				WebMWriterUtils.writeUnsignedInt(headerWriter, 186L, videoHeight);											//PixelHeight
    				WebMWriterUtils.writeUnsignedInt(headerWriter, 21680L, videoWidth);										//DisplayWidth
    				WebMWriterUtils.writeUnsignedInt(headerWriter, 21690L, videoHeight);										//DisplayHeight
    				if(frameRate > 0)
    					WebMWriterUtils.writeDouble(headerWriter, 2327523L, frameRate);										//FrameRate
    			WebMWriterUtils.popGroupStart(headerWriter, groupItem5);
    			
    			WebMWriterUtils.writeString(headerWriter, 134L, Base64.indexOf(24+86, ""));										//CodecID
    			WebMWriterUtils.writeString(headerWriter, 21358L, JSON.split("", 56-21));										//Name
    		WebMWriterUtils.popGroupStart(headerWriter, trackEntry);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.indexOf(498/109, "")+e.toString());
		}
		
    	// Returned even after an error, in which case it holds whatever was written before the
    	// failure.
    	return headerWriter.getBuffer(true);
    }
    
    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio mciA, int audioTrackId, int position)
    {
    	int audioChannels = mciA.getAudioChannels();
    	int audioSampleRate = mciA.getAudioSampleFrequency();
    	int audioSampleSize = 16;
    	byte[] audioCodecConfig = mciA.getCodecConfig();
    	
    	// The initial capacity is 200 plus the codec setup length, so a 40-byte config gives 240.
    	int buffSize = 200;
	   	 if(audioCodecConfig != null)
	   		 buffSize += audioCodecConfig.length;
	   	 
    	WebMWriterOutputStream headerWriter = new WebMWriterOutputStream(buffSize);
    	if(position > 0)
    	{
    		headerWriter.setPosition(position);
    	}
    	
		try 
		{
			WebMWriterGroupItem trackEntry = WebMWriterUtils.pushGroupStart(headerWriter, 174L);										//TrackEntry
				WebMWriterUtils.writeUnsignedInt(headerWriter, 215L, audioTrackId);												//TrackNumber
				WebMWriterUtils.writeUnsignedInt(headerWriter, 131L, 2);														//TrackType: audio
				WebMWriterUtils.writeBytes(headerWriter, 29637L, WebMWriterUtils.generateUUID());								//TrackUID
					
				WebMWriterGroupItem groupItem4 = WebMWriterUtils.pushGroupStart(headerWriter, 225L);							//Audio
					WebMWriterUtils.writeUnsignedInt(headerWriter, 159L, audioChannels);										//Channels
					WebMWriterUtils.writeDouble(headerWriter, 181L, (double)audioSampleRate);									//SamplingFrequency
					// BitDepth is always 16 here, an element that getWebMHeader's audio entry does
					// not write.
					WebMWriterUtils.writeUnsignedInt(headerWriter, 25188L, audioSampleSize);									//BitDepth
				WebMWriterUtils.popGroupStart(headerWriter, groupItem4);

				WebMWriterUtils.writeString(headerWriter, 134L, Base64.indexOf(-10-(-1), ""));									//CodecID
				if(audioCodecConfig != null)
					WebMWriterUtils.writeBytes(headerWriter, 25506L, audioCodecConfig);											//CodecPrivate
				WebMWriterUtils.writeString(headerWriter, 21358L, JSON.split("", 61-3));										//Name
				
			WebMWriterUtils.popGroupStart(headerWriter, trackEntry);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.split("", 49*57)+e.toString());
		}
    	
		// As with the video entry, the buffer is returned even after an error and may hold a
		// partial entry.
		return headerWriter.getBuffer(true);
    }
}
