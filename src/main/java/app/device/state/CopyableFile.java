/*
 * Extends File with recursive copy and delete. copyDir creates this path, then mirrors each entry
 * of the source directory beneath it, recursing into subdirectories and calling copyFile for plain
 * files. delete empties a directory depth-first before removing it.
 */
package app.device.state;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CopyableFile extends File {

    public CopyableFile(String path) {
        super(path);
    }

    public boolean copyDir(File dir) throws IOException {
        mkdirs();
        // listFiles gives null for a path that is not a readable directory, so dir must be an
        // existing directory.
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                if (!new CopyableFile(getAbsolutePath() + "/" + f.getName()).copyDir(f)) {
                    Logger2.error("iPassFile", "Failed to copy sub directory");
                }
            } else {
                CopyableFile targetFile = new CopyableFile(getAbsolutePath() + "/" + f.getName());
                targetFile.copyFile(f);
            }
        }
        // A failed subdirectory copy is only logged and does not change this result; IOExceptions
        // from file copies propagate to the caller.
        return true;
    }

    public boolean copyFile(File file) throws IOException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(file);
            fos = new FileOutputStream(this);
            byte[] buffer = new byte[4096];
            int count;
            // A 10000-byte file is copied in three writes of 4096, 4096 and 1808 bytes; the loop
            // stops when read returns -1.
            while ((count = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, count);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (fis != null) {
                fis.close();
            }
        }
        return false;
    }

    @Override
    public boolean delete() {
        if (!isFile()) {
            // nothing to delete
            if (!isDirectory()) {
                return true;
            }
            for (File f : listFiles()) {
                if (f.isFile()) {
                    f.delete();
                } else if (f.isDirectory()) {
                    // Wrapping each subdirectory in CopyableFile routes it through this override,
                    // so it is emptied before its own removal.
                    new CopyableFile(f.getAbsolutePath()).delete();
                }
            }
        }
        return super.delete();
    }
}
