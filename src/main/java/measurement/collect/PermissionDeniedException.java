/*
 * Error whose message names the missing permission, for example "Permission ACCESS_WIFI_STATE not
 * granted".
 */
package measurement.collect;

import sdk.measurement.ErrorInfo;

public class PermissionDeniedException extends ErrorInfo {
    public PermissionDeniedException(String permission) {
        super("Permission " + permission + " not granted");
    }
}
