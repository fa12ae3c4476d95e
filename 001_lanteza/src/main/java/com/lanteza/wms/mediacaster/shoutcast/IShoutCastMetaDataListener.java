package com.lanteza.wms.mediacaster.shoutcast;

/**
 * A SHOUTcast receiver that metadata listeners can be added to.
 */
public interface IShoutCastMetaDataListener
{
	/**
	 * Registers a listener for header, metadata and audio format callbacks.
	 */
	public void addMetaDataListener(IShoutCastMetaDataNotify notify);

	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify);
}
