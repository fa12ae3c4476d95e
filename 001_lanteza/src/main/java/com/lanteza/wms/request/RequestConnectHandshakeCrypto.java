package com.lanteza.wms.request;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The HMAC-SHA256 and Diffie-Hellman parts of the RTMP handshake (one instance per handshake).
 */
public class RequestConnectHandshakeCrypto
{
	public Mac serverMac1 = null;
	public SecretKeySpec serverKey1 = null;
	public Mac clientMac1 = null;
	public SecretKeySpec clientKey1 = null;
	public Mac mac2 = null;
	public BigInteger pHandshake = null;
	public BigInteger gHandshake = null;

	private BigInteger privateKey = null;
	private BigInteger publicKey = null;

	private final void init()
	{
		try
		{
			if (serverMac1 == null)
				serverMac1 = Mac.getInstance("HmacSHA256");
			if (clientMac1 == null)
				clientMac1 = Mac.getInstance("HmacSHA256");
			if (mac2 == null)
				mac2 = Mac.getInstance("HmacSHA256");
			if (serverKey1 == null)
				serverKey1 = new SecretKeySpec(RequestConnectHandshake.serverHandshakeResponseKey, "HmacSHA256");
			if (clientKey1 == null)
				clientKey1 = new SecretKeySpec(RequestConnectHandshake.clientHandshakeResponseKey, "HmacSHA256");
			if (pHandshake == null)
				pHandshake = new BigInteger(RequestConnectHandshake.dhpKeyStr, 16);
			if (gHandshake == null)
				gHandshake = BigInteger.valueOf(2L);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * HMAC-SHA256 of data[offset..offset+len) with the first keyLen bytes of key.
	 */
	public byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		init();
		try
		{
			mac2.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac2.update(data, offset, len);
			return mac2.doFinal();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Digest of a 1536-byte handshake block, leaving out the 32 digest bytes at digestPos.
	 */
	public byte[] blockDigest(byte[] key, int keyLen, byte[] block, int offset, int digestPos)
	{
		init();
		try
		{
			mac2.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac2.update(block, offset, digestPos);
			mac2.update(block, offset + digestPos + 32, RequestConnectHandshake.HANDSHAKE_SIZE - digestPos - 32);
			return mac2.doFinal();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Digest of the full key over the peer's digest: the key that signs the second handshake block.
	 */
	public byte[] responseKey(boolean server, byte[] peerDigest)
	{
		init();
		try
		{
			Mac mac = server ? serverMac1 : clientMac1;
			mac.init(server ? serverKey1 : clientKey1);
			return mac.doFinal(peerDigest);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public byte[] generateKeyPair()
	{
		init();
		SecureRandom random = new SecureRandom();
		privateKey = new BigInteger(1016, random).setBit(1015);
		publicKey = gHandshake.modPow(privateKey, pHandshake);
		return toBytes128(publicKey);
	}

	public byte[] getPublicKey()
	{
		return toBytes128(publicKey);
	}

	public byte[] computeSharedSecret(byte[] peerPublicKey, int offset)
	{
		byte[] keyBytes = new byte[128];
		System.arraycopy(peerPublicKey, offset, keyBytes, 0, 128);
		BigInteger peer = new BigInteger(1, keyBytes);
		return toBytes128(peer.modPow(privateKey, pHandshake));
	}

	public static byte[] toBytes128(BigInteger value)
	{
		byte[] raw = value.toByteArray();
		byte[] ret = new byte[128];
		if (raw.length > 128)
			System.arraycopy(raw, raw.length - 128, ret, 0, 128);
		else
			System.arraycopy(raw, 0, ret, 128 - raw.length, raw.length);
		return ret;
	}
}
