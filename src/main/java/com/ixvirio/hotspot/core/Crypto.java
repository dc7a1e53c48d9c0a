/*
 * RSA helpers that generate a 2048-bit key pair, parse a PEM public key from a string or a stream,
 * and encrypt bytes with a public key using OAEP padding. readPublicKey reads the whole stream
 * through convertStreamToString and hands the text to getPublicKeyFromString. The resulting key
 * can then be passed to RSAEncrypt.
 */
package com.ixvirio.hotspot.core;

import android.util.Base64;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Scanner;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Crypto {
	public final static String TAG = "Crypto";

	public static byte[] RSAEncrypt(final byte[] plain, PublicKey publicKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

		// Null input is logged and returns null instead of throwing, so callers must check the
		// result.
		if (plain == null || publicKey == null) {
			Hotspot.hotspotLog(TAG, "Neither plain nor publicKey should be null");
			return null;
		}

        // OAEP with SHA-1 adds 42 bytes of overhead, so a 2048-bit (256-byte) key encrypts at most
        // 214 bytes per call; longer input fails in doFinal.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWITHSHA1ANDMGF1PADDING");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		return cipher.doFinal(plain);
	}

	public static String convertStreamToString(InputStream is) {
		// \A matches only the start of input, so the whole stream becomes one token; an empty
		// stream yields an empty string.
		Scanner s = new Scanner(is).useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	public static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair pair = kpg.genKeyPair();
		return pair;
	}

	public static RSAPublicKey getPublicKeyFromString(String key) throws NoSuchAlgorithmException, InvalidKeySpecException {
		String publicKeyPEM = key;
		// The header is removed only when a \n follows it; the Base64 body that remains must
		// decode to an X.509 SubjectPublicKeyInfo encoding.
		publicKeyPEM = publicKeyPEM.replace("-----BEGIN PUBLIC KEY-----\n", "");
		publicKeyPEM = publicKeyPEM.replace("-----END PUBLIC KEY-----", "");

		byte[] encoded = Base64.decode(publicKeyPEM,Base64.DEFAULT);

		KeyFactory kf = KeyFactory.getInstance("RSA");
		// The cast holds because the factory is RSA; a malformed or non-RSA key fails with
		// InvalidKeySpecException.
		RSAPublicKey pubKey = (RSAPublicKey) kf.generatePublic(new X509EncodedKeySpec(encoded));
		return pubKey;
	}

	public static PublicKey readPublicKey(String algorithm, InputStream inputStream) throws NoSuchAlgorithmException, InvalidKeySpecException {

		// Reads the stream to its end, and getPublicKeyFromString then parses the text as an RSA
		// key.
		String text = convertStreamToString(inputStream);
		return getPublicKeyFromString(text);
	}
}
