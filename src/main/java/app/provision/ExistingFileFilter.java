/*
 * Filename filter that accepts a name only when no file of that name exists yet inside the
 * directory given to the constructor.
 */
package app.provision;

import java.io.File;
import java.io.FilenameFilter;

public class ExistingFileFilter implements FilenameFilter {
    public final File file;
    
    @Override
    public boolean accept(File dir, String filename) {
        File desired = new File(file, filename);
        return !desired.exists();
    }
    
    public ExistingFileFilter(ProvisionManager provisionManager, File file) {
        this.file = file;
    }
}
