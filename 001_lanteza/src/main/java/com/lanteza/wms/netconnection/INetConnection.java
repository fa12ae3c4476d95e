/*
 * The contract for one connection: outgoing calls with result callbacks, the streams registered on
 * it, and leftover bytes and partial functions held between reads. It also covers send and receive
 * chunk sizes, handshake state, ping and idle handling, byte counts for receipt confirmation,
 * validation state, the protocol and an optional WOWZ session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public ResponseFunctions getRespFunctions();
	/**
	 * callConnect and both call overloads take an INetConnectionCallResult for the answer plus
	 * varargs parameters; one overload also ties the call to an IMediaStream.
	 */
	public void callConnect(INetConnectionCallResult callback, AMFDataObj connectOBJ, Object... params);
	public void call(String functionName, INetConnectionCallResult callback, Object... params);
	public void call(String functionName, IMediaStream stream, INetConnectionCallResult callback, Object... params);
	public MediaStreamMap getStreams();
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();
	/**
	 * The leftover data has a setter with and without a cid; getLeftOverCID and clearLeftOverData
	 * go with it.
	 */
	public byte[] getLeftOverData();
	public int getLeftOverCID();
	public void setLeftOverData(byte[] data, int offset, int length);
	public void setLeftOverData(byte[] data, int offset, int length, int cid);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer streamID, RequestFunction function);
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void packetComplete();
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction requestFunction);
	public void close();
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	/**
	 * ping takes an INetConnectionPingResult and returns an int; handlePingResult takes a ping
	 * time and whether a pong arrived.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingTime, boolean isPong);
	public void checkPingTimeout();
	public void doIdle();
	public void checkLastIdlePing();
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();
	public int getObjectEncoding();
	public INetConnectionPublisher getPublishHandler();
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public int getProtocol();
	public void setProtocol(int protocol);
	public WOWZSession getWowzSession();
	public void setWowzSession(WOWZSession wowzSession);
}
