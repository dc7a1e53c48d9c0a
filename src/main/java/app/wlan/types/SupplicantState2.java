/*
 * Plain enum of thirteen supplicant state values, with no fields or methods.
 */
package app.wlan.types;

public enum SupplicantState2
{
    ASSOCIATED, ASSOCIATING, AUTHENTICATING, COMPLETED, DISCONNECTED, DORMANT, FOUR_WAY_HANDSHAKE, GROUP_HANDSHAKE,
    INACTIVE, INTERFACE_DISABLED, INVALID, SCANNING, UNINITIALIZED;
}
