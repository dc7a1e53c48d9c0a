/*
 * An NAI template, normalized like its base class, that also records whether its credentials come
 * from the user or from the profile.
 */
package app.credential;

/**
 * A credential template with a type label
 */
public class TypedNaiTemplate extends NaiTemplate {

    public CredentialSource credentialType;

    public TypedNaiTemplate(CredentialSource type, String naiFormat) {
        this.naiFormat = normalizeToNaiFormat(naiFormat);
        this.credentialType = type;
    }

    public CredentialSource getCredentialType() {
        return credentialType;
    }
}
