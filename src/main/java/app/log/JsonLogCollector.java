/*
 * Gathers the app's log files into one zip per activation or connection event and keeps the store
 * of those zips bounded. Callers go through getInstance. collectLogs runs the work on a new
 * thread, while the InSync methods call collectLogsInternal directly. That method checks free
 * memory, prunes stale and oversized entries, records a row in LogDatabase, stages files under
 * JsonLogs/temp, zips temp into JsonLogs/send and then removes temp. Staging must come before
 * zipping, and deleteTempDir after it, because every helper shares the one temp folder;
 * collectLogsInternal being synchronized keeps two collections on one instance from staging at
 * once.
 */
package app.log;

import android.content.Context;
import android.content.res.Resources;

import com.fendatro.smartconnect.activation.SMCActivation;
import com.sollevel.events.OMUploadLogsEvent;
import com.sollevel.jsonlog.TicketHelper;

import app.device.state.CopyableFile;
import app.device.state.DeviceSnapshotLog;
import app.device.state.JsessionIdUtil;
import app.device.state.Logger2;
import app.device.state.StringUtils;
import app.device.state.AppUtils;
import app.config.UserPrefs;
import app.wifi.db.LogDatabase;
import app.resources2.DimenIds;
import app.resources2.StringResIds;
import app.diagnostics.accumulator.Accumulator;
import app.diagnostics.accumulator.AccumulatorNode;
import app.events.EventCenter;
import app.sqm2.ClientUtil;
import app.util.AppHelpers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Collects activation and connection logs, records a ticket entry for each
 * collection in the log database and zips the collected files into the
 * JsonLogs/send folder as log_&lt;timeMillis&gt;.zip.
 */
public class JsonLogCollector
{

	public final static String MODULE_TAG = "SMC.JsonLogCollector";
	/**
	 * Shared instance, built lazily by getInstance; it stays null until the first call.
	 */
	public static JsonLogCollector instance = null;
	public Context context;
	/**
	 * Holds one ticket row per collection; the zip names in its rows are what maintenance and
	 * trimming delete from the send folder.
	 */
	public LogDatabase database;
	/**
	 * Compared with getDirectorySize, which sums File.length values, so this limit is in bytes.
	 */
	public int maxDirectorySize; // read from resources. This is
									// the total size value for send directory
									// where we keep the log zips.
	public long staleLogTimeLimit; // read from resources, in milliseconds
	/**
	 * Compared with AppUtils.getFreeInternalMemoryInKB; a collection only proceeds when free space
	 * is strictly greater.
	 */
	public int minFreeSpaceKB;// read from resources. If free internal memory is not above this, we do not write logs

	/**
	 * Returns the one shared collector, building it on the first call; the context passed on later
	 * calls is ignored, and the static lock keeps two threads from building two instances.
	 */
	public static synchronized JsonLogCollector getInstance(final Context context)
	{
		if (instance == null)
		{
			instance = new JsonLogCollector(context);
		}
		return instance;
	}

	/**
	 * Reads the limits from resources and binds the database. Only the stale-limit read is
	 * guarded: a missing or non-numeric string keeps the default, while a missing integer resource
	 * throws out of the constructor.
	 */
	public JsonLogCollector(Context c)
	{
		this.context = c;
		
		maxDirectorySize = context.getResources().getInteger(DimenIds.log_folder_size);
		
		// Default of 2592000000 ms, that is 30 days, kept when the resource below cannot be read.
		staleLogTimeLimit = 2592000000l;
		
		try {
			staleLogTimeLimit = Long.parseLong(context.getResources().getString(StringResIds.stale_log_time_limit));
		} catch (NumberFormatException nx) {
			Logger2.e(MODULE_TAG, nx.getMessage());
		}
		catch (Resources.NotFoundException nf) {
			Logger2.e(MODULE_TAG, nf.getMessage());
		}
		
		minFreeSpaceKB = context.getResources().getInteger(DimenIds.internal_memory_space);
		
		this.database = LogDatabase.getInstance(context);
	}
	
	/**
	 * Runs an activation collection on the caller's thread with no broadcast; the flow argument is
	 * passed in the base session id position, and the connection-only arguments are null or false.
	 */
	public synchronized void collectActivationLogsInSync(String flow, String activationEmail)
	{
		collectLogsInternal("activation", flow, null, null,
				activationEmail, null, false, false);
	}
	
