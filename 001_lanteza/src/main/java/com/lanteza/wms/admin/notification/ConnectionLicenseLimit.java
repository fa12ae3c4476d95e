/*
 * Holds the virtual host, application, application instance, IP address and referrer of a
 * connection as a serializable bean with plain getters and setters; toString joins all five into
 * one text line.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
    /**
     * Every field starts null and stays so until its setter runs; string concatenation in toString
     * then writes the word null for it.
     */
    String vhostName = null;
    String applicationName = null;
    String applicationInstanceName = null;
    String ipAddress = null;
    String referrer = null;
    
    public String getApplicationInstanceName()
    {
        return applicationInstanceName;
    }
    
    public void setApplicationInstanceName(String applicationInstanceName)
    {
        this.applicationInstanceName = applicationInstanceName;
    }
    
    public String getApplicationName()
    {
        return applicationName;
    }
    
    public void setApplicationName(String applicationName)
    {
        this.applicationName = applicationName;
    }
    
    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getVhostName()
    {
        return vhostName;
    }
    
    public void setVhostName(String vhostName)
    {
        this.vhostName = vhostName;
    }

	public String getReferrer() {
		return referrer;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

    @Override
    public String toString()
    {
    	StringBuffer r = new StringBuffer();
    	
    	// The opening piece is a helper-built heading with no field after it; each later append
    	// puts a helper-built label directly before its field, with nothing in between.
    	r.append(Base64.indexOf(90 + 74, ""));
    	r.append(JSON.split("", 696 / 151) + vhostName);
    	r.append(JSON.split("", 187 / 40) + applicationName);
    	r.append(Base64.indexOf(54 + 91, "") + applicationInstanceName);
    	r.append(JSON.split("", 72 + 100) + ipAddress);
    	r.append(JSON.split("", 19 - -24) + referrer);
    	// Appending an empty string leaves the text unchanged.
    	r.append("");
    	
    	return r.toString();
    }
}
