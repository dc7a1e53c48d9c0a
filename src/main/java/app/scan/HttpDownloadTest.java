/*
 * Downloads one HTTP resource as one worker of a speed test and counts the bytes it receives, so
 * the shared SpeedTest machinery can measure throughput. singleTest builds an OkHttp client with
 * connect and write timeouts of timeoutMillis. When a Network is passed on API 21 or later, the
 * client uses that network's sockets. It requests the URL held in name and, once the response has
 * arrived, calls startAfterLatch with the shared latch. It then streams the body through buffer
 * until the stream ends, the content length is reached or the test is stopped.
 */
package app.scan;

import android.net.Network;
import android.util.Log;

import app.scan.config.TcpConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

public class HttpDownloadTest extends SpeedTest {
  public final static String TAG = "r";
  /**
   * Reused for every read; its length, config.downloadBufferSize, caps how many bytes one
   * input.read call can return.
   */
  public final byte[] buffer;

  @Override
  public String getTag() {
    return TAG;
  }

  public HttpDownloadTest(TcpConfiguration config, final TestListener listener) {
    super(config, listener, null);
    buffer = new byte[config.downloadBufferSize];
  }

  public HttpDownloadTest(TcpConfiguration config, final TestListener testListener, int[] intervals) {
    super(config, testListener, intervals);
    buffer = new byte[config.downloadBufferSize];
  }

  @Override
  public boolean singleTest(Network network, CountDownLatch latch) throws IOException, InterruptedException {
    Log.d(TAG, "singleTest() called");

    final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS);
    final Request request = new Request.Builder().url(this.name).build();
    if (null != network) {
      if (SDK_INT >= LOLLIPOP) {
        SocketFactory factory = network.getSocketFactory();
        clientBuilder.socketFactory(factory);
      }
    }

    final OkHttpClient client = clientBuilder.build();

    try {
      try (Response response = client.newCall(request).execute()) {
        try (final InputStream input = response.body().byteStream()) {

          // OkHttp reports -1 when the length is unknown, so the contentLength >= 0 check then
          // leaves only end of stream or a stop to end the loop.
          final long contentLength = response.body().contentLength();
          // Called only once the response has arrived, so the time spent connecting has already
          // passed at this point.
          startAfterLatch(latch);

          // Starts at 0 so the first pass adds nothing; each later pass checks the limits and then
          // adds the chunk just read in the loop condition.
          int read = 0;
          do {
            if ((contentLength >= 0 && getDownloaded() >= contentLength)
                    || this.isStopped()) {
              break;
            }

            // MultiThreadTransfer switches useAltCounter on once every worker has started, so from
            // then on bytes go to altBytesCounter.
            if (useAltCounter) {
              altBytesCounter += read;
            } else {
              bytesCounter += read;
            }

          } while ((read = input.read(buffer)) != -1);

        } catch (Exception e) {
          // A failure while reading ends this test with false instead of propagating.
          Log.e(TAG, e.getMessage(), e);
          return false;
        }
      }
      return true;
    } catch (Exception e) {
      // A failed request or a failed close marks the test failed and counts the latch down, so
      // workers waiting on it are not held by this one. onStart then lets the listener recheck
      // whether all workers have started before the exception is rethrown.
      failed = true;
      latch.countDown();
      latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
      listener.onStart(this);
      Log.e(TAG, e.getMessage(), e);
      throw e;
    }
  }
}
