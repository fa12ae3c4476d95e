/*
 * Listener that receives each RTPSAPEvent passed to onRTPSAPEvent.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent event);
}
