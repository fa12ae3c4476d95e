package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

import java.security.SecureRandom;

/**
 * The RTMP handshake: C0/C1 - S0/S1/S2 - C2. Plain (echo) handshakes for old clients, the
 * HMAC-SHA256 digest handshake (two digest layouts) and the Diffie-Hellman/RC4 variant (type 6).
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;
	public static final int SERVER_KEY_SHORT = 36;
	public static final int CLIENT_KEY_SHORT = 30;

	private static final byte[] KEY_TAIL = new byte[]
	{
		(byte)0xf0, (byte)0xee, (byte)0xc2, (byte)0x4a, (byte)0x80, (byte)0x68, (byte)0xbe, (byte)0xe8,
		(byte)0x2e, (byte)0x00, (byte)0xd0, (byte)0xd1, (byte)0x02, (byte)0x9e, (byte)0x7e, (byte)0x57,
		(byte)0x6e, (byte)0xec, (byte)0x5d, (byte)0x2d, (byte)0x29, (byte)0x80, (byte)0x6f, (byte)0xab,
		(byte)0x93, (byte)0xb8, (byte)0xe6, (byte)0x36, (byte)0xcf, (byte)0xeb, (byte)0x31, (byte)0xae
	};

	public static final byte[] serverHandshakeResponseKey = concat("Genuine Adobe Flash Media Server 001".getBytes(), KEY_TAIL);
	public static final byte[] clientHandshakeResponseKey = concat("Genuine Adobe Flash Player 001".getBytes(), KEY_TAIL);

	// RFC 2409 second Oakley group (1024-bit MODP)
	public static final String dhpKeyStr =
		"FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD" +
		"EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED" +
		"EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF";

	public static RequestConnectHandshakeCryptoFactory rtmpTransportSecureHandshakeProvider = new RequestConnectHandshakeCryptoFactory();

	// WOWZ handshake blocks carry this marker at bytes 4..7 and the WOWZ version (big endian) at bytes 8..11
	public static final byte[] WOWZ_MARKER = new byte[]{'W', 'O', 'W', 'Z'};

	private static final SecureRandom random = new SecureRandom();

	public static final byte[] clientHandshakeRTMPFMS3 = buildHandshake(true, new byte[]{3, 5, 1, 1}, 0);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = buildHandshake(true, WOWZ_MARKER, 1);
	public static final byte[] clientHandshakeRTMPFLASH10 = buildHandshake(false, new byte[]{(byte)0x80, 0, 7, 2}, 0);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = buildHandshake(false, WOWZ_MARKER, 1);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	private static RequestConnectHandshakeCrypto createCrypto()
	{
		Object crypto = null;
		if (rtmpTransportSecureHandshakeProvider != null)
			crypto = rtmpTransportSecureHandshakeProvider.createInstance();
		if (crypto instanceof RequestConnectHandshakeCrypto)
			return (RequestConnectHandshakeCrypto)crypto;
		return new RequestConnectHandshakeCrypto();
	}

	/**
	 * A 1536-byte first handshake block with a valid digest (layout 0): zero time, the given version bytes.
	 */
	private static byte[] buildHandshake(boolean server, byte[] version, int wowzVersion)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		block[0] = block[1] = block[2] = block[3] = 0;
		System.arraycopy(version, 0, block, 4, 4);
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

	private static void signBlock(RequestConnectHandshakeCrypto crypto, byte[] block, int offset, int scheme, boolean server)
	{
		int digestPos = getDigestOffset(block, offset, scheme);
		byte[] digest = server ? crypto.blockDigest(serverHandshakeResponseKey, SERVER_KEY_SHORT, block, offset, digestPos)
				: crypto.blockDigest(clientHandshakeResponseKey, CLIENT_KEY_SHORT, block, offset, digestPos);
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
		if (scheme == 0)
			return (sum4(block, offset + 8) % 728) + 12;
		return (sum4(block, offset + 772) % 728) + 776;
	}

	/**
	 * Offset of the 128-byte Diffie-Hellman public key inside a handshake block for layout 0 or 1.
	 */
	public static int getDHOffset(byte[] block, int offset, int scheme)
	{
		if (scheme == 0)
			return (sum4(block, offset + 1532) % 632) + 772;
		return (sum4(block, offset + 768) % 632) + 8;
	}

	private static boolean digestMatches(byte[] block, int offset, int scheme, boolean server)
	{
		RequestConnectHandshakeCrypto crypto = createCrypto();
		int digestPos = getDigestOffset(block, offset, scheme);
		byte[] digest = server ? crypto.blockDigest(serverHandshakeResponseKey, SERVER_KEY_SHORT, block, offset, digestPos)
				: crypto.blockDigest(clientHandshakeResponseKey, CLIENT_KEY_SHORT, block, offset, digestPos);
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
		for (int scheme = 0; scheme < 2; scheme++)
		{
			if (digestMatches(block, offset, scheme, server))
				return scheme;
		}
		return -1;
	}

	public static byte getServerHandshakeType(byte clientType)
	{
		if (clientType == 6 || clientType == 8 || clientType == 9)
			return clientType;
		return 3;
	}

	/**
	 * Position (in buffer) of the client's digest in C1, -1 when C1 holds no valid digest.
	 */
	public static int getClientHandshakeLocation(byte[] buffer, int start)
	{
		int scheme = getScheme(buffer, start, false);
		if (scheme < 0)
			return -1;
		return start + getDigestOffset(buffer, start, scheme);
	}

	/**
	 * S2: an echo of C1 for plain clients, else random bytes signed with a key made from the client's digest.
	 */
	public static byte[] generateServerHandshake(byte[] buffer, int start, int clientLoc, boolean encrypt)
	{
		byte[] s2 = new byte[HANDSHAKE_SIZE];
		if (clientLoc < start || clientLoc + DIGEST_SIZE > buffer.length)
		{
			System.arraycopy(buffer, start, s2, 0, HANDSHAKE_SIZE);
			return s2;
		}
		return signResponse(true, buffer, clientLoc);
	}

	private static byte[] signResponse(boolean server, byte[] buffer, int peerDigestPos)
	{
		RequestConnectHandshakeCrypto crypto = createCrypto();
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		byte[] peerDigest = new byte[DIGEST_SIZE];
		System.arraycopy(buffer, peerDigestPos, peerDigest, 0, DIGEST_SIZE);
		byte[] key = crypto.responseKey(server, peerDigest);
		byte[] sig = crypto.hmac(key, key.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		System.arraycopy(sig, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	/**
	 * S1 for an encrypted (type 6) handshake: carries the server's Diffie-Hellman public key and a digest.
	 * Sets the client's RC4 ciphers: out = key from the client's public key, in = key from the server's.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] buffer, int start, int clientLoc, boolean encrypt)
	{
		int scheme = 0;
		if (clientLoc >= start && clientLoc - start != getDigestOffset(buffer, start, 0))
			scheme = 1;

		RequestConnectHandshakeCrypto crypto = createCrypto();
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		random.nextBytes(s1);
		s1[0] = s1[1] = s1[2] = s1[3] = 0;
		s1[4] = 3; s1[5] = 5; s1[6] = 1; s1[7] = 1;

		byte[] serverPublicKey = crypto.generateKeyPair();
		System.arraycopy(serverPublicKey, 0, s1, getDHOffset(s1, 0, scheme), 128);

		if (encrypt && client != null)
		{
			int clientKeyPos = start + getDHOffset(buffer, start, scheme);
			byte[] clientPublicKey = new byte[128];
			System.arraycopy(buffer, clientKeyPos, clientPublicKey, 0, 128);
			byte[] secret = crypto.computeSharedSecret(clientPublicKey, 0);

			byte[] keyOut = crypto.hmac(secret, secret.length, clientPublicKey, 0, 128);
			byte[] keyIn = crypto.hmac(secret, secret.length, serverPublicKey, 0, 128);
			RC4 rc4Out = new RC4(keyOut, 0, 16);
			RC4 rc4In = new RC4(keyIn, 0, 16);
			// the client's keystreams start after one handshake block; C2 passes through rc4In on its own
			rc4Out.skip(HANDSHAKE_SIZE);
			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
		}

		signBlock(crypto, s1, 0, scheme, true);
		return s1;
	}

	/**
	 * C2 from S0+S1+S2 (S1 at offset): signed with a key made from the server's digest, or an echo of S1.
	 */
	public static byte[] generateClientHandshake(byte[] buffer, int offset)
	{
		int scheme = getScheme(buffer, offset, true);
		if (scheme < 0)
		{
			byte[] c2 = new byte[HANDSHAKE_SIZE];
			System.arraycopy(buffer, offset, c2, 0, HANDSHAKE_SIZE);
			return c2;
		}
		return signResponse(false, buffer, offset + getDigestOffset(buffer, offset, scheme));
	}

	/**
	 * C2 for a WOWZ server: an echo of S1.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] buffer, int offset)
	{
		byte[] c2 = new byte[HANDSHAKE_SIZE];
		System.arraycopy(buffer, offset, c2, 0, HANDSHAKE_SIZE);
		return c2;
	}

	/**
	 * The WOWZ version a handshake block announces (0 when it is not a WOWZ block).
	 */
	public static int getWOWZVersion(byte[] block, int offset)
	{
		if (block == null || block.length < offset + 12)
			return 0;
		for (int i = 0; i < 4; i++)
		{
			if (block[offset + 4 + i] != WOWZ_MARKER[i])
				return 0;
		}
		return ((block[offset + 8] & 0xFF) << 24) | ((block[offset + 9] & 0xFF) << 16) | ((block[offset + 10] & 0xFF) << 8) | (block[offset + 11] & 0xFF);
	}
}
