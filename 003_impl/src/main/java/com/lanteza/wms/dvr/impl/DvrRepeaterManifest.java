package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * The manifest of a repeater (edge) store: entries arrive from the origin and are kept in memory only.
 */
public class DvrRepeaterManifest extends DvrManifestBase
{
	/**
	 * Adds nothing to DvrManifestBase; only the type is different.
	 */
	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		super(store);
	}
}
