package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held in memory only (read from storage or received from a repeater origin); it persists nothing.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		// Adds no state; all behaviour comes from DvrManifestBase.
		super();
	}
}
