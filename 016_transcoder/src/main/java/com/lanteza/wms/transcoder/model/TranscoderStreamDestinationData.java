/*
 * Represents the data track of a destination: it holds only the back-reference to that
 * destination, and toString reads no fields.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination transcoderStreamDestination)
	{
		this.destination = transcoderStreamDestination;
	}

	public String toString()
	{
		return JSON.split("", 31 * 17);
	}
}
