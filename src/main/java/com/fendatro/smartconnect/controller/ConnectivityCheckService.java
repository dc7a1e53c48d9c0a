/*
 * Job scheduler service that, each time its job starts, broadcasts an OMConnectivityCheckEvent
 * through EventCenter and at once reports the job finished with a reschedule request.
 */
package com.fendatro.smartconnect.controller;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sollevel.events.OMConnectivityCheckEvent;

import app.events.EventCenter;
import app.device.state.Logger2;

public class ConnectivityCheckService extends JobService {
    public static String TAG = ConnectivityCheckService.class.getSimpleName();
    public JobParameters mJobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger2.i(TAG,"onStartJob...");
        mJobParameters = params;
        broadcastConnectivityCheckEvent();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }

    private void broadcastConnectivityCheckEvent() {
        EventCenter.getInstance().broadcast(new OMConnectivityCheckEvent());
        jobFinished();
    }

    public void jobFinished() {
        Logger2.i(TAG,"jobFinished...");
        // Passing true asks the scheduler to reschedule the job; mJobParameters must already have
        // been set by onStartJob.
        jobFinished(mJobParameters, true);
    }


}
