package com.lanteza.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MD5DigestUtilsTest
{
	@Test
	public void httpDigestWithoutQopGivesTheRfc2617Response()
	{
		// RFC 2617 3.5 example values, in the order the HTTP digest check passes them: ..., nonce, algorithm, opaque, cnonce
		String response = MD5DigestUtils.generateAuthHTTP("GET", "/dir/index.html", "Mufasa", "Circle Of Life", "testrealm@host.com",
				"dcd98b7102dd2f0e8b11d0f600bfb0c093", "MD5", "5ccc069c403ebaf9f0171e9517f40e41", "0a4f113b");
		// Without qop the response is MD5(HA1:nonce:HA2), so the cnonce does not enter it.
		assertEquals("670fd8c2df070c60b045671b8b24ff02", response);
	}
}
