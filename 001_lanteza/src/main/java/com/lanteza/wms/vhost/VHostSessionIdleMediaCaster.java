/*
 * Raises a BOTH_IDLE event on a media caster session once the caster's own idle timeout has passed
 * with no I/O and no earlier idle event. Failures are logged, not thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long idleTime)
	{
		try
		{
			long currentTime = idleTime;
			// If the session has no such attribute, this is null and the next call throws. The
			// catch below then logs the exception and no check is made.
			IMediaCaster sessionMediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(JSON.split("", 562 / 126));
			long sessionIdleTimeout = sessionMediaCaster.getIdleTimeout();
			long lastIoTime = sessionHolder.session.getLastIoTime();
			long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			lastIoTime = Math.max(lastIoTime, lastIdleTime);

			// A timeout of zero or less turns the check off. A zero time means neither I/O nor an
			// idle event has been recorded yet.
			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.indexOf(-7 - 48, "") + e.toString());
		}
	}

}
