package app.config;

/**
 * The ISEEL parts of a session id: SessionIdManager starts an ISEEL session id with the prefix and
 * the version, then the client id and the encoded counter (like the "0U", "0D", "0Q" and "0P"
 * session ids of the other kinds).
 */
public class ActivationConfig {
    public String iseelSessionPrefix = "0I";
    public String iseelSessionVersion = "1";
}
