/*
 * Records ACA migration diagnostics and uploads them. createACADiagnosticRecord fills a record
 * from config, prefs and the session, then hands it to SqmDataCollector to write.
 * sendAcaDigRecords turns the record file into a send file, wraps its contents in the record's XML
 * header and footer, and POSTs the result to the configured SQM URL. SqmUploadCallback deletes the
 * send file only after HTTP 200; otherwise the file stays and is resent on the next call. Both
 * paths replace the shared record field, which the callback reads later for the file name.
 */
package app.sqm;

import android.content.Context;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import aca.registration.AcaResponse;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.connection.ConnectionManager;
import app.device.state.DeviceInfoUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

public class AcaDiagnosticHelper
{
    /**
     * Inner class, so it reads the outer record and context when the response arrives. The
     * constructor creates the client with this object as its callback.
     */
    private class SqmUploadCallback
            implements HttpInterfaceCallback
    {

        public OMHttpClient request;

        public void httpInterfaceCallback(RequestData requestdata)
        {
            // Only status 200 counts as success. Any other status keeps the send file, and the
            // next sendAcaDigRecords resends it without renaming the newer record file.
            if (request.getStatusCode() == 200)
            {
            	boolean deleted=true;
                try
                {
                	File file = new File(record.getSendFileName(context));
                	deleted = file.delete();
                    if (!deleted)
                    {
                        String message = String.format("Unable to delete %s", new Object[] {
                            record.getSendFileName(context)
                        });
                        Logger2.error(TAG, message);
                    }
                }
                catch (SecurityException securityexception)
                {
                    String message = String.format("SecurityException %s", new Object[] {
                        securityexception.getMessage()
                    });
                    Logger2.error(TAG, message);
                }
                Logger2.info(TAG, new Object[] {
                    "Successfully sent aca diag records"
                });
                return;
            } else
            {
                String message = String.format("Failed to upload SQM aca diag records: HTTP status=%d", new Object[] {
                    Integer.valueOf(request.getStatusCode())
                });
                Logger2.error(TAG, message);
                if (request.getResponseData() != null)
                    Logger2.error(TAG, request.getResponseData());
                return;
            }
        }


        public SqmUploadCallback(String agent)
        {
            request = null;
            request = new OMHttpClient(this, agent);
        }
    }


    /**
     * Set by AcaMigrationRecordTask. createACADiagnosticRecord writes nothing while this is null.
     */
    public static AcaDiagnosticHelper instance;
    public static String TAG = "OM.SQMAcaDiagnosticHelper";
    public Context context;
    public AcaDiagnosticRecord record;


    public AcaDiagnosticHelper(Context context)
    {
        this.context = context;
    }

    /**
     * Null-safe close; an IOException is logged rather than thrown.
     */
    public final void closeReader(FileReader filereader)
    {
    	if(filereader != null)
    	{
    		try {
				filereader.close();
			} catch (IOException e) {
				Logger2.error(TAG, "IOException: ", e.getMessage());
			} 
    	}
    }

    public void createACADiagnosticRecord(AcaResponse acaresponse)
    {
        String s;
        String s1;
        if (instance != null)
        {
            AcaDiagnosticRecord acadiagnosticrecord = new AcaDiagnosticRecord();
            record = acadiagnosticrecord;
            Config config = Config.getInstance(context);
            ApplicationPrefs applicationprefs = ApplicationPrefs.getInstance(context);
            boolean flag;
            // flag is true only when activatedState equals 2; it selects between the activated and
            // fallback attribute values below.
            if (applicationprefs.activatedState == 2)
                flag = true;
            else
                flag = false;
            s = config.getProfileID();
            s1 = config.getProfileVersion();
            // extAttr1 becomes the trimmed "profileId.VprofileVersion", for example " 123 " and
            // "4" give "123.V4". If flag is false or either value is empty, extAttr1 is "0.V0".
            if (!flag || StringUtils.isNullOrEmpty(s) || StringUtils.isNullOrEmpty(s1))
            {
                record.setAttribute("extAttr1", "0.V0");
            } else
            {
                String s4 = s.trim();
                s = s1.trim();
                s = (new StringBuilder()).append(s4).append(".V").append(s).toString();
                record.setAttribute("extAttr1", s);
            }
            s = applicationprefs.getClientID();
            s1 = ConnectionManager.getInstance(context).getCurrentSessionId();
            // When flag is false or the client ID is "00000", extAttr2 holds the secured device ID
            // and extAttr3 is left unset. Otherwise extAttr2 holds the client ID and extAttr3 the
            // current session ID.
            if (!flag || s.equals("00000"))
            {
                s = DeviceInfoUtil.getSecuredDeviceId(context);
                record.setAttribute("extAttr2", s);
            } else
            {
                record.setAttribute("extAttr2", s);
                record.setAttribute("extAttr3", s1);
            }
            record.migration = acaresponse;
            record.recType = "diag";
            SqmDataCollector.getInstance(context).writeSQMRecord(record);
        }
    }

