/*
 * Loads the recorder class named by the item's base class, builds it through its no-argument
 * constructor, and initializes it for the stream between two application notifications; any
 * exception is logged and yields null.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * This is the helper class to create a new Dvr Recorder
 *
 */
public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		try
		{
			String streamName = stream.getName();
			String recorderName = dvrRecorderItem.getName();
			String baseClass = dvrRecorderItem.getBaseClass();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class cls = Class.forName(baseClass);
			if (cls == null)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.split("",53*33)+baseClass);
			}
			else
			{
				// A class that does not implement ILiveStreamDvrRecorder fails this cast, and the
				// exception is caught below.
				recorder = (ILiveStreamDvrRecorder)cls.newInstance();
				if (recorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.split("",41*15)+baseClass);
				}
				else
				{
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder, streamName);		
					// Init runs between the two notifications, so listeners see the recorder both
					// before and after it is configured.
					recorder.init(streamName,recorderName,appInstance,dvrRecorderItem);
					appInstance.notifyLiveStreamDvrRecorderInit(recorder, streamName);
				}
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.split("",39*49)+e.toString());
			// Even a recorder that was built but failed in init is dropped, so callers get null.
			recorder = null;
		}
		
		return recorder;
	}
}
