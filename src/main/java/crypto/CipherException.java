package crypto;

/**
 * Wraps a lower-level exception that happens during encryption or decryption.
 */
public class CipherException extends java.lang.Exception {
  public CipherException(String message, Throwable cause) {
    // The cause is kept so callers can see the original failure.
    super(message, cause);
  }
}
