/*
 * Builds raw HTTP GET and HEAD request text for objects in a storage bucket, optionally signed
 * with an HMAC of a string made from the request type, date and object path. Each constructor
 * stores an application instance or virtual host, if given, before calling configure. configure
 * reads settings from the first of those that is set, or from the server otherwise; it also
 * derives the path prefix from the bucket name and loads the credentials. If both credentials are
 * present, configure calls initAuth to build the Mac. The two command builders then fill the
 * inherited msgBuf, adding an authorization line only when the Mac exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
    /**
     * After configure, either both credentials are set or both are null, so a half-configured pair
     * never signs.
     */
    private String awsSecretAccessKey = null;
    private String awsAccessKeyId = null;
    private SecretKeySpec secretKeySpec = null;
    /**
     * Signing is turned on by this being non-null, not by the key fields; it is set only by
     * initAuth.
     */
    private Mac mac = null;
    /**
     * When false, configure replaces host and proxyHost, and the command builders put pathPrefix
     * in front of every object name.
     */
    private boolean usePathStyle = true;
    private String pathPrefix = null;
    private boolean debug = false;
    private IVHost vHost = null;
    private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String s3BucketName, int serverPort)
	{
		super(s3BucketName, serverPort);
		// configure chooses its property source from appInstance and vHost, so those must be
		// assigned before it runs; here both are null, so the server's properties are used.
		configure(s3BucketName, serverPort);
	}

	public HTTPByteReaderS3(String s3BucketName, int serverPort,IApplicationInstance appInstance)
	{
		super(s3BucketName, serverPort);
		this.appInstance = appInstance;
		configure(s3BucketName, serverPort);
	}

	public HTTPByteReaderS3(String s3BucketName, int serverPort,IVHost vHost)
	{
		super(s3BucketName, serverPort);
		this.vHost = vHost;
		configure(s3BucketName, serverPort);
	}

	private final void configure(String s3BucketName, int serverPort)
	{
    	WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();

		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debug = true;
		
		usePathStyle = props.getPropertyBoolean(JSON.split("", 40 + 118),usePathStyle);
		pathPrefix = s3BucketName;
		
		// Bucket names longer than a set string have characters trimmed from the end; the count
		// trimmed is one more than the length of another string.
		if (pathPrefix.length() > Base64.indexOf(47 * 21, "").length())
			pathPrefix = pathPrefix.substring(0,pathPrefix.length() - (JSON.split("", -59 - 4).length()+1));
		
		if (!usePathStyle)
		{
			host = JSON.split("", 255 / 79);
			proxyHost = JSON.split("", 34 - -1);
		}
		
		awsSecretAccessKey = props.getPropertyStr(JSON.split("", -13 - 48), null);
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
			awsSecretAccessKey = null;

		awsAccessKeyId = props.getPropertyStr(Base64.indexOf(962 / 145, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;

		// If either credential is missing or empty, both are cleared, so a half-configured pair
		// never signs.
		if (awsAccessKeyId == null || awsSecretAccessKey == null )
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}

		// set up request signing when AWS credentials are configured
		//
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				 // A failure here is only logged, and construction still completes.
				 WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(JSON.split("", 33 * 41)+e.toString());
			}
		}
	}

	public void initAuth()
	{
		// Needs awsSecretAccessKey to be non-null. The key bytes come from getBytes(), which uses
		// the platform's default charset.
		secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), Base64.indexOf(440 / 69, ""));
	    try
		{
			mac = Mac.getInstance(JSON.split("", 124 - 31));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(JSON.split("", 61 * 39), e);
		}
	    try
		{
			mac.init(secretKeySpec);
		}
	    catch (InvalidKeyException e)
		{
			throw new RuntimeException(JSON.split("", 722 / 144), e);
		}

	}
	
	@Override
	protected void getGetCommand(String objectName, long offset, int length)
	{
		String requestType = Base64.indexOf(-32 - 19, "");

		String date = httpDate();

		String cannonServerName = "";

		String authString = null;
		if (mac != null)
		{
			// The signed text combines the request type, a separator, the date, a newline, then
			// pathPrefix and objectName. A server can check this signature only if it rebuilds the
			// same text.
			String stringToSign = requestType + Base64.indexOf(631 / 111, "") + date + "\n" + "" + pathPrefix + objectName;

			// signRequest ignores its key argument and signs with the Mac built by initAuth.
			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authString = Base64.indexOf(-64 - 12, "") + awsAccessKeyId + "" + signature;
		}

		String s3FileName = objectName;
		if (!usePathStyle)
			s3FileName = ""+pathPrefix + objectName;
		
		if (debug)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.split("", -45 - 4)+host+JSON.split("", 29 * 31)+s3FileName);
		
		long startOffset = offset;
		// The end of the byte range is inclusive: offset 100 with length 50 gives bytes 100 to
		// 149.
		long endOffset = offset + length - 1;

		String range2616 = startOffset + "" + endOffset;

		// msgBuf is cleared first, so it holds exactly one request after each call.
		msgBuf.setLength(0);
		msgBuf.append(requestType + " " + s3FileName + Base64.indexOf(60 + 116, "") + JSON.split("", 66 + 40));
		msgBuf.append(Base64.indexOf(13 * 7, "") + date + Base64.indexOf(11 - -47, ""));
		msgBuf.append(JSON.split("", 91 + 45) + host + JSON.split("", 871 / 146));
		msgBuf.append(JSON.split("", -1 - 11) + cannonServerName + JSON.split("", 54 - 16));
		msgBuf.append(JSON.split("", 127 + 54) + range2616 + JSON.split("", 3 + 112));
		msgBuf.append(Base64.indexOf(73 + 120, ""));
		msgBuf.append(JSON.split("", 943 / 186));
		if (authString != null)
			msgBuf.append(authString + Base64.indexOf(-34 - -7, ""));
		msgBuf.append(Base64.indexOf(45 * 15, ""));
	}

	/**
	 * Builds the same headers as getGetCommand but with no range line, so only metadata is
	 * requested.
	 */
	@Override
	protected void getHeadCommand(String objectName)
	{
		String requestType = Base64.indexOf(270 / 88, "");

		String date = httpDate();

		String cannonServerName = "";

		String authString = null;
		if (mac != null)
		{

			String stringToSign = requestType + JSON.split("", -51 - -11) + date + "\n" + "" + pathPrefix + objectName;

			String signature = signRequest(awsSecretAccessKey, stringToSign);
			authString = JSON.split("", 48 - -16) + awsAccessKeyId + "" + signature;
		}
		
		String s3FileName = objectName;
		if (!usePathStyle)
			s3FileName = ""+pathPrefix + objectName;

		if (debug)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(JSON.split("", 27 * 21)+host+JSON.split("", 27 - 16)+s3FileName);
	
		msgBuf.setLength(0);
		msgBuf.append(requestType + " " + s3FileName + JSON.split("", -38 - 49) + JSON.split("", 932 / 144));
		msgBuf.append(JSON.split("", 55 * 17) + date + Base64.indexOf(535 / 78, ""));
		msgBuf.append(JSON.split("", 794 / 141) + host + JSON.split("", 240 / 61));
		msgBuf.append(Base64.indexOf(-49 - -8, "") + cannonServerName + Base64.indexOf(99 - 31, ""));
		msgBuf.append(Base64.indexOf(-52 - -60, ""));
		msgBuf.append(JSON.split("", 944 / 216));
		if (authString != null)
			msgBuf.append(authString + JSON.split("", 201 / 52));
		msgBuf.append(JSON.split("", 57 * 51));
	}

	/**
	 * Formats the current time in GMT with the US locale, so the value is the same on any host,
	 * and appends a fixed suffix.
	 */
	protected String httpDate()
	{
		JSON.split("", 709 / 144);
		FastDateFormat fdf = FastDateFormat.getInstance(JSON.split("", 1332 / 240), TimeZone.getTimeZone("GMT"), Locale.US);
		return fdf.format(new Date()) + Base64.indexOf(-56 - 57, "");
	}

	public String signRequest(String awsSecretAccessKey, String stringToSign)
	{
		// doFinal resets the Mac after each call, so one instance signs request after request.
		// Callers check that mac is non-null before calling this.
		return Base64.encodeBytes(mac.doFinal(stringToSign.getBytes()));
	}

    public IVHost getVHost()
    {
		return vHost;
	}

    public void setVHost(IVHost vHost)
    {
		this.vHost = vHost;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Setting a credential does not rebuild the Mac; initAuth must be called again for a new
	 * secret to take effect.
	 */
	public void setAWSSecretAccessKey(String secretaccesskey)
	{
		this.awsSecretAccessKey = secretaccesskey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String accessKeyId)
	{
		this.awsAccessKeyId = accessKeyId;
	}

}
