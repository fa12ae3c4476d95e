/*
 * Names the three time scales used by playlist requests and time maps.
 */
package com.lanteza.wms.dvr;

public interface IDvrConstants
{
	public enum DvrTimeScale
	{
		DVR_TIME, PACKET_TIME, UTC_TIME
	}
}
