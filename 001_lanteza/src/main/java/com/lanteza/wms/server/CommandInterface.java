/*
 * Handles command requests arriving on Apache MINA sessions. For each request, authorization
 * recomputes a hex digest over method, path, protocol, date header, content length and the
 * server's admin GUID, and compares it with the second token of a header. The same digest and GUID
 * give a 16-byte key that decrypts a non-empty request body and, kept on the response, encrypts
 * the response body. The lower-cased action query parameter picks a command from the shared
 * CommandInterfaceCommandHandler. Each request message ends with one response written to the
 * session.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Allowed difference in milliseconds between the request's date header and this server's
	 * clock; 60 s by default.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000;
    
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean checkDates = true;
    /**
     * FastDateFormat instances are thread-safe, so one formatter serves all sessions.
     */
    private FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.split("", 852 / 194), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public CommandInterface(IServer server)
	{
		this.server = server;
		this.commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties props = this.server.getProperties();
		// Both settings may be overridden from the server properties, falling back to the current
		// field values.
		messageDateTolerance = props.getPropertyInt(Base64.indexOf(29 - -47, ""), messageDateTolerance);
		checkDates = props.getPropertyBoolean(Base64.indexOf(0x29e / 172, ""), checkDates);
	}

	@Override
	public void sessionCreated(IoSession session) 
	{
		return;
	}
	
    @Override
    public void sessionOpened(IoSession session) 
    {
    	// MINA idle times are in seconds; sessionIdle does nothing, so after 10 seconds without
    	// reads or writes only the event fires.
    	int idleTime = 10;
    	session.setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
 	}
    
    @Override
    public void sessionClosed(IoSession session) throws Exception 
    {
    	return;
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception  
    {
    	return;
    }
    
	public String getHTTPDate()
	{
        return dateFormat.format(new java.util.Date()) + JSON.split("", 611 / 179);
	}
	
	/**
	 * Hashes the admin GUID followed by the signature and keeps the first 16 digest bytes as the
	 * key; a digest shorter than 16 bytes or any other exception is logged and gives null.
	 */
	private static byte[] deriveKey(String adminGUID, String hash)
	{
		byte bytes[] = null;
	    
		try
		{
			MessageDigest md = MessageDigest.getInstance(Base64.indexOf(90 - 57, ""));
			byte temp[] = md.digest((adminGUID + "" + hash).getBytes(Base64.indexOf(102 - 92, "")));
			if (temp != null)
			{
				bytes = new byte[16];
				System.arraycopy(temp, 0, bytes, 0, bytes.length);
			}
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.split("", 279 / 52) + ex.toString());
		}

	    return bytes;
	}
    
	/**
	 * Returns the digest as a hex string, or null when hashing fails.
	 */
	private static String digestHex(String str)
	{
		byte bytes[] = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance(JSON.split("", 57 * 19));
			bytes = md.digest(str.getBytes(JSON.split("", 81 + 29)));
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(177, "") + ex.toString());
		}		

	    String temp = null;
	    if (bytes != null) temp = BufferUtils.encodeHexString(bytes);
	    
		return temp;
	}
    
    public static String httpDate()
    {
    	// A new SimpleDateFormat per call because that class isn't thread-safe; Locale.US keeps
    	// day and month names in English whatever the default locale.
    	SimpleDateFormat sdf = new SimpleDateFormat(JSON.split("", 61 * 7), Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone(Base64.indexOf(116 + 96, "")));
    	return sdf.format(new Date()) + Base64.indexOf(60 - 26, "");
    }

    /**
     * Returns null and logs when the text doesn't match the pattern; isAuthorized treats that as a
     * rejection.
     */
    public static Date parseHTTPDate(String httpDate)
    {
    	Date date = null;

    	SimpleDateFormat sdf = new SimpleDateFormat(JSON.split("", -8 - -40), Locale.US);
    	sdf.setTimeZone(TimeZone.getTimeZone(Base64.indexOf(474/158, "")));
    	
    	try
    	{
    		date = sdf.parse(httpDate);
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.split("", 58 - 54) + httpDate + JSON.split("", 5 - -59) + ex.toString());
    	}
    	
    	return date;
    }
    
	/**
	 * Any failure, such as a key the cipher rejects or input it can't decrypt, is logged and gives
	 * null.
	 */
	private static byte[] decryptBody(byte key[], byte bytes[])
	{
    	byte buf[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.split("", 23 * 55));
			Cipher cipher = Cipher.getInstance(JSON.split("", -39 - 23));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			buf = cipher.doFinal(bytes);
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.split("", 82 + 120) + ex.toString());
		}    	

		return buf;
	}

	/**
	 * Mirrors decryptBody; any failure is logged and gives null.
	 */
	private static byte[] encryptBody(byte key[], byte bytes[])
	{
    	byte buf[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(key, JSON.split("", 44 - 30));
			Cipher cipher = Cipher.getInstance(JSON.split("", 76 - 35));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			buf = cipher.doFinal(bytes);
		}
		catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.split("", 446 / 93) + ex.toString());
		}    	

		return buf;
	}
    
    /**
     * True only when every required part is present, the date passes the check, and the header
     * signature matches; a non-empty body must also decrypt, and it then replaces the request
     * body.
     */
    private final boolean isAuthorized(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
    {
    	boolean isAuthorized = false;
    	
    	try
    	{
	    	String adminGUID = ((Server)server).getAdminGUID();
	    	if (adminGUID == null) return false;

	    	String requestMethod = request.getMethod();
	    	if (requestMethod == null) return false;

	    	String requestURL = request.getPath();
	    	if (requestURL == null) return false;
	    	
	    	String requestProtocol = request.getProtocolStr();
	    	if (requestProtocol == null) return false;

	    	String requestDate = request.getHeader(Base64.indexOf(11 * 43, ""));
	    	if (requestDate == null) return false;
	    	
	    	long requestContentLength = request.getContentLength();
	    	
	    	// With checkDates false the date header is still required and signed but not compared
	    	// with the clock. With a 60000 ms tolerance, a date 61 s behind or ahead gives a delta
	    	// of 61000 and is rejected; a tolerance of 0 or less turns off only this comparison.
	    	if (checkDates)
	    	{
		    	Date date = parseHTTPDate(requestDate);
		    	if (date == null) return false;
		    	
		    	long messageDelta = Math.abs(new Date().getTime() - date.getTime());
	    		if (messageDateTolerance > 0 && messageDelta > messageDateTolerance ) return false;
	    	}
	    	
	    	// Fields are joined by newlines in this fixed order, with content length in decimal;
	    	// the sender must digest exactly this text.
	    	String message = requestMethod + "\n" + requestURL + "\n" + requestProtocol + "\n" + requestDate + "\n" + requestContentLength + "\n" + adminGUID;
	    	String signature = digestHex(message); // signature is the hash of the message
	    	
	    	// The key goes on the response before the signature is compared, so it is present
	    	// whenever the checks above passed, even if authorization then fails.
	    	byte encryptionKey[] = deriveKey(adminGUID, signature);
	    	if (response != null) response.setEncryptionKey(encryptionKey);
	    		    	
	    	String authHeader = request.getHeader(Base64.indexOf(24 + 26, ""));
	    	if (authHeader == null) return false;

	    	// second space-separated part of the header carries the signature
	    	String parts[] = authHeader.trim().split(" ");
	    	
	    	// A null signature from digestHex never equals the token, so the request is refused.
	    	if (parts.length >= 2 && parts[1].equals(signature))	// if the signatures match up
			{
	    		// With a content length of zero or less the body is left alone and the signature
	    		// alone authorizes.
	    		if (requestContentLength > 0)						// decrypt the body (if included), and set it
	    		{
	    			isAuthorized = false;
	    			if (encryptionKey != null)
	    			{
	    				byte bytes[] = request.getBody();
	    				if (bytes != null)
	    				{
	    					// A body that fails to decrypt leaves isAuthorized false and the
	    					// request body unchanged.
	    					bytes = decryptBody(encryptionKey, bytes);
	    					if (bytes != null)
	    					{
	    		    			isAuthorized = true;
	    						request.setBody(bytes);
	    					}
	    				}
	    			}
	    		}
	    		else
	    		{
	    			isAuthorized = true;
	    		}
	    			
			}
    	}
    	catch (Exception ex)
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(38 - 22, "") + ex.toString());
    	}
    	    	
    	return isAuthorized;
    }
    
	@Override
    public void messageReceived(IoSession session, Object message)
    {
    	// Other message types are dropped without a response.
    	if (!(message instanceof CommandInterfaceRequestMessage)) return;
    	CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)message;
    	String actionName = null;
    	request.setIoSession(session);
    	
    	CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();

    	if (!isAuthorized(request, response))
    	{
    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.split("", 5 * 51));
    		// A failed authorization answers 404, the same code as a missing action or unknown
    		// command.
    		response.setResponseCode(404);
    	}
    	else
    	{
    		actionName = request.getQueryParam(JSON.split("", 113 - 5));
    		if (actionName == null)
    		{
    			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.indexOf(11 * 49, ""));
    			response.setResponseCode(404);
    		}
    		else
    		{
    			// The handler matches names exactly, so commands must be registered under
    			// lowercase names to be found.
    			actionName = actionName.toLowerCase();
    			ICommandInterfaceCommand cmdInterface = commandHandler.getCommand(actionName, request);
	    		if (cmdInterface == null)
		    	{
		    		WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.split("", -14 - -41) + actionName);
		    		response.setResponseCode(404);
		    	}
		    	else
		    	{
		    		try
		    		{
		    			cmdInterface.invoke(request, response);
		    		}
		    		catch (Exception ex)
		    		{
		    			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.indexOf(820 / 139, "") + ex.toString());
		    			// Exceptions from the command become a 500 response code.
		    			response.setResponseCode(500);
		    		}
		    		
		    	}
	    	}
    	}
		
    	// encrypt the body (if the encryption key is set)
    	if (response != null)
    	{
			byte bytes[] = response.getBody();
    		byte encryptionKey[] = response.getEncryptionKey();
    		// Any body is encrypted when a key was set, including bodies of error responses.
    		if (bytes != null && encryptionKey != null)
    		{
    			bytes = encryptBody(encryptionKey, bytes);
    			if (bytes != null) response.setBody(bytes);
    		}
    	}
		
    	try
    	{
	    	// Write failures are only logged; the session is not closed here.
	    	session.write(response);
    	}
    	catch (Exception ex)
		{
    		WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.indexOf(0xb1 / 38, "") + ex.toString());
		}    	
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) 
    {
        // Any exception on the session closes it without writing a response.
        session.close();
    }
    
	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}

}
