/*
 * Uploads stored SQM record files to the configured SQM connection URL on a background AsyncTask.
 * UploadTask lists the files in a given folder and subfolder, sorts them oldest first, and posts
 * each one through uploadFile, checking for cancellation between files. The shared currentFile
 * field tells SqmHttpSender which file to delete after an HTTP 200 reply, and files whose upload
 * fails stay on disk. cancelUpload stops a task only while it is running.
 */
package app.sqm2;

import android.content.Context;
import android.os.AsyncTask;

import app.config.Config;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;

public class SqmUploader {
    public Context context;
    public UploadTask task = null;
    /**
     * Written by the task loop and read by SqmHttpSender after a blocking send, so it must point
     * at the file being posted.
     */
    public File currentFile = null;

    public SqmUploader(final Context context) {
        this.context = context;
    }

    public void cancelUpload() {
        // Stop file upload
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) sets the cancelled flag that the upload loop checks before each file.
            task.cancel(true);
        }
    }

    // sortByAge
    public final void sortByAge(File[] directoryContents) {
        try {
            // Ascending lastModified puts the oldest files first. If sorting throws, the error is
            // logged and the upload continues with the array as it stands.
            Arrays.sort(directoryContents, new FileAgeComparator(this));
        } catch (Exception e) {
            Logger2.error("SMC.SQMUploader", e.getMessage());
        }
    }

    class UploadTask extends AsyncTask<String, Void, Void> {
        public Context context;

        public UploadTask (final Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(String... param) {
            // Expects exactly two parameters, folder and subfolder; any other count does nothing.
            if (param.length != 2) {
                return null;
            }
            String folder = param[0];
            String subFolder = param[1];
            File outputFile = null;
            try {
                // Look up the folder and subFolder
                outputFile = AppUtils.getSubDirectory(context, folder, subFolder);

                if (outputFile == null || !outputFile.exists()) {
                    return null;
                }

                File[] directoryContents = outputFile.listFiles();

                // Send the contents to the SQM server if there are any
                if (directoryContents == null || directoryContents.length <= 0) {
                    return null;
                }

                // sort SQM records by age
                sortByAge(directoryContents);

                // clear current file
                currentFile = null;

                // go through the list of files and upload them one by one
                for (File childFile : directoryContents) {
                    // Cancellation is checked only between files, so this check does not stop a
                    // file that is already being posted.
                    if (isCancelled()) {
                        Logger2.info("SMC.SQMUploader", "Stopping SQM connection record upload");
                        return null;
                    }
                    // Subdirectories are skipped, not descended into.
                    if (!childFile.isDirectory()) {
                        // track the file being uploaded
                        currentFile = childFile;
                        // currentFile was assigned just before this call because deletion on
                        // success acts on that field, not on the argument.
                        uploadFile(childFile);
                    }
                }
                if (!isCancelled()) {
                    Logger2.info("SMC.SQMUploader", "SQM connection record upload complete");
                }
            } catch (Exception e) {
                Logger2.error("SMC.SQMUploader", e.getMessage());
            }
            return null;
        }

    }

    /**
     * uploadFile
     *
     * Posts the file's content; the file is deleted once the upload succeeds.
     * Always returns false.
     */
    public final boolean uploadFile(File file) {

        // this should be called from background thread
        try {
            if (!file.exists()) {
                return false;
            }
        } catch (SecurityException e) {
            Logger2.error("SMC.SQMUploader", e.getMessage());
            return false;
        }

        // The file size plus 100 characters serves only as the initial capacity hint.
        int length = (int)file.length() + 100;
        StringBuilder sb = new StringBuilder(length);
        char[] cbuf = new char[1024];
        int len;
        try {
            // Read the file
            FileReader freader = new FileReader(file);

            // read returns -1 at end of file; the loop also stops on a read of 0.
            while ((len = freader.read(cbuf)) > 0) {
                sb.append(cbuf, 0, len);
            }

            try {
                freader.close();
            } catch (IOException e1) {
                Logger2.error("SMC.SQMUploader", "IOException: ", e1.getMessage());
            }

            String url = Config.getInstance(this.context).settings.sqmConnectionUrl;
            SqmHttpSender sender = new SqmHttpSender("ExampleSQM");

            // The file text is sent as XML with stack traces disabled.
            sender.httpClient.contentType = "text/xml";
            sender.httpClient.stackTraceEnabled = false;
            // block is true, so the status check and the delete in SqmHttpSender finish before
            // this returns.
            sender.sendHttpRequest(url, 1, sb.toString(), true);

        } catch (Exception e) {
            Logger2.error("SMC.SQMUploader", String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        }

        return false;
    }

    private class SqmHttpSender implements HttpInterfaceCallback {
        public OMHttpClient httpClient = null;
        public SqmHttpSender(String clientId) {
            httpClient = new OMHttpClient(this, clientId);
        }

        @Override
        public void httpInterfaceCallback(RequestData response) {

        }

        public void sendHttpRequest(String url, int method, String content, boolean block) {
            boolean success = false;
            int statusCode = 0;
            httpClient.sendHttpRequest(url, method, content, block, 20);
            // A non-blocking call returns right after sending, with no status check and no
            // deletion.
            if (block) {
                statusCode = httpClient.getStatusCode();
                // Only exactly 200 counts as success. Any other code, such as 204, logs a failure
                // and leaves the file in place.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    success = true;
                } else {
                    success = false;
                }

                if (success) {
                    try {
                        // Deletes the shared currentFile, so success removes whatever file the
                        // task loop last assigned.
                        if (currentFile != null && !currentFile.delete()) {
                            Logger2.error("SMC.SQMUploader", String.format("Unable to delete %s", currentFile.getName()));
                        }
                    } catch (SecurityException e) {
                        Logger2.error("SMC.SQMUploader", String.format("SecurityException %s", e.getMessage()));
                    }
                } else {
                    Logger2.error("SMC.SQMUploader", String.format("Failed to upload SQM connection record: HTTP status=%d", statusCode));
                    if (httpClient.getResponseData() != null) {
                        Logger2.error("SMC.SQMUploader", httpClient.getResponseData());
                    }
                }
            }
        }
    }
}
