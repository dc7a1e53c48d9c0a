/*
 * Gson model of a JWT payload that keeps only the "exp" claim as a long.
 */
package app.speedtest.network.api;

import com.google.gson.annotations.SerializedName;

public class JwtClaims {

    @SerializedName("exp")
    public long expiration;
}
