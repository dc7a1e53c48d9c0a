package app.wlan.types;

/**
 * Enumeration to be used for activation mode.
 */

public enum ActivationMode
{

    /**
     * Reordering these changes ordinal() for any code that compares or stores them.
     */
    NONE,
    URL_DRIVEN,
    USER_DRIVEN,
    DEFAULT_ACTIVATE,
    EMAIL,
    PIN_PROFILEID,
    WEB_WIZARD
}
