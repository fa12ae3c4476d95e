/*
 * Key resource named by id, position and stream name. equals and hashCode use only the joined
 * position id, so the key, locations and access time don't affect identity.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	public long resourceId = -1;
	public long resourcePosition = 0;
	public String resourceStreamName = null;
	public byte[] key = null;
	public String location = null;
	public String locationBase = null;
	public long lastAccessTime = 0;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long resourcePosition, String resourceStreamName)
	{
		this.resourceId = resourceId;
		this.resourcePosition = resourcePosition;
		this.resourceStreamName = resourceStreamName;
	}

	public static String getPositionId(long resourceId, long resourcePosition, String resourceStreamName)
	{
		// Joins the parts with slashes: 12, 3 and "live" give "12/3/live", and a null name gives
		// "12/3/null".
		return resourceId + "/" + resourcePosition + "/" + resourceStreamName;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, resourcePosition, resourceStreamName);
	}

	public boolean equals(Object other)
	{
		// Also equal to a subclass instance with the same position id.
		return other instanceof VerimatrixResource && ((VerimatrixResource)other).getPositionId().equals(getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
