/*
 * Runs a remote license check over HTTP and records its result for the rest of the server. cs runs
 * the first check on the caller's thread, after checking a byte key and gathering host details.
 * After that, pg starts an MR daemon thread each time checkIntervalMs has passed since
 * lastCheckTime. Each check tries a list of hosts in turn. For one host, checkHostAddress chains
 * authenticate, exchangeKey, validateSerial and sendReport on one SubSes and stops at the first
 * step that does not return csi_OK. Reports that cannot be sent are kept RC4-encrypted in a local
 * file and resent on a later successful session. Scheduling state (lastCheckTime, checkRunning,
 * checkThread) is shared between pg callers and MR and guarded by this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {
	/**
	 * Connect timeout in milliseconds, handed to HttpURLConnection.setConnectTimeout in
	 * sendHttpRequest; 8000 means 8 seconds. Read through gct and changed with sct.
	 */
	private int connectTimeout = 8000;
	
	/**
	 * Set by collectHostInfo to the product name, version and build text, then copied into every
	 * SubSes that checkHostAddress and runLicenseCheck create.
	 */
	private String wowzaVersion = null;
	/**
	 * Sorted, joined hardware addresses built by collectHostInfo, or a fallback text when no
	 * usable address was found.
	 */
	private String macAddress = null;
	/**
	 * Serial value read from MediaStreamBase.sinfo by collectHostInfo. validateSerial calls
	 * getBytes on it through SubSes, so a null here ends that step in csi_OtherFailure.
	 */
	private String serialNumber = null;
	/**
	 * Server GUID copied from Server by collectHostInfo and written into each report by
	 * buildReport.
	 */
	private String serverGuid = null;
	/**
	 * Session GUID copied from Server by collectHostInfo and written into each report by
	 * buildReport.
	 */
	private String sessionGuid = null;
	/**
	 * -1 means cs has not yet finished a check with csi_OK, and pg does nothing while it holds
	 * that value. It is set again by pg when a thread starts and by cs on success.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while an MR thread is running, so pg never starts a second concurrent check. MR clears
	 * it under the same monitor that pg locks.
	 */
	private boolean checkRunning = false;
	/**
	 * Number of reports built so far. buildReport writes the current value before incrementing it,
	 * so the first report carries 0.
	 */
	private int runCount = 0;
	/**
	 * Default interval of one hour (60*60*1000 = 3,600,000 ms). cs may replace it with a number of
	 * hours taken from the license information.
	 */
	private int checkIntervalMs = 60*60*1000;
	
	/**
	 * Non-null only when the constructor found a proxy host property. sendHttpRequest then opens
	 * every connection through it.
	 */
	private Proxy proxy = null;
	/**
	 * Proxy credentials. A credential header is added only when both user and password are
	 * non-null.
	 */
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * Reference to the running MR thread, or null. MR sets it back to null when its check ends.
	 */
	private MR checkThread = null;
	
	/**
	 * Reads the proxy settings from the server properties. If no Server instance exists yet, it
	 * returns with no proxy configured. Any exception (for example an invalid port value) is
	 * swallowed, leaving whatever fields were already set.
	 */
	public SubCL()
	{
		try
		{
    		IServer server = Server.getInstance();
    		if (server == null)
    			return;
    		
    		// A null default means that, when the property is absent, no proxy is used and the
    		// port is never read.
    		String proxyHost = server.getProperties().getPropertyStr(com.lanteza.util.JSON.split("", 479 / 96),null);
    		if (proxyHost != null)
    		{
    			// The port defaults to 8080 when the property is absent. The InetSocketAddress
    			// constructor rejects ports outside 0-65535 with an exception, which the catch
    			// below swallows, leaving proxy null.
    			int proxyPort = server.getProperties().getPropertyInt(com.lanteza.util.JSON.split("", 492 / 89),8080);
    			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
    		}
    		// The current field value (null) is the default, so an absent property keeps the field
    		// null.
    		proxyUser = server.getProperties().getPropertyStr(com.lanteza.util.Base64.indexOf(32 + 77,""),proxyUser);
    		proxyPassword = server.getProperties().getPropertyStr(com.lanteza.util.Base64.indexOf(695 / 114,""),proxyPassword);
		}
		catch (Exception ex)
		{
			
		}
	}
	
	/**
	 * Returns the connect timeout that sendHttpRequest applies to each new connection.
	 */
	public int gct()
	{
		return connectTimeout;
	}
	
	/**
	 * The new value applies only to connections opened afterwards. A negative value makes
	 * setConnectTimeout throw inside sendHttpRequest, which each calling step reports as
	 * csi_RequestFailed.
	 */
	public void sct(int value)
	{
		connectTimeout = value;
	}

	/**
	 * Joins every map entry as key, separator and value, with a delimiter between entries. Entries
	 * follow HashMap iteration order, so their order is not fixed, and values are appended as
	 * given with no encoding. An empty map yields an empty string.
	 */
	private final String buildQueryString(Map<String,String> parameters)
	{
		Iterator<String> keys = parameters.keySet().iterator();
		
		StringBuffer queryBuf = new StringBuffer();
		
		while(keys.hasNext())
		{
			String key = keys.next();
			String value = parameters.get(key);
			
			// The delimiter is written only before the second and later entries. For two entries
			// the result is key1, separator, value1, delimiter, key2, separator, value2.
			if (queryBuf.length() > 0)
				queryBuf.append(com.lanteza.util.JSON.split("", -29 - 21));
			
			queryBuf.append(key + com.lanteza.util.Base64.indexOf(-10 - -23,"") + value + "");
		}
		
		return queryBuf.toString();
	}
	
	/**
	 * Performs one HTTP exchange. It opens the connection (through the proxy when set), applies
	 * the timeout, method and headers, writes the optional body, reads the whole response into
	 * memory and copies the response headers into the caller's map. Every failure propagates as an
	 * exception. HttpURLConnection.getInputStream throws for error statuses of 400 and above, so
	 * such responses never fill responseHeaders. The four request steps ignore the returned body
	 * and use only the headers.
	 */
	private final byte[] sendHttpRequest(String urlStr, String requestMethod, byte[] postBytes, Map<String,String> requestHeaders, Map<String,List<String>> responseHeaders)
		throws Exception
	{
	    HttpURLConnection conn = null;

	    URL url = new URL(urlStr);
	    if (proxy != null)
	    {
	    	// openConnection(proxy) sends the request through the configured HTTP proxy instead of
	    	// connecting directly.
	    	conn = (HttpURLConnection)url.openConnection(proxy);
	    	if (proxyUser != null & proxyPassword != null)
	    	{
	    		// The header value is a fixed prefix followed by the Base64 encoding of the user
	    		// and password bytes in the platform default charset.
	    		conn.setRequestProperty(com.lanteza.util.Base64.indexOf(57 * 25, ""), com.lanteza.util.Base64.indexOf(-21 - 31,"") + com.lanteza.util.Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
	    	}
	    }
	    else
	    {
	    	conn = (HttpURLConnection)url.openConnection();
	    }

	    conn.setConnectTimeout(gct()); 
	    
	    // A null method keeps the HttpURLConnection default, GET. The three steps that send no
	    // body rely on this.
	    if (requestMethod != null)
	    	conn.setRequestMethod(requestMethod);
	    
    	// setDoOutput(true) must be set before getOutputStream is called for a body. Disabling
    	// caches makes each check reach the remote host instead of reusing a stored response.
    	conn.setDoInput(true); 
    	conn.setDoOutput(true); 
    	conn.setUseCaches(false);

    	conn.setRequestProperty(com.lanteza.util.JSON.split("", 159 / 44), "");

    	// The length header carries the body's byte count, for example "120" for a 120-byte body,
    	// and is set only when a body exists.
    	if (postBytes != null)
    		conn.setRequestProperty(com.lanteza.util.Base64.indexOf(2 + 104,""), String.valueOf(postBytes.length));
 	
      	// Caller headers are applied after the fixed ones, so a caller entry with the same name
      	// replaces the earlier value.
      	if (requestHeaders != null)
      	{
      		Iterator<String> it = requestHeaders.keySet().iterator();
      		while(it.hasNext())
      		{
      			String key = it.next();
      			String value = requestHeaders.get(key);
      			conn.setRequestProperty(key, value);
      		}
      	}

      	// The body is written and flushed before getInputStream, which completes the request and
      	// waits for the response status.
      	if (postBytes != null)
      	{
      		OutputStream os = conn.getOutputStream();
      		os.write(postBytes);
      		os.flush();
      	}
      		
       	// Getting the input stream is the point where the connect timeout and any HTTP error
       	// status surface as exceptions.
       	DataInputStream is = new DataInputStream(conn.getInputStream());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        // 0x10000 is a 65,536-byte read buffer. Responses larger than that are gathered over
        // several reads.
        int bufferLen = 0x10000;
        byte[] buffer = new byte[bufferLen];
        int readLen = bufferLen;
        while(true)
        {
            // read returns -1 at end of stream. Shorter reads copy only readLen bytes, so a
            // 100-byte response writes exactly 100 bytes.
            readLen = is.read(buffer, 0, bufferLen);
            if (readLen == -1)
            	break;
            dos.write(buffer, 0, readLen);
            // Sleeps 1 ms after each chunk, so a 1 MiB response read in full 64 KiB chunks takes
            // at least about 16 ms extra.
            Thread.sleep(1);
        }
        
       	// getHeaderFields also carries the status line under a null key, and processHeaders in
       	// SubSes receives the whole map.
       	if (responseHeaders != null)
      		responseHeaders.putAll(conn.getHeaderFields());

        is.close();
        is = null;
        return bos.toByteArray();
	}

	/**
	 * First step of a host session. It packs four parameters, one of them a fresh client nonce
	 * from the SubSes, into a single request header and sends the SubSes cookie values. It then
	 * parses the response headers with processHeaders and checks the status entry and the realm
	 * through authorize. Finally it stores the server nonce and realm in the SubSes for
	 * exchangeKey. It returns csi_OK or one of the failure codes declared at the end of the class.
	 */
	private final int authenticate(String reqUrl, SubSes subses)
	{
		try
		{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			
	    	Map<String,String> requestHeaders = new HashMap<String,String>();
	
	    	Map<String,String> reqPostParams = new HashMap<String,String>();
	    	// The parameters are keyed by strings from RTMPRequestAdapter.fN and
	    	// ModuleConnect.getNS. Each later step reuses the same keys 13 and 19, with a
	    	// different value under key 19.
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
	    	// generateNonce supplies a new value for each session, because checkHostAddress
	    	// creates a fresh SubSes per host.
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), subses.generateNonce());
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
	    	// The parameters travel as one header value rather than as a body, so this request has
	    	// no body and uses GET.
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(reqPostParams));
	    	// All four steps send getCookieValues from the same SubSes, so they share whatever
	    	// cookie state that object holds.
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());
	
			try
			{
				sendHttpRequest(reqUrl
						,null
			    		,null
						,requestHeaders
						,responseHeaders);
			}
			catch(Exception e)
			{
				// Any connection, timeout or HTTP status failure inside sendHttpRequest maps to
				// csi_RequestFailed (4).
				return csi_RequestFailed;
			}
			
			Map<String,String>headerValues = subses.processHeaders(responseHeaders);
			
			// If the status entry is missing, get returns null and equals throws. The outer catch
			// then turns that into csi_OtherFailure (1). A present but different value yields
			// csi_InvalidServerResponse (5).
			if (!headerValues.get(com.lanteza.util.JSON.split("", 261 / 82)).equals(com.lanteza.util.Base64.indexOf(224 / 36,"")))
				return csi_InvalidServerResponse;

			// A missing realm entry, or a realm that authorize rejects, gives
			// csi_AuthorizationFailed (2).
			String md5Realm = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (md5Realm == null)
				return csi_AuthorizationFailed;
		
			if (!subses.authorize(md5Realm, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return csi_AuthorizationFailed;
		
			String srvNonce = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));;
			// The nonce is stored before its null check. When it is null the method returns a
			// failure, so exchangeKey never runs with that stored null.
			subses.setServerNonce(srvNonce);
			if (srvNonce == null)
				return csi_AuthorizationFailed;
	
			String srvRealm = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));;
			// Same order as for the nonce: stored first, then checked. After csi_OK, both
			// getServerNonce and getServerRealm return non-null values.
			subses.setServerRealm(srvRealm);
			if (srvRealm == null)
				return csi_AuthorizationFailed;
			
			return csi_OK;
		}
		catch(Exception e)
		{
			
		}
		
		// Reached only through the outer catch, for example when processHeaders or authorize
		// throws.
		return csi_OtherFailure;
	}

	/**
	 * Second step of a host session. It answers the server nonce and realm stored by authenticate
	 * and sends the client key from getDHKey. It then passes the server's public key from the
	 * response headers to calculateEncryptionKey. csi_OK is returned only when getEncKey is
	 * non-null afterwards, which leaves the SubSes ready for the encoded data of validateSerial
	 * and sendReport.
	 */
	private final int exchangeKey(String reqUrl, SubSes subses)
	{
		try
		{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			
	    	Map<String,String> requestHeaders = new HashMap<String,String>();
	    	
	    	Map<String,String> reqPostParams = new HashMap<String,String>();
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
	    	String srvNonce = subses.getServerNonce();
	    	// The authorization answer is added only when both server values exist. After a
	    	// successful authenticate this always holds.
	    	if (srvNonce!=null)
	    	{
	    		String srvRealm = subses.getServerRealm();
	    		if (srvRealm != null)
	    			reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), subses.getAuhtorizeResponse(srvNonce, srvRealm));
	    	}
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), subses.getDHKey());
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(reqPostParams));
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());
	
			try
			{
				sendHttpRequest(reqUrl
						,null
			    		,null
						,requestHeaders
						,responseHeaders);
			}
			catch(Exception e)
			{
				return csi_RequestFailed;
			}
			
			Map<String,String>headerValues = subses.processHeaders(responseHeaders);
			
			// Same status test as in authenticate: a missing entry ends in csi_OtherFailure
			// through the outer catch, and a mismatch ends in csi_InvalidServerResponse.
			if (!headerValues.get(com.lanteza.util.JSON.split("", 112 + 42)).equals(com.lanteza.util.JSON.split("", 55 * 13)))
				return csi_InvalidServerResponse;
	
			String srvDhPubKey = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			// Without the server's public key no key can be derived, so the step fails with
			// csi_EncryptionKeyCreationFailed (6).
			if (srvDhPubKey == null)
				return csi_EncryptionKeyCreationFailed;
			
			subses.calculateEncryptionKey(srvDhPubKey);
			
			// A second check, because calculateEncryptionKey may return normally yet leave no key.
			if (subses.getEncKey() == null)
				return csi_EncryptionKeyCreationFailed;
			
			return csi_OK;
		}
		catch(Exception e)
		{
			
		}
		
		return csi_OtherFailure;
	}

	/**
	 * Third step of a host session. It sends the serial encoded by subses.encodeToStr, together
	 * with a parameter whose value depends on a marker in the license information. It then
	 * compares one required and one optional response value with getValidateResponse. A mismatch
	 * gives csi_SerialValidationError (3) or csi_SerialValidationError2 (7). runLicenseCheck
	 * treats these codes as final, and MR ends the process on the second.
	 */
	private final int validateSerial(String reqUrl, SubSes subses)
	{
		try
		{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			
	    	Map<String,String> requestHeaders = new HashMap<String,String>();
	    	
	    	Map<String,String> reqPostParams = new HashMap<String,String>();
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));
	    	// getBytes uses the platform default charset. A null serial throws here and ends the
	    	// step in csi_OtherFailure.
	    	byte[] serialData = subses.getSerialNumber().getBytes();
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), subses.encodeToStr(serialData, 0, serialData.length));
	    	// Default value for this parameter. The try block below may overwrite it.
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
	    	// The license information is read in its own try, so any failure reading it keeps the
	    	// default value and the request is still sent.
	    	try
	    	{
	    		String pstr = (String)MediaStreamBase.sinfo.get("");
	    		// pinfo is the text RTMPRequestAdapter.fS returns for two MediaStreamBase.sinfo
	    		// entries. This class only searches it for substrings with indexOf and split.
	    		String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
	    		// HashMap.put with the same key replaces the default value set above, so only one
	    		// value for this parameter is sent.
	    		if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
	    			reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));	    		
	    	}
	    	catch(Exception ce)
	    	{
	    		
	    	}
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(reqPostParams));
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());
	
			try
			{
				sendHttpRequest(reqUrl
						,null
			    		,null
						,requestHeaders
						,responseHeaders);
			}
			catch(Exception e)
			{
				return csi_RequestFailed;
			}
			
			Map<String,String>headerValues = subses.processHeaders(responseHeaders);
			
			if (!headerValues.get(com.lanteza.util.Base64.indexOf(7 * 11,"")).equals(com.lanteza.util.JSON.split("", 47 * 29)))
				return csi_InvalidServerResponse;
			
			// The first value is required. It is missing or different from the locally computed
			// value means csi_SerialValidationError.
			String sn1Key = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (sn1Key == null)
				return csi_SerialValidationError;
			
			if (!sn1Key.equals(subses.getValidateResponse(subses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return csi_SerialValidationError;
			
			// The second value is optional: a missing value passes. A present value must equal the
			// same local result, or the step returns csi_SerialValidationError2.
			String sn2Key = headerValues.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if (sn2Key != null && !sn2Key.equals(subses.getValidateResponse(subses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
				return csi_SerialValidationError2;
			
			return csi_OK;
		}
		catch(Exception e)
		{
			
		}
		
		return csi_OtherFailure;
	}
	
	/**
	 * Builds the report text, one labelled line per item, each ended by a newline. The items are
	 * the host fields, the run count, the GUIDs, several JVM and OS properties, the address list
	 * from sinfo and the license summary. Each property lookup has its own try, so one failing
	 * lookup puts a fallback text in its line and the rest continue. Any other exception returns
	 * the lines built so far, and runCount is then not incremented.
	 */
	private final StringBuffer buildReport(SubSes subses)
	{
		StringBuffer reportStr = new StringBuffer();
		try
		{
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + subses.getWowzaProVersion() + "\n");
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + subses.getMacAddress() + "\n");
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + subses.getSerialNumber() + "\n");
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + runCount + "\n");
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + this.serverGuid + "\n");
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + this.sessionGuid + "\n");
			
			String compKey = com.lanteza.util.Base64.indexOf(13 * 17,"");	
			String javaOSName = null;
			try
			{
				// System.getProperty can throw SecurityException when a security manager forbids
				// the read. The catch then substitutes fallback text.
				javaOSName = System.getProperty(com.lanteza.util.Base64.indexOf(23 * 11,""));
			}
			catch(Exception e)
			{
				javaOSName = com.lanteza.util.JSON.split("", 55 + 42);
			}
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79)) + "" + javaOSName + "\n");
	
			compKey = com.lanteza.util.Base64.indexOf(89 + 61,"");
			String javaOSVer = null;
			try
			{
				javaOSVer = System.getProperty(com.lanteza.util.JSON.split("", 797 / 133));
			}
			catch(Exception e)
			{
				javaOSVer = com.lanteza.util.Base64.indexOf(-62 - 29,"");
			}
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80)) + "" + javaOSVer + "\n");
			
			compKey = com.lanteza.util.Base64.indexOf(51 * 35,"");
			String javaOSArch = null;
			try
			{
				javaOSArch = System.getProperty(com.lanteza.util.JSON.split("", -53 - 62));
			}
			catch(Exception e)
			{
				javaOSArch = com.lanteza.util.JSON.split("", 846 / 185);
			}
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81)) + "" + javaOSArch + "\n");
			
			compKey = com.lanteza.util.Base64.indexOf(1066 / 167,"");
			String cpuCount = null;
			try
			{
				// availableProcessors is turned into text, for example "8" on an eight-core host.
				cpuCount = Runtime.getRuntime().availableProcessors() + "";
			}
			catch(Exception e)
			{
				cpuCount = com.lanteza.util.Base64.indexOf(15 * 51,"");
			}
			reportStr.append("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(82)) + "" + cpuCount + "\n");
	
			compKey = com.lanteza.util.JSON.split("", 315 / 70);
			String javaVer = null;
			try
			{
				javaVer = System.getProperty(com.lanteza.util.Base64.indexOf(1216 / 221,""));
			}
			catch(Exception e)
			{
				javaVer = com.lanteza.util.JSON.split("", 197 / 32);
			}
			reportStr.append("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(83)) + "" + javaVer + "\n");
			
			compKey = com.lanteza.util.Base64.indexOf(-18 - 19,"");
			String javaVendor = null;
			try
			{
				javaVendor = System.getProperty(com.lanteza.util.Base64.indexOf(579 / 137,""));
			}
			catch(Exception e)
			{
				javaVendor = com.lanteza.util.JSON.split("", 49 * 63);
			}
			reportStr.append("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(84)) + "" + javaVendor + "\n");
	
			compKey = com.lanteza.util.Base64.indexOf(51 * 29,"");
			String javaDir = null;
			try
			{
				javaDir = System.getProperty(com.lanteza.util.Base64.indexOf(869 / 251,""));
			}
			catch(Exception e)
			{
				javaDir = com.lanteza.util.JSON.split("", 417 / 81);
			}
			reportStr.append("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(85)) + "" + javaDir + "\n");
			
			compKey = com.lanteza.util.Base64.indexOf(45 * 39,"");
			String userHome = null;
			try
			{
				userHome = System.getProperty(com.lanteza.util.Base64.indexOf(15 * 25,""));
			}
			catch(Exception e)
			{
				userHome = com.lanteza.util.JSON.split("", 4 + 104);
			}
			reportStr.append("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(86)) + "" + userHome + "\n");
	
			// A null list makes the loop throw. The report then ends before the address and
			// license lines, and runCount stays unchanged.
			List<String> addrs = (List<String>)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.split("", 100 + 77));
			String addrsStr = "";
			for(String addrStr : addrs)
			{
				String[] addrStrProps = addrStr.split(com.lanteza.util.Base64.indexOf(618 / 109,""));
				// String.split returns an empty array when an item consists only of separator
				// matches. Such items are skipped instead of failing on index 0.
				if (addrStrProps.length < 1)
					continue;
				// Only the first field of each item is kept, and a separator is added before every
				// item after the first.
				if (addrsStr.length() > 0)
					addrsStr += "";
				addrsStr += addrStrProps[0];
			}
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + addrsStr + "\n");
	
			// The license line is written only when buildLicenseSummary produced text. It returns
			// an empty string when its marker is absent or any step fails.
			String licSummary = buildLicenseSummary();
			if (licSummary.length() > 0)
				reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + licSummary + "\n");
			
			// Incremented last, so a report interrupted by an exception does not advance the
			// count.
			runCount++;
		}
		catch(Exception e)
		{
			
		}
		
		return reportStr;
	}

	/**
	 * Summarises license usage only when pinfo contains a marker; otherwise it returns an empty
	 * string. It counts marker hits in pinfo and reads a numeric version property. It then builds
	 * a reference key from ModuleConnect.lc XORed with two byte arrays from sinfo and calls
	 * getAndClear on a protocol tracker and twenty license trackers in turn. After each call it
	 * compares the passed key with the reference and ends the JVM on any difference. The results
	 * form four text segments. Any exception, including a short tracker result, makes the whole
	 * method return an empty string.
	 */
	private final String buildLicenseSummary()
	{
		String lsum = "";
		try
		{
    		String pstr = (String)MediaStreamBase.sinfo.get("");
    		String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
    		if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
    		{
    			int ipCount = 0;
    			int ipDailyCount = 0;
    			int ipWeeklyCount = 0;
    			int ipMonthlyCount = 0;
    			
    			// The test is indexOf > 0, so a marker found at position 0 is not counted.
    			// ipCount, ipDailyCount and ipWeeklyCount range from 0 to 2 and ipMonthlyCount
    			// from 0 to 1.
    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
    				ipCount++;
    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
    				ipCount++;

    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
    				ipDailyCount++;
    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
    				ipDailyCount++;

    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
    				ipWeeklyCount++;
    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
    				ipWeeklyCount++;

    			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
    				ipMonthlyCount++;
    			
				// Each property is split into a key and a value. Items without exactly two parts
				// are skipped. A matching value that is not numeric makes parseInt throw, and the
				// method then returns an empty string.
				String[] licProps = pinfo.split(com.lanteza.util.JSON.split("", -35 - -10));
				int numVersion = 0;
				for(int i=0;i<licProps.length;i++)
				{
					String[] propPair = licProps[i].split(com.lanteza.util.Base64.indexOf(697 / 226,""));
					if (propPair.length != 2)
						continue;
					if (propPair[0].equals(""))
						numVersion = Integer.parseInt(propPair[1]);
				}
				
				Server server = Server.getInstance();
				
	    		// BigInteger.toByteArray always returns at least one byte, so the modulo in the
	    		// XOR loops below never divides by zero.
	    		byte[] explicitLicense = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.indexOf(-7 - 19,""))).toByteArray();
				byte[] packedEncryptionRequired = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.indexOf(63 - -14,""))).toByteArray();
				
				// reference key: every tracker key below must match it, otherwise the server stops
				byte[] _keyTemplate = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc,0,_keyTemplate,0,ModuleConnect.lc.length);
				
				// Each key byte is XORed with a rotated index into each array. For example, with a
				// 4-byte explicitLicense, byte 0 uses index (0+11)%4 = 3 and byte 1 uses index 0.
				// packedEncryptionRequired is read at (i+6) modulo its length.
				for(int i=0; i<_keyTemplate.length; i++)
				{
					_keyTemplate[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					_keyTemplate[i] ^= packedEncryptionRequired[(i+6) % packedEncryptionRequired.length];
				}

				// Only row 1 of this array, indexes 0 to 18, is written into the summary below.
				boolean[][] protocolUsageSessions = null;
				
				{
					Server.ProtocolUsageSessionTracker sessionTracker = server.getProtocolUsageTracker();
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					// The array passed here lacks the packedEncryptionRequired XOR. The comparison
					// after the call therefore passes only if getAndClear left the array equal to
					// the reference, or if that XOR changed nothing.
					protocolUsageSessions = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 48 - 60) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}	
				long[] lrs1 = null;
				{
					// Same key pattern for license tracker 11. The append code below emits the
					// tracker results in id order 1, 2, 11, 12, 13, 14 to 19, not in the order of
					// these blocks.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(11);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs1 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(29 - 10,"") + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs2 = null;
				{
					// Tracker 12. Its three values follow tracker 11's in the first segment.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(12);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs2 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 55 - -42) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs3 = null;
				{
					// Tracker 14. Its values follow tracker 13's, which lrs9 fetches further down.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(14);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs3 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 33 + 118) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs4 = null;
				{
					// Trackers 15 to 19 follow the same pattern and are appended in that id order
					// after tracker 14.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(15);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs4 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 21 - -42) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs5 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(16);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs5 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 37 * 59) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs6 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(17);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs6 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 43 * 7) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs7 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(18);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs7 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 1583 / 232) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs8 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(19);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs8 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 55 + 1) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs9 = null;
				{
					// Tracker 13 is fetched late but appended between trackers 12 and 14.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(13);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs9 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", -49 - 7) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs10 = null;
				{
					// Trackers 1 and 2 are fetched last among this group but open the list of
					// numbers in the first segment.
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(1);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs10 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(-44 - 8,"") + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrs11 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(2);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrs11 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(643 / 129,"") + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				
				// First segment: a head string, then a weekly flag that takes its first form only
				// when both weekly markers were found. Next come the version number and a monthly
				// flag, then three numbers from each tracker that returned a non-null result. Null
				// results add nothing.
				StringBuffer lrs1Buf = new StringBuffer();
				lrs1Buf.append("");
				lrs1Buf.append(com.lanteza.util.Base64.indexOf(58 + 51,""));
				lrs1Buf.append(com.lanteza.util.JSON.split("", 115 + 86) + (ipWeeklyCount >= 2 ? com.lanteza.util.JSON.split("", 13 * 37) : com.lanteza.util.Base64.indexOf(52 - -45,"")) + "");
				lrs1Buf.append(com.lanteza.util.JSON.split("", 389 / 60) + numVersion + "");
				lrs1Buf.append(com.lanteza.util.JSON.split("", 525 / 146) + (ipMonthlyCount > 0 ? com.lanteza.util.JSON.split("", 634 / 165) : com.lanteza.util.JSON.split("", 998 / 194)) + "");
				if (lrs10 != null)
				{
					// Indexes 0 to 2 are read. A result with fewer than three entries throws, and
					// the whole summary becomes an empty string.
					lrs1Buf.append(com.lanteza.util.JSON.split("", 3 * 49) + lrs10[0] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", 120 + 86) + lrs10[1] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", 17 + 9) + lrs10[2] + "");
				}
				if (lrs11 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(-48 - 62,"") + lrs11[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(45 * 33,"") + lrs11[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(17 * 17,"") + lrs11[2] + "");
				}
				if (lrs1 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(727 / 171,"") + lrs1[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(31 - 3,"") + lrs1[1] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", 570 / 126) + lrs1[2] + "");
				}
				if (lrs2 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(-26 - -54,"") + lrs2[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(-53 - -44,"") + lrs2[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(80 - 35,"") + lrs2[2] + "");
				}
				if (lrs9 != null)
				{
					lrs1Buf.append(com.lanteza.util.JSON.split("", 3 * 3) + lrs9[0] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", 532 / 156) + lrs9[1] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", -46 - -57) + lrs9[2] + "");
				}
				if (lrs3 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(683 / 160,"") + lrs3[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(235 / 36,"") + lrs3[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(17 * 13,"") + lrs3[2] + "");
				}
				if (lrs4 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(1380 / 253,"") + lrs4[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(-36 - 8,"") + lrs4[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(90 + 55,"") + lrs4[2] + "");
				}
				if (lrs5 != null)
				{
					lrs1Buf.append(com.lanteza.util.JSON.split("", 290 / 59) + lrs5[0] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", -16 - 2) + lrs5[1] + "");
					lrs1Buf.append(com.lanteza.util.JSON.split("", 589 / 169) + lrs5[2] + "");
				}
				if (lrs6 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(49 * 61,"") + lrs6[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(53 * 25,"") + lrs6[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(1005 / 160,"") + lrs6[2] + "");
				}
				if (lrs7 != null)
				{
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(54 + 46,"") + lrs7[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(31 + 57,"") + lrs7[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(29 * 15,"") + lrs7[2] + "");
				}
				if (lrs8 != null)
				{
					lrs1Buf.append(com.lanteza.util.JSON.split("", 857 / 160) + lrs8[0] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(-3 - 40,"") + lrs8[1] + "");
					lrs1Buf.append(com.lanteza.util.Base64.indexOf(51 * 49,"") + lrs8[2] + "");
				}
				// Removes the last character of the segment before it is closed. An empty segment
				// would make setLength throw, which also yields an empty summary.
				lrs1Buf.setLength(lrs1Buf.length()-1);
				lrs1Buf.append("");
		
				long[] lrsA = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(3);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsA = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 12 + 20) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}

				// Second segment: a daily flag in its first form only when both daily markers were
				// found. When tracker 3 returned a result, a flag follows that depends on whether
				// its entry 1 is above zero.
				StringBuffer lrsA1Buf = new StringBuffer();
				lrsA1Buf.append("");
				lrsA1Buf.append(com.lanteza.util.Base64.indexOf(492 / 76,""));
				lrsA1Buf.append(com.lanteza.util.JSON.split("", 95 - 68) + (ipDailyCount >= 2 ? com.lanteza.util.JSON.split("", 124 + 52) : com.lanteza.util.Base64.indexOf(43 * 15,"")) + "");
				if (lrsA != null)
				{
					lrsA1Buf.append(com.lanteza.util.JSON.split("", 53 * 27) + (lrsA[1] > 0 ? com.lanteza.util.JSON.split("", -46 - -28) : com.lanteza.util.Base64.indexOf(63 * 35,"")) + "");
				}
				lrsA1Buf.setLength(lrsA1Buf.length()-1);
				lrsA1Buf.append("");
	
				long[] lrsA2 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(4);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsA2 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(412 / 92,"") + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrsA3 = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(9);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsA3 = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(638 / 200,"") + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrsRtspPlayerConns = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(5);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsRtspPlayerConns = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 7 - -4) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrsMSPublishing = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(10);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsMSPublishing = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 91 - 31) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrsRTSPPublishing = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(6);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsRTSPPublishing = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(27 * 7,"") + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				long[] lrsMobileStreaming = null;
				{
					Server.LicenseSessionTracker sessionTracker = server.getLicenseTracker(7);
					
					byte[] _keyTpl = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,_keyTpl,0,ModuleConnect.lc.length);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						_keyTpl[i] ^= explicitLicense[(i+11) % explicitLicense.length];
					}
					
					lrsMobileStreaming = sessionTracker.getAndClear(_keyTpl);
					
					for(int i=0; i<_keyTpl.length; i++)
					{
						if (_keyTpl[i] != _keyTemplate[i])
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 15 * 57) + _keyTpl[i] + "" + _keyTemplate[i]);
							System.exit(1);
						}
					}
				}
				
				// Third segment: a flag from ipCount (first form only when both markers were
				// found). Then one above-zero flag for entry 1 of each non-null result, from
				// trackers 4, 5, 6, 7, 9 and 10 in that order.
				StringBuffer lrsA2Buf = new StringBuffer();
				lrsA2Buf.append("");
				lrsA2Buf.append(com.lanteza.util.Base64.indexOf(559 / 99,""));
				lrsA2Buf.append(com.lanteza.util.JSON.split("", 1327 / 210) + (ipCount >= 2 ? com.lanteza.util.Base64.indexOf(20 - 60,"") : com.lanteza.util.JSON.split("", 15 - -27)) + "");
				if (lrsA2 != null)
				{
					lrsA2Buf.append(com.lanteza.util.Base64.indexOf(734 / 136,"") + (lrsA2[1] > 0 ? com.lanteza.util.Base64.indexOf(564 / 82,"") : com.lanteza.util.Base64.indexOf(3 + 86,"")) + "");
				}
				if (lrsRtspPlayerConns != null)
				{
					lrsA2Buf.append(com.lanteza.util.Base64.indexOf(1020 / 236,"") + (lrsRtspPlayerConns[1] > 0 ? com.lanteza.util.Base64.indexOf(264 / 82,"") : com.lanteza.util.Base64.indexOf(5 * 31,"")) + "");
				}
				if (lrsRTSPPublishing != null)
				{
					lrsA2Buf.append(com.lanteza.util.Base64.indexOf(24 + 40,"") + (lrsRTSPPublishing[1] > 0 ? com.lanteza.util.JSON.split("", -61 - 54) : com.lanteza.util.JSON.split("", 1054 / 214)) + "");
				}
				if (lrsMobileStreaming != null)
				{
					lrsA2Buf.append(com.lanteza.util.Base64.indexOf(196 / 46,"") + (lrsMobileStreaming[1] > 0 ? com.lanteza.util.Base64.indexOf(1273 / 253,"") : com.lanteza.util.JSON.split("", 82 - 69)) + "");
				}
				if (lrsA3 != null)
				{
					lrsA2Buf.append(com.lanteza.util.JSON.split("", 13 * 57) + (lrsA3[1] > 0 ? com.lanteza.util.JSON.split("", -54 - 50) : com.lanteza.util.JSON.split("", 61 * 19)) + "");
				}
				if (lrsMSPublishing != null)
				{
					lrsA2Buf.append(com.lanteza.util.Base64.indexOf(99 + 59,"") + (lrsMSPublishing[1] > 0 ? com.lanteza.util.Base64.indexOf(57 * 47,"") : com.lanteza.util.JSON.split("", 3 * 19)) + "");
				}
				lrsA2Buf.setLength(lrsA2Buf.length()-1);
				lrsA2Buf.append("");
				
				// Fourth segment: nineteen booleans from row 1 of the protocol tracker result,
				// with index 11 written before index 10. The trailing character is removed only
				// when that result exists.
				StringBuffer licMaps = new StringBuffer();
				licMaps.append("");
				licMaps.append(com.lanteza.util.JSON.split("", 47 + 68));
				if (protocolUsageSessions != null)
				{
					licMaps.append(com.lanteza.util.Base64.indexOf(185 / 57,"") + protocolUsageSessions[1][0] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 47 * 5) + protocolUsageSessions[1][1] + "");
					licMaps.append(com.lanteza.util.JSON.split("", -22 - 24) + protocolUsageSessions[1][2] + "");
					licMaps.append(com.lanteza.util.Base64.indexOf(79 + 85,"") + protocolUsageSessions[1][3] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 33 - 47) + protocolUsageSessions[1][4] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 373 / 70) + protocolUsageSessions[1][5] + "");
					licMaps.append(com.lanteza.util.JSON.split("", -27 - 12) + protocolUsageSessions[1][6] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 284 / 47) + protocolUsageSessions[1][7] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 55 * 33) + protocolUsageSessions[1][8] + "");
					licMaps.append(com.lanteza.util.Base64.indexOf(721 / 219,"") + protocolUsageSessions[1][9] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 18 - 33) + protocolUsageSessions[1][11] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 29 - 1) + protocolUsageSessions[1][10] + "");
					licMaps.append(com.lanteza.util.Base64.indexOf(57 * 63,"") + protocolUsageSessions[1][12] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 19 * 47) + protocolUsageSessions[1][13] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 44 - 35) + protocolUsageSessions[1][14] + "");
					licMaps.append(com.lanteza.util.Base64.indexOf(9 * 9,"") + protocolUsageSessions[1][15] + "");
					licMaps.append(com.lanteza.util.JSON.split("", -39 - 7) + protocolUsageSessions[1][16] + "");
					licMaps.append(com.lanteza.util.Base64.indexOf(45 * 33,"") + protocolUsageSessions[1][17] + "");
					licMaps.append(com.lanteza.util.JSON.split("", 55 * 63) + protocolUsageSessions[1][18] + "");

					licMaps.setLength(licMaps.length()-1);
				}
				licMaps.append("");
				
				// The four segments are concatenated in fixed order into the single value that
				// buildReport writes on its license line.
				lsum = "" + lrs1Buf.toString() + "" + lrsA1Buf.toString() + "" + lrsA2Buf.toString() + "" + licMaps.toString() + "";
			}
		}
		catch(Exception e)
		{
			
		}
		
		return lsum;
	}
	
	/**
	 * Returns the file under the server home (from Bootstrap.getServerHome) that holds both
	 * write-check lines and encrypted delayed reports. It returns null when the server home is
	 * unknown, and every caller then skips its file work.
	 */
	private final File getLicenseFile()
	{
		File lfile = null;
		
    	String serverHomeStr = Bootstrap.getServerHome(2);
		if (serverHomeStr != null)
		{
			String licenseFileName = serverHomeStr + com.lanteza.util.Base64.indexOf(-5 - -16,"");
			lfile = new File(licenseFileName);
		}
		
		return lfile;
	}
	
	/**
	 * Checks that the license file can be both written and read. It appends a line made of a
	 * prefix and a random number, reads back the lines that pass a prefix test, and returns true
	 * only if the exact line written is among them. Each call adds one line. readDelayedLog
	 * deletes the whole file, so those lines do not pile up across successful reads.
	 */
	private final boolean verifyLogFileWrite()
	{
		boolean rc = false;
		try
		{
			File licFile = getLicenseFile();
			if (licFile != null)
			{
	        	// Seeding with the current time makes lines from calls in different milliseconds
	        	// differ, so an older line cannot satisfy a newer check.
	        	Random rand = new Random(System.currentTimeMillis());
	    		long code = rand.nextLong();
	        	
				String lineText = com.lanteza.util.JSON.split("", 559 / 152) + code;
				BufferedWriter lfW = null;
				try
				{
					// Append mode keeps the encrypted delayed reports already stored in the file.
					FileWriter fw = new FileWriter(licFile,true);
					lfW = new BufferedWriter(fw);
					lfW.write(lineText+"\n");
				}
				catch(Exception e)
				{
					
				}
				// Closing flushes the BufferedWriter. Without it the line could still sit in
				// memory when the file is read back below.
				try
				{
					if (lfW != null)
						lfW.close();
					lfW = null;
				}
				catch(Exception e)
				{
					
				}
				
				List<String> logData = new ArrayList<String>();
				BufferedReader lfR = null;
				try
				{
					lfR = new BufferedReader(new FileReader(licFile));
					String line = null;
					while((line = lfR.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (!line.startsWith(""))
							continue;
						logData.add(line);
					}
				}
				catch(Exception e)
				{
					
				}
				try
				{
					if (lfR != null)
						lfR.close();
				}
				catch(Exception e)
				{
					
				}
	    		
	    		if (logData.contains(lineText))
	    			rc = true;
			}
		}
		catch(Exception ex)
		{
			
		}

		return rc;
	}
	
	/**
	 * Loads and decrypts the delayed reports, then deletes the license file. Lines that fail the
	 * prefix test are taken as encrypted entries. Each entry is hex-decoded and RC4-decrypted with
	 * a key from the MD5 of the admin GUID plus a suffix. It is kept only when it has the start
	 * and end markers and at least four fields. Field 2 holds the time in milliseconds and field 3
	 * the Base64 report text. It returns an empty list when the file is missing, the GUID is null
	 * or no line decodes. It never returns null.
	 */
	private final List<DelayedLogLine> readDelayedLog()
	{
		List<DelayedLogLine> delayedLog = new ArrayList<DelayedLogLine>();
		try
		{
			File licFile = getLicenseFile();
			if (licFile != null && licFile.exists())
			{
				List<String> encodedLogData = new ArrayList<String>();
				BufferedReader lfR = null;
				try
				{
					lfR = new BufferedReader(new FileReader(licFile));
					String line = null;
					while((line = lfR.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (line.startsWith(""))
							continue;
						encodedLogData.add(line);
					}
				}
				catch(Exception e)
				{
					
				}
				try
				{
					if (lfR != null)
						lfR.close();
				}
				catch(Exception e)
				{
					
				}
				
				try
				{
					// The file is removed before decoding, so callers that still need entries must
					// write them back. writeDelayedLog and checkHostAddress do this, relying on
					// the empty file so that their appends do not duplicate old lines.
					licFile.delete();
				}
				catch(Exception e)
				{
					
				}
				
				if (encodedLogData.size() > 0)
				{
					String key = Server.getInstance().getAdminGUID();
					if (key != null)
					{
						key += "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						
						// MD5 yields 16 bytes, and setKey uses all of them as the RC4 key.
						byte[] keyData = MD5DigestUtils.generateHashBytes(key);
						
						for(String encodedLogLine : encodedLogData)
						{
							String logLine = encodedLogLine;
							
							try
							{
								// A fresh RC4 object for each line starts from the same key state
								// that writeDelayedLog used for that line. With RC4, running
								// encrypt again from that state restores the original bytes.
								RC4 rc4 = new RC4();
								rc4.setKey(keyData, 0, 16);
								byte[] logLineBytes = com.lanteza.util.BufferUtils.decodeHexString(encodedLogLine);
								rc4.encrypt(logLineBytes, 0, logLineBytes.length);
								// If hex decoding or decryption throws, logLine keeps the hex
								// text, fails the marker test and is skipped.
								logLine = new String(logLineBytes);
							}
							catch(Exception e)
							{
								
							}
							
							if (logLine == null || !logLine.startsWith(com.lanteza.util.JSON.split("", 100 - 87)) || !logLine.endsWith(com.lanteza.util.Base64.indexOf(61 - -13,"")))
								continue;
							
							String[] logLineProps = logLine.split(com.lanteza.util.Base64.indexOf(1329 / 242,""));
							// At least four fields are needed, because indexes 2 and 3 are read
							// below.
							if (logLineProps.length < 4)
								continue;
							
							long tval = 0;
							try
							{
								// An unparseable time leaves 0, so the entry is kept with the Unix
								// epoch as its timestamp.
								tval = Long.parseLong(logLineProps[2]);
							}
							catch(Exception e1)
							{
								
							}
							
	    					Date ts = null;
	    					String logDataStr = null;
	    					try
	    					{
	    						ts = new Date(tval);
	    						byte[] decodedBytes = com.lanteza.util.Base64.decode(logLineProps[3]);
	    						logDataStr = new String(decodedBytes);
	    					}
							catch (Exception e)
							{
		    					
		    				}
	    					
	    					// A Base64 decode failure leaves logDataStr null, and that entry is
	    					// dropped.
	    					if (ts == null || logDataStr == null)
	    						continue;
	    					
	    					DelayedLogLine delayedLogLine = new DelayedLogLine();
							
							// The time is formatted in GMT with a suffix. This timeText is what
							// sendReport sends as the original time of a delayed report.
							FastDateFormat dateTimeFormat = FastDateFormat.getInstance(com.lanteza.util.JSON.split("", 22 + 76), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
							delayedLogLine.timestamp = ts;
							delayedLogLine.timeText = dateTimeFormat.format(ts) + com.lanteza.util.Base64.indexOf(16 + 44,"");
							delayedLogLine.logText = logDataStr;
							
							delayedLog.add(delayedLogLine);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}

		return delayedLog;
	}
	
	/**
	 * Merges the new entries with the stored ones and rewrites the file. readDelayedLog returns
	 * the stored entries and deletes the file. The new entries go after them, the list is cut to
	 * its last 10 from the front, and each entry is encrypted and appended to the now-empty file.
	 * For example, 8 stored and 4 new entries make 12, so the 2 oldest are dropped. With no admin
	 * GUID nothing is read or written.
	 */
	private final void writeDelayedLog(List<DelayedLogLine> errorLog)
	{
		try
		{
			File licFile = getLicenseFile();
			if (licFile != null)
			{
				String key = Server.getInstance().getAdminGUID();
				if (key != null)
				{
					List<DelayedLogLine> delayedLog = readDelayedLog();
					// readDelayedLog never returns null, so this test always passes.
					if (delayedLog != null)
					{
						delayedLog.addAll(errorLog);
						
						// Removing from index 0 drops the oldest entries first, because stored
						// entries precede the new ones.
						while (delayedLog.size() > 10)
							delayedLog.remove(0);
	        			
						key += "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169));
						
						byte[] keyData = MD5DigestUtils.generateHashBytes(key);

						BufferedWriter lfW = null;
						try
						{
							FileWriter fw = new FileWriter(licFile,true);
							lfW = new BufferedWriter(fw);
							for(DelayedLogLine delayedLogLine : delayedLog)
							{
		    					// Entries without text or timestamp are skipped rather than
		    					// written with empty fields.
		    					if (delayedLogLine.logText == null || delayedLogLine.timestamp == null)
		    						continue;
								
								// The report text is Base64-encoded inside the line.
								// readDelayedLog decodes field 3 with Base64.decode to reverse
								// this.
								String logText64 = com.lanteza.util.Base64.encodeBytes(delayedLogLine.logText.getBytes(), 8);

								String logLine = com.lanteza.util.JSON.split("", 34 + 55) + delayedLogLine.timestamp.getTime() + "" + logText64 + com.lanteza.util.JSON.split("", 1732 / 248);
								
								RC4 rc4 = new RC4();
								rc4.setKey(keyData, 0, 16);
								byte[] logLineBytes = logLine.getBytes();
								rc4.encrypt(logLineBytes, 0, logLineBytes.length);
								// Hex encoding turns the encrypted bytes into one printable line
								// per entry. Encrypted bytes could otherwise contain newline bytes
								// that break the line-per-entry file.
								String encodedLogLine = com.lanteza.util.BufferUtils.encodeHexString(logLineBytes);
								
								lfW.write(encodedLogLine + "\n");
							}
						}
						catch(Exception ex)
						{
							
						}						
						try
						{
							if (lfW != null)
								lfW.close();
							lfW = null;
						}
						catch(Exception e)
						{
							
						}

					}
				}
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Fourth step of a host session. It appends a delayed flag line, and for delayed reports the
	 * original time text, to reportStr. It then encodes the whole report with subses.encodeToStr
	 * and sends it as the request body with an explicit method. Only the status entry of the
	 * response is checked.
	 */
	private final int sendReport(String reqUrl, SubSes subses, StringBuffer reportStr, boolean isDelayedLog, String logTime)
	{
		try
		{
			Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
			
	    	Map<String,String> requestHeaders = new HashMap<String,String>();
	    	Map<String,String> reqPostParams = new HashMap<String,String>();
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	    	reqPostParams.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQueryString(reqPostParams));
	    	requestHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), subses.getCookieValues());
	
			// The passed buffer is modified. checkHostAddress creates a new buffer for every call,
			// so these lines are never added twice to one report.
			reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayedLog?com.lanteza.util.JSON.split("", 47 - -61):com.lanteza.util.Base64.indexOf(-28 - -13,"")) + "\n");
			if (isDelayedLog)
			{
				reportStr.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + logTime + "\n");
			}
			// The platform default charset turns the report into bytes before encoding.
			byte[] reportStrBytes = reportStr.toString().getBytes();
	    	String reportStrRC4 = subses.encodeToStr(reportStrBytes, 0, reportStrBytes.length);
	    	
			try
			{
				sendHttpRequest(reqUrl
						,com.lanteza.util.JSON.split("", 1072 / 224)
			    		,reportStrRC4.getBytes()
						,requestHeaders
						,responseHeaders);
			}
			catch(Exception e)
			{
				return csi_RequestFailed;
			}
			
			Map<String,String>headerValues = subses.processHeaders(responseHeaders);
			
			if (!headerValues.get(com.lanteza.util.Base64.indexOf(110 + 57,"")).equals(com.lanteza.util.Base64.indexOf(22 - -11,"")))
				return csi_InvalidServerResponse;
	
			return csi_OK;
		}
		catch(Exception e)
		{
			
		}
		
		return csi_OtherFailure;
	}
	
	/**
	 * Rebuilds the reference bytes (ModuleConnect.lc XORed with explicitLicense at offset i+11)
	 * and compares them with the first lc.length bytes of data. Each differing byte logs the first
	 * error block. It then ends the JVM unless pinfo contains a marker. There is no catch, so a
	 * data array shorter than lc.length throws out of cs.
	 */
	private final void verifyLicenseData(byte[] data)
	{
		byte[] _keyTemplate = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc,0,_keyTemplate,0,ModuleConnect.lc.length);
		
		byte[] explicitLicense = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.split("", -53 - 18))).toByteArray();
		
		for(int i=0; i<_keyTemplate.length; i++)
		{
			_keyTemplate[i] ^= explicitLicense[(i+11) % explicitLicense.length];
		}

		for(int i=0; i<ModuleConnect.lc.length; i++)
		{
			// The loop does not stop at a mismatch. When the marker prevents the exit, the error
			// block is logged once for each differing byte.
			if (data[i] != _keyTemplate[i])
			{
				logErrorBlockOne();
				String pstr = (String)MediaStreamBase.sinfo.get("");
				String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
				if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 684 / 163));
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Starts a periodic check when one is due. It does nothing until cs has recorded a successful
	 * first check. lastCheckTime is set when the thread starts, so intervals run from start to
	 * start. With a one-hour interval and the last start at T, a call at T+59 minutes does nothing
	 * and a call at T+60 minutes starts MR. Exceptions, such as a failure to create the thread,
	 * are swallowed.
	 */
	public void pg()
	{
		try
		{
			long startTimeMs = System.currentTimeMillis();
			// The test and the flag update happen under one lock, so two concurrent pg calls
			// cannot both start a thread.
			synchronized(this)
			{
				if (lastCheckTime == -1)
					return;
				if (!checkRunning && startTimeMs - lastCheckTime >= checkIntervalMs)
				{
					lastCheckTime = startTimeMs;
					checkRunning = true;
					checkThread = new MR(this);
					// As a daemon, the check thread does not keep the JVM alive at shutdown.
					checkThread.setDaemon(true);
					checkThread.start();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Thread that runs one runLicenseCheck away from pg's caller. It then clears the running state
	 * and ends the JVM only when the result is csi_SerialValidationError2.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int resultCode = owner.runLicenseCheck();

			// Clearing happens under owner's monitor, the same one pg locks, so pg sees the
			// finished state consistently.
			synchronized(owner)
			{
				owner.checkRunning = false;
				owner.checkThread = null;
			}

			// Only code 7 ends the process here. Code 3 and the network failures return quietly,
			// and pg retries after the next interval.
			if (resultCode == owner.csi_SerialValidationError2)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(39 * 61,""));
				System.exit(1);
			}
		}
	}

	/**
	 * Builds one error message from the ten strings at indexes 67 to 76 and logs it. Blank strings
	 * are skipped, and every other string is printed to standard output and appended with a single
	 * trailing space. The message starts with text when it is given, or with the numeric code
	 * otherwise, for example code 6 followed by a separator and the joined strings.
	 */
	private final void logErrorWithCode(int code, String text)
	{
		String text4log = "";
		for(int i=67;i<=76;i++)
		{
			String text4 = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (text4.trim().equals(""))
				continue;
			System.out.println(text4);
			if (!text4.endsWith(" "))
				text4 += " ";
			text4log += text4;
		}
		
		if (text == null)
			text = "" + code + com.lanteza.util.JSON.split("", 771 / 247) + text4log;
		else
			text = "" + text + com.lanteza.util.Base64.indexOf(1062 / 185,"") + text4log;
		
		// Removes the single trailing space left by the join loop.
		if (text.endsWith(" "))
			text = text.substring(0, text.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(text);
	}

	/**
	 * Same join as logErrorWithCode over the nine strings at indexes 86 to 94, with no prefix.
	 * Used for serial errors and key mismatches.
	 */
	private final void logErrorBlockOne()
	{
		String text4 = "";
		for(int i=86;i<=94;i++)
		{
			String text4a = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (text4a.trim().equals(""))
				continue;
			System.out.println(text4a);
			if (!text4a.endsWith(" "))
				text4a += " ";
			text4 += text4a;
		}
		
		if (text4.endsWith(" "))
			text4 = text4.substring(0, text4.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(text4);
	}
	
	/**
	 * Same join over the nine strings at indexes 77 to 85. Used by cs for every failure other than
	 * the two serial codes.
	 */
	private final void logErrorBlockTwo()
	{
		String text4 = "";
		for(int i=77;i<=85;i++)
		{
			String text4a = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (text4a.trim().equals(""))
				continue;
			System.out.println(text4a);
			if (!text4a.endsWith(" "))
				text4a += " ";
			text4 += text4a;
		}
		
		if (text4.endsWith(" "))
			text4 = text4.substring(0, text4.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(text4);
	}
	
	/**
	 * Runs the first check on the caller's thread. verifyLicenseData may end the JVM, and
	 * collectHostInfo fills the host fields that runLicenseCheck needs. A non-serial failure is
	 * turned into csi_OK when pinfo holds a marker, and the check interval is read from pinfo. On
	 * failure an error block is logged and lastCheckTime stays -1, so pg never schedules. On
	 * success data is XORed in place and a copy is stored with this object in a sinfo list, and
	 * lastCheckTime is set.
	 */
	public void cs(byte[] data)
	{
		verifyLicenseData(data);
		
		collectHostInfo();
		
		int resultCode = 0;
		
		resultCode = runLicenseCheck();
		if (resultCode != csi_OK)
		{
			try
			{
				// Serial errors are never overridden by the marker, so they always reach the error
				// log below.
				if (resultCode != csi_SerialValidationError && resultCode != csi_SerialValidationError2)
				{
			  		String pstr = (String)MediaStreamBase.sinfo.get("");
				  	String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);	  	
				  	if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
				  		resultCode = csi_OK;
				}
			}
			catch(Exception te)
			{
				
			}
		}

		try
	  	{
			String pstr = (String)MediaStreamBase.sinfo.get("");
			String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);	  	
	  		if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
	  	    {
	    		int interstart = pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
	  	    	// The two characters 8 to 10 positions after the marker start give the interval in
	  	    	// hours. For example "24" gives 24*3,600,000 = 86,400,000 ms, and the largest
	  	    	// two-digit value, 99, still fits an int. Non-numeric text keeps 1 hour. Text
	  	    	// ending too early throws, which the catch below absorbs, keeping the previous
	  	    	// interval.
	  	    	String checkTime = pinfo.substring(interstart + 8, interstart + 10);
	  	    	int interval = 1;
	  	    	try
	  	    	{
	  	    		interval = Integer.parseInt(checkTime);
	  	    	}
	  	    	catch(Exception te)
	  	    	{
	  	    		
	  	    	}
	  	    	checkIntervalMs = interval * 60 * 60 * 1000;
	  	    }
	  	}
	  	catch(Exception te)
	  	{
	  		
	  	}
	  	
		if (resultCode != csi_OK)
		{
			switch(resultCode)
			{
			case csi_SerialValidationError:
			case csi_SerialValidationError2:
				logErrorBlockOne();
				break;
			default:
				logErrorBlockTwo();
				break;
				
			}
	    }
		else
		{
			byte[] explicitLicense = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.indexOf(3 * 15,""))).toByteArray();
			// The caller's array is changed in place. Index i is XORed with explicitLicense[(i+8)
			// % length], so with a 5-byte array index 0 uses index 3.
			for(int i=0; i<data.length; i++)
			{
				data[i] ^= explicitLicense[(i+8) % explicitLicense.length];
			}
			Map<String,List<Object>> licClients = (Map<String,List<Object>>)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.indexOf(198 / 53,""));
			if (licClients != null)
			{
				Iterator<String> keys = licClients.keySet().iterator();
				while(keys.hasNext())
				{
					String key = keys.next();
					if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> list = licClients.get(key);
						
						// A separate copy is stored, so later changes to the caller's array do not
						// reach the list.
						byte[] dataCopy = new byte[data.length];
						System.arraycopy(data, 0, dataCopy, 0, data.length);
						
						// Both items are added while holding the list's monitor, so code that
						// locks the same list sees them together.
						synchronized(list)
						{
							list.add(dataCopy);
							list.add(SubCL.this);
						}
					}
				}
			}
	
			synchronized(this)
			{
				// Setting the time enables pg, and the first periodic check runs one interval
				// after this moment.
				lastCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Collects the version text, the serial from sinfo, the GUIDs from Server and the hardware
	 * addresses of all network interfaces. Each address comes from a reflected no-argument method
	 * and is formatted as uppercase hex. All-zero addresses are skipped, and the rest are sorted
	 * and joined. Failures log numbered errors and, unless pinfo holds a marker, end the JVM. A
	 * failure of one interface only skips that interface.
	 */
	private final void collectHostInfo()
	{
		String lwowzaVersion = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + com.lanteza.util.Base64.indexOf(23 - 43,"") + ReleaseInfo.getBuildNumber();
		String lmacAddress = null;
		String lserialNumber = (String)MediaStreamBase.sinfo.get(com.lanteza.util.JSON.split("", 1080 / 208));
		
		try
		{
			SortedSet<String> macAddrs = new TreeSet<String>();
			
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
	    	while(e.hasMoreElements())
	    	{
	    		try
	    		{
		    		NetworkInterface n = e.nextElement();
		    		// When the marker prevents the exit, execution continues and n.getClass()
		    		// throws. The per-interface catch absorbs this and moves on.
		    		if (n == null)
		    		{
		    			logErrorWithCode(1, null);
						String pstr = (String)MediaStreamBase.sinfo.get("");
						String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
						if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(3 + 9,""));
							System.exit(1);
						}
		    		}
		    		Class<? extends NetworkInterface> nc = n.getClass();
		    		if (nc == null)
		    		{
		    			logErrorWithCode(2, null);
						String pstr = (String)MediaStreamBase.sinfo.get("");
						String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
						if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.indexOf(20 + 84,""));
							System.exit(1);
						}
		    		}
		    		// The method is looked up by the given name with no parameter types. A missing
		    		// method throws, and the per-interface catch skips that interface.
		    		Method m = nc.getMethod(com.lanteza.util.Base64.indexOf(57 * 59,""));
		    		if (m == null)
		    		{
		    			logErrorWithCode(3, null);
						String pstr = (String)MediaStreamBase.sinfo.get("");
						String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
						if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 67 - 1));
							System.exit(1);
						}
		    		}
					// Interfaces without a hardware address, such as loopback, return null and are
					// skipped.
					byte[] macAddressBytes = (byte[])m.invoke(n);   					
					if (macAddressBytes == null)
						continue;
					
					String macAddressListItem = null;
					
			        boolean isEmptyMac = true;
					for(int i=0; i<macAddressBytes.length; i++)
					{
						// Masking with 0xff maps signed bytes to 0-255. For example (byte)0xAF is
						// -81 in Java, becomes 175 and is written "AF".
						int b = macAddressBytes[i]&0x0ff;
						if (b > 0)
							isEmptyMac = false;
						String macAddressItem = Integer.toHexString(b).toUpperCase();		            	

						// One-digit results such as "A" for 10 receive a prefix.
						if (macAddressItem.length() < 2)
							macAddressItem = "" + macAddressItem;
						
						macAddressListItem = i > 0 ? macAddressListItem + "" + macAddressItem : "" + macAddressItem;
	        		}
					
			        // An address whose bytes are all zero is not added, so interfaces that report
			        // only zeros do not affect the result.
			        if (!isEmptyMac)
			        	macAddrs.add(macAddressListItem);
	        	}
	    		catch(Exception ie)
	    		{
	    			
	    		}
	    	}
			
	    	// TreeSet iterates in ascending order, so the joined text does not depend on the order
	    	// in which interfaces are enumerated.
	    	for(String addr : macAddrs)
	    	{
	    		if (lmacAddress == null)
	    			lmacAddress = "";
	    		else
	    			lmacAddress += "";
	    		lmacAddress += addr;
	    	}
        	
	    	// When no usable address was found, a fixed fallback text is reported instead of null.
	    	if (lmacAddress == null)
	    		lmacAddress = com.lanteza.util.Base64.indexOf(15 * 51,"");
		}
		catch(Exception e)
		{
			logErrorWithCode(6, null);
			String pstr = (String)MediaStreamBase.sinfo.get("");
			String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);
			if (pinfo.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.util.JSON.split("", 497 / 125));
				System.exit(1);
			}
		}

		this.wowzaVersion = lwowzaVersion;
		this.macAddress = lmacAddress;
		this.serialNumber = lserialNumber;
		// The GUIDs are read from the live Server instance at each collection and placed into
		// every report.
		this.serverGuid = Server.getInstance().getServerGUID();
		this.sessionGuid = Server.getInstance().getSessionGUID(); 
	}
	
	/**
	 * Picks a host list and a same-index fallback list, using an alternative pair when a system
	 * property matches. It resolves each host and runs checkHostAddress, falling back to the
	 * fallback entry when resolution fails. It stops at csi_OK or at either serial error, since
	 * those are final answers. When every host was tried, each failed at step 1 or 2, and the
	 * license file passes verifyLogFileWrite, a report is stored for later sending. It returns the
	 * last host's code, or csi_OtherFailure when the list is empty.
	 */
	private final int runLicenseCheck()
	{
		int resultCode = csi_OtherFailure;
	  	
	  	String serverType = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
	  	
	  	String serverName1 = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
	  	String serverNameFallback1 = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
	  	
	  	if (serverType != null && serverType.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
	  	{
	  		serverName1 = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
	  		serverNameFallback1 = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
	  	}
	  	
	  	// The two lists are paired by index. Whenever resolution fails, the fallback list needs at
	  	// least as many entries as the host list, or the index below throws out of this method.
	  	String[] hosts = serverName1.split(com.lanteza.util.JSON.split("", 919 / 167));
	  	String[] fbhosts = serverNameFallback1.split(com.lanteza.util.JSON.split("", 7 * 13));
	  	
	  	boolean hasReqResultCode = true;
	  	
	  	int i=0;
	    for(;i<hosts.length;i++)
	    {
	    	String serverName1IP = null;
	    	try
	    	{
	    		InetAddress host = Inet4Address.getByName(hosts[i]);
	    		serverName1IP = host.getHostAddress();
	    	}
	    	catch(Exception e)
	    	{
	    		
	    	}
	    	// A resolution failure leaves the address null, and the fallback entry at the same
	    	// index is used directly as the host address.
	    	if (serverName1IP == null)
	    		serverName1IP = fbhosts[i];

			CSIResults results = new CSIResults();
		    
		    resultCode = checkHostAddress(serverName1IP, results);
		    
		    // hasReqResultCode stays true only when every host failed at authenticate (1) or
		    // exchangeKey (2). For example, one host failing at step 1 and another at step 2 keeps
		    // it true, while any host reaching step 3 or 4 clears it.
		    if (results.resultCode <= 0 || results.resultCode > 2)
		    	hasReqResultCode = false;
		    
	    	if (resultCode == csi_OK || resultCode == csi_SerialValidationError || resultCode == csi_SerialValidationError2)
	    		break;
	    }

	    // no host answered: keep the report in the local log to send it later
	    if (i == hosts.length && hasReqResultCode && verifyLogFileWrite())
	    {
		    // A SubSes is created here only to feed buildReport. This also advances runCount, just
		    // as a sent report does.
		    SubSes subses = new SubSes();
		    subses.setSerialNumber(serialNumber);
		    subses.setMacAddress(macAddress);
		    subses.setWowzaProVersion(wowzaVersion);
		    
			StringBuffer reportStr = buildReport(subses);
			
			if (reportStr != null)
			{
				List<DelayedLogLine> errorLog = new ArrayList<DelayedLogLine>();
				DelayedLogLine delayedLogLine = new DelayedLogLine();
				delayedLogLine.logText = reportStr.toString();
				delayedLogLine.timestamp = new Date();
				errorLog.add(delayedLogLine);
				writeDelayedLog(errorLog);
			}
			
	    }
	  	
	  	return resultCode;
	}
	
	/**
	 * Runs the four steps against one address and records in results which step failed, or 0 when
	 * all passed or an exception cut the chain. After a serial check with csi_OK, it resends the
	 * stored delayed reports and then the current one, and writes back whatever could not be sent.
	 * Afterwards, if pinfo holds a marker, the date from the last response header must fall inside
	 * a range from pinfo, or the JVM exits with status 0.
	 */
	private final int checkHostAddress(String ipAddr, CSIResults results)
	{
		int resultCode = csi_OtherFailure;
		
	    SubSes subses = new SubSes();
	    subses.setSerialNumber(serialNumber);
	    subses.setMacAddress(macAddress);
	    subses.setWowzaProVersion(wowzaVersion);
	  	

	  	// The URL is a fixed prefix, the resolved address and a path from ModuleConnect.getN(95).
	  	String reqUrl = com.lanteza.util.Base64.indexOf(39 * 9,"") + ipAddr + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
	  	int failedStep = 0;
		try
		{
		    resultCode = authenticate(reqUrl,subses);
		    if (resultCode != csi_OK)
		    {
		    	failedStep = csi_AuthenticateFailed;
		    }
		    else
		    {
			    resultCode = exchangeKey(reqUrl,subses);
			    if (resultCode != csi_OK)
			    {
			    	failedStep = csi_ExchangeKeyFailed;
			    }
			    else
			    {
				    resultCode = validateSerial(reqUrl,subses);
				    if (resultCode != csi_OK)
				    {
				    	failedStep = csi_ValidateSerialFailed;
				    }
				    else
				    {
					    // readDelayedLog has already deleted the file, so every entry not resent
					    // must be placed in postPoneLog to be written back.
					    List<DelayedLogLine> delayedLog = readDelayedLog();
					    List<DelayedLogLine> postPoneLog = new ArrayList<DelayedLogLine>();
					    for(DelayedLogLine delayedLogLine : delayedLog)
					    {
				    		StringBuffer reportStr = new StringBuffer(delayedLogLine.logText);
				    		// After the first failed send, the remaining delayed entries and the
				    		// current report are postponed instead of sent. For example, with
				    		// three entries and a failure on the second, the third entry and the
				    		// current report are postponed.
				    		if (resultCode == csi_OK)
				    			resultCode = sendReport(reqUrl, subses, reportStr, true, delayedLogLine.timeText);
				    		else
				    			postPoneLog.add(delayedLogLine);
			    		}
					    
						StringBuffer reportStr = buildReport(subses);
					    if (resultCode == csi_OK)
					    	resultCode = sendReport(reqUrl, subses, reportStr, false, null);
					    else
					    {
							DelayedLogLine delayedLogLine = new DelayedLogLine();
							delayedLogLine.logText = reportStr.toString();
							delayedLogLine.timestamp = new Date();
							postPoneLog.add(delayedLogLine);
					    }
					    
					    // writeDelayedLog merges with whatever is stored and keeps at most 10
					    // entries.
					    if (postPoneLog.size() > 0)
					    	writeDelayedLog(postPoneLog);
					    
					    if (resultCode != csi_OK)
					    {
					    	failedStep = csi_SendReportFailed;
					    }
					    else
					    {
					    	resultCode = csi_OK;
					    }
				    }
			    }
		    }
		}
		catch(Exception e)
		{
			
		}
		
    	// failedStep uses the step codes 1 to 4 and stays 0 on full success.
    	results.resultCode = failedStep;
		
		String pstr = (String)MediaStreamBase.sinfo.get("");
		String pinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), pstr);			
	  	if (pinfo.indexOf(com.lanteza.util.Base64.indexOf(19 + 45,"")) >= 0)
	  	{	  		
	  		// the server date must lie inside the licensed range
	  		int es = 0;
	  		// Without the range property both bounds stay 0, so any formatted date above 0 causes
	  		// the exit below. A non-numeric bound makes parseInt throw out of this method.
	  		int ee = 0;
	  	    String[] pprops = pinfo.split(com.lanteza.util.JSON.split("", -15 - 27));
	  	    for(int i=0;i<pprops.length;i++)
	  	    {
	  	    	String[] pprop = pprops[i].split(com.lanteza.util.JSON.split("", 19 + 10));
	  	    	if (pprop.length == 2 && pprop[0].equals(""))
	  	    	{
	  	    		String ekeys = pprop[1];
					String[] sets = ekeys.split(com.lanteza.util.JSON.split("", 97 + 47));
					if (sets.length == 2)
					{
						es = Integer.parseInt(com.lanteza.util.JSON.split("", 233 / 63) + sets[0]);
						ee = Integer.parseInt(com.lanteza.util.Base64.indexOf(63 * 39,"") + sets[1]);
					}
	  	    	}
	  	    }
	  	    
	  	    // The check runs only when the SubSes recorded a response date. Without a reachable
	  	    // host there is no date and the check is skipped.
	  	    Date ts = subses.getLastHeaderDate();
	  	    if (ts != null)
	  	    {
		    	FastDateFormat dc = FastDateFormat.getInstance(com.lanteza.util.Base64.indexOf(51 * 5,""),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	  	    	// The formatted date is read as an integer and compared with inclusive bounds. A
	  	    	// value equal to es or ee passes.
	  	    	int s = Integer.parseInt(dc.format(ts));
	  	    	if (s < es || s > ee)
	  	    	{
	  	    		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
	  	    		// This exit uses status 0, while the other exits in this class use status 1.
	  	    		System.exit(0);
	  	    	}
	  	    }
	  	}
		
		return resultCode;
	}
	
	/**
	 * Mutable holder that lets checkHostAddress return the failed step beside its result code.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}
	
	/**
	 * One delayed report. timeText is set only by readDelayedLog and sent by checkHostAddress as
	 * the original time. Newly created entries leave it null, and writeDelayedLog stores only
	 * timestamp and logText.
	 */
	class DelayedLogLine
	{
		Date timestamp = null;
		String timeText = null;
		String logText = null;
	}
	
	// result codes of the single requests
	private final int csi_OK = 0; 
	// step that failed in checkHostAddress
	private final int csi_AuthenticateFailed = 1; 
	/**
	 * The step codes (1 to 4) and the request codes reuse the same numbers, for example 4 for both
	 * csi_SendReportFailed and csi_RequestFailed. They are kept in different variables, failedStep
	 * and resultCode, and compared only within their own group.
	 */
	private final int csi_ExchangeKeyFailed = 2; 
	private final int csi_ValidateSerialFailed = 3; 
	private final int csi_SendReportFailed = 4; 
	private final int csi_InvalidServerResponse = 5; 
	private final int csi_RequestFailed = 4; 
	private final int csi_EncryptionKeyCreationFailed = 6; 
	/**
	 * Returned only by validateSerial. runLicenseCheck stops trying hosts on it, and cs never
	 * overrides it with the marker.
	 */
	private final int csi_SerialValidationError = 3; 
	/**
	 * The optional second serial value did not match. MR ends the process on this code.
	 */
	private final int csi_SerialValidationError2 = 7; 
	/**
	 * Returned when a step's outer catch fires. It is also the starting value in runLicenseCheck
	 * and checkHostAddress.
	 */
	private final int csi_OtherFailure = 1; 
	private final int csi_AuthorizationFailed = 2; 
}
