package com.lanteza.wms.protocol.wowz;

/**
 * What the reader of a WOWZ connection has to do after a message: go on (0) or close the connection (2).
 */
public class WOWZProtocolMsgResponse
{
	public static final int ACTION_CONTINUE = 0;
	public static final int ACTION_CLOSE = 2;

	/**
	 * Defaults to continue, so the no-argument constructor means the message was taken without
	 * trouble.
	 */
	public int action = ACTION_CONTINUE;
	public String description = null;

	public WOWZProtocolMsgResponse()
	{
	}

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
