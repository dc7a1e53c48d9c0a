package base.util.check.size;

// Size check crypto.SecretSharing uses before reading a value from a byte array.
public final class SizeChecks
{
  private SizeChecks()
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
