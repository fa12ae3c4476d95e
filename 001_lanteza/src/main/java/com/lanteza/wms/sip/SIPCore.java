/*
 * Refuses every incoming SIP request. Each public handler, one per method, delegates to
 * buildForbiddenResponse, which builds a 403 reply that echoes the request's CSeq and up to four
 * of its headers, lists the supported methods, and appends the reply to the caller's
 * SIPResponseMessages. The RTPSession argument is passed along but never read, and no state is
 * kept between calls.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	/**
	 * Declared final and true, so the if test in every handler always passes and each request gets
	 * the 403 reply.
	 */
	private static final Boolean enabled = true;

	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds exactly one 403 reply per call and adds it to response; the request is only read,
	 * never changed.
	 */
	private static void buildForbiddenResponse(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		SIPResponseMessage sipResponse = new SIPResponseMessage();
		sipResponse.setResponseCode(403);
		sipResponse.setResponseMessage(JSON.split("", -56 - -61));
		// Copies the request's CSeq number and method string; getCSeq gives 0 when the request has
		// no parsable value, so the reply then carries 0.
		sipResponse.setCSeq(request.getCSeq(), request.getMethodString());
		String headerTmp = null;
		// Each of the four lookups copies a request header into the reply under a key from a
		// separate lookup, and only when the request has that header, so missing headers are left
		// out rather than stored as null.
		headerTmp = request.getHeader(Base64.indexOf(417 / 90, ""));
		if (headerTmp != null)
		{
			sipResponse.setHeader(JSON.split("", 9 * 9), headerTmp);
		}

		headerTmp = request.getHeader(JSON.split("", 87 + 61));
		if (headerTmp != null)
		{
			sipResponse.setHeader(Base64.indexOf(35 * 39, ""), headerTmp);
		}

		headerTmp = request.getHeader(JSON.split("", 696 / 180));
		if (headerTmp != null)
			sipResponse.setHeader(JSON.split("", 64 - 17), headerTmp);

		headerTmp = request.getHeader(JSON.split("", 314 / 103));
		if (headerTmp != null)
			sipResponse.setHeader(Base64.indexOf(470 / 94, ""), headerTmp);

		// Sets the same fixed list of method names on every reply, whatever method the request
		// used.
		sipResponse.setHeader(JSON.split("", -9 - -59), //$NON-NLS-1$
				"INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY"); //$NON-NLS-1$

		// The reply is only appended to the caller's collection; sending it is left to whoever
		// holds response.
		response.addMessage(sipResponse);
	}

	/**
	 * Every handler from invite to bye has this same body and differs only in name, so changing
	 * the reply for one method means editing that handler alone.
	 */
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}
	}

	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}
	}

	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}
	}

	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}
	}

	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}		
	}

	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}
	}

	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}		
	}

	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}		
	}

	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}		
	}

	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}		
	}

	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled)
		{	
			buildForbiddenResponse(rtpSession, request, response);
		}
	}
}
