package app.root;

import android.content.Context;
import android.content.pm.PackageManager;

import app.root.log.RootLog;
import app.util.AppHelpers;

import java.io.File;
import java.util.List;

/**
 * Detects root management packages and root binaries on the device.
 */
public class RootDetector {
    public boolean enabled = true;

    /**
     * The context we were initialized in (context consumer).
     */
    public final Context context;

    public RootDetector(final Context context) {
        this.context = context;
    }

    /**
     * Detects if some commonly known ROOT access management 
     * packages exist on an Android device.
     *
     * @param packages list of package names to check for.
     *
     * @return true if it detects one (or more) of the associated
     *          packages, else false.
     */
    public final boolean hasRootPackages(final List<String> packages) {

        // Get convenience PackageManager reference from the context
        PackageManager pckMng = this.context.getPackageManager();

        // Iterate & assess all packages we were fed in
        boolean isPackages = false;

        // No early exit: every listed package is probed, so each installed one is logged. An empty
        // list gives false.
        for (String aPackage : packages) {
            try {
                // Attempt to get a reference if it exists
                pckMng.getPackageInfo(aPackage, 0);

                // Reached only if getPackageInfo found the package; NameNotFoundException means it
                // is not installed.
                RootLog.e(aPackage + " ROOT management app detected!");
                isPackages = true;

            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing.
            }

        }

        return isPackages;
    }

    /**
     * Attempts to detect root or superuser binaries on the device.
     * @param file The file to check for.
     * @return true if root or superuser binaries were found.
     */
    public boolean checkForBinary(final String file) {
        // Same pattern as hasRootPackages: all paths are checked, and each hit is logged.
        String[] pathsToCheck = RootBinaryPaths.paths;
        boolean fileExists = false;
        for (String path : pathsToCheck) {
            // Construct full file path fur use in the verbose
            // logging of the checks
            String fullPath = AppHelpers.concatStrings(path, file);

            // fullPath is used only for the log; the check itself uses File(parent, child), which
            // inserts a separator between the two parts when needed.
            File binaryFile = new File(path, file);
            boolean fileIsThere = binaryFile.exists();
            if (fileIsThere) {
                RootLog.v(fullPath + " binary detected!");
                fileExists = true;
            }
        }
        // True if the file exists under at least one path; false for an empty path list.
        return fileExists;
    }



}
