/*
 * Passes each broadcast it receives, with its context and intent, straight to
 * ClientIdManager.processReferralIntent, which does the referral handling.
 */
package com.dratetro.telekom.android.smartconnector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.connect.common.support.referral.ClientIdManager;

public class OnReferralReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ClientIdManager.processReferralIntent(context, intent);
    }
}
