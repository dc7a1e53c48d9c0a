package util.text;

/**
 * Text check of the name dialog.
 */
public class TextChecks {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
