/*
 * Fills a SpeedTestResult.Builder with location, cell, Wi-Fi and connection-type data, then
 * inserts the built result into the repository of the callback's owner. Each source is read in its
 * own try block. A missing permission sends a PermissionDeniedException to the callback's sink and
 * leaves only that source null, while the others still run. Defaults then stand in for missing
 * location and Wi-Fi data, and the result is stored even if every permission was denied. The
 * callback must be a TestResultCallback, or the casts throw ClassCastException.
 */
package measurement.collect;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import sdk.measurement.SpeedTestManager;
import sdk.measurement.TestResultCallback;
import measurement.sensor.CellRecordCollector;
import measurement.sensor.ContextHolder;
import measurement.sensor.GeoPointCollector;
import measurement.sensor.LogTag;
import measurement.sensor.WifiCollector;
import app.error.PermissionException;
import app.config2.CellIdentifierConfig;
import app.config2.DoubleListHolder;
import app.config2.NamePair;
import app.config2.SpeedTestConfig;
import app.speedtest.model.SpeedTestResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class MeasurementCollector implements DataCollector {
    /**
     * SimpleDateFormat writes Z in RFC 822 form, such as +0000, whatever the letter count;
     * Locale.ROOT keeps the digits ASCII.
     */
    public final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.ROOT);

    @Override
    public void getAdditionalData(Context context, SpeedTestResult.Builder builder, CollectionCallback callback) {
        NamePair cellNet = null;
        LogTag logTag = new LogTag();
        ContextHolder contextHolder = new ContextHolder(context);
        GeoPointCollector locationCollector = new GeoPointCollector(contextHolder);
        CellRecordCollector cellCollector = new CellRecordCollector(context, contextHolder);
        WifiCollector wifiCollector = new WifiCollector(context, contextHolder);
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        SpeedTestConfig site = null;
        ArrayList<CellIdentifierConfig> serverEntries = null;

        try {
            // Needs ACCESS_FINE_LOCATION; on denial site stays null and the fallback location
            // below is used.
            site = locationCollector.getGeoPointRecord(context);
        } catch (PermissionException exc) {
            Log.v(logTag.tag, exc.getMessage(), exc);
            PermissionDeniedException error = new PermissionDeniedException(exc.permission);
            ((TestResultCallback) callback).sink.onError(null, error);
        }

        try {
            // Stays null on denial or without a telephony service, which leaves the builder's own
            // serverEntries untouched.
            serverEntries = cellCollector.getCellRecord();
        } catch (PermissionException exc) {
            Log.v(logTag.tag, exc.getMessage(), exc);
            PermissionDeniedException error = new PermissionDeniedException(exc.permission);
            ((TestResultCallback) callback).sink.onError(null, error);
        }

        try {
            cellNet = wifiCollector.getWifiRecord();
        } catch (PermissionException exc) {
            Log.v(logTag.tag, exc.getMessage(), exc);
            PermissionDeniedException error = new PermissionDeniedException(exc.permission);
            ((TestResultCallback) callback).sink.onError(null, error);
        }


        String connectionStatus = null;
        try {
            // Network state has its own permission check, so connectionStatus stays null when it
            // is missing or conMan is null.
            boolean hasAccess = ContextCompat.checkSelfPermission(contextHolder.context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED;


            if (!hasAccess) throw new PermissionException("ACCESS_NETWORK_STATE");

            if (conMan != null) {
                NetworkInfo nWInfo = conMan.getActiveNetworkInfo();

                if (nWInfo != null) {
                    // Only Wi-Fi and mobile get their own labels; any other type, or no active
                    // network at all, gives "none".
                    if (nWInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        connectionStatus = "Wi-Fi";
                    } else if (nWInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        connectionStatus = "Cellular";
                    } else {
                        connectionStatus = "none";
                    }
                } else {
                    connectionStatus = "none";
                }
            }
        } catch (PermissionException exc) {
            Log.v(logTag.tag, exc.getMessage(), exc);
            PermissionDeniedException error = new PermissionDeniedException(exc.permission);
            ((TestResultCallback) callback).sink.onError(null, error);
        }

        // Every result gets a fresh random UUID and the formatted time of collection.
        builder.serverName = UUID.randomUUID().toString();
        builder.serverHost = timestampFormat.format(new Date());

        if (site != null) {
            builder.serverLocation = site;
        } else {
            // The fallback location has coordinates 0,0 and a rate of 5000.
            SpeedTestConfig.Builder siteBuilder = new SpeedTestConfig.Builder();
            siteBuilder.steps = new DoubleListHolder(Arrays.asList(0d, 0d));
            siteBuilder.rate = 5000f;
            builder.serverLocation = siteBuilder.build();
        }

        if (serverEntries != null) {
            builder.serverEntries = serverEntries;
        }

        if (cellNet != null) {
            builder.serverDetails = cellNet;
        } else {
            // Placeholder pair, used only when the Wi-Fi read threw, since getWifiRecord never
            // returns null.
            builder.serverDetails = new NamePair("unknown ssid", "unknown bssid");
        }

        // "none" is non-empty, so the region is set whenever a status was found; only a null
        // status skips both fields.
        if (!TextUtils.isEmpty(connectionStatus)) {
            builder.serverRegion = connectionStatus;
            builder.serverCountry = "manually";
        }

        SpeedTestManager.getRepository(((TestResultCallback) callback).owner).insertMeasurement(builder.build());
    }
}
