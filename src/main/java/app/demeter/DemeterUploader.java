/*
 * Uploads stored SQM record files from one app subdirectory to the configured connection-quality
 * URL, one file per HTTP request. uploadRecords first trims the directory, then sorts the
 * remaining files oldest first and passes each to sendRecord, which wraps the file's text in
 * sqmList tags and posts it synchronously. The inner request class deletes the file held in the
 * shared currentFile field when the server answers 200, so currentFile must point at the file
 * being sent. Clearing the volatile active flag from another thread stops the loop before the next
 * file.
 */
package app.demeter;

import android.content.Context;

import app.config.Config;
import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.http.HttpInterfaceCallback;
import app.http.OMHttpClient;
import app.http.RequestData;
import app.util.AppHelpers;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/* This class takes care of uploading stored SQM records to the server.
 */
public class DemeterUploader
{
	public Context context;
	public File currentFile = null;
	/**
	 * Set to true when an upload starts; any thread may set it to false to stop between files, and
	 * a file already being sent still finishes.
	 */
	public volatile boolean active;

	public DemeterUploader(Context context)
	{
		this.context = context;
	}

	public void uploadRecords(String dirName, String subdirName)
	{
		try
		{
			this.active = true;

			File dirObj = AppUtils.getSubDirectory(context, dirName, subdirName);
			// Trimming runs before the existence check below because trimDirectory does its own
			// null and existence checks.
			trimDirectory(dirObj);

			if(dirObj == null || !dirObj.exists())
				return;

			File[] files = dirObj.listFiles();
			if(null != files && files.length > 0)
			{
				try
				{
					// If sorting fails, the error is logged and the files are sent in listFiles
					// order.
					Arrays.sort(files, new FileAgeComparator(this));
				}
				catch (Exception e)
				{
					Logger2.error("SMC.DemeterUploader", e.getMessage());
				}

				currentFile = null;
				for (File file : files) 
				{
					// stop once the flag has been cleared
					if(!this.active)
					{
						Logger2.info("SMC.DemeterUploader", "Cancelling upload");
						break;
					}
					
					if (!file.isDirectory())
					{ 
						// This must be set before sendRecord, because the success handler deletes
						// currentFile rather than the file passed in.
						currentFile = file;
						sendRecord(currentFile);
					}
				}
			}
		}
		catch(Exception e)
		{
			Logger2.error("SMC.DemeterUploader", e.getMessage());
		}
	}

	/**
	 * Trims the given directory when it holds more than 50 files: up to 25 current type files are kept,
	 * previous type files fill the rest of the 50.
	 */
	public final void trimDirectory(File dirObj)
	{
		String[] files = null;
		try
		{
			// A directory with 50 or fewer entries is left as it is; list() is assigned inside
			// this condition.
			if (dirObj == null || !dirObj.exists() || dirObj.isDirectory() == false
				|| (files = dirObj.list()) == null || files.length <= 50)
				return;

			List<String> currentTypeList = new ArrayList<String>();
			List<String> previousTypeList = new ArrayList<String>();

			//Divide all files into current and previous using right delimiter
			for(String filename: files)
			{
				// Names containing the delimiter count as previous type; every other name counts
				// as current type.
				if(filename.contains(DemeterConstants.DELIM))
					previousTypeList.add(filename);
				else
					currentTypeList.add(filename);
			}

			String[] currentTypeFiles = currentTypeList.toArray(new String[currentTypeList.size()]);
			String[] previousTypeFiles = previousTypeList.toArray(new String[previousTypeList.size()]);
			int currentSize = 0;

			//Delete currentType files beyond 25.
			currentSize = deleteExcess(currentTypeFiles, dirObj.getPath(), 25);
			//Delete previousType files beyond (50 - currentSize).
			deleteExcess(previousTypeFiles, dirObj.getPath(), (50 - currentSize));
		}
		catch(Exception e)
		{
			Logger2.error("SMC.DemeterUploader", e.getMessage());
		}
	}

	public final int deleteExcess(String[] files, String Path, int allowed)
	{
		// Sorts the names ascending in place and deletes the first files.length-allowed of them;
		// 30 names with 25 allowed delete the 5 lowest and return 25. The count drops for each
		// delete attempt, whatever delete returns.
		if (files.length > allowed)
		{
			//Sort array in ascending
			Arrays.sort(files);
			//Copy excess files.
			String[] deleteFiles = Arrays.copyOfRange(files, 0, (files.length - allowed));
			int length = files.length;

			if (deleteFiles.length > 0)
			{
				for (int i = 0; i < deleteFiles.length; i++)
				{
					File file = new File(AppHelpers.wrapStringBuilder(Path).append(File.separator).append(deleteFiles[i]).toString());
					file.delete();
					length--;
				}
			}
			return (length);
		}
		return (files.length);
	}

