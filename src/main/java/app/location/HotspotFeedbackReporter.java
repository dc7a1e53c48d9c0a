/*
 * Posts hotspot problem reports as form-encoded requests and keeps unsent reports as a JSON array
 * in a private file. When offline, submitReport queues the report on disk, either appending a new
 * one or replacing the stored entry with the same UUID. When online, it posts synchronously and
 * deletes the UUID's entry once the reply contains "Received". All file access goes through
 * readFromDisk and writeToDisk, and each single read or write holds the static fileLock; a read
 * followed by a write does not. SubmitFeedbackTask resubmits a whole stored array on a background
 * thread.
 */
package app.location;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.MapScreenState;
import app.res.StringRes;
import app.util.AppHelpers;

public class HotspotFeedbackReporter {
    /**
     * Static and reassigned by every constructor, so the latest instance's context is used by all
     * instances; one must be constructed before any disk or network call.
     */
    public static Context appContext;

    public HotspotFeedbackReporter(Context context) {
        appContext = context;
    }

    public static Context getContext() {
        return appContext;
    }

    /**
     * Static so that every reporter instance shares one lock for the one report file.
     */
    public static final Object fileLock = new Object();

    // Kept across calls: once a report was accepted, later calls also report success.
    public boolean successFul;


    /**
     * execute() below blocks the calling thread, so this must run off the main thread. Returns
     * false when offline, and the sticky successFul otherwise. showToast true marks a new report;
     * false marks a resubmission of a stored entry.
     */
    public final boolean submitReport(JSONObject jobj, String uuid, boolean showToast) {
        Response response = null;

        try {
            if (!MapScreenState.isNetworkAvailable(appContext)) {
                Object[] logParams = new Object[1];
                logParams[0] = "it is offline, save the feedback to the disk";
                // A new report is appended. A resubmitted one gets InProcess=false, its old entry
                // is removed and it is re-appended at the array end; if no entry matches,
                // removeFromDisk(-1) does nothing and the report is simply appended.
                if (showToast) {
                    appendToDisk(jobj);
                } else {
                    try {
                        jobj.put("InProcess", false);
                        logParams = new Object[1];
                        logParams[0] = "replaceItemFromDisk";
                        removeFromDisk(indexOfUuid(uuid));
                        appendToDisk(jobj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return false;
            }
            String urlRequest;
            OkHttpClient client = new OkHttpClient();
            MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
            // The report JSON becomes the UTF-8 URL-encoded userhotspotreport field, for example
            // {"a":1} becomes %7B%22a%22%3A1%7D; UnsupportedEncodingException is caught by the
            // outer try.
            String urlParams = String.format("userhotspotreport=%s&api_key=%s", URLEncoder.encode(jobj.toString(), "UTF-8"), URLEncoder.encode("YOUR_API_KEY", "UTF-8"));

            RequestBody body = RequestBody.create(mediaType, urlParams);

            Request.Builder requesBuilder = new Request.Builder();
            try {
                // A missing "UID" key ends the call without posting; the submit URL itself does not
                // depend on the UID value.
                String userId = (String) jobj.get("UID");
                if (userId.equals(" ")) {
                }
                urlRequest = HotspotUrls.getSubmitUrl();
            } catch (JSONException e2) {
                e2.printStackTrace();
                return successFul;
            }

            Request request = requesBuilder.url(urlRequest).post(body).build();


            try {
                // A timeout or connection error throws IOException, which is caught below;
                // successFul stays as it was and any stored entry stays on disk.
                response = client.newCall(request).execute();

                if (response != null) {
                    Object[] logParams = new Object[1];
                    logParams[0] = "responseCode = " + response;
                    // Only a 200 reply with a body counts; its lines are joined with a space after
                    // each one before the check.
                    if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                        InputStream inputStream = response.body().byteStream();
                        BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                        StringBuffer sb = new StringBuffer();
                        String line = null;
                        while (true) {
                            line = responseStreamReader.readLine();
                            if (line == null) {
                                break;
                            }
                            sb.append(line + " ");
                        }
                        responseStreamReader.close();
                        String responseStr = sb.toString();
                        // Any occurrence of the substring "Received" counts as acceptance. For a
                        // report that was never stored, indexOfUuid gives -1 and nothing is
                        // removed.
                        if (responseStr.contains("Received")) {
                            Object[] successLogParams = new Object[2];
                            successLogParams[0] = "Submitted problem report successfully: ";
                            successLogParams[1] = uuid;
                            successLogParams = new Object[2];
                            successLogParams[0] = "removeItemFromDisk ";
                            successLogParams[1] = uuid;
                            removeFromDisk(indexOfUuid(uuid));
                            successFul = true;
                        }
                    }
                }

            } catch (IOException e) {
                Object[] logParams = new Object[1];
                logParams[0] = e.getMessage();
            } finally {
                if (response != null) {
                    // Closing in finally releases the connection even when reading the body threw.
                    response.close();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return successFul;
    }


    // Searches the stored JSON array for the UUID and returns its position, or -1.
    public final int indexOfUuid(String uuid) {
        int index = -1;
        String feedbackStr = readFromDisk();
        try {
            JSONArray array = new JSONArray(feedbackStr);
            // Scans from the end, so with duplicate UUIDs the newest entry is found. An empty file
            // makes the JSONArray constructor throw, which yields -1.
            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject obj = array.optJSONObject(i);
                if (obj != null) {
                    // getString throws for an object that has no "UUID". That aborts the whole
                    // scan, so if such an entry lies after the match, the result is -1.
                    String objUuid = obj.getString("UUID");
                    if (objUuid != null && objUuid.equals(uuid)) {
                        index = i;
                        Object[] logParams = new Object[2];
                        logParams[0] = "uuid matches: ";
                        logParams[1] = uuid;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Object[] logParams = new Object[2];
        logParams[0] = "getIndex=";
        logParams[1] = Integer.valueOf(index);
        return index;
    }

    public final void removeFromDisk(int index) {
        Object[] logParams = new Object[2];
        logParams[0] = "removeFromDisk, index is ";
        logParams[1] = Integer.valueOf(index);
        JSONArray newArray;
        // A negative index, such as -1 from indexOfUuid when nothing matched, leaves the file
        // untouched.
        if (index < 0) {
            return;
        }

        String oldFile = readFromDisk();
        try {
            newArray = new JSONArray();
            // Copies every element except the one at index; an index past the end rewrites the
            // same contents, and an unparseable file throws before anything is written.
            JSONArray array = new JSONArray(oldFile);
            for (int i = 0; i < array.length(); i++) {
                if (i != index) {
                    newArray.put(array.get(i));
                }
            }
            writeToDisk(newArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void appendToDisk(JSONObject obj) {
        Object[] logParams = new Object[1];
        logParams[0] = "appendToDisk";
        JSONArray array;
        String oldFile = readFromDisk();

        try {
            // An empty string, from a freshly created file or from a failed read, starts a new
            // array; other unparseable content throws and obj is not saved.
            if (oldFile.equals("")) {
                array = new JSONArray();
            } else {
                array = new JSONArray(oldFile);
            }
            array.put(obj);
            writeToDisk(array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public final File getReportFile() {
        try {
            // getDir creates the private directory if needed. A missing file is created empty, so
            // the first read returns "". Any exception returns null, and the read and write
            // methods then skip the I/O.
            File fd = new File(appContext.getDir("MEM_TEMP_DIR", Context.MODE_PRIVATE), "hsf_feedback.json");
            if (!fd.exists()) {
                fd.createNewFile();
            }
            return fd;
        } catch (Exception e) {
            String error = String.format("Exception in getHSFReportFile() %s", e.getMessage());
            Object[] logParams = new Object[1];
            logParams[0] = error;
            return null;
        }
    }

    // overwrite what ever is in file with new content
    public final void writeToDisk(String data) {
        try {

            File path = getReportFile();
            if (path != null) {
                synchronized (fileLock) {
                    // FileWriter without the append flag truncates the file, so each call replaces
                    // the whole array.
                    BufferedWriter writer = new BufferedWriter(
                            new FileWriter(path));
                    writer.write("");
                    writer.write(data);
                    writer.close();
                    Object[] logParams = new Object[1];
                    logParams[0] = "writeToDisk: " + data;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final String readFromDisk() {
        try {
            StringBuilder tmpData = new StringBuilder(1024);
            char[] buf = new char[1024];
            int numRead = 0;
            File fd = getReportFile();
            if (fd != null) {
                synchronized (fileLock) {
                    BufferedReader reader = new BufferedReader(
                            new FileReader(fd));
                    // read returns -1 at end of file, which ends the loop; the file is read in
                    // 1024-char chunks.
                    while ((numRead = reader.read(buf)) > 0) {
                        tmpData.append(buf, 0, numRead);
                    }
                    reader.close();
                    Object[] logParams = new Object[2];
                    logParams[0] = "readFromDisk(): ";
                    logParams[1] = tmpData.toString();
                    return tmpData.toString();
                }
            }
            // Returns "" when the file is unavailable or the read fails; appendToDisk treats that
            // as an empty list.
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }



    /**
     * params[0] is a JSON array string of reports and params[1] a string parsed by
     * Boolean.valueOf, so anything but a case-insensitive "true" means false. As an inner class it
     * submits through the enclosing reporter.
     */
    public class SubmitFeedbackTask extends AsyncTask {
        public boolean showToast = false;

        @Override
        public Object doInBackground(Object... params) {
            boolean reportResult = true;
            showToast = Boolean.valueOf((String) params[1]);
            try {
                JSONArray array = new JSONArray((String) params[0]);
                // Iterates over the array parsed from the passed string, not the file, so removals
                // made by submitReport during the loop do not shift the indexes.
                for (int i = array.length() - 1; i >= 0; i--) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        String uuid = obj.getString("UUID");
                        // A failure marks the overall result false, but the remaining reports are
                        // still tried. Because successFul stays true after one accepted report, a
                        // later failure on the same reporter still returns true here.
                        if (!submitReportFor(HotspotFeedbackReporter.this, obj, uuid, showToast)) {
                            reportResult = false;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When params[0] cannot be parsed, no report is tried and true is returned.
            return Boolean.valueOf(reportResult);
        }

        @Override
        public void onPostExecute(Object result) {
            Boolean reportResult = (Boolean) result;
            Object[] logParams = new Object[1];
            logParams[0] = AppHelpers.concatObject("HotspotReportSubmitTask result =", reportResult);
            if (reportResult && showToast) {
                Toast.makeText(getContext(), getContext().getString(StringRes.ls_feedback), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static forwarder used by SubmitFeedbackTask; it returns submitReport's result unchanged.
     */
    public static boolean submitReportFor(HotspotFeedbackReporter feedbackReporter, JSONObject obj, String uuid, boolean showToast) {
        return feedbackReporter.submitReport(obj, uuid, showToast);
    }
}
