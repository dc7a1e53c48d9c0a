/*
 * Collects pending activation and connection log records from LogDatabase, fills each with device,
 * product and profile details, and uploads them in two steps: a ticket request to the log service,
 * then the zip file to the collector URL that the ticket response gives. uploadPending is the
 * entry point; it passes records to uploadLogs, which calls uploadTicket once per record and stops
 * early once uploads keep failing or there is no usable connection. A "json_log_dncs" preference
 * is shared between the ticket step, which writes it, and uploadPending, which refuses to upload
 * until it has passed. On a successful transfer, handleUploadSuccess marks the record uploaded,
 * removes its row and deletes its zip.
 */
package app.log;

import android.content.Context;
import android.content.SharedPreferences;

import com.fendatro.smartconnect.log.ISMCLogUploadCallback;
import com.fendatro.smartconnect.log.SMCLogInfo;
import com.sollevel.jsonlog.TicketHelper;

import app.util.AppHelpers;
import app.resources2.StringResIds;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.config.ProfileBuilder;
import app.config.ServerConfigParser;
import app.config.UserPrefs;
import app.connection.ConnectionManager;
import net.zallalio.MdsUtil;
import wifi.network.WiFiNetwork;
import wifi.network.WifiUtil;
import app.wifi.db.LogDatabase;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.network.NetworkService;
import app.demeter.RecordUtils;
import app.device.state.AppConstants;
import app.device.state.AppUtils;
import app.device.state.CopyableFile;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.wlan.types.AccessType;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class JsonLogUploader {
   private static final String LOG_TAG = "SMC.JsonLogUploader";

   // upload types
   private static final int ALL_LOGS = 1;
   /**
    * Only ALL_LOGS and LATEST_FEW_LOGS are handled by uploadPending; any other value uploads
    * nothing and returns false.
    */
   private static final int LATEST_FEW_LOGS = 2;

   /**
    * Shared limit: it sets how many failures in a row stop uploadLogs, and how many attempts
    * within 24 hours make uploadTicket skip a record.
    */
   private static final int NUM_UPLOAD_ATTEMPTS = 3;
   /**
    * Target count for getPendingLogs, used both as the query limit and as the top-up bound.
    */
   private static final int NUM_LOGS_TO_UPLOAD = 5;
   /**
    * Fallback platform name when Config has none.
    */
   private static final String OS_NAME = "Android";

   // results of uploadTicket
   private static final int STATUS_ALREADY_UPLOADED = 0;
   // same code as STATUS_NO_MDS_CONNECTION
   private static final int STATUS_NO_WIFI_CONNECTION = 1;
   /**
    * Because both names share the value 1, the STATUS_NO_MDS_CONNECTION case in uploadLogs also
    * matches STATUS_NO_WIFI_CONNECTION and aborts the batch.
    */
   private static final int STATUS_NO_MDS_CONNECTION = 1;
   private static final int STATUS_UNKNOWN_ERROR = 2;
   private static final int STATUS_SUCCESS = 3;
   private static final int STATUS_FILE_TRANS_FAILED = 4;
   private static final int STATUS_MDS_BLOCKED_CONNECTION = 5;
   /**
    * Returned when the ticket server answers 200 OK; in that case the server has set a pause, and
    * the batch is aborted.
    */
   private static final int STATUS_IN_DNCS_PERIOD = 6;

   /**
    * Lazily set by getInstance and kept for the life of the process, so the Context from the first
    * call is the one used.
    */
   public static JsonLogUploader instance = null;

   public TicketHelper ticketHelper;
   public LogDatabase logDatabase;
   public final String productName;
   /**
    * Failures in a row across the records of one batch; reset by uploadPending and by each success
    * or skipped record.
    */
   public int consecutiveFailures = 0;

   public Context context;

   public JsonLogUploader(Context context)
   {
      this.context = context;
      this.ticketHelper = new TicketHelper(context);
      this.logDatabase = LogDatabase.getInstance(context);
      this.productName = AppUtils.getProductName(this.context);
   }

   /**
    * Synchronized so two threads racing on the first call cannot build two uploaders.
    */
   public static synchronized JsonLogUploader getInstance(Context context)
   {
      if(instance == null)
      {
         instance = new JsonLogUploader(context);
      }

      return instance;
   }

   public final String getZipPath(String zipFileName)
   {
      // Zips are looked for in the JsonLogs/send subdirectory; both the size check and the upload
      // read from the same path, so a record's zipFileName must match a file there without its
      // ".zip" suffix.
      File failedDir = AppUtils.getSubDirectory(context, "JsonLogs", "send");
      return AppHelpers.appendThreeStrings(new StringBuilder().append(failedDir.getAbsolutePath()), File.separator, zipFileName, ".zip");
   }

   public synchronized boolean uploadPending(int uploadType, final LogDatabase db, ISMCLogUploadCallback callback)
   {
      // Reset before anything else, so failures from an earlier batch do not count toward aborting
      // this one.
      consecutiveFailures = 0;
      boolean shouldUpload = false;
      long dncsTime = ApplicationPrefs.getInstance(context).preferences.getLong("json_log_dncs", 0);
      // The stored value is an absolute time in milliseconds written by uploadTicket on a 200
      // response; until it passes, nothing is sent and false is returned. A missing key reads as
      // 0, which never blocks.
      if(System.currentTimeMillis() < dncsTime)
      {
         Logger2.info(LOG_TAG, new Object[] {"DNCS active. Not uploading records"});
         return shouldUpload;
      }

      List<TicketHelper.TicketRequest> list = null;
      switch(uploadType)
      {
      case ALL_LOGS :
         list = new ArrayList<TicketHelper.TicketRequest>();
         try
         {
            // Reads from the db argument, while status updates and deletions later go to the
            // logDatabase field.
            list.addAll(db.getAllActivationData());
            list.addAll(db.getAllConnectionData());
            // Reversing the combined list moves the last rows read to the front; if the query
            // fails part way, the records gathered so far are still uploaded.
            Collections.reverse(list);
         }
         catch(Exception e)
         {
            Logger2.error(LOG_TAG, e.getMessage());
         }
         break;
      case LATEST_FEW_LOGS :
         list = getPendingLogs(db);
         break;
      default:
         Logger2.info(LOG_TAG, new Object[] {"Not uploading any file."});
         break;
      }

      // True is returned once the upload loop has run, whatever the per-record results were.
      if(list != null && list.size() > 0)
      {
         Logger2.info(LOG_TAG, new Object[] {"Uploading files. Count = ", list.size()});
         uploadLogs(list, callback);
         shouldUpload = true;
      }

      return shouldUpload;
   }

   public final void uploadLogs(List<TicketHelper.TicketRequest> requestList, ISMCLogUploadCallback callback)
   {
      boolean abort = false;
      Config config = Config.getInstance(context);
      String installId = DeviceInfoUtil.getSecuredDeviceId(context);
      // Values computed once here are copied into every record below, so all records in one batch
      // share them.
      String platform = StringUtils.isNullOrEmpty(config.getPlatform()) ? OS_NAME : config.getPlatform();
      String clientVersion = AppUtils.getProductVersion(context);
      String version = context.getString(StringResIds.log_version_code);
      String logDumpVersion = context.getString(StringResIds.log_dump_version);
      String companyId = StringUtils.null2Empty(config.getCompanyID());
      String profileId = StringUtils.null2Empty(config.getProfileID());
      java.util.Calendar calendar = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"), java.util.Locale.US);
      java.util.Date utcTime = calendar.getTime();
      // Pattern "z" prints only a time-zone name; SimpleDateFormat uses the default time zone, so
      // the name comes from that default, not from the GMT calendar.
      String finalZipFileDate = new java.text.SimpleDateFormat("z", Locale.US).format(utcTime);
      final UserPrefs userPrefs = UserPrefs.getInstance(context);
      String accountName = userPrefs.getActivationEmail();

      if(requestList.size() > 0)
      {
         for(TicketHelper.TicketRequest ticketInfo : requestList)
         {
            // createdAt must hold epoch milliseconds as a decimal string; otherwise Long.parseLong
            // throws, and the exception is not caught here or in uploadPending.
            long createdTime = Long.parseLong(ticketInfo.createdAt);
            // The field is overwritten in place, so this conversion is done on the list's own
            // objects.
            ticketInfo.createdAt = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", java.util.Locale.US).format(new java.util.Date(createdTime));
            ticketInfo.installId = installId;
            ticketInfo.platform = platform;
            ticketInfo.clientVersion = clientVersion;
            ticketInfo.productName = productName;
            ticketInfo.version = version;
            ticketInfo.logDumpVersion = logDumpVersion;
            ticketInfo.companyId = companyId;
            ticketInfo.profileId = profileId;

            final ConnectionManager connectionManager = ConnectionManager.getInstance(context);
            ticketInfo.dialerId = ApplicationPrefs.getInstance(context).getClientID();

            ticketInfo.osVersion = android.os.Build.VERSION.RELEASE;
            ticketInfo.timeZone = finalZipFileDate;
            ticketInfo.email = AppUtils.getLogFilteredString(accountName, 2);
            // The record's own nai is masked in place with the same level, 2, as the email.
            ticketInfo.nai = AppUtils.obfuscateUsername(ticketInfo.nai, 2, false, context);
            // Compressed size of the record's zip, or 0 when the file cannot be opened.
            ticketInfo.logDumpSize = getZipCompressedSize(getZipPath(ticketInfo.zipFileName));

            int status = uploadTicket(ticketInfo, callback, installId);

            switch(status)
            {
            case STATUS_SUCCESS: //fall-through
            // A record skipped as not eligible counts like a success and clears the failure run.
            case STATUS_ALREADY_UPLOADED:
               // reset the failure count
               consecutiveFailures = 0;
               break;

            case STATUS_UNKNOWN_ERROR: //fall-through
            case STATUS_FILE_TRANS_FAILED:
               logDatabase.updateUploadAttempt(ticketInfo);
               consecutiveFailures++;
               // Example: fail, fail, success, fail leaves the count at 1; only three failures in
               // a row set abort.
               if(consecutiveFailures >= NUM_UPLOAD_ATTEMPTS)
               {
                  abort = true;
               }
               break;

            // Connection problems stop the batch right away, with no retry counted against the
            // record.
            case STATUS_NO_MDS_CONNECTION: //fall-through
            case STATUS_MDS_BLOCKED_CONNECTION: //fall-through
            case STATUS_IN_DNCS_PERIOD:
               abort = true;
               break;

            default:
               break;
            }

            if(abort)
            {
               break;
            }
         }
      }

      if(abort)
      {
         Logger2.info(LOG_TAG, new Object[] {"Aborting log upload"});
      }
   }

   // maximum 3 attempts to upload the log dump will be made with a
   // period of 24 hrs between consecutive attempts
   public final synchronized int uploadTicket(TicketHelper.TicketRequest ticketInfo, ISMCLogUploadCallback callback, String transactionId)
   {
      // A record that already has three or more attempts is skipped only while its last attempt is
      // within the past 24 hours (86400000 ms); after that it is tried again.
      if(ticketInfo.uploadAttempts >= NUM_UPLOAD_ATTEMPTS &&
            (System.currentTimeMillis() - ticketInfo.lastUploadAttempt) <= 86400000L)
      {
         Logger2.info(LOG_TAG, new Object[] {"File not eligible for upload : ", ticketInfo.zipFileName});
         return STATUS_ALREADY_UPLOADED;
      }

      int status = STATUS_UNKNOWN_ERROR;
      // A non-null callback switches to the checks used when a callback is given: the
      // active-network and access-type checks are skipped, and connection failures are reported
      // through the callback.
      boolean isTriggeredFromBg = (callback != null);

      // check connectivity before requesting a ticket
      ConnectionManager connectionManager = ConnectionManager.getInstance(context);
      WifiUtil wifiUtil = WifiUtil.getsInstance(context);
      // When ConnectionManager is initialized its state decides. Otherwise WifiUtil, and with a
      // callback also MdsUtil, are checked instead.
      if(connectionManager.initialized)
      {
         if(connectionManager.isWifiConnected())
         {
            if(!isTriggeredFromBg)
            {
               NetworkService service = NetworkService.getInstance(context);
               WiFiNetwork connectedNetwork = service.getActiveNetwork();
               // With no callback, Wi-Fi reported as connected but no active network known counts
               // as blocked.
               if(connectedNetwork == null)
               {
                  status = STATUS_MDS_BLOCKED_CONNECTION;
                  return status;
               }
               else if(connectedNetwork.isIpassIdentifiedNetwork())
               {
                  boolean isBlockedConn = false;
                  AccessType accessType = connectedNetwork.getAccessType();
                  // A null access type is never treated as blocked.
                  if(accessType != null)
                  {
                     // blocked access types, by ordinal
                     switch(accessType.ordinal())
                     {
                     // Ordinals 4, 6, 7, 8, 11 and 12 of AccessType are the blocked ones;
                     // reordering the enum constants would change which types these cases match.
                     case 4 : //fall-through
                     case 6 : //fall-through
                     case 7 : //fall-through
                     case 8 : //fall-through
                     case 11 : //fall-through
                     case 12 :
                        isBlockedConn = true;
                        break;
                     default :
                        isBlockedConn = false;
                        break;
                     }
                  }
    
                  if(isBlockedConn)
                  {
                     status = STATUS_MDS_BLOCKED_CONNECTION;
                     return status;
                  }
               }
            }
         }
         else if(connectionManager.isMdsConnected())
         {
            if(!isTriggeredFromBg)
            {
               status = STATUS_MDS_BLOCKED_CONNECTION;
               return status;
            }
         }
         else
         {
            // Neither Wi-Fi nor MDS is connected; the callback, if any, gets the status with an
            // empty ticket id.
            status = STATUS_NO_MDS_CONNECTION;
            if(callback != null)
            {
               callback.onUploadStatus(status, new SMCLogInfo("", transactionId));
            }
            return status;
         }
      }
      else if(!isTriggeredFromBg)
      {
         // Without a callback only Wi-Fi counts, and no callback is notified.
         if(!wifiUtil.isConnected())
         {
            status = STATUS_NO_WIFI_CONNECTION;
            return status;
         }
      }
      else if(!wifiUtil.isConnected() && !MdsUtil.isMdsConnected(context))
      {
         status = STATUS_NO_MDS_CONNECTION;
         if(callback != null)
         {
            callback.onUploadStatus(status, new SMCLogInfo("", transactionId));
         }
         return status;
      }

      final ProfileBuilder profile = Config.getInstance(context).settings;

      String ticketInfoEndPoint = profile.profileUrls.logServiceUrl;

      String defaultLogServer = profile.serverConfig.logServiceServer;
      ServerConfigParser serverConfig = profile.overrideConfig;
      // A non-empty server in the override config wins over the default; it replaces the
      // placeholder in the log service URL.
      String logServer = serverConfig != null && !StringUtils.isNullOrEmpty(serverConfig.logServiceServer) ? profile.overrideConfig.logServiceServer : defaultLogServer;
      ticketInfoEndPoint = ticketInfoEndPoint.replace(profile.logAnalysisPlaceholder, logServer);

      TicketHelper.TicketResponse response = ticketHelper.sendTicketRequest(ticketInfo, ticketInfoEndPoint);
      Logger2.info(LOG_TAG, new Object[] {"Ticket response : ", response});

      // A null response leaves the status as STATUS_UNKNOWN_ERROR, which counts as a failed
      // attempt in uploadLogs.
      if(response == null)
      {
         Logger2.info(LOG_TAG, new Object[] {"Response data from server is null"});
      }
      else
      {
         Logger2.info(LOG_TAG, new Object[] {String.format("Http Response : %s", response.status)});
         switch(response.status)
         {
         case HttpURLConnection.HTTP_UNAUTHORIZED :
            status = STATUS_UNKNOWN_ERROR;
            Logger2.info(LOG_TAG, new Object[] {"Client not authorized"});
            break;

         case HttpURLConnection.HTTP_BAD_REQUEST :
            status = STATUS_UNKNOWN_ERROR;
            Logger2.info(LOG_TAG, new Object[] {"Invalid input data"});
            break;

         case HttpURLConnection.HTTP_NOT_FOUND :
            status = STATUS_UNKNOWN_ERROR;
            Logger2.info(LOG_TAG, new Object[] {"Requested resource not found"});
            break;

         case HttpURLConnection.HTTP_OK :
            status = STATUS_IN_DNCS_PERIOD;
            Logger2.info(LOG_TAG, new Object[] {String.format("DNCS occurred. Value = %s", response.dncs)});
            // dncs is taken as seconds; for example dncs = 3600 stores a time 3,600,000 ms from
            // now, and uploadPending refuses to upload until then.
            long dncsTime = System.currentTimeMillis() + (response.dncs * 1000);
            SharedPreferences.Editor editor = ApplicationPrefs.getInstance(context).preferences.edit();
            editor.putLong("json_log_dncs", dncsTime);
            // commit writes at once, so a later uploadPending on another thread sees the new time.
            editor.commit();
            break;

         // 201 Created means the ticket was granted; only then is the zip transferred.
         case HttpURLConnection.HTTP_CREATED :
            status = STATUS_UNKNOWN_ERROR;
            String filePath = getZipPath(ticketInfo.zipFileName);

            long logFileSize = getZipCompressedSize(filePath);
            if(logFileSize == 0)
            {
               Logger2.info(LOG_TAG, new Object[] {"Log file size for ", ticketInfo.zipFileName, " is zero."});
            }

            // A zip whose compressed size is larger than the fileSize the server allows is not
            // sent, and counts as a failed transfer.
            if(logFileSize > response.fileSize)
            {
               status = STATUS_FILE_TRANS_FAILED;
            }
            else
            {
               // Only a 200 from the collector counts as success; any other code, including 201,
               // is a failed transfer.
               int statusCode = sendZipFile(response.logCollectorUrl, response.method, response.contentType, filePath);
               if(statusCode == HttpURLConnection.HTTP_OK)
               {
                  status = STATUS_SUCCESS;
                  handleUploadSuccess(ticketInfo, response, filePath);
                  // Success is reported to the callback only after the database and file cleanup
                  // has run.
                  notifyUploadStatus(callback, response, transactionId);
               }
               else
               {
                  status = STATUS_FILE_TRANS_FAILED;
                  notifyUploadStatus(callback, null, transactionId);
                  Logger2.info(LOG_TAG, new Object[] {String.format("File is not uploaded. StatusCode = %s", statusCode)});
               }
            }
            break;

         default :
            status = STATUS_UNKNOWN_ERROR;
            Logger2.info(LOG_TAG, new Object[] {"Unknown error : ", response.status});
            break;
         }
      }

      return status;
   }

   public final synchronized int sendZipFile(String fileTransUrl, String method, String mimeType, String filePath)
   {
      // send .zip file to server
      Logger2.info(LOG_TAG, new Object[] {"uploading zip file to server with params : ", fileTransUrl, method, mimeType, filePath});

      // request method codes: GET and unknown 0, POST 1, PUT 3
      int methodType;
      // A null method throws NullPointerException from the switch on a string; an unknown method
      // is sent as code 0, like GET.
      switch(method)
      {
         case "GET" :
            methodType = 0;
            break;
         case "POST" :
            methodType = 1;
            break;
         case "PUT" :
            methodType = 3;
            break;
         default :
            methodType = 0;
            break;
      }

      RequestHolder requestHolder = new RequestHolder(AppConstants.appName);
      requestHolder.omHttpClient.contentType = mimeType;
      OMHttpClient omHttpClient = requestHolder.omHttpClient;
      // 20-second connect timeout, in milliseconds.
      omHttpClient.connectTimeout = 20000;
      omHttpClient.requestInfo = new RequestData(1, fileTransUrl, methodType, new File(filePath), 0, true);
      omHttpClient.executeRequest();

      Logger2.info("sendHttpRequest return value=true");
      // The status is read from the client right after executeRequest returns; the callback in
      // RequestHolder is not used to get it.
      int statusCode = requestHolder.omHttpClient.getStatusCode();

      Logger2.info(LOG_TAG, new Object[] {"Status code after uploading .zip file server : ", statusCode});

      return statusCode;
   }

   // Holds an http client; its callback is not used.
   private class RequestHolder implements HttpInterfaceCallback {
      public OMHttpClient omHttpClient = null;

      public RequestHolder(final String logPrefix)
      {
        // The holder passes itself as the client's callback, so the client has a non-null handler
        // even though results are read directly.
        omHttpClient = new OMHttpClient(this, logPrefix);
      }

      @Override
      public void httpInterfaceCallback(RequestData response)
      {
         // no op. Callback not used.
      }
   }

   public final List<TicketHelper.TicketRequest> getPendingLogs(LogDatabase db)
   {
      final List<TicketHelper.TicketRequest> latestFiveLogs = new ArrayList<TicketHelper.TicketRequest>();
      try
      {
         //Latest failure logs, topped up with prior logs
         List<TicketHelper.TicketRequest> failureLogs = db.getLatestAuthErrors(NUM_LOGS_TO_UPLOAD);
         // Recent authentication errors come first, up to five.
         latestFiveLogs.addAll(failureLogs);

         if(latestFiveLogs.size() < NUM_LOGS_TO_UPLOAD)
         {
            List<TicketHelper.TicketRequest> restOfLogs = new ArrayList<TicketHelper.TicketRequest>();
            restOfLogs.addAll(db.getAllActivationData());
            restOfLogs.addAll(db.getAllConnectionData());

            Collections.reverse(restOfLogs);
            // Removing the failure logs keeps them from being added twice; removeAll relies on
            // TicketRequest equality.
            restOfLogs.removeAll(failureLogs);

            // Records are added in reversed order while the list holds no more than
            // NUM_LOGS_TO_UPLOAD entries, or until the remaining records run out.
            for(int i = 0; i < restOfLogs.size() && latestFiveLogs.size() <= NUM_LOGS_TO_UPLOAD; i++)
            {
               latestFiveLogs.add(restOfLogs.get(i));
            }
         }
      }
      catch(Exception e)
      {
         Logger2.error(LOG_TAG, e.getMessage());
      }

      return latestFiveLogs;
   }

   /**
    * Uploads the pending log files in a background thread.
    *
    * @param uploadType type of logs to upload
    */
   public void uploadInBackground(int uploadType)
   {
      try
      {
         // The thread is started and not kept, so nothing here waits for it or stops it; failures
         // while starting it are only logged.
         final UploadRetryTask uploadRunnable = new UploadRetryTask(this, uploadType);
         final Thread runnable = new Thread(uploadRunnable);
         runnable.start();
      }
      catch(Exception e)
      {
         Logger2.error(LOG_TAG, e.getMessage());
      }
   }

   /**
    * Send the status back to the invoking application by calling the callback.
    */
   public final void notifyUploadStatus(ISMCLogUploadCallback callback, TicketHelper.TicketResponse ticketResponse, String transactionId)
   {
      if(callback != null)
      {
         // The ticket id from the server is passed back along with the caller's transaction id.
         if(ticketResponse != null)
         {
            callback.onUploadStatus(STATUS_SUCCESS, new SMCLogInfo(ticketResponse.ticketId, transactionId));
         }
         else
         {
            // A failed file transfer is reported to the caller as STATUS_UNKNOWN_ERROR.
            callback.onUploadStatus(STATUS_UNKNOWN_ERROR, new SMCLogInfo("", transactionId));
         }
      }
   }

   //Updates database and device error log for successful log upload
   public final void handleUploadSuccess(TicketHelper.TicketRequest ticketInfo, TicketHelper.TicketResponse ticketResponse, String filePath)
   {
      CopyableFile file = null;
      try
      {
         file = new CopyableFile(filePath);
         // Any flow other than "activation", compared ignoring case, is handled as a connection
         // record; a null flow throws and ends in the catch below.
         if(ticketInfo.flow.equalsIgnoreCase("activation"))
         {
            logDatabase.updateActivationTicketIdAndStatus(ticketResponse.ticketId, "Uploaded",
                  ticketInfo.transactionId);
            ticketInfo.ticketId = ticketResponse.ticketId;
            // ticketId is copied into the record before it is written out, so the appended record
            // includes the server's ticket id.
            RecordUtils.appendFailureRecord(ticketInfo.toString(), context);
            int numRows = logDatabase.deleteActivationData(ticketInfo.zipFileName);
            Logger2.info(LOG_TAG, new Object[] {"No of rows affected to delete ", ticketInfo.zipFileName, " from db is ", numRows});

            // The zip is deleted only if the path contains the record's zip name, which holds when
            // the path came from getZipPath for this record.
            if(filePath.contains(ticketInfo.zipFileName))
            {
               Logger2.info(LOG_TAG, new Object[] {"Activation : File is deleted on Successful response : ", file.delete()});
            }
         }
         else
         {
            logDatabase.updateConnectionTicketIdAndStatus(ticketResponse.ticketId, "Uploaded",
                  ticketInfo.transactionId);
            ticketInfo.ticketId = ticketResponse.ticketId;
            RecordUtils.appendFailureRecord(ticketInfo.toString(), context);
            int numRows = logDatabase.deleteConnectionData(ticketInfo.zipFileName);
            Logger2.info(LOG_TAG, new Object[] {"No of rows affected to delete ", ticketInfo.zipFileName, " from db is ", numRows});

            if(filePath.contains(ticketInfo.zipFileName))
            {
               Logger2.info(LOG_TAG, new Object[] {"Connection : File is deleted on Successful response : ", file.delete()});
            }
         }
      }
      catch(Exception e)
      {
         Logger2.error(LOG_TAG, e.getMessage());
      }
   }

   /**
    * Returns 0 when the file is missing or not a readable zip, and also for an empty archive.
    */
   public final long getZipCompressedSize(String filePath)
   {
      long compressedSize = 0;

      // sum of the compressed sizes of all entries
      java.util.zip.ZipFile zipFileToRead = null;
      try
      {
         zipFileToRead = new java.util.zip.ZipFile(filePath);

         for(java.util.Enumeration<? extends java.util.zip.ZipEntry> entries = zipFileToRead.entries(); entries.hasMoreElements();)
         {
            java.util.zip.ZipEntry entry = entries.nextElement();
            // ZipEntry.getCompressedSize returns -1 when the size is unknown, and that -1 is added
            // to the sum.
            compressedSize += entry.getCompressedSize();
         }
      }
      catch(IOException e)
      {
         Logger2.error(LOG_TAG, e.getMessage());
      }
      finally
      {
         // Closing in finally releases the file handle even when reading the entries fails.
         if(zipFileToRead != null)
         {
            try
            {
               zipFileToRead.close();
               zipFileToRead = null;
            }
            catch(IOException e)
            {
               Logger2.error(LOG_TAG, e.getMessage());
            }
         }
      }

      return compressedSize;
   }
}
