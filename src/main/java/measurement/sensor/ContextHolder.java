/*
 * Wraps one Context so the collectors built for a single measurement run their permission checks
 * against the same one.
 */
package measurement.sensor;

import android.content.Context;

public class ContextHolder {
    public Context context;
    public ContextHolder(Context context) {
        this.context = context;
    }
}
