/*
 * Manifest entry that ties a chunk index to a TimeMapRecord, passing code 998 and dvrStart twice
 * to the superclass. It writes a versioned binary record with the mapping nested as a
 * length-prefixed blob. Its text form is built from the shared prefix, the chunk index, the
 * mapping's DVR time and, when set, its name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestTimeMapEntry> logClass = DvrManifestTimeMapEntry.class;

	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int streamId, int chunkIndex, long dvrStart, long packetTime, long utcTime, TimeMapRecord timeMapping)
	{
		super(998, streamId, dvrStart, dvrStart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}

	public TimeMapRecord getTimeMapping()
	{
		return timeMapping;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	@Override
	public String getManifestRepresentation()
	{
		String timemapRep = String.format(JSON.split("", 828 / 253), Base64.indexOf(30 - -11, ""), chunkIndex, JSON.split("", 162 / 46), timeMapping.dvrTime);

		String nameRep = "";

		// The name part is added only for a non-empty name.
		if (!StringUtils.isEmpty(timeMapping.name))
		{
			nameRep = String.format(Base64.indexOf(57 - 39, ""), JSON.split("", 13 * 61), timeMapping.name);
		}

		return getCommonInitialTextRepString() + timemapRep + nameRep + Base64.indexOf(878 / 200, "");
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(2); // version

			// After the version: type, index, dvrStart, the chunk index as an int, packetTime and
			// utcTime, then the mapping block.
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeInt(chunkIndex);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);

			// A missing mapping is written as length 0 with no bytes after it.
			if (timeMapping == null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The buffer is sized from getSerializeSize and filled from offset 0, so the
				// length written matches the bytes that follow.
				int len = timeMapping.getSerializeSize();
				byte[] buf = new byte[len];
				timeMapping.serialize(buf, 0);
				dos.writeInt(len);
				dos.write(buf);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(11 * 49, "") + e.toString());
			e.printStackTrace();
		}

	}

	@Override
	public String toString()
	{
		return String.format(JSON.split("", 23 * 63), Base64.indexOf(554 / 113, ""), type, index, dvrStart, chunkIndex, timeMapping);
	}
}
