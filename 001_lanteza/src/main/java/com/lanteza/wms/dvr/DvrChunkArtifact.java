/*
 * A plain holder with public, mutable fields; getPath joins container and artifact with
 * IDvrFileSystem.separator, and toString formats all three fields.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * A stored chunk artifact: its container, artifact name and size.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;
	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		// A null container or artifact is joined as the text null.
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		String tostring = String.format(JSON.split("", -51 - -20), container, artifact, size);
		return tostring;
	}
}
