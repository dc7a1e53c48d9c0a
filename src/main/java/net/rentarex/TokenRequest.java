/*
 * State payload pairing a network label with an HTTP response, both final and set once in the
 * constructor.
 */
package net.rentarex;

import androidx.annotation.NonNull;

import app.net.http.HttpResponse2;
import app.statemachine2.StatePayload;

public class TokenRequest extends StatePayload {
    public final String label;
    public final HttpResponse2 token;

    public TokenRequest(@NonNull final String url, @NonNull final String net_label, @NonNull final HttpResponse2 response) {
        label = net_label;
        token = response;
    }
}
