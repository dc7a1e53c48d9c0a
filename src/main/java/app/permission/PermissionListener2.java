/*
 * Empty interface that declares no methods; PermissionManager implements it.
 */
package app.permission;

public interface  PermissionListener2 {
}
