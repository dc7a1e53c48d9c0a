/*
 * Writes formatted SQM records to files in the app's private SQM directory and reads them back.
 * writeSQMRecord asks SqmFilterManager whether recording is off, lets it filter the record,
 * formats the record and hands the text to writeToDisk. writeToDisk writes the record's main file
 * and then appends the same text to a companion ".txt" log. The shared instance comes from
 * getInstance, and the constructor creates the SQM directory if needed, logging rather than
 * throwing on failure. readRecord and recordExists use the record's getFileName, so they see the
 * file that writeToDisk writes first.
 */
package app.sqm;

import android.content.Context;

import app.resources2.BoolResIds;
import app.device.state.Logger2;
import app.sqm.filter.SqmFilterManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Collector for collection of data of type SQMRecords to be sent to the server
 */
public class SqmDataCollector {

	private static final String TAG = "OM.SQMDataCollector";
	public static SqmDataCollector instance = null;
	public Context context = null;
	
	public SqmDataCollector(Context context) {
		this.context = context;

		File dir = context.getDir("SQM", Context.MODE_PRIVATE);
		try {
			// getDir already creates the directory when it can; this check only logs if it is
			// still missing and mkdirs fails.
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					Logger2.error(TAG, "unable to create SQM directory");
				}
			}
		} catch (Exception e) {
			Logger2.error(TAG, String.format("unable to create SQM direcotry %s", e.getMessage()));
		}
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance; the context from the
	 * first call is kept for every later caller.
	 */
	public static synchronized SqmDataCollector getInstance(Context context) {
		if (instance == null)
			instance = new SqmDataCollector(context);
		
		return instance;
	}

	/**
	 * Method to check if sqm log file exists
	 */
	public boolean recordExists(SqmRecord record){
		return (new File(record.getFileName(context))).exists();
	}

    /**
     * Method to read the SQM records to be send to server
     *
     * @return String containing the data read from disk
     */
    public String readRecord(SqmRecord record) {
        // Reads in 1024-character chunks until read returns -1. Any exception, such as a missing
        // file, is logged and yields an empty string, so the caller sees the same result as for an
        // empty file.
        StringBuffer data = new StringBuffer(1024);
        BufferedReader reader = null;
        char[] buf = new char[1024];
        int numRead = 0;
        try {
			String fileName = record.getFileName(context);
			reader = new BufferedReader(new FileReader(fileName));
            while ((numRead = reader.read(buf)) > 0)
                data.append(buf, 0, numRead);
            reader.close();
        } catch (Exception e) {
            Logger2.error(TAG, String.format("SQM Data Collector: Exception in ReadFromDisk %s", e.getMessage()));
            return "";
        }
        return data.toString();
    }
    public final SqmResultCode writeToDisk(String sqmFilePath, boolean appendToFile, String sqmLogFilePath, String data) {
    	SqmResultCode resultCode = SqmResultCode.ERR_SUCCESS;

        BufferedWriter out = null;

        // Open a writer
        try {
              // appendToFile picks between replacing and appending; ClientRecord passes false, so
              // its file holds only the latest record.
              out  = new BufferedWriter(new FileWriter(sqmFilePath,appendToFile));
            out.write(data);
            out.close();
            // sqmFilePath is reused to point at the companion log, which is the log file name with
            // ".txt" added.
            sqmFilePath = sqmLogFilePath + ".txt";
            File rFile = new File(sqmFilePath );
            // Once the companion log exceeds 50000 bytes it is deleted before this write. For
            // example, at 50001 bytes the file is removed and restarts holding only this record.
            if(rFile.length() > 50000)
            	rFile.delete();
            out = new BufferedWriter(new FileWriter(sqmFilePath ,true));
    	    out.write(data);
    	    out.close();
        } catch (Exception e) {
        	Logger2.error(TAG, String.format("SQM Data Collector: Exception in WriteToDisk %s", e.getMessage()));
        }
        
        return resultCode;
    }
    /**
     * Overload that writes the given line as it is, with no filter check, filtering or formatting.
     */
    public SqmResultCode writeSQMRecord(SqmRecord record, String sqmLine)
    {
    	return writeToDisk(record.getFileName(context),record.appendFile(),record.getSQMLogFileName(context),sqmLine);
    }

    /**
     * Method to append the SQM record to the SQM log file
     * @param record
     * @return SqmResultCode representing the operation status
     */
   public SqmResultCode writeSQMRecord(SqmRecord record) {

        SqmResultCode resultCode = SqmResultCode.ERR_SUCCESS;

        if(record == null) {
            return SqmResultCode.ERR_FAIL_INVALID_INPUT_PARAMS;
        }

        try {
            // The disabled check comes before applyFilter; a disabled record returns the success
            // code and nothing is written.
            if (SqmFilterManager.getInstance(context).isRecordingDisabled(record)) {
                Logger2.info(TAG, new Object[]{"SQMFilters has turned off recording of "+record.getRecType()+" : " +record.getSubRecType()});
                return resultCode;
            }
            SqmFilterManager.getInstance(context).applyFilter(record);
            String formattedRecord = record.getFormattedRecord(context);
        
            // A record that formats to null fails without touching any file.
            if(formattedRecord == null) {
                return SqmResultCode.ERR_FAIL;
            }

            resultCode = writeToDisk(record.getFileName(context),record.appendFile(),record.getSQMLogFileName(context),formattedRecord);

            // The formatted text is logged only in non-production builds.
            if (!context.getResources().getBoolean(BoolResIds.production_build) )
            Logger2.info(TAG, new Object[]{"formattedRecord: " + formattedRecord});
        } catch(Exception e) {
            return SqmResultCode.ERR_FAIL;
        }

        return resultCode;
    }

}
