package lib.security.crypto.bytes;

import java.security.SecureRandom;

// Byte-array holder crypto.SecretSharing splits secrets with (random, xor, secure wipe).
public final class Bytes
{
  public static final Bytes EMPTY = new Bytes(new byte[0]);
  private static final SecureRandom RANDOM = new SecureRandom();

  public final byte[] bytes;

  private Bytes(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /** Wraps the array itself, without copying. */
  public static Bytes wrap(byte[] bytes)
  {
    return new Bytes(bytes);
  }

  /** Holds a copy of the array. */
  public static Bytes from(byte[] bytes)
  {
    return new Bytes(bytes.clone());
  }

  public static Bytes from(Bytes other)
  {
    return from(other.bytes);
  }

  public static Bytes random(int length)
  {
    return random(length, RANDOM);
  }

  public static Bytes random(int length, SecureRandom random)
  {
    byte[] out = new byte[length];
    random.nextBytes(out);
    return new Bytes(out);
  }

  /** A copy that xor and secureWipe may change. */
  public Bytes mutable()
  {
    return new Bytes(bytes.clone());
  }

  /** Big-endian long from the eight bytes at offset. */
  public long longAt(int offset)
  {
    long value = 0L;
    for (int i = 0; i < Long.BYTES; i++)
    {
      value = (value << 8) | (bytes[offset + i] & 0xFFL);
    }
    return value;
  }

  public void xor(byte[] other)
  {
    for (int i = 0; i < bytes.length; i++)
    {
      bytes[i] ^= other[i];
    }
  }

  /** Overwrites the bytes with zeros. */
  public void secureWipe()
  {
    java.util.Arrays.fill(bytes, (byte) 0);
  }
}
