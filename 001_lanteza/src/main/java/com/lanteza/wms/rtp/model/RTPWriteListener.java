/*
 * Counts the bytes handed to the write queue and the bytes actually sent for one RTP session,
 * keeps the time of the last write activity, and counts responses started but not yet stopped.
 * After unhook clears the session, every callback returns at once, so the totals freeze. All
 * methods share the object's lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

// follows the writes of an RTSP/SIP connection for its RTP session: bytes queued, bytes written, last write time
public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;
	private long queuedBytes = 0;
	private long writtenBytes = 0;
	private long lastWriteTime = -1;
	private int pendingResponses = 0;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized void unhook()
	{
		rtpSession = null;
	}

	public synchronized boolean isHooked()
	{
		return rtpSession != null;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (rtpSession == null)
			return;
		Object msg = writeRequest.getMessage();
		// Only ByteBuffer messages count, by the bytes remaining when queued.
		if (msg instanceof ByteBuffer)
			queuedBytes += ((ByteBuffer)msg).remaining();
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long sentBytes)
	{
		if (rtpSession == null)
			return;
		writtenBytes += sentBytes;
		lastWriteTime = System.currentTimeMillis();
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (rtpSession == null)
			return;
		lastWriteTime = System.currentTimeMillis();
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{
		if (rtpSession != null)
			pendingResponses++;
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		// The count never drops below zero, even if stops outnumber starts.
		if (rtpSession != null && pendingResponses > 0)
			pendingResponses--;
	}

	public synchronized long getPendingBytes()
	{
		// Clamped at zero; 3000 queued and 1200 sent gives 1800 pending.
		return Math.max(0, queuedBytes - writtenBytes);
	}

	public synchronized long getWrittenBytes()
	{
		return writtenBytes;
	}

	public synchronized long getLastWriteTime()
	{
		// -1 until the first write or completed write while hooked.
		return lastWriteTime;
	}
}
