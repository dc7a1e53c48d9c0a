/*
 * Keeps one shared map of named Accumulator trees and writes deep copies of them to the app's
 * private "LOG" directory. serializeAccumulator takes the copy first, so later changes to the live
 * tree don't alter what is written. A tree named "ConnectionInfo" is written on a background
 * SerializerThread as its own JSON file in a folder named after the tree. Any other tree is
 * appended as one JSON line to the shared OMDiagnostic.xml file.
 */
package app.diagnostics.accumulator;

import android.content.Context;

import app.device.state.AppUtils;
import app.device.state.Logger2;
import app.device.state.NamedThread;
import app.device.state.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Singleton accumulator manager
 *
 */
public class AccumulatorManager {

	private static final String TAG = "OM.DataAccumulator";
	public static AccumulatorManager instance = null;
	/**
	 * Map of accumulators
	 */
	public HashMap<String, Accumulator> accumulators = new HashMap<String, Accumulator>();

	/**
	 * Get singleton instance
	 *
	 * @return - Instance
	 */
	public static synchronized AccumulatorManager getInstance() {
		// Lazily created on the first call; the class-level lock stops two concurrent first calls
		// from each building an instance.
		if (instance == null) {
			instance = new AccumulatorManager();
		}

		return instance;
	}

	/**
	 * Get an accumulator from our map by name
	 *
	 * @param name
	 * @return
	 */
	public Accumulator getAccumulator(String name) {
		return accumulators.get(name);
	}

	/**
	 * Replace an existing accumulator, or add a new one if it has a valid name that is not yet in our map
	 *
	 * @param accumulatorName
	 * @param accumulator
	 */
	public void replaceAccumulator(String accumulatorName, Accumulator accumulator) {

		// Accumulator exists check
		if (accumulators.containsKey(accumulatorName)) {
			// remove if exists
			accumulators.remove(accumulatorName);
			// Stored under the caller's key rather than accumulator.getName(), and a null
			// accumulator is stored as is.
			accumulators.put(accumulatorName, accumulator);
			Logger2.info(TAG, String.format("replaced %s accumulator with new instance", accumulatorName));
		} else if (accumulator != null) {

			// If accumulator is valid, add it
			String accName = accumulator.getName();

			// Check if we have valid name
			if (StringUtils.isNullOrEmpty(accName)) {
				Logger2.error(TAG, "Failed to add accumulator as it does not contain a name");
				return;
			}

			// Check if it already exists
			if (accumulators.containsKey(accName)) {
				// Reached when the given key is absent but the accumulator's own name is taken,
				// e.g. key "A" with an accumulator named "B" while "B" is already mapped.
				Logger2.error(TAG, String.format("Failed to add accumulator %s as it already exists", accName));
				return;
			}

			// Add the accumulator
			accumulators.put(accName, accumulator);
			Logger2.info(TAG, String.format("Added new accumulator %s", accName));
		}
	}

	public void serializeAccumulator(final Context context, Accumulator accumulator) {

		if (null == accumulator) {
			return;
		}

		String accumulatorName = accumulator.getName();
		if (accumulatorName != null && accumulatorName.equals("ConnectionInfo")) {
			// clone() runs Accumulator.copy(), which deep-copies under the tree's lock, so the
			// thread reads a private snapshot.
			Accumulator clone = (Accumulator) accumulator.clone();
			SerializerThread thread = new SerializerThread(context, clone);
			thread.start();
		} else {
			// Other names are written synchronously on the caller's thread.
			writeAccumulatorToFile(context, (Accumulator) accumulator.clone());
		}
	}

