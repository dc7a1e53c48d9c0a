package util.text;

/**
 * Text check of the name dialog (the obfuscated helper name stands for a small utility class).
 */
public class CertDbVersionFactory {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
