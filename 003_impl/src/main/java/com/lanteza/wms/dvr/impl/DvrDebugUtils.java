/*
 * Logs a DVR chunk's video, audio and data holders: one summary line per track, then one line per
 * leaf packet found by walking the groups.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	public static void logChunk(WMSLogger logger, Level level, String message, int vDuration, DvrPacketHolder vPackets, int aDuration, DvrPacketHolder aPackets, int dDuration, DvrPacketHolder dPackets)
	{
		// A null holder still gets its summary line, with "null" in the text.
		logger.log(level, message + " video[duration:" + vDuration + "] " + vPackets);
		logPacketHolder(logger, level, message + " video", vPackets);
		logger.log(level, message + " audio[duration:" + aDuration + "] " + aPackets);
		logPacketHolder(logger, level, message + " audio", aPackets);
		logger.log(level, message + " data[duration:" + dDuration + "] " + dPackets);
		logPacketHolder(logger, level, message + " data", dPackets);
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String message, DvrPacketHolder holder)
	{
		if (holder == null)
			return;
		if (!holder.isGroup())
		{
			AMFPacket packet = holder.getPacket();
			// A holder without a packet logs size 0.
			logger.log(level, message + " packet type:" + holder.getType() + " codec:" + holder.getCodec() + " key:" + holder.isKey() + " config:" + holder.isCodecConfig() + " tc:" + holder.getPacketTimecode() + " utc:" + holder.getUtcTimecode() + " size:" + (packet == null ? 0 : packet.getSize()));
			return;
		}
		// Each group level counts its children from 0, so nesting yields labels like
		// "video[0][2]".
		int i = 0;
		for (DvrPacketHolder h : holder.getHolders())
			logPacketHolder(logger, level, message + "[" + (i++) + "]", h);
	}
}
