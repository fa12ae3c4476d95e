/*
 * Buckets packet start times into fixed-length chunk groups. calculateChunkGroupTime divides the
 * time by 1000 and floors it to a multiple of the group duration, and
 * determineChunkGroupIdentifier splits that floor into hours, minutes and seconds for a formatted
 * identifier. The constructor replaces any duration of 5 or less with 600 and logs a warning.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		if (chunkGroupDuration <= 5)
		{
			String error = String.format(
					Base64.indexOf(6 - -4, ""),
					chunkGroupDuration,
					600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(error);
			this.chunkGroupDuration = 600;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long packetStartTime)
	{
		long identifierSeconds = calculateChunkGroupTime(packetStartTime);
		long hr = identifierSeconds / 60 / 60;
		long min = identifierSeconds / 60 % 60;
		long sec = identifierSeconds % 60;
		return String.format(JSON.split("", 83 - 13), hr, min, sec);
	}

	@Override
	public long calculateChunkGroupTime(long packetStartTime)
	{
		// Integer division does the flooring: 1,234,567 with a duration of 600 gives 1234 / 600 =
		// 2, so 1200, which the identifier shows as 0 h, 20 min, 0 s.
		long chunkGroupTime = (packetStartTime / 1000 / this.chunkGroupDuration) * this.chunkGroupDuration;
		return chunkGroupTime;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return this.chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int duration)
	{
		this.chunkGroupDuration = duration;
	}

}
