/*
 * For both digest layouts, signs a seeded random C1 and checks that getScheme detects its layout.
 * It then verifies the S2 from signResponse with the JDK's HMAC-SHA256. Flipping one digest bit
 * must make detection fail.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class RequestConnectHandshakeCryptoTest
{
	/**
	 * HMAC-SHA256 over the first len bytes of data.
	 */
	private static byte[] hmac(byte[] key, byte[] data, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, 0, len);
		return mac.doFinal();
	}

	@Test
	public void serverS2IsSignedWithKeyFromClientDigestInEitherLayout() throws Exception
	{
		for (int scheme = 0; scheme < 2; scheme++)
		{
			byte[] c1 = new byte[1536];
			// The seed makes each layout's block the same on every run.
			new Random(7 + scheme).nextBytes(c1);
			RequestConnectHandshakeCrypto.signBlock(new RequestConnectHandshakeCrypto(), c1, 0, scheme, false);
			assertEquals(scheme, RequestConnectHandshakeCrypto.getScheme(c1, 0, false));

			int digestPos = RequestConnectHandshakeCrypto.getDigestOffset(c1, 0, scheme);
			byte[] s2 = RequestConnectHandshakeCrypto.signResponse(true, c1, digestPos);

			// what the player checks: HMAC(HMAC(full server key, its C1 digest), S2 without its last 32 bytes)
			byte[] key = hmac(RequestConnectHandshakeCrypto.SERVER_KEY, Arrays.copyOfRange(c1, digestPos, digestPos + 32), 32);
			// 1536 - 32 = 1504 signed bytes come first, then the 32-byte signature.
			assertArrayEquals(hmac(key, s2, 1504), Arrays.copyOfRange(s2, 1504, 1536));

			c1[digestPos] ^= 1;
			// No layout's digest matches any more, so the scheme is -1.
			assertEquals(-1, RequestConnectHandshakeCrypto.getScheme(c1, 0, false));
		}
	}
}
