/*
 * Recognises H.264 SEI messages that carry CEA-608 caption data and removes them from a message
 * set. A message counts as captions when its payload type is registered user data and its payload
 * begins with the caption start code, followed by the caption user data type byte.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;

import java.util.List;

public class CEA608SEIMessageUtils
{
	// SEI payload type of registered ITU-T T.35 user data, which carries ATSC A/53 captions
	public static final int PAYLOADTYPE_USER_DATA_REGISTERED = 4;

	public static boolean isCEA608Captions(H264SEIMessage message)
	{
		if (message.getPayloadType() != PAYLOADTYPE_USER_DATA_REGISTERED)
			return false;
		byte[] start = ClosedCaptionCEA608Utils.SEI_STARTCODE;
		// The comparison is <= so that at least one byte follows the start code, because the final
		// check reads that byte.
		if (message.getPayloadLen() <= start.length)
			return false;
		byte[] buffer = message.getPayloadBuffer();
		int offset = message.getPayloadOffset();
		for (int i = 0; i < start.length; i++)
		{
			if (buffer[offset + i] != start[i])
				return false;
		}
		return (buffer[offset + start.length] & 0xff) == ClosedCaptionCEA608Utils.SEI_USER_DATA_TYPE_CC;
	}

	// removes the caption messages; returns how many were removed
	public static int removeCEA608Captions(H264SEIMessages seiMessages)
	{
		int removed = 0;
		List<H264SEIMessage> messages = seiMessages.getMessagesByPayloadType(PAYLOADTYPE_USER_DATA_REGISTERED);
		for(H264SEIMessage message : messages)
		{
			// A message is counted only when removeMessage reports success, and the set is marked
			// modified only when the count is above zero.
			if (isCEA608Captions(message) && seiMessages.removeMessage(message))
				removed++;
		}
		if (removed > 0)
			seiMessages.setModified(true);
		return removed;
	}
}
