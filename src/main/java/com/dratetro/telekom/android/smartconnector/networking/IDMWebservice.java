/*
 * Retrofit service definition that fetches a VPN account for a token placed in the request path;
 * the caller must execute or enqueue the returned Call to get a VpnAccount.
 */
package com.dratetro.telekom.android.smartconnector.networking;

import androidx.annotation.Keep;

import org.threeten.bp.Instant;

import retrofit2.http.GET;
import retrofit2.Call;
import retrofit2.http.Path;

public interface IDMWebservice {
    @Keep
    final class VpnAccount {

        public String csaid;
        public String username;
        public String password;
        /**
         * Epoch milliseconds; the getters below turn them into Instant values.
         */
        public Long validfrom;
        public Long validto;

        public String getCsaid() {
            return csaid;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }

        public Instant getValidfrom() {
            // Unboxes the Long, so a null validfrom throws NullPointerException here.
            return Instant.ofEpochMilli(validfrom);
        }

        public Instant getValidto() {
            return Instant.ofEpochMilli(validto);
        }

    }

    /**
     * The token fills the {token} segment, so token abc requests IDMWebservice/abc relative to the
     * Retrofit base URL.
     */
    @GET("IDMWebservice/{token}")
    Call<VpnAccount> getVpnAccount(@Path("token") String token);

}
