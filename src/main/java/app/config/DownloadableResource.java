/*
 * Describes one remote file and downloads it into a private app directory. The constructor derives
 * the local file name and an encoded request URL from the given URL. downloadToInternalMemory
 * writes the file to dirName/fileName and reports success.
 */
package app.config;

import android.content.Context;

import app.demeter.RecordUtils;
import app.device.state.Logger2;

import java.io.File;

public class DownloadableResource {
    public boolean enabled;
    public String encodedUrl;
    public String fileName;
    public String label;

    public DownloadableResource(String label, boolean enabled, String url) {
        this.label = label;
        this.enabled = enabled;

        // 47 is the code of '/', so the name is the text after the last slash, or the whole URL
        // when there is none.
        int slashPosition = url.lastIndexOf(47);
        if (slashPosition >= 0) {
            this.fileName = url.substring(slashPosition + 1);
        } else {
            this.fileName = url;
        }

        this.encodedUrl = url.replace(" ", "%20");
    }

    public boolean downloadToInternalMemory(Context context, String dirName) {
        boolean success = false;

        // getDir creates the directory when it is missing, so
        // the exists check catches a failed creation.
        File baseDir = new File(context.getDir(dirName, Context.MODE_PRIVATE), "");

        if (!baseDir.exists()) {
            Logger2.e("OM.ResourceXml", "Failed to create directory");
        } else {
            String destPath = baseDir.getAbsolutePath() + '/' + this.fileName;
            if (RecordUtils.httpGetToFile(this.encodedUrl, destPath)) {
                Logger2.i("OM.ResourceXml", "Downloaded " + destPath);
                success = true;
            } else {
                Logger2.e("OM.ResourceXml", "FAILED TO DOWNLOAD " + destPath);
            }
        }

        // False when the directory is missing or httpGetToFile reports failure.
        return success;
    }
}
