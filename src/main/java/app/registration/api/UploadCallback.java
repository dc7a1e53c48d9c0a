/*
 * Turns an upload reply into observer signals. Only HTTP 200 emits true and then completes. Any
 * other code, such as 201 or 500, becomes an ErrorWithCode carrying that code, and transport
 * failures are forwarded as they are.
 */
package app.registration.api;

import app.speedtest.network.api.ErrorWithCode;

import io.reactivex.Observer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import okhttp3.ResponseBody;

public class UploadCallback implements Callback<ResponseBody> {

    public final Observer<? super Boolean> observer;

    public UploadCallback(SendMeasurementObservable observable, Observer<? super Boolean> observer) {
        this.observer = observer;
    }

    /**
     * Send measurement done & success
     */
    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Matches exactly 200, so other 2xx codes such as 204 are treated as upload errors.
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
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        observer.onError(t);
    }
}
