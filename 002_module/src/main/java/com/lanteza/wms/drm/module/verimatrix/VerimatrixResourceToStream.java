/*
 * A resource plus per-stream rotation state; equality still uses only the inherited position id.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int resourceIndex = -1;
	public int rotateInterval = -1;
	public int liveRotateCount = 0;
	public int vodRotateCount = 0;
}
