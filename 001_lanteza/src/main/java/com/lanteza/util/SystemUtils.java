/*
 * Holds process-wide defaults and small system helpers. It expands ${name} placeholders, converts
 * Unix milliseconds to 64-bit NTP timestamps, and registers the BouncyCastle security provider by
 * reflection.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * Captured once when the class loads; later changes to the JVM defaults are not seen here.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	// seconds between 1900-01-01 (NTP epoch) and 1970-01-01
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces each ${name} with the value from vars, else the system property, else the environment variable; unknown names stay
	public static String expandEnvironmentVariables(String str, Map<String, String> vars)
	{
		if (str == null || str.indexOf("${") < 0)
			return str;
		StringBuilder ret = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// The closing brace is searched for only after the opening ${.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (start < 0 || end < 0)
			{
				// An unclosed ${ and the rest of the string are copied unchanged.
				ret.append(str.substring(pos));
				break;
			}
			ret.append(str, pos, start);
			String name = str.substring(start + 2, end);
			String value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			// With vars {x=1}, "a${x}b" gives "a1b"; an unknown name stays as the literal ${name}.
			ret.append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return ret.toString();
	}

	// milliseconds since 1970 to 64-bit NTP time (32 bits seconds since 1900, 32 bits fraction)
	public static long toNTPTime(long millis)
	{
		long seconds = (millis / 1000) + NTP_EPOCH_OFFSET;
		// The fraction is the millisecond remainder scaled to units of 2^-32 s: 500 ms gives (500
		// << 32) / 1000 = 0x80000000, half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		// Shifting by 32 keeps only the low 32 bits of seconds, as the NTP seconds field holds 32
		// bits.
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	/**
	 * Synchronized so two threads cannot both pass the check below and add the provider twice. The
	 * class is loaded by name, so the library is needed only at run time.
	 */
	public static synchronized void addBouncyCastleSecurityProvider()
	{
		try
		{
			Class<?> providerClass = Class.forName(BOUNCYCASTLE_PROVIDER);
			Provider provider = (Provider) providerClass.getDeclaredConstructor().newInstance();
			// Adding is skipped when a provider of the same name is already registered.
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
		}
		catch (Exception e)
		{
			// Any failure, such as the class not being on the class path, surfaces as this
			// unchecked exception.
			throw new IllegalStateException("security provider not available: " + BOUNCYCASTLE_PROVIDER, e);
		}
	}
}
