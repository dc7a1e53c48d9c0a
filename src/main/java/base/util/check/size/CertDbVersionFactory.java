package base.util.check.size;

// Stands in for the size check crypto.SecretSharing uses before reading a value from a byte array.
public final class CertDbVersionFactory
{
  private CertDbVersionFactory()
  {
  }

  /** Throws IllegalArgumentException when fewer than required bytes are available for what. */
  public static void requireSize(int actual, int required, String what)
  {
    if (actual < required)
    {
      throw new IllegalArgumentException(what + " needs " + required + " bytes, got " + actual);
    }
  }
}
