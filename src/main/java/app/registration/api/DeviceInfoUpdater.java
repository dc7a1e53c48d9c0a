/*
 * Collects device and app details and sends them to the backend only when the cached copy is
 * missing, older than 60 days or different. updateDeviceInfo builds a DeviceInfo and reads the
 * last stored copy from the TokenStore preferences. Inside a flatMap it decides whether to enqueue
 * sendDeviceRecord. DeviceInfoCallback2 then writes the new copy and its time back to the same
 * preferences on success.
 */
package app.registration.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.speedtest.network.api.DeviceInfo;
import app.speedtest.network.api.DeviceRecord;
import auth.storage.TokenStore;

import com.google.common.base.Optional;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

/**
 * This is used to send device data to the backend. The class handles caching of this data and
 * uses a local time interval for data recording in this case.
 */
public class DeviceInfoUpdater {

    public static final String TAG = "o";
    /**
     * 60 days is 5,184,000,000 ms; a stored copy older than this is resent even if it is
     * unchanged.
     */
    public static final long CACHE_DURATION_MILLIS = TimeUnit.DAYS.toMillis(60);
    public BackendClient retrofit;
    public TokenStore store;

    public DeviceInfoUpdater(BackendClient retrofit, TokenStore store) {
        this.retrofit = retrofit;
        this.store = store;
    }

    public Observable<?> updateDeviceInfo(final Context context, final String deviceId,
            final BackendClient.AuthListener callback) {

        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Both values stay "unknown" when the package manager lookup throws one of the caught
        // exceptions.
        String appName = "unknown";
        String appVersionCode = "unknown";

        try {
            ApplicationInfo applicationInfo = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appName = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException | NullPointerException ignored) {
        }

        try {
            appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        final String osName = "Android";
        final String osVersion = Build.VERSION.RELEASE;
        final DeviceInfo deviceInfo = new DeviceInfo(manufacturer, model, appName, appVersionCode,
                osName, osVersion);

        // The stored JSON is decoded here, when the Observable is built, not when it is
        // subscribed; the Optional is absent when nothing has been saved yet.
        String storedDeviceInfo = store.prefs.getString("deviceInfo", null);
        return Observable.just(Optional.fromNullable(storedDeviceInfo != null
                ? store.gson.fromJson(storedDeviceInfo, DeviceInfo.class) : null))
                .flatMap((o) -> {
                    final boolean update;
                    if (!o.isPresent()) {
                        update = true;
                    } else {
                        final long now = System.currentTimeMillis();
                        DeviceInfo info = o.get();
                        // With no saved time, the default 0 makes delta the whole current epoch
                        // time, so the copy counts as expired.
                        final long delta = now - store.prefs.getLong("deviceInfoTime", 0L);
                        boolean dataChanged = !info.equals(deviceInfo);

                        // Example: a copy saved 61 days ago with identical data gives delta above
                        // the limit, so update is true; a copy saved yesterday with a new
                        // appVersion also updates, through dataChanged.
                        update = delta > CACHE_DURATION_MILLIS || dataChanged;
                    }

                    // The upload is only enqueued as a side effect; the Observable emits the old
                    // cached Optional at once and neither waits for nor carries the response.
                    if (update) {
                        retrofit.apiService.sendDeviceRecord(new DeviceRecord(deviceId, deviceInfo))
                                .enqueue(new DeviceInfoCallback2(this, deviceInfo, callback));
                    }
                    return Observable.just(o);
                });
    }

    public static TokenStore getStore(DeviceInfoUpdater updater) {
        return updater.store;
    }

}
