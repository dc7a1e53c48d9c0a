/*
 * Stores per-network login scripts and the credentials they use. Scripts and credential ids go to
 * SharedPreferences under keys built from the nass value. Usernames and passwords go to a KeyStore
 * file in the app's files area, each wrapped in a CredKey whose encoded bytes are DES-encrypted
 * with a key taken from the device id; extractSecret reverses that. The constructor must receive a
 * Context, or every field stays null and each method returns false, null or -1. Each credential
 * change writes the whole keystore back to disk.
 */
package com.ixvirio.hotspot.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HotspotScriptStore {

	public static final String CREDS_PASSWORD_RANDOM_STRING = "eureka";
	/**
	 * Entry password used both when entries are written with setKeyEntry and when they are read
	 * with getKey, so the two always match.
	 */
	public static final char[] KEY_PASSWORD = CoreUtils.md5("akerue").toCharArray();
	public static final String KEYSTORE_FILE = "creds.keystore";
	public static final String SCRIPT_STORE = "script-store";

	public Context mContext;
	public SharedPreferences mPrefs;
	public SharedPreferences.Editor mPrefsEditor;

	public KeyStore keyStore;
	public char[] keyStorePassword;
	public File keyStoreFile;

	/**
	 * A Key whose getEncoded returns the encrypted payload, so the keystore only ever holds
	 * encrypted bytes. The one static Cipher is re-initialised on every call, both here and in
	 * extractSecret.
	 */
	private static final class CredKey implements Key {
		public static final long serialVersionUID = 1L;

		public static Cipher cipher;
		public static Key cipherKey;

		public String payload;

		static {
			// DES takes an 8-byte key, so the text is cut to 8 characters; for example a device id
			// of "123456789" gives "eu123456".
			String keyText = ("eu" + Hotspot.deviceId).substring(0, 8);

			cipherKey = new SecretKeySpec(keyText.getBytes(), "DES");
			try {
				// If the cipher cannot be created it stays null, and getEncoded and extractSecret
				// both fall back to the plain bytes of the text.
				cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			} catch (NoSuchAlgorithmException e) {
			} catch (NoSuchPaddingException e) {
			}
		}

		public CredKey(String payload) {
			this.payload = payload;
		}

		public String getAlgorithm() {
			return "DES";
		}

		/**
		 * Returns the ciphertext of the payload, null on a cipher error, or the plain bytes when
		 * no cipher exists.
		 */
		public byte[] getEncoded() {
			try {
				if (cipher != null) {
					cipher.init(Cipher.ENCRYPT_MODE, cipherKey);
					return cipher.doFinal(payload.getBytes());
				}
			} catch (InvalidKeyException e) {
				return null;
			} catch (IllegalBlockSizeException e) {
				return null;
			} catch (BadPaddingException e) {
				return null;
			}
			return payload.getBytes();
		}

		public String getFormat() {
			return "RAW";
		}
	}

	/**
	 * Takes an Object and casts it; if it is not a Context the store is left uninitialised instead
	 * of throwing.
	 */
	public HotspotScriptStore(Object context) {
		try {
			mContext = (Context) context;
		} catch (ClassCastException e) {
			return;
		}
		// Both init steps depend on mContext, which is only set once the cast succeeds.
		scriptStoreInit();
		credStoreInit();
	}

	private void scriptStoreInit() {
		mPrefs = mContext.getSharedPreferences(SCRIPT_STORE, Context.MODE_PRIVATE);
		if (mPrefs != null) {
			mPrefsEditor = mPrefs.edit();
		}
	}

	private void credStoreInit() {
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		} catch (KeyStoreException e) {
			return;
		}
		// The keystore password comes from the device id, so a file written on one device id only
		// loads with that same id.
		keyStorePassword = CoreUtils.md5(Hotspot.deviceId + CREDS_PASSWORD_RANDOM_STRING).toCharArray();
		keyStoreFile = new File(mContext.getFileStreamPath("ixvirio").getAbsolutePath() + "/" + KEYSTORE_FILE);

		FileInputStream keyStoreStream;
		try {
			// A null stream makes KeyStore.load start an empty keystore. If loading fails, the
			// keystore stays uninitialised and later keystore calls throw KeyStoreException, which
			// the callers turn into false or null.
			keyStoreStream = keyStoreFile.exists() ? new FileInputStream(keyStoreFile) : null;
			keyStore.load(keyStoreStream, keyStorePassword);
		} catch (NoSuchAlgorithmException e) {
		} catch (CertificateException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * Writes the whole in-memory keystore over the file and returns true only when store succeeds.
	 */
	private boolean credStoreSave() {
		Boolean result = false;

		if (keyStoreFile == null) {
			return false;
		}

		if (!keyStoreFile.exists()) {
			try {
				keyStoreFile.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}

		FileOutputStream keyStoreStream;
		try {
			keyStoreStream = new FileOutputStream(keyStoreFile);
		} catch (FileNotFoundException e) {
			return false;
		}

		try {
			keyStore.store(keyStoreStream, keyStorePassword);
			result = true;
		} catch (KeyStoreException e) {
			result = false;
		} catch (NoSuchAlgorithmException e) {
			result = false;
		} catch (CertificateException e) {
			result = false;
		} catch (IOException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Undoes CredKey.getEncoded by decrypting the encoded bytes of the returned key. A null key,
	 * which means the alias is missing, gives null.
	 */
	public static String extractSecret(java.security.Key key) {
		if (key == null) {
			return null;
		}

		try {
			if (CredKey.cipher != null) {
				CredKey.cipher.init(Cipher.DECRYPT_MODE, CredKey.cipherKey);
				byte[] payload = CredKey.cipher.doFinal(key.getEncoded());
				return new String(payload);
			}
		} catch (InvalidKeyException e) {
			return null;
		} catch (IllegalBlockSizeException e) {
			return null;
		} catch (BadPaddingException e) {
			return null;
		}
		// Matches getEncoded's fallback, where the bytes were stored unencrypted.
		return new String(key.getEncoded());

	}

	/**
	 * A credential id maps to two aliases; for example id 3 uses "3-username" and "3-password".
	 */
	public boolean credStoreCredDelete(int credentialId) {
		if (keyStore == null) {
			return false;
		}
		try {
			keyStore.deleteEntry(credentialId + "-username");
			keyStore.deleteEntry(credentialId + "-password");
		} catch (KeyStoreException e) {
			return false;
		}
		return credStoreSave();
	}

	/**
	 * Overwrites any existing entries under the same aliases, then saves the file so the change is
	 * persistent.
	 */
	public boolean credStoreCredSet(String username, String password, int credentialId) {
		if (keyStore == null) {
			return false;
		}
		try {
			keyStore.setKeyEntry(credentialId + "-username", new CredKey(username), KEY_PASSWORD,
					null);
			keyStore.setKeyEntry(credentialId + "-password", new CredKey(password), KEY_PASSWORD,
					null);

		} catch (KeyStoreException e) {
			return false;
		}
		return credStoreSave();
	}

	public String credStoreGetPassword(int credentialId) {
		if (keyStore == null) {
			return null;
		}
		java.security.Key key;
		try {
			// A wrong entry password or a missing alias leads to null, either through the caught
			// exception or through extractSecret(null).
			key = keyStore.getKey(credentialId + "-password", KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return extractSecret(key);
	}

	public String credStoreGetUsername(int credentialId) {
		if (keyStore == null) {
			return null;
		}
		java.security.Key key;
		try {
			key = keyStore.getKey(credentialId + "-username", KEY_PASSWORD);
		} catch (UnrecoverableKeyException e) {
			return null;
		} catch (KeyStoreException e) {
			return null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
		return extractSecret(key);
	}

	/**
	 * Removes every script and credential id but leaves the keystore entries in place.
	 */
	public boolean scriptStoreClearScripts() {
		if (mPrefs == null) {
			return false;
		}
		mPrefsEditor.clear();
		mPrefsEditor.commit();
		return true;
	}

	/**
	 * Returns -1 both when no id was stored for this nass and when the preferences are
	 * unavailable.
	 */
	public int scriptStoreGetCredentialId(String nass) {
		if (mPrefs == null) {
			return -1;
		}
		return mPrefs.getInt(nass + "-credential-id", -1);
	}

	public String scriptStoreGetScript(String nass) {
		if (mPrefs == null) {
			return null;
		}
		return mPrefs.getString(nass + "-script", null);
	}

	/**
	 * The script and its credential id share the nass prefix, and commit writes them synchronously
	 * before returning.
	 */
	public boolean scriptStoreSet(String nass, String script, int credentialId) {
		if (mPrefs == null) {
			return false;
		}
		mPrefsEditor.putString(nass + "-script", script);
		mPrefsEditor.putInt(nass + "-credential-id", credentialId);
		mPrefsEditor.commit();
		return true;
	}
}
