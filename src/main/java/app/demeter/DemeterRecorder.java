/*
 * Builds an SQM record from a caller-supplied object string, tags it with the configured profile
 * ID and version and the client ID, and hands it to SqmDataCollector to be written. The
 * constructor sets a static save-to-database flag on DemeterRecord, so each new recorder changes
 * that flag for every record. Both record-building methods are synchronized on the recorder
 * instance, so calls through one recorder run one at a time. The longer method also attaches daily
 * data usage, a suspended marker and a coaId.
 */
package app.demeter;

import android.content.Context;

import app.config.ApplicationPrefs;
import app.config.Config;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.sqm.SqmDataCollector;
import app.sqm.SqmResultCode;

public class DemeterRecorder
{

	public static String logTag = "OM.DemeterRecorder";
	public Context context = null;

	public DemeterRecorder(boolean saveToDb, Context context)
	{
		// The flag is static, so the most recently constructed recorder decides it for all
		// DemeterRecord instances.
		DemeterRecord.dbSave = saveToDb;
		this.context = context;
	}

	// Synchronizing on instance. That is all that is necessary
	public synchronized void createRecordFile(Context context, String recType, String recOBJ)
	{
		Logger2.debug(logTag, "createRecordFile for", recType, "type");
		DemeterRecord record = new DemeterRecord(recOBJ);
		Config config = Config.getInstance(context);
		String profileID = config.getProfileID();
		String profileVersion = config.getProfileVersion();

		String profileIDVersion = "";
		if (!StringUtils.isNullOrEmpty(profileID))
			profileIDVersion = profileID.trim() + ".V" + ((StringUtils.isNullOrEmpty(profileVersion)) ? "0" : profileVersion.trim());

		// The client ID is read through the context stored by the constructor, not the context
		// passed to this method.
		String clientState = ApplicationPrefs.getInstance(this.context).getClientID();

		record.recType = recType;
		record.setAttribute("extAttr1", profileIDVersion);
		record.setAttribute("extAttr2", clientState);
		SqmResultCode rc = SqmDataCollector.getInstance(context).writeSQMRecord(record);
		Logger2.debug(logTag, "WriteSQMRecord returned:" + rc);
	}

	/*
	 * following attributes are attached to an sqm record
	 * extAttr3: 	dailyDataUsage
	 * extAttr4:	inactiveState
	 * extAttr5:	coaId
	 * 
	 */
	public synchronized void createRecordFile(Context context, String recType, String recOBJ, String dailyDataUsage, String coaId)
	{
		Logger2.debug(logTag, "createRecordFile for", recType, "type");
		DemeterRecord record = new DemeterRecord(recOBJ);
		Config config = Config.getInstance(context);
		String profileID = config.getProfileID();
		String profileVersion = config.getProfileVersion();

		String profileIDVersion = "";
		if (!StringUtils.isNullOrEmpty(profileID))
			profileIDVersion = profileID.trim() + ".V" + ((StringUtils.isNullOrEmpty(profileVersion)) ? "0" : profileVersion.trim());
		
		ApplicationPrefs applicationPrefs = ApplicationPrefs.getInstance(context);
		String clientState = ApplicationPrefs.getInstance(this.context).getClientID();

		record.recType = recType;
		record.setAttribute("extAttr1", profileIDVersion);
		record.setAttribute("extAttr2", clientState);
		record.setAttribute("extAttr3", dailyDataUsage);
		// extAttr4 is added only when activatedState is 3; in any other state the attribute is
		// left off the record entirely.
		if(applicationPrefs.activatedState == 3)
			record.setAttribute("extAttr4", "suspended");
		record.setAttribute("extAttr5", coaId);
		SqmResultCode rc = SqmDataCollector.getInstance(context).writeSQMRecord(record);
		Logger2.debug(logTag, "WriteSQMRecord returned:" + rc);
	}

}
