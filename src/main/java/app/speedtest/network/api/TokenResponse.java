/*
 * Gson model of the token answer, reading the access token from the "act" key.
 */
package app.speedtest.network.api;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    @SerializedName("act")
    public String accessToken;

}
