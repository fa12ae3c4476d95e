/*
 * Builds a live stream transcoder for a stream by loading the class named in the transcoder item's
 * base class with reflection and creating it through its no-argument constructor. It then
 * initializes the transcoder with the stream name, the stream, the item name, the stream's
 * application instance and the item. The application instance is told once before that init and
 * once after it. Any exception is logged and yields null, and a licensing failure logs a message
 * with the stream's context string substituted in.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem transcodeItem)
	{
		ILiveStreamTranscoder transcoder = null;
		
		try
		{
			String streamName = stream.getName();
			String liveStreamTranscodeName = transcodeItem.getName();
			String baseClass = transcodeItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			Class<?> c = Class.forName(baseClass);
			if(c == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.split("", -9 - -60) + baseClass);
				return null;
			}
			
			// A class that does not implement ILiveStreamTranscoder throws ClassCastException
			// here, which the catch below turns into a null result.
			transcoder = (ILiveStreamTranscoder)c.newInstance();
			if(transcoder == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(-63 - -41, "") + baseClass);
				return null;
			}
			
			appInstance.notifyLiveStreamTranscoderCreate(transcoder, stream);
			transcoder.init(streamName, stream, liveStreamTranscodeName, appInstance, transcodeItem);
			appInstance.notifyLiveStreamTranscoderInit(transcoder, stream);
		}
		catch(Exception e)
		{
			if (e instanceof LicensingException)
			{
				String licenseError = RTMPRequestAdapter.fN(ModuleConnect.getN(171));
				licenseError = licenseError.replace(JSON.split("", -27 - 42), stream.getContextStr());
				WMSLoggerFactory.getLogger(null).error(licenseError);
			}
			else
				WMSLoggerFactory.getLogger(null).error(JSON.split("", 7 * 5) + e.toString());
			e.printStackTrace();
			// If init or a notification threw, this drops the partly set-up transcoder so callers
			// never receive it.
			transcoder = null;
		}
		
		return transcoder;
	}

}
