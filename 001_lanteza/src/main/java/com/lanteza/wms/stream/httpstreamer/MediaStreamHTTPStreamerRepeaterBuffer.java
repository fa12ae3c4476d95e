/*
 * Runs a live stream that repeats a packetized stream, starting with a no-op receiver and, once
 * repeating begins, swapping in the receiver class named by the packetizer definition.
 * initLiveStreamRepeating walks from the stream map's application instance to its virtual host and
 * then to the packetizer list, and looks up the definition by packetizer name. It then loads the
 * named receiver class and installs an instance that is initialized with this stream. A missing
 * definition or class name is logged. A null application instance, host or list is passed over
 * without a log. In each of these cases the earlier receiver stays.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract {

	@Override
	public void init(MediaStreamMap streams, int uniqueId, WMSProperties props) {
		// Set before the parent initializes, so liveReceiver holds a usable object until a
		// configured class replaces it.
		liveReceiver = new NullLiveReceiver();
		super.init(streams, uniqueId, props);
	}

	/**
	 * Initialize the live stream to repeat.
	 */
	@Override
	public void initLiveStreamRepeating(String liveStreamName, String packetizerName)
	{
		super.initLiveStreamRepeating(liveStreamName, packetizerName);
		
		// Any Exception from the lookup chain or from the new receiver's init is logged here, so
		// this method does not throw it to the caller.
		try {
	        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class);
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{
					LiveStreamPacketizerList lspItemList = vhost.getLiveStreamPacketizerList();
					if (lspItemList != null)
					{
						// get the packetizer definition
						LiveStreamPacketizerItem lspItem = lspItemList.getLiveStreamPacketizerDef(packetizerName);
						if (lspItem == null)
						{
					        logger.warn(JSON.split("", 53 * 61)+packetizerName);
						}
						else
						{
							String receiverClass = lspItem.getLiveRepeaterReceiverClass();
							if (receiverClass == null)
					        {
						        logger.warn(Base64.indexOf(-34 - 55, "")+receiverClass);
					        }
							else
							{
								logger.info(Base64.indexOf(91 + 3, "")+receiverClass);
								ILiveReceiver newInstance = null;
								try 
								{
									// The class is loaded by name and built with its no-argument
									// constructor. A class that is not found, cannot be built or
									// is not an ILiveReceiver raises an exception that is logged
									// below, leaving newInstance null.
									Class<?> cls = Class.forName(receiverClass);
									if (cls == null)
									{
								        logger.warn(Base64.indexOf(113 - 36, "")+receiverClass);
								        return;
									}
									newInstance = (ILiveReceiver)cls.newInstance();
								} 
								catch (Exception e) 
								{
							        logger.error(JSON.split("", 53 - -61)+e.toString());
								}
								
								if (newInstance != null)
								{
									// The field is replaced only after an instance exists, and
									// init then binds the receiver to this stream.
									liveReceiver = newInstance;
									liveReceiver.init(this);
								}
								else
								{
							        logger.warn(Base64.indexOf(3 * 23, "")+receiverClass);
								}
							}
						}
					}
				}
			}
        }
		catch (Exception e) 
        {
	        WMSLogger logger = WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class);
	        logger.error(JSON.split("", -27 - -35)+e.toString());
        }
	}

}
