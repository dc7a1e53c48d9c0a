/*
 * Declares an empty public class with no fields or methods.
 */
package app.provision;

public class ProvisionSwitchMaps {
}
