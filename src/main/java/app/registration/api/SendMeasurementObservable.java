package app.registration.api;

import g.b.g_2;
import g.b.k_2;

/**
 * Each subscription sends one upload through the authenticated service. deviceId holds the
 * measurement JSON passed by sendMeasurementData.
 */
public class SendMeasurementObservable extends g_2<Boolean> {
    public final BackendClient client;
    public final String deviceId;

    public SendMeasurementObservable(BackendClient client, String deviceId) {
        super();
        this.client = client;
        this.deviceId = deviceId;
    }

    @Override
    public void subscribeActual(k_2<? super Boolean> observer) {
        BackendClient.getAuthApiService(client).sendMeasurement(
                BackendClient.createTextBody(client, deviceId)
        ).enqueue(new UploadCallback(this, observer));
    }
}
