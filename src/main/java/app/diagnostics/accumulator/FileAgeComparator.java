/*
 * Orders File objects by last-modified time, oldest first, so a sort puts the oldest files at the
 * front.
 */
package app.diagnostics.accumulator;

import java.io.File;
import java.util.Comparator;

public class FileAgeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {

        File file1 = (File) o1;
        File file2 = (File) o2;

        return file1.lastModified() > file2.lastModified() ? 1 : (file1.lastModified() < file2.lastModified() ? -1 : 0);
    }
}
