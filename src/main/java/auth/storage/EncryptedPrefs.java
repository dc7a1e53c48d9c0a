/*
 * Keeps string pairs in a private SharedPreferences file, with both the key and the value
 * AES-encrypted and then Base64-encoded. The constructor creates three ciphers and derives one key
 * from the salt plus the device's Android ID by SHA-256. It initializes the ciphers with that key
 * and only then opens the prefs file, so the stored data depends only on the salt and the Android
 * ID. Keys go through an ECB cipher with no IV, while values go through CBC with an IV cut from
 * the salt. Every write also updates an in-memory cache, and all crypto failures surface as the
 * unchecked CryptoException.
 */
package auth.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Abstraction on top of {@link SharedPreferences} which encrypts keys and values.
 */
public class EncryptedPrefs {

    public final SharedPreferences sharedPrefs;
    public final Cipher encryptCipher;
    public final Cipher decryptCipher;
    /**
     * Has no IV, so the same plaintext key always encrypts to the same stored name; put relies on
     * that to overwrite or remove an earlier entry.
     */
    public final Cipher keyCipher;
    /**
     * A HashMap with char[] keys compares arrays by identity, so a later put or remove only
     * matches the very same array instance, not a copy with equal contents.
     */
    public final Map<char[], char[]> cache = new HashMap<>();

    public EncryptedPrefs(Context context) {
            try {
                // Init ciphers
                encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

                // Init secret key
                char[] passphrase = buildPassphrase(context);
                // Must run after all three getInstance calls, because initCiphers reads
                // encryptCipher's block size and initializes every cipher.
                initCiphers(passphrase);

                // Init SharedPreferences
                sharedPrefs = context.getSharedPreferences("SecuredPrefs", Context.MODE_PRIVATE);

            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                // Wraps the checked exception; the final fields are left unassigned here, which
                // compiles only because this branch always throws.
                throw new CryptoException(e);
            }
        }

    /**
     * Serves twice: it is the prefix of the passphrase, and its first block of bytes becomes the
     * CBC IV.
     */
    public static final char[] salt = "SALT_PLACEHOLDER_00000".toCharArray();

    /**
     * Returns the passphrase to use to generate the 256 bits encryption key.
     */
    @SuppressLint("HardwareIds")
    public final char[] buildPassphrase(Context context) {

            // Android ID
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // String concatenation turns a null Android ID into the text "null", so a missing ID
            // still yields a passphrase.
            String passphrase = new String(salt) + androidId;

            return passphrase.toCharArray();
    }

    /**
     * Init ciphers from the salt and the given passphrase.
     */
    public final void initCiphers(char[] passphrase) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException {

            byte[] iv = new byte[encryptCipher.getBlockSize()];
            // The AES block size is 16, so the IV is the first 16 bytes of the salt in the default
            // charset; a salt that encodes to fewer bytes makes arraycopy throw.
            System.arraycopy(new String(salt).getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            digester.reset();
            // SHA-256 always yields 32 bytes, so the raw key is 256 bits whatever the passphrase
            // length.
            byte[] passphraseBytes = digester.digest(new String(passphrase).getBytes("UTF-8"));
            SecretKeySpec key = new SecretKeySpec(passphraseBytes, "AES/CBC/PKCS5Padding");
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivParameterSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
            // ECB takes no IV, so this cipher is initialized with the key alone.
            keyCipher.init(Cipher.ENCRYPT_MODE, key);
    }


    /**
     * Puts the specified key/value pairs into the data set.
     *
     * @param key   key
     * @param value value
     */
    public void put(char[] key, char[] value) {
            // Computed first because both branches need the encrypted name, whether to delete the
            // entry or to write it.
            String encryptedKeyB64 = encryptToBase64(new String(key), keyCipher);

            // A null value means removal, from both the cache and the file; apply writes to disk
            // asynchronously.
            if (value == null) {
                cache.remove(key);
                sharedPrefs.edit().remove(encryptedKeyB64).apply();

            } else {
                cache.put(key, value);
                // CBC with a fixed key and IV means equal values produce equal ciphertext.
                String encryptedValueB64 = encryptToBase64(new String(value), encryptCipher);
                sharedPrefs.edit().putString(encryptedKeyB64, encryptedValueB64).apply();
            }
    }

    /**
     * The parameter named key holds any plaintext; NO_WRAP keeps the Base64 output on one line
     * with no newline.
     */
    public final String encryptToBase64(String key, Cipher encryptCipher) {
            try {
                byte[] bytes = key.getBytes("UTF-8");
                byte[] encrypted = doCipher(encryptCipher, bytes);
                String encryptedBase64Encoded = Base64.encodeToString(encrypted, Base64.NO_WRAP);
                return encryptedBase64Encoded;

            } catch (UnsupportedEncodingException e) {
                throw new CryptoException(e);
            }
    }

    /**
     * Performs the given cipher operation on data.
     */
    public static byte[] doCipher(Cipher cipher, byte[] data) {
        try {
            // doFinal resets the cipher to its initialized state, so the shared instances can be
            // reused on every call with the same key and IV.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Commons crypto exception.
     */
    public static class CryptoException extends RuntimeException {
        public CryptoException(Throwable cause) {
            super(cause);
        }
    }
}
