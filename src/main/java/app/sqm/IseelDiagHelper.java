/*
 * Builds iSeel diag records from configuration and session details and uploads the accumulated
 * records to the configured verification URL. One shared instance keeps a single IseelDiagRecord;
 * createRecord refills it and hands it to SqmDataCollector for writing. sendDiagRecords moves the
 * record file to the send file, wraps its content in sqmList tags and posts it. The inner
 * DiagUploadCallback deletes the send file only after an HTTP 200 response, so a failed upload
 * leaves it to be sent on the next attempt.
 */
package app.sqm;

import android.content.Context;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.connection.ConnectionManager;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.device.state.Logger2;
import app.device.state.StringUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class IseelDiagHelper {

    public static String logTag = "OM.SQMIseelDiagHelper";
    public Context context;
    public static IseelDiagHelper instance = null;
    /**
     * Reused by every call to createRecord; each call overwrites the four extAttr values, nai and
     * recType.
     */
    public IseelDiagRecord diagRecord = new IseelDiagRecord();

    public IseelDiagHelper(Context _context) {
        context = _context;
    }

    /**
     * The context given on the first call is kept; later contexts are ignored.
     */
    public static synchronized IseelDiagHelper getInstance(Context _context) {
        if (instance == null) {
            instance = new IseelDiagHelper(_context);
        }
        return instance;
    }

    public void createRecord(String sessId, String nai) {
        final String xml_profileversion_delimiter = ".V";
        try {
            Config config = Config.getInstance(context);
            String profileId = config.getProfileID().trim();
            String profileVersion = config.getProfileVersion().trim();
            // For profile ID 123 and version 4 this gives 123.V4. A null profile ID or version
            // throws on trim, which is logged below, and no record is written.
            String extAttr1 = String.format ("%s%s%s", profileId, xml_profileversion_delimiter, profileVersion);
            String extAttr2 = ApplicationPrefs.getInstance(context).getClientID();
            // extAttr3 is the session currently known to ConnectionManager, while extAttr4 is the
            // session ID the caller passes in.
            String extAttr3 = ConnectionManager.getInstance(context).getCurrentSessionId();
            String extAttr4 = sessId;

            diagRecord.setAttribute("extAttr1", extAttr1);
            diagRecord.setAttribute("extAttr2", extAttr2);
            diagRecord.setAttribute("extAttr3", extAttr3);
            diagRecord.setAttribute("extAttr4", extAttr4);
            diagRecord.nai = nai;
            diagRecord.recType = "diag";

            // Dump out to file
            SqmDataCollector.getInstance(context).writeSQMRecord(diagRecord);

        } catch (Exception e) {
            Logger2.error(logTag, "exception while creating iSeel diag record");
            Logger2.error(logTag, e);
        }
    }
    
    public void sendDiagRecords() {
        File sendFile;
		File f = new File(diagRecord.getFileName(context));

		{
			// a send file left from an earlier attempt is sent again
			sendFile = new File(diagRecord.getSendFileName(context));
			// Locks on the shared instance so the exists check and the rename are done by one send
			// at a time.
			synchronized (this) {
				try {
					// While a send file exists, the record file is not moved. New records keep
					// accumulating in the record file until the send file is deleted, either by a
					// successful upload or by the size check.
					if (!sendFile.exists()) {
						if (f.exists()) {
							f.renameTo(sendFile);
						} else {
							//If the file doesn't exist, return from here.
							return;
						}
					}
				} catch (SecurityException e) {
					String exceptionMsg = String.format("ISEEL sendDiagRecord: rename failed %s", e.getMessage());
					Logger2.error(logTag, exceptionMsg);
					return;
				}
			}
		}

        // if the file is too large or empty then delete it
		long size = sendFile.length();
		// A send file above 350000 bytes, or one with no content, is deleted without being sent.
		if ((size > 350000) || (size == 0)) {
			//delete the file
			sendFile.delete();
			Logger2.error(logTag, "SQM ISEEL diag file is too large, ignoring iseel sendDiagRecord() and deleting existing contents");
			return;
		}

		// Build XML output into a string buffer
		FileReader inStream = null;
		// Sized from the file length plus room for the sqmList header and footer.
		StringBuffer buf = new StringBuffer((int)sendFile.length() + 100);

		buf.append(diagRecord.getXMLHeader());

		try {
			//open the file to read from it
			inStream = new FileReader(sendFile);

			char[] block = new char[1024];
			int len;
			// Reads in 1024-char blocks until read signals end of file.
			while ((len = inStream.read(block)) > 0) {
				buf.append(block, 0, len);
			}

			buf.append(diagRecord.getXMLFooter());

			// With no verification URL configured, nothing is posted and the send file stays in
			// place for a later attempt.
			String urlStr = Config.getInstance(context).settings.iseelVerificationUrl;
			if (!StringUtils.isNullOrEmpty(urlStr)) {
				Logger2.debug(logTag, "Sending iSEEL response diagnostic records");

				DiagUploadCallback callback = new DiagUploadCallback("AppSQM");
				callback.request.contentType = "text/xml";

				String postData = buf.toString();
				// The result arrives later through httpInterfaceCallback on this callback object.
				callback.request.sendHttpRequest(urlStr, 1, postData, 0);
			}
		} catch (Exception e) {
			String exceptionMsg = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
			Logger2.error(logTag, exceptionMsg);
		} finally {
			closeReader(inStream);
		}
    }

	public final void closeReader(FileReader reader) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				Logger2.error(logTag, "IOException: ", e.getMessage());
			}
		}
	}

	/**
	 * Let the inner callback reach the helper's record and context.
	 */
	private IseelDiagRecord getDiagRecord() {
		return diagRecord;
	}
	private Context getContext() {
		return context;
	}

    private class DiagUploadCallback implements HttpInterfaceCallback {

        public OMHttpClient request = null;

        public DiagUploadCallback(String threadName) {
            request = new OMHttpClient(DiagUploadCallback.this, threadName);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void httpInterfaceCallback(RequestData requestData) {

            int statusCode = request.getStatusCode();
            // Only a 200 response removes the send file. Any other status leaves it for resending
            // and logs the status and any response body.
            if (statusCode == 200) {
                //delete the iseel_diag_file
                try {
                    File f = new File(getDiagRecord().getSendFileName(getContext()));
                    if (!f.delete()) {
                        String exceptionMsg = String.format("Unable to delete %s", getDiagRecord().getSendFileName(getContext()));
                        Logger2.error(logTag, exceptionMsg);
                    }
                } catch (SecurityException e) {
                    String exceptionMsg = String.format("SecurityException %s", e.getMessage());
                    Logger2.error(logTag, exceptionMsg);
                }

                Logger2.info(logTag, "Successfully sent iSEEL diag records");
            }
        else
        {
            Logger2.error(logTag,
                    String.format("Failed to upload SQM iSEEL diag records: HTTP status=%d", statusCode));
            if (request.getResponseData() != null) {
                Logger2.error(logTag, request.getResponseData());

            }
        }
    }
    }

}
