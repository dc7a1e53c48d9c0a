package app.credential;

/**
 * The type of source of those credentials, entered by the user , or defined in the profile
 */
public enum CredentialSource {
    /**
     * TypedNaiTemplate stores one of these values as a label only.
     */
    USER_SPECIFIED, // credentials entered by the user
    DEFINED_SOURCE  // credentials supplied by the profile, not by the user
}
