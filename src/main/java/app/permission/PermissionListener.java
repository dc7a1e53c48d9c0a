package app.permission;

public interface  PermissionListener {
  /**
   * i is a grant result, which PermissionManager compares with PackageManager.PERMISSION_GRANTED.
   */
  public void onPermissionResponse(String permission, int i);
}
