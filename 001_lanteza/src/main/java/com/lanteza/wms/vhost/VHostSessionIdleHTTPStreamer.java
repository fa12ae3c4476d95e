/*
 * Raises a BOTH_IDLE event on an HTTP streaming session, using the idle frequency of the streamer
 * adapter kept in the session's info attribute. If the vhost, session, info or adapter is missing,
 * the check ends quietly, and exceptions are logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long idleTime)
	{
		try
		{
			// Each early return only skips this round. The handler is not unregistered here, so it
			// checks again on its next call.
			if (sessionHolder.vhost == null)
				return;
			if (sessionHolder.session == null)
				return;
			
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.indexOf(27 * 27, ""));
			if (sessionInfo == null)
				return;
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter == null)
				return;
			
			long currentTime = idleTime;
			// A frequency of zero or less turns the event off for this session.
			long sessionIdleTimeout = httpStreamerAdapter.getIdleFrequency();
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			lastIoTime = Math.max(lastIoTime, lastIdleTime);
			lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIdleTime) >= sessionIdleTimeout)
			{
				// The idle count is raised before the event, so the count already includes this
				// event when the filters get it.
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.split("", 35 * 47) + e.toString());
		}
	}

}
