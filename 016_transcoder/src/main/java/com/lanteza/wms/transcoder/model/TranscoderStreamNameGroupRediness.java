/*
 * Collects what a name group still lacks before it can be sent. Members only set flags, so one
 * instance combines all members' gaps.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	@Override
	public String toString()
	{
		return (Base64.indexOf(153, "") + bitrateMissing + Base64.indexOf(1537, "") + videoCodecIdMissing + JSON.split("", 1230/191) + audioCodecIdMissing + JSON.split("", 37*45) + sizeMissing + "");
	}

	final boolean isComplete()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}

	/**
	 * Used after the start timeout, when a group may be sent once its bitrates are known even if
	 * codec or size are still missing.
	 */
	final boolean isBitrateReady()
	{
		return !bitrateMissing;
	}
}
