package app.permission;

public interface  PermissionListener {
  /**
   * PermissionManager compares grantResult with PackageManager.PERMISSION_GRANTED.
   */
  public void onPermissionResponse(String permission, int grantResult);
}
