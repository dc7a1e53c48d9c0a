/*
 * Plain enum of six Wi-Fi failure reasons, with no fields or methods.
 */
package app.wlan.types;

public enum WifiFailureReason
{
    WIFI_KEY_INVALID,
    FAILED_TO_OBTAIN_IP,
    ASSOCIATION_FAILED,
    EAP_CERTIFICATE_FAILURE,
    EAP_AUTHENTICATION_FAILURE,
    WIFI_KEY_REQUIRED
}
