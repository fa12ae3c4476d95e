package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

// hands out random 32-bit RTP SSRC identifiers (RFC 3550 8.1), none twice while the server runs
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();
	/**
	 * Never shrinks, so an SSRC is returned at most once per process.
	 */
	private Set<Long> used = new HashSet<Long>();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		while (true)
		{
			// Masking gives an unsigned value in 0..2^32-1; zero and values already handed out are
			// drawn again.
			long ssrc = random.nextInt() & 0xffffffffL;
			if (ssrc != 0 && used.add(new Long(ssrc)))
				return ssrc;
		}
	}
}
