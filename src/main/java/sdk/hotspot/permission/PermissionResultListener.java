package sdk.hotspot.permission;

/**
 * Receives the answer to a permission request.
 */
public interface PermissionResultListener {

    void onPermissionResponse(boolean permissionGranted);
}
