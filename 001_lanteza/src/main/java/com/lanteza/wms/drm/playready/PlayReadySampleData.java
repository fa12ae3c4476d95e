/*
 * Buffers encryption results and, when asked, turns them into byte entries while keeping an entry
 * count and a total size. Every getter for fragments, count, size or the sub-sample flag calls
 * flush first, so results added since the last read are encoded before the value comes back. Key
 * id and algorithm id are plain settings. The IV length is also a setting, but flush overwrites it
 * with the length of each IV it copies.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

// The per sample entries of a PIFF sample encryption box: the IV of each sample and, when any sample
// has sub-samples, a 16 bit entry count followed by 16 bit clear and 32 bit encrypted byte counts.
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> pending = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;

	public void add(PlayReadyEncryptionResult result)
	{
		// Null results are ignored and produce no entry.
		if (result != null)
			pending.add(result);
	}

	// turns the samples added so far into the box entries
	public void flush()
	{
		if (pending.isEmpty())
			return;
		for(PlayReadyEncryptionResult result : pending)
		{
			if (result.hasSegments())
				subSamples = true;
		}
		for(PlayReadyEncryptionResult result : pending)
		{
			byte[] iv = result.getIv();
			int len = (iv == null ? 0 : iv.length);
			List<PlayReadySubSampleInfo> segments = result.getSegments();
			if (subSamples)
				len += 2 + (segments.size() * 6);
			byte[] entry = new byte[len];
			int pos = 0;
			if (iv != null)
			{
				System.arraycopy(iv, 0, entry, 0, iv.length);
				pos = iv.length;
				ivLen = iv.length;
			}
			if (subSamples)
			{
				// The segment count is written as 16 bits, big-endian; counts above 65535 keep
				// only their low 16 bits.
				entry[pos++] = (byte)((segments.size() >> 8) & 0xff);
				entry[pos++] = (byte)(segments.size() & 0xff);
				for(PlayReadySubSampleInfo segment : segments)
				{
					// The clear byte count is written as 16 bits and the encrypted count as 32
					// bits, both big-endian; a clear count above 65535 loses its high bits.
					entry[pos++] = (byte)((segment.bytesClear >> 8) & 0xff);
					entry[pos++] = (byte)(segment.bytesClear & 0xff);
					entry[pos++] = (byte)((segment.bytesEncrypted >> 24) & 0xff);
					entry[pos++] = (byte)((segment.bytesEncrypted >> 16) & 0xff);
					entry[pos++] = (byte)((segment.bytesEncrypted >> 8) & 0xff);
					entry[pos++] = (byte)(segment.bytesEncrypted & 0xff);
				}
			}
			fragments.add(new PacketFragment(entry, 0, entry.length));
			size += entry.length;
			count++;
		}
		// Clearing the pending list keeps a later flush from encoding these results a second time.
		pending.clear();
	}

	public List<PacketFragment> getFragments()
	{
		flush();
		return fragments;
	}

	public int getCount()
	{
		flush();
		return count;
	}

	public int getSize()
	{
		flush();
		return size;
	}

	public boolean isSubSamples()
	{
		flush();
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}
}
