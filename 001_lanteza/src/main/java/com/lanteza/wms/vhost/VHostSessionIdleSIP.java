/*
 * Raises a BOTH_IDLE event on a SIP session by the same rule as the RTSP handler. The RTP
 * session's idle frequency is found through the session's info and cached here, and when positive
 * it overrides the vhost's RTP idle frequency.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 marks the value as not yet found. Any later non-negative result is kept for the life of
	 * this handler.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long idleTime)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;

			if (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.split("", 942 / 222));
				if (sessionInfo != null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					if (rtspSessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null)
						{
							int timeout = rtpSession.getIdleFrequency();
							if (timeout >= 0)
								sessionIdleTimeout = timeout;
						}
					}
				}
			}

			long currentTime = idleTime;
			long sessionIdleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// For example, a cached 20000 replaces the vhost value, while a cached 0 or an unfound
			// -1 keeps it. A resulting frequency of zero or less turns the event off.
			if (sessionIdleTimeout > 0)
				sessionIdleFrequency = sessionIdleTimeout;

			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

			lastIoTime = Math.max(lastIoTime, lastIdleTime);

			if (sessionIdleFrequency > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.split("", 63 * 15) + e.toString());
		}
	}

}
