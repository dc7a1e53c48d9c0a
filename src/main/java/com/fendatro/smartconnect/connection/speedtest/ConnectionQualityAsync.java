/*
 * Abstract base for the speed-test tasks: whatever type arguments a subclass names, the task
 * itself takes URLs, reports integer progress and yields a ConnectionQualityResult. All instances
 * share one static thread pool, and getDeltaProgress splits the remaining percentage among the
 * running tasks.
 */
package com.fendatro.smartconnect.connection.speedtest;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import app.device.state.Logger2;

import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class ConnectionQualityAsync<Params, Progress, Result> extends
        AsyncTask<URL, Integer, ConnectionQualityResult>{

    public static String TAG = "OM.ConnectionQualityAsync";

    public static final int KEEP_ALIVE = 1;
    public static final int CORE_POOL_SIZE = 20;
    public static final int MAXIMUM_POOL_SIZE = 128;
    public static final int SOCKET_TIMEOUT = 5000;
    
    /**
     * Holds at most 10 waiting tasks: the first 20 tasks get core threads, the next 10 wait here,
     * further ones add threads up to 128, and past that a submit is rejected.
     */
    public static final BlockingQueue<Runnable> sWorkQueue =
            new LinkedBlockingQueue<Runnable>(10);

    public static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                    TimeUnit.SECONDS, sWorkQueue);

    @SuppressLint("NewApi")
    public AsyncTask<URL, Integer, ConnectionQualityResult> executeOnExecutor(Params... params) {
 
        	// Runs on the shared thread pool so that several tests can run in parallel.
		return executeOnExecutor(THREAD_POOL_EXECUTOR, (URL[]) params);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        Logger2.i(TAG, "task canceled");        
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }
    
    /**
     * With more than one task, returns currProgress plus an equal share of what remains, using
     * integer division; with one task or fewer it returns 100. Example: 3 tasks at 50 gives 50 +
     * 50/3 = 66.
     */
    public int getDeltaProgress(int taskCount, int currProgress)
    {
        int progress = 100;
        if(taskCount > 1) 
        {
            progress = currProgress + ((100-currProgress)/(taskCount));
        }
        Logger2.d(TAG, "Tasks: " + taskCount + " total percent: " + progress);  
        return progress;
    }
    
    public void doCleanUp()
    {
        
    }
}
