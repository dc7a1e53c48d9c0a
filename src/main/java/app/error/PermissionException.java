/*
 * Checked exception carrying the name of a permission that was not granted.
 */
package app.error;

public class PermissionException extends Exception {
    public String permission;

    public PermissionException(String permission) {
        super("Permission " + permission + " not granted");
        this.permission = permission;
    }
}
