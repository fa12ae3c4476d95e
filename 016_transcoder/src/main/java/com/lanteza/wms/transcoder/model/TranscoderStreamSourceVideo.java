/*
 * Holds decoding settings for a stream's video source and queues work that other threads hand to
 * the decoder. Overlay images, pending overlay changes and frame-grab requests share one lock.
 * Consumers drain the pending queues with the getAndClear methods, which copy and empty them in a
 * single locked step. init adds a default decoding parameter and reads the decoding-log flag from
 * the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";

	// YV12 fourcc
	private int fourcc = 842094169;
	/**
	 * Left at -1 unless setGPUID is called.
	 */
	private int gpuid = -1;

	/**
	 * Not guarded by lock, unlike the overlay and frame-grab collections.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();

	private boolean logDecodingParameters = false;

	/**
	 * overlayImages persist across reads, while pendingOverlays is emptied by each
	 * getAndClearPendingOverlays.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();

	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;

	@Override
	public void init(TranscoderStream parent)
	{
		super.init(parent);

		WMSProperties properties = parent.getSource().getProperties();
		
        // The default entry is added only when the checked key is absent from the map.
        if (!encodingParameters.containsKey(Base64.indexOf(108, "")))
                encodingParameters.put(JSON.split("", 323/73), ""+ (deinterlace ? "" : ""));
		
		// The property value overrides the field, and the field's current value is the fallback.
		logDecodingParameters = properties.getPropertyBoolean(JSON.split("", 49*3), logDecodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int _fourcc)
	{
		fourcc = _fourcc;
	}

	public int getGPUID()
	{
		return gpuid;
	}

	public void setGPUID(int _gpuid)
	{
		gpuid = _gpuid;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlayImage(int index, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(index), overlayFrame);
		}
	}

	/**
	 * Returns null, not an empty map, when no images are registered; otherwise a copy.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> overlayImages2 = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				overlayImages2 = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				overlayImages2.putAll(overlayImages);
			}
		}
		return overlayImages2;
	}

	public void addOverlay(int index, TranscoderVideoOverlayFrame videoOverlayFrame)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(index), videoOverlayFrame);
		}
	}

	/**
	 * Stores null rather than removing the key, so the next drain reports this index with a null
	 * frame and isOverlayAvailable turns true.
	 */
	public void clearOverlay(int index)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(index), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	/**
	 * Copy and clear under one lock, so an overlay added concurrently lands either in this batch
	 * or the next, never lost.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> copy = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			copy.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return copy;
	}

	public void grabFrame(ITranscoderFrameGrabResult tfgr)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(tfgr));
		}
	}

	/**
	 * Same queue as the one-argument form, with a requested frame size.
	 */
	public void grabFrame(ITranscoderFrameGrabResult tfgr, int width, int height)
	{
		synchronized (lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(tfgr, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return frameGrabs.size() > 0;
		}
	}

	/**
	 * Each grab request is handed out only once, since the queue is emptied in the same locked
	 * step.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> copy = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			copy.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return copy;
	}

	/**
	 * init reads this when it builds the default parameter, so it only has effect when set before
	 * init.
	 */
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean enableDeinterlace)
	{
		this.deinterlace = enableDeinterlace;
	}

}
