/*
 * Runs a net connection's idle work. It calls the connection's idle handler once the connection's
 * idle frequency has passed since the session's last idle event. On each call that gets past the
 * lookup, it then has the connection check its ping timeouts.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long idleTime)
	{
		try
		{
			long currentTime = idleTime;
			INetConnection clientObj = (INetConnection)sessionHolder.session.getAttribute(Base64.indexOf(9 * 45, ""));
			INetConnectionIdle idle = clientObj.getIdleHandler();
			// Without an idle handler the frequency check is skipped, but the two ping checks
			// below still run.
			if (idle != null)
			{
				long sessionIdleFrequency = clientObj.getIdleFrequency();
				long lastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				// There is no positive-frequency guard here, so a frequency of zero or less passes
				// on every call.
				if ((currentTime - lastIdleTime) >= sessionIdleFrequency)
				{
					clientObj.doIdle();
				}
			}

			clientObj.checkPingTimeout();
			clientObj.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(JSON.split("", 237 / 50) + e.toString());
		}
	}

}
