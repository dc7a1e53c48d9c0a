/*
 * Job service that, on each run, broadcasts a forced one-shot location request and then a
 * heartbeat record event through EventCenter, and finishes the job at once. The parameters from
 * onStartJob are kept in jobParameters so that jobFinished() can report completion for that same
 * run.
 */
package com.sollevel.demeter;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.sollevel.events.OMHeartBeatRecordEvent;
import com.sollevel.events.OMLocationRequestEvent;

import app.device.state.Logger2;
import app.events.EventCenter;

// Job service for heartbeat
public class HeartbeatRecordService extends JobService {

	public JobParameters jobParameters;
	public static String tag = "HeartbeatRecordService";

	@Override
    public boolean onStartJob(JobParameters params)
    {
        Logger2.info(tag, "onStartJob..");
        this.jobParameters = params;

        OMLocationRequestEvent event = new OMLocationRequestEvent(0, 0, true);
        event.forceRequest = true;
        EventCenter.getInstance().broadcast(event);

        OMHeartBeatRecordEvent heartbeatRecordEvent = new OMHeartBeatRecordEvent();
        EventCenter.getInstance().broadcast(heartbeatRecordEvent);

        // Finishing inside onStartJob means the two broadcasts are only handed off, not awaited;
        // jobFinished asks the scheduler for a reschedule.
        jobFinished();
        return true;
    }
	
	public void jobFinished() 
	{
		Logger2.info(tag, "jobFinished...");
        jobFinished(jobParameters, true);
    }

	@Override
    public boolean onStopJob(JobParameters params)
    {
        Logger2.info(tag, "onStopJob..");

        // return true to reschedule job at later stage
        return true;
    }
}
