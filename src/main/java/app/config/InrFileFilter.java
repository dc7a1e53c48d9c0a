/*
 * Accepts only files whose names start with INR and end with .xml, case-sensitively.
 */
package app.config;

import java.io.File;
import java.io.FileFilter;

public class InrFileFilter implements FileFilter {
    public InrFileFilter(DataMigration owner) {
    }

    @Override
    public boolean accept(File file) {
        return file.getName().startsWith("INR") && file.getName().endsWith(".xml");
    }
}
