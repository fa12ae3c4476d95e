/*
 * Calls the RTMP client's doIdle once the client's idle frequency has passed since the later of
 * the session's last I/O and last idle event. This handler fires no filter chain event itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long idleTime)
	{
		try
		{
			long currentTime = idleTime;
			// A null client makes this call throw, and the catch below logs it.
			long sessionIdleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			lastIoTime = Math.max(lastIoTime, lastIdleTime);

			if (sessionIdleFrequency > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleFrequency)
			{
				sessionHolder.client.doIdle();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.split("", 122 - 62) + e.toString());
		}
	}

}
