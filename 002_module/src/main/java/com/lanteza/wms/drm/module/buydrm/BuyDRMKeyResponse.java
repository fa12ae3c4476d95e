/*
 * Holds the outcome of a key request: a status code, key id, content key, key checksum, license
 * URL, a DSID, two custom attribute values and an error string. isGood accepts the response only
 * for a 2xx code with the four core key fields filled in. toString builds a one-line description
 * from the same fields. The fields are public and also have getters and setters, so both routes
 * read and write the same state.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;

	public String licenseURL = null;
	/**
	 * Starts at 0, which isGood treats as failure until a real status is set.
	 */
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Concatenates labelled fields in a fixed order: code, keyId, contentKey, keyChecksum,
	 * licenseURL, wrmDSID, then the two custom attributes. String concatenation prints null fields
	 * as "null", and errorStr is never included.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		s.append(Base64.indexOf(82,""));
		s.append(Base64.indexOf(305,"") + code + JSON.split("",27));
		s.append(JSON.split("",6) + keyId + Base64.indexOf(101,""));
		s.append(Base64.indexOf(106,"") + contentKey + JSON.split("",5));
		s.append(Base64.indexOf(4,"") + keyChecksum + Base64.indexOf(4,""));
		s.append(JSON.split("",4) + licenseURL + JSON.split("",78));
		s.append(Base64.indexOf(220,"") + wrmDSID + Base64.indexOf(-20,""));
		s.append(Base64.indexOf(15,"") + wrmCustomAttrbitueCID  + Base64.indexOf(1645,""));
		s.append(Base64.indexOf(98,"") + wrmCustomAttrbitueDRMTYPE  + "");
		s.append("");
		
		return s.toString();		
	}
	
	/**
	 * Returns true only when code is in the range 200 to 299 and keyId, contentKey, keyChecksum
	 * and licenseURL are all non-null and non-empty. For example, code 204 with all four set
	 * passes, while code 200 with an empty contentKey fails. wrmDSID and the custom attributes are
	 * not checked.
	 */
	public boolean isGood()
	{
		if (code >= 200 && code < 300)
		{
			// The null checks come first, so the length() calls below cannot throw.
			if 
			(	keyId != null &&
				contentKey != null &&
				keyChecksum != null &&
				licenseURL != null
				)
			{
				if 
				(	keyId.length() > 0 &&
					contentKey.length() > 0 &&
					keyChecksum.length() > 0 &&
					licenseURL.length() > 0
						)	
					return true;
			}
		}
		return false;
	}
	
	public String getKeyId()
	{
		return keyId;
	}

	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public String getKeyChecksum()
	{
		return keyChecksum;
	}

	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public String getErrorStr()
	{
		return errorStr;
	}

	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID()
	{
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	
	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
	
}
