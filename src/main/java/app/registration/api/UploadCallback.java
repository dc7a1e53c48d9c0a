package app.registration.api;

import app.speedtest.network.api.ErrorWithCode;

import g.b.k_2;

import m.b_2;
import m.d_2;
import m.u;

import okhttp3.ResponseBody;

public class UploadCallback implements d_2<ResponseBody> {

    public final k_2<? super Boolean> observer;

    public UploadCallback(SendMeasurementObservable observable, k_2<? super Boolean> observer) {
        this.observer = observer;
    }

    /**
     * Send measurement done & success
     */
    @Override
    public void onResponse(b_2<ResponseBody> call, u<ResponseBody> response) {
        // Only status 200 counts as success. Every other code, other 2xx included, becomes an
        // ErrorWithCode carrying that status.
        if (response.code() == 200) {
            observer.onNext(true);
            observer.onComplete();
        } else {
            observer.onError(new ErrorWithCode("Upload Error ", response.code()));
        }
    }

    /**
     * Send measurement failed
     */
    @Override
    public void onFailure(b_2<ResponseBody> call, Throwable t) {
        observer.onError(t);
    }
}
