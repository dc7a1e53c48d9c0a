package crypto;

import android.content.SharedPreferences;

/**
 * A marker interface for a {@link SharedPreferences} implementation.
 */
public interface EncryptedPreferences extends SharedPreferences {}
