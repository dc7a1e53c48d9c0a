/*
 * Empty interface that declares no methods; setPermissionRequestCallback takes one as its
 * argument.
 */
package app.permission;

public interface  PermissionRequestCallback {
}