	public final void writeAccumulatorToFile(Context context, Accumulator accumulator) {

		try {
			if (null != accumulator) {
				String path = context.getDir("LOG", Context.MODE_PRIVATE).getPath() + "/" + "OMDiagnostic.xml";
				File file = new File(path);
				if (file.exists()) {
					// 2 MiB, or 2,097,152 bytes. Once the file grows past this, it is recreated
					// empty and the append below starts it over.
					final long MAX_FILE_SIZE_BYTES = 1024 * 1024 * 2;
					if (file.length() > MAX_FILE_SIZE_BYTES) {
						file.delete();
						file.createNewFile();
					}
				} else {
					file.createNewFile();
				}

				// Opened in append mode, so each call adds one newline-terminated JSON object.
				BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
				String acumlatorJSON = AppUtils.getLogFilteredString(accumulator.toString(), 1);
				writer.write(acumlatorJSON);
				writer.newLine();
				writer.flush();
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger2.error(TAG, e.getMessage());
		}
	}

	class SerializerThread extends NamedThread {

		public final Accumulator accumulator;
		public final Context context;

		public SerializerThread(Context context, Accumulator accumulator) {
			super("OM.SerializerThread");
			this.accumulator = accumulator;
			this.context = context;
		}

		public void run() {

			try {
				if (null == accumulator || StringUtils.isNullOrEmpty(accumulator.getName())) {
					return;
				}

				String path = context.getDir("LOG", Context.MODE_PRIVATE).getPath() + "/" + accumulator.getName();
				File dir = new File(path);
				boolean mkdir = true;
				if (!dir.exists()) {
					// mkdir creates only the last path element; its parent comes from getDir.
					// mkdir stays true when the folder already exists.
					mkdir = dir.mkdir();
				}

				if (!mkdir) {
					Logger2.error(TAG, "MKDIR result is false!");
					return;
				}

				// listFiles returns null when the path is not a readable directory.
				File[] fileList = dir.listFiles();
				if (null == fileList) {
					return;
				}

				// With 50 or more files, the ten oldest are removed before this write, so 50 files
				// become 40 and then 41.
				if (fileList.length >= 50) {
					trimOldestFiles(path);
				}

				// Without a "NetworkInfo" child there is no SSID for a file name, so the snapshot
				// goes to the shared OMDiagnostic.xml log instead.
				Accumulator wifiAcc = accumulator.getAccumulator("NetworkInfo");
				if (wifiAcc == null) {
					writeAccumulatorToFile(context, accumulator);
					return;
				}

				String currentSSId = wifiAcc.getValue("ssid");
				// An empty timestamp comes back when DeviceTime is missing or unparseable, so the
				// name can then begin with "-".
				String timeStamp = formatTimestamp(accumulator.getValue("DeviceTime"));
				String sessionID = accumulator.getValue("baseSessionId");

				if (StringUtils.isNullOrEmpty(currentSSId)) {
					currentSSId = "";
				}

				if (StringUtils.isNullOrEmpty(sessionID)) {
					sessionID = "";
				}

				currentSSId = AppUtils.invalidCharacterCheck(currentSSId);
				String fileName = timeStamp + "-" + currentSSId + "-" + sessionID + ".json";
				// Each of : \ / * " ? | < > becomes an underscore.
				fileName = fileName.replaceAll("[:\\\\/*\"?|<>]", "_");

				// A name of 255 or more characters keeps its first 250 characters plus ".json",
				// 255 in total.
				if (fileName.length() >= 255) {
					String name = fileName.substring(0, 250);
					fileName = name + ".json";
				}

				String filePath = path + "/" + fileName;
				writeJson(filePath);

			} catch (Exception e) {
				Logger2.error(TAG, e.getMessage());
			}
		}

		public final void trimOldestFiles(String path) {

			try {
				File dir = new File(path);
				File[] fileList = dir.listFiles();
				Arrays.sort(fileList, new FileAgeComparator());
				int count = 10;
				// The list is sorted oldest first by FileAgeComparator, so these are the ten least
				// recently modified entries.
				File[] oldest = Arrays.copyOfRange(fileList, 0, count);
				for (File f : oldest) {
					f.delete();
				}
			} catch (Exception e) {
				Logger2.error(TAG, e.getMessage());
			}

		}

		/**
		 * Converts "MM/dd/yyyy HH:mm:ss" to "yyyyMMdd'T'HHmmss'Z'". Both formats use the default
		 * time zone, so the trailing Z is literal text and no UTC conversion happens.
		 */
		public final String formatTimestamp(String deviceTime) {

			String timeStamp = "";
			if (StringUtils.isNullOrEmpty(deviceTime)) {
				return timeStamp;
			}

			try {
				DateFormat inDateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				Date date = inDateFormat.parse(deviceTime);

				DateFormat outDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
				timeStamp = outDateFormat.format(date);
			} catch (Exception ex) {
				Logger2.error(TAG, ex);
			}

			return timeStamp;
		}

		public final void writeJson(String filePath) {

			try {
				File newFile = new File(filePath);
				// Without the append flag, an existing file at this path is truncated and
				// overwritten.
				FileWriter fileWriter = new FileWriter(newFile);
				BufferedWriter writer = new BufferedWriter(fileWriter);
				writer.write(accumulator.toString());
				writer.close();
			} catch (Exception ex) {
				Logger2.error(TAG, ex.getMessage());
			}
		}
	}
}
