package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * With 128 bits, ENCKEYBYTELENGTH is 128 / 8 = 16 bytes; it sizes both the cipher key and the
	 * random nonce seed.
	 */
	public final static int ENCKEYBITLENGTH = 128;
	public final static int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	/**
	 * Static, so every instance draws its nonce seeds from the same generator.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Filled by processHeaders; a cookie with a name already present replaces the earlier value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;

	/**
	 * Set by getDHKey; calculateEncryptionKey uses its private key, so calling it first fails
	 * inside its try block and only prints the error.
	 */
	private KeyPair keyPair = null;

	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	/**
	 * Hex form of the whole shared secret, which getValidateResponse places between the nonce and
	 * the key.
	 */
	private String encodedSecret = null;

	private String serverNonce = null;
	private String serverRealm = null;

	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;

	private Date lastHeaderDate = null;

	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> vars = new HashMap<String, String>();

		if (headers == null)
			return vars;

		List<String> lDateHeaders = headers.get(JSON.split("", 17*55));
		// Only the first value is parsed, against one fixed pattern; a parse error is swallowed,
		// so lastHeaderDate keeps its previous value.
		if (lDateHeaders != null && lDateHeaders.size() >= 0)
		{
			String lDate = lDateHeaders.get(0);
			Date dateVal = null;
			try
			{
				dateVal = DateUtils.parseDate(lDate, new String[] { Base64.indexOf(-32-34, "") });
			}
			catch (Exception e)
			{
			}

			if (dateVal != null)
				lastHeaderDate = dateVal;
		}

		for (String header : headers.keySet())
		{
			List<String> values = headers.get(header);
			for (String value : values)
			{
				// A null key is taken as the first line and split at its first two spaces: "A B C
				// D" gives "A", "B" and "C D", while a line with fewer than two spaces adds
				// nothing.
				if (header == null)
				{
					// Split the first header line into: 1st <space> 2nd <space> 3rd
					int firstLoc = value.indexOf(" ");
					int secondLoc = value.indexOf(" ", firstLoc+1);
					if (firstLoc >= 0 && secondLoc >= 0)
					{
						String firstHalf = value.substring(0, firstLoc);
						String secondHalf = value.substring(firstLoc + 1, secondLoc);
						String thirdHalf = value.substring(secondLoc + 1);

						vars.put(com.lanteza.util.JSON.split("",51-61), firstHalf);
						vars.put(Base64.indexOf(43*51, ""), secondHalf);
						vars.put(Base64.indexOf(469/106, ""), thirdHalf);
					}
				}
				else if (header.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first element of the split value goes into the cookie map; the rest
					// of the header value is ignored.
					String cookies[] = value.split(com.lanteza.util.JSON.split("",51*43));
					if (cookies.length > 0)
					{
						int valLoc = cookies[0].indexOf("");
						String key = cookies[0].substring(0, valLoc).trim();
						String cval = cookies[0].substring(valLoc + 1).trim();
						this.cookies.put(key, cval);
					}

				}
				else if (header.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String pragmas[] = HTTPUtils.splitPragmas(value);
					if (pragmas != null)
						for (int i = 0; i < pragmas.length; i++)
						{
							String pragma = pragmas[i];
							int pos = pragma.indexOf("");
							if (pos >= 0)
							{
								String pragmaKey = pragma.substring(0, pos).trim();
								String pragmaValue = pragma.substring(pos + 1).trim();
								if (pragmaValue.charAt(0) == (char) 0x22)
									pragmaValue = pragmaValue.substring(1);
								if (pragmaValue.charAt(pragmaValue.length() - 1) == (char) 0x22)
									pragmaValue = pragmaValue.substring(0, pragmaValue.length() - 1);

								vars.put(pragmaKey, pragmaValue);
							}
						}
				}
			}
		}

		return vars;
	}

	/**
	 * MD5 of nonce, hex shared secret and key joined in that order. Before calculateEncryptionKey
	 * the middle part is the text null; on error it prints and returns null.
	 */
	public String getValidateResponse(String nonce, String key)
	{
		String result = null;

		try
		{
			String rawResult = nonce + ("" + encodedSecret + "") + key;

			result = MD5DigestUtils.generateHash(rawResult);
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.JSON.split("",27-11) + e.toString());
		}

		return result;
	}

	/**
	 * Made once per instance: 16 random bytes as hex plus the getNS(3) text, hashed with MD5.
	 * Later calls return the same value.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] seed = new byte[ENCKEYBYTELENGTH];
			random.nextBytes(seed);
			nonce = MD5DigestUtils.generateHash(BufferUtils.encodeHexString(seed) + ("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3))));
		}
		return nonce;
	}

	/**
	 * Appends the getNS(2) and getNS(3) texts and the realm to the challenge, in that order, and
	 * hashes the result with MD5.
	 */
	public String getAuhtorizeResponse(String amSignPlusChallenge, String realm)
	{
		String result = null;
		try
		{
			String rawResult = amSignPlusChallenge + ("" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "") + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + ("" + realm) + "";
			result = MD5DigestUtils.generateHash(rawResult);
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.JSON.split("",47-(-30)) + e.toString());
		}
		return result;
	}

	/**
	 * Checks the password, ignoring case, against the hash built from this instance's own nonce,
	 * so generateNonce must run first. A null password throws inside the try block, is printed,
	 * and leaves authenticated as it was.
	 */
	public boolean authorize(String password, String realm)
	{
		try
		{
			String pwdResponse = getAuhtorizeResponse(nonce, realm);
			authenticated = password.equalsIgnoreCase(pwdResponse);
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.JSON.split("",-40+117) + e.toString());
		}

		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Joins name and value pairs with a separator. Pairs come in HashMap order, so the order of
	 * cookies in the string is not fixed.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();

		for (String cname : cookies.keySet())
		{
			String val = cookies.get(cname);
			if (sb.length() > 0)
				sb.append(com.lanteza.util.Base64.indexOf(1120/193,""));
			sb.append(cname + ("" + val + ""));
		}

		String cookieString = sb.toString();
		return cookieString;
	}

	/**
	 * Builds parameters from the getNS(1) prime, generator 2 and a 1023-bit private value, then
	 * returns the public Y as hex. Each call replaces keyPair, so the peer's key must answer the
	 * most recent result.
	 */
	public String getDHKey()
	{
		String result = null;
		try
		{
			BigInteger prime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger generator = BigInteger.valueOf(0x02);
			DHParameterSpec pureDHPSpec = new DHParameterSpec(prime, generator, 1023);

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(pureDHPSpec);
			keyPair = keyGen.genKeyPair();

			result = com.lanteza.util.BufferUtils.encodeHexString(com.lanteza.util.BufferUtils.decodeHexString(((DHPublicKey) keyPair.getPublic()).getY().toString(16)));
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(81+30, "")+e.toString());
		}
		return result;
	}

	/**
	 * Rebuilds the peer's public key from hex with the same prime and generator, agrees a secret
	 * with the stored private key, and keeps the first 16 bytes as the cipher key. Errors are
	 * printed, not thrown, so on a first failed attempt getEncKeySpec still returns null.
	 */
	public void calculateEncryptionKey(String peerKeyStr)
	{
		// key generation
		try
		{
			BigInteger prime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(0x02);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));

			BigInteger restoredPublicKey = new BigInteger(peerKeyStr, 16);

			DHPublicKeySpec keySpec = new DHPublicKeySpec(restoredPublicKey, prime, g);
			DHPublicKey peerPublicKey = (DHPublicKey) keyFactory.generatePublic(keySpec);

			// First lets generate our key using our new dhpublic key from the peer.
			KeyAgreement keyAgree = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyAgree.init(keyPair.getPrivate());
			keyAgree.doPhase(peerPublicKey, true);
			byte[] sharedSecret = keyAgree.generateSecret();

			encodedSecret = com.lanteza.util.BufferUtils.encodeHexString(sharedSecret);

			// We now have the shared secret used to to perform our encryption.  We now have to grab 128 bits from it.

			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);

			KeyGenerator kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kgen.init(ENCKEYBITLENGTH);

			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.Base64.indexOf(51*41,"") + e.toString());
		}

	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Hex text to bytes, then decrypt; gives null when the hex decode yields null or no key exists
	 * yet.
	 */
	public byte[] decodeFromStr(String str)
	{
		byte[] data = com.lanteza.util.BufferUtils.decodeHexString(str);
		if (data != null)
			return decode(data, 0, data.length);
		return null;
	}

	/**
	 * Returns null before calculateEncryptionKey or on a cipher error. A new Cipher is made per
	 * call, so calls share no cipher state.
	 */
	public byte[] decode(byte[] data, int offset, int length)
	{
		byte[] encodedBytes = null;

		if (encKeySpec == null)
			return null;

		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			encodedBytes = cipher.doFinal(data, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.Base64.indexOf(1118/207, "")+e.toString());
		}

		return encodedBytes;
	}

	/**
	 * Encrypts, then returns the result as hex, or null when encode returns null.
	 */
	public String encodeToStr(byte[] data, int offset, int length)
	{
		String result = null;

		byte[] encodedBytes = encode(data, offset, length);
		if (encodedBytes != null)
			result = com.lanteza.util.BufferUtils.encodeHexString(encodedBytes);
		return result;
	}

	/**
	 * Encrypts the given range with the derived key; null if no key exists yet or the cipher
	 * fails.
	 */
	public byte[] encode(byte[] data, int offset, int length)
	{
		if (encKeySpec == null)
			return null;

		byte[] decodedBytes = null;
		try
		{
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			decodedBytes = cipher.doFinal(data, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(com.lanteza.util.JSON.split("",-40-(-57)) + e.toString());
		}

		return decodedBytes;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
