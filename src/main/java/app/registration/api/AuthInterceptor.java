package app.registration.api;

import android.util.Log;

import app.speedtest.network.api.JwtClaims;
import auth.storage.EncryptedPrefs;
import auth.storage.TokenStore;

import com.google.common.io.BaseEncoding;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This interceptor will check the stored Tokens and will check the status in every request.
 * In case that the stored one is expired it will request a new Token.
 *
 * In case a request is answered with error code == 403 it will try to be refreshed
 */
public class AuthInterceptor implements Interceptor {
    public static final String TAG = "p";

    public final BackendClient client;

    public AuthInterceptor(BackendClient client) {
        this.client = client;
    }

    @Override
    public synchronized Response intercept(Chain chain) throws IOException {
        String token = client.getStoredToken();
        // A token that cannot be parsed is treated as expired and refreshed before the first
        // attempt.
        if (isJwtTokenExpired(token, System.currentTimeMillis())) {
            return proceedWithRefreshedToken(chain);
        }
        // Null means the request failed with an IOException, which proceedWithToken already
        // logged.
        Response response = proceedWithToken(chain, token);
        // only successful responses and errors other than 403 and 503 are passed on
        boolean proceedWithRenewedToken = response == null ||
                !(response.isSuccessful() || response.code() != 403 && response.code() != 503);
        // Example: 200 and 404 are returned as is. 403 triggers one refresh and retry, whose
        // response is returned whatever its code. 503 or a failed connection becomes an
        // IOException.
        if (proceedWithRenewedToken) {
            if (response == null || response.code() != 403)
                throw new IOException("Error while trying to upload" + (response == null ? "" : "; Errorcode " + response.code()));
            return proceedWithRefreshedToken(chain);
        }
        return response;
    }

    public final Response proceedWithToken(Chain chain, String token) {
        Response response;
        try {
            Request request = chain.request();

            // header replaces any existing Authorization value with the raw token string.
            response = chain.proceed(request.newBuilder()
                    .header("Authorization", token)
                    .build());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            response = null;
        }
        return response;
    }

    public final Response proceedWithRefreshedToken(Chain chain) throws IOException {
        // drop the stored token before requesting a new one
        EncryptedPrefs prefs = client.tokenStorage.securePrefs;
        char[] tokenKey = TokenStore.jwtKey;
        // The token is removed from both the in-memory cache and the stored preference before the
        // refresh starts.
        prefs.cache.remove(tokenKey);
        prefs.sharedPrefs.edit().remove(prefs.encryptToBase64(new String(tokenKey), prefs.keyCipher)).apply();
        try {
            // Blocks this OkHttp thread until the refresh finishes. blockingGet returns null when
            // it completes empty, and more than one element is an error.
            Object token = client.refreshAuthToken().singleElement().blockingGet();
            if (token == null)
                throw new NoSuchElementException();
            Response response = proceedWithToken(chain, (String) token);
            if (response == null)
                throw new IOException("Error while trying to upload");
            return response;
        } catch (Throwable t) {
            // blockingGet wraps checked exceptions in a RuntimeException. Unwrapping hands OkHttp
            // the original IOException.
            if (t.getCause() instanceof IOException)
            {
                throw (IOException) t.getCause();
            }
            throw t;
        }
    }

    /**
     * This checks the expiration time of the given JWT token.
     *
     * @param jwt JSON WEB TOKEN
     * @param currentTimeMillis current system time in millis
     * @return true when the Token is expired, in all other cases (true) to be on the safe side.
     */
    public static boolean isJwtTokenExpired(final String jwt, long currentTimeMillis) {
        // split drops trailing empty parts, so "a.b." yields two parts and counts as expired.
        String[] split_string = jwt.split("\\.");
        if (split_string.length != 3) {
            return true;
        }

        try
        {
            // Segment 1 is the JWT payload, which holds exp.
            String encodedHeader = split_string[1];
            byte[] body = BaseEncoding.base64Url().decode(encodedHeader);
            String json = new String(body, "UTF-8");

            // A payload without exp leaves expiration at 0, so the token counts as expired.
            JwtClaims jwtChallenge = new Gson().fromJson(json, JwtClaims.class);
            Log.d(TAG,"Token Times curr  "+ TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis)+" expi "+jwtChallenge.expiration);
            // Compares whole seconds. For example, 10,500 ms becomes 10 s, and with exp 10 the
            // token already counts as expired because of >=.
            return TimeUnit.MILLISECONDS.toSeconds(currentTimeMillis) >= jwtChallenge.expiration;
        } catch (JsonSyntaxException | UnsupportedEncodingException e) {
            // if no expiration date could be retrieved we cannot trust the token
            return true;
        }
    }

}
