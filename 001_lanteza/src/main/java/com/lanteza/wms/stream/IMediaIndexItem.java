/*
 * Contract for an item in a media index. It tracks a last-access time, a checksum computed from a
 * random-access reader, an extent and an end-reached flag, and it can be cloned.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getExtent();
	public boolean isHitEnd();
	public IMediaIndexItem clone();
}
