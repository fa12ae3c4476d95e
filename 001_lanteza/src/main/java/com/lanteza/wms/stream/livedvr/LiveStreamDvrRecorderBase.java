package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for getting access to media to be recorded.  Includes helper methods and properties to track recording state.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	// these are used internally in the runner
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 5*(60*1000); 
	protected int streamStartupTimeout = (60*1000);
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	
	protected String recordingStreamName = null;

	protected String streamName = null;
	protected String recorderName = null;
	
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;

	protected IMediaStream stream = null;

	protected IDvrStreamManager dvrManager;

	protected Object lock = new Object();
	
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String sinfo1 = (String)MediaStreamBase.sinfo.get("");
			String sinfo2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo1);
			if (sinfo2.indexOf(""+(String)MediaStreamBase.sinfo.get(JSON.split("",54 - -43))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(135)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (sinfo2.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(673/191,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(141)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e) { throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))); }		
	}

	/**
	 * Called when the live stream is ready to be recorded.  Anything extending LiveStreamDvrRecorderBase
	 * must call super.init or call through to startRecording() function of the parent.
	 *
	 * @param streamName Name of the stream to be recorded
	 * @param recorderName Name of the recorder {@link com.lanteza.wms.stream.livedvr.DvrRecorderItem} to be used
	 * @param appInstance Instance of the application
	 * @param dvrRecorderItem The {@link com.lanteza.wms.stream.livedvr.DvrRecorderItem} instance for the recorder being used
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		this.streamName = streamName;
		if (recordingStreamName==null)
			recordingStreamName = streamName;
		
		this.recorderName = recorderName;
		
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		checkDvrConfiguration();
		
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.indexOf((59*63),""),JSON.split("",100+23),getContextStr(),properties));
		
		streamTimeout = properties.getPropertyInt(Base64.indexOf((33+112),""),streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.split("",41*37),streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.split("",-17),checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.indexOf((-4-(+53)),""),maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.indexOf((57*15),""),shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup() == true)
		{
			startRecording();
		}
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public IDvrStreamManager startRecording()
	{
		this.createDvrManager();
		if (dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(-97,""),Base64.indexOf((790/159),""),getContextStr()));			
		}
		
		return this.dvrManager;
	}
	
	private final void checkDvrConfiguration()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();
		
		String dvrStoreName = dvrContext.getStoreName();
		if (StringUtils.isEmpty(dvrStoreName))
		{
			logger.error(String.format(JSON.split("",6+(-47)),Base64.indexOf((114+48),""),getContextStr()));
		}
		else if(appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(dvrStoreName) == false)
		{
			logger.error(String.format(Base64.indexOf((37*49),""),JSON.split("",327/71),getContextStr(),dvrStoreName));
		}
		
		if (StringUtils.isEmpty(dvrContext.getStorageDir()))
		{
			logger.error(String.format(Base64.indexOf(37-14,""),JSON.split("",17*13),getContextStr()));
		}
	}
	
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> packetizerNames = new ArrayList<String>();
		
		String packetizerNamesStr = appInstance.getLiveStreamPacketizerList();
		if (packetizerNamesStr != null)
		{
			packetizerNamesStr = packetizerNamesStr.replace("","");
			packetizerNamesStr = packetizerNamesStr.replace("","");
			
			String[] names = packetizerNamesStr.split(JSON.split("",404/134));
			for(int i=0;i<names.length;i++)
			{
				String name = names[i].trim();
				if (name.length() > 0)
					packetizerNames.add(name);
			}
		}
		
		return packetizerNames;
	}
	
	/**
	 * Initializes the object responsible for recording.  The default implementation attaches the last
	 * {@link com.lanteza.wms.dvr.IDvrStreamManager} found among the application's live stream packetizers.
	 */
	protected void createDvrManager()
	{	
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;
		
		synchronized(lock)
		{
			try
			{
				// default storage manager is the stream packetizer DvrStreamManager
				MediaStreamMap mediaStreamMap = appInstance.getStreams();
				LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
				
				ArrayList<String> packetizerNames = getPacketizerNames();
				for(String packetizerName : packetizerNames)
				{
					// skip packetizers that are not defined on the virtual host
					if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;
					
					IDvrStreamManager dvrStreamManager = null;
					
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					if (liveStreamPacketizer == null)
						continue;
					
					if (!(liveStreamPacketizer instanceof IDvrStreamManager)) {
						// only packetizers that are DVR stream managers can be attached
						continue;
					}
					
					dvrStreamManager = (IDvrStreamManager)liveStreamPacketizer;
					if (dvrStreamManager == null)
						continue;
					
					this.dvrManager = dvrStreamManager;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf((22+57), ""), e);
			}
		}
		
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.split("",18+105),JSON.split("",-40-40),getContextStr()));
		}
	}
	
	/**
	 * This loops over the queue of {@link com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase.DvrRecorderEventHolder} so that a new
	 * thread in the thread pool handles them, allowing the handler thread to move on to other things immediately.
	 * Each run (via the thread pool) is only allowed to process {@link #maxEventsPerRun} events before the method returns.  This is to
	 * be fair to other tasks sharing the same handler thread pool.
	 */
	public void run()
	{
		int numRun = 0;
		boolean addToPool = false;

		DvrRecorderEventHolder holder = null;

		while (true)
		{
			if (holder!=null)
			{
				switch (holder.type)
				{
					case EVENT_PACKET:
						internalHandlePacket(holder.stream, holder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(holder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(holder.stream);
						break;
				}
				numRun++;
			}				
						
			synchronized(runnerLock)
			{
				if (numRun > maxEventsPerRun)
				{
					isRunning = false;
					addToPool = true;
					break;
				}

				if (events.size() > 0)
					holder = events.remove(0);
				else
				{
					isRunning = false;
					break;										
				}
			}
		}

		if (addToPool)
		{
			synchronized(runnerLock)
			{
				if (isRunning == false)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
	
	protected void addRecorderEvent(DvrRecorderEventHolder holder)
	{
		synchronized(runnerLock)
		{
			events.add(holder);

			if (isRunning == false)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}			
		}	
	}
	
	/**
	 * @see ILiveStreamDvrRecorder#handlePacket(IMediaStream, AMFPacket)
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(amfPacket, System.currentTimeMillis())));
	}
	
	public IMediaStream getStream()
	{
		return this.stream;
	}

	/**
	 * @see ILiveStreamDvrRecorder#startStream(IMediaStream)
	 */
	public void startStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	/**
	 * @see ILiveStreamDvrRecorder#resetStream(IMediaStream)
	 */
	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Returns a string that describes the publishing context of the stream.  Used for logging purposes.
	 * @return Context of the publishing stream being recorded.
	 */
	public String getContextStr()
	{
		String ctx = "";
		
		try
		{
			if (appInstance != null)
				ctx = appInstance.getApplication().getName()+""+appInstance.getName();
			
			ctx += ""+streamName;
			if (recordingStreamName.equals(streamName) == false)
			{
				ctx += "" + recordingStreamName;
			}
		}
		catch(Exception e){}
		
		return ctx;
	}
	
	/**
	 * Returns the instance of the DVR manager
	 * @return DVR manager instance
	 */
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Called periodically when the server is idle.  Checks whether the recorded stream has timed out.
	 * @param nowTime Timestamp for the current time
	 */
	public void onIdle(long nowTime)
	{
		if (lastCheckTime == -1 || nowTime - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = nowTime;
			checkTimeout(nowTime);
		}
    }
	
	/**
	 * Marks the recorder inactive, stops recording and unregisters it from idle notifications.
	 */
	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		
		if(dvrManager != null)
		{
			dvrManager.stopRecording();
		}
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long nowTime)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = nowTime;
		}
	}
	
	protected void checkTimeout(long nowTime)
	{
		boolean shouldShutdown = false;
			
		synchronized(timeoutLock)
		{
			if (lastStreamUpdate != -1)
			{
				if (nowTime - lastStreamUpdate > streamTimeout)
					shouldShutdown = true;				
			}
			else
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = nowTime;
				else
				{
					if (nowTime - lastStreamStartTime > streamStartupTimeout)
						shouldShutdown = true;
				}
			}
		}

		if (shouldShutdown)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
			logger.info(String.format(Base64.indexOf((1180/178),""),Base64.indexOf(652/155,""),getContextStr()));
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
		
	/**
	 * Returns the amount of time in milliseconds without stream updates after which the recorder is removed.
	 * @return Amount of time in milliseconds to wait
	 */
	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}	
		
	/**
	 * Sets the amount of time in milliseconds without stream updates after which the recorder is removed.
	 * Defaults to 300,000 (5 minutes).
	 * @param v Amount of time in milliseconds to wait
	 */
	public void setStreamTimeout(int v)
	{
		synchronized(timeoutLock)
		{
			streamTimeout = v;
		}		
	}
	
	/**
	 * Returns the amount of time in milliseconds to wait for the first stream update before
	 * the recorder is removed.
	 * @return Amount of time in milliseconds to wait
	 */
	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}		
	}

	/**
	 * Sets the amount of time in milliseconds to wait for the first stream update before
	 * the recorder is removed.  Defaults to 60,000 (1 minute).
	 * @param v Amount of time in milliseconds to wait
	 */
	public void setStreamStartupTimeout(int v)
	{
		synchronized(timeoutLock)
		{
			streamStartupTimeout = v;
		}		
	}
	
	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int v)
	{
		id = v;
	}
	
	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean v)
	{
		canRecordAudio = v;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean v)
	{
		canRecordVideo = v;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean v)
	{
		canRecordData = v;
	}
	
	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean v)
	{
		shouldStartRecordingOnStartup = v;
	}
	
	public void setRecordingName(String v)
	{
		this.recordingStreamName = v;
	}
	
	public String getRecordingName()
	{
		return this.recordingStreamName;
	}
	
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}
	
	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}
	
	public boolean stopRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if (dvrManager != null)
		{
			dvrStreamStore = dvrManager.stopRecording();
		}

		return (dvrStreamStore != null);
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if (dvrManager != null)
		{
			dvrStreamStore = dvrManager.pauseRecording();
		}

		return (dvrStreamStore != null);
	}
	
	public boolean resumeRecording()
	{
		IDvrStreamStore dvrStreamStore = null;
		
		if (dvrManager != null)
		{
			dvrStreamStore = dvrManager.resumeRecording();
		}

		return (dvrStreamStore != null);
	}
	
	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket amfPacket);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * Class used to hold properties of the DvrRecorderEvent
	 *
	 */
	class DvrRecorderEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;
		
		public DvrRecorderEventHolder(int type, IMediaStream stream, DvrAMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}	
	}

	@Override
	public LicenseHolder getLicenseHolder() {
		return null;
	}
}
