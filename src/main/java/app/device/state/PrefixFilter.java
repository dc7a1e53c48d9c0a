/*
 * FilenameFilter that accepts a file name only when it begins with the given prefix; the directory
 * argument is ignored.
 */
package app.device.state;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilter implements FilenameFilter {
    // Used to match files at the start of their names
    public final String prefix;
    public PrefixFilter( String prefix) { this.prefix = prefix; }
    @Override
    public boolean accept( File Dir, String Extension){
        return ( Extension.startsWith(this.prefix));
    }
}
