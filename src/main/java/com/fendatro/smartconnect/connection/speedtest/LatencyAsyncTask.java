/*
 * Measures latency to a URL's host in the background. It first runs the system ping utility and
 * parses its output, and once ping has failed it uses a Latency object instead. doInBackground
 * passes each ping reply line to updateProgress, which reports its time= value to the listener,
 * and keeps the summary after the "---" line as the result text. The static mIsPingUtilityFailed
 * flag is shared by every task, so after one nonzero ping exit all later tasks skip the process.
 * onPostExecute hands the server, output text and status to the listener unless the result is
 * null, as after cancellation.
 */
package com.fendatro.smartconnect.connection.speedtest;

import app.device.state.Logger2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

public class LatencyAsyncTask extends ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> {
	public static String TAG = "OM.LatencyTask";
	public LatencyListenerInterface mCallbackInterface;
	/**
	 * Set when ping exits nonzero and never cleared here; volatile so tasks running on other
	 * threads see the change.
	 */
	public volatile static boolean mIsPingUtilityFailed = false;

	public LatencyAsyncTask(LatencyListenerInterface callbackInterface) {
		super();
		mCallbackInterface = callbackInterface;
	}

    private String getLatency(String mServerName) throws IOException, InterruptedException {
        String logLatency = new Latency().getLatency(mServerName);
        return logLatency;
    }

    /**
     * Always marks the result as successful; the failure paths build ("", false) themselves
     * instead.
     */
    private ConnectionQualityResult getResult(String logLatency, URL url) {
        ConnectionQualityResult result = new ConnectionQualityResult(logLatency, true);
        result.setServer(url);
        return result;
    }

	@Override
	public void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	public ConnectionQualityResult doInBackground(URL... url) {
		if(mIsPingUtilityFailed) {
			// directly try the java code
			try {
                // Only the first URL is used; any further arguments are ignored.
                return getResult(getLatency(url[0].getHost().toString()), url[0]);
			} catch (IOException ie) {
				Logger2.error(TAG, "IOException:", ie.getMessage());
			} catch(InterruptedException ie) {
				Logger2.error(TAG, "InterruptedException:", ie.getMessage());
			} catch(IllegalArgumentException ie) {
				Logger2.error(TAG, "IllegalArgumentException:", ie.getMessage());
			}
			// if that failed, return a failed result
			return new ConnectionQualityResult("", false);
		}
		Process process = null;
		try {
			// Sends ten echo requests one second apart, each waiting at most one second for its
			// reply.
			String pingLine = "ping -c 10 -i 1 -W 1 " + url[0].getHost();

			process = Runtime.getRuntime().exec(pingLine);

			// read the output of the ping utility
			InputStreamReader reader = new InputStreamReader(
					process.getInputStream());
			LineNumberReader buffer = new LineNumberReader(reader);

			// collect the ping statistics that follow the "---" summary line
			String pingOutput = new String();
			String line;
			boolean startLog = false;
			while ((line = buffer.readLine()) != null) {
				if (line.contains("icmp_seq")) {
					updateProgress(line);
				}
				// The append comes before the "---" check, so the summary header itself is left
				// out and only the statistics lines after it are kept.
				if (startLog) {
					pingOutput += line + '\n';
				}
				if (line.startsWith("---")) {
					startLog = true;
				}
			}

			// Checked only once ping's output has ended; returning null makes onPostExecute skip
			// the listener.
			if (isCancelled()) {
				Logger2.info(TAG, "cancelled latency task");
				return null;
			}

			// check return status from the ping util
			if (process.waitFor() == 0) {
				Logger2.info(TAG, new Object[] { "LatencyTask: ", pingOutput.trim() });
                ConnectionQualityResult result = getResult(pingOutput, url[0]);
				return result;
			} else {
				Logger2.info(TAG, new Object[] { "ping test failed", pingOutput.trim() });
				mIsPingUtilityFailed = true;
				// re-try and this time execute the ping logic as java code
				Logger2.info(TAG, "retrying ping test");
                // Exceptions from this retry fall into the catches below, which end in the failed
                // result.
                return getResult(getLatency(url[0].getHost().toString()), url[0]);
			}
		} catch (IOException ie) {
			Logger2.error(TAG, "IOException:", ie.getMessage());
		} catch(InterruptedException ie) {
			Logger2.error(TAG, "InterruptedException:", ie.getMessage());
		} catch(IllegalArgumentException ie) {
			Logger2.error(TAG, "IllegalArgumentException:", ie.getMessage());
		}
		finally {
			if (process != null)
			{
				// Runs on every path, including the early returns, so the ping process does not
				// outlive the task.
				process.destroy();
			}
		}
		return new ConnectionQualityResult("", false);
	}

	/**
	 * For a reply such as "64 bytes from h: icmp_seq=3 ttl=57 time=12.4 ms", the text from
	 * icmp_seq onward is split on spaces and each token on "=", so the token time=12.4 reports
	 * 12.4. A value Float cannot parse is logged and skipped.
	 */
	private void updateProgress(String progress) {
		Logger2.info(TAG, new Object[] {progress });
		String time = new String();
		try {
			// get the sub-string beginning at "icmp_seq" ...
			int subIndex = progress.indexOf("icmp_seq");
			if (subIndex != -1)
			{
				time = progress.substring(subIndex, progress.length());
				// then split it into tokens and report the value of "time=..."
				String[] times = time.split(" ");
				for (String timeToken : times)
				{
					if (timeToken != null)
					{
						String[] rheople = timeToken.split("=");
						if (rheople.length == 2) 
						{
							String rheo1 = rheople[0];
							String rheo2 = rheople[1];
							if (rheo1.compareToIgnoreCase("time") == 0)
							{
								mCallbackInterface.onLatencyProgress(Float.valueOf(rheo2));
							}
						}
						
					}
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			Logger2.error(TAG, "IndexOutOfBoundsException:", ex.getMessage());
			Logger2.info(TAG, new Object[]{time});
		} catch (NumberFormatException nfe) {
			Logger2.error(TAG, "NumberFormatException:", nfe.getMessage());
		}
		
	}

	@Override
	public void onPostExecute(ConnectionQualityResult result) {
		if (mCallbackInterface != null && result != null)
			mCallbackInterface.onLatencyTestComplete(result.getServer(),
					result.getPingOutput(), result.getStatus());
		super.onPostExecute(result);
	}
}
