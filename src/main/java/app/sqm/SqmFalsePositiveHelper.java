/*
 * Uploads the collected false-positive records to the configured server and removes them once the
 * upload succeeds. sendFalsePositiveRecords first renames the record file to a separate sending
 * file, unless a sending file is already waiting. New records therefore keep accumulating in the
 * original file while an upload is in progress. The method then wraps the sending file's contents
 * in the record's XML header and footer and posts them. FalsePositiveCallback deletes the sending
 * file on HTTP 200 and leaves it in place for the next call otherwise.
 */
package app.sqm;

import android.content.Context;

import app.config.Config;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helper class for sending false positive records to the server
 */
public class SqmFalsePositiveHelper
{
	public static SqmFalsePositiveHelper instance = null;

    public static String TAG = "OM.SQMFalsePositiveHelper";
	/**
	 * Used here only for its file names and its XML header and footer; none of its attributes are
	 * read.
	 */
	public SqmFalsePositiveRecord record = new SqmFalsePositiveRecord();
	public Context context = null;

	public SqmFalsePositiveHelper(Context context)
	{
		this.context = context;
	}

    /**
     * An inner class, so the callback reaches the outer record and context to locate the sending
     * file.
     */
    private class FalsePositiveCallback implements HttpInterfaceCallback
    {
        public OMHttpClient request = null;

        public FalsePositiveCallback(String symbolName) {
            // The client is created with this callback as its listener, so the server's response
            // arrives in httpInterfaceCallback.
            request = new OMHttpClient(this, symbolName);
        }

        @Override
        public void httpInterfaceCallback(RequestData request_data) {

            if(request.getStatusCode() != 200) {
                Logger2.error(TAG, String.format("Failed to upload SQM False Positive record: HTTP status=%d", request.getStatusCode()));
                if(request.getResponseData() != null) {
                    Logger2.error(TAG, request.getResponseData());
                }
            } else {
                try {
                    // Deleting the sending file lets the next call rename the record file again
                    // and send the newer records.
                    File dFile = new File(record.getSendFileName(context));

                    if(!dFile.delete()) {
                        Logger2.error(TAG,String.format("Unable to delete %s",record.getSendFileName(context)));
                    }

                } catch (SecurityException e) {
                    Logger2.error(TAG,String.format("SecurityException %s",e.getMessage()));
                }
                Logger2.info(TAG, new Object[] {"Successfully sent SQM False Positive records"});
            }
        }
    }


    /**
     * Method that reads the contents of your SQM log file and sends to the server.  In successful case, the
     * file with the saved data is removed
     */
    public void sendFalsePositiveRecords()
    {
        File recordFile = new File(record.getFileName(context));
        File sendFile = new File(record.getSendFileName(context));
        // Synchronized so that two concurrent callers don't both rename. An existing sending file
        // takes priority and is never replaced, and newer records wait in the record file until it
        // is gone.
        synchronized(this) {
            try {
                if (!sendFile.exists()) {
                    if (recordFile.exists()) {
                        recordFile.renameTo(sendFile);
                    }
                    else  {
                        // nothing to send
                        return;
                    }

                }
            } catch(SecurityException se) {
                Logger2.error(TAG, String.format("sendSQMRecords: rename failed %s", se.getMessage()));
                return;
            }
        }
        long size = sendFile.length();

        // For example, a 400000-byte or an empty sending file is deleted without being uploaded,
        // so it cannot block later sends.
        if(size > 350000 || size == 0) {
            sendFile.delete();
            Logger2.error(TAG, "SQM file is too large, ignoring sendFalsePositiveRecords() and deleting existing contents");
            return;
        }

        // The capacity is the file length plus 100 characters of room for the header and footer.
        StringBuffer data = new StringBuffer((int) sendFile.length() + 100);
        data.append(record.getXMLHeader());

        FileReader reader = null;

        try {
            reader = new FileReader(sendFile);

            char[] buf = new char[1024];
            int numRead = 0;

            while ((numRead = reader.read(buf)) > 0) {
                data.append(buf, 0, numRead);
            }

            data.append(record.getXMLFooter());

            String url = Config.getInstance(context).settings.sqmFalsePositiveUrl;
            // With no URL configured nothing is posted, and the sending file stays on disk for a
            // later call.
            if (!StringUtils.isNullOrEmpty(url)) {
                Logger2.debug(TAG, "Sending False Positive  records");
                FalsePositiveCallback callback = new FalsePositiveCallback("iPassSQM");
                callback.request.contentType = "text/xml";
                callback.request.sendHttpRequest(url, 1, data.toString(), 0);
            }

        } catch (Exception e) {
            Logger2.error(TAG, String.format("sendSQMRecords: buffer creation failed %s", e.getMessage()));
        } finally {
            // The reader is closed here whether reading or sending threw or not.
            closeReader(reader);
        }
    }

    /**
     * Method to close reader
     * @param tReader
     */
    public final void closeReader(FileReader tReader) {
        if(tReader != null) {
            try {
                tReader.close();
            } catch(IOException ioe) {
                Logger2.error(TAG, "IOException: ", ioe.getMessage());
            }
        }
    }

}
