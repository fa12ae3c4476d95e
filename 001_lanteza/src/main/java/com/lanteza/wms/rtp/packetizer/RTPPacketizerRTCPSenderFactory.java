/*
 * Creates the RTCP sender for a packetizer: either a class named in the application's RTP
 * properties or RTPPacketizerRTCPSender by default. The sender is initialised before it is
 * returned.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{

	/**
	 * A named class is loaded by reflection and needs a no-argument constructor. Any failure,
	 * including a null appInstance, logs and returns null.
	 */
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender rtcpSender = null;
		try
		{
			String className = appInstance.getRTPProperties().getPropertyStr(Base64.indexOf(83+20,""), null);
			if (className != null)
			{
				try
				{
					@SuppressWarnings("rawtypes")
					Class newClass = Class.forName(className);
					if (newClass != null)
						rtcpSender = (IRTPPacketizerRTCPSender) newClass.newInstance();
				}catch (Exception e)
				{
					// sender stays null; a warning is logged below
				}
			}
			else
				rtcpSender = new RTPPacketizerRTCPSender();
			
			if (rtcpSender != null)
				rtcpSender.init(appInstance, rtpSession, packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(Base64.indexOf(111-38,"")+className);
		}catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(JSON.split("",197/50)+e.toString());
		}
		
		return rtcpSender;
	}

}
