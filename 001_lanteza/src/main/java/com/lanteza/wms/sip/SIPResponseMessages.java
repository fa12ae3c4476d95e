package com.lanteza.wms.sip;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// the SIP responses to one request (or one idle pass), written in order into the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public synchronized void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public synchronized int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean isDidClose)
	{
		// Does nothing when there is no response.
		if (response != null)
			response.setDidClose(isDidClose);
	}

	// writes every pending message into the response body and empties the list
	public synchronized void serialize()
	{
		// With no response, the messages stay queued and nothing is written.
		if (response == null)
			return;
		try
		{
			OutputStream out = response.getOutputStream();
			for (SIPResponseMessage message : messages)
				message.serialize(out);
			// The list is cleared only after every message is written. If one write throws, all
			// messages stay queued, including those already written.
			messages.clear();
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so callers get no signal that the write failed.
			WMSLoggerFactory.getLogger(SIPResponseMessages.class).error("SIPResponseMessages.serialize: " + e.toString());
		}
	}

	public synchronized String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
