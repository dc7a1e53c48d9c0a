/*
 * Streams upload data for an HTTP speed test. writeTo waits for all tests at the latch, then
 * writes the same chunk repeatedly until the test stops, adding the sizes to whichever byte
 * counter the test selects.
 */
package app.scan;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okio.BufferedSink;

/**
 * Request body that streams the upload data of a test
 */
public class UploadBody extends RequestBody {
    public final HttpSpeedTest test;
    public final byte[] source;
    public final CountDownLatch latch;
    public final byte[] buffer;

    public UploadBody(HttpSpeedTest test, byte[] source, CountDownLatch latch, byte[] buffer) {
        this.test = test;
        this.source = source;
        this.latch = latch;
        this.buffer = buffer;
    }

    @Override
    public MediaType contentType() {
        return MultipartBody.FORM;
    }

    @Override
    public void writeTo(BufferedSink bufferedSink) throws IOException {

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(source);
             OutputStream outputStream = bufferedSink.outputStream()) {

            test.startAfterLatch(latch);

            int bytesRead = 0;
            // Each count is added before the next write, so after n writes the counter holds n-1
            // chunks. For example, 3 writes of 8192 bytes count 16384.
            while (inputStream.available() > 0 && !test.isStopped()) {
                // count the bytes of the previously sent chunk
                if (test.useAltCounter) {
                    test.altBytesCounter += bytesRead;
                } else {
                    test.bytesCounter += bytesRead;
                }

                bytesRead = inputStream.read(buffer);
                outputStream.write(buffer);
                outputStream.flush();
                // Reading a full chunk leaves nothing available, so the stream is reset to its
                // default mark at 0 and the loop never runs out of data.
                if (inputStream.available() < HttpSpeedTest.getChunkSize(test))
                    inputStream.reset();

            }
        } catch (InterruptedException error) {
            // If the wait at the latch is interrupted, the error is logged and the body ends
            // without writing data.
            Log.e(HttpSpeedTest.TAG, error.getMessage(), error);
        }
    }
}
