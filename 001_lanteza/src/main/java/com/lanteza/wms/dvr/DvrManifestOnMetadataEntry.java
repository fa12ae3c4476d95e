/*
 * Manifest entry that carries an optional chunk artifact and a raw byte payload alongside the
 * common entry fields. serialize writes these as a versioned binary record.
 * getManifestRepresentation builds the text form from the shared prefix, the stop time, the
 * artifact and the encoded payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;

	protected DvrChunkArtifact artifact;
	protected byte[] data;

	/**
	 * @return the artifact
	 */
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}

	public DvrManifestOnMetadataEntry(int streamIndex, long chunkIndex, long utcTime, long startTimecode, DvrChunkArtifact artifact, byte[] data)
	{
		super(0, streamIndex, chunkIndex, chunkIndex, utcTime, startTimecode);
		this.artifact = artifact;
		this.data = data;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Record: byte 2, type and index ints, dvrStart, packetTime and utcTime longs, then
			// the artifact block and the payload block.
			dos.writeByte(2);

			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			if (artifact != null)
			{
				// writeBytes keeps the low eight bits of each char, so the char count written
				// before it equals the number of bytes that follow.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);

				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);

				dos.writeInt(artifact.size);
			}
			else
			{
				// Without an artifact the block is three zero ints: empty container, empty name
				// and size 0.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			// Null and empty payloads both serialize as a single zero length.
			if (data != null && data.length > 0)
			{
				dos.writeInt(data.length);
				dos.write(data);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-9 - 19, "")+ e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String retval = "";

		String timeRep = String.format(JSON.split("", 1089 / 219), Base64.indexOf(3 * 39, ""), dvrStop);
		String artifactRep = getArtifactsTextRepresentation();
		String dataRep = String.format(Base64.indexOf(53 * 55, ""), Base64.indexOf(-13 - 14, ""), encodeBytes(data));

		// Pieces are joined in a fixed order, after the prefix shared by all entry types.
		retval = getCommonInitialTextRepString() + timeRep + artifactRep + dataRep + JSON.split("", 42 - 9);

		return retval;
	}

	/**
	 * Empty when there is no artifact, so the text form then simply leaves it out.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String s = "";

		if (artifact != null)
		{
			s = String.format(Base64.indexOf(-1 - 36, ""), JSON.split("", 95 - 4), artifact.size, Base64.indexOf(7 * 35, ""), artifact.artifact);
		}

		return s;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.split("", 20 - 6), JSON.split("", -44 - -6), type, index, dvrStart, artifact, data.length);
	}
}
