package sdk.hotspot.permission;

/**
 * Asks the user for permissions on the finder's behalf; the answer goes back to the listener.
 */
public interface PermissionRequester {

    void onPermissionRequest(String[] permissions, PermissionResultListener listener);
}
