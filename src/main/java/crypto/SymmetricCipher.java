package crypto;

/**
 * Offers encryption and decryption using the cipher and key type specified by the concrete class.
 */
public interface SymmetricCipher {
  int byteSizeLength(int length);

  /**
   * Failures come back as CipherException with the underlying cause attached.
   */
  byte[] encrypt(byte[] iv, byte[] key, byte[] data) throws CipherException;
  byte[] decrypt(byte[] iv, byte[] key, byte[] ciphertext) throws CipherException;
}
