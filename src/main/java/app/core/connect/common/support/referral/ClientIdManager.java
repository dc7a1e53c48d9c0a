package app.core.connect.common.support.referral;

import android.content.Context;
import android.content.Intent;

import app.diagnostics.referral.ActivationHelper;

/**
 * Takes the ACA token from an install-referrer broadcast and stores it for the next activation.
 */
public final class ClientIdManager {

    public static String processReferralIntent(Context context, Intent intent) {
        return ActivationHelper.processReferralIntent(context, intent);
    }
}
