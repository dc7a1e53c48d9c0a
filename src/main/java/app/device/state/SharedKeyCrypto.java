/*
 * Wraps AES with a single symmetric key, either freshly generated or supplied, and offers byte and
 * hex-string forms of encrypt and decrypt. The string forms convert through the ClientUtil hex
 * helpers and the platform default charset, and every failure path returns null instead of
 * throwing. keyBytes serves as the ready flag: a constructor failure sets it to null, and every
 * encrypt and decrypt call then returns null at once.
 */
package app.device.state;

import app.sqm2.ClientUtil;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SharedKeyCrypto 
{
    public byte[] keyBytes;
	public SecretKeySpec secretKey;
    public Cipher cipher;

    public SharedKeyCrypto() {
        try {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            // A 128-bit key makes keyBytes 16 bytes long.
            kgen.init(128);
            SecretKey skey = kgen.generateKey();
            keyBytes = skey.getEncoded();
            secretKey = new SecretKeySpec( this.keyBytes, "AES");
            cipher = Cipher.getInstance("AES");
        } catch (Exception ex) {
            Logger2.e("OM.SharedKeyCrypto", "SharedKeyCryto() failed " + ex.getMessage());
            keyBytes = null;
        }

    }

    public SharedKeyCrypto( byte[] key) {
        // Uses the given key
        keyBytes = key;
        this.secretKey = new SecretKeySpec( this.keyBytes, "AES");
        try {
            this.cipher = Cipher.getInstance("AES");
        } catch (Exception ex) {
            Logger2.e("OM.SharedKeyCrypto", "SharedKeyCryto(byte []) failed " + ex.getMessage());
            keyBytes = null;
        }
    }

    public String decrypt( String encrypted) {
        byte[] clear = decrypt(ClientUtil.hexStringToBytes(encrypted));
        if ( clear != null ) {
            return(new String(clear));
        } else {
            return(null);
        }
    }

    public byte[] decrypt( byte[] crypt) {
        byte[] clear = null;
        if ( keyBytes == null ) {
            return(null);
        }
        try {
            // The same Cipher serves both directions, so it is initialized again on every call.
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // doFinal failures, such as a wrong key or bad padding, are logged and give null.
            clear = cipher.doFinal(crypt);
        } catch (Exception ex) {
            Logger2.e("OM.SharedKeyCrypto", ex.getMessage());
        }
        return(clear);
    }

    public String encrypt( String clear) {
        // Encrypting text and then decrypting the hex with the same key gives the text back, since
        // both sides use the default charset.
        byte[] crypt = encrypt( clear.getBytes());
        if ( crypt != null ) {
            return(ClientUtil.bytesToHex(crypt));
        } else {
            return(null);
        }
    }

    public byte[] encrypt( byte[] clear) {
        byte[] crypt = null;
        if ( keyBytes == null ) {
            return(null);
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            crypt = cipher.doFinal(clear);
        } catch (Exception ex) {
            Logger2.e("OM.SharedKeyCrypto", ex.getMessage());
        }
        return(crypt);
    }
}
