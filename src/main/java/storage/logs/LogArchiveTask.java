/*
 * Collects the app's log files into one zip on external storage and reports the result to a
 * callback. run flushes Logger2's open writers so buffered lines reach disk, finds the first
 * external files directory, writes a device snapshot, gathers a fixed subfolder there, the private
 * LOG directory and any zipped logs from RecordUtils, and zips them into Logs.zip in that
 * directory. The callback gets the zip path on success and null on failure; when no storage path
 * is found it is not called.
 */
package storage.logs;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.fendatro.smartconnect.ISMCLoggerCallback;

import app.device.state.CopyableFile;
import app.device.state.DeviceSnapshotLog;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.demeter.RecordUtils;
import app.sqm2.ClientUtil;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

public final class LogArchiveTask implements Runnable {
    public final Context context;

    public final ISMCLoggerCallback callback;

    @Override
    public void run() {
        // Locks on this task, so only concurrent runs of the same instance are serialized.
        synchronized (this) {
            PrintWriter logWriter = Logger2.logWriter;
            if (logWriter != null) {
                logWriter.flush();
            }
            PrintWriter troubleshootWriter = Logger2.troubleshootWriter;
            if (troubleshootWriter != null) {
                troubleshootWriter.flush();
            }
            // Default log storage location is the first external files directory
            String location = null;
            try {
                // getExternalFilesDirs can hold null entries for unavailable storage; a null first
                // entry throws here, is logged, and leaves location null.
                File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);
                if (externalDirs != null && externalDirs.length > 0) {
                    location = externalDirs[0].getAbsolutePath();
                }
            } catch (Exception e) {
                Logger2.e("SMC.StorageUtil", e.getMessage());
            }
            if (location == null) {
                Logger2.e("SMC.StorageUtil", "Default storage path is null. SDCARD possibly mounted");
            }
            if (!StringUtils.isNullOrEmpty(location)) {
                String[] dirs = new String[]{"LOG"};
                DeviceSnapshotLog.createSnapshot(this.context, true);
                String logsLocation = location + File.separator + "iPass";
                // Slot 0 is the external subfolder and each later slot a private directory, so the
                // single LOG entry gives two paths.
                String dirPath[] = new String[dirs.length + 1];
                dirPath[0] = logsLocation;
                for (int i = 0; i < dirs.length; i++) {
                    dirPath[i + 1] = new CopyableFile(context.getDir(dirs[i], Context.MODE_PRIVATE).toString()).toString();
                }
                String[] allFiles = null;
                List<String> active = RecordUtils.getZippedLogFiles(context);
                // Zipped logs are appended after the directories, e.g. two zipped files make a
                // four-path list: subfolder, LOG directory, then the two zips.
                if (active.size() > 0) {
                    String activeLogs[] = active.toArray(new String[active.size()]);
                    String[] joined = new String[dirPath.length + activeLogs.length];
                    System.arraycopy(dirPath, 0, joined, 0, dirPath.length);
                    System.arraycopy(activeLogs, 0, joined, dirPath.length, activeLogs.length);
                    allFiles = joined;
                } else {
                    allFiles = dirPath;
                }

                String[] jsonDirPath = new String[]{"JsonLogs"};

                String targetZipFile = location + File.separator + "Logs.zip";
                boolean result = ClientUtil.zipFiles(allFiles, targetZipFile, new String[]{},
                        jsonDirPath);
                // With no callback the zip is still written, only unreported.
                if (callback != null) {
                    if (result) {
                        callback.onLogExtracted(result, targetZipFile);
                    } else {
                        callback.onLogExtracted(result, null);
                    }
                }
            }
        }
    }

    public LogArchiveTask(Context context, ISMCLoggerCallback callback) {
        this.context = context;
        this.callback = callback;
    }
}
