/*
 * Uploads one measurement per subscription. Each subscribe enqueues a fresh sendMeasurement call
 * on the authenticated service, and UploadCallback turns the reply into the emitted result.
 */
package app.registration.api;

import io.reactivex.Observable;
import io.reactivex.Observer;

public class SendMeasurementObservable extends Observable<Boolean> {
    public final BackendClient client;
    /**
     * Holds the text that is uploaded; sendMeasurementData passes the measurement JSON here.
     */
    public final String deviceId;

    public SendMeasurementObservable(BackendClient client, String deviceId) {
        super();
        this.client = client;
        this.deviceId = deviceId;
    }

    @Override
    public void subscribeActual(Observer<? super Boolean> observer) {
        BackendClient.getAuthApiService(client).sendMeasurement(
                BackendClient.createTextBody(client, deviceId)
        ).enqueue(new UploadCallback(this, observer));
    }
}
