package app.config;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import app.util.AppHelpers;

/**
 * Names a policy file as a base name plus an extension and finds it in a directory.
 */
public class PolicyFileName {
    public final String baseName;
    public final String extension;

    public PolicyFileName(String baseName, String extension) {
        this.baseName = baseName;
        this.extension = extension;
    }

    public static String combine(String baseName, String extension) {
        return AppHelpers.concatThreeStrings(baseName, ".", extension);
    }

    @Override
    public String toString() {
        return combine(baseName, extension);
    }

    /**
     * Tries the lowercase extension first, then the uppercase one, and keeps the base name as
     * given. For ("GlobalCMPolicy", "XML") it checks GlobalCMPolicy.xml, then GlobalCMPolicy.XML.
     * Mixed-case extensions are not tried.
     */
    public File searchIgnoringExtnCase(String dirPath) {
        List<String> filenames = new LinkedList<String>();
        filenames.add(combine(baseName, extension.toLowerCase(Locale.US)));
        filenames.add(combine(baseName, extension.toUpperCase(Locale.US)));

        for (String candidate : filenames) {
            File file = new File(dirPath, candidate);
            if (file.exists()) {
                return file;
            }
        }

        // Neither candidate exists.
        return null;
    }

}
