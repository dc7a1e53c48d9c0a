package lib.security.crypto.bytes;

import java.security.SecureRandom;

// Stands in for the byte-array holder crypto.SecretSharing splits secrets with (random, xor, secure wipe).
public final class RegistryDbTable
{
  public static final RegistryDbTable EMPTY = new RegistryDbTable(new byte[0]);
  private static final SecureRandom RANDOM = new SecureRandom();

  public final byte[] bytes;

  private RegistryDbTable(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /** Wraps the array itself, without copying. */
  public static RegistryDbTable wrap(byte[] bytes)
  {
    return new RegistryDbTable(bytes);
  }

  /** Holds a copy of the array. */
  public static RegistryDbTable from(byte[] bytes)
  {
    return new RegistryDbTable(bytes.clone());
  }

  public static RegistryDbTable from(RegistryDbTable other)
  {
    return from(other.bytes);
  }

  public static RegistryDbTable random(int length)
  {
    return random(length, RANDOM);
  }

  public static RegistryDbTable random(int length, SecureRandom random)
  {
    byte[] out = new byte[length];
    random.nextBytes(out);
    return new RegistryDbTable(out);
  }

  /** A copy that xor and secureWipe may change. */
  public RegistryDbTable mutable()
  {
    return new RegistryDbTable(bytes.clone());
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
