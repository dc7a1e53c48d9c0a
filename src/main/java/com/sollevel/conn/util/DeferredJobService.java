/*
 * Turns a scheduled job run into a local broadcast with action smc.intent.action.DEFERREDJOB, so
 * whichever receivers listen for it do the actual work; creation, destruction, start and stop are
 * logged under tag.
 */
package com.sollevel.conn.util;

import android.app.job.JobParameters;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.state.Logger2;
import app.job.SyncJobService;

/**
 *	DeferredJobService
 *
 *	Sends the deferred job broadcast locally when the job is started
 */
public class DeferredJobService extends SyncJobService
{
    public static String tag = "Acme.DeferredJobService";

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger2.info(tag, "service created");
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Logger2.info(tag, "service destroyed");
    }

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        Logger2.info(tag, "onStartJob");
        Intent intent = new Intent("smc.intent.action.DEFERREDJOB");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        return false; // broadcast sent; job holds no further work
    }

    @Override
    public boolean onStopJob(final JobParameters params)
    {
        Logger2.info(tag, "onStopJob");
        // Reports the job finished without asking for a reschedule, and returning false likewise
        // tells the scheduler not to retry it.
        jobFinished(params, false);
        return false;
    }
}
