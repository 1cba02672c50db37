/*
 * Builds the server side of an encrypted RTMP handshake. generateServerHandshake reads the
 * client's 128-byte Diffie-Hellman public key at an offset derived from the client bytes. It then
 * makes a server key pair over the same p and g from RequestConnectHandshake, writes the server
 * public key into the response buffer and computes the shared secret. setupRtmpEncryption keys two
 * RC4 objects from Mac values of each public key under that secret and installs them on the
 * Client. Exceptions are logged and swallowed, so a failure can leave the client without cipher
 * handlers.
 */
package com.lanteza.wms.transport.security;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.IRTMPTransportSecureHandshakeProvider;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RequestConnectHandshake;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class RTMPTransportSecureHandshakeProvider implements IRTMPTransportSecureHandshakeProvider 
{
	/**
	 * Sums the four unsigned bytes at 1532–1535 past start, giving an offset in 772–1403; bytes
	 * 10, 20, 30, 40 sum to 100, giving 872.
	 */
	private static int computeDigestOffset(byte[] data, int start) 
	{
		int offset = 0;
		for (int i = 1532; i <= 1535; i++)
			offset += (data[start + i] & 0xff);
		return 772 + (offset % 632);
	}
	
	/**
	 * Sums the unsigned bytes at 768–771 past start, giving an offset in 8–639; a sum of 700 gives
	 * 700 % 632 = 68, so 76.
	 */
	private static int computeKeyOffset(byte[] data, int start) 
	{
		int offset = 0;
		for (int i = 768; i <= 771; i++)
			offset += (data[start + i] & 0xff);
		return 8 + (offset % 632);
	}
	
	/**
	 * Returns null if the Mac cannot be created or initialised, after logging the error.
	 */
	private static byte[] computeHmac(byte[] data, byte[] key) 
	{
		byte[] hash = null;
		try
		{
			Mac mac = Mac.getInstance(Base64.valueOf("", 57 * 61));
			mac.init(new SecretKeySpec(key, FileChunk.copyValueOf(36 + 47, "")));
			mac.update(data);
			hash = mac.doFinal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.copyValueOf(69 + 71, "") + e.toString());
		}
		return hash;
	}
	
	/**
	 * The incoming cipher is keyed from the local key's Mac and the outgoing cipher from the peer
	 * key's Mac, each using only the first 16 result bytes; a null Mac result makes setKey throw
	 * into the catch below.
	 */
	private static void setupRtmpEncryption(Client client, byte[] peerKeyBytes, byte[] localKeyBytes, byte[] sharedSecretBytes) 
	{
		try
		{
			byte[] result = computeHmac(localKeyBytes, sharedSecretBytes);
			
			IRTMPEncrypt enc = new RC4();
			enc.setKey(result, 0, 16);
			
			// advance the incoming cipher past the handshake block
			enc.encrypt(new byte[1536], 0, 1536);
			client.setRTMPEncryptHandlerIn(enc);
			
			result = computeHmac(peerKeyBytes, sharedSecretBytes);
			
			enc = new RC4();
			enc.setKey(result, 0, 16);
			
			// advance the outgoing cipher past the handshake block
			byte[] dst = new byte[1536];
			enc.encrypt(dst, 0, dst.length);
			client.setRTMPEncryptHandlerOut(enc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.copyValueOf(108 + 108, "") + e.toString());
		}
	}

	/**
	 * Server handshake byte
	 */
	public byte getServerHandshakeType(byte clientHandshakeType) 
	{
		// Echoes the client's handshake type unchanged.
		return clientHandshakeType;
	}

	/**
	 * Generate secure server response bytes
	 */
    public void generateServerHandshake(byte[] b, Client client, byte[] clientHandshakeBytes, int clientHandshakeIndex, int bytesRead) 
    {
		try 
		{
			// The server offset is read from b itself, so b's bytes 1532–1535 must be filled
			// before this call; a 128-byte key ending at most at index 1530 never overwrites them.
			int serverDigestOffset = RTMPTransportSecureHandshakeProvider.computeDigestOffset(b, 0);
			
			int clientDigestOffset;
			// A non-positive bytesRead selects the key-offset rule in place of the digest-offset
			// rule for finding the client key.
			if (bytesRead <= 0)
				clientDigestOffset = RTMPTransportSecureHandshakeProvider.computeKeyOffset(clientHandshakeBytes, clientHandshakeIndex);
			else
				clientDigestOffset = RTMPTransportSecureHandshakeProvider.computeDigestOffset(clientHandshakeBytes, clientHandshakeIndex);
			
			DHPublicKey dhPubKey = null;
			DHPublicKey dhPubKeyPeer = null;
			KeyAgreement keyAgreement = null;
			
			// The third argument caps the private exponent at 1023 bits.
			DHParameterSpec dhParamSpec = new DHParameterSpec(RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake, 1023);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(FileChunk.copyValueOf(7 * 15, ""));
			keyGen.initialize(dhParamSpec);
			KeyPair keyPair = keyGen.genKeyPair();

			dhPubKey = (DHPublicKey) keyPair.getPublic();
			// A null decode result ends the method before b or the client is changed.
			byte[] dhPubKeyBytes = BufferUtils.decodeHexString(dhPubKey.getY().toString(16));
			if (dhPubKeyBytes == null)
				return;

			// toString(16) drops leading zeros, so short keys are left-padded back to 128 bytes.
			if (dhPubKeyBytes.length < 128)
			{
				byte[] zeroByteArr = new byte[128];
				System.arraycopy(dhPubKeyBytes, 0, zeroByteArr, 128 - dhPubKeyBytes.length, dhPubKeyBytes.length);
				dhPubKeyBytes = zeroByteArr;
			}

			byte[] localDhPubKeyBytes = dhPubKeyBytes;
			
			System.arraycopy(dhPubKeyBytes, 0, b, serverDigestOffset, dhPubKeyBytes.length);
			
			int locationOfDataInArray = 0;
			// Leading zero bytes of the client key are skipped before it is turned into a
			// BigInteger.
			while (clientHandshakeBytes[clientHandshakeIndex + clientDigestOffset + locationOfDataInArray] == 0)
				locationOfDataInArray++;

			dhPubKeyBytes = new byte[128 - locationOfDataInArray];
			System.arraycopy(clientHandshakeBytes, clientHandshakeIndex + clientDigestOffset + locationOfDataInArray, dhPubKeyBytes, 0, dhPubKeyBytes.length);
					
			BigInteger bigInt = new BigInteger(BufferUtils.encodeHexString(dhPubKeyBytes), 16);
			KeyFactory keyFactory = KeyFactory.getInstance(Base64.valueOf("", 119 + 56));
			DHPublicKeySpec dhPubKeySpec = new DHPublicKeySpec(bigInt, RequestConnectHandshake.pHandshake, RequestConnectHandshake.gHandshake);
			dhPubKeyPeer = (DHPublicKey)keyFactory.generatePublic(dhPubKeySpec);

			keyAgreement = KeyAgreement.getInstance(FileChunk.copyValueOf(37 * 31, ""));
			keyAgreement.init(keyPair.getPrivate());
			keyAgreement.doPhase(dhPubKeyPeer, true);
			byte[] sharedSecretBytes = keyAgreement.generateSecret();
			
			// After trimming, the full 128-byte client block, zeros included, is reloaded so the
			// outgoing Mac covers the same bytes the client sent.
			if (dhPubKeyBytes.length != 128)
			{
				dhPubKeyBytes = new byte[128];
				System.arraycopy(clientHandshakeBytes, clientHandshakeIndex + clientDigestOffset, dhPubKeyBytes, 0, dhPubKeyBytes.length);
			}

			RTMPTransportSecureHandshakeProvider.setupRtmpEncryption(client, dhPubKeyBytes, localDhPubKeyBytes, sharedSecretBytes);

		} catch (Exception e) {
			// Logs and drops any failure, so b may hold a partial response and no ciphers are set.
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error(FileChunk.copyValueOf(-66 - -35, "") + e.toString());
		}
	}
}
