/*
 * Listens for a broadcast with one fixed abort action and, on a match, marks the owning web
 * activity as destroyed, tells it the abort arrived and finishes it.
 */
package app.solnenex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.device.state.Logger2;

/**
 * FHIS abort receiver.
 */
public class FhisAbortReceiver extends BroadcastReceiver
{
    public final FhisWebActivity activity;

    public FhisAbortReceiver(FhisWebActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // The null check comes first because an intent may carry no action; any other action is
        // ignored.
        if (action != null && action.equals("com.smcore.auth.fhis.ABORT_FHIS2"))
        {
            Logger2.info(activity.getTag(), "Abort received!");
            activity.destroyed = true;
            activity.onAbortReceived();
            activity.finishActivity();
        }
    }
}
