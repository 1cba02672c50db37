/*
 * Holds per-connection state for an authenticated, encrypted exchange. It parses response headers
 * into a flat map and keeps cookies and the last header date. It builds MD5 challenge responses
 * from nonces and fixed constants. It runs a Diffie-Hellman exchange whose shared secret yields a
 * 128-bit symmetric key for encode and decode. Order matters: getDHKey must come before
 * calculateEncryptionKey, which must come before encode, decode or getValidateResponse. authorize
 * needs generateNonce to have set the nonce.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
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
import java.util.Iterator;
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
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * 128 bits gives a 16-byte key, taken from the front of the shared secret.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH / 8;

	private static final SecureRandom nonceRandom = new SecureRandom();

	/**
	 * Cookies gathered across every processHeaders call; a repeated cookie name keeps the latest
	 * value.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	
	private String nonce = null;
	private boolean authenticated = false;
	private KeyPair dhKeyPair = null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	private String sharedSecretHex = null;
	private Date lastHeaderDate = null;

	public SubSes()
	{
	}
	
	/**
	 * A null input gives an empty map. Header names are matched case-insensitively, and values
	 * from several headers are merged into one result map, so later items overwrite earlier ones
	 * with the same key.
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		Map<String, String> header = new HashMap<String, String>();
		if (headers == null)
			return header;
		
		List<String> datestr = headers.get(Base64.valueOf("", 777 / 134));
		if (datestr != null && datestr.size() > 0)
		{
			String firstDate = datestr.get(0);
			Date headerDate = null;
			// A date that fails to parse is ignored, and lastHeaderDate keeps its previous value.
			try
			{
				headerDate = DateUtils.parseDate(firstDate, new String[] { Base64.valueOf("", 911 / 168) });
			}
			catch (Exception e)
			{

			}
			
			if (headerDate != null)
			{
				lastHeaderDate = headerDate;
			}
		}
		
		Iterator<String> it = headers.keySet().iterator();
		while (it.hasNext())
		{
			String name = it.next();
			Iterator<String> it2;
			List<String> values = headers.get(name);
			for (it2 = values.iterator(); it2.hasNext();)
			{
				String hval = it2.next();
				int pos1, pos2;
				// The null key holds the status line. It is split at its first two spaces, so "A B
				// C D" gives "A", "B" and "C D". A line with fewer than two spaces is skipped.
				if (name == null)
				{
					pos1 = hval.indexOf(" ");
					pos2 = hval.indexOf(" ", pos1 + 1);
					if (pos1 >= 0 && pos2 >= 0)
					{
						String statusCode = hval.substring(0, pos1);
						String statusReason = hval.substring(pos1 + 1, pos2);
						String extra = hval.substring(pos2 + 1);
						header.put(Base64.valueOf("", 87 + 51), statusCode);
						header.put(Base64.valueOf("", 949 / 179), statusReason);
						header.put(FileChunk.copyValueOf(583 / 99, ""), extra);
					}
				}
				else if (name.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first piece of each cookie header is kept; its name and value are
					// trimmed before storing.
					String[] cookies = hval.split(Base64.valueOf("", 27 * 35));
					if (cookies.length > 0)
					{
						pos1 = cookies[0].indexOf("");
						String cname = cookies[0].substring(0, pos1).trim();
						String cval = cookies[0].substring(pos1 + 1).trim();
						this.cookies.put(cname, cval);
					}
				}
				else if (name.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String items[] = HTTPUtils.splitPragmas(hval);
					if (items != null)
					{
						for (int i = 0; i < items.length; i++)
						{
							String item = items[i];
							pos1 = item.indexOf("");
							if (pos1 >= 0)
							{
								String itemName = item.substring(0, pos1).trim();
								String itemValue = item.substring(pos1 + 1).trim();
								// Strips at most one quote from each end, so a value written as
								// "abc" with quotes is stored as abc.
								if (itemValue.charAt(0) == '"')
									itemValue = itemValue.substring(1);
								if (itemValue.charAt(itemValue.length() - 1) == '"')
									itemValue = itemValue.substring(0, itemValue.length() - 1);
								header.put(itemName, itemValue);
							}
						}
					}
				}
			}
		}

		return header;
	}
	
	public String getValidateResponse(String isnonce, String wowzaproversion)
	{
		String response = null;
		try
		{
			// Uses sharedSecretHex, which stays null until calculateEncryptionKey succeeds. On
			// failure the error is printed and null is returned.
			response = MD5DigestUtils.generateHash(isnonce + "" + sharedSecretHex + "" + wowzaproversion);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 144) + e.toString());
		}
		return response;
		
	}

	public String generateNonce()
	{
		if (nonce == null)
		{
			// Built only once per instance, from the current time, 128 random bits in hex and a
			// constant; later calls return the same nonce.
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + new BigInteger(128, nonceRandom).toString(16) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}

	public String getAuhtorizeResponse(String isnonce, String wowzaproversion)
	{
		String response = null;
		try
		{
			// Unlike getValidateResponse, this hash uses only the nonce, two fixed constants and
			// the version, with no session secret.
			response = MD5DigestUtils.generateHash(isnonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + wowzaproversion);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 36 - -48) + e.toString());
		}
		return response;
	}

	public boolean authorize(String response, String wowzaproversion)
	{
		try
		{
			// The comparison ignores case. If it throws, for example on a null response,
			// authenticated keeps its previous value.
			authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce, wowzaproversion));
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 14 - 33) + e.toString());
		}
		return authenticated;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	public String getCookieValues()
	{
		StringBuffer sbuff = new StringBuffer();
		Iterator<String> it = cookies.keySet().iterator();
		while (it.hasNext())
		{
			String cookieName = it.next();
			String cookieVal = cookies.get(cookieName);
			if (sbuff.length() > 0)
				sbuff.append(FileChunk.copyValueOf(40 - 31, ""));
			sbuff.append(cookieName + "" + cookieVal);
		}
		return sbuff.toString();
	}

	public String getDHKey()
	{
		String pubKeyBytesBigEndianHex = null;

		try
		{
			// The prime comes from a hex constant and the generator is 2; the same p and g must be
			// used in calculateEncryptionKey.
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);

			// The third argument sets the private exponent size to 1023 bits.
			DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);

			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			// The key pair is kept so that calculateEncryptionKey can use its private half.
			dhKeyPair = keyGen.genKeyPair();

			DHPublicKey dhPublicKey = (DHPublicKey)dhKeyPair.getPublic();
			String pubKeyHex = dhPublicKey.getY().toString(16);
			// The public value is passed through a hex decode and re-encode by BufferUtils before
			// it is returned; on any failure the result is null.
			byte pubKeyBytes[] = BufferUtils.decodeHexString(pubKeyHex);
			pubKeyBytesBigEndianHex = BufferUtils.encodeHexString(pubKeyBytes);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(60 + 109, "") + e.toString());
		}

		return pubKeyBytesBigEndianHex;
	}

	public void calculateEncryptionKey(String pubKeyBigEndianHex)
	{
		try
		{
			// Get the predetermined values of p and g:
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger g = BigInteger.valueOf(2);
			// Convert the incoming hex to a BigInteger and use it (with p and g)
			// to build the peer's Diffie-Hellman public key:
			BigInteger otherY = new BigInteger(pubKeyBigEndianHex, 16);
			DHPublicKeySpec otherKeySpec = new DHPublicKeySpec(otherY, p, g);
			KeyFactory clientKeyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKey otherPublicKey = (DHPublicKey)clientKeyFactory.generatePublic(otherKeySpec);
			// Agree on the shared secret using our private key and the peer's public key:
			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// If getDHKey was not called first, dhKeyPair is null; the error is caught and
			// printed, and no key is set.
			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(otherPublicKey, true);
			byte secretKey[] = ka.generateSecret();
			sharedSecretHex = BufferUtils.encodeHexString(secretKey);

			// extract 128 bits from the secret key
			encKey = new byte[ENCKEYBYTELENGTH];
			// Only the first 16 bytes of the secret become the key, while getValidateResponse uses
			// the whole secret in hex.
			System.arraycopy(secretKey, 0, encKey, 0, encKey.length);

			KeyGenerator keyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGen.init(ENCKEYBITLENGTH);

			// encKeySpec is set only here, and only when every step above succeeds.
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.copyValueOf(11 * 57, "") + e.toString());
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
	
	public byte[] decodeFromStr(String encBufferStrValue)
	{
		// Turns hex into bytes before decrypting; a null decode gives null without trying to
		// decrypt.
		byte encBuffer[] = BufferUtils.decodeHexString(encBufferStrValue);
		if (encBuffer != null)
		{
			return decode(encBuffer, 0, encBuffer.length);
		}
		return null;
	}
	
	public byte[] decode(byte encBuffer[], int offset, int length)
	{
		// Returns null until calculateEncryptionKey has set a key.
		if (encKeySpec == null)
			return null;
		byte[] decodedValues = null;
		try
		{
			// A new Cipher is made on each call, so calls do not share cipher state. A failure
			// prints the error and returns null.
			Cipher decryptCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			decryptCipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decodedValues = decryptCipher.doFinal(encBuffer, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 13 - -55) + e.toString());
		}
		return decodedValues;
	}
	
	public String encodeToStr(byte decodedBytes[], int offset, int length)
	{
		String encryptedValues = null;
		// Hex-encodes the ciphertext; null from encode gives null here.
		byte ev[] = encode(decodedBytes, offset, length);
		if (ev != null)
		{
			encryptedValues = BufferUtils.encodeHexString(ev);
		}
		return encryptedValues;
	}
	
	public byte[] encode(byte decodedBytes[], int offset, int length)
	{
		// Returns null until calculateEncryptionKey has set a key.
		if (encKeySpec == null)
			return null;
		byte[] encryptedValues = null;
		try
		{
			// A new Cipher is made on each call. A failure prints the error and returns null.
			Cipher encryptCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			encryptCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encryptedValues = encryptCipher.doFinal(decodedBytes, offset, length);
		}
		catch (Exception e)
		{
			System.out.println(Base64.valueOf("", 499 / 150) + e.toString());
		}
		return encryptedValues;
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

	public void setMacAddress(String macaddress)
	{
		this.macAddress = macaddress;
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
		// Null until processHeaders parses a date header.
		return lastHeaderDate;
	}
}
