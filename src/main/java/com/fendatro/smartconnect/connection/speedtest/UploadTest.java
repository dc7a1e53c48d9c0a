/*
 * Measures upload throughput by POSTing zero-filled multipart data to a URL for about
 * mTimeoutInSeconds seconds, then reporting progress and a final result to an
 * UploadListenerInterface. testStart launches the background UploadTestAsyncTask and, on a Timer
 * thread, waits for its result for the timeout plus EXTRA_TIME_IN_SEC; every outcome of that wait
 * ends in one onTestCompleted call. While uploading, the task writes the byte count and elapsed
 * time into mBytesUploaded and mUploadTimeInNano. PeriodicRunnable reads those fields on the main
 * thread every 500 ms to report percent progress. stopUpdateTimer ends those reports and is called
 * from the task, its cleanup hook and the timeout path.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.device.state.Logger2;
import app.util.AppHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UploadTest {

    /**
     * Logs Caller Information
     */
    public static String TAG = "OM.UploadTest";

    /**
     * Grace period added to mTimeoutInSeconds when testStart waits for the task's result, because
     * the upload loop itself runs until about mTimeoutInSeconds; a 10 s timeout gives a 12 s wait.
     */
    public static final int EXTRA_TIME_IN_SEC = 2;
    /**
     * Created once in the constructor; testStart executes this same object and returns it to the
     * caller.
     */
    public UploadTestAsyncTask mUploadTestAsyncTask;

    /**
     * Maintains the runnable that runs periodically to update progress of the upload operation.
     */
    public PeriodicRunnable mPeriodicRunnable;

    /**
     * Size of data being uploaded.
     */
    public int mSizeInBytes = 0;

    /**
     * Timeout for upload operation.
     */
    public final int mTimeoutInSeconds;
    /**
     * May be null; both listener forwarders check before calling it.
     */
    public UploadListenerInterface mUploadInterface;
    public Timer mUploadTimer;
    /**
     * Bound to the main looper of the given Context, so PeriodicRunnable runs on the main thread.
     */
    public final Handler mHandler;
    public int mUploadPercent;
    /**
     * Written by the upload task on its background thread and read by the main-thread runnable and
     * the Timer thread, together with mUploadTimeInNano.
     */
    public long mBytesUploaded;
    public long mUploadTimeInNano;

    public UploadTest(Context context, int size, int timeOutInSeconds, UploadListenerInterface listenerInterface) {
        mHandler = new Handler(context.getMainLooper());
        mUploadInterface = listenerInterface;
        mSizeInBytes = size;
        mTimeoutInSeconds = timeOutInSeconds;
        mUploadTestAsyncTask = new UploadTestAsyncTask();
        mPeriodicRunnable = new PeriodicRunnable();
        mUploadTimer = new Timer();
        mUploadPercent = 0;
        mUploadTimeInNano = 0;
        mBytesUploaded = 0;
    }
    public ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> testStart(URL serverPath) {
        mUploadTestAsyncTask.executeOnExecutor(serverPath);

        // A delay of 0 runs the wait at once on the Timer's own thread, so testStart returns
        // without blocking.
        mUploadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ConnectionQualityResult result = null;
                long timeTaken = 0;
                boolean status = false;
                long uploadDate = 0;
                long startTimeInNano = System.nanoTime();
                try {
                    //Wait for necessary extra time before calling cancel
                    result = mUploadTestAsyncTask.get(mTimeoutInSeconds + EXTRA_TIME_IN_SEC, TimeUnit.SECONDS);
                    // A null result leaves the defaults, so the listener receives 0 bytes, 0 ns
                    // and false.
                    if (result != null) {
                        uploadDate = result.getDataBytes();
                        timeTaken = result.getTimeTaken();
                        status = result.getStatus();
                        //report uploadDate TimeTaken and status
                        Logger2.info(TAG,"upload date: " , Long.toString(uploadDate),"time Taken" ,Long.toString(timeTaken),"result: " ,Boolean.toString(status));
                    }
                } catch (InterruptedException ex) {
                    // For interruption, task failure or cancellation the defaults also stand and
                    // the listener gets 0, 0, false.
                    Logger2.error(TAG,"InterruptedException " + ex.toString());
                } catch (ExecutionException ex) {
                    Logger2.error(TAG,"ExecutionException " + ex.toString());
                } catch (CancellationException ex) {
                    Logger2.error(TAG,"CancellationException " + ex.toString());
                } catch (TimeoutException ex) {
                    Logger2.error(TAG,"TimeoutException " + ex.toString());
                    // On timeout, elapsed time is measured from when this wait began, not from the
                    // task's own start time.
                    timeTaken = System.nanoTime() - startTimeInNano;

                    //If timeout, Stop the timer task that periodically calls onUploadProgress from main thread
                    stopUpdateTimer();

                    //Report the final progress.
                    onUploadProgress(mBytesUploaded, timeTaken, 100);

                    //Consider the call as completed
                    status = true;
                    // Uses whatever byte count the task last recorded, so a timed-out run still
                    // reports a partial total.
                    uploadDate = mBytesUploaded;
                } finally {
                    //Notify listener on completion
                    onTestCompleted(uploadDate, timeTaken, status);
                }
            }
        }, 0);
        return mUploadTestAsyncTask;
    }

    private class UploadTestAsyncTask extends ConnectionQualityAsync<URL, Integer, ConnectionQualityResult> {

        /**
         * Logs Caller Information
         */
        public String TAG = "OM.UploadTestAsyncTask";

        @Override
        public void doCleanUp() {
            Logger2.debug(TAG, "doCleanUp");
            // Ends progress reports through the same path the upload code uses.
            stopUpdateTimer();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public ConnectionQualityResult doInBackground(URL... params) {
            // Only the first URL is used.
            URL hostUrl = params[0];
            return uploadData(hostUrl);
        }

        @Override
        public void onPostExecute(ConnectionQualityResult result) {
            super.onPostExecute(result);

            if (result != null) {
                long uploadDate = result.getDataBytes();
                long timeTaken = result.getTimeTaken();
                boolean status = result.getStatus();
                Logger2.info(TAG, "onPostExecute upload date: ", Long.toString(uploadDate),"time Taken",Long.toString(timeTaken),"result: ",Boolean.toString(status));
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
        }


        private ConnectionQualityResult uploadData(URL hostUrl) {


            // Part file name, for example File followed by the current millisecond time and .bin.
            String attachmentName = AppHelpers.wrapStringBuilder("File").append(System.currentTimeMillis()).append(".bin").toString();
            String crlf = "\r\n";
            String twoHyphens = "--";
            String boundary = Long.toHexString(SystemClock.elapsedRealtime());

            HttpURLConnection urlConnection = null;
            ByteArrayInputStream inputStream = null;
            DataOutputStream outputStream = null;

            // Resets the shared counters so progress from any earlier run is not reported.
            mUploadTimeInNano = 0;
            mBytesUploaded = 0;

            // Stays true unless an IOException or OutOfMemoryError is caught.
            boolean completedProperly = true;

            try {
                urlConnection = (HttpURLConnection) hostUrl.openConnection();

                // Connect may take up to 5 s, and each read on the connection up to 1 s.
                urlConnection.setConnectTimeout(5000);//set timeout for UploadTest operation
                urlConnection.setReadTimeout(1000);

                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);

                // Set HTTP method to POST.
                String headerReverseDelimiter = "---------------------------" + boundary;
                String attachmentFileName = "Content-Disposition: form-data; name=\"media\";filename=\"" + attachmentName + "\"" + crlf;
                // Closing delimiter: the boundary with a trailing "--", written after the data.
                String lineEnd = twoHyphens + headerReverseDelimiter + twoHyphens + crlf;
                // Chunk length 0 selects the default chunk size, so the body streams without a
                // known total length instead of being buffered whole.
                urlConnection.setChunkedStreamingMode(0);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + (headerReverseDelimiter));

                // startTime is taken before getOutputStream, so connection setup counts toward
                // elapsed time.
                long startTime = System.nanoTime();
                outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.writeBytes(twoHyphens + (headerReverseDelimiter) + crlf);
                outputStream.writeBytes(attachmentFileName);

                // Counts header-writing time, so the loop condition below already includes it on
                // its first check.
                mUploadTimeInNano += (System.nanoTime() - startTime);

                // The timeout is checked only between whole arrays, while the inner loop checks
                // only cancellation, so elapsed time can overshoot by the time needed to send one
                // array.
                while (!isCancelled() && mUploadTimeInNano < TimeUnit.SECONDS.toNanos(mTimeoutInSeconds)) {
                    // A fresh zero-filled array of mSizeInBytes is sent on every pass.
                    byte[] data = new byte[mSizeInBytes];

                    inputStream = new ByteArrayInputStream(data);
                    // Chunks are capped at 0x4000 (16384) bytes; a 40000-byte array goes out as
                    // 16384, 16384 and 7232, after which read returns no positive count and the
                    // inner loop ends.
                    int bytesAvailable = Math.min(inputStream.available(), 0x4000);
                    byte[] buffer = new byte[bytesAvailable];
                    int bytesRead = inputStream.read(buffer);

                    while (bytesRead > 0) {

                        outputStream.write(buffer, 0, bytesRead);

                        // Replaced, not added to, with the total time since startTime.
                        mUploadTimeInNano = (System.nanoTime() - startTime);

                        // Progress reports begin only once a full second has passed, and
                        // sendUploadProgress posts the runnable only the first time.
                        if (TimeUnit.NANOSECONDS.toSeconds(mUploadTimeInNano) >= 1) {
                            mPeriodicRunnable.sendUploadProgress();
                        }
                        if (!isCancelled()) {

                            outputStream.flush();
                            // size counts every byte written through this stream, multipart header
                            // included, and stays at Integer.MAX_VALUE once it overflows; the
                            // check keeps the last real count.
                            int uploadedDataSize = outputStream.size();

                            Logger2.debug(TAG,"upload a chunk ",Integer.toString(uploadedDataSize));

                            if (uploadedDataSize != Integer.MAX_VALUE) {
                                mBytesUploaded = uploadedDataSize;
                            }
                            bytesAvailable = Math.min(inputStream.available(), 0x4000);

                            buffer = new byte[bytesAvailable];
                            bytesRead = inputStream.read(buffer, 0, bytesAvailable);
                        } else {
                            //Write Final data (boundaries and EndOfLine)
                            outputStream.writeBytes(crlf);
                            outputStream.writeBytes(lineEnd);
                            outputStream.flush();

                            int uploadedDataSize = outputStream.size();

                            Logger2.info(TAG,"Task Cancelled uploadCount ",Integer.toString(uploadedDataSize));

                            //Store only finite size as byte count.
                            if (uploadedDataSize != Integer.MAX_VALUE) {
                                mBytesUploaded = uploadedDataSize;
                            }

                            // Returning here still runs the outer finally, which recounts, closes
                            // again and disconnects; the returned result holds the count taken
                            // just above, with status true.
                            closeInputStream(inputStream);
                            closeOutputStream(outputStream);

                            //Stop the time that triggers onUploadProgress after stopping all streams.
                            stopUpdateTimer();

                            Logger2.warn(TAG,"Upload time " + Long.toString(mUploadTimeInNano));

                            //if UploadTest is cancelled return the result gathered so far.
                            return new ConnectionQualityResult(mBytesUploaded, mUploadTimeInNano, true);

                        }
                    }

                    // Refreshed before the outer condition is checked again.
                    mUploadTimeInNano = (System.nanoTime() - startTime);
                }

                //Write Final data (boundaries and EndOfLine)
                outputStream.writeBytes(crlf);
                outputStream.writeBytes(lineEnd);
                outputStream.flush();

            } catch (IOException e) {
                Logger2.error(TAG,"IOException: " + e.getMessage());
                // Connect and read timeouts surface as IOException subclasses and so mark the run
                // as not completed properly.
                completedProperly = false;
            } catch (Exception e) {
                // Other exceptions are logged, but completedProperly stays true.
                Logger2.error(TAG,"Exception:" ,e.getMessage());
            } catch (OutOfMemoryError e) {
                Logger2.error(TAG,"OutOfMemoryError: " ,e.getMessage());
                completedProperly = false;
            } finally {
                // Records the final count even after a failure; if the stream never opened, the
                // count is 0.
                int bytesWritten = outputStream != null ? outputStream.size() : 0;
                Logger2.info(TAG,"Task completed uploadCount ",Integer.toString(bytesWritten));
                //Store only finite size as byte count.
                if (bytesWritten != Integer.MAX_VALUE) {
                    mBytesUploaded = bytesWritten;
                }
                closeInputStream(inputStream);
                closeOutputStream(outputStream);
                // Disconnecting from the urlConnection
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            Logger2.info(TAG,"Exiting upload task");
            //Stop the time that triggers onUploadProgress
            stopUpdateTimer();
            return new ConnectionQualityResult(mBytesUploaded, mUploadTimeInNano, completedProperly);
        }

        /**
         * Failures while closing are logged and swallowed, so cleanup continues.
         */
        private void closeOutputStream(DataOutputStream outputStream) {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    Logger2.error(TAG,"Exception:" ,e.getMessage());
                }
            }
        }

        private void closeInputStream(ByteArrayInputStream inputStream) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    Logger2.error(TAG,"Exception:" ,e.getMessage());
                }
            }
        }
    }

    private class PeriodicRunnable implements Runnable {
        /**
         * mStart is never reset, so the runnable is posted at most once per instance; mStop, set
         * by stop, prevents any reposting after that.
         */
        public boolean mStart;
        public boolean mStop;

        public PeriodicRunnable() {
            mStart = false;
            mStop = false;
        }

        private void sendUploadProgress() {
            if (mStart == false) {
                mStart = true;
                mHandler.post(this);
                Logger2.info(TAG,"schedule upload runnable");
            }
        }

        @Override
        public void run() {
            //update Progress and reschedule every 500 ms
            int timeInSeconds = (int) TimeUnit.NANOSECONDS.toSeconds(mUploadTimeInNano);
            // Example with a 10 s timeout: 3.7e9 ns truncates to 3 s, and 3 * 100 / 10 gives 30.
            mUploadPercent = (timeInSeconds * 100 / mTimeoutInSeconds);

            // Post-increment: the listener gets 30 while the field becomes 31, so a reported 99
            // already sets the field to 100 and ends the updates.
            onUploadProgress(mBytesUploaded, mUploadTimeInNano, mUploadPercent++);

            if (mUploadPercent >= 100) {
                //Progress reached 100%, stop the runnable
                mHandler.removeCallbacks(this);
            } else {
                // Reposts only while not stopped; stopUpdateTimer sets the flag in case this run
                // was already executing when removeCallbacks ran.
                if (mStop == false) {
                    //schedule the upload progress again only if it is not stopped
                    mHandler.postDelayed(this, 500);
                }
            }
        }

        public void stop() {
            mStop = true;
        }
    }


    /**
     * Requests cancellation with interruption, then stops progress reports.
     */
    private void cancelUploadTask() {
        this.mUploadTestAsyncTask.cancel(true);
        stopUpdateTimer();
    }

    /**
     * Called from the main thread by the runnable and from the Timer thread on timeout.
     */
    private void onUploadProgress(long bytesUploaded, long elapsedTimeInNanoSec, int uploadPercent) {
        if (mUploadInterface != null) {
            mUploadInterface.onUploadProgress(bytesUploaded, elapsedTimeInNanoSec, uploadPercent);
        }
    }

    private void stopUpdateTimer() {
        mPeriodicRunnable.stop();
        // removeCallbacks drops a pending post, while the flag set just above stops a run in
        // progress from posting itself again.
        mHandler.removeCallbacks(mPeriodicRunnable);
    }

    /**
     * Called exactly once per testStart, from the finally block on the Timer thread.
     */
    private void onTestCompleted(long dataTransferred, long elapsedTimeInNanoSec, boolean completedProperly) {
        if (mUploadInterface != null) {
            mUploadInterface.onUploadTestComplete(dataTransferred, elapsedTimeInNanoSec, completedProperly);
        }
        else {
            Logger2.info(TAG,"Callback interface is null");
        }
    }
}
