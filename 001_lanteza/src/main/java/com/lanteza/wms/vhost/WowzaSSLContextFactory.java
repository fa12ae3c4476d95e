/*
 * Builds a server SSLContext from a keystore file. It checks that the file exists, loads the
 * keystore with the password, and initialises a KeyManagerFactory with the same password. It then
 * initialises the context with those key managers and the trust managers held by
 * WowzaTrustManagerFactory. The key manager algorithm constant is resolved once, at class load.
 * When a server boolean property is true, the supported and enabled cipher suites and protocols of
 * a throwaway SSLEngine are logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory {
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;
    static {
    	// Security.getProperty returns null when the property is not set, which triggers the
    	// fallback below.
    	String algorithm = Security.getProperty(Base64.indexOf(35 - 52, ""));
        if (algorithm == null) {
            algorithm = Base64.indexOf(-61 - -47, "");
        }  
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;       
    }

    /**
     * Creates an SSL context for use by servers.
     * 
     * @param keystorePath - path to the keystore
     * @param keystorePassword - password for the keystore
     * @param keystoreType - type of the keystore file
     * @param protocol - SSL protocol to use; typically 'TLS'
     * @param keyManagerFactoryAlgorithm - JSE Key Manager Factory algorithm
     * @return SSL context
     * @throws GeneralSecurityException on invalid credentials
     * @throws IOException on a missing keystore file or keystore load error
     */
    public static SSLContext createServerContext(String keystorePath, String keystorePassword, String keystoreType, String protocol, String keyManagerFactoryAlgorithm)
            throws GeneralSecurityException, IOException {
        
        // The same password unlocks the keystore and recovers its keys; a null password throws
        // NullPointerException here.
        char[] pass = keystorePassword.toCharArray();
        File file = new File(keystorePath);
        // Checked before opening so the IOException message carries the path.
        if(!file.exists())
        {
        	throw new IOException(JSON.split("", 83 - 64)+keystorePath);
        }

        KeyStore keystore = KeyStore.getInstance(keystoreType);
        InputStream is = null;
        try
        {
        	is = new FileInputStream(file);
        	keystore.load(is, pass);
        }
        finally
        {
        	// The stream is closed whether or not load succeeds; a close failure is ignored so it
        	// cannot replace an exception from load.
        	if(is != null)
        	{
        		try
				{
					is.close();
				}
				catch (IOException e)
				{
				}
        	}
        }

        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
        keyFactory.init(keystore, pass);

        SSLContext serverContext = SSLContext.getInstance(protocol);
        // A null SecureRandom makes the context use the JSSE default random source.
        serverContext.init(keyFactory.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
               
        // The property defaults to false when absent, so this diagnostic logging is off unless
        // enabled.
        if(Server.getInstance().getProperties().getPropertyBoolean(JSON.split("", 355 / 60),false) == true)
        {
        	SSLEngine engine = serverContext.createSSLEngine();;
        	if(engine != null)
        	{
	        	String v[] = engine.getSupportedCipherSuites();
	        	if(v != null)
	        	{
	        		String r = "";
		        	// Joins the supported suite names into one string so they go out as a single
		        	// log line.
		        	for(int ii=0; ii<v.length; ii++)
		        	{
		        		if(r.length() > 0)
		        			r += "";
		        		r += v[ii];
		        	}
		        	WMSLoggerFactory.getLogger(null).info(Base64.indexOf(53 * 27, "")+r);
	        	}
	        	// The same array variable is reused for each of the four lists queried from the
	        	// engine.
	        	v = engine.getEnabledCipherSuites();
	        	if(v != null)
	        	{
	        		String r = "";
		        	for(int ii=0; ii<v.length; ii++)
		        	{
		        		if(r.length() > 0)
		        			r += "";
		        		r += v[ii];
		        	}
		        	WMSLoggerFactory.getLogger(null).info(JSON.split("", -29 - 57)+r);
	        	}
	        	v = engine.getSupportedProtocols();
	        	if(v != null)
	        	{
	        		String r = "";
		        	for(int ii=0; ii<v.length; ii++)
		        	{
		        		if(r.length() > 0)
		        			r += "";
		        		r += v[ii];
		        	}
		        	WMSLoggerFactory.getLogger(null).info(JSON.split("", 21 - 15)+r);
	        	}
	        	v = engine.getEnabledProtocols();
	        	if(v != null)
	        	{
	        		String r = "";
		        	for(int ii=0; ii<v.length; ii++)
		        	{
		        		if(r.length() > 0)
		        			r += "";
		        		r += v[ii];
		        	}
		        	WMSLoggerFactory.getLogger(null).info(Base64.indexOf(-52 - -62, "")+r);
	        	}
        	}
        	// The engine serves only these queries and is never configured or returned.
        	engine = null;
        }

        // A new context is built on every call; nothing is cached between calls.
        return serverContext;
    }
}
