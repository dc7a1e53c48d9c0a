/*
 * Records authorization-check results as SQM diagnostic records and uploads the ones that are
 * pending. createAuthCheckRecord writes a record only when the current result or NAI differs from
 * the pair remembered in user preferences, then stores the new pair. sendAuthCheckRecord renames
 * the accumulated file to the send file, wraps its contents in `<sqmList>` and sends it to the
 * configured SQM URL. Its callback deletes the send file on HTTP 200. While a send file exists it
 * is resent as is, and new records keep collecting in the original file.
 */
package app.sqm;

import android.content.Context;
import android.content.SharedPreferences;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import app.device.state.Logger2;
import app.device.state.NaiUtils;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Helper class to manage SQM authorization check
 */
public class AuthCheckHelper {

    public static String logTag = "OM.SQMAuthCheckHelper";

    /**
     * One record object is reused for every write; each call overwrites its attributes and
     * payload.
     */
    public AuthCheckDiagnosticRecord authCheckRecord = new AuthCheckDiagnosticRecord();

    public Context context;

    /**
     * Static and not assigned in this class; createAuthCheckRecord does nothing while it is null.
     */
    public static AuthCheckHelper instance;

    public AuthCheckHelper(Context context) {
        this.context = context;
    }

    public void createAuthCheckRecord() {
        if (instance == null) return;

        try {
            UserPrefs up = UserPrefs.getInstance(context);
            String nai;
            // Saved credentials give the formatted NAI; otherwise the unverified NAI is used.
            if (up.areCredentialsSaved()) {
                nai = NaiUtils.getFormattedNai(context);
            } else {
                nai = NaiUtils.getUnverifiedNai(context);
            }
            String payload = up.getAuthCheckResult();
            // Both default to "", so the first check compares against empty strings and normally
            // writes a record.
            String lastAuthResult = UserPrefs.prefs.getString("previous_auth_check_result", "");
            String previousNAI = UserPrefs.prefs.getString("previous_auth_check_NAI", "");

            // return if the result & NAI same as last record
            if (lastAuthResult.equals(payload) && previousNAI.equals(nai))
                return;

            // diff from last record, create a new record
            String clientId = ApplicationPrefs.getInstance(context).getClientID();
            Config cfg = Config.getInstance(context);
            // Both parts are trimmed, so profile ID " P1 " and version "3 " give "P1.V3".
            String profile = cfg.getProfileID().trim() + ".V" + cfg.getProfileVersion().trim();
            String sessionId = ConnectionManager.getInstance(context).getCurrentSessionId();

            // no subrectype
            authCheckRecord.setAttribute("extAttr1", profile);
            authCheckRecord.setAttribute("extAttr2", clientId);
            authCheckRecord.setAttribute("extAttr3", sessionId);
            authCheckRecord.setAttribute("extAttr4", nai);
            authCheckRecord.payload = payload;


            SqmDataCollector rw = SqmDataCollector.getInstance(context);
            // recType is set right before writing so the collector sees a "diag" record; no
            // subrecord type is used.
            authCheckRecord.recType = "diag";
            rw.writeSQMRecord(authCheckRecord);

            // Update Preferences with current authcheck status
            SharedPreferences.Editor ed = up.getEditor();
            // The preferences change only after the write returns, so a failure before this point
            // leaves the old pair and the next call tries again.
            ed.putString("previous_auth_check_result", payload);
            ed.commit();
            ed = up.getEditor();
            ed.putString("previous_auth_check_NAI", nai);
            ed.commit();

        } catch (Exception e) {
            // Any exception, including nulls from the lookups above, is logged and swallowed; the
            // caller gets no signal.
            Logger2.error(logTag, e.getMessage());
        }

    }

