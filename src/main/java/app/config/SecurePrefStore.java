package app.config;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.state.Logger2;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds the per-install key used to encrypt preference values.  The key is
 * kept hex-encoded in its own preference file.
 */
public class SecurePrefStore {
    public static SecurePrefStore instance;
    public static Context          context;
    public SharedPreferences prefs;

    public SecurePrefStore() {

        // Reads the static context, so getInstance must assign it before constructing.
        prefs = context.getSharedPreferences("user_option_pref", Context.MODE_PRIVATE);
    }

    /**
     * Fetch the per-app-install secret key.  Create it if necessary.
     *
     * @return - the key bytes, or null if no key could be created
     */
    public final byte[] getOrCreateKey() {
        byte[] key = null;
        String keyStr = prefs.getString("last_user_option", null);
        // A key is generated only when none is stored, so every later call returns the same key.
        if (keyStr == null) {
            // generate and store a SHA-256 key in prefs
            String keyPhraseStr = UUID.randomUUID().toString().toLowerCase(Locale.ENGLISH);
            byte keyPhraseBytes[];
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
                // SHA-256 of a random UUID string gives 32 key bytes, stored as 64 hex characters.
                keyPhraseBytes = digest.digest(keyPhraseStr.getBytes());
            } catch (NoSuchAlgorithmException e) {
                Logger2.error("PasswordPref", "getSHA256Digest: ", e.getMessage());
                keyPhraseBytes = null;
            }
            // If the digest is unavailable, nothing is stored and null is returned, so the next
            // call tries again.
            if (keyPhraseBytes != null) {
                keyStr = ClientUtil.bytesToHex(keyPhraseBytes);
                AppHelpers.putStringPreference(prefs,"last_user_option", keyStr);
            }
        }
        if (keyStr != null) {
            key = ClientUtil.hexStringToBytes(keyStr);
        }
        return key;
    }


    /**
     * Returns singleton class instance
     */
    public synchronized static SecurePrefStore getInstance(Context context) {
        // The context is replaced on every call, even once the instance exists.
        SecurePrefStore.context = context;

        if (SecurePrefStore.context != null && instance == null) {
            instance = new SecurePrefStore();
        }

        return instance;
    }

}
