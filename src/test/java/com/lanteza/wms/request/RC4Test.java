/*
 * Enciphers a known text under a known key in two calls and matches a fixed ciphertext, so the
 * keystream must carry on between calls. A second instance with the same key then restores the
 * text.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class RC4Test
{
	/**
	 * Two hex digits make each byte.
	 */
	private static byte[] hex(String str)
	{
		byte[] b = new byte[str.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	@Test
	public void knownKeystreamAndStateKeptAcrossBuffers()
	{
		byte[] data = "Attack at dawn".getBytes();
		RC4 rc4 = new RC4();
		rc4.setKey("Secret".getBytes(), 0, 6);
		// an RTMPE stream is enciphered buffer by buffer: the keystream must run on
		rc4.encrypt(data, 0, 5);
		rc4.encrypt(data, 5, data.length - 5);
		assertArrayEquals(hex("45a01f645fc35b383552544b9bf5"), data);

		RC4 peer = new RC4("Secret".getBytes(), 0, 6);
		peer.encrypt(data, 0, data.length);
		assertArrayEquals("Attack at dawn".getBytes(), data);
	}
}