	/**
	 * Runs a connection collection on the caller's thread; connectionType lands in the base
	 * session id position, baseSessionId in the auth-method position and authMethodWithSessionId
	 * in the activation-method position, so those are what the row and the accumulator file name
	 * receive.
	 */
	public synchronized void collectConnectionLogsInSync(String connectionType,
			String baseSessionId,
			String authMethodWithSessionId, 
			Accumulator appStats,
			boolean isConnectionSuccess)
	{
		collectLogsInternal("connection", connectionType, baseSessionId,
				authMethodWithSessionId, null, appStats, isConnectionSuccess, false);
	}

	/**
	 * Shorthand with no auth method, activation method, stats or success flag and with the
	 * broadcast turned on; it goes through the threaded overload below.
	 */
	public synchronized void collectLogs(String flow,
			String baseSessionId, String activationEmail)
	{
		collectLogs(flow, baseSessionId, null, null, activationEmail, null, false, true);
	}
	/**
	 * Returns at once: the arguments go to an AsyncCallTask run on a fresh thread, so the caller
	 * gets no result or error from the collection.
	 */
	public synchronized void collectLogs(String flow,
			String baseSessionId,
			String authMethodWithSessionId, 
			String activationMethod,
			String activationEmail,
			Accumulator appStats,
			boolean isConnectionSuccess,
			boolean sendBroadcast)
	{
		new Thread(new AsyncCallTask(this, flow, baseSessionId, authMethodWithSessionId, 
				activationMethod, activationEmail, appStats, 
				isConnectionSuccess, sendBroadcast)).start();
	}
	
	/**
	 * Performs one collection end to end. The flow string picks the branch: "connection" and
	 * "activation" write a row and a zip, while any other value writes nothing but still deletes
	 * log1.json and log2.json. When free memory is at or below minFreeSpaceKB, only the snapshot
	 * and an error log happen.
	 */
	public final synchronized void collectLogsInternal(String flow,
			String baseSessionId,
			String authMethodWithSessionId, 
			String activationMethod,
			String activationEmail,
			Accumulator appStats,
			boolean isConnectionSuccess,
			boolean sendBroadcast)
	{
		Logger2.i(MODULE_TAG, new Object[]{"Initiating Log collection"});
		// The snapshot is refreshed first, even when low memory later stops the collection, so the
		// deviceSnapshotLog.json copied during staging is current.
		DeviceSnapshotLog.createSnapshot(context, false);
		long availableSize = AppUtils.getFreeInternalMemoryInKB();
		File sendFolder = AppUtils.getSubDirectory(context, "JsonLogs",
				"send");
		// Measured before performMaintenance, so the trim decision below uses the size from before
		// stale zips were removed.
		long directorySize = getDirectorySize(sendFolder);

		if (availableSize > minFreeSpaceKB)
		{
			performMaintenance(); // deletes any logs older than limit
			if (directorySize > maxDirectorySize) // send directory exceeds max
													// limit
			{
				trimOldLogs(sendFolder); // delete oldest logs. First failed
											// non-auth, then activations,
											// then connections
			}
			// Staging folder shared by the move and copy helpers; everything in it becomes the
			// zip.
			File tempFolder = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
			
			// generate unique id for naming convention
			
			final String startMillis =
			((appStats!=null && appStats.name!=null && appStats.name.equals("ConnectionInfo") &&
			    		!StringUtils.isNullOrEmpty(appStats.getValue("ConnectionStartMillis"))) ?
					appStats.getValue("ConnectionStartMillis") :	String.valueOf(System.currentTimeMillis()));
			// The name uses the connection's recorded start time when appStats is a ConnectionInfo
			// accumulator carrying ConnectionStartMillis, and the current time otherwise; for a
			// start of 12345 the row gets log_12345 and the file is send/log_12345.zip.
			final String timeMillis="log_"+ startMillis;

			final String zipFileName=sendFolder.getAbsolutePath() + File.separator
					+ timeMillis + ".zip";
			
			long id;
			
			switch (flow)
			{
			case "connection":
			{
				// Stored as Pending, with the success flag as 1 or 0, the JSON text from
				// buildTicket and the login name built from the user preferences.
				id = database.insertConnectionData(baseSessionId, authMethodWithSessionId,
						activationMethod, getLoginName(), startMillis, timeMillis,
						"Pending", isConnectionSuccess ? 1 : 0,
						buildTicket(appStats, isConnectionSuccess));

				// A non-positive id counts as a failed insert, and then nothing is staged or
				// zipped for this event.
				if (id > 0)
				{
					// The auth method string becomes the middle part of the accumulator file name.
					prepareTicketLogs(appStats, authMethodWithSessionId);

					// Must follow staging and precede deleteTempDir, since all three work on the
					// same temp folder.
					ClientUtil.zipDirectory(tempFolder, zipFileName);

					deleteTempDir();// once the logs are compressed, delete
									// the temp dir
				}
				break;
			}
			case "activation":
			{
				Context res = context;
				// Fills the shared AppUtils.appId with the package name when it is unset, so later
				// readers see it too.
				if(StringUtils.isNullOrEmpty(AppUtils.appId))
					AppUtils.appId = res.getPackageName();
				String clientId = AppUtils.appId;
				String activation_typ = SMCActivation.mActivationtype;
				String jsession_Id = JsessionIdUtil.getJsessionId();
				
				TicketHelper.ActivationMetaDataInfo info = new TicketHelper.ActivationMetaDataInfo(baseSessionId, startMillis, clientId, 
							activation_typ, jsession_Id, activationEmail);
				
				id = database.insertActivationData(baseSessionId, startMillis, timeMillis,
						"Pending", info);
				if (id > 0)
				{
					prepareTempLogs();

					ClientUtil.zipDirectory(tempFolder, zipFileName);

					deleteTempDir();// once the logs are compressed, delete
									// the temp dir
					if(sendBroadcast){
						OMUploadLogsEvent event = new OMUploadLogsEvent();
						EventCenter.getInstance().broadcast(event);
					}
				}
				break;
			}
			default:
				break;
			}

			// Runs for every flow, including unknown ones, once the memory check has passed.
			deleteOldLogFiles();// log1.json, log2.json are deleted
		}
		else
		{
			Logger2.e(MODULE_TAG, "Not enough space in internal memory. Not writing logs");
		}
	}

