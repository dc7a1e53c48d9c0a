package crypto;

import java.security.SecureRandom;
import java.util.Objects;

import base.util.check.size.SizeChecks;
import lib.security.crypto.bytes.Bytes;

/**
 * Holds a secret kept in memory as several random shares.
 */
public interface SecretSharing {

  /**
   * Splits the secret into multiple random shares. The true secret is the XOR of all shares.
   */
  final class XorSharedKey implements SecretSharing {
    public final SecureRandom random;
    /** An MxN array. M = shares and N = secret length. */
    public final byte[][] shares;

    /**
     * Creates an instance holding the given secret split into shares.
     *
     * @param empirical the secret to split
     * @param random source of randomness for the shares
     */
    public XorSharedKey(byte[] empirical, SecureRandom random) {
      Objects.requireNonNull(empirical);
      this.random = Objects.requireNonNull(random);
      final Bytes randomBytes = Bytes.random(8);
      // Eight bytes are needed to read a whole long from offset 0.
      SizeChecks.requireSize(randomBytes.bytes.length, Long.BYTES, "long");
      // random share count from 2 to 10
      shares = new byte[(int) (Math.abs(randomBytes.longAt(0)) % 9L) + 1 + 1][];
      splitShares(random, Bytes.from(empirical), empirical.length);
    }

    /**
     * The first shares are random; the last is the input XORed with all of them, so all shares XOR
     * back to the input.
     */
    public final void splitShares(SecureRandom random, Bytes input, int length) {
      Bytes last = input.mutable();
      for (int i = 0; i < shares.length - 1; i++) {
        shares[i] = Bytes.random(length, random).bytes;
        last.xor(shares[i]);
      }
      shares[shares.length - 1] = last.bytes;
    }

    // recombines the shares, then splits the secret again with fresh randomness
    public synchronized byte[] getBytes() {
      Bytes tot = Bytes.EMPTY;
      // XOR order does not matter; the first share visited seeds the running total.
      for (int i = shares.length - 1; i >= 0; i--) {
        if (tot.bytes.length == 0) {
          tot = Bytes.from(shares[i]).mutable();
        } else {
          tot.xor(shares[i]);
        }
      }
      // Re-splitting changes every share but not the secret; synchronized stops concurrent reads
      // from seeing half-written shares.
      splitShares(random, Bytes.from(tot), tot.bytes.length);
      return tot.bytes;
    }

    @Override
    public void finalize() throws Throwable {
      // wipe the shares when the object is collected
      wipe();
      super.finalize();
    }

    /** Securely wipes all shares in memory. */
    public void wipe() {
      for (byte[] share : shares) {
        Bytes.wrap(share).mutable().secureWipe();
      }
    }
  }
}
