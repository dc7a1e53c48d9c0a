/*
 * Runs one timed HTTP GET download on the shared pool, counting received bytes and elapsed
 * nanoseconds without keeping the data. Progress goes to the listener from the worker thread while
 * reading; the final totals go to onDownloadTestComplete from onPostExecute. The static counter
 * mTaskCount tracks how many downloads are in flight across all instances, so the last one to
 * finish reports 100 percent and a timed-out one can compute its share of the remaining progress.
 */
package com.fendatro.smartconnect.connection.speedtest;

import app.device.state.Logger2;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * File download Async Class
 *
 */
public class DownloadTestAsyncTask extends
ConnectionQualityAsync<URL, Integer, ConnectionQualityResult>
{
   public static String TAG = "OM.DownloadAsyncTask";
   /**
    * Incremented in onPreExecute and decremented once as a download ends; cancellation resets it
    * to 0 instead.
    */
   public static final AtomicInteger mTaskCount = new AtomicInteger();
   /**
    * Compared with whole elapsed seconds using a strict greater-than, so a limit of 10 stops the
    * download once 11 whole seconds have passed.
    */
   public final long mTimeoutInSeconds;
   public DownloadListenerInterface mDownloadCallbackInterface;

   public DownloadTestAsyncTask(DownloadListenerInterface downloadCallbackInterface, long timeoutInSeconds)
   {
      mDownloadCallbackInterface = downloadCallbackInterface;
      mTimeoutInSeconds = timeoutInSeconds;
   }
   
   @Override
   public ConnectionQualityResult doInBackground(URL... params)
   {
      // Only the first URL is downloaded; an empty array throws ArrayIndexOutOfBoundsException.
      URL dFile = params[0];
      return downloadFile(dFile);
   }

   @Override
   public void onPreExecute()
   {
      super.onPreExecute();
      mTaskCount.getAndIncrement();
   }

   @Override
   public void onPostExecute(ConnectionQualityResult result)
   {
      super.onPostExecute(result);
      if (mDownloadCallbackInterface != null)
      {
         long dataBytes = 0;
         long timeTaken = 0;
         boolean status = false;
         // A null result is reported as 0 bytes, 0 time and failure.
         if (result != null)
         {
            dataBytes = result.getDataBytes();
            timeTaken = result.getTimeTaken();
            status = result.getStatus();
         }
         Logger2.i(TAG, "download data: ", Long.toString(dataBytes), "timeTaken: ", Long.toString(timeTaken), "result: ", Boolean.toString(status));
         
         mDownloadCallbackInterface.onDownloadTestComplete(dataBytes,
               timeTaken, status);
      }
   }

   private void closeInputStream(BufferedInputStream stream)
   {
      if (stream != null)
      {
         try
         {
            stream.close();
         }
         catch (Exception e)
         {
            Logger2.e(TAG, "Exception:", e.getMessage());
         }
      }
   }

   private void closeOutputStream(ByteArrayOutputStream stream)
   {
      if (stream != null)
      {
         try
         {
            stream.close();
         }
         catch (Exception e)
         {
            Logger2.e(TAG, "Exception:", e.getMessage());
         }
      }
   }

   private ConnectionQualityResult downloadFile(URL url)
   {
      Logger2.i(TAG, "downloadFile: ", url.toString());
      boolean status = false;
      byte[] baf = new byte[DataHelper.BYTE * 4];

      long actualSize = 0;
      long timeTakenNanos = 0;
      long startTimeNanos = 0;
      long endTimeNanos = 0;

      // set when progress was reported on the previous read
      boolean initialdelay = false;
      HttpURLConnection ucon = null;
      try
      {
         ucon = (HttpURLConnection) url.openConnection();
         // Success is assumed once the connection object exists; only an IOException or
         // OutOfMemoryError before any byte arrives sets it back to false, so a partial download
         // still reports true.
         status = true;
         ucon.setRequestMethod("GET");
         ucon.setConnectTimeout(SOCKET_TIMEOUT);
         // Connect timeout is 5,000 ms and read timeout 4,000 ms.
         ucon.setReadTimeout(SOCKET_TIMEOUT - 1000);
         
         ucon.connect();
         BufferedInputStream bis = new BufferedInputStream(
               ucon.getInputStream());
         // HttpURLConnection returns -1 here when the server sends no length.
         int contentLength = ucon.getContentLength();
         
         int current;
         long timeElasped = 0;
         int deltaProgress = 0;
         long tempTimeTaken = 0;

         // save start time.
         startTimeNanos = System.nanoTime();
         tempTimeTaken = startTimeNanos;

         while ((current = bis.read(baf)) > 0)
         {
            // After a progress report the next chunk starts a new interval, so reports come about
            // once per second of reading.
            if (initialdelay)
            {
               // start a new progress interval
               tempTimeTaken = System.nanoTime();
            }

            // write to memory
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(baf, 0, current);
            actualSize += current;
            // save end time
            endTimeNanos = System.nanoTime();
            timeTakenNanos = endTimeNanos - startTimeNanos;
            // Example: 50,000 of 200,000 bytes gives 25.
            deltaProgress = (int) ((actualSize * 100) / (contentLength));
            timeElasped = TimeUnit.NANOSECONDS.toSeconds(timeTakenNanos);

            if (timeElasped > mTimeoutInSeconds)
            {
               // partially downloaded data
               Logger2.i(TAG, "download timeout");
               // Uses the count before decrementing to report this task's share of the remaining
               // progress, then drops the task from the count; with 2 running at 40 percent it
               // reports 40 + 60/2 = 70. The partial result is returned as a success.
               onDownloadProgress(actualSize, timeTakenNanos, getDeltaProgress(mTaskCount.getAndDecrement(), deltaProgress));
               closeInputStream(bis);
               closeOutputStream(baos);
               return new ConnectionQualityResult(actualSize, timeTakenNanos, true);
            }

            if (TimeUnit.NANOSECONDS
                  .toSeconds(endTimeNanos - tempTimeTaken) >= 1)
            {
               // Device is reporting back progress
               onDownloadProgress(actualSize, timeTakenNanos, deltaProgress);
               initialdelay = true;
            }
            else
            {
               initialdelay = false;
            }

            closeOutputStream(baos);

            // Cancellation is checked after each chunk; the finally block still disconnects.
            if (isCancelled())
            {
               Logger2.i(TAG, "cancelled download");
               // force cancellation
               mTaskCount.set(0);
               closeInputStream(bis);
               return null;
            }
         }

         // The final time includes the last read, which returned end of stream.
         timeTakenNanos = System.nanoTime() - startTimeNanos;
         closeInputStream(bis);
         status = true;
      }
      catch (IOException ioe)
      {
         if(actualSize == 0) {
            status = false;
         } 
         Logger2.e(TAG, String.format("IOException", ioe.getMessage()));
      }
      catch (OutOfMemoryError ex)
      {
         if(actualSize == 0) {
            status = false;
         } 
         Logger2.e(TAG, String.format("OutOfMemoryError", ex.getMessage()));
      }
      finally
      {
         // Runs on every exit, including the timeout and cancellation returns inside the loop.
         if (ucon != null)
         {
            ucon.disconnect();
         }
      }

      // getAndDecrement returns the count before decrementing, so 1 means no other download is
      // still running and this one reports 100 percent. Failed downloads also pass through here.
      int numberOfDownloads = mTaskCount.getAndDecrement();

      if (numberOfDownloads == 1)
      {
         onDownloadProgress(actualSize, timeTakenNanos, 100);
      }

      return new ConnectionQualityResult(actualSize, timeTakenNanos, status);
   }

   private void onDownloadProgress(long actualSize, long tempTimeTaken,
         int deltaProgress)
   {
      if (mDownloadCallbackInterface != null)
      {
         mDownloadCallbackInterface.onDownloadProgress(actualSize, tempTimeTaken,
               deltaProgress);
      }
   }


}