	public final boolean sendRecord(File file)
	{
		FileReader fr = null;
		boolean sendCandStore = true;
		try
		{
			if (!file.exists())
				return false;
		}
		catch (SecurityException se)
		{
			Logger2.error("SMC.DemeterUploader", se.getMessage());
			return false;
		}

		// the StringBuffer for sending SQMRecords
		// insert the start tag
		// get all the records to the buffer read from file
		StringBuffer sqmHttpDataBuffer = new StringBuffer((int) file.length() + 100);

		try
		{
			sqmHttpDataBuffer.append("<sqmList>");
			char[] data = new char[1024];
			fr = new FileReader(file);
			int nBytes;
			while (true)
			{
				nBytes = fr.read(data);
				// read returns -1 at end of file, which ends the loop.
				if (nBytes <= 0)
					break;
				sqmHttpDataBuffer.append(data, 0, nBytes);
			}

			// insert the end tag
			sqmHttpDataBuffer.append("</sqmList>");
		}
		catch (Exception ex)
		{
			Logger2.error("SMC.DemeterUploader", String.format("sendSQMRecords: buffer creation failed %s", ex.getMessage()));
			// After a read failure nothing is sent, so the file stays in place for a later upload.
			sendCandStore = false;
		}
		finally
		{
			closeReader(fr);
		}

		if (sendCandStore)
		{
			SqmHttpRequest demeterRequest = null;
			// Use server address read from configuration
			Config config = Config.getInstance(this.context);
			demeterRequest = new SqmHttpRequest("AcmeSQM");
			demeterRequest.httpClient.contentType = "text/xml";
			demeterRequest.httpClient.printStackTrace(false);
			demeterRequest.sendHttpRequest(config.settings.sqmConnectionQualityUrl, 1, sqmHttpDataBuffer.toString(), true,
					20);
		}

		// Every path returns false; a successful send is visible only as the deleted file.
		return false;

	}

	private class SqmHttpRequest implements HttpInterfaceCallback
	{

		public OMHttpClient httpClient = null;

		public SqmHttpRequest(String sClient)
		{
			httpClient = new OMHttpClient(this, sClient);
		}

		@Override
		public void httpInterfaceCallback(RequestData requestdata)
		{
		}

		public void sendHttpRequest(String url, int sRequestMethod, String sendData, boolean sync, int htttpTimeout)
		{

			// The timeout passed on is always 20, whatever htttpTimeout holds.
			httpClient.sendHttpRequest(url, sRequestMethod, sendData, sync, 20);
			Logger2.info("SMC.DemeterUploader", "sendHttpRequest return value=", true);
			// The status is checked only for synchronous calls; sendRecord always passes true.
			if (sync == true)
			{
				int statusCode = httpClient.getStatusCode();
				String responseData = null;
				// On 200 the current file is deleted so it is not sent again; any other status
				// leaves the file for the next upload and logs the response body.
				if (statusCode == 200)
				{
					try
					{
						if(currentFile != null)
						{
							Logger2.debug("SMC.DemeterUploader", "Successfully sent demeter  record ", currentFile.getName());
							if (!currentFile.delete()) // successfully sent - delete record
							{
								Logger2.error("SMC.DemeterUploader", String.format("Unable to delete %s", currentFile.getName()));
							}
						}
					}
					catch (SecurityException e)
					{
						Logger2.error("SMC.DemeterUploader", String.format("SecurityException %s", e.getMessage()));
					}
					Logger2.info("SMC.DemeterUploader", "Successfully sent demeter records");
				}
				else
				{
					Logger2.error("SMC.DemeterUploader", String.format("Failed to upload demeter record: HTTP status=%d", statusCode));
					responseData = httpClient.getResponseData();
					if(responseData != null)
					{
						Logger2.error("SMC.DemeterUploader", responseData);
					}
				}
			}
		}
	}

	/**
	 * An IOException on close is logged rather than thrown, so the finally block in sendRecord
	 * cannot replace the read's outcome.
	 */
	public final void closeReader(FileReader fr)
	{
		if (fr != null)
		{
			try
			{
				fr.close();
			}
			catch (IOException ioe)
			{
				Logger2.error("SMC.DemeterUploader", "IOException: ", ioe.getMessage());
			}
		}
	}
}
