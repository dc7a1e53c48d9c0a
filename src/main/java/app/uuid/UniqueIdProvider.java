package app.uuid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UniqueIdProvider {
    public String id = null;

    // Lazily loads the id from the preferences, creating and storing a random one on first use
    public synchronized String getUUID(Context context) {
        if (this.id == null) {
            SharedPreferences prefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
            this.id = prefs.getString("PREF_UNIQUE_ID", null);

            if (this.id == null) {
                this.id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("PREF_UNIQUE_ID", id);
                // commit() writes synchronously, so the new id is stored before it is returned;
                // synchronized keeps two callers from generating different ids.
                editor.commit();
            }
        }
        return this.id;
    }
}
