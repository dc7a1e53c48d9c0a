package app.inflight.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.TimeUnit;

import l.e.a.b.g_2;
import l.e.a.d.a_2;
import l.e.a.d_2;

import m.w;
import m.y;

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
        final w.a_2 builder = new w.a_2();

        // Parse dates in the form d.M.y, with the time of day defaulting to midnight
        gson.setLenient();
        gson.registerTypeAdapter(d_2.class, new JsonDeserializer<d_2>() {
            @Override
            public d_2 deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                g_2 formatterBuilder = new g_2();
                // Day and month can be written with or without a leading zero, because single
                // pattern letters accept one or more digits.
                formatterBuilder.appendPattern("d.M.y");
                // The pattern has no time fields, so NANO_OF_DAY defaults to 0 and each value is
                // the start of that day.
                formatterBuilder.a(new g_2.d_2(a_2.NANO_OF_DAY, 0L));
                return formatterBuilder
                        .toFormatter()
                        .withZone(l.e.a.n_2.d)
                        .parse(json.getAsString(), d_2::from);
            }
        });

        builder.baseUrl(getBaseUrl());
        Gson gsonInstance = gson.create();
        if (gsonInstance == null) {
            throw new NullPointerException("gson == null");
        }
        m.b.a.a_2 converterFactory = new m.b.a.a_2(gsonInstance);
        List<m.e_2.a_2> converterFactories = builder.d;
        y.a(converterFactory, "factory == null");
        converterFactories.add(converterFactory);

        final OkHttpClient.Builder client = new OkHttpClient.Builder();
        // The connect and read timeouts are 30 seconds each.
        client.connectTimeout(30, TimeUnit.SECONDS);
        client.readTimeout(30, TimeUnit.SECONDS);
        if(logInterceptor != null)
            client.addInterceptor(logInterceptor);

        OkHttpClient httpClient = client.build();
        y.a(httpClient, "client == null");
        builder.callFactory(httpClient);
        return builder.build().create(serviceClass);
    }
}
