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

	public static final byte[] serverHandshakeResponseKey = RequestConnectHandshakeCrypto.SERVER_KEY;
	public static final byte[] clientHandshakeResponseKey = RequestConnectHandshakeCrypto.CLIENT_KEY;
	public static final String dhpKeyStr = RequestConnectHandshakeCrypto.DH_PRIME;

	public static RequestConnectHandshakeCryptoFactory rtmpTransportSecureHandshakeProvider = new RequestConnectHandshakeCryptoFactory();

	// WOWZ handshake blocks carry this marker at bytes 4..7 and the WOWZ version (big endian) at bytes 8..11
	public static final byte[] WOWZ_MARKER = new byte[]{'W', 'O', 'W', 'Z'};

	/**
	 * These blocks are built once at class load, so every use of a block shares the same random
	 * bytes and digest.
	 */
	public static final byte[] clientHandshakeRTMPFMS3 = RequestConnectHandshakeCrypto.buildHandshake(true, new byte[]{3, 5, 1, 1}, 0);
	/**
	 * Bytes 4..7 hold the WOWZ mark and bytes 8..11 version 1. Both are written over random bytes
	 * before signing.
	 */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = RequestConnectHandshakeCrypto.buildHandshake(true, WOWZ_MARKER, 1);
	public static final byte[] clientHandshakeRTMPFLASH10 = RequestConnectHandshakeCrypto.buildHandshake(false, new byte[]{(byte)0x80, 0, 7, 2}, 0);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = RequestConnectHandshakeCrypto.buildHandshake(false, WOWZ_MARKER, 1);

	private static RequestConnectHandshakeCrypto createCrypto()
	{
		Object crypto = null;
		if (rtmpTransportSecureHandshakeProvider != null)
			crypto = rtmpTransportSecureHandshakeProvider.createInstance();
		// Anything the factory gives that is not a RequestConnectHandshakeCrypto, null included,
		// falls back to a new default instance.
		if (crypto instanceof RequestConnectHandshakeCrypto)
			return (RequestConnectHandshakeCrypto)crypto;
		return new RequestConnectHandshakeCrypto();
	}

	public static int getDigestOffset(byte[] block, int offset, int scheme)
	{
		return RequestConnectHandshakeCrypto.getDigestOffset(block, offset, scheme);
	}

	public static int getDHOffset(byte[] block, int offset, int scheme)
	{
		return RequestConnectHandshakeCrypto.getDHOffset(block, offset, scheme);
	}

	public static int getScheme(byte[] block, int offset, boolean server)
	{
		return RequestConnectHandshakeCrypto.getScheme(block, offset, server);
	}

	/**
	 * Types 6, 8 and 9 are answered with the same type; every other type gets 3.
	 */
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
		// Layout 0 is tried before layout 1, checking against the client key.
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
		// A position outside buffer means no usable client digest, so S2 echoes C1. This needs
		// 1536 bytes in buffer from start.
		if (clientLoc < start || clientLoc + DIGEST_SIZE > buffer.length)
		{
			System.arraycopy(buffer, start, s2, 0, HANDSHAKE_SIZE);
			return s2;
		}
		return RequestConnectHandshakeCrypto.signResponse(true, buffer, clientLoc);
	}

	/**
	 * S1 for an encrypted (type 6) handshake: carries the server's Diffie-Hellman public key and a digest.
	 * Sets the client's RC4 ciphers: out = key from the client's public key, in = key from the server's.
	 */
	public static byte[] generateServerHandshake(Client client, byte[] buffer, int start, int clientLoc, boolean encrypt)
	{
		int scheme = 0;
		// Layout 1 is used only when a digest position was found and it differs from the layout 0
		// position. A value of -1 keeps layout 0.
		if (clientLoc >= start && clientLoc - start != getDigestOffset(buffer, start, 0))
			scheme = 1;

		RequestConnectHandshakeCrypto crypto = createCrypto();
		byte[] s1 = new byte[HANDSHAKE_SIZE];
		new SecureRandom().nextBytes(s1);
		s1[0] = s1[1] = s1[2] = s1[3] = 0;
		s1[4] = 3; s1[5] = 5; s1[6] = 1; s1[7] = 1;

		byte[] serverPublicKey = crypto.generateKeyPair();
		// The key goes into the half away from the digest: layout 0 puts it in 772..1530 and
		// layout 1 in 8..766. Neither range touches the four bytes that choose its offset.
		System.arraycopy(serverPublicKey, 0, s1, getDHOffset(s1, 0, scheme), 128);

		if (encrypt && client != null)
		{
			// The client's key is found with the same layout as the server's, using C1's own
			// offset bytes.
			int clientKeyPos = start + getDHOffset(buffer, start, scheme);
			byte[] clientPublicKey = new byte[128];
			System.arraycopy(buffer, clientKeyPos, clientPublicKey, 0, 128);
			byte[] secret = crypto.computeSharedSecret(clientPublicKey, 0);

			// Each RC4 key is the first 16 bytes of an HMAC keyed with the shared secret. It is
			// taken over the client's public key for the out direction and over the server's for
			// the in direction.
			byte[] keyOut = crypto.hmac(secret, secret.length, clientPublicKey, 0, 128);
			byte[] keyIn = crypto.hmac(secret, secret.length, serverPublicKey, 0, 128);
			RC4 rc4Out = new RC4(keyOut, 0, 16);
			RC4 rc4In = new RC4(keyIn, 0, 16);
			// the client's keystreams start after one handshake block; C2 passes through rc4In on its own
			rc4Out.skip(HANDSHAKE_SIZE);
			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
		}

		// S1 is signed last so the digest covers the public key. The digest lands in 12..770 for
		// layout 0 or 776..1534 for layout 1, clear of the key.
		RequestConnectHandshakeCrypto.signBlock(crypto, s1, 0, scheme, true);
		return s1;
	}

	/**
	 * C2 from S0+S1+S2 (S1 at offset): signed with a key made from the server's digest, or an echo of S1.
	 */
	public static byte[] generateClientHandshake(byte[] buffer, int offset)
	{
		// S1 is checked against the server key. This needs 1536 bytes in buffer from offset.
		int scheme = getScheme(buffer, offset, true);
		if (scheme < 0)
		{
			byte[] c2 = new byte[HANDSHAKE_SIZE];
			System.arraycopy(buffer, offset, c2, 0, HANDSHAKE_SIZE);
			return c2;
		}
		return RequestConnectHandshakeCrypto.signResponse(false, buffer, offset + getDigestOffset(buffer, offset, scheme));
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
		// The version is read as a signed big endian int once all four mark bytes match.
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
