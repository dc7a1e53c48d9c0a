/*
 * Plain enum of three captive-portal check values, with no fields or methods.
 */
package app.wlan.types;

public enum CaptivePortalCheck
{
    WALLED_GARDEN, AM_I_ON, LOGIN_SUCCESS
}
