/*
 * Holds an RC4 cipher state: setKey builds the 256-byte permutation from the key and resets both
 * indexes, then every encrypt call XORs bytes with the next keystream bytes. Encrypting and
 * decrypting are the same call, so the two sides must process the same byte count in the same
 * order.
 */
package com.lanteza.wms.request;

public class RC4 implements IRTMPEncrypt
{
	private byte[] sbox = new byte[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public RC4(byte[] key, int offset, int len)
	{
		setKey(key, offset, len);
	}

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			sbox[i] = (byte)i;

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes repeat cyclically, so len must be positive.
			j = (j + (sbox[i] & 0xFF) + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			byte t = sbox[i];
			sbox[i] = sbox[j];
			sbox[j] = t;
		}
		x = 0;
		y = 0;
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + (sbox[x] & 0xFF)) & 0xFF;
			byte t = sbox[x];
			sbox[x] = sbox[y];
			sbox[y] = t;
			buffer[offset + i] ^= sbox[((sbox[x] & 0xFF) + (sbox[y] & 0xFF)) & 0xFF];
		}
	}

	/**
	 * Advances the keystream by len bytes, leaving no data changed.
	 */
	public void skip(int len)
	{
		byte[] buffer = new byte[len];
		encrypt(buffer, 0, len);
	}
}
