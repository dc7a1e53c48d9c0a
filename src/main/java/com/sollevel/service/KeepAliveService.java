/*
 * Keeps this service restarted periodically by AlarmManager. onCreate reads the interval and
 * builds a PendingIntent that restarts this same service with a marker extra. On Android M and
 * later it schedules a one-shot exact alarm, renewed each time onStartCommand sees the marker.
 * Below M it sets an inexact repeating alarm that needs no renewal. Both static fields are
 * overwritten on every onCreate.
 */
package com.sollevel.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import app.resources2.DimenIds;
import app.device.state.Logger2;

public class KeepAliveService extends Service {
    public static String TAG = "SMC.KeepAliveService";

    public static AlarmManager alarmManager;
    public static PendingIntent checkerIntent;
    public Context context;
    public int checkIntervalMs;

    @Override
    public void onCreate() {
        Logger2.info(TAG, "onCreate");
        super.onCreate();
        this.context = getApplicationContext();
        // The resource is in seconds; 60 becomes 60000 ms.
        this.checkIntervalMs = context.getResources().getInteger(
                DimenIds.service_checker_interval_secs) * 1000;
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, KeepAliveService.class);
        intent.putExtra("smc_alarm_service", true);
        // Same target and request code every time, so FLAG_UPDATE_CURRENT yields the same
        // PendingIntent, and each new alarm replaces the pending one instead of adding another.
        checkerIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scheduleNextCheck();
        } else {
            // The first repeat is due at the current time, so a check runs almost at once and then
            // roughly every interval; ELAPSED_REALTIME alarms do not wake the device.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), checkIntervalMs, checkerIntent);
        }
        Logger2.info(TAG, "Alarm set for Service checker");
    }

    /** An exact alarm fires once, so each check sets the next one. */
    private void scheduleNextCheck() {
        // Fires once, even in Doze idle, one interval after now.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + checkIntervalMs, checkerIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default start-mode value returned by Service.
        int i = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Only alarm-originated starts carry the marker, so other starts never add an extra
            // alarm.
            if (intent.getBooleanExtra("smc_alarm_service", false)) {
                Logger2.info(TAG, "KeepAliveService started from alarm service.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    scheduleNextCheck();
                }
            } else {
                Logger2.info(TAG, "KeepAliveService NOT from alarm service.");
            }
        } else {
            Logger2.info(TAG, "KeepAliveService::onStartCommand - intent is null.");
        }
        return i;
    }

    @Override
    public void onDestroy() {
        Logger2.info(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }
}
