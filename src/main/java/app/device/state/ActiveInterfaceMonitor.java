/*
 * Polls the device-wide received and sent byte totals while the screen is on, and sets the shared
 * monitoring flag when the traffic in one poll window reaches either threshold. The constructor
 * subscribes a screen-event handler. A screen-on event starts a background task on the thread
 * pool. A screen-off event cancels that task, drops it and clears the flag. Each loop of the task
 * samples the totals, waits one poll interval and compares the difference with the thresholds.
 */
package app.device.state;

import android.net.TrafficStats;
import android.os.AsyncTask;

import app.events.EventCenter;
import app.receiver.EventListener;
import com.sollevel.events.OMEvent;
import com.sollevel.events.OMScreenEvent;

public class ActiveInterfaceMonitor {

    /**
     * Bytes received in one poll window that count as activity; the comparison uses >=, so a
     * window exactly at the threshold sets the flag.
     */
    public final long rxThreshold;
    public final long txThreshold;
    public final long pollIntervalMs;
    /**
     * Written by the background task after each window and cleared by the screen-off handler; it
     * stays false until the first window completes.
     */
    public boolean monitoring;
    /**
     * Null while no task is running; the handler checks for null to decide whether to start a new
     * task or cancel the current one.
     */
    public MonitorTask monitorTask;

    public ActiveInterfaceMonitor(long rxBytesThreshold, long txBytesThreshold, long pollIntervalMS) {

        monitoring = false;
        rxThreshold = rxBytesThreshold;
        txThreshold = txBytesThreshold;
        pollIntervalMs = pollIntervalMS;

        EventCenter.getInstance().subscribe(OMScreenEvent.class, new ScreenEventHandler());
    }

    class MonitorTask extends AsyncTask<Object, Object, Boolean> {

        public final long rxThreshold, txThreshold, pollIntervalMs;
        public long lastRxBytes = 0, lastTxBytes = 0;

        public MonitorTask(long rxBytesThreshold, long txBytesThreshold, long pollIntervalMS) {

            rxThreshold = rxBytesThreshold;
            txThreshold = txBytesThreshold;
            pollIntervalMs = pollIntervalMS;
        }

        @Override
        public Boolean doInBackground(Object... args) {
            while (!isCancelled()) {
                lastRxBytes = TrafficStats.getTotalRxBytes();
                lastTxBytes = TrafficStats.getTotalTxBytes();

                synchronized (this) {
                    try {
                        // cancel(true) interrupts this wait; the exception is logged, and the loop
                        // condition then sees the cancellation and ends.
                        wait(pollIntervalMs);
                        long rxBytes = TrafficStats.getTotalRxBytes() - lastRxBytes;
                        long txBytes = TrafficStats.getTotalTxBytes() - lastTxBytes;
                        // With a 5000-byte receive threshold, 6000 bytes received in one window
                        // sets the flag even if nothing was sent.
                        if (rxBytes >= rxThreshold || txBytes >= txThreshold) {
                            monitoring = true;
                        } else {
                            Logger2.debug("ActiveInterfaceMonitorUtil", "current interface rxBytes =", Long.toString(rxBytes), " txBytes =", Long
                                .toString(txBytes));
                            monitoring = false;
                        }
                    } catch (InterruptedException e) {
                        Logger2.error("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask wait interrupted ");
                    }
                }
            }
            return monitoring;
        }
    }

    private class ScreenEventHandler extends EventListener {

        @Override
        public void onEvent(OMEvent event) {

            OMScreenEvent screenEvt = (OMScreenEvent) event;

            if (screenEvt != null) {
                if (screenEvt.screenOn) {
                    // A second screen-on event while a task exists only logs, so this handler
                    // never runs two tasks at once.
                    if (monitorTask == null) {
                        monitorTask = new MonitorTask(rxThreshold, txThreshold, pollIntervalMs);
                        // The pool executor keeps this endless loop from holding up tasks queued
                        // on AsyncTask's serial default executor.
                        monitorTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else
                        Logger2.info("ActiveInterfaceMonitorUtil", "MonitorActiveInterfaceTask is alredy running");
                } else {
                    if (monitorTask != null) {
                        monitorTask.cancel(true);
                        monitorTask = null;
                    }
                    monitoring = false;
                }
            }
        }
    }
}
