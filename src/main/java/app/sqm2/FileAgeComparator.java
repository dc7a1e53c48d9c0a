/*
 * Orders File objects by last-modified time, oldest first, for Arrays.sort; the uploader passed to
 * the constructor is not kept.
 */
package app.sqm2;

import java.io.File;
import java.util.Comparator;

public class FileAgeComparator implements Comparator  {
    @Override
    public int compare (Object o1, Object o2) {
        File f1 = (File)o1;
        File f2 = (File)o2;
        return f1.lastModified() > f2.lastModified() ? 1
                : f1.lastModified() < f2.lastModified() ? -1
                : 0;
    }

    public FileAgeComparator(SqmUploader uploader) {}
}
