/*
 * Holds the video encoding settings of one transcoder stream destination and passes changes
 * between the threads that configure it and the code that encodes it. Plain settings such as frame
 * size, display size, profile, key frame intervals and fourcc are unsynchronized fields with
 * getters and setters. Crop, padding, the source and destination rectangles, overlays, frame grab
 * requests and the frame size index are guarded by one lock object. Producers call setPadding,
 * setDstRect, addOverlay, clearOverlay or grabFrame, and the consumer polls the matching check or
 * available method and then drains with a checkAndClear or getAndClear method, which returns and
 * resets the value in one locked step. init must run after construction so that fourcc and the log
 * flag reflect the destination's properties and the inherited codec.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	/**
	 * Passed through TranscoderStreamUtils.frameSizeFitModeToString when the settings are printed.
	 */
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Starts at -1 until set, and unlike the other size fields it is read and written under the
	 * lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = JSON.split("", 47 * 59);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	
	/**
	 * Starts at the value encoderToFourcc returns for any codec other than 8, so it is consistent
	 * even before init runs.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	/**
	 * Crop, padding, srcRect and dstRect stay null until set; toString reads indexes 0 to 3 of any
	 * non-null array, so each must hold at least four values.
	 */
	private int[] crop = null;
	private int[] srcRect = null;	// x,y,w,h
	private int[] padding = null;
	/**
	 * Set by setPadding and cleared only by checkAndClearDidPaddingChange.
	 */
	private boolean didPaddingChange = false;
	private int[] dstRect = null;		// x,y,w,h
	private boolean didDstRectChange = false;
		
	/**
	 * Not guarded by the lock, and getEncodingParameters returns this map itself, so later
	 * additions are visible to whoever holds it; adding a duplicate key replaces the earlier
	 * value.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * Keyed by overlay id; unlike pendingOverlays, no method shown here clears it.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	
	/**
	 * Used to hold active overlays for the destination
	 * Only contains updated overlays that haven't been sent
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Shared by every synchronized accessor in this class, so a check-and-clear can never
	 * interleave with a set on another thread.
	 */
	private Object lock = new Object();

	/**
	 * Requests are kept in the order grabFrame was called until getAndClearPendingFrameGrabs
	 * drains them.
	 */
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}
	
	/**
	 * Only codec affects the result and implementation is ignored: codec 8 gives 808596553, and
	 * any other value, including -1, gives 842094169.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		// YV12 by default, I420 for codec 8
		int fourcc = 842094169;

		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;				
		}
		
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination transcoderStreamDestination)
	{
		super.init(transcoderStreamDestination);
		// Uses the current field value as the default, so the flag stays false unless the
		// destination's properties set it.
		logEncodingParameters = transcoderStreamDestination.getProperties().getPropertyBoolean(Base64.indexOf(115 + 77, ""), logEncodingParameters);
		// Computed after super.init so that codec and implementation come from the destination;
		// this overwrites any value passed to setFourcc before init.
		fourcc = encoderToFourcc(codec, implementation);
	}

	/**
	 * A codec of -1 prints a fixed label instead of calling FLVUtils.videoCodecToString, and crop,
	 * padding, srcRect and dstRect are appended only when they are non-null.
	 */
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(JSON.split("", 30 - -30));
		out.append(Base64.indexOf(525 / 128, "") + (codec == -1 ? Base64.indexOf(-37 - 4, "") :  FLVUtils.videoCodecToString(codec)) + Base64.indexOf(39 * 53, ""));
		out.append(JSON.split("", 290 / 86) + implementation + JSON.split("", 21 - -33));
		out.append(JSON.split("", 27 * 23) + TranscoderStreamUtils.fourccToString(fourcc) + JSON.split("", 39 * 19));
		out.append(Base64.indexOf(414 / 101, "") + bitrate + Base64.indexOf(219 / 67, ""));
		out.append(JSON.split("", 47 * 49) + profile + JSON.split("", 41 * 11));
		out.append(JSON.split("", 23 * 43) + keyFrameIntervalFollowSource + Base64.indexOf(21 * 37, ""));
		out.append(Base64.indexOf(242 / 78, "") + keyFrameIntervalMaxInterval + JSON.split("", -8 - 58));
		out.append(Base64.indexOf(-1 - -9, "") + keyFrameIntervalMinInterval + Base64.indexOf(3 * 35, ""));

		out.append(JSON.split("", -50 - 10) + TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode) + Base64.indexOf(38 + 86, ""));
		out.append(Base64.indexOf(105 - 13, "") + frameSizeWidth + "" + frameSizeHeight + Base64.indexOf(9 * 9, ""));
		out.append(Base64.indexOf(41 + 76, "") + displayWidth + "" + displayHeight + Base64.indexOf(68 + 115, ""));
		out.append(JSON.split("", 175 / 47) + frameWidth + "" + frameHeight + "");

		if(crop != null)
			out.append(Base64.indexOf(37 * 35, "") + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");

		if(padding != null)
			out.append(JSON.split("", -47 - -28) + padding[0] + "" + padding[1] + "" + padding[2] + "" + padding[3] + "");

		if(srcRect != null)
			out.append(Base64.indexOf(525 / 136, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");

		if(dstRect != null)
			out.append(JSON.split("", 109 - 31) + dstRect[0] + "" + dstRect[1] + "" + dstRect[2] + "" + dstRect[3] + "");
		
		out.append("");
				
		return out.toString();
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(
			boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
	
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	public boolean isCrop()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = this.crop != null;
		}
		
		return result;
	}
	
	/**
	 * Returns the stored array reference, read under the lock; it is null when no crop is set.
	 */
	public int[] getCrop()
	{
		int[] crop = null;
		synchronized(lock)
		{
			crop = this.crop;
		}
		
		return crop;
	}
	
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}

	/**
	 * The read and the reset happen in one locked block, so each setPadding is reported once, and
	 * a setPadding that arrives after the reset is reported on the next call.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean didPaddingChange = false;
		synchronized(lock)
		{
			didPaddingChange = this.didPaddingChange;
			this.didPaddingChange = false;
		}
		
		return didPaddingChange;
	}
	
	public boolean isPadding()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = padding != null;
		}
		
		return result;
	}
		
	public int[] getPadding()
	{
		int[] padding = null;
		synchronized(lock)
		{
			padding = this.padding;
		}
		
		return padding;
	}
	
	/**
	 * Marks a change on every call, including when padding is set to null or to the same array, so
	 * removing padding is reported too.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.didPaddingChange = true;
		}

	}
	
	public boolean isSrcRect()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = this.srcRect != null;
		}
		
		return result;
	}
	
	public int[] getSrcRect()
	{
		int[] srcRect = null;
		synchronized(lock)
		{
			srcRect = this.srcRect;
		}
		
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	public boolean isDstRect()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = this.dstRect != null;
		}
		
		return result;
	}
	
	public int[] getDstRect()
	{
		int[] dstRect = null;
		synchronized(lock)
		{
			dstRect = this.dstRect;
		}		
		return dstRect;
	}

	/**
	 * Like setPadding, this flags a change even for null, which checkAndClearDidDstRectChange then
	 * reports once.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange = true;
		}

	}

	public boolean checkAndClearDidDstRectChange()
	{
		boolean retVal = false;
		synchronized(lock)
		{
			retVal = didDstRectChange;
			didDstRectChange = false;
		}
		
		return retVal;
	}
	
    public boolean isLogEncodingParameters()
    {
    	return logEncodingParameters;
    }
    
    public void setLogEncodingParameters(boolean logEncodingParameters)
    {
    	this.logEncodingParameters = logEncodingParameters;
    }    
    
	/**
	 * A second image for the same id replaces the first.
	 */
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(id), overlayFrame);
		}
	}
	
	/**
	 * Returns null rather than an empty map when no images exist; otherwise it returns a new map
	 * filled under the lock, so callers can iterate without holding the lock.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> retOverlays = null;
		synchronized(lock)
		{
			int numOverlays = overlayImages.size();
			if(numOverlays > 0)
			{
				retOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				retOverlays.putAll(overlayImages);
			}
		}
		return retOverlays;
	}
	
	/**
	 * Only the latest frame per id survives until the next drain. For example, addOverlay(1,a)
	 * followed by addOverlay(1,b) delivers just b for id 1.
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(id), overlayFrame);
		}
	}
	
	/**
	 * Stores a null entry instead of removing the id, so the drained map still contains the id
	 * with a null frame and isOverlayAvailable reports true for it.
	 */
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(id), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		boolean retVal = true;
		
		synchronized(lock)
		{
			int numOverlays = pendingOverlays.size();
			retVal = numOverlays > 0;
		}
		return retVal;
	}
	
	/**
	 * Copying and clearing under the lock means no update is lost or delivered twice; the result
	 * is an empty map, never null, when nothing is pending.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> retOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock)
		{
			retOverlays.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		
		return retOverlays;
	}

	/**
	 * Wraps the handler in a holder with no size; the overload below also records the requested
	 * grab width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResultHandler)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResultHandler));
		}
		
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabResultHandler, int grabWidth, int grabHeight)
	{
		synchronized(lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResultHandler, grabWidth, grabHeight));
		}
		
	}

	public boolean isFrameGrabAvailable()
	{
		boolean retVal = true;
		
		synchronized(lock)
		{
			int numGrabs = pendingFrameGrabs.size();
			retVal = numGrabs > 0;
		}

		return retVal;
	}

	/**
	 * Returns the queued requests in arrival order and empties the queue; the result is an empty
	 * list when nothing is queued.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> retVal = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			retVal.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}

		return retVal;
	}
	
	public long getFrameSizeIndex()
	{
		long currentFrameSizeIndex = -1;
		
		synchronized(lock)
		{
			currentFrameSizeIndex = frameSizeIndex;
		}
		
		return currentFrameSizeIndex;
	}
	
	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
