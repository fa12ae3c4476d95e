package com.lanteza.wms.rtsp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// the RTSP responses to one request (or one idle pass), written in order into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public synchronized void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public synchronized int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean isDidClose)
	{
		// Without a response there is nothing to mark, and the call is ignored.
		if (response != null)
			response.setDidClose(isDidClose);
	}

	// writes every pending message into the response body and empties the list
	public synchronized void serialize()
	{
		// Without a response, messages stay queued and nothing is written.
		if (response == null)
			return;
		try
		{
			OutputStream out = response.getOutputStream();
			for (RTSPResponseMessage message : messages)
				message.serialize(out);
			// The list is cleared only after every message was written; if writing throws, all of
			// them stay in the list.
			messages.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessages.class).error("RTSPResponseMessages.serialize: " + e.toString());
		}
	}

	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
