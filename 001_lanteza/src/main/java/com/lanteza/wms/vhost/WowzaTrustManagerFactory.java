package com.lanteza.wms.vhost;

import javax.net.ssl.TrustManager;

/**
 * The trust managers the host ports' SSL contexts use to check client certificates.
 * Null: the JVM's default trust managers.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Static and not volatile, so assign it before other threads read it.
	 */
	public static TrustManager[] trustManagers = null;
}
