/*
 * Plain enum of three IP assignment values, with no fields or methods.
 */
package app.wlan.types;

/**
 *  @class IpAssignment
 */
public enum IpAssignment {

    AUTO_ASSIGNED,
    ACA_MIGRATED,
    MANUAL_ASSIGNED
}
