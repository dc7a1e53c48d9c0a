/*
 * Retrofit interface for the backend covering user creation, token requests, measurement and
 * device-record uploads, and fetching a configuration entry from a full URL. Every method except
 * getConfiguration returns a Call that the caller executes or enqueues. getConfiguration instead
 * returns an RxJava Observable.
 */
package app.speedtest.network.api;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Url;

public interface ApiService {

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("users")
    Call<Object> createUser(@Body RequestBody requestBody);

    /**
     * Unlike createUser, no Content-Type header is fixed here, so the RequestBody's own media type
     * is sent.
     */
    @Headers({"Accept: application/json"})
    @POST("users/fromCsaToken")
    Call<Object> createUserFromHsToken(@Body RequestBody requestBody);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("users/requestToken")
    Call<TokenResponse> requestAuthToken(@Body TokenRequest tokenRequest);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @POST("measurements")
    Call<ResponseBody> sendMeasurement(@Body RequestBody recepie);

    @Headers({"Accept: application/json", "Content-Type: application/json"})
    @PUT("users/device")
    Call<ResponseBody> sendDeviceRecord(@Body DeviceRecord deviceRecord);

    @GET
    @Headers({"Accept: application/json"})
    Observable<ConfigurationEntry> getConfiguration(@Url String url);
}
