/*
 * Declares an alignment resolver with two steps: creating the alignment, then updating it.
 */
package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