    public void sendAuthCheckRecord() {
        File f = new File(authCheckRecord.getFileName(context));

        File sendFile = new File(authCheckRecord.getSendFileName(context));
        // Synchronized on the helper so two senders cannot both rename. An existing send file from
        // an earlier failed upload is reused rather than replaced, and the method returns when
        // neither file exists.
        synchronized (this) {
            try {
                if (!sendFile.exists()) {
                    if (!f.exists()) return;
                    // The rename result is not checked; if no rename happened, sendFile.length()
                    // below reads 0 and the method returns there.
                    f.renameTo(sendFile);
                }
            } catch (SecurityException e) {

                String errMsg = String.format("sendSQMRecords: rename failed %s", e.getMessage());
                Logger2.error(logTag, errMsg);
                return;
            }
        }

        FileReader reader = null;
        long sqmFileSize = sendFile.length();

        //if file size > 350k, delete existing records and return.
        if (sqmFileSize > 350000L || sqmFileSize == 0) {
            sendFile.delete();
            Logger2.error(logTag, "SQM file is too large, ignoring sendAuthCheckRecord() and deleting existing contents");
            return;
        }

        try {
            int c;
            // Sized to the file length plus 100 characters of room for the header and footer.
            StringBuffer sqmRecordsBuffer = new StringBuffer((int) sendFile.length() + 100);
            sqmRecordsBuffer.append(authCheckRecord.getXMLHeader());
            reader = new FileReader(sendFile);
            char transferBuffer[] = new char[1024];
            // read returns -1 at end of file, which ends the loop; each chunk appends only the c
            // characters actually read.
            while ((c = reader.read(transferBuffer)) > 0) {
                sqmRecordsBuffer.append(transferBuffer, 0, c);
            }
            sqmRecordsBuffer.append(authCheckRecord.getXMLFooter());

            String sqmUrl = Config.getInstance(context).settings.sqmFhisUrl;
            // With no URL configured nothing is sent, and the send file stays for a later call.
            if (!StringUtils.isNullOrEmpty(sqmUrl)) {
                Logger2.debug(logTag, "Sending Auth Check  records");
                AuthCheckCallback cb = new AuthCheckCallback("ExampleSQM");
                cb.httpRequest.contentType = "text/xml";
                cb.httpRequest.sendHttpRequest(sqmUrl, 1,
                        sqmRecordsBuffer.toString(), 0);
            }

        } catch (Exception e) {

            String errMsg = String.format("sendSQMRecords: buffer creation failed %s", e.getMessage());
            Logger2.error(logTag, errMsg);
        } finally {
            // Runs on every path, including failures after the reader was opened.
            closeReader(reader);
        }


    }

    /**
     * Completes an upload. On status 200 it deletes the send file so the next send renames fresh
     * records; any other status logs the failure and leaves the file to be resent.
     */
    private class AuthCheckCallback implements HttpInterfaceCallback {
        public OMHttpClient httpRequest = null;

        public AuthCheckCallback(String txnId) {
            httpRequest = new OMHttpClient(this, txnId);
        }

        @Override
        public void httpInterfaceCallback(RequestData req) {
            if (httpRequest.getStatusCode() == 200) {
                try {
                    File toBeDeleted = new File(authCheckRecord.getSendFileName(context));
                    if (toBeDeleted.delete() == false) {

                        String errMsg = String.format("Unable to delete %s",
                                authCheckRecord.getSendFileName(context));
                        Logger2.error(logTag, errMsg);
                    }
                } catch (SecurityException e) {

                    String errMsg = String.format("SecurityException %s", e.getMessage());
                    Logger2.error(logTag, errMsg);
                }
                Logger2.info(logTag, "Successfully sent auth check records");
            } else {
                String errMsg = String.format("Failed to upload SQM auth check records: HTTP status=%d",
                        httpRequest.getStatusCode());
                Logger2.error(logTag, errMsg);

                if (httpRequest.getResponseData() != null) {
                    Logger2.error(logTag, httpRequest.getResponseData());
                }
            }

        }
    }


    /**
     * Accepts null; close failures are logged, not thrown.
     */
    public final void closeReader(FileReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Logger2.error(logTag, "IOException: ", e.getMessage());
            }
        }
    }


}
