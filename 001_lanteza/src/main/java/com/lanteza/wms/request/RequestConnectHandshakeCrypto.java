/*
 * Computes the digests and key exchange of the RTMP handshake. Static helpers find the digest and
 * public key inside a 1536-byte block from sums of the block's own bytes, sign and verify blocks
 * with HMAC-SHA256 under the server or client key, and build answer blocks. An instance holds
 * lazily made Mac objects and one key pair, so generateKeyPair must run before computeSharedSecret
 * or getPublicKey on it.
 */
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
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;
	public static final int SERVER_KEY_SHORT = 36;
	public static final int CLIENT_KEY_SHORT = 30;

	/**
	 * Tail shared by both full keys; signBlock and digestMatches key only the leading text part
	 * (SERVER_KEY_SHORT 36 or CLIENT_KEY_SHORT 30 bytes), while responseKey uses the whole 68- or
	 * 62-byte array.
	 */
	private static final byte[] KEY_TAIL = new byte[]
	{
		(byte)0xd4, (byte)0xb9, (byte)0xaf, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xb2, (byte)0xd4,
		(byte)0x7d, (byte)0x57, (byte)0xfb, (byte)0xab, (byte)0x02, (byte)0xd6, (byte)0x37, (byte)0x79,
		(byte)0x0e, (byte)0xb3, (byte)0x53, (byte)0x2f, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xa3,
		(byte)0x9A, (byte)0xca, (byte)0x97, (byte)0x20, (byte)0xd6, (byte)0x9b, (byte)0x7F, (byte)0x9d
	};

	public static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	public static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);

	// RFC 2409 second Oakley group (1024-bit MODP)
	public static final String DH_PRIME =
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * responseKey uses the per-side Mac and key; hmac and blockDigest re-initialise mac2 with the
	 * key passed in on each call.
	 */
	public Mac serverMac1 = null;
	public SecretKeySpec serverKey1 = null;
	public Mac clientMac1 = null;
	public SecretKeySpec clientKey1 = null;
	public Mac mac2 = null;
	public BigInteger pHandshake = null;
	public BigInteger gHandshake = null;

	private BigInteger privateKey = null;
	private BigInteger publicKey = null;

	/**
	 * Fills only fields that are still null, so values assigned from outside survive; a missing
	 * algorithm becomes an unchecked RuntimeException, as in the methods below.
	 */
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
				serverKey1 = new SecretKeySpec(SERVER_KEY, "HmacSHA256");
			if (clientKey1 == null)
				clientKey1 = new SecretKeySpec(CLIENT_KEY, "HmacSHA256");
			if (pHandshake == null)
				pHandshake = new BigInteger(DH_PRIME, 16);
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
			// Hashes the bytes before the digest slot, then those after it to the block end; e.g.
			// digestPos 100 covers 0..99 and 132..1535, 1504 bytes in all.
			mac2.update(block, offset, digestPos);
			mac2.update(block, offset + digestPos + DIGEST_SIZE, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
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
			// Keyed with the whole key array, not the short prefix used for first-block digests.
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
		// A random value below 2^1016 with bit 1015 forced on, so the exponent is always 1016 bits
		// long.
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
		// Reads the peer's 128 bytes as an unsigned number; the secret comes back padded to 128
		// bytes.
		BigInteger peer = new BigInteger(1, keyBytes);
		return toBytes128(peer.modPow(privateKey, pHandshake));
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * A 1536-byte first handshake block with a valid digest (layout 0): zero time, the given version bytes.
	 */
	public static byte[] buildHandshake(boolean server, byte[] version, int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		block[0] = block[1] = block[2] = block[3] = 0;
		System.arraycopy(version, 0, block, 4, 4);
		// Written before signing because layout 0 takes its digest position from the sum of bytes
		// 8..11, so the WOWZ version moves the digest.
		if (wowzVersion > 0)
		{
			block[8] = (byte)((wowzVersion >> 24) & 0xFF);
			block[9] = (byte)((wowzVersion >> 16) & 0xFF);
			block[10] = (byte)((wowzVersion >> 8) & 0xFF);
			block[11] = (byte)(wowzVersion & 0xFF);
		}
		signBlock(new RequestConnectHandshakeCrypto(), block, 0, 0, server);
		return block;
	}

	public static void signBlock(RequestConnectHandshakeCrypto crypto, byte[] block, int offset, int scheme, boolean server)
	{
		// The digest is taken with its 32-byte slot left out and then written into that slot, so
		// digestMatches with the same layout and side finds it.
		int digestPos = getDigestOffset(block, offset, scheme);
		byte[] digest = server ? crypto.blockDigest(SERVER_KEY, SERVER_KEY_SHORT, block, offset, digestPos)
				: crypto.blockDigest(CLIENT_KEY, CLIENT_KEY_SHORT, block, offset, digestPos);
		System.arraycopy(digest, 0, block, offset + digestPos, DIGEST_SIZE);
	}

	private static int sum4(byte[] buf, int pos)
	{
		return (buf[pos] & 0xFF) + (buf[pos + 1] & 0xFF) + (buf[pos + 2] & 0xFF) + (buf[pos + 3] & 0xFF);
	}

	/**
	 * Offset of the 32-byte digest inside a handshake block for layout 0 or 1.
	 */
	public static int getDigestOffset(byte[] block, int offset, int scheme)
	{
		// Layout 0 sums bytes 8..11 and puts the digest at 12..739, e.g. bytes 1,2,3,4 sum to 10,
		// giving 22; layout 1 sums 772..775 and gives 776..1503. Any scheme other than 0 is
		// treated as layout 1.
		if (scheme == 0)
			return (sum4(block, offset + 8) % 728) + 12;
		return (sum4(block, offset + 772) % 728) + 776;
	}

	/**
	 * Offset of the 128-byte Diffie-Hellman public key inside a handshake block for layout 0 or 1.
	 */
	public static int getDHOffset(byte[] block, int offset, int scheme)
	{
		// Layout 0 sums the last four bytes and gives 772..1403, so the key ends by byte 1531;
		// layout 1 sums 768..771 and gives 8..639, ending by 767. Neither range covers its own sum
		// bytes.
		if (scheme == 0)
			return (sum4(block, offset + 1532) % 632) + 772;
		return (sum4(block, offset + 768) % 632) + 8;
	}

	public static boolean digestMatches(byte[] block, int offset, int scheme, boolean server)
	{
		RequestConnectHandshakeCrypto crypto = new RequestConnectHandshakeCrypto();
		int digestPos = getDigestOffset(block, offset, scheme);
		byte[] digest = server ? crypto.blockDigest(SERVER_KEY, SERVER_KEY_SHORT, block, offset, digestPos)
				: crypto.blockDigest(CLIENT_KEY, CLIENT_KEY_SHORT, block, offset, digestPos);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != block[offset + digestPos + i])
				return false;
		}
		return true;
	}

	/**
	 * The digest layout of a handshake block signed by a client (server=false) or server, -1 if none matches.
	 */
	public static int getScheme(byte[] block, int offset, boolean server)
	{
		// Layout 0 is tried first, so a block that verifies under both reports 0.
		for (int scheme = 0; scheme < 2; scheme++)
		{
			if (digestMatches(block, offset, scheme, server))
				return scheme;
		}
		return -1;
	}

	public static byte[] signResponse(boolean server, byte[] buffer, int peerDigestPos)
	{
		// Keys the signature with responseKey over the 32 bytes at peerDigestPos, an index into
		// buffer, and puts the HMAC of the first 1504 random bytes into the last 32.
		RequestConnectHandshakeCrypto crypto = new RequestConnectHandshakeCrypto();
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		byte[] peerDigest = new byte[DIGEST_SIZE];
		System.arraycopy(buffer, peerDigestPos, peerDigest, 0, DIGEST_SIZE);
		byte[] key = crypto.responseKey(server, peerDigest);
		byte[] sig = crypto.hmac(key, key.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(sig, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	public static byte[] toBytes128(BigInteger value)
	{
		// toByteArray is signed: a value with its top bit set comes back as 129 bytes with a
		// leading zero, which is dropped; shorter results are left-padded, e.g. 127 bytes get one
		// zero in front.
		byte[] raw = value.toByteArray();
		byte[] ret = new byte[128];
		if (raw.length > 128)
			System.arraycopy(raw, raw.length - 128, ret, 0, 128);
		else
			System.arraycopy(raw, 0, ret, 128 - raw.length, raw.length);
		return ret;
	}
}
