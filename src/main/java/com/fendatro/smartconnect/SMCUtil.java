/*
 * Static holder. init stores the context and connection manager, and uploadLogs lazily builds one
 * shared SMCLogUploader from them, so init must run before the first upload.
 */
package com.fendatro.smartconnect;

import android.content.Context;

import com.fendatro.smartconnect.connection.SMCConnectionManager;
import com.fendatro.smartconnect.log.ISMCLogUploadCallback;

/*
 * Class containing utility methods for the Application.
 */

public class SMCUtil {
  public static SMCLogUploader mSMCLogUploader;

  public static Context mContext;

  public static SMCConnectionManager mSMCConnectionManager;

  /*
   * Init the Utility with Context & Connection Manager.
   */
  public static void init(Context context, SMCConnectionManager smcConnectionManager) {
    mContext = context;
    mSMCConnectionManager = smcConnectionManager;
  }

  /*
   * Uploads the SDK logs.
   */
  public static void uploadLogs(ISMCLogUploadCallback logUploadCallback) {
    if (mSMCLogUploader == null) {
      // Built only on the first upload; a later init call does not rebuild the uploader.
      mSMCLogUploader = new SMCLogUploader(mSMCConnectionManager, mContext);
    }
    // The callback is set before every upload starts.
    mSMCLogUploader.setLogUploadCallback(logUploadCallback);
    mSMCLogUploader.uploadLogs(true);
  }

}
