/*
 * Raises a MINA BOTH_IDLE event on an HTTP session once the vhost keep-alive timeout has passed
 * with no I/O and no earlier idle event, and logs any exception instead of throwing it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long idleTime)
	{
		try
		{
			long currentTime = idleTime;
			long sessionIdleTimeout = sessionHolder.vhost.getKeepAliveTimeout();
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// The countdown starts from the later of the two times, so it fires once per period.
			// For example, with a timeout of 30000, I/O at 1000, idle at 20000 and now 50000, the
			// gap is 30000 and the event fires.
			lastIoTime = Math.max(lastIoTime, lastIdleTime);

			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.indexOf(11 * 3, "") + e.toString());
		}
	}

}
