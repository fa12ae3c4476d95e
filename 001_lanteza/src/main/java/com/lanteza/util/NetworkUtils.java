package com.lanteza.util;

public class NetworkUtils
{
	// true for an IPv4 address in 224.0.0.0/4 or an IPv6 address in ff00::/8 (names are not resolved)
	public static boolean isAddressMulticast(String host)
	{
		if (host == null)
			return false;
		host = host.trim();
		// Bracketed IPv6 literals, as written in URLs, are unwrapped first.
		if (host.startsWith("[") && host.endsWith("]"))
			host = host.substring(1, host.length() - 1);
		// Any colon means IPv6, and only the leading "ff" is checked.
		if (host.indexOf(':') >= 0)
			return host.toLowerCase().startsWith("ff");
		String[] parts = host.split("\\.");
		if (parts.length != 4)
			return false;
		try
		{
			for (String part : parts)
			{
				// A part outside 0 to 255, such as 256 or -1, makes the address non-multicast.
				int value = Integer.parseInt(part);
				if (value < 0 || value > 255)
					return false;
			}
			int first = Integer.parseInt(parts[0]);
			return first >= 224 && first <= 239;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}
}
