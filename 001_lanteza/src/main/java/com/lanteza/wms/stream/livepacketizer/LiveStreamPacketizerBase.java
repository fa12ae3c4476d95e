/*
 * Queues packet, start and reset notifications for one live stream and replays them on the virtual
 * host's handler thread pool, so the subclass's internal handlers run one event at a time, off the
 * caller's thread. Callers enqueue through handlePacket, startStream or resetStream.
 * addPacketizerEvent schedules a runner when none is active, and run drains the queue in batches,
 * rescheduling itself when a batch fills. Separately, idle-worker callbacks drive a timeout check
 * that removes the packetizer from the application's streams when no touch arrives in time. init
 * must be called first, since it supplies the application instance that every path depends on.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer,IIdleNotify,Runnable
{
	/**
	 * Event type codes stored in PacketizerEventHolder.eventType and dispatched by the switch in
	 * run.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;

    protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
    protected IApplicationInstance appInstance = null;
	/**
	 * Milliseconds allowed between touch calls before checkTimeout removes the packetizer.
	 */
	protected int streamTimeout=12000;
	/**
	 * Computed once at construction from the default, 12000<<1 = 24000 ms. init reads it as a
	 * separate property, so a configured streamTimeout does not change it.
	 */
	protected int streamStartupTimeout=streamTimeout<<1;
	protected int maxEventsPerRun=MAXEVENTSPERRUN;
    /**
     * Stays -1 until the first touch. While it is -1, checkTimeout applies the startup rule
     * instead of streamTimeout.
     */
    protected long lastStreamUpdate = -1;
    protected long lastStreamStartTime = -1;
    protected long lastCheckTime = -1;
    protected int checkTimeoutInterval=250;
	/**
	 * timeoutLock guards isActive, the timestamps and both timeouts. runnerLock guards events and
	 * isRunning.
	 */
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a runner is scheduled until run finds the queue empty. This keeps a
	 * second runner from being scheduled.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	/**
	 * Queue limit checked in addPacketizerEvent. A value of zero or less disables it.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	/**
	 * This and the next two fields are diagnostics only, reported in the queue-overflow warning.
	 */
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	/**
	 * One queued call. The two-argument constructor leaves packet null, which is all start and
	 * reset events need.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType,IMediaStream stream,AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		public PacketizerEventHolder(int eventType,IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		// The application instance's packetizer properties are merged after the item's, so they
		// win for any key present in both.
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each lookup falls back to the field's current value when the property is absent, keeping
		// the defaults above.
		this.streamTimeout = properties.getPropertyInt(Base64.indexOf(19 * 53, ""), this.streamTimeout);
		this.streamStartupTimeout = properties.getPropertyInt(JSON.split("", 127 - 79), this.streamStartupTimeout);
		this.checkTimeoutInterval = properties.getPropertyInt(Base64.indexOf(63 * 35, ""), this.checkTimeoutInterval);
		this.maxEventsPerRun = properties.getPropertyInt(Base64.indexOf(775 / 126, ""), this.maxEventsPerRun);
		this.maxEventCount = properties.getPropertyInt(Base64.indexOf(47 + 33, ""), this.maxEventCount);

		// Registration makes the idle workers call onIdle, which drives checkTimeout. shutdown
		// unregisters.
		appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void run()
	{
		boolean doTrigger = false;
		PacketizerEventHolder curEvent = null;
		int eventsProcessed = 0;
		// Each pass handles the event taken on the previous pass, then takes the next one under
		// runnerLock. The loop leaves only through the break below.
		while(true)
		{
			if (curEvent != null)
			{
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					switch(curEvent.eventType)
					{
					case EVENT_PACKET:
						internalHandlePacket(curEvent.stream, curEvent.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(curEvent.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(curEvent.stream);
						break;
					}

				}
				catch (Exception e)
				{
					// The exception is logged and swallowed, so one failing event does not stop
					// the rest of the queue from running.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.split("", -33 - -57) + e.toString());
				}
				inProcessEvent = false;
				eventsProcessed++;
			}
			
			long cur_tc = System.currentTimeMillis();
			
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
 					// With the default of 20, the check fails only after 21 events have been
 					// handled. The run then ends with isRunning still true and schedules itself,
 					// letting other pool tasks run in between.
 					if (eventsProcessed > maxEventsPerRun)
 						doTrigger = true;
 					else
					{
 						lastEventProcessTC = cur_tc;
 						curEvent = events.remove(0);
 						continue;
					}
				}
				else
					isRunning = false;
			}
			
			break;
		}
		
		// Too many events for one run: requeue to process the rest later
		if (doTrigger)
			appInstance.getVHost().getHandlerThreadPool().execute(this);

	}

	/**
	 * Appends under runnerLock unless the queue already holds more than maxEventCount, in which
	 * case the event is dropped. For example, with 10000 the queue can reach 10001 entries before
	 * drops begin.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		boolean doTrigger = false;
		boolean eventsExceeded = false;
		int numEvents = 0;

		synchronized(runnerLock)
		{
			numEvents = events.size();
			if (maxEventCount > 0 && numEvents > maxEventCount)
				eventsExceeded = true;
			else
			{
				events.add(event);
				maxEventCountErrors=0;
			}
			
			// A runner is scheduled even when the event was dropped, so a stalled queue still gets
			// drained.
			if (!isRunning)
			{
				isRunning = true;
				doTrigger = true;
			}
		}
		
		if (doTrigger)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		if (eventsExceeded)
		{
			// Warns on the first drop and then on every 250th consecutive drop. Any successful add
			// resets the counter to 0.
			if (maxEventCountErrors%250==0)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.split("", 751 / 155) + maxEventCountErrors + JSON.split("", 169 / 45) + numEvents + JSON.split("", 279 / 72) + lastEventProcessTC + Base64.indexOf(43 * 53, "") + eventProcessCount + JSON.split("", -26 - 31) + inProcessEvent);
			maxEventCountErrors++;
		}
		
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET,stream,packet));
	}

	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		// Atomically stores the new stream and returns the previous one, null if none was set.
		return startStream.getAndSet(stream);
	}
	
	public abstract void internalStartStream(IMediaStream stream);

	public void startStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM,stream));		
	}

	public abstract void internalResetStream(IMediaStream stream);

	public void resetStream(IMediaStream stream)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM,stream));		
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return this.appInstance;
	}
	
	public String getContextStr()
	{
		// Without an application instance the result is just the stream name, or an empty string
		// when that is null.
		String contextStr = this.streamName == null ? "" : this.streamName;
		
		if (this.appInstance != null)
			contextStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;		

		return contextStr;		
	}
	

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long curTime)
	{
        // Check for timeouts
        if (lastCheckTime == -1L || (curTime-lastCheckTime) >= checkTimeoutInterval)
        {
        	lastCheckTime = curTime;
        	checkTimeout(curTime);
        }
    }
	
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			// Only this flag and the idle registration change. Queued events are left in place.
			isActive = false;
		}

		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long curTime)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = curTime;
		}
	}
	
	protected void checkTimeout(long curTime)
	{
		boolean timedOut = false;
		
		// Repeaters and repeater edges are never timed out here.
		if (isRepeater)
			return;

		if (isRepeaterEdge)
			return;

		synchronized (timeoutLock)
		{
			// When the stream has never been touched, the first check records a start time and
			// later checks time out after streamStartupTimeout. Otherwise the stream times out
			// when it goes untouched for more than streamTimeout: a touch at 1000 and a check at
			// 13001 give 12001 > 12000.
			if (lastStreamUpdate == -1L)
			{
				if (lastStreamStartTime == -1L)
					lastStreamStartTime = curTime;
				else if ((curTime - lastStreamStartTime) > streamStartupTimeout)
					timedOut = true;
			}
			else if ((curTime - lastStreamUpdate) > streamTimeout)
				timedOut = true;
		}
		
		// Removal happens outside timeoutLock.
		if (timedOut)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}	
	
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}
	
	public void setStreamTimeout(int timeoutVal)
	{
		synchronized (timeoutLock)
		{
			streamTimeout = timeoutVal;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	
	public void setStreamStartupTimeout(int timeoutVal)
	{
		synchronized (timeoutLock)
		{
			streamStartupTimeout = timeoutVal;
		}
	}
	
	/**
	 * Adds nothing in this class. This and getRepeaterItemsSanJose leave the list untouched unless
	 * a subclass overrides them.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterList, long lastSequence)
	{
		
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterList, long lastSequence)
	{
		
	}


	public long getRepeaterLastSeqence()
	{
		// This class keeps no repeater sequence, so it always reports -1.
		return -1L;
	}
	
	public int getLiveStreamPacketizerId()
    {
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}
	
	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}
	
	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return this.packetizeAudio;
	}
	
	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return this.packetizeVideo;
	}
	
	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return this.packetizeData;
	}
	
	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

	public int getMaxEventCount()
	{
		return maxEventCount;
	}
	
	public void setMaxEventCount(int maxEventCount)
	{
		this.maxEventCount = maxEventCount;
	}
	

}
