/*
 * Defines three permission-related states, with UNKNOWN declared first.
 */
package app.diagnostics;

public enum PermissionType {
    UNKNOWN,
    LOCATION_PROVIDER_ACTIVATION,
    ACCESS_FINE_LOCATION;
}
