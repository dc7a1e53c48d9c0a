package app.inflight.network;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import java.util.Objects;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatterBuilder;
import org.threeten.bp.temporal.ChronoField;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * Base class that creates web service instances for the base URL given by subclasses
 */
public abstract class ServiceFactory {

    public abstract String getBaseUrl();

    /**
     * Builds a new Gson, HTTP client and service on every call, so services from separate calls
     * share no client or connection pool. logInterceptor may be null.
     */
    public <T> T create(Class<T> serviceClass, Interceptor logInterceptor) {
        final GsonBuilder gson = new GsonBuilder();
        final Retrofit.Builder builder = new Retrofit.Builder();

        // Parse dates in the form d.M.y, with the time of day defaulting to midnight
        gson.setLenient();
        gson.registerTypeAdapter(Instant.class, new JsonDeserializer<Instant>() {
            @Override
            public Instant deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                DateTimeFormatterBuilder formatterBuilder = new DateTimeFormatterBuilder();
                // Day and month can be written with or without a leading zero, because single
                // pattern letters accept one or more digits.
                formatterBuilder.appendPattern("d.M.y");
                // The pattern has no time fields, so NANO_OF_DAY defaults to 0 and each value is
                // the start of that day.
                formatterBuilder.parseDefaulting(ChronoField.NANO_OF_DAY, 0L);
                return formatterBuilder
                        .toFormatter()
                        .withZone(ZoneOffset.UTC)
                        .parse(json.getAsString(), Instant::from);
            }
        });

        builder.baseUrl(getBaseUrl());
        // Replies are handed on on the main thread, where the callbacks touch views and start the
        // SDK (Retrofit does this by itself only when it finds the Dalvik VM).
        builder.callbackExecutor(new Handler(Looper.getMainLooper())::post);
        Gson gsonInstance = gson.create();
        if (gsonInstance == null) {
            throw new NullPointerException("gson == null");
        }
        GsonConverterFactory converterFactory = GsonConverterFactory.create(gsonInstance);
        Objects.requireNonNull(converterFactory, "factory == null");
        builder.addConverterFactory(converterFactory);

        final OkHttpClient.Builder client = new OkHttpClient.Builder();
        // The connect and read timeouts are 30 seconds each.
        client.connectTimeout(30, TimeUnit.SECONDS);
        client.readTimeout(30, TimeUnit.SECONDS);
        if(logInterceptor != null)
            client.addInterceptor(logInterceptor);

        OkHttpClient httpClient = client.build();
        Objects.requireNonNull(httpClient, "client == null");
        builder.callFactory(httpClient);
        return builder.build().create(serviceClass);
    }
}