	/**
	 * Removes each row the database returns as older than staleLogTimeLimit, row first and then
	 * its zip in the send folder, looked up by name.
	 */
	public synchronized void performMaintenance()
	{
		List<TicketHelper.TicketRequest> selection = database.getOldestEntries(staleLogTimeLimit);

		for (TicketHelper.TicketRequest req : selection)
		{
			database.deleteEntry(req.flow,
					req.zipFileName);
			deleteSentZip(req.zipFileName);
		}
	}
	
	/**
	 * Sums the lengths of the regular files directly inside the folder. Subfolders are not
	 * counted, and a missing or unreadable folder, for which listFiles returns null, gives 0.
	 */
	public final long getDirectorySize(File folder)
	{
		long size = 0;
		if(!(folder.listFiles() == null))
		{
			if (folder.listFiles().length > 0)
			{
				for (int i = 0; i < folder.listFiles().length; i++)
				{
					File file = folder.listFiles()[i];

					if (file.isFile())
					{
						size += file.length();
					}
				}
			}
		}
	
		return size;
	}

	/**
	 * Stages files for an activation zip. Unlike prepareTicketLogs, it puts the general logs in
	 * temp/activation, writes no accumulator file and does not catch exceptions itself.
	 */
	public final void prepareTempLogs()
	{
		// createTempLogFiles runs before each pair of moves, and the moves then read the temp
		// names from the LOG dir.
		Logger2.createTempLogFiles();
		moveActivationLog(Logger2.tempLog1Name, Logger2.smartLog1Name);
		moveActivationLog(Logger2.tempLog2Name, Logger2.smartLog2Name);
		Logger2.createTempTSLogFiles();
		moveOtherLog(Logger2.tempTsLog1Name, Logger2.troubleshoot1Name);
		moveOtherLog(Logger2.tempTsLog2Name, Logger2.troubleshoot2Name);
		copyDeviceSnapshotLogs();
		copyIxvirioLogs();
		copyOtherLogs();
	}

	/**
	 * Stages files for a connection zip: general logs into temp/log, troubleshoot logs into
	 * temp/other, the accumulator JSON into temp/accumulator, then the snapshot, the ixvirio
	 * folder and the other LOG files. Any exception stops the remaining steps and is logged only
	 * at info level, so the zip may hold a partial set.
	 */
	public final void prepareTicketLogs(Accumulator appStats, String baseSessionId)
	{
		try
		{
			Logger2.createTempLogFiles();
			moveGeneralLog(Logger2.tempLog1Name, Logger2.smartLog1Name);
			moveGeneralLog(Logger2.tempLog2Name, Logger2.smartLog2Name);
			Logger2.createTempTSLogFiles();
			moveOtherLog(Logger2.tempTsLog1Name, Logger2.troubleshoot1Name);
			moveOtherLog(Logger2.tempTsLog2Name, Logger2.troubleshoot2Name);
			saveAccumulatorLog(appStats, baseSessionId);
			copyDeviceSnapshotLogs();
			copyIxvirioLogs();
			copyOtherLogs();
		}
		catch(Exception ex)
		{
			Logger2.i(MODULE_TAG, new Object[]{ex.getMessage()});
		}
	}

