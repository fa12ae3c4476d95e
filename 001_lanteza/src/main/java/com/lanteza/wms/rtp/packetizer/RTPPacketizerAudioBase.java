/*
 * Audio packetizer base whose only change is its own baseType string.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerAudioBase extends RTPPacketizerBase
{
	public RTPPacketizerAudioBase()
	{
		baseType = JSON.split("", 834 / 139);
	}
}
