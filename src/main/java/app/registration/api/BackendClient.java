package app.registration.api;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import com.telekom.premiumwifi.R;

import app.speedtest.network.api.ApiService;
import app.speedtest.network.api.ConfigurationEntry;
import app.speedtest.network.api.TokenRequest;
import auth.storage.EncryptedPrefs;
import auth.storage.TokenStore;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Holds credentials and two API services. apiService uses the plain client for token and
 * registration calls. authApiService uses a client that adds AuthInterceptor.
 */
public class BackendClient {
    public static final String TAG = "m";
    /**
     * Ten minutes, 600000 ms. Used as the margin when checking whether a token has expired.
     */
    public static final long TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);
    public Context context;
    public TokenStore tokenStorage;
    public String appId;
    public String jwtToken;
    public String deviceId;
    public boolean sandbox;
    public String appSecret;
    public DeviceInfoUpdater deviceInfoUpdater;
    public ApiService apiService;
    public ApiService authApiService;
    public AuthListener listener;
    /**
     * Login/Register Callback and Observer for server calls.
     */
    public AuthListener defaultListener = new DeviceInfoCallback(this);

    public BackendClient(Context context, String deviceId, boolean test, AuthListener listener) {
        this.deviceId = deviceId;
        this.context = context;
        this.sandbox = test;
        this.tokenStorage = new TokenStore(context);
        this.listener = listener;
        // Creates a logging interceptor; it is not added to the http client
        HttpLoggingInterceptor requestInterceptor = new HttpLoggingInterceptor(message ->
                Log.d("OkHttp", message) );
        // Setting the interceptor level
        requestInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // No version-specific setup is applied
        }

        // Build the OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder().build();
        // Build a retrofit object for non authenticated requests
        Retrofit.Builder builder = new Retrofit.Builder();
        Objects.requireNonNull(client, "client == null");
        builder.callFactory(client);
        // sandbox selects the sandbox backend. Both settings end in the same api/v3 path.
        builder.baseUrl(context.getString(this.sandbox ? R.string.speedtest_backend_sandbox_url : R.string.speedtest_backend_url));
        GsonConverterFactory converterFactory = GsonConverterFactory.create(new Gson());
        Objects.requireNonNull(converterFactory, "factory == null");
        builder.addConverterFactory(converterFactory);
        RxJava2CallAdapterFactory callAdapterFactory = RxJava2CallAdapterFactory.create();
        Objects.requireNonNull(callAdapterFactory, "factory == null");
        builder.addCallAdapterFactory(callAdapterFactory);
        Retrofit retrofit = builder.build();
        // Create the apiService for interfacing server
        apiService = retrofit.newBuilder().build().create(ApiService.class);
        // Build a retrofit object for authenticated requests
        OkHttpClient authClient = client.newBuilder().addInterceptor(new AuthInterceptor(this)).build();
        Retrofit.Builder authBuilder = retrofit.newBuilder();
        authBuilder.callFactory(authClient);
        // Create the auth api client
        authApiService = authBuilder.build().create(ApiService.class);
        // Task for updating device info
        deviceInfoUpdater = new DeviceInfoUpdater(this, tokenStorage);
    }

    /**
     * Register app and device; the response token is stored.
     */
    public final void requestAuthToken(AuthListener listener) {
        // The country is always "DE". appId and appSecret must be set first, as RegistrationClient
        // does.
        apiService
                .requestAuthToken(new TokenRequest(appId, appSecret, deviceId, "DE"))
                .enqueue(new RegisterByClientDataCallback(this, listener));
    }

    /**
     * Register user if necessary.
     */
    public static void createUser(BackendClient client, String deviceId, AuthListener listener) {
        // The given string is sent as a text/plain body.
        client.apiService.createUser(
                client.toTextBody(deviceId)
        ).enqueue(new RegisterUserCallback(client, listener));
    }

    /**
     * Reads the JWT token from the cache or decrypts it from the encrypted preferences.
     */
    public String getStoredToken() {
        // Returns an empty string, never null, when no token is stored. A decrypted token is
        // cached, so later reads skip decryption.
        EncryptedPrefs encryptedPrefs = this.tokenStorage.securePrefs;
        char[] tokenKey = TokenStore.jwtKey;
        char[] cached = encryptedPrefs.cache.get(tokenKey);
        String token = "";
        if (cached != null) {
            token = new String(cached);
        } else {
            // Preferences are keyed by a salted hash of the key name, not by the name itself.
            String storageKey = encryptedPrefs.encryptToBase64(new String(tokenKey), encryptedPrefs.keyCipher);
            if (encryptedPrefs.sharedPrefs.contains(storageKey)) {
                String encoded = encryptedPrefs.sharedPrefs.getString(storageKey, "");
                try {
                    byte[] encrypted = Base64.decode(encoded, Base64.NO_WRAP);
                    byte[] decrypted = EncryptedPrefs.doCipher(encryptedPrefs.decryptCipher, encrypted);
                    token = new String(decrypted, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new EncryptedPrefs.CryptoException(e);
                }
                encryptedPrefs.cache.put(tokenKey, token.toCharArray());
            }
        }
        return token;
    }

    public final RequestBody toTextBody(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    /**
     * Gets speedTest configuration.
     */
    public Observable<ConfigurationEntry> downloadSpeedTestConfiguration(String templateUrl) {
        return apiService.getConfiguration(templateUrl).subscribeOn(Schedulers.io());
    }

    /**
     * Refresh auth token for user.
     */
    public Observable<String> refreshAuthToken() {
        // Nothing is sent until subscription. Each subscription issues a new refresh request.
        return new JwtRefreshObservable(this);
    }

    /**
     * Send a measurement's telemetry to the backend
     */
    public Observable<Boolean> sendMeasurementData(String measurementJson) {
        // The JSON is passed in the deviceId slot and sent as the text body.
        return new SendMeasurementObservable(this, measurementJson);
    }

    /**
     * Downloads the speed test configuration and stores it.
     */
    public static void fetchSpeedTestConfig(BackendClient client) {
        // The path is relative to the backend's base URL, sandbox or not. IO errors end the
        // download quietly and leave any previously stored config in place; other errors are
        // passed on and logged.
        client.downloadSpeedTestConfiguration("settings/speedtestCfg")
            .onErrorResumeNext(throwable -> {
                if (throwable instanceof IOException) {
                    return Observable.empty();
                }
                return Observable.error(throwable);
            })
            .subscribe(entry -> {
                TokenStore store = client.tokenStorage;
                // Stored as JSON under speedTestConfig in the plain preferences.
                store.prefs.edit().putString("speedTestConfig", store.gson.toJson(entry)).apply();
            }, throwable -> Log.w(TAG, "Speed test configuration download failed", throwable));
    }

    /**
     * Static accessors used by the callbacks in this package.
     */
    public static AuthListener getListener(BackendClient client) {
        return client.listener;
    }

    public static Context getContext(BackendClient client) {
        return client.context;
    }

    public static DeviceInfoUpdater getDeviceInfoUpdater(BackendClient client) {
        return client.deviceInfoUpdater;
    }

    public static RequestBody createTextBody(BackendClient client, String measurement) {
        return client.toTextBody(measurement);
    }

    public static TokenStore getTokenStorage(BackendClient client) {
        return client.tokenStorage;
    }

    public static String getDeviceId(BackendClient client) {
        return client.deviceId;
    }

    public static ApiService getAuthApiService(BackendClient client) {
        return client.authApiService;
    }

    public interface AuthListener {
        /**
         * Method invoked after the auth for the user succeeded
         */
        void onSuccess();

        /**
         * Method invocated after the auth for the user failed
         *
         * @param t Throwable
         */
        void onError(Throwable t);
    }

}
