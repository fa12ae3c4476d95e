/*
 * Keeps the per-connection state of one client link: the queue of outgoing messages, the table of
 * response encoder slots, ping bookkeeping, byte counters and the registered streams. Outgoing
 * work (connect, calls, pings, buffer-time and chunk-size control messages) is never written
 * directly: each builds a ResponseFunction and appends it to respFunctions, which something else
 * drains. Slots 3 and 4 of respAMFObjs serve connection-level messages, and each published stream
 * gets its own data/audio/video triple from index 5 upward, found through respIndexByStream. Calls
 * with a callback are registered in callResults so their replies can be matched; pings are matched
 * through pingResults by a relative timestamp.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class NetConnection implements INetConnection
{
	
	/**
	 * Step by which nextConfirmBytesReceived advances; it also serves as the first threshold.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	
	/**
	 * Holds the callbacks of calls made through connect and call, keyed by the call id returned
	 * from add.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);
	
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private MediaStreamMap streams = null;
	private IApplicationInstance appInstance = null;
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	/**
	 * Not read by this class itself; only the getter and setter use it.
	 */
	private INetConnectionIdle idleHandler = null;
	
	/**
	 * Bytes from incoming data that were not yet used, kept until more arrives; leftOverCID is -1
	 * when no id is stored.
	 */
	private byte[] leftOverData = null;
	private int leftOverCID = -1;
	/**
	 * Incomplete incoming functions keyed by stream id, cleared on reset.
	 */
	private Map partialFunctions = new HashMap();
	
	/**
	 * Both lists are indexed by slot number; entries 0 to 4 always exist and a null entry marks a
	 * free or unused slot.
	 */
	private List	reqAMFObjs = new ArrayList();
	private List respAMFObjs = new ArrayList();
	
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;

	private String	streamType = Base64.indexOf(124 + 34, "");
	private List registeredStreams = new ArrayList();
	private Map callbacks = new HashMap();
	private IoSession session = null;
	
	private int netConnectionId = 0;
	private int clientId = 00;
	private IMediaStream targetStream = null;
	
	private int idleFrequency = 3000;

	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private long lastPingDelay = 0L;
	private long startTime;
	private long lastIdlePingTime = 0L;
	private boolean idlePingPending = false;
	private Object idlePingLock = new Object();
	
	private IOPerformanceCounter	totalIOPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter	previousIOPerformanceCounter = null;
	private IOPerformanceCounter	mediaIOPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Starts equal to the step, so the first threshold is 625500 bytes.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private int objectEncoding = 0;
	/**
	 * Maps a published stream to the first index of its slot triple in respAMFObjs.
	 */
	private Map respIndexByStream = new HashMap();
	private List		publishStreams = new ArrayList();
	private INetConnectionPublisher	publishHandler = null;
	
	private long lastValidateTime = 0L;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;
	private int protocol = 1;
	private WOWZSession wowzSession = null;
	
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
    	// The fields must be set before MediaStreamMap and the VHost lookup below read
    	// appInstance.
    	this.appInstance = appInstance;
    	this.netConnectionId = netConnectionId;
    	streams = new MediaStreamMap(this.appInstance);
    	
    	// Creates five placeholder entries (indices 0 through 4) so set calls on 3 and 4 stay in
    	// range and stream triples start at 5.
    	for(int i=0;i<=4;i++)
    	{
        	respAMFObjs.add(null);
    		reqAMFObjs.add(null);
    	}
    	// objectEncoding is still 0 here; setObjectEncoding later updates these objects in place.
    	respAMFObjs.set(3, new AMFObj(3, objectEncoding));
    	respAMFObjs.set(4, new AMFObj(4, objectEncoding));
    	
    	idleFrequency = ((VHost)this.appInstance.getVHost()).getNetConnectionIdleFrequency();
    	
    	startTime = System.currentTimeMillis();
	}
	
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	/**
	 * Stores the callback before connecting so it is in place when the handshake reports back;
	 * session stays as returned by the VHost connector.
	 */
	public void connect(String url, int objectEncoding, int rtmpMajorVersion, INetConnectionCallResult callback)
	{
		handshakeResult = callback;
		session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, url, objectEncoding, rtmpMajorVersion);
	}

	/**
	 * Queues two messages in order: first a control message announcing the current send chunk
	 * size, then the connect message on slot 3 with the call id of the registered callback, so the
	 * peer learns the chunk size before the connect body arrives.
	 */
	public void callConnect(INetConnectionCallResult callback, AMFDataObj connectOBJ, Object... params)
	{
		double callId = callResults.add(callback);

		int sendChunkSize = getSendChunkSize();

		byte[] data = ResponseFunction.encodeControlValue(IVHost.CONTENTTYPE_SETCHUNKSIZE, sendChunkSize);
		ResponseFunction invokeFunc = new ResponseFunction(this);
		invokeFunc.addBytes(data);
		getRespFunctions().add(invokeFunc);

		ResponseFunction func = new ResponseFunction(this, getResponseAMFObj(3));
		func.createConnectMessage(Base64.indexOf(778 / 240, ""), callId);
		func.setSrc(0);
		func.setTimecode(0);
		
		// The connect object is always the first body element, followed by any extra parameters
		// converted by AMFUtils; a null conversion result adds nothing.
		func.addBody(connectOBJ);
		AMFData[] paramsData = AMFUtils.convertParams(params);
		if (paramsData != null)
		{
			for(int i=0;i<paramsData.length;i++)
				func.addBody(paramsData[i]);	
		}

		getRespFunctions().add(func);
	}

	/**
	 * With a null callback the call id stays 0 and nothing is registered in callResults, so any
	 * reply cannot be matched to a handler.
	 */
	public void call(String functionName, INetConnectionCallResult callback, Object... params)
	{
		double callId = 0;
		if (callback != null)
			callId = callResults.add(callback);

		ResponseFunction func = new ResponseFunction(this, getResponseAMFObj(3));
		func.createDefaultMessage(functionName, callId);
		func.setSrc(0);
		func.setTimecode(0);

		AMFData[] paramsData = AMFUtils.convertParams(params);
		if (paramsData != null)
		{
			for(int i=0;i<paramsData.length;i++)
				func.addBody(paramsData[i]);
		}

		WMSLoggerFactory.getLogger(NetConnection.class).debug(Base64.indexOf(30 - -9, "")+netConnectionId+""+clientId+JSON.split("", 94 - 53)+functionName);

		getRespFunctions().add(func);
	}

	/**
	 * Same as the call above, but the message is addressed to the stream's source id; stream must
	 * not be null because getSrc is called on it.
	 */
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callback, Object... params)
	{
		double callId = 0;
		if (callback != null)
			callId = callResults.add(callback);

		ResponseFunction func = new ResponseFunction(this, getResponseAMFObj(3));
		func.createDefaultMessage(functionName, callId);
		func.setSrc(stream.getSrc());
		func.setTimecode(0);

		AMFData[] paramsData = AMFUtils.convertParams(params);
		if (paramsData != null)
		{
			for(int i=0;i<paramsData.length;i++)
				func.addBody(paramsData[i]);
		}

		getRespFunctions().add(func);
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	/**
	 * Copies length bytes from offset into a new array, so the caller may reuse its buffer; a null
	 * data argument leaves any earlier leftover data in place.
	 */
	public void setLeftOverData(byte[] data, int offset, int length)
	{
		if (data != null)
		{
			this.leftOverData = new byte[length];
			System.arraycopy(data, offset, this.leftOverData, 0, length);
		}
	}
	
	/**
	 * Unlike the overload above, the id is stored even when data is null, which alone makes
	 * isLeftOverData return true.
	 */
	public void setLeftOverData(byte[] data, int offset, int length, int cid)
	{
		if (data != null)
		{
			this.leftOverData = new byte[length];
			System.arraycopy(data, offset, this.leftOverData, 0, length);
		}
		leftOverCID = cid;
	}
	
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		leftOverCID = -1;
	}
	
	public boolean isLeftOverData()
	{
		return leftOverData != null || leftOverCID >= 0;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	/**
	 * Merges the given entries into the existing map rather than replacing it; equal keys are
	 * overwritten.
	 */
	public void setPartialFunctions(Map map)
	{
		partialFunctions.putAll(map);
	}
	
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	public void addPartialFunction(Integer streamID,RequestFunction function)
	{
		partialFunctions.put(streamID, function);
	}
	
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}
	
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}
	
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}
	
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	/**
	 * All three methods synchronize on the same list, so a stream added or removed during
	 * packetComplete waits until the iteration finishes.
	 */
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}
	
	public void packetComplete()
	{
		synchronized(registeredStreams)
		{
			Iterator<IMediaStream> it = registeredStreams.iterator();
			while(it.hasNext())
			{
				it.next().packetComplete();
			}
		}
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Only a first element whose type code is 2 is handled: its value is cast to String and used
	 * as the key into callbacks; other types and unknown names are ignored.
	 */
	public void handleCallback(RequestFunction requestFunction)
	{
		AMFDataList dataList = requestFunction.getMessage();
		AMFData data = dataList.get(0);
		if (data.getType() == 2)
		{
			String callbackName = (String)data.getValue();
			INetConnectionCallback netConnectionCallback = (INetConnectionCallback)callbacks.get(callbackName);
			if (netConnectionCallback != null)
				netConnectionCallback.onCallback(this, requestFunction, dataList);
		}	
	}

	public void unregisterCallback(String callbackName)
	{
		callbacks.remove(callbackName);
	}
	
	public void registerCallback(String callbackName, INetConnectionCallback netConnectionCallback)
	{
		callbacks.put(callbackName, netConnectionCallback);	
	}
	
	/**
	 * Clearing the field after closing makes later doIdle calls do nothing for this connection.
	 */
	public void close()
	{
		if (session != null)
			session.close();
		session = null;
	}
	
	public IoSession getSession()
	{
		return this.session;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	/**
	 * Throws IndexOutOfBoundsException for an index past the list and returns null for a free
	 * slot.
	 */
	public AMFObj getResponseAMFObj(int i)
	{
		return (AMFObj)respAMFObjs.get(i);
	}
	
	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream stream)
	{
		this.targetStream = stream;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/**
	 * The ping id is milliseconds since construction reduced modulo 2^32 and cast to int, so
	 * values from 2^31 upward become negative. If that id is still pending, delay is bumped by one
	 * until a free id is found, e.g. 1500 taken gives 1501; the adjusted delay is stored as the
	 * start time.
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		long delay = System.currentTimeMillis()-startTime;
		int pingTime=(int)(delay%0x100000000L);
		
		while(pingResults.exists(pingTime))
		{
			delay++;
			pingTime=(int)(delay%0x100000000L);
		}
		
		ResponseFunction func = new ResponseFunction(this);
		byte[] data = ResponseFunction.encodeUserControl(6, pingTime);
		func.addBytes(data);
		getRespFunctions().add(func);
		
		pingResults.add(delay,pingTime,pingResult);
		
		return pingTime;
	}
	
	/**
	 * Round trip is now minus the stored start; a start of zero or less leaves lastPingDelay at
	 * its previous value.
	 */
	public void handlePingResult(int pingTime,boolean isPong)
	{
		long delay = System.currentTimeMillis()-startTime;
		long start = pingResults.handleResult(this, pingTime,isPong);
		if (start > 0)
			lastPingDelay = delay - start;
	}	

	public void checkPingTimeout()
	{
		long delay = System.currentTimeMillis()-startTime;
		pingResults.checkPingTimeout(this,delay);
	}

	/**
	 * Rebuilds both slot lists in the same layout as the constructor but with the current
	 * objectEncoding, then clears the stream index map first so allocateRespObjs does not return
	 * early. Published streams are reassigned in list order, so three streams get 5, 8 and 11
	 * regardless of their earlier indices.
	 */
	public void resetConnection()
	{
		respAMFObjs.clear();
		reqAMFObjs.clear();
		
    	for(int i=0;i<=4;i++)
    	{
        	respAMFObjs.add(null);
    		reqAMFObjs.add(null);
    	}
    	
    	respAMFObjs.set(3, new AMFObj(3, objectEncoding));
    	respAMFObjs.set(4, new AMFObj(4, objectEncoding));
    	
		// streams still published get their data/audio/video slots anew
		respIndexByStream.clear();
		synchronized(publishStreams)
		{
			for(int i=0;i<publishStreams.size();i++)
				allocateRespObjs((IMediaStream)publishStreams.get(i));
		}

		this.handshake = 0;

		clearLeftOverData();
		clearPartialFunctions();
	}
	
	/**
	 * Does nothing without a session. The idle count of the session is raised even when the event
	 * is only queued, so counters advance at the same rate either way; session must be a
	 * BaseIoSession for the cast to hold.
	 */
	@NoMBean
	public void doIdle()
	{
        if (session != null)
        {
        	boolean fireIdle = true;
        	
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(54 - 48, ""));
			if (sessionInfo != null)
			{
				// Locking the session makes the in-handler check and the queueing happen together
				// with respect to other code locking the session.
				synchronized (session)
				{
					// a handler is busy: queue the idle event instead of firing it now
					if (sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
						fireIdle = false;
					}
				}
			}
			
			if (fireIdle)
			{
	            session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
        }			
	}
	
	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}
	
	public void setLastIdlePingTime(long lastIdlePingTime)
	{
		this.lastIdlePingTime = lastIdlePingTime;
	}

	/**
	 * The first call only records the current time. Later calls send a ping when none is
	 * outstanding and more than 30000 ms have passed; the pending flag stops a second ping from
	 * being sent before the first completes.
	 */
	public void checkLastIdlePing() 
	{
		synchronized(idlePingLock)
		{
			if (lastIdlePingTime == 0)
			{
				lastIdlePingTime = System.currentTimeMillis();
			}
			else if (!idlePingPending && (System.currentTimeMillis()-lastIdlePingTime > 30000))
			{
				idlePingPending = true;
				
				class _1LastIdlePingResult implements INetConnectionPingResult
				{
					/**
					 * Any result, success or not, clears the pending flag and restarts the 30000
					 * ms wait, taking the same lock as the check.
					 */
					public void onResult(INetConnection netConnection, long execTime, int pingTime, boolean result)
					{
						synchronized(idlePingLock)
						{
							idlePingPending = false;
							lastIdlePingTime = System.currentTimeMillis();
						}
					}
				}
				
				INetConnectionPingResult lastIdlePingResult = new _1LastIdlePingResult();
				this.ping(lastIdlePingResult);
			}
		}
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformanceCounter.getMessagesInBytes();
	}

	/**
	 * Adds to the given counter the difference between a snapshot of the totals and the previous
	 * snapshot, then keeps the new snapshot, so repeated calls each add only the traffic since the
	 * last call.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		IOPerformanceCounter totalIOPerformanceCounterClone = totalIOPerformanceCounter.clone();
		ioPerformance.addDifference(totalIOPerformanceCounterClone, previousIOPerformanceCounter);
		previousIOPerformanceCounter = totalIOPerformanceCounterClone;

		return totalIOPerformanceCounter;
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return this.totalIOPerformanceCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long numBytesIn)
	{
		return this.totalIOPerformanceCounter.incrementMessagesIn(numBytesIn);
	}

	@NoMBean
	public long incrementTotalOutBytes(long numBytesOut)
	{
		return this.totalIOPerformanceCounter.incrementMessagesOut(numBytesOut);
	}

	@NoMBean
	public long incrementTotalLossBytes(long lossedBytes,long numBytesOut)
	{
		return this.totalIOPerformanceCounter.incrementMessagesLoss(lossedBytes,numBytesOut);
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
	 * Moves the threshold up by one step, e.g. from 625500 to 1251000, and returns the new value.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}

	/**
	 * Any non-zero encoding counts as AMF3; exactly one of these two methods returns true.
	 */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}
	
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}
	
	/**
	 * Updates every existing non-null slot so connection and stream encoders switch together;
	 * slots created later take the new value from the field.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		AMFObj respObj = null;
		Iterator it = this.respAMFObjs.iterator();
		while(it.hasNext())
		{
			respObj = (AMFObj)it.next();
			if (respObj == null)
				continue;
			respObj.setObjectEncoding(objectEncoding);
		}
	}
	
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/**
	 * Returns -1 for a stream that has no slot triple.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int result = -1;
		try
		{
			Integer index = (Integer)respIndexByStream.get(stream);
			if (index != null)
				result = index.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.split("", 25 + 91)+e.toString());
		}
		
		return result;
	}
	
	/**
	 * Audio uses the second slot of the triple; null when the stream has no triple.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj out = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				out = (AMFObj)respAMFObjs.get(index+1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.indexOf(115 + 4, "")+e.toString());
		}
		
		return out;
	}
	
	/**
	 * Video uses the third slot of the triple.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj out = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				out = (AMFObj)respAMFObjs.get(index+2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.indexOf(25 * 19, "")+e.toString());
		}
		
		return out;
	}
	
	/**
	 * Data uses the first slot of the triple.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj out = null;
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
				out = (AMFObj)respAMFObjs.get(index+0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.split("", -6 - -5)+e.toString());
		}
		
		return out;
	}

	/**
	 * Slot triples begin at 5 and step by 3. The loop stops at the first triple whose data slot is
	 * null; if none is free it ends with index equal to the list size. Example: with size 5 the
	 * loop body never runs, index is 5, three entries are appended and slots 5 to 7 filled; a
	 * second stream then gets 8. After the first stream is released, slot 5 is null and is reused.
	 */
	private final void allocateRespObjs(IMediaStream stream)
	{
		if (respIndexByStream.containsKey(stream))
			return;
				
		// find a free data/audio/video slot triple, else append a new one
		boolean reuse = false;
		int		index;
		for(index = 5;index <= respAMFObjs.size()-3; index+=3)
		{
			if (respAMFObjs.get(index) == null)
			{
				reuse = true;
				break;
			}
		}

		if (!reuse)
		{
	    	respAMFObjs.add(null);
	    	respAMFObjs.add(null);
	    	respAMFObjs.add(null);
		}
		
		respIndexByStream.put(stream,new Integer(index));
		
		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index+1, new AMFObj(index+1, objectEncoding));
		respAMFObjs.set(index+2, new AMFObj(index+2, objectEncoding));
	}

	/**
	 * Nulls the triple without shrinking the list so indices of other streams stay valid and the
	 * gap can be reused; the map entry is removed even when no index was found.
	 */
	private final void releaseRespObjs(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if (index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			respIndexByStream.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.split("", 38 + 11)+e.toString());
		}
	}
	
	/**
	 * The triple is released even when the stream is not in the publish list.
	 */
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized(publishStreams)
			{
				int index = publishStreams.indexOf(stream);
				if (index >= 0)
					publishStreams.remove(index);
				releaseRespObjs(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.indexOf(905 / 219, "")+e.toString());
		}
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}
	
	/**
	 * Adding the same stream twice puts it in the list twice, but allocateRespObjs returns early,
	 * so it still owns one triple.
	 */
	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		this.publishStreams.add(stream);
		allocateRespObjs(stream);
	}
	
	@NoMBean
	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	@NoMBean
	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformanceCounter;
	}

	@NoMBean
	public long incrementMediaOutBytes(long numBytesOut,long writeId)
	{
		return this.mediaIOPerformanceCounter.incrementMessagesOut(numBytesOut,writeId);
	}

	@NoMBean
	public long incrementMediaLossBytes(long lossedBytes,long writeId)
	{
		return this.mediaIOPerformanceCounter.incrementMessagesLoss(lossedBytes,writeId);
	}

	@NoMBean
	public long incrementMediaInBytes(long numBytesIn)
	{
		return this.mediaIOPerformanceCounter.incrementMessagesIn(numBytesIn);
	}
	
	/**
	 * A null stream sends the buffer time with stream id 0.
	 */
	public void sendMediaStreamBufferTime(IMediaStream stream,int bufferTime)		
	{
		int streamID = stream == null?0:stream.getSrc();

		byte[] cmdBa = ResponseFunction.encodeUserControl(3, streamID, bufferTime);
		ResponseFunction function = new ResponseFunction(this);
		function.addBytes(cmdBa);
		getRespFunctions().add(function);
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
}
