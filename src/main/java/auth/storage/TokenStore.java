/*
 * Stores a JWT through EncryptedPrefs under a fixed key and also opens a plain "CoreInfo" prefs
 * file and a Gson instance.
 */
package auth.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class TokenStore {

    public final EncryptedPrefs securePrefs;
    public final SharedPreferences prefs;
    public Gson gson;
    public static final char[] jwtKey = "jwtToken".toCharArray();

    public void storeJwtToken(String jwtToken) {
        // A null token is ignored; passing it on to put would delete the stored token.
        if (jwtToken != null) {
            securePrefs.put(jwtKey, jwtToken.toCharArray());
        }
    }

    public TokenStore(Context context) {
        securePrefs = new EncryptedPrefs(context);
        prefs = context.getSharedPreferences("CoreInfo", Context.MODE_PRIVATE);
        gson = new Gson();
    }
}
