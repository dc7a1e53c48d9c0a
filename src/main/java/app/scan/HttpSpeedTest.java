/*
 * Runs an HTTP upload speed test. singleTest posts one streaming request to the configured URL and
 * blocks until it ends, while UploadBody keeps writing chunk-sized data and advances the byte
 * counters that the base class reports from. UploadBody reads the chunk size, taken from the
 * upload buffer size, through getChunkSize.
 */
package app.scan;

import android.net.Network;
import android.os.Build;
import android.util.Log;

import app.scan.config.TcpConfiguration;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpSpeedTest extends SpeedTest {
    public static final String TAG = "H";
    public final int chunkSize;

    @Override
    public String getTag() {
        return TAG;
    }

    public HttpSpeedTest(TcpConfiguration tcpConfiguration, TestListener testListener) {
        super(tcpConfiguration, testListener, null);
        this.chunkSize = tcpConfiguration.uploadBufferSize;
    }

    public HttpSpeedTest(TcpConfiguration tcpConfiguration, TestListener testListener, int[] intervals) {
        super(tcpConfiguration, testListener, intervals);
        this.chunkSize = tcpConfiguration.uploadBufferSize;
    }

    public static int getChunkSize(HttpSpeedTest httpSpeedTest) {
        return httpSpeedTest.chunkSize;
    }

    @Override
    public boolean singleTest(Network network, CountDownLatch countDownLatch) throws IOException {
        Log.d(TAG, "singleTest() called");
        byte[] source = new byte[this.chunkSize];
        byte[] buffer = new byte[this.chunkSize];

        OkHttpClient.Builder newBuilder = new OkHttpClient.Builder()
                .connectTimeout(this.timeoutMillis, TimeUnit.MILLISECONDS)
                .readTimeout(this.timeoutMillis, TimeUnit.MILLISECONDS)
                .writeTimeout(this.timeoutMillis, TimeUnit.MILLISECONDS);

        UploadBody requestBody = new UploadBody(this, source, countDownLatch, buffer);

        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(this.name)
                .post(requestBody)
                .build();

        // On API 21 and later the client opens its sockets through the given network, so the
        // upload goes over that network. With a null network, normal routing applies.
        if (network != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                newBuilder.socketFactory(network.getSocketFactory());
            }
        }
        okhttp3.OkHttpClient client = newBuilder.build();
        try {
            // execute() blocks until the body has been streamed and a response received. The
            // response is only closed; its content is not read.
            okhttp3.Response response = client.newCall(request).execute();
            if (response != null) {
                response.close();
            }
            return true;
        } catch (Exception e) {
            // Setting failed stops reportUiUpdate from sending UI samples. Rethrowing lets the
            // Observable in SpeedTest.start pass the error to TestSubscriber.
            this.failed = true;
            Log.e(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
