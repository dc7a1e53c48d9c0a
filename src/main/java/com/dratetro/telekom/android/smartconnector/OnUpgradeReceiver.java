/*
 * On every broadcast it receives, this sets the GDPR opt-out preference to true. It never reads
 * the intent's action or extras.
 */
package com.dratetro.telekom.android.smartconnector;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.diagnostics.PrefKey;

public class OnUpgradeReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(final Context context, Intent intent) {

        PrefKey.GDPR_OPTOUT.setValue(context, true);
    }
}
