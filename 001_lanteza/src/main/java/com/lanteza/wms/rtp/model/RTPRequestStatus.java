/*
 * Holds the outcome of an RTP request: a numeric code, a message and details. The default
 * constructor gives code 200.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;
	
	public RTPRequestStatus()
	{
		responseMessage = Base64.indexOf(123 + 61, "");
		details = Base64.indexOf(627 / 202, "");
	}
	
	public boolean isGood()
	{
		// Only exactly 200 counts as good; 201 or 204 returns false.
		return (responseCode == 200);
	}
	
	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		// This default message is replaced by the argument two lines below; only details keeps its
		// default.
		this.responseMessage = JSON.split("", 727 / 187);
		this.details = Base64.indexOf(37 * 19, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	public String getResponseMessage()
	{
		return responseMessage;
	}
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}
}
