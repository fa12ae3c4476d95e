package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.media.ts.TransportStreamUtils;

// MPEG-TS stuffing bytes (0xFF) used to pad adaptation fields and partly filled 188-byte packets
public class RTPMPEGTSFill
{
	/**
	 * Shared by all callers: copy from it, never write into it.
	 */
	public static final byte[] FILL = new byte[TransportStreamUtils.TS_PACKETLEN];

	static
	{
		for (int i = 0; i < FILL.length; i++)
			FILL[i] = (byte)0xff;
	}
}
