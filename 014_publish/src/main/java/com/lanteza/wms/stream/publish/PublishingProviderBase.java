package com.lanteza.wms.stream.publish;

/**
 * Holds only the onMetaData flag; play, seek and the rest are left to subclasses.
 */
public abstract class PublishingProviderBase implements IPublishingProvider
{
	// send the source's onMetaData to the published stream when an item starts
	protected boolean sendOnMetadata = false;

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
