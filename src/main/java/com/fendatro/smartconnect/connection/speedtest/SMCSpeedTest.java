/*
 * Runs a network quality test in stages and reports each stage to a caller and, at the end, as a
 * broadcast event. A full run pings every configured latency server in parallel and keeps the
 * first good reply. It then downloads a file from that server with several parallel tasks, uploads
 * data to a matching upload server, and grades the result with ConnectionQualityEvaluate. A
 * latency-only run stops after the ping stage. One SMCSpeedTestStats object per run is mutated in
 * place and handed to the callback at every state change, and every launched AsyncTask is kept so
 * that cancel() can stop it.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.fendatro.smartconnect.ISMCPreferenceProfile.EnumSpeedTestMode;
import com.sollevel.events.OMSpeedTestCompleteEvent;

import app.util.AppHelpers;
import app.device.state.Logger2;
import app.device.state.NumberParser;
import app.device.state.StringUtils;
import app.connection.PendingRequest;
import app.connection.ConnectionManager;
import app.config.Config;
import app.config.ConnectionsProfileParser;
import app.config.TransferLimits;
import app.events.EventCenter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class SMCSpeedTest {
    /**
     * Log tag passed to every Logger2 call in this class.
     */
    public static String TAG = "OM.SMCSpeedTest";
    public Context sContext;
    /**
     * Every latency, download and upload task launched in this instance is added here so that
     * cancel() can reach it; entries are never removed.
     */
    public ArrayList<ConnectionQualityAsync<URL, Integer, ConnectionQualityResult>> mAsyncTaskList = new ArrayList<ConnectionQualityAsync<URL, Integer, ConnectionQualityResult>>();
    public ConnectionManager mConnectionManagerSM;
    public URL mDownloadServerURL;
    /**
     * Incremented before each download task is launched and decremented in onDownloadTestComplete;
     * the download stage is finished when it returns to zero.
     */
    public int mActiveDownloadTasksCount = 0;
    public int mTotalDownloadsCount = 0;
    /**
     * Set by testDownload from its timeout argument and used both as each download task's limit
     * and as the overall window for launching replacement tasks.
     */
    public long mDownloadTimeOutInSeconds = 0;
    public ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> mUploadQualityAsync;
    /**
     * When false and the mode is not FULL_TEST, the smaller miniTest limits are used, and an
     * upload failure can still count as a finished run if enough bytes were downloaded.
     */
    public boolean mIsUserTriggered = false;
    public EnumSpeedTestMode mTestMode;
    /**
     * Active network captured when a test starts; it is sent with the completion event.
     */
    public PendingRequest mBaseNetwork;
    /**
     * Set when the latency stage begins and sent as the start time of the completion event.
     */
    public long mStartTime;

    /**
     * State strings set on the shared stats object; callbacks and CompleteSpeedTest branch on them
     * with equals().
     */
    public static final String CONNECTION_TEST_STARTED = "com.iPass.OpenMobile.START_CONNECTION_TEST_STARTED";
    public static final String CONNECTION_TEST_COMPLETED = "com.iPass.OpenMobile.CONNECTION_TEST_COMPLETED";
    public static final String LATENCY_TEST_STARTED = "com.iPass.OpenMobile.LATENCY_TEST_STARTED";
    public static final String LATENCY_UPDATE = "com.iPass.OpenMobile.LATENCY_UPDATE";
    public static final String LATENCY_TEST_COMPLETED = "com.iPass.OpenMobile.LATENCY_TEST_COMPLETED";
    public static final String DOWNLOAD_TEST_STARTED = "com.iPass.OpenMobile.DOWNLOAD_TEST_STARTED";
    public static final String DOWNLOAD_STATISTICS = "com.iPass.OpenMobile.DOWNLOAD_STATISTICS";
    public static final String DOWNLOAD_TEST_COMPLETED = "com.iPass.OpenMobile.DOWNLOAD_TEST_COMPLETED";
    public static final String UPLOAD_TEST_STARTED = "com.iPass.OpenMobile.UPLOAD_TEST_STARTED";
    public static final String UPLOAD_STATISTICS = "com.iPass.OpenMobile.UPLOAD_STATISTICS";
    public static final String UPLOAD_TEST_COMPLETED = "com.iPass.OpenMobile.UPLOAD_TEST_COMPLETED";
    public static final String CONNECTION_TEST_FAILED = "com.iPass.OpenMobile.CONNECTION_TEST_FAILED";
    public static final String CONNECTION_TEST_CANCELED = "com.iPass.OpenMobile.CONNECTION_TEST_CANCELED";

    /**
     * Download totals must exceed this many bytes for the download stage to pass, and for a failed
     * unattended upload to still complete the run.
     */
    public static final int MIN_DOWNLOAD_BYTES = 1024;
    public static final int TASK_RUN = 8; // Number of parallel task to be run for download
    /**
     * No replacement download task is launched once this many download tasks have finished.
     */
    public static final int MAX_TASK_RUN = 12;

    /**
     * Status codes sent with the completion event.
     */
    public static final int TEST_STATUS_SUCCESS = 1;
    public static final int TEST_STATUS_FAILED = 0;
    public static final int TEST_STATUS_CANCELED = -1;

    /**
     * Handler on the main looper; progress callbacks post through it, so their stats updates and
     * caller notifications run on the main thread.
     */
    public static final Handler mHandler = new Handler(Looper.getMainLooper());

    public SMCSpeedTest(Context context) {
        sContext = context;
        mAsyncTaskList.clear();
        mConnectionManagerSM = ConnectionManager.getInstance(sContext);
    }

    public SMCSpeedTest(Context context, boolean isUserTriggered) {
        sContext = context;
        mIsUserTriggered = isUserTriggered;
        mConnectionManagerSM = ConnectionManager.getInstance(sContext);
        mAsyncTaskList.clear();
    }

    /**
     * cancel all the running AsyncTask objects
     */
    public void cancel() {
        // Only tasks in the RUNNING state are cancelled and cleaned up; tasks still pending or
        // already finished are left as they are.
        for (ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> op : mAsyncTaskList) {
            if (op != null && op.getStatus().equals(AsyncTask.Status.RUNNING)) {
                op.cancel(true);
                op.doCleanUp();
            }
        }
    }

    /**
     * Builds the completion event from the stats, the captured network, the run start time and the
     * current time, then broadcasts it through EventCenter.
     */
    private void broadcastSpeedTestCompleteEvent(SMCSpeedTestStats testStat, EnumSpeedTestMode testMode,
            int testStatus) {
        // publish the test result with its status
        OMSpeedTestCompleteEvent event = new OMSpeedTestCompleteEvent(testStat, mIsUserTriggered, testMode,
                mBaseNetwork, mStartTime, System.currentTimeMillis(), testStatus);
        EventCenter.getInstance().broadcast(event);
    }

    /* Callback interface for notifying the registered caller */
    public interface ISMCSpeedTestCallback {
        void onNotify(SMCSpeedTestStats smcTestStat);
    }

    /* Callback interface for notifying the registered caller */
    public interface ISMCLatencyTestCallback {
        void onNotify(SMCLatencyTestStats smcTestStat);
    }

    /**
     * Chains the stages of a full or mini test: each stage's completion notice from SpeedTest
     * triggers the next stage, and every notice is also passed on to the caller.
     */
    private class CompleteSpeedTest implements ISMCSpeedTestCallback {
        public ISMCSpeedTestCallback mCallback;
        public SpeedTest mSpeedTest;
        /**
         * Connection profile from Config; it supplies the latency and upload server lists and the
         * mini, full and manual transfer limits.
         */
        public ConnectionsProfileParser mConnProfiler;
        /**
         * Server that answered the ping first; the download URL and the choice of upload server
         * are both built from it.
         */
        public URL mLatencyServer;
        public EnumSpeedTestMode mTestMode;
        public ConnectionQualityEvaluate mConnectionQualityEvaluate;

        public CompleteSpeedTest(ISMCSpeedTestCallback callback, EnumSpeedTestMode testMode) {
            this.mCallback = callback;
            Config config = Config.getInstance(sContext);
            mConnProfiler = config.connectionsProfiler;
            mSpeedTest = new SpeedTest(CompleteSpeedTest.this);
            this.mTestMode = testMode;
            mConnectionQualityEvaluate = new ConnectionQualityEvaluate(mConnProfiler);
        }

        /**
         * Starts the chain with the latency stage; the later stages are started from onNotify.
         */
        public void startTest() {
            mStartTime = System.currentTimeMillis();
            ArrayList<URL> latencyServerList = mConnProfiler.urls;
            mSpeedTest.testLatency(latencyServerList);
        }

        /**
         * The caller sees every state first. On UPLOAD_TEST_COMPLETED the caller is then notified
         * a second time with the same object, now graded and set to CONNECTION_TEST_COMPLETED.
         */
        public synchronized void onNotify(SMCSpeedTestStats smcSpeedTestStat) {
            mCallback.onNotify(smcSpeedTestStat);
            String state = smcSpeedTestStat.getState();
            if (state.equals(LATENCY_TEST_COMPLETED)) {
                Logger2.info(TAG, "Latency test completed");
                mLatencyServer = smcSpeedTestStat.getLatencyServer();
                startDownloadTest();
            } else if (state.equals(DOWNLOAD_TEST_COMPLETED)) {
                Logger2.info(TAG, "Download test completed");
                startUploadTest();
            } else if (state.equals(UPLOAD_TEST_COMPLETED)) {
                Logger2.info(TAG, "Upload test completed");
                // The quality grade is computed from the accumulated stats only after the upload
                // stage.
                SMCSpeedTestStats.SPEED_QUALITY qualityType = mConnectionQualityEvaluate.getQualityType(smcSpeedTestStat);
                smcSpeedTestStat.setSpeedQuality(qualityType);
                smcSpeedTestStat.setState(CONNECTION_TEST_COMPLETED);
                mCallback.onNotify(smcSpeedTestStat);
                broadcastSpeedTestCompleteEvent(smcSpeedTestStat, mTestMode, TEST_STATUS_SUCCESS);
            } else if (state.equals(CONNECTION_TEST_FAILED)) {
                // A failure notice is broadcast with failed status and ends the chain, because no
                // further stage is started.
                broadcastSpeedTestCompleteEvent(smcSpeedTestStat, mTestMode, TEST_STATUS_FAILED);
            }
        }

        private void startDownloadTest() {
            if (mLatencyServer != null) {
                TransferLimits transferLimits = null;
                // Picks miniTest limits only for an unattended run in a mode other than FULL_TEST;
                // a user-triggered run always uses fullTest.
                if (!mIsUserTriggered && mTestMode != EnumSpeedTestMode.FULL_TEST) {
                    transferLimits = mConnProfiler.profile.miniTest;
                } else {
                    transferLimits = mConnProfiler.profile.fullTest;
                }
                // Falls back to manualTest when the chosen profile entry is missing.
                if (transferLimits == null) {
                    Logger2.warn(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                    transferLimits = mConnProfiler.profile.manualTest;
                }
                final String downloadfile = transferLimits.name;
                final long downloadTimeOutInMills = transferLimits.maxDownloadMs;
                // The download file is fetched from the latency winner, for example a server URL
                // plus "/" plus the configured file name.
                String downloadStr = mLatencyServer.toString() + "/" + downloadfile;
                try {
                    URL url = new URL(downloadStr);
                    // Milliseconds are divided by 1000 with integer truncation, so a limit of
                    // 15500 becomes 15.
                    mSpeedTest.testDownload(url, (int) (downloadTimeOutInMills / 1000)); // convert to seconds
                } catch (MalformedURLException e) {
                    // On a malformed URL the download stage never starts and no further state is
                    // reported.
                    Logger2.info(TAG, "MalformedURLException: ", e.getMessage());
                }

            } else {
                Logger2.warn(TAG, "Latency test doesn't performed yet");
            }
        }

        private void startUploadTest() {
            if (mLatencyServer != null) {

                TransferLimits transferLimits = null;
                if (!mIsUserTriggered && mTestMode != EnumSpeedTestMode.FULL_TEST) {
                    transferLimits = mConnProfiler.profile.miniTest;
                } else {
                    transferLimits = mConnProfiler.profile.fullTest;
                }
                if (transferLimits == null) {
                    Logger2.warn(TAG, "Configured Params for Mini/Full is null, falling back to manual test params");
                    transferLimits = mConnProfiler.profile.manualTest;
                }
                // A zero size is replaced by 1024 * 1024, which is passed on as the upload size in
                // bytes.
                int uploadFileSize = transferLimits.maxUploadSizeMb;
                if (uploadFileSize == 0) {
                    Logger2.warn(TAG, "Configuration have uploadSize as zero");
                    uploadFileSize = 1024 * 1024; // 1 MB
                }
                final long uploadTimeOutInMills = transferLimits.maxUploadMs;
                ArrayList<URL> uploadServerList = mConnProfiler.uploadUrls;
                URL uploadServerURL = null;
                // The loop does not break, so if several upload URLs share the latency server's
                // host, the last of them is used.
                for (URL url : uploadServerList) {
                    if (url.getHost().equals(mLatencyServer.getHost())) {
                        uploadServerURL = url;
                    }
                }
                // If the server host is different then we choose 1st url in the list
                if (uploadServerURL == null) {
                    // Without a host match the first configured upload URL is used; an empty
                    // upload list makes get(0) throw IndexOutOfBoundsException.
                    uploadServerURL = uploadServerList.get(0);
                }
                Logger2.info(TAG, "upload Url: ", uploadServerURL.toString());
                // The upload timeout is truncated to whole seconds in the same way as the download
                // timeout.
                mSpeedTest.testUpload(uploadServerURL, uploadFileSize, (int) (uploadTimeOutInMills / 1000));
            } else {
                Logger2.warn(TAG, "Latency test doesn't performed yet");
            }
        }
    }

    /**
     * Runs only the ping stage. It forwards the started, update and completed states to a latency
     * callback and broadcasts the final outcome.
     */
    private class LatencyTest implements ISMCSpeedTestCallback {
        public ISMCLatencyTestCallback mCallback;
        public SpeedTest mSpeedTest;
        public ConnectionsProfileParser mConnProfiler;

        public LatencyTest(ISMCLatencyTestCallback callback) {
            this.mCallback = callback;
            Config config = Config.getInstance(sContext);
            mConnProfiler = config.connectionsProfiler;
            mSpeedTest = new SpeedTest(LatencyTest.this);
        }

        public void startTest() {
            mStartTime = System.currentTimeMillis();
            ArrayList<URL> latencyServerList = mConnProfiler.urls;
            mSpeedTest.testLatency(latencyServerList);
        }

        @Override
        public void onNotify(SMCSpeedTestStats smcSpeedTestStat) {
            String state = smcSpeedTestStat.getState();
            if (state.equals(LATENCY_TEST_STARTED)) {
                mCallback.onNotify(smcSpeedTestStat);
            } else if (state.equals(LATENCY_UPDATE)) {
                mCallback.onNotify(smcSpeedTestStat);
            } else if (state.equals(LATENCY_TEST_COMPLETED)) {
                Logger2.info(TAG, "Latency test completed");
                mCallback.onNotify(smcSpeedTestStat);
                broadcastSpeedTestCompleteEvent(smcSpeedTestStat, EnumSpeedTestMode.LATENCY_ONLY, TEST_STATUS_SUCCESS);
            } else if (state.equals(CONNECTION_TEST_FAILED)) {
                broadcastSpeedTestCompleteEvent(smcSpeedTestStat, EnumSpeedTestMode.LATENCY_ONLY, TEST_STATUS_FAILED);
            }
        }
    }

    /**
     * Runs the individual stages and receives the task callbacks. It keeps the per-run counters
     * and the one stats object that is reported to the callback.
     */
    private class SpeedTest implements LatencyListenerInterface, DownloadListenerInterface, UploadListenerInterface {

        /**
         * Summed durations of successful downloads since the last full batch of TASK_RUN; it is
         * divided by the batch size to estimate wall-clock time.
         */
        public long mParallelDownloadTaskTime; // Sum of parallel downloads
                                               // time

        public long mStartTestTime; // Start time of the download test

        public int mDownloadTaskCompleted;

        public int mDownloadTaskSucceed;

        public int mDownloadTaskFailed;

        /**
         * Set by the first good ping result; later latency results and pending progress posts are
         * then ignored.
         */
        public boolean mIsLatencyTestComplete;

        /**
         * Starts at the number of latency servers and drops as tasks report or fail to launch; a
         * failed ping is only reported once it reaches zero.
         */
        public int mLatencyTasksPending;

        public ISMCSpeedTestCallback mCallback;

        public SMCSpeedTestStats mSMCSpeedTestStats = new SMCSpeedTestStats(CONNECTION_TEST_STARTED);

        public SpeedTest(ISMCSpeedTestCallback callback) {
            mCallback = callback;
            mParallelDownloadTaskTime = 0;
            mStartTestTime = 0;
            mDownloadTaskCompleted = 0;
            mDownloadTaskSucceed = 0;
            mDownloadTaskFailed = 0;
        }

        @Override
        public void onUploadTestComplete(long byteCount, long timeTaken, boolean isSuccess) {
            if (!isSuccess) {
                Logger2.error(TAG, "Failed to upload");
                // For an unattended run that already downloaded over MIN_DOWNLOAD_BYTES, a failed
                // upload still reports UPLOAD_TEST_COMPLETED, so the run is graded with upload
                // totals left unchanged.
                if (!mIsUserTriggered && mSMCSpeedTestStats.getTotalDownloadBytes() > MIN_DOWNLOAD_BYTES) {
                    mSMCSpeedTestStats.setState(UPLOAD_TEST_COMPLETED);
                } else {
                    mSMCSpeedTestStats.setState(CONNECTION_TEST_FAILED);
                }
            } else {
                mSMCSpeedTestStats.setTotalUploadDataBytes(mSMCSpeedTestStats.getTotalUploadBytes() + byteCount);
                mSMCSpeedTestStats.setTotalUploadTimeTaken(mSMCSpeedTestStats.getTotalUploadTime() + timeTaken);
                Logger2.info(TAG, AppHelpers.wrapStringBuilder("Upload bytes ").append(Long.toString(byteCount)).toString(),
                        AppHelpers.wrapStringBuilder(" timeTaken ").append(Long.toString(timeTaken)).toString());

                // The average rate is only recomputed when both the byte and time totals are
                // positive.
                if (mSMCSpeedTestStats.getTotalUploadBytes() > 0
                        && mSMCSpeedTestStats.getTotalUploadTime() > 0) {
                    mSMCSpeedTestStats.setAverageUploadRate(DataHelper.calculate(
                            mSMCSpeedTestStats.getTotalUploadBytes(), mSMCSpeedTestStats.getTotalUploadTime()));
                }
                mSMCSpeedTestStats.setState(UPLOAD_TEST_COMPLETED);
            }
            mCallback.onNotify(mSMCSpeedTestStats);

        }

        @Override
        synchronized public void onUploadProgress(final long byteCount, final long timeTaken, final int progress) {
            // Posted to the main thread; the stats object is mutated there rather than on the
            // calling thread.
            mHandler.post(new Runnable() {
                public void run() {
                    Logger2.debug(TAG, "Upload bytes ", Long.toString(byteCount), " timeTaken ", Long.toString(timeTaken),
                            " progress ", Integer.toString(progress));
                    if (timeTaken > 0) {
                        mSMCSpeedTestStats.setUploadRate(DataHelper.calculate(byteCount, timeTaken));
                    }
                    mSMCSpeedTestStats.setState(UPLOAD_STATISTICS);
                    // The reported percentage never goes down, even if posts arrive out of order.
                    if (progress > mSMCSpeedTestStats.getUploadPercent()) {
                        mSMCSpeedTestStats.setUploadPercent(progress);
                    }
                    mCallback.onNotify(mSMCSpeedTestStats);
                }
            });
        }

        @Override
        public void onDownloadTestComplete(long byteCount, long timeTaken, boolean isSuccess) {
            // Runs once for each finished download task, whether it succeeded or not.
            mActiveDownloadTasksCount--;
            mDownloadTaskCompleted++;
            if (isSuccess) {
                double averageDownloadRateTemp;
                mDownloadTaskSucceed++;
                mSMCSpeedTestStats.setTotalDownloadDataBytes(mSMCSpeedTestStats.getTotalDownloadBytes() + byteCount);
                mParallelDownloadTaskTime += timeTaken;

                // Each time the success count reaches a multiple of TASK_RUN, the batch's mean
                // time is added. For example, eight successes summing 8000 add 1000 to the total
                // download time.
                if (mDownloadTaskSucceed % TASK_RUN == 0) {
                    mSMCSpeedTestStats.setTotalDownloadTimeTaken(mSMCSpeedTestStats.getTotalDownloadTime()
                            + (mParallelDownloadTaskTime / TASK_RUN));

                    averageDownloadRateTemp = DataHelper.calculate(mSMCSpeedTestStats.getTotalDownloadBytes(),
                            mSMCSpeedTestStats.getTotalDownloadTime());
                    mSMCSpeedTestStats.setAverageDownloadRate(averageDownloadRateTemp);

                    // reset mParallelDownloadTaskTime
                    mParallelDownloadTaskTime = 0;
                }
                // A success launches one replacement while fewer than MAX_TASK_RUN tasks have
                // finished, the stage is still inside its timeout, and twice this task's time,
                // read as nanoseconds and converted to seconds, fits in the timeout. For example,
                // with a 10 s limit a 4 s task (10 - 8) qualifies but a 6 s task does not. At most
                // 11 replacements can follow the first TASK_RUN.
                if (mDownloadTaskCompleted < MAX_TASK_RUN
                        && (TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mStartTestTime) < mDownloadTimeOutInSeconds)
                        && ((mDownloadTimeOutInSeconds - TimeUnit.NANOSECONDS.toSeconds(timeTaken * 2) >= 0))) {
                    // Counted before launch so the stage cannot appear finished while the
                    // replacement is starting.
                    mActiveDownloadTasksCount++;
                    DownloadTestAsyncTask downloadTestAsyncTask = new DownloadTestAsyncTask(
                            SpeedTest.this, mDownloadTimeOutInSeconds);
                    // set the task in AsyncTask list
                    downloadTestAsyncTask = ((DownloadTestAsyncTask) downloadTestAsyncTask
                                    .executeOnExecutor(mDownloadServerURL));
                    if (downloadTestAsyncTask == null) {
                        Logger2.error(TAG, "download task cannot be created");
                    } else {
                        mAsyncTaskList.add(downloadTestAsyncTask);
                    }
                }
            }
            // false case
            else {
                mDownloadTaskFailed++;
                // Reports failure when nothing is still running and every finished task has
                // failed.
                if ((mActiveDownloadTasksCount == 0) && (mDownloadTaskFailed == mDownloadTaskCompleted)) {
                    Logger2.error(TAG, "Failed to download");
                    // there is no download succeed
                    // -- the download test has been failed
                    mSMCSpeedTestStats.setState(CONNECTION_TEST_FAILED);
                    mCallback.onNotify(mSMCSpeedTestStats);
                }
            }

            // The last task to finish closes the stage. Leftover successes that do not fill a
            // batch add their mean time; for example, ten successes leave two whose times sum to
            // 3000, adding 1500.
            if (mActiveDownloadTasksCount == 0) {
                double averageDownloadRateSum;
                int remainderTasks = mDownloadTaskSucceed % TASK_RUN;

                if (mParallelDownloadTaskTime != 0 && remainderTasks != 0) {
                    mSMCSpeedTestStats.setTotalDownloadTimeTaken(mSMCSpeedTestStats.getTotalDownloadTime()
                            + (mParallelDownloadTaskTime / remainderTasks));
                }
                Logger2.info(TAG, "Download task finished ",
                        Integer.toString(mDownloadTaskCompleted),
                        " succeed task ",
                        Integer.toString(mDownloadTaskSucceed),
                        " download bytes ", Long.toString(mSMCSpeedTestStats.getTotalDownloadBytes()),
                        " timeTaken ", Long.toString(mSMCSpeedTestStats.getTotalDownloadTime()));

                // Comparing the collected data with constant
                if (mSMCSpeedTestStats.getTotalDownloadBytes() > MIN_DOWNLOAD_BYTES) {

                    averageDownloadRateSum = DataHelper.calculate(
                            mSMCSpeedTestStats.getTotalDownloadBytes(), mSMCSpeedTestStats.getTotalDownloadTime());
                    mSMCSpeedTestStats.setAverageDownloadRate(averageDownloadRateSum);

                    mSMCSpeedTestStats.setState(DOWNLOAD_TEST_COMPLETED);
                }
                // too little data downloaded
                else {
                    Logger2.error(TAG, "Download byte is too low failing the test");
                    mSMCSpeedTestStats.setState(CONNECTION_TEST_FAILED);
                }
                mCallback.onNotify(mSMCSpeedTestStats);
            }
        }

        @Override
        synchronized public void onDownloadProgress(final long byteCount, final long timeTaken, final int progress) {
            mHandler.post(new Runnable() {
                public void run() {
                    // Progress bytes and times from all parallel tasks are summed in separate PG
                    // totals that do not feed the final averages.
                    mSMCSpeedTestStats.setTotalDownloadPGDataBytes(mSMCSpeedTestStats.getTotalDownloadPGBytes()
                            + byteCount);
                    mSMCSpeedTestStats.setTotalDownloadPGTimeTaken(mSMCSpeedTestStats.getTotalDownloadPGTime()
                            + timeTaken);
                    Logger2.debug(TAG, "Download bytes ", Long.toString(mSMCSpeedTestStats.getTotalDownloadPGBytes()),
                            " timeTaken ", Long.toString(mSMCSpeedTestStats.getTotalDownloadPGTime()), " progress ",
                            Integer.toString(progress));
                    // Calculating to determine the download rate in an realistic approach
                    long averageDownloadRateTemp = mSMCSpeedTestStats.getTotalDownloadPGTime() / TASK_RUN;

                    // The bytes and the averaged time must be positive before a rate is computed.
                    // Until then, the previous download rate stays.
                    if (mSMCSpeedTestStats.getTotalDownloadPGBytes() > 0 && averageDownloadRateTemp > 0) {
                        mSMCSpeedTestStats.setDownloadRate(DataHelper.calculate(
                                mSMCSpeedTestStats.getTotalDownloadPGBytes(), averageDownloadRateTemp));
                    }

                    mSMCSpeedTestStats.setState(DOWNLOAD_STATISTICS);
                    if (progress > mSMCSpeedTestStats.getDownloadPercent()) {
                        mSMCSpeedTestStats.setDownloadPercent(progress);
                    }
                    mCallback.onNotify(mSMCSpeedTestStats);
                }
            });
        }

        /**
         * Implementing LatencyListenerInterface method for posting the latency progress
         */
        @Override
        public void onLatencyProgress(final float time) {
            mHandler.post(new Runnable() {
                public void run() {
                    // Latency updates that arrive after a winner is chosen are dropped.
                    if (!mIsLatencyTestComplete) {
                        mSMCSpeedTestStats.setState(LATENCY_UPDATE);
                        mSMCSpeedTestStats.setLatencyUpdate(time);
                        mCallback.onNotify(mSMCSpeedTestStats);
                    }
                }
            });
        }

        @Override
        public void onLatencyTestComplete(URL url, String pingOutput, boolean isSuccess) {
            // Only the first good result is used; results that arrive after it are ignored, and
            // their pending count is not decremented.
            if (!mIsLatencyTestComplete) {
                mLatencyTasksPending--;
                if (isSuccess) {
                    mIsLatencyTestComplete = true;
                    mSMCSpeedTestStats.setState(LATENCY_TEST_COMPLETED);
                    mSMCSpeedTestStats.setLatencyServer(url);
                    evaluate(pingOutput);
                    // A success counts only if parsing produced a positive minimum latency.
                    // Otherwise the code falls through and reports failure, even though later
                    // results are already locked out.
                    if (mSMCSpeedTestStats.getMinLatency() > 0) {
                        mCallback.onNotify(mSMCSpeedTestStats);
                        return;
                    }
                }
                // A failed ping is reported only once no other latency task is still running.
                if (!isSuccess && mLatencyTasksPending > 0) {
                    return;
                }
                /*
                 * If ping test is failed or went fine but complete latency calculation is not performed
                 */
                Logger2.error(TAG, "Latency test failed");
                mSMCSpeedTestStats.setState(CONNECTION_TEST_FAILED);
                mCallback.onNotify(mSMCSpeedTestStats);
            }
        }

        /**
         * Fills the latency fields from ping output. A single line is read as one round-trip time;
         * two or more lines are read as a summary line followed by a min/avg/max line.
         */
        private void evaluate(String pingOutput) {

            if (StringUtils.isNullOrEmpty(pingOutput)) {
                Logger2.error(TAG, "output cannot be empty");
                return;
            }

            String[] results = pingOutput.split("\n");
            String[] resultSplit;
            int packetReceivedIndex = 0;
            int roundTripTimeIndex = 1;

            // If there is no output
            if (results == null || results.length <= 0) {
                return;
            }

            // A single line holds only the round trip time
            if (results.length == 1) {
                String latency = "";
                try {
                    latency = results[0];
                    // Brackets and "ms" are stripped, so a line like "[42ms]" becomes "42" before
                    // NumberParser converts it to a float.
                    latency = latency.replaceAll("\\[|\\]", "");
                    if (null != latency && latency.contains("ms")) {
                        latency = latency.replace("ms", "");
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "exception:", e.getMessage());
                }
                // With one sample, the minimum, average and maximum all take the same value.
                float roundTripTime = NumberParser.getFloat(latency);
                // only one data is there, no packet loss
                mSMCSpeedTestStats.setMinLatency(roundTripTime);
                mSMCSpeedTestStats.setAverageLatency(roundTripTime);
                mSMCSpeedTestStats.setMaxLatency(roundTripTime);
            }

            else {
                String firstLine = results[packetReceivedIndex];
                String secondLine = results[roundTripTimeIndex];

                // first split the output with ", " and then split that with " " and
                // get the values
                resultSplit = firstLine.split(", ");

                // cut the fixed prefix and suffix, then split the min/avg/max values by "/"
                secondLine = secondLine.substring(23, (secondLine.length() - 2));

                // The first three slash-separated pieces become the minimum, average and maximum
                // latency.
                String[] roundTripSplit = secondLine.split("/");

                // calculate total packet sent
                mSMCSpeedTestStats.setTotalPacketsSent(NumberParser.getInteger((resultSplit[0].split(" "))[0]));
                // calculate total packet received
                mSMCSpeedTestStats.setTotalPacketsReceived(NumberParser.getInteger((resultSplit[1].split(" "))[0]));
                // calculate packet loss percent
                mSMCSpeedTestStats.setTotalPacketsLossPercent(NumberParser.getInteger((resultSplit[2].split(" "))[0]
                        .replace("%", "")));
                // Reads the second space-separated token of the fourth field, so the summary line
                // must have at least four comma-separated fields or this throws.
                mSMCSpeedTestStats.setTotalLatency(NumberParser.getInteger((resultSplit[3].split(" "))[1]
                        .replace("ms", "")));

                mSMCSpeedTestStats.setMinLatency(NumberParser.getFloat(roundTripSplit[0]));
                mSMCSpeedTestStats.setAverageLatency(NumberParser.getFloat(roundTripSplit[1]));
                mSMCSpeedTestStats.setMaxLatency(NumberParser.getFloat(roundTripSplit[2]));
            }
        }


        public void testDownload(URL url, long timoutInMilliSeconds) {
            Logger2.info(TAG, "testDownload");
            // Init parallel threads for testing download.
            mSMCSpeedTestStats.setState(DOWNLOAD_TEST_STARTED);
            mCallback.onNotify(mSMCSpeedTestStats);

            // The stage start is recorded before any task is launched, so every replacement check
            // measures from the same point.
            mStartTestTime = System.nanoTime();

            // Set download timeout
            mDownloadTimeOutInSeconds = timoutInMilliSeconds;
            mDownloadServerURL = url;

            // Launches TASK_RUN tasks at once. When launching returns null the task is not
            // tracked, but it stays counted as active.
            for (int i = 0; i < TASK_RUN; i++) {
                mActiveDownloadTasksCount++;
                DownloadTestAsyncTask downloadTestAsyncTask = new DownloadTestAsyncTask(
                        SpeedTest.this, mDownloadTimeOutInSeconds);
                /* set the task in AsyncTask list */
                downloadTestAsyncTask = ((DownloadTestAsyncTask) downloadTestAsyncTask
                        .executeOnExecutor(url));
                if (downloadTestAsyncTask == null) {
                    Logger2.error(TAG, "download task cannot be created");
                } else {
                    mAsyncTaskList.add(downloadTestAsyncTask);
                }
            }
        }

        public void testUpload(URL url, int uploadSizeInBytes, int timoutInMilliSeconds) {
            Logger2.info(TAG, "testUpload");
            mSMCSpeedTestStats.setUploadServer(url);
            mSMCSpeedTestStats.setState(UPLOAD_TEST_STARTED);
            mCallback.onNotify(mSMCSpeedTestStats);

            // UploadTest gets this object as its listener, so its progress and completion come
            // back to onUploadProgress and onUploadTestComplete.
            UploadTest uploadTest = new UploadTest(sContext, uploadSizeInBytes, timoutInMilliSeconds, this);
            mUploadQualityAsync = uploadTest.testStart(url);
            if (mUploadQualityAsync == null) {
                Logger2.error(TAG, "upload task cannot be created");
            } else {
                mAsyncTaskList.add(mUploadQualityAsync);
            }
        }

        public void testLatency(ArrayList<URL> latencyServerList) {
            Logger2.info(TAG, "testLatency");
            // Reset at the start so the same SpeedTest can run its latency stage again.
            mIsLatencyTestComplete = false;
            mLatencyTasksPending = latencyServerList.size();

            LatencyAsyncTask latencyAsyncTask = null;

            mSMCSpeedTestStats.setStartTime();
            // An empty server list fails the run at once without launching any task.
            if (latencyServerList.isEmpty()) {
                Logger2.warn(TAG, "no urls configured");
                mSMCSpeedTestStats.setState(CONNECTION_TEST_FAILED);
                mCallback.onNotify(mSMCSpeedTestStats);
            } else {
                mSMCSpeedTestStats.setState(LATENCY_TEST_STARTED);
                mCallback.onNotify(mSMCSpeedTestStats);
                // One task is launched per server, all at the same time; whichever succeeds first
                // becomes the latency server.
                for (URL latencyServer : latencyServerList) {
                    latencyAsyncTask = new LatencyAsyncTask(this);

                    // set the task in AsyncTask list
                    latencyAsyncTask = ((LatencyAsyncTask) latencyAsyncTask
                            .executeOnExecutor(latencyServer));
                    if (latencyAsyncTask == null) {
                        Logger2.error(TAG, "latency task cannot be created");
                        // A task that could not be launched will never report back, so it is
                        // removed from the pending count.
                        mLatencyTasksPending--;
                    } else {
                        mAsyncTaskList.add(latencyAsyncTask);
                    }
                }
            }
        }
    }

    /**
     * Sets the mode to LATENCY_ONLY and captures the active network before running only the ping
     * stage.
     */
    public void startLatencyTest(final ISMCLatencyTestCallback callback) {
        mTestMode = EnumSpeedTestMode.LATENCY_ONLY;
        mBaseNetwork = mConnectionManagerSM.getActiveNetwork();
        LatencyTest latencyTest = new LatencyTest(callback);
        latencyTest.startTest();
    }

    /**
     * Always runs with FULL_TEST, so the fullTest limits are used whether or not the run was
     * user-triggered.
     */
    public void startTest(final ISMCSpeedTestCallback callback) {
        mTestMode = EnumSpeedTestMode.FULL_TEST;
        mBaseNetwork = mConnectionManagerSM.getActiveNetwork();
        CompleteSpeedTest completeSpeedTest = new CompleteSpeedTest(callback, mTestMode);
        completeSpeedTest.startTest();
    }

    /**
     * Uses the given mode; any mode other than FULL_TEST picks the miniTest limits for an
     * unattended run.
     */
    public void startTest(final ISMCSpeedTestCallback callback, EnumSpeedTestMode enumSpeedTestMode) {
        mTestMode = enumSpeedTestMode;
        mBaseNetwork = mConnectionManagerSM.getActiveNetwork();
        CompleteSpeedTest completeSpeedTest = new CompleteSpeedTest(callback, mTestMode);
        completeSpeedTest.startTest();
    }
}
