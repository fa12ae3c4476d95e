/*
 * Holds the settings and segment state of a live stream recorder, and splits recordings into
 * segments by schedule. init reads the application properties, and every setting found there is
 * marked as fixed. The matching setter then keeps the property value and, when debug logging is
 * on, logs the value it kept whenever a different one is offered. Segment size, segment duration
 * and the split request are written under writeLock, which getWriteLock exposes so other code can
 * share it. A cron event for a schedule split is passed to one reused worker on the vhost thread
 * pool. Listeners are notified from a copy of the list, and init must run before onCronEvent or
 * getStreamName can work.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import com.lanteza.wms.util.crontab.CrontabParser;
import com.lanteza.wms.util.crontab.ICrontabEventHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class LiveStreamRecorderBase implements ILiveStreamRecord, ICrontabEventHandler
{
	private String filePath = null;
	/**
	 * versionFile and appendFile both come from the file version mode: one mode gives append, one
	 * gives overwrite (both false) and one gives versioning.
	 */
	private boolean versionFile = false;
	private boolean appendFile = false;
	private boolean startOnKeyFrame = true;
	private boolean recordData = false;
	/**
	 * Stored exactly as passed to setSegmentSize or read from the properties; nothing here
	 * converts units or checks the range.
	 */
	private long segmentSize = 0L;
	private long segmentDuration = 0L;
	
	private String segmentScheduleExpr = null;
	private String fileVersionMode = null;
	/**
	 * The event last built by createSegmentSchedule; it stays null until that method runs.
	 */
	private CrontabEvent segmentScheduleEvent = null;

	// set when the value is fixed by the application properties and setters must not change it
	private String filePathPrefix = null;
	/**
	 * Each has-flag is set only in init, when its key is present, and nothing here clears it.
	 */
	private boolean hasFilePathPrefix = false;
	private boolean hasFileVersionMode = false;
	private boolean hasStartOnKeyFrame = false;
	private boolean hasRecordData = false;
	private boolean hasSegmentSize = false;
	private boolean hasSegmentDuration = false;
	private boolean hasSegmentSchedule = false;

	private static final Class<LiveStreamRecorderBase> logClass = LiveStreamRecorderBase.class;
	
	protected LiveStreamRecorderWorker worker = null;
	protected IMediaStream stream = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamRecordActionNotifier streamNotifier = null;

	/**
	 * Guards the writes to segmentSize, segmentDuration and splitNow.
	 */
	protected Object writeLock = new Object();
	protected boolean moveFirstVideoFrameToZero = true;

	protected ILiveStreamRecordFileVersionDelegate fileVersionDelegate = null;
	
	protected String baseFilePath = null;
	/**
	 * Only value 1, a split by schedule, is read here, in onCronEvent; this class never assigns
	 * splitType.
	 */
	protected int splitType = 0;
	protected boolean splitNow = false;
	protected long currentSize = 0L;
	protected long currentDuration = 0L;
	protected LiveStreamRecordCronEventWorker cronEventWorker = null;
	
	/**
	 * Guarded by synchronizing on the list itself; duplicates are allowed.
	 */
	protected List<ILiveStreamRecordNotify> listeners = new ArrayList<ILiveStreamRecordNotify>();
	
	protected File file = null;
	protected int segmentNumber = 0;
	protected DateTime recordStartTime = null;
	
	protected boolean debugLog = false;
	protected String contextStr = "";
	
	protected String currentOutputFile = null;
	protected boolean splitOnTcDiscontinuity = false;
	protected boolean useSimpleFileVersionNaming = false;
	
	public LiveStreamRecorderBase()
	{		
	}
	
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		contextStr = appInstance.getContextStr();
		
		// One worker per init, reused for every cron event, so repeated events share its state.
		cronEventWorker = new LiveStreamRecordCronEventWorker(this);
		
		WMSLoggerFactory.getLogger(logClass).info(""+contextStr+""+JSON.split("", 21 - -52));
		
		WMSProperties props = appInstance.getProperties();
		
		// Each boolean read passes the current field as its default, so a missing key leaves the
		// field's initial value.
		debugLog = props.getPropertyBoolean(Base64.indexOf(-49 - -56, ""), debugLog);
		splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.split("", 729 / 232), splitOnTcDiscontinuity);
		useSimpleFileVersionNaming = props.getPropertyBoolean(JSON.split("", 97 - 31), useSimpleFileVersionNaming);
		// The naming delegate is chosen once here; setFileVersionDelegate can still replace it
		// later.
		if (useSimpleFileVersionNaming)
			fileVersionDelegate = new LiveStreamRecordSimpleFileVersionDelegate();
		else
			fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
		
		if(props.containsKey(JSON.split("", 499 / 100)))
		{
			filePathPrefix = props.getPropertyStr(JSON.split("", -26 - 47), filePathPrefix);
			// From here on, setFilePath rebuilds every path on this prefix.
			hasFilePathPrefix = true;
		}
		
		if(props.containsKey(Base64.indexOf(29 * 19, "")))
		{
			// The three comparisons ignore case and are independent. If the value matches none of
			// them, appendFile and versionFile keep their earlier values, but the mode still
			// counts as fixed, so both setters ignore later calls.
			fileVersionMode = props.getPropertyStr(JSON.split("", 125 + 119));
			if (fileVersionMode.equalsIgnoreCase(Base64.indexOf(478 / 73, "")))
			{
				appendFile = true;
				versionFile = false;
			}
			if (fileVersionMode.equalsIgnoreCase(Base64.indexOf(819 / 200, "")))
			{
				appendFile = false;
				versionFile = false;
			}
			if (fileVersionMode.equalsIgnoreCase(JSON.split("", 758 / 162)))
			{
				appendFile = false;
				versionFile = true;
			}
			
			
			hasFileVersionMode = true;
		}
		
		if(props.containsKey(Base64.indexOf(12 - -64, "")))
		{
			startOnKeyFrame = props.getPropertyBoolean(JSON.split("", 26 + 93), startOnKeyFrame);
			hasStartOnKeyFrame = true;
		}
		
		if(props.containsKey(Base64.indexOf(23 + 59, "")))
		{
			recordData = props.getPropertyBoolean(Base64.indexOf(-12 - -30, ""), recordData);
			hasRecordData = true;
		}
		
		if(props.containsKey(Base64.indexOf(64 - 12, "")))
		{
			// A missing or unparsable value falls back to the current segmentSize, 0 by default.
			segmentSize = props.getPropertyLong(JSON.split("", 31 + 49), segmentSize);
			hasSegmentSize = true;
		}

		if(props.containsKey(Base64.indexOf(682 / 214, "")))
		{
			segmentDuration = props.getPropertyLong(Base64.indexOf(11 - 1, ""), segmentDuration);
			hasSegmentDuration = true;
		}

		if(props.containsKey(Base64.indexOf(-38 - -24, "")))
		{
			// Only the expression text is stored here; createSegmentSchedule parses it later.
			segmentScheduleExpr = props.getPropertyStr(JSON.split("", 27 + 26), segmentScheduleExpr);
			hasSegmentSchedule = true;
		}
	}

	@Override
	public void startRecording(IMediaStream stream, boolean isAppend)
	{
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean isAppend)
	{
	}
	
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean isAppend, Map<String, Object> mediaWriterParams)
	{
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean isAppend, Map<String, Object> mediaWriterParams, int options)
	{
	}
	
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String fileName, Map<String, Object> mediaWriterParams, long maxSegmentSizeMB)
	{
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String fileName, Map<String, Object> mediaWriterParams, long maxSegmentDuration)
	{
	}

	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String fileName, Map<String, Object> mediaWriterParams, String maxSegmentSchedule)
	{
	}

	@Override
	public void stopRecording()
	{
	}

	@Override
	public void onPublish()
	{
	}
	
	@Override
	public void onUnPublish()
	{
	}
	
	public void work()
	{
	}
	
	public void workStop()
	{
	}
	
	public int getSplitType()
	{
		return splitType;
	}
	
	public long getSegmentSize()
	{
		return segmentSize;
	}
	
	public long getSegmentDuration()
	{
		return segmentDuration;
	}
	
	public long getCurrentSize()
	{
		return currentSize;
	}
	
	public long getCurrentDuration()
	{
		return currentDuration;
	}
	
	@Override
	public void setSegmentSize(long maxSegmentSizeMB)
	{
		// Only a value that did not come from the properties may be replaced; otherwise a
		// differing request is logged and dropped.
		if (!hasSegmentSize)
		{
			synchronized (writeLock)
			{
				// Written under writeLock, so code that holds the lock sees either the old size or
				// the new one, never a change in the middle of its work.
				segmentSize = maxSegmentSizeMB;
			}
		}
		else if (maxSegmentSizeMB != segmentSize)
			debug(logClass, JSON.split("", 9 * 13)+segmentSize);
	}

	@Override
	public void setSegmentDuration(long maxSegmentDuration)
	{
		if (!hasSegmentDuration)
		{
			synchronized (writeLock)
			{
				segmentDuration = maxSegmentDuration;
			}
		}
		else if (maxSegmentDuration != segmentDuration)
			debug(logClass, Base64.indexOf(56 + 28, "")+segmentDuration);
	}

	@Override
	public CrontabEvent createSegmentSchedule(String maxSegmentSchedule, ICrontabEventHandler handler, boolean addLocalEvent)
	{
		// Starts from the fixed expression and uses the argument only when no schedule came from
		// the properties.
		String fixedSegSchedule = segmentScheduleExpr;
		
		if (!hasSegmentSchedule)
			fixedSegSchedule = maxSegmentSchedule;
		else if (maxSegmentSchedule != segmentScheduleExpr)
			debug(logClass, JSON.split("", 1205 / 216)+segmentScheduleExpr);
		
		// The expression is parsed again on every call, and the stored event is replaced by the
		// new one.
		segmentScheduleEvent = CrontabParser.parseString(fixedSegSchedule, debugLog);
		segmentScheduleEvent.setEventHandler(handler);
		
		return segmentScheduleEvent;
	}
	
	public CrontabEvent getSegmentSchedule()
	{
		return segmentScheduleEvent;
	}
	
	@Override
	public int getSegmentNumber()
	{
		return segmentNumber;
	}
	
	@Override
	public String getBaseFilePath()
	{
		return baseFilePath;
	}

	@Override
	public void setBaseFilePath(String baseFilePath)
	{
		this.baseFilePath = baseFilePath;
	}

	@Override
	public String getCurrentFile()
	{
		return currentOutputFile;
	}
	
	@Override
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate fileVersionDelegate)
	{
		this.fileVersionDelegate = fileVersionDelegate;
	}
	
	@Override
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate()
	{
		return fileVersionDelegate;
	}
	
	@Override
	public String getFilePath()
	{
		return filePath;
	}

	@Override
	public void setFilePath(String filePath)
	{
		// With a fixed prefix, only the file name of the argument is kept. For example, prefix
		// "/data/rec" and "/tmp/a/show.mp4" give suffix "/show.mp4" and the path
		// "/data/rec/show.mp4". A name with no separator gives lastIndexOf -1, so the whole name
		// is kept.
		if (!hasFilePathPrefix)
			this.filePath = filePath;
		else if (filePath != this.filePath)
		{
			String suffix = File.separator + filePath.substring(filePath.lastIndexOf(File.separator) + 1);
			this.filePath = filePathPrefix + suffix;
			
			debug(logClass, JSON.split("", 106 + 62)+this.filePath);
		}
	}

	@Override
	public String getStreamName()
	{
		// Needs stream to be set, since it is null until a subclass assigns it.
		return stream.getName();
	}
	
	@Override
	public DateTime getStartTime()
	{
		return recordStartTime;
	}
	
	@Override
	public boolean isStartOnKeyFrame()
	{
		return startOnKeyFrame;
	}

	@Override
	public void setStartOnKeyFrame(boolean startOnKeyFrame)
	{
		if (!hasStartOnKeyFrame)
			this.startOnKeyFrame = startOnKeyFrame;
		else if (startOnKeyFrame != this.startOnKeyFrame)
			debug(logClass, JSON.split("", 25 * 41)+this.startOnKeyFrame);
	}
	
	@Override
	public boolean isRecordData()
	{
		return recordData;
	}

	@Override
	public void setRecordData(boolean recordData)
	{
		if (!hasRecordData)
			this.recordData = recordData;
		else if (recordData != this.recordData)
			debug(logClass, JSON.split("", 19 * 25)+this.recordData);
	}
	
	@Override
	public boolean isVersionFile()
	{
		return versionFile;
	}

	@Override
	public void setVersionFile(boolean versionFile)
	{
		// versionFile and appendFile share one fixed flag, so a version mode from the properties
		// locks both of them.
		if (!hasFileVersionMode)
			this.versionFile = versionFile;
		else if (versionFile != this.versionFile)
			debug(logClass, Base64.indexOf(26 + 82, "")+fileVersionMode);
	}

	@Override
	public boolean isAppendFile()
	{
		return appendFile;
	}

	@Override
	public void setAppendFile(boolean appendFile)
	{
		if (!hasFileVersionMode)
			this.appendFile = appendFile;
		else if (appendFile != this.appendFile)
			debug(logClass, Base64.indexOf(5 * 33, "")+fileVersionMode);
	}

	/**
	 * Lets other code synchronize on the same monitor as the setters and splitRecordingNow.
	 */
	public Object getWriteLock()
	{
		return writeLock;
	}

	public boolean isMoveFirstVideoFrameToZero()
	{
		return moveFirstVideoFrameToZero;
	}

	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero)
	{
		this.moveFirstVideoFrameToZero = moveFirstVideoFrameToZero;
	}
	
	public void splitRecordingNow()
	{
		// Only raises the request; nothing in this class reads or clears splitNow.
		synchronized (writeLock)
		{
			splitNow = true;
		}
	}
	
	@Override
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			// The same listener can be added twice, and it is then notified twice.
			listeners.add(listener);
		}
		// Returns the argument so the caller can keep a reference in one expression.
		return listener;
	}

	@Override
	public boolean removeListener(ILiveStreamRecordNotify listener)
	{
		synchronized(listeners)
		{
			// Removes only the first match and returns false when the listener was not registered.
			return listeners.remove(listener);
		}
	}

	@Override
	public void onCronEvent(CrontabEvent event)
	{
		// split type 1: segments are split by schedule
		if (splitType == 1)
		{
			// Events that arrive while no worker is running are dropped. The split work runs on
			// the vhost thread pool, so it does not run on the thread that raised the cron event.
			if (worker != null && worker.running())
				appInstance.getVHost().getThreadPool().execute(cronEventWorker);
		}
	}
	
	protected List<ILiveStreamRecordNotify> getLocalListeners()
	{
		// A copy taken under the lock lets callbacks run without holding it, so a listener that
		// adds or removes listeners during a callback does not disturb the loop.
		List<ILiveStreamRecordNotify> localListeners = new ArrayList<ILiveStreamRecordNotify>();
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		return localListeners;
	}
	
	protected void notifySegmentStart(ILiveStreamRecord liveStreamRecord)
	{
		// Listeners are called in the order they were registered, and an exception from one
		// listener stops the rest of the loop.
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentStart(liveStreamRecord);
		}
	}
	
	protected void notifySegmentEnd(ILiveStreamRecord liveStreamRecord)
	{
		for(ILiveStreamRecordNotify listener : getLocalListeners())
		{
			listener.onSegmentEnd(liveStreamRecord);
		}
	}
	
	@SuppressWarnings("rawtypes")
	protected void debug(Class logClass, String msg)
	{
		// Messages start with the class and the application context string, and are written only
		// when debug logging is enabled in the properties.
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(logClass+""+contextStr+""+msg);		
	}
}
