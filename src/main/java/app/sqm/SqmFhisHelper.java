/*
 * Builds FHIS diagnostic records from a probe's accumulator tree, writes them through
 * SqmDataCollector, and uploads the files listed in FhisRecord.pendingFiles. The constructor scans
 * the private SQM directory and adds each matching file already on disk to that list.
 * createFhisRecord clears the shared record, fills its attributes and writes it. sendFhisRecords
 * reads each pending file and posts it with a FhisCallback of its own, and that callback deletes
 * the file on HTTP 200. The instance from getInstance owns the one record, so every caller fills
 * the same object.
 */
package app.sqm;

import android.content.Context;

import app.resources2.BoolResIds;
import app.config.ApplicationPrefs;
import app.config.Config;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.diagnostics.accumulator.LeafAccumulator;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class SqmFhisHelper
{
    public static String TAG = "OM.SQMFhisHelper";
    /**
     * Reused by every createFhisRecord call and cleared at the start of each, so no attributes
     * carry over between records.
     */
    public FhisRecord record = new FhisRecord();
    /**
     * The latest upload's callback. Each upload gets its own, which holds the file it sent.
     */
    public FhisCallback request = null;
    public Context context = null;

    public static SqmFhisHelper instance = null;
    public SqmFhisHelper(Context context)
    {
        this.context = context;
        File dir = this.context.getDir("SQM", Context.MODE_PRIVATE);
        File[] files;

        // listFiles returns null when the directory can't be listed; null or an empty array ends
        // construction with nothing added.
        files=new File(dir, "/").listFiles();
        if (files == null || files.length == 0)
            return;

        for (int i = 0; i < files.length; i++) {
            String tfileStr = files[i].toString();
            // For example, "x-sqm_fhis.xml" is added but "x-sqm_fhis.xml.txt" is not, which keeps
            // companion ".txt" logs out of the upload list.
            if (!FhisRecord.pendingFiles.contains(tfileStr) && tfileStr.contains("-sqm_fhis.xml") && !tfileStr.contains("-sqm_fhis.xml.txt")) {
                List<String> fileList = FhisRecord.pendingFiles;
                // A path already in the list is never added twice.
                if (fileList != null && !fileList.contains(tfileStr)) {
                    FhisRecord.pendingFiles.add(tfileStr);
                }
            }
        }
    }
    public static SqmFhisHelper getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new SqmFhisHelper(context);
        }
        return instance;
    }
    public void createFhisRecord(Accumulator probeAcu, String consumerID)
    {
        // The shared record is filled and written under this lock, so two callers cannot mix their
        // attributes into one record.
        synchronized (this)
        {
            if(record != null)
            {
                record.clear();
                // With a null accumulator the record is still written, carrying only its rec type.
                if(probeAcu != null)
                {
                    String clientID = ApplicationPrefs.getInstance(context).getClientID();
                    record.setAttribute("extAttr1", clientID);
                    record.setAttribute("extAttr2", consumerID);

                    // For example, profile id 123 with profile version 4 gives "123.V4".
                    String with_version = Config.getInstance(context).getProfileID() + ".V" + Config.getInstance(context).getProfileVersion();
                    record.setAttribute("extAttr4", with_version);

                    Accumulator networkInfoAccumulator = probeAcu.getAccumulator("NetworkInfo");
                    if(null!= networkInfoAccumulator)
                    {
                        String ssid = networkInfoAccumulator.getValue("ssid");
                        // In non-production builds an empty ssid throws AssertionError and stops
                        // the app; production builds store the empty value.
                        boolean isTestBuild = ((context != null) && !(context.getResources().getBoolean(BoolResIds.production_build)));
                        if(isTestBuild && StringUtils.isNullOrEmpty(ssid))
                        {
                           throw new AssertionError("Assertion:FHIS:SSID is Empty .Stopping the app to collect logs!");
                        }
                        record.setAttribute("ssid", ssid);
                        String bssid = networkInfoAccumulator.getValue("accessPointMacAddress");
                        // This bssid is replaced by the one from FhisLoginInfo when that node
                        // exists.
                        record.setAttribute("bssid", bssid);
                    }
                    
					// AmIOnTrace only gates the lookup and its contents are not read; the
					// Authentication → FHIS → FhisLoginInfo path is looked up from probeAcu
					// itself.
					Accumulator amIOnTrace = probeAcu.getAccumulator("AmIOnTrace");
                    if(null!= amIOnTrace)
                    {
                        Accumulator authAccumulator = probeAcu.getAccumulator("Authentication");
                        if(null != authAccumulator)
                        {
                            Accumulator fhisAccumulator = authAccumulator.getAccumulator("FHIS");
                            if(null != fhisAccumulator )
                            {
                                Accumulator authPhaseAccumulator = fhisAccumulator.getAccumulator("FhisLoginInfo");
                                if(null != authPhaseAccumulator )
                                {
                                    // Each value from FhisLoginInfo is copied to an attribute of
                                    // the same or a matching name; sqmFhisErrorCode goes to
                                    // extAttr3.
                                    String errorCode = authPhaseAccumulator.getValue("sqmFhisErrorCode");
                                    record.setAttribute("extAttr3", errorCode);
									String captivePageSrc = authPhaseAccumulator.getValue("captivePageSource");
									record.setAttribute("captivePageSource", captivePageSrc);
									String probeurl = authPhaseAccumulator.getValue("probeURL");
									record.setAttribute("probeURL", probeurl);
									String fhisBssid = authPhaseAccumulator.getValue("bssid");
                                    record.setAttribute("bssid", fhisBssid);
									String regexMatch = authPhaseAccumulator.getValue("regexMatch");
									record.setAttribute("regexMatch",regexMatch);
                                    String regex = authPhaseAccumulator.getValue("regex");
									record.setAttribute("regex",regex);
									String fhisConfig= authPhaseAccumulator.getValue("fhisconfig");
									record.setAttribute("fhisconfig",fhisConfig);
									// Every child is cast to LeafAccumulator. Children "a" and "b"
									// produce "{ a b}". Without an actions queue the attribute is left out.
									Accumulator acu = authPhaseAccumulator.getAccumulator("fhisActionsQueue");
									if (acu != null) {
										List<AccumulatorNode>children =acu.children;
										StringBuilder sb = new StringBuilder();
										sb.append("{");
                                        // A child that is not a LeafAccumulator throws
                                        // ClassCastException out of this method, and the record is
                                        // then not written.
                                        for (int i=0; i<children.size(); i++) {
                                            LeafAccumulator child = (LeafAccumulator) children.get(i);
                                            sb.append(" ").append( child.stringValue);
                                        }
										sb.append("}");
										String actionsQueue = sb.toString();
										record.setAttribute("fhisActionsQueue",actionsQueue);
									}
								}
                                else
                                {
                                    // Each missing level (FhisLoginInfo, FHIS, Authentication or
                                    // AmIOnTrace) sets extAttr3 to the fixed value 22009 in place
                                    // of a login error code.
                                    record.setAttribute("extAttr3", Integer.toString(22009));
                                }
                            }
                            else
                            {
                                record.setAttribute("extAttr3", Integer.toString(22009));
                            }
                        }
                        else
                        {
                            record.setAttribute("extAttr3", Integer.toString(22009));
                        }
                    }
                    else
                    {
                        record.setAttribute("extAttr3", Integer.toString(22009));
                    }
                }
            }
            SqmDataCollector collector = SqmDataCollector.getInstance(context);
            // Set on every call after the attributes are filled, just before the write.
            record.setRecType("diag");
            collector.writeSQMRecord(record);
        }
    }
    /**
     * Files that no longer exist are dropped from the pending list. Each upload gets a callback of
     * its own that holds the file's path, so its response deletes that file.
     */
    public void sendFhisRecords()
    {
    		// pendingFiles is a static list, shared with the constructor's scan and every
    		// callback.
    		List<String> fileList = FhisRecord.pendingFiles;
    		if(fileList == null || fileList.isEmpty()) {
                return;
            }
    		for (int i = 0; i < fileList.size(); i++) {
    			String file = fileList.get(i);
    			File sendFile;
    			sendFile = new File(file);
    			// A path whose file no longer exists is removed from the list and not sent.
    			if(!sendFile.exists()) {
    				try {
    					fileList.remove(file);
    				}catch(Exception ex) {
    					Logger2.info(TAG, new Object[]{ex.getMessage()});
    				}
    				continue;
    			}
    			// The capacity is the file length plus 100 characters of spare room.
    			StringBuffer data = new StringBuffer((int) sendFile.length() + 100);
    		    
    		    FileReader reader = null;

    		    try {
    		        reader = new FileReader(sendFile);

    		        char[] buf = new char[1024];
    		        int numRead = 0;

    		        while ((numRead = reader.read(buf)) > 0) {
    		            data.append(buf, 0, numRead);
    		        }

    		        String url = Config.getInstance(context).settings.sqmFhisUrl;
    		        // With no URL configured nothing is posted, and the file stays pending for a
    		        // later call.
    		        if (!StringUtils.isNullOrEmpty(url)) {
    		            Logger2.debug(TAG, "Sending Fhis record");
    		            // The request field is replaced for each file, but each callback keeps its
    		            // own path, so every response deletes the file it sent.
    		            request = new FhisCallback("iPassSQM", file);
    		            request.request.contentType = "text/xml";
    		            request.request.sendHttpRequest(url, 1, data.toString(), i);
    		        }

    		    } catch (Exception e) {
    		        Logger2.error(TAG, String.format("sendSQMRecords: fhis sqm buffer creation failed %s", e.getMessage()));
    		    } finally {
    		        // The reader is closed whether reading or sending threw or not.
    		        closeReader(reader);
    		    }
    		}
    }
    /**
     * On HTTP 200, deletes the file this callback was made for. Any other status keeps the file
     * for the next send.
     */
    private class FhisCallback implements HttpInterfaceCallback
    {
        public OMHttpClient request = null;
        /**
         * The path of the file this upload sent, fixed when the callback is created.
         */
        public final String file;

        public FhisCallback(String symbolName, String file) {
            request = new OMHttpClient(this, symbolName);
            this.file = file;
        }

        @Override
        public void httpInterfaceCallback(RequestData request_data)
        {
            if(request.getStatusCode() != 200)
            {
                Logger2.error(TAG, String.format("Failed to upload SQM fhis record: HTTP status=%d", request.getStatusCode()));
                if(request.getResponseData() != null)
                {
                    Logger2.error(TAG, request.getResponseData());
                }
            }
            else
            {
                try
                {
                    List<String> fileList = FhisRecord.pendingFiles;
                    File dFile = new File(file);
                   
                    // A file that is already gone is only logged. A deleted file leaves the
                    // pending list when sendFhisRecords next finds it missing.
                    if(dFile.exists())
                    {
                        if(!dFile.delete()) {
                        	Logger2.error(TAG,String.format("Unable to delete fhis sqm diag file : %s",dFile));
                        	}
                        else { fileList.remove(dFile);
                        Logger2.info(TAG, new Object[] { "Successfully sent  fhis SQM connection records, sent file" , dFile}); }
                    }
                    else {
                    	Logger2.info(TAG, new Object[] { "sqm file %s does not exists " , dFile});
                    }
                }
                catch (SecurityException e)
                {
                    Logger2.error(TAG,String.format("SecurityException %s",e.getMessage()));
                }
                catch (Exception e)
                {
                    Logger2.error(TAG,e.getMessage());
                }
            }
        }
    }
    /**
     * Method to close reader
     * @param tReader
     */
    public final void closeReader(FileReader tReader) {
        // Null-safe; an IOException on close is logged rather than thrown.
        if(tReader != null) {
            try {
                tReader.close();
            } catch(IOException ioe) {
                Logger2.error(TAG, "IOException: ", ioe.getMessage());
            }
        }
    }

}
