/*
 * Hashes UTF-8 strings with MD5 and builds HTTP digest authentication responses. generateHashBytes
 * gives the raw 16-byte digest. generateHash hex-encodes it through BufferUtils. The two auth
 * methods chain generateHash calls: HA1 from user, realm and password, HA2 from method and URI,
 * then the final hash over both with the nonce.
 */
package com.lanteza.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5DigestUtils
{
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static byte[] generateHashBytes(String str)
	{
		try
		{
			// A new MessageDigest is obtained per call, so no digest state is shared between
			// threads.
			return MessageDigest.getInstance("MD5").digest(str.getBytes(UTF8));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must support MD5, so this wraps a case that a standard runtime
			// does not reach.
			throw new IllegalStateException(e);
		}
	}

	// lower case hex MD5 of the string
	public static String generateHash(String str)
	{
		return BufferUtils.encodeHexString(generateHashBytes(str));
	}

	// digest response of RFC 2617 3.2.2.1: MD5(HA1:nonce:nc:cnonce:qop:HA2), or MD5(HA1:nonce:HA2) without qop
	public static String generateAuth(String method, String uri, String username, String password, String realm, String nonce, String qop, String nonceCount, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		String ha2 = generateHash(method + ":" + uri);
		// Both null and an empty qop choose the short form, and nonceCount and cnonce are then
		// ignored.
		if (qop == null || qop.length() == 0)
			return generateHash(ha1 + ":" + nonce + ":" + ha2);
		return generateHash(ha1 + ":" + nonce + ":" + nonceCount + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	// digest response for HTTP requests without qop: MD5(HA1:nonce:HA2), HA1 = MD5(MD5(username:realm:password):nonce:cnonce) for MD5-sess; opaque takes no part
	public static String generateAuthHTTP(String method, String uri, String username, String password, String realm, String nonce, String algorithm, String opaque, String cnonce)
	{
		String ha1 = generateHash(username + ":" + realm + ":" + password);
		// Any other algorithm value, including null, keeps the plain HA1; the check ignores case.
		if ("MD5-sess".equalsIgnoreCase(algorithm))
			ha1 = generateHash(ha1 + ":" + nonce + ":" + cnonce);
		return generateHash(ha1 + ":" + nonce + ":" + generateHash(method + ":" + uri));
	}
}