	/**
	 * Writes appStats as text into temp/accumulator after the text has been passed through an
	 * AppUtils helper for the login name, the activation email and the DHCP and network values. A
	 * null appStats writes nothing; any exception is logged.
	 */
	public final void saveAccumulatorLog(Accumulator appStats, String ticketFileName)
	{
		if(appStats!=null)
		{
			try
			{
				final String activationEmail = UserPrefs.getInstance(context).getActivationEmail();
				final String loginName = UserPrefs.getInstance(context).getUserName();
				final File accumLogsFolder = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
				final File accumLogFolder = new File(accumLogsFolder.getAbsolutePath() + File.separator + "accumulator");
				if (!accumLogFolder.exists()){
					accumLogFolder.mkdirs();
				}				
				final FileWriter fr;
				String timeStamp = appStats.getValue("DeviceTime");
				String baseSessionId = appStats.getValue("baseSessionId");
				if(StringUtils.isNullOrEmpty(ticketFileName))
					ticketFileName = "";
				if(StringUtils.isNullOrEmpty(baseSessionId))
					baseSessionId = ""; 
				StringBuilder accumLogName = new StringBuilder();
				// The name is the converted DeviceTime, a dash, the cleaned ticket name, a dash,
				// then baseSessionId and .json; with no DeviceTime, an empty ticket name and
				// session s1 it is "--s1.json".
				accumLogName.append(getJulianDateFromTimestampData(timeStamp));
				accumLogName.append("-");
				accumLogName.append(AppUtils.invalidCharacterCheck(ticketFileName));
				accumLogName.append("-");
				accumLogName.append(baseSessionId);
				accumLogName.append(".json");
				// Turns each backslash, slash, asterisk, double quote, question mark, bar,
				// less-than or greater-than sign into an underscore across the whole name,
				// including the session id that skipped invalidCharacterCheck.
				String acclogName = accumLogName.toString().replaceAll("[\\\\/*\"?|<>]", "_");
				// A 300-character name is cut to its first 250 characters plus ".json", 255 in
				// total; the cut can drop the end of the session id.
				if(acclogName.length() >= 255) // keep the name below 255 chars including extension ".json" 
				{
					StringBuilder acclogs = new StringBuilder();
					acclogs.append(acclogName.substring(0,250)).append(".json");
					acclogName = acclogs.toString();
				}
				File file = new File(accumLogFolder + File.separator
						+ acclogName);
				// The file is created, deleted through CopyableFile and created again by
				// FileWriter, so the written file starts empty.
				if (!file.exists())
					file.createNewFile();
				CopyableFile cFile = new CopyableFile(file.getAbsolutePath());
				if (cFile.exists())
					cFile.delete();
				fr = new FileWriter(new File(cFile.getAbsolutePath()));
				BufferedWriter out = new BufferedWriter(fr);
				// Each helper call takes the text returned by the previous one, so the calls apply
				// in this order; the third argument is 2 for the login name and email and 1 for
				// the network values.
				String accum_toString = appStats.toString(); 
				accum_toString = AppUtils.obfuscateParam(accum_toString, loginName, 2, false);
				accum_toString = AppUtils.obfuscateParam(accum_toString, activationEmail, 2, false);
				// Each DHCPInfo child contributes its NIC, DNS1, DNS2, Gateway and DHCP values;
				// null entries are skipped.
				final List<Accumulator> dhcpInfo = appStats.getAllAccumulators("DHCPInfo");
				if(null!=dhcpInfo){
					for (Accumulator dhcpInfoAcc : dhcpInfo)
					{
						if(null!=dhcpInfoAcc){
							final String nic = dhcpInfoAcc.getValue("NIC");
							accum_toString = AppUtils.obfuscateParam(accum_toString, nic, 1, false);
							final String dns1 = dhcpInfoAcc.getValue("DNS1");
							accum_toString = AppUtils.obfuscateParam(accum_toString, dns1, 1, false);
							final String dns2 = dhcpInfoAcc.getValue("DNS2");
							accum_toString = AppUtils.obfuscateParam(accum_toString, dns2, 1, false);
							final String gw = dhcpInfoAcc.getValue("Gateway");
							accum_toString = AppUtils.obfuscateParam(accum_toString, gw, 1, false);
							final String dhcp = dhcpInfoAcc.getValue("DHCP");
							accum_toString = AppUtils.obfuscateParam(accum_toString, dhcp, 1, false);
						}
					}
				}
				if(null!=dhcpInfo)
					dhcpInfo.clear();
				// Each NetworkInfo child contributes its clientMacAddress.
				final List<Accumulator> networkInfo = appStats.getAllAccumulators("NetworkInfo");
				if(null!=networkInfo){
					for (Accumulator networkInfoAcc : networkInfo)
					{
						if(null!=networkInfoAcc){
							final String clientMacAddress = networkInfoAcc.getValue("clientMacAddress");
							accum_toString = AppUtils.obfuscateParam(accum_toString, clientMacAddress, 1, false);
						}
					}
				}
				out.write(accum_toString);
				// Closed only on the success path; after an exception the file may stay empty.
				out.close();
			} catch (Exception ex)
			{
				Logger2.e(MODULE_TAG, ex.getMessage());
			}
		}
	}

