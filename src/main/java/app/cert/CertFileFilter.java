package app.cert;

import java.io.File;
import java.io.FilenameFilter;

public class CertFileFilter implements FilenameFilter {

    public CertFileFilter(CertificateManager manager) {}

    /*******************************
    * Filter files by their suffix:
    * .cer or .crt
    * @returns true if filter passed
    *******************************/
    @Override
    public boolean accept(File dir, String name) {
        boolean val = false;
        
        // The check is case-sensitive, so names such as "ROOT.CER" are not accepted.
        if(name.endsWith(".cer") || name.endsWith(".crt")) {
            val = true;
        }
        return val;
    }
}
