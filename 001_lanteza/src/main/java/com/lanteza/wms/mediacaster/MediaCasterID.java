package com.lanteza.wms.mediacaster;

/**
 * Counter handing out media caster ids; callers synchronize on it.
 */
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int start)
	{
		this.mediaCasterID = start;
	}

	public int incMediaCasterID()
	{
		// Returns the current id and then advances it, so the first call gives start.
		return mediaCasterID++;
	}
}