	/**
	 * Converts a "MM/dd/yyyy HH:mm:ss" time stamp to "yyyyMMdd'T'HHmmss'Z'".
	 * Returns an empty string for empty or unparsable input.
	 */
	public final String getJulianDateFromTimestampData(String timeStamp)
	{
		boolean isEmpty = StringUtils.isNullOrEmpty(timeStamp);
		String formatted = "";
		if (!isEmpty)
		{
			try
			{
				// Both formatters use the default time zone, so the clock fields carry over
				// unchanged and the Z is only a literal.
				DateFormat sourceFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				formatted = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).format(sourceFormat.parse(timeStamp));
			}
			catch (Exception ex)
			{
				Logger2.e(MODULE_TAG, ex);
			}
		}
		return formatted;
	}

	/**
	 * Builds the JSON stored with a connection row. With an Authentication child accumulator, the
	 * type is "auth" on success or empty on failure, with one entry per child whose
	 * connectionStatus is "0". Without one, the type is "connection" and the method comes from
	 * NetworkInfo's authMethod. A null appStats gives an empty ConnectionInfo's JSON, and a
	 * non-numeric status code throws NumberFormatException out of this method.
	 */
	public final String buildTicket(Accumulator appStats, boolean isConnectionSuccess)
	{
		String jsonText;
		TicketHelper.ConnectionInfo info = new TicketHelper.ConnectionInfo();

		if (appStats != null)
		{
			Accumulator authAccum = appStats.getAccumulator("Authentication");

			if (authAccum != null)
			{
				info.type = isConnectionSuccess ? "auth" : "";
				String sessionId = appStats.getValue("baseSessionId");  
				info.sessionId = StringUtils.isNullOrEmpty(sessionId) ? "" : sessionId;
				String connectionStatusCode = appStats
						.getValue("connectionStatusCode");
				if (!StringUtils.isNullOrEmpty(connectionStatusCode)){
					info.connectionStatusCode = Integer
							.parseInt(connectionStatusCode);
				}
				for (AccumulatorNode node : authAccum.children)
				{
					if (node != null && node instanceof Accumulator)
					{
						Accumulator child = (Accumulator) node;
						TicketHelper.ConnectionInfo.AuthEntry entry = new TicketHelper.ConnectionInfo.AuthEntry();
						if(!StringUtils.isNullOrEmpty(child.getValue("connectionStatus"))){
							if(child.getValue("connectionStatus").equalsIgnoreCase("0")){
								entry.method = child.name;
								String statusCode = child.getValue("connectionStatusCode");
								// A child's status code also overwrites the ticket-wide code, so
								// the last such child in list order sets the top-level value.
								if (!StringUtils.isNullOrEmpty(statusCode))
									entry.connectionStatusCode = info.connectionStatusCode = Integer
												.parseInt(statusCode);
								String sessionId2 = child.getValue("sessionId");												
								if (!(StringUtils.isNullOrEmpty(sessionId2)))
									entry.sessionId = sessionId2;
								info.authEntries.add(entry);
							}
						}
					}
				}
			}
			else
			{
				info.type = "connection";
				String sessionId = appStats.getValue("baseSessionId");  
				info.sessionId = StringUtils.isNullOrEmpty(sessionId) ? "" : sessionId;
				String connectionStatusCode = appStats.getValue("connectionStatusCode");
				if (!StringUtils.isNullOrEmpty(connectionStatusCode))
					info.connectionStatusCode = Integer.parseInt(connectionStatusCode);
				
				Accumulator connInfo = appStats.getAccumulator("NetworkInfo");
				
				if (null != connInfo)
				{
					String authMethod = connInfo.getValue("authMethod");
					if(!StringUtils.isNullOrEmpty(authMethod))
						info.method = authMethod;
				}
			}
		}
		jsonText = info.toJson().toString();
		return jsonText;
	}

	/**
	 * Deletes send/<zipFileName>.zip, adding the extension because the rows store the name without
	 * it; a null or empty name does nothing.
	 */
	public final void deleteSentZip(String zipFileName)
	{
		if(!StringUtils.isNullOrEmpty(zipFileName))
		{
			String zipFilePath = AppHelpers.appendThreeStrings(
					new StringBuilder().append(AppUtils.getSubDirectory(context, "JsonLogs", "send").getAbsolutePath()),
					File.separator, zipFileName, ".zip");
			CopyableFile zipfile = new CopyableFile(zipFilePath);
			if (zipFilePath.contains(zipFileName)) {
				zipfile.delete();
			}
		}
	}

	/**
	 * Removes the whole JsonLogs/temp folder after zipping so the next collection stages into an
	 * empty folder; failures are only logged.
	 */
	public final void deleteTempDir()
	{
		try
		{
			File logstemp = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
			String tempfilepath = logstemp.getAbsolutePath();
			CopyableFile copyfile = new CopyableFile(
					tempfilepath);
			copyfile.delete();
		}
		catch (Exception ex)
		{
			Logger2.e(MODULE_TAG, ex.getMessage());
		}
	}

	/**
	 * Deletes log1.json and log2.json from the private LOG dir after each collection that passed
	 * the memory check.
	 */
	public final void deleteOldLogFiles()
	{
		String logDirPath = context.getDir("LOG", 0).getAbsolutePath();
		StringBuilder delLog1file = AppHelpers.wrapStringBuilder(logDirPath);
		delLog1file.append(File.separator).append("log1.json");
		Logger2.deleteLogFile(delLog1file.toString());
		Logger2.deleteLogFile(logDirPath + File.separator + "log2.json");
	}

	/**
	 * Moves LOG/fileName to temp/activation/targetName by copying it in 1024-byte chunks and then
	 * deleting the source; a missing source does nothing. The streams close in finally, after the
	 * delete, and any error is only logged.
	 */
	public final void moveActivationLog(String fileName, String targetName)
	{
		File strictModeFile = null;
		File activationTmpFolder = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			strictModeFile = new File(context.getDir("LOG",
					0).getAbsolutePath()+ File.separator + fileName);
			if (strictModeFile.exists())
			{
				
				File logstemp = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
				String tempFolderPath = logstemp.getAbsolutePath();
				activationTmpFolder = new File(tempFolderPath
						+ File.separator + "activation");
				File activationTmpfile = new File(activationTmpFolder
						+ File.separator + targetName);
				if (!activationTmpFolder.exists())
				{
					activationTmpFolder.mkdirs();
				}
				if (!activationTmpfile.exists())
				{
					activationTmpfile.createNewFile();
				}
				inputStream = new FileInputStream(strictModeFile);
				outputStream = new FileOutputStream(activationTmpfile);
			    byte[] buffer = new byte[1024];
			    int len;
			    while ((len = inputStream.read(buffer)) > 0) {
			        outputStream.write(buffer, 0, len);
			    }
			  //Delete file
			    if(strictModeFile.exists())
			    	strictModeFile.delete();


		}
		}
		catch (Exception ex)
		{
			Logger2.e(MODULE_TAG, ex.getMessage());
		}
		finally
		{
			closeStreams(inputStream, outputStream);
		}

	}

	/**
	 * Same copy-then-delete as moveActivationLog, into temp/other; both staging paths use it for
	 * the troubleshoot logs.
	 */
	public final void moveOtherLog(String fileName, String targetName)
	{
		File strictModeFile = null;
		File otherTmpFolder = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			strictModeFile = new File(context.getDir("LOG", 0).getAbsolutePath()
					+ File.separator + fileName);
			if (strictModeFile.exists())
			{
				
				File logstemp = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
				String tempFolderPath = logstemp.getAbsolutePath();
				otherTmpFolder = new File(tempFolderPath
						+ File.separator + "other");
				File otherTmpfile = new File(otherTmpFolder
						+ File.separator + targetName);
				if (!otherTmpFolder.exists())
				{
					otherTmpFolder.mkdirs();
				}
				if (!otherTmpfile.exists())
				{
					otherTmpfile.createNewFile();
				}
				inputStream = new FileInputStream(strictModeFile);
				outputStream = new FileOutputStream(otherTmpfile);
			    byte[] buffer = new byte[1024];
			    int len;
			    while ((len = inputStream.read(buffer)) > 0) {
			        outputStream.write(buffer, 0, len);
			    }
			  //Delete file
			    if(strictModeFile.exists())
			    	strictModeFile.delete();

			


		}
		}
		catch (Exception ex)
		{
			Logger2.e(MODULE_TAG, ex.getMessage());
		}
		finally
		{
			closeStreams(inputStream, outputStream);
		}

	}

	/**
	 * Same copy-then-delete as moveActivationLog, into temp/log; only prepareTicketLogs uses it.
	 */
	public final void moveGeneralLog(String fileName, String targetName)
	{
		File strictModeFile = null;
		File logstmpFolder = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try
		{
			strictModeFile = new File(context.getDir("LOG", 0).getAbsolutePath()
					+ File.separator + fileName);
			if (strictModeFile.exists())
			{
				
				File logstemp = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
				String tempFolderPath = logstemp.getAbsolutePath();
				logstmpFolder = new File(tempFolderPath
						+ File.separator + "log");
				File logsTmpfile = new File(logstmpFolder + File.separator
						+ targetName);
				if (!logstmpFolder.exists())
				{
					logstmpFolder.mkdirs();
				}
				if (!logsTmpfile.exists())
				{
					logsTmpfile.createNewFile();
				}
				inputStream = new FileInputStream(strictModeFile);
				outputStream = new FileOutputStream(logsTmpfile);
			    byte[] buffer = new byte[1024];
			    int len;
			    while ((len = inputStream.read(buffer)) > 0) {
			        outputStream.write(buffer, 0, len);
			    }
			  //Delete file
			    if(strictModeFile.exists())
			    	strictModeFile.delete();


			
		}
		}
		catch (Exception ex)
		{
			Logger2.e(MODULE_TAG, ex.getMessage());
		}
		finally
		{
			closeStreams(inputStream, outputStream);
		}

	}
		
	/**
	 * Frees space in three rounds, each only if the folder is still over maxDirectorySize: rows
	 * from getNonAuthFailures(0), then all activation rows, then all connection rows, the last two
	 * sorted by TicketRequest's natural order.
	 */
	public final void trimOldLogs(File sendFolder)
	{

		// First get failed entries
		List<TicketHelper.TicketRequest> tickets = database.getNonAuthFailures(0);

		trimEntries(tickets, sendFolder);// delete oldest failed entries until
											// the size comes within limit

		if (getDirectorySize(sendFolder) > maxDirectorySize)
		{

			// then the activations, oldest first
			tickets = database.getAllActivationData();
			Collections.sort(tickets);

			trimEntries(tickets, sendFolder);

			if (getDirectorySize(sendFolder) > maxDirectorySize)
			{
				tickets = database.getAllConnectionData();
				Collections.sort(tickets);

				trimEntries(tickets, sendFolder);

			}
		}
	}

	/**
	 * Deletes entries from DB in list order, together with the corresponding
	 * logs zip, until the size of send directory is within limit.
	 */
	public final void trimEntries(List<TicketHelper.TicketRequest> list, File sendFolder)
	{
		// Re-measures the folder after each deletion and stops as soon as it fits; if the list
		// runs out first, the folder stays over the limit for the caller's next round. A null or
		// empty list deletes nothing.
		if ((list != null) && (list.size() > 0))
		{
			for (TicketHelper.TicketRequest data : list)
			{
				database.deleteEntry(data.flow,
						data.zipFileName);
				deleteSentZip(data.zipFileName);

				if (getDirectorySize(sendFolder) <= maxDirectorySize)
					break;
			}
		}
	}

	/**
	 * Closes the input before the output; an IOException is logged, not thrown.
	 */
	public final void closeStreams(InputStream in, OutputStream out)
	{
		try
		{

			if (in != null)
			{
				in.close();
			}

			if (out != null)
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			Logger2.e(MODULE_TAG, e.getMessage());
		}
	}

	/**
	 * Builds prefix, user name, "@" and domain, or returns empty when there is no user name. With
	 * prefix "p", user "u" and domain "d" the result is "pu@d"; with an empty domain, "pu@" is
	 * trimmed to "pu".
	 */
	public final String getLoginName()
	{
		String loginName = "";
		
		UserPrefs userPrefs = UserPrefs.getInstance(context);
		
		String phoneVariation = userPrefs.getPrefix();
		String userName = userPrefs.getUserName();
		String domain = userPrefs.getDomain();

		if (!StringUtils.isNullOrEmpty(userName))
		{
			loginName = String.format("%s%s@%s", phoneVariation, userName,
					domain);
		}
		if (loginName.endsWith("@"))
		{
			StringBuilder lognamebuilder = new StringBuilder(loginName);
			lognamebuilder.deleteCharAt(lognamebuilder.length() - 1);
			
			loginName = lognamebuilder.toString();
		}
		return loginName;
	}

	/**
	 * Copies deviceSnapshotLog.json from the LOG dir into temp/devicesnapshot; a failed copy is
	 * logged and the loop goes on.
	 */
	public final void copyDeviceSnapshotLogs()
	{
		List<String> includeList = new ArrayList<String>();
		
		// We use a filter to select deviceSnapshotLog.
		// Any file added to this list
		// will be copied to JsonLogs/temp/devicesnapshot folder
		
		includeList.add("deviceSnapshotLog.json");

		File rootFolder = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
		File sourceFolder = context.getDir("LOG", 0);
		String destFolderPath = rootFolder.getAbsolutePath();
		File destFolder = new File(AppHelpers.appendTwoStrings(
				AppHelpers.wrapStringBuilder(destFolderPath),
				File.separator, "devicesnapshot"));
		if (!destFolder.exists())
			destFolder.mkdirs();

		for (File file : sourceFolder.listFiles())
		{
			if (file.isFile() && (includeList.contains(file.getName())))
			{
				try
				{
					CopyableFile destination = new CopyableFile(destFolder
							+ File.separator + file.getName());
					destination.copyFile(file);
				}
				catch (Exception ex)
				{
					Logger2.e(MODULE_TAG, ex.getMessage());
				}
			}
		}

	}
	
	/**
	 * Copies every other regular file in the LOG dir into temp/other; subfolders are not copied.
	 */
	public final void copyOtherLogs()
	{
		List<String> excludeList = new ArrayList<String>();

		// We move General Logs - Log1,2 & Troubleshoot1,2
		// So, it is not required to send them again,
		// so we exclude those files from list.
		// We also exclude OMDiagnostic.xml and deviceSnapshotLog.json files.
		
		excludeList.add(Logger2.smartLog1Name);
		excludeList.add(Logger2.smartLog2Name);
		excludeList.add(Logger2.troubleshoot1Name);
		excludeList.add(Logger2.troubleshoot2Name);
	    excludeList.add("OMDiagnostic.xml");
		excludeList.add("deviceSnapshotLog.json");
		
		File rootFolder = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
		File sourceFolder = context.getDir("LOG", 0);
		String destFolderPath = rootFolder.getAbsolutePath();
		File destFolder = new File(AppHelpers.appendTwoStrings(
				AppHelpers.wrapStringBuilder(destFolderPath),
				File.separator, "other"));
		if (!destFolder.exists())
			destFolder.mkdirs();

		// Failures are caught per file, so one bad file does not stop the rest.
		for (File file : sourceFolder.listFiles())
		{
			if (file.isFile() && !excludeList.contains(file.getName()))
			{
				try
				{
					CopyableFile destination = new CopyableFile(destFolder
							+ File.separator + file.getName());
					destination.copyFile(file);
				}
				catch (Exception ex)
				{
					Logger2.e(MODULE_TAG, ex.getMessage());
				}
			}
		}

	}
	
	/**
	 * Copies the whole ixvirio folder into temp/other when it exists.
	 */
	public final void copyIxvirioLogs()
	{
		try
		{
			// The folder's content lands in temp/other next to the files from moveOtherLog and
			// copyOtherLogs; any failure is logged and staging continues.
			String ixvirioPath = context.getFilesDir().getAbsolutePath() + File.separator + "ixvirio";
			CopyableFile ixviRioType = new CopyableFile(ixvirioPath);
		
			if (ixviRioType.exists())
			{
				File rootFolder = AppUtils.getSubDirectory(context, "JsonLogs", "temp");
				String destFolderPath = rootFolder.getAbsolutePath();
				String destination = destFolderPath + File.separator + "other";
				File ixviRioDir = new File(ixvirioPath);
				new CopyableFile(destination).copyDir(ixviRioDir);
			}
		}
		catch(Exception ex)
		{
			Logger2.e(MODULE_TAG, ex.getMessage());
		}
		
	}
		
}
