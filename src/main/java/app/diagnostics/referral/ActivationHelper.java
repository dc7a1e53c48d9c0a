package app.diagnostics.referral;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.fendatro.smartconnect.activation.SMCActivation;

import app.diagnostics.PrefKey;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Finds the ACA token in an install referrer ("...&aca_token=TOKEN&...") or a launch intent, and
 * sends it to the SDK activation.
 */
public final class ActivationHelper {

    public static final String TOKEN_PARAMETER = "aca_token";

    /** Sends the token to the SDK activation; the result arrives in the listener. */
    public static void startActivation(String acaToken, SMCActivation.ISCActivationListener listener) {
        new SMCActivation(acaToken).activate(listener);
    }

    /** The token in a referrer query string, or null when it has none. */
    public static String parseReferrer(String referrer) {
        if (TextUtils.isEmpty(referrer))
            return null;
        try {
            referrer = URLDecoder.decode(referrer, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // keep it as it came
        }
        for (String parameter : referrer.split("&")) {
            int eq = parameter.indexOf('=');
            if (eq > 0 && TOKEN_PARAMETER.equals(parameter.substring(0, eq))) {
                String token = parameter.substring(eq + 1);
                return token.isEmpty() ? null : token;
            }
        }
        return null;
    }

    /**
     * The token of a launch or referral intent (its "referrer" extra, or the query of its data
     * URI); a token found is stored. Without one in the intent, the stored token (or null).
     */
    public static String processReferralIntent(Context context, Intent intent) {
        if (intent == null)
            return null;
        String token = parseReferrer(intent.getStringExtra("referrer"));
        Uri data = intent.getData();
        if (token == null && data != null && data.isHierarchical())
            token = parseReferrer(data.getEncodedQuery());
        if (token != null)
            PrefKey.ACA_TOKEN.setValue(context, token);
        else
            token = PrefKey.ACA_TOKEN.getStringValue(context);
        return token;
    }
}
