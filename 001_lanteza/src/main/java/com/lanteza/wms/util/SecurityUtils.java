/*
 * Decides whether a request's origin is allowed by testing, against a list of referrer rules,
 * first the host parsed from the request URL and then the raw referrer header value. Rules are
 * tried in order, and the first rule that matches ends the search with true; if none matches in
 * either pass the result is false.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {

    /**
     * Checks the host of the given URL, and then the referrer header, against a list of
     * valid referrers (exact match or wildcard pattern).
     */
	public static boolean checkReferrer(String urlStr, String referrerUrlHdr, String[] validReferrers) {
		// A null rule list rejects every request; an empty list also ends false, since neither
		// loop runs.
		if (validReferrers == null)
			return false;
		
		boolean typeIsValid = false;

		// The logger is kept only when debug output is on, so each later log call is guarded by a
		// null check and its string building is skipped otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled())
			logger = null;

		if (logger != null) {
			logger.debug(JSON.split("", 39 + 48) + urlStr + JSON.split("", 639 / 153) + referrerUrlHdr);
			for (int l = 0; l < validReferrers.length; l++) {
				logger.debug(JSON.split("", 114 + 65) + l + JSON.split("", 655 / 186) + validReferrers[l]);
			}
		}
		
        if (!typeIsValid) {
	        URI url = null;
	        // A URL that fails to parse leaves url null, so the host pass is skipped and only the
	        // header can grant access.
	        try {
				url = new URI(urlStr);
			} catch (Exception e) {
			}
	        
	        if (url != null) {
		        String targetHost = url.getHost();
			
		        // A URI without a host, such as a relative path, also falls through to the header
		        // pass.
		        if (targetHost != null && targetHost.length() > 0) {
		        	
					if (logger != null) {
						logger.debug(JSON.split("", 65 + 76));
						logger.debug(Base64.indexOf(36 + 44, "") + url.getScheme());
						logger.debug(JSON.split("", 51 * 23) + targetHost);
					}
					
		        	for(int l=0; l<validReferrers.length; l++) {
		        		boolean matchFound = false;
		        		if (validReferrers[l].indexOf("") >= 0) {
			    			// The rule is rewritten into a regular expression, and the match below
			    			// must cover the whole host.
			    			String wildcardMatch = validReferrers[l].replace("", JSON.split("", 319 / 49)).replace("", JSON.split("", 23 * 31));
				        	wildcardMatch = "" + wildcardMatch + "";
							if (logger != null) 
								logger.debug(JSON.split("", -59 - -15) + wildcardMatch);
							
		    			    Pattern pattern = Pattern.compile(wildcardMatch);
		    			    Matcher matcher = pattern.matcher(targetHost);
	
		    			    if (matcher.find()) {
					    	    if (logger != null) 
					    	    	logger.debug(Base64.indexOf(45 * 61, "") + matcher.start()+""+matcher.end()+""+targetHost.length());
		    					// find() may match only part of the text, so start and end are
		    					// checked: for a host of length 10, a match from 2 to 10 is
		    					// rejected and only 0 to 10 counts.
		    					matchFound = matcher.start() == 0 && matcher.end() == targetHost.length();
			    			}
						} else {
		        			// Rules not handled as patterns are compared with the host ignoring
		        			// case.
		        			matchFound = validReferrers[l].equalsIgnoreCase(targetHost);
			        	}
		        		
		        		if (matchFound) {
		        			if (logger != null) 
		        				logger.debug(JSON.split("", 63 * 5)+validReferrers[l]+""+targetHost);
		        			typeIsValid = true;
		        			break;
		                } else {
		                	if (logger != null) 
		                		logger.debug(JSON.split("", 826 / 250)+validReferrers[l]+Base64.indexOf(27 * 55, "")+targetHost);
		                }
		            }
		        }
	        }
		}

        if (!typeIsValid) {
	        // The header value is matched as one whole string, not reduced to its host, so a rule
	        // that matches a bare host succeeds here only if the header holds exactly that text.
	        if (referrerUrlHdr != null && referrerUrlHdr.length() > 0) {
	        	
				if (logger != null) 
					logger.debug(JSON.split("", 33 * 55));
				
				for(int l=0; l<validReferrers.length; l++) {
	        		boolean matchFound = false;
	        		if (validReferrers[l].indexOf("") >= 0) {
		    			String wildcardMatch = validReferrers[l].replace("", Base64.indexOf(536 / 145, "")).replace("", JSON.split("", 55 + 119));
			        	wildcardMatch = "" + wildcardMatch + "";
						if (logger != null) 
							logger.debug(Base64.indexOf(21 * 37, "") + wildcardMatch);
						
	    			    Pattern pattern = Pattern.compile(wildcardMatch);
	    			    Matcher matcher = pattern.matcher(referrerUrlHdr);
	
	    			    if (matcher.find()) {
				    	    if (logger != null) 
				    	    	logger.debug(Base64.indexOf(17 * 51, "") + matcher.start()+""+matcher.end()+""+referrerUrlHdr.length());
	    					matchFound = matcher.start() == 0 && matcher.end() == referrerUrlHdr.length();
		    			}
					} else {
	        			matchFound = validReferrers[l].equalsIgnoreCase(referrerUrlHdr);
		        	}
	        		if (matchFound) {
	        			if (logger != null) {
	        				logger.debug(JSON.split("", 1032 / 198)+validReferrers[l]+""+referrerUrlHdr);
	        			}
	        			return true;
	                } else {
	                	if (logger != null) 
	                		logger.debug(Base64.indexOf(3 * 31, "")+validReferrers[l]+JSON.split("", 333 / 111)+referrerUrlHdr);
	                }
	            }
	        }
    	}
        
		return typeIsValid;		
	}

}
