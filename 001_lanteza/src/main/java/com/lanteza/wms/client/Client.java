/*
 * Holds the per-connection state of one client on a virtual host and ties together its inbound
 * processing, outbound responses, streams and teardown. Incoming chunks go through addRequestData
 * into a queue guarded by the ClientWorker monitor; the worker is started on the vhost thread pool
 * on demand and drains the queue with getNextRequestData. Outbound work is queued as
 * ResponseFunction objects (call, ping, shutdownClient) or as play streams collected into
 * respStreams, and each play stream gets three AMF header slots in respAMFObjs.
 * shutdownClientInternal tears everything down in a fixed order: worker, media caster
 * subscriptions, RTP stream, open streams, shared objects, application instance and session
 * listeners. Limits such as ping timeout fall back from the application instance to the vhost and
 * then to the constants below.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.IWriteListener;

public class Client implements IClient
{
	/**
	 * Step for the bytes-received acknowledgement threshold: nextConfirmBytesReceived starts here
	 * and incrementNextConfirmBytesReceived adds it again, giving 625500, 1251000, 1876500 and so
	 * on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	/**
	 * Last-resort default for getValidationFrequency, used only when neither an application
	 * instance nor a vhost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;
	/**
	 * Last-resort default for getMaximumPendingWriteBytes when neither an application instance nor
	 * a vhost is set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Last-resort default for getMaximumPendingReadBytes, 512 KiB, when neither an application
	 * instance nor a vhost is set.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 524288;
	/**
	 * Last-resort default for getMaximumSetBufferTime when neither an application instance nor a
	 * vhost is set.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;

	/**
	 * Initial value of sendChunkSize; setSendChunkSize can replace it later.
	 */
	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096; 
	
	/**
	 * Client version string that testFlashVersion and isFlashMediaLiveEncoder parse; setFlashVer
	 * replaces this initial value.
	 */
	private String flashVer = Base64.indexOf(1003 / 154, "");
	/**
	 * Counter handed out by incResponseIndex, which returns the value before incrementing; it has
	 * no lock of its own.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Streams this client plays; callers synchronize on the list object itself, and each entry
	 * also owns three slots in respAMFObjs.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * Monitor for sendingData, which canSendData and doneSendData use as a non-blocking try-lock
	 * on sending.
	 */
	private Object canSendLock = new Object();
	private boolean sendingData = false;
	private IVHost vHost = null;
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExRedirect = false;
	private String acceptConnectionDescription = null;
	/**
	 * Extra name/value pairs added through addAcceptConnectionAttribute and returned as the live
	 * map by getAcceptConnectionAttributes.
	 */
	private Map<String,AMFData> acceptConnectionAttributes = new HashMap<String,AMFData>();
	private String streamType = Base64.indexOf(102 + 22, "");
	private String ip = JSON.split("", -43 - 10);
	private long connectTime = 0;
	private long pingRoundTripTime = 0;
	/**
	 * Tri-state caches for the version and encoder checks below: 0 means not yet computed, a
	 * positive value true, a negative value false.
	 */
	private int flashVersionH264Cache = 0;
	private int flashVersion90115Cache = 0;
	private int flashVersion10Cache = 0;
	private int flashMediaLiveEncoderCache = 0;
	private int liveRepeaterCache = 0;

	private int handshake;

	private int debugDumpData = 0;

	/**
	 * Partial inbound message state: the copied bytes, how many bytes are still missing, and the
	 * chunk id, where -1 means no chunk id is recorded.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * Inbound AMF objects indexed by slot; the constructor fills indices 0 to 4 with null so they
	 * can be addressed with set.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Inbound chunk size, starting at 128 bytes until setReceiveChunkSize changes it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Request functions still being assembled, keyed by the chunk id passed to addPartialFunction.
	 */
	private Map<Integer,RequestFunction> partialFunctions = new HashMap<Integer,RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Outbound AMF objects by slot: 3 and 4 are fixed, and each play stream gets a group of three
	 * starting at index 5.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first index of its three-slot group in respAMFObjs; data is at +0,
	 * audio at +1, video at +2.
	 */
	private Map<IMediaStream,Integer> respAMFIndexMap = new HashMap<IMediaStream,Integer>();
	/**
	 * Fallback AMF object whose encoding setObjectEncoding keeps in step with the slot objects.
	 */
	private AMFObj defaultAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;

	/**
	 * Running totals for all traffic; the two snapshots below hold separate baselines so
	 * addIOPerformance and addIOPerformance2 can each add only what changed since their own last
	 * call.
	 */
	private IOPerformanceCounter totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOSnapshot = null;
	private IOPerformanceCounter lastTotalIOSnapshot2 = null;
	/**
	 * Separate counter for media traffic only, updated by the incrementMedia* methods.
	 */
	private IOPerformanceCounter mediaIOPerformanceCounter = new IOPerformanceCounter();

	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long lastTouchTime = 0;
	/**
	 * Guards lastTouchTime, which touch writes and getTouch reads from different threads.
	 */
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Queue of inbound RequestData; every access synchronizes on clientWorker, not on the list.
	 */
	private List<RequestData> requestData = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	private boolean shuttingDown = false;
	/**
	 * Created with this client; the constructor sets its connection type to 0.
	 */
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTime = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	/**
	 * Protocol code used by updateLoggingValues, which has separate branches for 3 and 4 and a
	 * shared branch for every other value.
	 */
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Placeholder only: the constructor overwrites it with the vhost's client idle frequency, as
	 * does reparentClient.
	 */
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);
	private long timebase = 0;
	
	/**
	 * Number of outstanding I/O waits and when the current wait was first seen; -1 means the wait
	 * has not been timed yet.
	 */
	private int waitingForIOCount = 0;
	private Object waitingForIOLock = new Object();
	private long waitingSince = -1;
	private String repeaterOriginUrl = null;
	
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so getRTPStream and setRTPStream see a consistent reference
	 * without a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	private long lastPingWriteId = -1;
	
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	
	private int liveRepeaterCapabilities = 0;
	
	private Object fcSubscribeLock = new Object();
	/**
	 * Created lazily by fcSubscribe and guarded by fcSubscribeLock; keyed by the stream name after
	 * any media caster mapping.
	 */
	private Map<String,FCSubscribeHolder> fcSubscriptions = null;
	
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	
	private boolean validateFMLEConnections = true;
	
	private long lastReqChunkCounter = 0;
	
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; requestLock is exposed for callers that need to
	 * coordinate around it.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Sequence for tunnelled requests, starting at 1.
	 */
	private long requestRTMPTSequence = 1;
	
	private WOWZSession wowzSession = null;
	
	
	/**
	 * Per-stream subscription record: each successful fcSubscribe adds one acquired stream item
	 * and bumps the count, and each fcUnSubscribe decrements the count and releases the oldest
	 * item.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int subscriptionCount = 0;
		List<MediaCasterStreamItem> streamItems = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Sets the vhost, id and worker, takes the connect time that ping later measures from, and
	 * reads the idle frequency from the vhost.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vHost = vhost;
		this.clientId = clientId;
		this.requestData = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(this);
		this.connectTime = System.currentTimeMillis();
		this.idleFrequency = vhost.getClientIdleFrequency();
		this.connectionHolder.setConnectionType(0);
		
		// Five null entries (indices 0 to 4) are appended to both AMF lists so that set can
		// address slots 3 and 4 and so per-stream groups begin at index 5.
		for(int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// Only response slots 3 and 4 get fixed objects here; 0 to 2 stay null, and both use the
		// encoding current at construction time.
		AMFObj obj3 = new AMFObj(3, objectEncoding);
		respAMFObjs.set(3, obj3);
		AMFObj obj4 = new AMFObj(4, objectEncoding);
		respAMFObjs.set(4, obj4);
	}
	
	/**
	 * Moves the client to another vhost and re-reads its idle frequency; streams, sessions and
	 * other state are left as they are.
	 */
	@Override
	public void reparentClient(IVHost vhost)
	{
		this.vHost = vhost;
		this.idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the application instance before handing the client to it; the cast means the instance
	 * must be an ApplicationInstance or a ClassCastException is thrown.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}
	
	@Override
	public int getClientId()
	{
		return this.clientId;
	}
	
	/**
	 * Waits for the worker to finish its current run by polling isRunning every 100 ms. If the
	 * worker is flagged as running but has no thread yet, it is only queued, so the flag is
	 * cleared and the method returns at once. After more than 100 polls, about ten seconds, the
	 * worker thread's stack is logged and the thread is interrupted, and waiting stops whether or
	 * not the worker has ended.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		int waitCountMax = 100;
		int waitCount = 0;
		
		// Uses the same monitor as addRequestData, so the queued-but-not-started check cannot
		// interleave with a new submission.
		synchronized(clientWorker)
		{
			boolean isRunning = clientWorker.isRunning();
			Thread thread = clientWorker.getThread();
			
			if (isRunning && thread == null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(JSON.split("", 23 * 31)+getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
		
		// Polling happens outside the monitor so the worker can still take it to fetch its
		// remaining request data.
		while(clientWorker.isRunning())
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.split("", 53 - -41) + ex.toString());
			}
			
			// waitCount is pre-incremented, so this fires on the 101st pass, roughly 10.1 seconds
			// after polling began.
			if (++waitCount > waitCountMax)
			{
				Thread thread = clientWorker.getThread();
				if (thread != null)
				{
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.split("", 105 + 4)+getClientId());
					StackTraceElement[] stack = thread.getStackTrace();
					if (stack != null)
					{
						for(int i=0;i<stack.length;i++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(Base64.indexOf(855 / 164, "")+stack[i].getClassName()+""+stack[i].getMethodName()+JSON.split("", 63 - 42)+stack[i].getLineNumber());
						}
					}

					try {thread.interrupt();} catch (Exception e){WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(88 + 59, "")+e.toString());}
				}
				else
					WMSLoggerFactory.getLogger(Client.class).debug(JSON.split("", -30 - 34)+getClientId());
				// Leaves the loop even if the worker is still running, so shutdown is never
				// blocked indefinitely by a stuck worker.
				break;
			}
		}
	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		int result = 0;
		// Reads the size under the worker monitor, like every other access to requestData.
		synchronized(clientWorker)
		{
			result = requestData.size();
		}
		return result;
	}
	
	/**
	 * Queues the data and, when the worker is idle, marks it running before submitting it to the
	 * vhost pool. Both steps run under the worker monitor, so two concurrent callers cannot submit
	 * the same worker twice; a caller arriving while it runs only appends to the queue.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer byteBuffer, int size, int chunksize, List responseMessages)
	{
		synchronized(clientWorker)
		{
			requestData.add(new RequestData(byteBuffer, size, chunksize, responseMessages));
			
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}
	
	/**
	 * Removes from the head, so request data is processed in arrival order; returns null when the
	 * queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData rd = null;
		synchronized(clientWorker)
		{
			if (requestData.size() > 0)
				rd = requestData.remove(0);
		}
		return rd;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	/**
	 * Returns the base slot index recorded by allocateRespAMFSlots for this stream, or -1 when the
	 * stream has no slots.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int result = -1;
		try
		{
			Integer i = respAMFIndexMap.get(stream);
			if (i != null)
				result = i;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(934 / 170, "")+e.toString());
		}
		return result;
	}
	
	/**
	 * Audio object is the second slot of the stream's group: for base index 5 this returns
	 * respAMFObjs.get(6); null when the stream has no slots.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj result = null;
		try
		{
			int amfIndex = getRespAFMIndex(stream);
			if (amfIndex >= 0)
				result = respAMFObjs.get(amfIndex+1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.split("", 27 * 15)+e.toString());
		}
		
		return result;
	}

	/**
	 * Video object is the third slot of the stream's group: for base index 5 this returns
	 * respAMFObjs.get(7); null when the stream has no slots.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj result = null;
		try
		{
			int amfIndex = getRespAFMIndex(stream);
			if (amfIndex >= 0)
				result = respAMFObjs.get(amfIndex+2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(25 * 35, "")+e.toString());
		}
		
		return result;
	}

	/**
	 * Data object is the first slot of the stream's group, e.g. index 5; null when the stream has
	 * no slots.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj result = null;
		try
		{
			int amfIndex = getRespAFMIndex(stream);
			if (amfIndex >= 0)
				result = respAMFObjs.get(amfIndex+0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(43 * 29, "")+e.toString());
		}
		
		return result;
	}
	
	@Override
	public String getFlashVer()
	{
		return flashVer;
	}

	@Override
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@Override
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@Override
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@Override
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@Override
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	@Override
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@Override
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	/**
	 * @return the lastHandshakeByte
	 */
	@Override
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	/**
	 * @param lastHandshakeByte the lastHandshakeByte to set
	 */
	@Override
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@Override
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: with responseIndex at 0 this returns 0 and leaves 1.
	 */
	@Override
	@NoMBean
	public int incResponseIndex()
	{
		int lastValue = responseIndex++;
		return lastValue;
	}

	@Override
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@Override
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@Override
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@Override
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Clones the running totals, adds to ioPerf the difference between that clone and the snapshot
	 * taken on the previous call, then keeps the clone as the next baseline. The live total
	 * counter, not the clone, is returned.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter newSnapshot = totalIOPerformanceCounter.clone();
		ioPerf.addDifference(newSnapshot, lastTotalIOSnapshot);
		lastTotalIOSnapshot = newSnapshot;
		return totalIOPerformanceCounter;
	}
	
	/**
	 * Same as addIOPerformance but with its own baseline, so two aggregators can sample the totals
	 * without undoing each other's deltas.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		IOPerformanceCounter newSnapshot = totalIOPerformanceCounter.clone();
		ioPerf.addDifference(newSnapshot, lastTotalIOSnapshot2);
		lastTotalIOSnapshot2 = newSnapshot;
		return totalIOPerformanceCounter;
	}

	@Override
	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long delta)
	{
		return totalIOPerformanceCounter.incrementMessagesIn(delta);
	}

	@NoMBean
	public long incrementTotalOutBytes(long delta)
	{
		return totalIOPerformanceCounter.incrementMessagesOut(delta);
	}

	@NoMBean
	public long incrementMediaOutBytes(long deltaOut, long deltaIn)
	{
		return mediaIOPerformanceCounter.incrementMessagesOut(deltaOut, deltaIn);
	}

	@NoMBean
	public long incrementMediaLossBytes(long deltaLoss, long deltaBuffer)
	{
		return mediaIOPerformanceCounter.incrementMessagesLoss(deltaLoss, deltaBuffer);
	}

	@NoMBean
	public long incrementTotalLossBytes(long deltaLoss, long deltaBuffer)
	{
		return totalIOPerformanceCounter.incrementMessagesLoss(deltaLoss, deltaBuffer);
	}

	@NoMBean
	public long incrementMediaInBytes(long delta)
	{
		return mediaIOPerformanceCounter.incrementMessagesIn(delta);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}
	
	/**
	 * Moves the acknowledgement threshold forward by one step, e.g. 625500 becomes 1251000, and
	 * returns the new threshold.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	/**
	 * Dereferences appInstance without a check, so it throws NullPointerException before init or
	 * setAppInstance has run.
	 */
	@NoMBean
	public IApplication getApplication()
	{
		return this.appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Finds a free group of three response slots for a stream. Groups start at index 5 in steps of
	 * 3 and only each group's first slot is tested for null. With the initial size of 5, the loop
	 * test 5 <= 2 fails, three nulls are appended and the stream gets slots 5 to 7; a second
	 * stream finds slot 5 taken, gets 8 to 10, and the list grows to 11. A group freed by
	 * releaseRespAMFSlots is reused before the list grows again.
	 */
	private final void allocateRespAMFSlots(IMediaStream stream)
	{
		// A stream that already has slots keeps them, so adding the same stream twice does not
		// take a second group.
		if (respAMFIndexMap.containsKey(stream))
			return;
		int firstNullIndex = 0;
		for(firstNullIndex=5; firstNullIndex<=respAMFObjs.size()-3; firstNullIndex+=3)
		{
			if (respAMFObjs.get(firstNullIndex) == null)
				break;
		}
		
		// If no free spot is available, add three more
		if (firstNullIndex > (respAMFObjs.size()-3))
		{
			// The list only grows here; released groups keep their nulls, so existing indices
			// never move.
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		respAMFIndexMap.put(stream, firstNullIndex);

		// Each slot object is built with its own index and the current objectEncoding, so it
		// matches whatever setObjectEncoding last set.
		AMFObj objData = new AMFObj(firstNullIndex, objectEncoding);
		respAMFObjs.set(firstNullIndex, objData);
		AMFObj objAudio = new AMFObj(firstNullIndex+1, objectEncoding);
		respAMFObjs.set(firstNullIndex+1, objAudio);
		AMFObj objVideo = new AMFObj(firstNullIndex+2, objectEncoding);
		respAMFObjs.set(firstNullIndex+2, objVideo);
	}

	/**
	 * Nulls the stream's three slots without shrinking the list, so allocateRespAMFSlots can reuse
	 * the group, then drops the index mapping; failures are logged, not thrown.
	 */
	private final void releaseRespAMFSlots(IMediaStream stream)
	{
		try
		{
			int amfIndex = getRespAFMIndex(stream);
			if (amfIndex >= 0)
			{
				respAMFObjs.set(amfIndex+0, null);
				respAMFObjs.set(amfIndex+1, null);
				respAMFObjs.set(amfIndex+2, null);
			}
			respAMFIndexMap.remove(stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(602 / 102, "")+e.toString());
		}
	}

	/**
	 * Adding the stream and allocating its response slots happen under the playStreams lock, so a
	 * concurrent getPlayResponse never sees the stream without slots.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			playStreams.add(stream);
			allocateRespAMFSlots(stream);
		}
	}
	
	/**
	 * Lets each publish stream flush its direct messages while the publish list is locked; the
	 * cast means every entry must be a MediaStream.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> streams = publishStreams.iterator();
				while(streams.hasNext())
				{
					IMediaStream stream = streams.next();
					MediaStream ms = ((MediaStream)stream);
					ms.processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * For each play stream whose player exists and reports that play() produced output, registers
	 * the stream in respStreams for sending; the whole pass holds the playStreams lock.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int wrote = 0;

		synchronized (playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> streams = playStreams.iterator();
				while(streams.hasNext())
				{
					IMediaStream stream = streams.next();
					IMediaStreamPlay player = stream.getPlayer(); 
					if (player != null && player.play())
					{
						respStreams.addStreamResponse(stream);
					}
				}
			}
		}
		
		return wrote;
	}

	/**
	 * Releases the response slots even if the stream was not in the list, and logs instead of
	 * throwing on failure.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				releaseRespAMFSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(-26 - 2, "")+e.toString());
		}
	}

	/**
	 * Returns the live list; callers that iterate it should synchronize on it as the methods here
	 * do.
	 */
	@NoMBean
	public List getPlayStreams()
	{
		return this.playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			publishStreams.add(stream);
		}
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized (publishStreams)
			{
				publishStreams.remove(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(41 - 13, "")+e.toString());
		}
	}

	@NoMBean
	public List getPublishStreams()
	{
		return this.publishStreams;
	}

	@Override
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@Override
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Merges the given entries with putAll rather than replacing the map, so existing keys not in
	 * the argument survive.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer cid, RequestFunction request)
	{
		this.partialFunctions.put(cid, request);
	}

	/**
	 * Shuts the RTP stream down while holding its stream lock, then clears the reference; does
	 * nothing when no RTP stream is attached.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream == null)
			return;
		
		synchronized(rtpStream.getStreamLock())
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			rtpStream.shutdown(status);
		}
		
		setRTPStream(null);
	}

	/**
	 * Stops the worker first so no request is processed during teardown, then releases media
	 * caster subscriptions, the RTP stream and open streams before logging, detaching shared
	 * objects and telling the application instance. After that the client is marked disconnected,
	 * pending responses are dropped, and write listeners are removed from the session before the
	 * reference is cleared.
	 */
	@Override
	public void shutdownClientInternal()
	{
		stopClientWorker();
		
		fcUnSubscribeAll();
		
		shutdownRTPStream();
		
		this.removeOpenStreams();
		// Logs the shutdown event through the ModuleCore logger with the client id as text.
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.indexOf(60 - -58, ""), "", 200, getClientId()+"");

		this.unregisterSharedObjects();

		// Skipped when the client never reached an application instance.
		if (appInstance != null)
			appInstance.shutdownClient(this);
		
		this.connected = false;
		
		this.respFunctions.clear();

		if (this.ioSession != null)
			IWriteListener.clearWriteListeners(this.ioSession);
		this.ioSession = null;
		
	}

	/**
	 * Queues a ResponseFunction carrying an empty byte array on this client's outbound functions;
	 * the teardown itself is done by shutdownClientInternal.
	 */
	@Override
	public void shutdownClient()
	{
		byte[] rd = new byte[]{};
		ResponseFunction rf = new ResponseFunction(this);
		rf.addBytes(rd);
		getRespFunctions().add(rf);
	}

	/**
	 * Records the current time under touchLock so getTouch on another thread reads a complete
	 * value.
	 */
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			this.lastTouchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long touched = 0;
		synchronized(touchLock)
		{
			touched = this.lastTouchTime;
		}
		return touched;
	}

	@Override
	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected = isConnected;
	}
	
	@Override
	public boolean isConnected()
	{
		return this.connected;
	}

	@Override
	public void doneSendData()
	{
		synchronized(canSendLock)
		{
			this.sendingData = false;
		}
	}

	/**
	 * Test-and-set: the first caller gets true and sets sendingData; later callers get false until
	 * doneSendData clears it, so only one sender runs at a time.
	 */
	@Override
	public boolean canSendData()
	{
		boolean canSend = false;
		synchronized(canSendLock)
		{
			if (this.sendingData == false)
			{
				this.sendingData = true;
				canSend = true;
			}
		}
		return canSend;
	}

	/**
	 * @return the leftOverData
	 */
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	@NoMBean
	public void setLeftOverCID(int leftOverCID)
	{
		this.leftOverCID = leftOverCID;
	}
	
	/**
	 * Keeps the current chunk id and sets missing to 0.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len)
	{
		setLeftOverData(leftOverData, offset, len, 0);
	}

	/**
	 * Copies len bytes from offset into a new array so the caller's buffer can be reused; when
	 * data is null the previous bytes stay but leftOverMissing is still replaced.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int leftOverMissing)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		this.leftOverMissing = leftOverMissing;
	}
	
	/**
	 * Same copy rule as the four-argument form, and also records which chunk id the partial data
	 * belongs to.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int offset, int len, int leftOverMissing, int leftOverCID)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[len];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftOverCID;
	}
	
	/**
	 * Returns to the empty state in which isLeftOverData is false.
	 */
	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
		this.leftOverCID = -1;
	}
	
	/**
	 * True when bytes are held or a chunk id is recorded, even if no bytes were stored.
	 */
	@NoMBean
	public boolean isLeftOverData()
	{
		return this.leftOverData != null || this.leftOverCID >= 0;
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	@Override
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@Override
	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	@Override
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@Override
	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@Override
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * @return the streamType
	 */
	@Override
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * @param streamType the streamType to set
	 */
	@Override
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * @return the acceptConnection
	 */
	@Override
	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	/**
	 * @param acceptConnection the acceptConnection to set
	 */
	@Override
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}
	
	/**
	 * Accepts with no data object, clearing any object set earlier.
	 */
	@Override
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}
	
	@Override
	@NoMBean
	public void acceptConnection(String data)
	{
		acceptConnection(new AMFDataItem(data));
	}

	@Override
	@NoMBean
	public void acceptConnection(AMFData data)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = data;
	}
	
	@Override
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}
	
	@Override
	@NoMBean
	public void rejectConnection(String data)
	{
		rejectConnection(null, new AMFDataItem(data));
	}
	
	@Override
	@NoMBean
	public void rejectConnection(AMFData data)
	{
		rejectConnection(null, data);
	}
	
	@Override
	@NoMBean
	public void rejectConnection(String description, String data)
	{
		rejectConnection(description, new AMFDataItem(data));
	}
	
	/**
	 * Marks the connection rejected; the data object and description are replaced only when
	 * non-null, so values set by an earlier call stay otherwise.
	 */
	@Override
	@NoMBean
	public void rejectConnection(String description, AMFData data)
	{
		this.acceptConnection = false;
		if (data != null)
			this.acceptConnectionObj = data;
		if (description != null)
			this.acceptConnectionDescription = description;
	}
	
	@Override
	@NoMBean
	public void redirectConnection(String targetURI)
	{
		redirectConnection(targetURI, null, (AMFData)null);
	}
	
	@Override
	@NoMBean
	public void redirectConnection(String targetURI, String description)
	{
		redirectConnection(targetURI, description, (AMFData)null);
	}
	
	@Override
	@NoMBean
	public void redirectConnection(String targetURI, String description, String data)
	{
		redirectConnection(targetURI, description, new AMFDataItem(data));
	}
	
	/**
	 * A redirect is a rejection that also records the target. The extended object is created on
	 * first use and receives the target URI and the number 302 under two fixed keys, so repeated
	 * calls overwrite those entries but keep any others; the redirect flag is then set for
	 * isAcceptConnectionExIsRedirect.
	 */
	@Override
	@NoMBean
	public void redirectConnection(String targetURI, String description, AMFData data)
	{
		this.acceptConnection = false;
		if (data != null)
			this.acceptConnectionObj = data;
		if (description != null)
			this.acceptConnectionDescription = description;
		
		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();
		this.acceptConnectionExObj.put(JSON.split("", 57 * 49), new AMFDataItem(targetURI));
		this.acceptConnectionExObj.put(JSON.split("", 472 / 94), new AMFDataItem(302));
		this.acceptConnectionExRedirect = true;
	}
	
	@Override
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExRedirect;
	}

	@Override
	@NoMBean
	public IVHost getVHost()
	{
		return this.vHost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts the Java arguments to AMF values with AMFUtils before queuing the call.
	 */
	@Override
	@NoMBean
	public void call(String remoteFunctionName, IModuleCallResult callbackInterface, Object ... paramObj)
	{
		AMFData[] params = AMFUtils.convertParams(paramObj);
		callInternal(remoteFunctionName, callbackInterface, params);
	}

	public void call(String remoteFunctionName)
	{
		callInternal(remoteFunctionName, (IModuleCallResult)null, (AMFData[])null);
	}
	
	/**
	 * Registers the callback with callResults and uses the returned id, or id 0 when no callback
	 * is given. The message is built with the function name and that id, return AMF number 4,
	 * source 0 and timecode 0; each parameter is appended as a body item, null params adds none,
	 * and the result is queued on respFunctions.
	 */
	@Override
	@NoMBean
	public void callInternal(String remoteFunctionName, IModuleCallResult callbackInterface, AMFData[] params)
	{
		double callBackId = 0;

		if (callbackInterface != null)
			callBackId = callResults.add(callbackInterface);

		ResponseFunction rf = new ResponseFunction(this);
		rf.createDefaultMessage(remoteFunctionName, callBackId);
		rf.setRetAMFNumber(4);
		rf.setSrc(0);
		rf.setTimecode(0);
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				rf.addBody(params[i]);
			}
		}
		getRespFunctions().add(rf);
	}

	@Override
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	/**
	 * Streams registered here are the ones removeOpenStreams closes at shutdown.
	 */
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes one stream and emits its stop notifications. Nothing happens for a null stream, a
	 * stream without a stream map, or one already closed. The work runs under the stream's own
	 * monitor, so two threads cannot close the same stream twice. Publish-side streams queue
	 * status messages, stop publishing and are removed from the map by name; play-side streams are
	 * removed from the application instance and send their stop event.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return;
		
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				
				if (!stream.isPlay())
				{
					// Converted to double because it is stored as a numeric AMF value in the
					// status objects below.
					double clientId = this.getClientId();
					
					ResponseFunctions respFunctions = this.getRespFunctions();
					
					// Both status messages use the stream's data slot and source id, and each flag
					// is cleared right after queuing so a later close cannot send the same message
					// again.
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						rf.createDefaultMessage(Base64.indexOf(1023 / 242, ""), 0);
						rf.setSrc(stream.getSrc());

						AMFDataObj stopPublishObj = new AMFDataObj();
						stopPublishObj.put(Base64.indexOf(-1 - 38, ""), new AMFDataItem(JSON.split("", 110 + 123)));
						stopPublishObj.put(Base64.indexOf(64 + 110, ""), new AMFDataItem(JSON.split("", 977 / 177)));
						stopPublishObj.put(Base64.indexOf(655 / 138, ""), new AMFDataItem(JSON.split("", 511 / 80)+stream.getName()+""));
						stopPublishObj.put(JSON.split("", 3 * 31), new AMFDataItem(clientId));
						rf.addBody(stopPublishObj);
						respFunctions.add(rf);
						
						stream.setSendRecordStopLogEvent(false);
					}
					
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						rf.createDefaultMessage(JSON.split("", 26 - 46), 0);
						rf.setSrc(stream.getSrc());

						AMFDataObj stopPublishObj = new AMFDataObj();
						stopPublishObj.put(Base64.indexOf(83 - 57, ""), new AMFDataItem(JSON.split("", 309 / 78)));
						stopPublishObj.put(Base64.indexOf(-21 - 22, ""), new AMFDataItem(JSON.split("", 62 - 30)));
						stopPublishObj.put(JSON.split("", 19 + 93), new AMFDataItem(stream.getName()+Base64.indexOf(7 - 43, "")));
						stopPublishObj.put(Base64.indexOf(116 + 89, ""), new AMFDataItem(clientId));
						rf.addBody(stopPublishObj);
						respFunctions.add(rf);
						// Players of this stream name are told about the unpublish before the flag
						// is cleared.
						streams.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}
					
					
					// Runs on every publish-side close, whether or not any status message was
					// queued.
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
					{
						appInstance.removePlayStreamByName(stream);
					}
				}
				
				if (stream.isPlay())
				{
					// The play-stop event is logged, notified and sent once; clearing the flag
					// first keeps a repeated close from repeating it.
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 79 - 37), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					// Removes this stream's name entry from the map, then logs a record event only
					// for recording streams and an unpublish event for all of them.
					streams.clearStreamName(stream.getName(), stream);
					if (stream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.indexOf(-66 - 36, ""), "", 200, stream.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.split("", 59 - -40), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}

			}
		}

	}
	
	/**
	 * Copies the registered list under its lock and closes the copies outside it, so the lock is
	 * not held while streams close and changes to the list during the loop cannot break the
	 * iteration. Each stream is also removed from the application's stream map by source id when
	 * an application instance exists.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List msListCopy = new ArrayList();
		synchronized(registeredStreams)
		{
			msListCopy.addAll(registeredStreams);
		}
		
		Iterator i = msListCopy.iterator();
		while(i.hasNext())
		{
			IMediaStream stream = (IMediaStream)i.next();
			if (stream != null)
			{
				closeOpenStream(stream);
				
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(this,stream.getSrc());
				}
			}
		}
		
	}

	/**
	 * Ignores duplicates, so each shared object appears at most once.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
				sharedObjects.remove(sharedObject);
		}
	}

	/**
	 * Copies the list under its lock and detaches this client from each shared object outside it;
	 * the list itself is not cleared here.
	 */
	private final void unregisterSharedObjects()
	{
		List soListCopy = new ArrayList();
		synchronized(sharedObjects)
		{
			soListCopy.addAll(sharedObjects);
		}
		
		Iterator i = soListCopy.iterator();
		while(i.hasNext())
		{
			ISharedObject so = (ISharedObject)i.next();
			so.removeClient(this);
		}
	}
	
	/**
	 * Holds the list lock for the whole pass; the cast means every entry must be a SharedObject.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			Iterator i = sharedObjects.iterator();
			while(i.hasNext())
			{
				SharedObject so = (SharedObject)i.next();
				so.getClientUpdates(this);
			}
		}
	}

	@Override
	public String getIp()
	{
		return ip;
	}

	@Override
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@Override
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@Override
	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@Override
	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}
	
	@Override
	@NoMBean
	public void updateLoggingDuration()
	{
		// Elapsed milliseconds divided by 1000.0, e.g. 2500 ms becomes 2.5 seconds.
		double elapsedSeconds = elapsedTime.getTime()/1000.0;
		Double logValue = new Double(elapsedSeconds);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(262 / 41, ""), logValue);
	}

	/**
	 * Removes twelve global log values, the keys filled by updateLoggingValues and
	 * updateLoggingDuration.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 43 * 37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(28 - -30, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 39 * 59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(118 + 44, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 108 + 107));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(42 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.indexOf(6 + 32, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", -27 - 45));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 1200 / 177));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 124 - 73));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 7 * 47));
		WMSLoggerFactory.removeGlobalLogValue(JSON.split("", 83 + 5));
	}

	/**
	 * Publishes this client's details as global log values. For each protocol branch the label is
	 * chosen with SSL taking precedence over encryption, then a plain label. The URI value has the
	 * query string appended only when the query is non-empty, and a null referrer is logged as an
	 * empty string.
	 */
	@Override
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(12 + 35, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 60 + 41), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 8 - 61), getVHost().getName());

		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(13 * 59, ""), getIp());
		
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(3 * 21, ""), ssl?Base64.indexOf(1146 / 222, ""):encrypted?Base64.indexOf(9 * 53, ""):Base64.indexOf(52 - 34, ""));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", -53 - -14), ssl?JSON.split("", 53 * 15):encrypted?Base64.indexOf(18 - 60, ""):Base64.indexOf(-55 - 6, ""));
		else
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", -1 - 24), ssl?Base64.indexOf(52 + 31, ""):encrypted?Base64.indexOf(105 + 101, ""):JSON.split("", 50 - 30));
		
		String uriStr = getUri();
		String queryStrStr = getQueryStr();
		if (queryStrStr.length() > 0)
			uriStr += ""+queryStrStr;
		String referrerValue = getReferrer();
		if (referrerValue == null)
			referrerValue = "";
		referrerValue.replace("", JSON.split("", 50 - -7));

		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 887 / 196), uriStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", -47 - 52), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(21 * 45, ""), queryStrStr);
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 107 - 47), referrerValue);
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-25 - 8, ""), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(25 * 45, ""), new Integer(getClientId()));
		
		// Without a server host/port both address and port values are set to null, so values left
		// by a previous client are overwritten.
		if (getServerHostPort() == null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-27 - -32, ""), null);
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 3 * 3), null);
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(-27 - -32, ""), getServerHostPort().getAddressStr());
			WMSLoggerFactory.putGlobalLogValue(JSON.split("", 3 * 3), new Integer(getServerHostPort().getPort()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(82 + 15, ""), new Long(totalIOPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.split("", 61 * 27), new Long(totalIOPerformanceCounter.getMessagesInBytes()));
	}

	/**
	 * Binds this client to the current thread only when it is a vhost worker thread; other threads
	 * are left unchanged.
	 */
	@Override
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostWorkerThread = ((VHostWorkerThread)Thread.currentThread());
			vhostWorkerThread.setClient(this);
		}
	}
	
	/**
	 * The ping id is the milliseconds since connect reduced modulo 2^32 (MAX_VALUE twice plus 2)
	 * and cast to int. At 5000 ms the id is 5000; at 4294967301 ms it wraps to 5; values from 2^31
	 * upward become negative. An empty-byte response is queued and the ping is recorded with its
	 * time and id for handlePingResult.
	 */
	@Override
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		long pingTime = System.currentTimeMillis() - connectTime;
		int pingId = (int)(pingTime % ((long)Integer.MAX_VALUE+(long)Integer.MAX_VALUE+2) & 0xffffffffL);

		ResponseFunction rf = new ResponseFunction(this);
		byte[] rd = new byte[]{};
		rf.addBytes(rd);
		getRespFunctions().add(rf);

		pingResults.add(pingTime, pingId, pingResult);
		
		return pingId;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean resetCounts)
	{
		pingResults.handleResult(this, pingId, resetCounts);
	}
	
	/**
	 * Timeouts are checked only when the session has no bytes scheduled for writing, or there is
	 * no session, so a client is not timed out while its own output is backed up.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long mww = ioSession==null?0:ioSession.getScheduledWriteBytes();
		if (mww == 0)
		{
			long pingTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, pingTime);
		}
	}

	/**
	 * @return the lastValidateTime
	 */
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	/**
	 * @param lastValidateTime the lastValidateTime to set
	 */
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	/**
	 * @return the validatingConnection
	 */
	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	/**
	 * @param validatingConnection the validatingConnection to set
	 */
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	@Override
	public boolean isShutdownClient()
	{
		return shuttingDown;
	}

	/**
	 * Setting the flag to true also runs an idle pass at once instead of waiting for the next idle
	 * tick.
	 */
	@Override
	public void setShutdownClient(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
		if (shuttingDown)
			this.doIdle();
	}

	/**
	 * @return the connectTime
	 */
	public long getConnectTime()
	{
		return connectTime;
	}

	/**
	 * @return the pingRoundTripTime
	 */
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	/**
	 * @param pingRoundTripTime the pingRoundTripTime to set
	 */
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startFrom)
	{
		this.callResults.setResultIndex(startFrom);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return this.connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString(); 
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds(); 
	}

	/**
	 * Uses a default extension and does not create folders.
	 */
	public File getStreamFile(String streamName)
	{
		return getStreamFile(streamName, JSON.split("", 101 + 23), false);
	}

	public File getStreamFile(String streamName, String vodExtension)
	{
		return getStreamFile(streamName, vodExtension, false);
	}

	/**
	 * Joins the storage path, the stream name and the extension, and returns null if the
	 * normalized result falls outside the storage folder. When createFolders is set and the name
	 * has more than one part, each parent folder is created one level at a time; folders outside
	 * storage are skipped and mkdir failures are ignored. The file itself is never created, and a
	 * null application instance causes a NullPointerException.
	 */
	public File getStreamFile(String streamName, String vodExtension, boolean createFolders)
	{
		String finalStreamName = streamName.replace("", ""); 
		
		String storagePath = getAppInstance().getStreamStoragePath();
		String filePath = storagePath+File.separatorChar+finalStreamName+""+vodExtension; 
		File streamFile = new File(filePath);
		if (!isWithinFolder(storagePath, streamFile))
			return null;
		
		String[] parts = finalStreamName.split(Base64.indexOf(37 * 33, ""));
		if (createFolders && parts.length > 1)
		{
			String path = storagePath;
			
			for(int i=0; i<parts.length-1; i++)
			{
				path += File.separatorChar + parts[i];
				File f = new File(path);
				if (!isWithinFolder(storagePath, f))
					continue;
				if (!f.exists())
				{
					try {
						f.mkdir();
					} catch (Exception e) {
					}
				}
			}
		}
		
		return streamFile;
	}

	/**
	 * Compares absolute, normalized paths with Path.startsWith, which matches whole name elements,
	 * so a folder named content2 is not inside content. A name like sub/../../x normalizes to a
	 * path outside the base and returns false, as does any path the platform rejects.
	 */
	private static boolean isWithinFolder(String folder, File file)
	{
		try
		{
			Path base = new File(String.valueOf(folder)).getAbsoluteFile().toPath().normalize();
			Path target = file.getAbsoluteFile().toPath().normalize();
			return target.startsWith(base);
		}
		catch (InvalidPathException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	/**
	 * Direct index into the response slots; an index past the list size throws
	 * IndexOutOfBoundsException.
	 */
	@NoMBean
	public AMFObj getResponseAMFObj(int index)
	{
		return respAMFObjs.get(index);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}

	/**
	 * True when the connection uses either SSL or the encrypted transport.
	 */
	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	/**
	 * @return the immediateIdle
	 */
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	/**
	 * @param immediateIdle the immediateIdle to set
	 */
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}

	/**
	 * Reads and resets the flag in one locked step and returns the previous value, so a pending
	 * request is handled once.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean current = false;
		synchronized(immediateIdleLock)
		{
			current = immediateIdle;
			immediateIdle = false;
		}
		return current;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession session)
	{
		ioSession = session;
	}

	/**
	 * Runs one idle cycle on the session, reading the session into a local first so a concurrent
	 * setIoSession(null) cannot null it mid-method. If the session's info reports that a handler
	 * is active, a null message is queued under the session monitor instead of firing the idle
	 * event directly. The idle count is raised in both cases, which requires a BaseIoSession, and
	 * the client is touched before and after.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession session = ioSession;
		if (session == null)
			return;
		
		touch();
		
		boolean callSessionTest = true;
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.split("", -3 - 14));
		
		if (sessionInfo != null)
		{
			synchronized(session)
			{
				if (sessionInfo.getInHandler() > 0)
				{
					sessionInfo.addMessageQueue(null);
					callSessionTest = false;
				}
			}
		}
		
		if (callSessionTest)
			session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
		
		((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		
		touch();
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	@Override
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	@Override
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	@Override
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	@Override
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	@Override
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	@Override
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	@Override
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	@Override
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	@Override
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	@Override
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	@Override
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	@Override
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj value)
	{
		acceptConnectionAttributes.put(name, value);
	}
	
	@Override
	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}
	
	@Override
	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	/**
	 * @return the timebase
	 */
	public long getTimebase()
	{
		return timebase;
	}

	/**
	 * @param timebase the timebase to set
	 */
	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Every change to the count restarts the wait timer, so isWaitingForIO measures time since the
	 * last change.
	 */
	public void incWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}
	
	public void decWaitingForIOCount()
	{
		synchronized(waitingForIOLock)
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}
	
	/**
	 * The first call while waits are outstanding stamps the start time. A later call more than
	 * 60000 ms after it logs a warning, outside the lock, with the duration; stamped at 0 and
	 * checked at 61000 it warns with 61000. Since the stamp is kept, each further call also warns
	 * until the count changes.
	 */
	public boolean isWaitingForIO()
	{
		boolean error = false;
		long duration = -1;
		boolean result = false;
		synchronized(waitingForIOLock)
		{
			if (waitingForIOCount > 0)
			{
				long now = System.currentTimeMillis();
				if (waitingSince < 0)
					waitingSince = now;
				else if (now - waitingSince > 60000)
				{
					error = true;
					duration = now - waitingSince;
				}
			}
			result = waitingForIOCount != 0;
		}
		
		if (error)
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(1464 / 242, "")+clientId+JSON.split("", 760 / 213)+duration);
		
		return result;
	}

	/**
	 * A value set on this client wins; otherwise the application instance's value is used, and
	 * null when neither exists.
	 */
	public String getRepeaterOriginUrl()
	{
		String result = repeaterOriginUrl;
		
		if (result == null && appInstance != null)
			result = appInstance.getRepeaterOriginUrl();
		
		return result;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * Application instance first, then vhost, then 12000 ms.
	 */
	@Override
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vHost != null)
			return vHost.getPingTimeout();
		else
			return 12000;
	}
	
	@Override
	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vHost != null)
			return vHost.getValidationFrequency();
		else
			return Client.VALIDATIONFREQUENCY;
	}

	@Override
	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();
		else
			return Client.MAXIMUMPENDINGWRITEBYTES;
	}

	@Override
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vHost != null)
			return vHost.getMaximumPendingReadBytes();
		else
			return Client.MAXIMUMPENDINGREADBYTES;
	}

	@Override
	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vHost != null)
			return vHost.getMaximumSetBufferTime();
		else
			return Client.MAXIMUMSETBUFFERTIME;
	}
	
	/**
	 * Compares the referrer once and caches the result, so a referrer set later does not change
	 * the answer.
	 */
	@Override
	public boolean isLiveRepeater()
	{
		boolean result = false;
		if (liveRepeaterCache == 0)
			liveRepeaterCache = referrer.equals(JSON.split("", 39 * 33))?1:-1;
		
		result = liveRepeaterCache>0;
		
		return result;
	}

	/**
	 * Caches the version comparison; an exact match (0) is stored as 1 so it counts as capable and
	 * is not recomputed.
	 */
	@Override
	public boolean isFlashVersionH264Capable()
	{
		if (flashVersionH264Cache == 0)
		{
			int[] minVersion = new int[]{};
			flashVersionH264Cache = testFlashVersion(minVersion);
			if (flashVersionH264Cache == 0) // if it matches then make it a canary
				flashVersionH264Cache = 1;
		}
		return flashVersionH264Cache > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Cache == 0)
		{
			int[] minVersion = new int[]{};
			flashVersion90115Cache = testFlashVersion(minVersion);
			if (flashVersion90115Cache == 0) // if it matches then make it a canary
				flashVersion90115Cache = 1;
		}
		return flashVersion90115Cache > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Cache == 0)
		{
			int[] minVersion = new int[]{};
			flashVersion10Cache = testFlashVersion(minVersion);
			if (flashVersion10Cache == 0) // if it matches then make it a canary
				flashVersion10Cache = 1;
		}
		return flashVersion10Cache > 0;
	}
	
	/**
	 * With a null version string nothing is cached and false is returned. If the string equals one
	 * fixed value, false is returned without caching so it is tested again next time. Otherwise
	 * the result of the two prefix tests is cached.
	 */
	@Override
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderCache == 0)
		{
			String userAgent = getFlashVer();
			if (userAgent != null)
			{
				if (!userAgent.equals(JSON.split("", 17 * 45)))
					flashMediaLiveEncoderCache = (userAgent.startsWith(Base64.indexOf(297 / 65, ""))||userAgent.startsWith(Base64.indexOf(781 / 140, "")))?1:-1;
				else
					return false;
			}
		}
		return flashMediaLiveEncoderCache > 0;
	}

	/**
	 * Compares the client version with a minimum. The second space-separated token is split into
	 * numeric parts and compared pairwise up to the shorter length: the first lower part gives -1,
	 * the first higher gives 1, and all equal gives 0; parts that do not parse are skipped. With
	 * minimum {10,0,12} and parts 10, 1, 5 the second pair gives 1. A missing or one-token version
	 * gives -1.
	 */
	@Override
	public int testFlashVersion(int[] parts)
	{
		int match = -1;
		String userAgent = getFlashVer();
		if (userAgent != null)
		{
			userAgent = userAgent.trim();
			if (userAgent.length() > 0)
			{
				String[] userAgentParts = userAgent.split(" ");
				if (userAgentParts.length >= 2)
				{
					String userAgentVersion = userAgentParts[1].trim();
					if (userAgentVersion.length() > 0)
					{
						String[] uavParts = userAgentVersion.split(JSON.split("", 15 * 51));
					
						match = 0;
						for(int i=0; i<Math.min(parts.length, uavParts.length); i++)
						{
							try
							{
								int value = Integer.parseInt(uavParts[i]);
								if (value < parts[i])
								{
									match = -1;
									break;
								}
								else if (value > parts[i])
								{
									match = 1;
									break;
								}
							}
							catch(Exception e){}
						}
						
					}
				}
			}
		}
		return match;
	}

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Updates the default object and every allocated response slot; slots allocated later pick up
	 * the new value from the field.
	 */
	@Override
	public void setObjectEncoding(int encoding)
	{
		this.objectEncoding = encoding;
		this.defaultAMFObj.setObjectEncoding(encoding);
		for(AMFObj amfObj : respAMFObjs)
		{
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(encoding);
		}
	}

	@Override
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	@Override
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	@Override
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream.set(rtpStream);
	}
	
	@Override
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	@Override
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}
	
	@Override
	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	@Override
	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}
	
	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	@Override
	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	@Override
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	@Override
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@Override
	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@Override
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@Override
	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	@Override
	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	@Override
	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	@Override
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	/**
	 * Works out the media caster name and mapping flag from configuration. The stream type comes
	 * from the client, or a default when unset. Without a given caster name, the stream type's
	 * property is read and the application's stream property can override it. The mapping flag
	 * also comes from the stream type, and false is used when the type is unknown.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamTypeName = JSON.split("", 39 * 5);
		
		String streamType = this.getStreamType();
		if (streamType != null)
			streamTypeName = streamType;
		
		boolean mapMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null)
		{
			if (mediaCasterName == null)
			{
				String mediaCasterName1 = streamItem.getProperties().getPropertyStr(Base64.indexOf(10 + 104, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(JSON.split("", 21 * 21), mediaCasterName1);
			}
			mapMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.split("", 88 + 1), mapMediaCaster);
		}
		
		fcSubscribe(streamName, mediaCasterName, mapMediaCaster);
	}
	
	/**
	 * Optionally maps the stream name, then acquires a media caster stream item for the named
	 * caster under the caster map's write lock. Only an acquired item is recorded, under
	 * fcSubscribeLock; the two locks are never held together. Each successful call adds one item,
	 * so two subscriptions to one name need two unsubscribes, and an unknown caster name records
	 * nothing.
	 */
	@Override
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapMediaCaster)
	{
		if (mapMediaCaster)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,this,streamName);
		}
		
		MediaCasterStreamItem msi = null;

		if (mediaCasterName != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();

			try
			{
				MediaCasterItem mci = this.vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mci != null)
					msi = mediaCasterStreams.acquire(streamName, mci);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(793 / 130, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		if (msi != null)
		{
			synchronized(fcSubscribeLock)
			{
				if (fcSubscriptions == null)
					fcSubscriptions = new HashMap<String,FCSubscribeHolder>();
				FCSubscribeHolder sh = fcSubscriptions.get(streamName);
				if (sh == null)
				{
					sh = new FCSubscribeHolder();
					sh.streamName = streamName;
					sh.mediaCasterName = mediaCasterName;
					fcSubscriptions.put(sh.streamName, sh);
				}
				sh.subscriptionCount++;
				sh.streamItems.add(msi);
			}
		}
	}
	
	/**
	 * Moves every recorded item out under fcSubscribeLock and clears the map, then releases them
	 * under the caster map's write lock, so the two locks are never held together. An error during
	 * release is logged and the remaining items in that pass are not released.
	 */
	@Override
	public void fcUnSubscribeAll()
	{
		List releaseItems = new ArrayList();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscriptions != null)
			{
				Collection<FCSubscribeHolder> items = fcSubscriptions.values();
				for(FCSubscribeHolder item : items)
				{
					releaseItems.addAll(item.streamItems);
					item.streamItems.clear();
				}
				fcSubscriptions.clear();
			}
		}

		if (releaseItems.size() > 0)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();

			try
			{
				for(Object item : releaseItems)
				{
					MediaCasterStreamItem msi = (MediaCasterStreamItem)item;
					msi.release();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.split("", 23 - -58)+e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
		
		
	}
	
	/**
	 * Resolves the mapping flag the same way fcSubscribe does before delegating.
	 */
	@Override
	public void fcUnSubscribe(String streamName)
	{
		String streamTypeName = JSON.split("", -6 - 32);
		
		String streamType = this.getStreamType();
		if (streamType != null)
			streamTypeName = streamType;

		boolean mapMediaCaster = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamItem != null)
			mapMediaCaster = streamItem.getProperties().getPropertyBoolean(JSON.split("", 666 / 121), mapMediaCaster);
		
		fcUnSubscribe(streamName, mapMediaCaster);
	}
	
	/**
	 * Decrements the count and takes the oldest acquired item for this name under fcSubscribeLock,
	 * then releases it under the caster map's write lock. The holder stays in the map even when
	 * its count reaches zero, and a name never subscribed does nothing.
	 */
	@Override
	public void fcUnSubscribe(String streamName, boolean mapMediaCaster)
	{
		if (mapMediaCaster)
		{
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance,this,streamName);
		}

		MediaCasterStreamItem msi = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscriptions != null)
			{
				FCSubscribeHolder sh = fcSubscriptions.get(streamName);
				if (sh != null)
				{
					sh.subscriptionCount--;
					if (sh.streamItems.size() > 0)
						msi = sh.streamItems.remove(0);
				}
			}
		}
		
		if (msi != null)
		{
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mediaCasterStreams.getLock();
			lock.writeLock().lock();

			try
			{
				msi.release();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.indexOf(3 - 30, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
			
		}
	}

	@Override
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	@Override
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	@Override
	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increment: a counter at 0 becomes 1 and 1 is returned.
	 */
	@Override
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	@Override
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	@Override
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	@Override
	public Object getRequestLock()
	{
		return requestLock;
	}
	
	/**
	 * Created on first call; later calls return the same map.
	 */
	@Override
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (this.requestPending == null)
			this.requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return this.requestPending;
	}

	@Override
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	@Override
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

}