    public void sendAcaDigRecords()
    {
    	FileReader filereader;
    	long fileLength;
    	filereader = null;
    	// A fresh record supplies the file names and the XML header and footer. It also replaces
    	// the field that a pending upload callback reads.
    	AcaDiagnosticRecord acadiagnosticrecord = new AcaDiagnosticRecord();
    	record = acadiagnosticrecord;
    	File recordFile = new File(record.getFileName(context));
    	File file = new File(record.getSendFileName(context));
    	// Locking on this makes the existence checks and the rename one step against other calls
    	// on the same helper. The length check and upload below run outside the lock.
    	synchronized (this)
    	{
    		try
    		{
    			// An existing send file means an earlier upload was not confirmed, so that file is
    			// sent again as it is. Otherwise the record file is renamed into the send file,
    			// and if neither file exists there is nothing to send.
    			if (!file.exists())
    			{
    				if (!recordFile.exists())
    				{
    					return;
    				}
    				else
    				{
    					recordFile.renameTo(file);
    				}
    			}
    		}
    		catch (SecurityException securityexception)
    		{
    			String message = String.format("sendAcaDigRecords: rename failed %s", new Object[] {
    					securityexception.getMessage()
    			});
    			Logger2.error(TAG, message);
    			return;
    		}
    	}
    	fileLength = file.length();
    	// Only non-empty files of at most 350000 bytes are uploaded; others are discarded
    	if (fileLength > 0x55730L || fileLength == 0L)
    	{
    		// An empty file is deleted as well and is logged with the same "too large" message.
    		file.delete();
    		Logger2.error(TAG, "SQM file is too large, ignoring sendAcaDigRecords() and deleting existing contents");
    		return;
    	}
    	StringBuffer stringbuffer;
    	// The extra 100 characters of capacity leave room for the header and footer. The int cast
    	// cannot overflow, because the length is at most 350000 here.
    	stringbuffer = new StringBuffer((int)file.length() + 100);
    	stringbuffer.append(record.getXMLHeader());
    	try
    	{
    		filereader = new FileReader(file);
    		char buffer[] = new char[1024];
    		int count;
    		// Reads in 1024-char chunks until read returns -1. FileReader decodes with the
    		// platform default charset.
    		while ((count = filereader.read(buffer)) > 0)
    			stringbuffer.append(buffer, 0, count);
    		String url;
    		stringbuffer.append(record.getXMLFooter());
    		url = Config.getInstance(context).settings.sqmConnectionUrl;
    		// Without a configured URL nothing is sent and the send file stays for a later call.
    		if (!StringUtils.isNullOrEmpty(url))
    		{
    			Logger2.debug(TAG, "Sending ACA migration diagnostic records");
    			SqmUploadCallback sqmuploadcallback = new SqmUploadCallback("ExampleSQM");
    			sqmuploadcallback.request.contentType = "text/xml";
    			sqmuploadcallback.request.sendHttpRequest(url, 1, stringbuffer.toString(), 0);
    			return;
    		}
    		return;
    	}
    	catch (Exception exception)
    	{
    		String message = String.format("sendSQMRecords: buffer creation failed %s", new Object[] {
    				exception.getMessage()
    		});
    		Logger2.error(TAG, message);
    		return;
    	}
    	finally
    	{
    		// Runs on every exit from the try block, including the early returns, so the reader is
    		// always closed.
    		closeReader(filereader);
    	}
    }

}
