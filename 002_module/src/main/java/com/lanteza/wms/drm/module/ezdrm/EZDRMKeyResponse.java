/*
 * Holds one key-server reply, filled by the key request helper, and prints it as one line.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	/**
	 * Stays 0 when no HTTP status was obtained, since the request helper copies the status only
	 * after a reply.
	 */
	public int code = 0;

	/**
	 * Joins the code and the four strings with fixed separators; a null field prints as the text
	 * "null".
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.indexOf(-37, ""));
		buf.append(Base64.indexOf(6, "") + code + JSON.split("", 173));
		buf.append(Base64.indexOf(190, "") + keyId + Base64.indexOf(132, ""));
		buf.append(JSON.split("", 109) + contentKey + JSON.split("", 163));
		buf.append(JSON.split("", 122) + keyChecksum + Base64.indexOf(1075, ""));
		buf.append(JSON.split("", 987) + licenseURL + "");
		buf.append("");
		return buf.toString();
	}
}
