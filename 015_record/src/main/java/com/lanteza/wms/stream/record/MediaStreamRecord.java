/*
 * Records a media stream instead of playing it, by passing incoming audio, video and data packets
 * to a RecordReceiver. Each add method first reads the matching track's timecode and size from the
 * parent stream under the parent's lock, then gives that snapshot to the receiver along with the
 * packet. init reads two boolean properties, gives them to the receiver, and only then initialises
 * it. The play-side overrides do nothing or return false. length and size report the receiver's
 * figures unless the stream is playing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	/**
	 * Set once in the constructor and never reassigned, so every method can use it without a null
	 * check.
	 */
	private RecordReceiver receiver = null;

	
    public MediaStreamRecord()
    {
    	receiver = new RecordReceiver(this);
    }
    
	@Override
	public void init(MediaStreamMap streams, int id, WMSProperties props)
    {
    	super.init(streams, id, props);
    	
    	// Both flags default to false when the property is absent.
    	boolean versionFile = getProperties().getPropertyBoolean(JSON.split("", 45 - 62), false);
    	boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(JSON.split("", 41 - -8), false);
    	
    	receiver.setVersionFile(versionFile);
    	receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	
  		// Runs after the two setters so the receiver starts with these settings already applied.
  		receiver.init();
    }
    
    public void resetRecord()
    {
    	receiver.resetRecord();
    }
    
    public void addVideoData(byte[] data, int len, final int duration)
    {
    	long tmVideo = 0;
    	int  sizeVideo = 0;
    	
		// Timecode and size are read together under the parent lock, so the pair stays consistent.
		// The receiver call happens after the lock is released.
		synchronized(super.lock)
		{
			tmVideo = super.videoTC;
			sizeVideo = super.videoSize;
		}
    	
    	receiver.addVideoData(data, len, duration, sizeVideo, tmVideo);
    }

    public void addDataData(byte[] data, int len, final int duration)
    {
    	long tmData = 0;
    	int  sizeData = 0;
    	
    	synchronized(super.lock)
    	{
    		tmData = super.dataTC;
    		sizeData = super.dataSize;
    	}
    	
    	receiver.addDataData(data, len, duration, sizeData, tmData);
    }

    public void addAudioData(byte[] data, int len, final int duration)
    {
    	long tmAudio = 0;
    	int  sizeAudio = 0;
    	
    	synchronized(super.lock)
    	{
    		tmAudio = super.audioTC;
    		sizeAudio = super.audioSize;
    	}
 	
    	receiver.addAudioData(data, len, duration, sizeAudio, tmAudio);
    }
    
    public int getAudioMissing()
    {
    	int  sizeAudio = 0;
    	
    	synchronized(super.lock)
    	{
    		sizeAudio = super.audioSize;
    	}

    	// Only the current audio size is captured here. The receiver works out the missing amount
    	// from it.
    	return receiver.getAudioMissing(sizeAudio);
    }

    public int getVideoMissing()
    {
    	int  sizeVideo = 0;
    	
    	synchronized(super.lock)
    	{
    		sizeVideo = super.videoSize;
    	}

    	return receiver.getVideoMissing(sizeVideo);
    }

    public int getDataMissing()
    {
    	int  sizeData = 0;

    	synchronized(super.lock)
    	{
    		sizeData = super.dataSize;
    	}

    	return receiver.getDataMissing(sizeData);
    }
    
	public void publish()
    {
		receiver.publish();
    	// The parent's reset is called directly because this class overrides reset to do nothing.
    	// Publish is the only path here that clears the parent's state.
    	super.reset();
    }
    
	public void resetNoLookup()
    {
    	// do nothing
    }

    public void trim()
    {
    	// do nothing
    }
    
    /**
     * Always false, because this stream never plays.
     */
    public boolean play()
    {
    	return false;
    }
    
	@Override
	public void reset()
    {
    	// do nothing
    }
	
	@Override
	public void updateLoggingValues()
    {
    	super.updateLoggingValues();

    	// Receiver figures are refreshed only while not playing, which matches the choice made in
    	// length and size.
    	if (!isPlay())
    	{
    		receiver.updateLoggingValues();
    	}
    }
    
	/*
	 * Return the recorder's values unless the stream is playing
	 */
	@Override
	public double length()
	{
		return isPlay()?super.length():receiver.length();
	}
	
	@Override
	public long size()
	{
		return isPlay()?super.size():receiver.size();
	}
	
	public void startPublishing()
    {
    	receiver.startPublishing();
    }
    
    public void stopPublishing()
    {
    	receiver.stopPublishing();
    }

	public void setVersionFile(boolean wait)
	{
		this.receiver.setVersionFile(wait);
	}

	public void startAudioPacket()
	{
		this.receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		this.receiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		this.receiver.startDataPacket();
	}

	public int getPublishVideoCodecId() {
    	return receiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId() {
    	return receiver.getAudioCodecId();
    }

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		this.receiver.setVideoCodecId(publishVideoCodecId);
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		this.receiver.setAudioCodecId(publishAudioCodecId);
	}
}
