/*
 * Picks the most accurate cached fix among the enabled location providers and turns it into a
 * SpeedTestConfig. The config holds latitude and longitude, the accuracy as rate, the speed and
 * the provider name. Only last-known locations are read here, and no updates are requested. The
 * permission is checked against the holder's context, but the location service comes from the ctx
 * argument.
 */
package measurement.sensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import app.error.PermissionException;
import app.config2.DoubleListHolder;
import app.config2.SpeedTestConfig;

import java.util.ArrayList;
import java.util.List;

public class GeoPointCollector {
    public GeoPointCollector(ContextHolder context) {
        holder = context;
    }

    public static final String tag;
    static {
        tag = "d";
    }

    public Context context;
    public ContextHolder holder;
    /**
     * Created with every instance and bound back to it through its owner field.
     */
    public LocationListener locationListener = new LocationUpdateListener(this);

    public static void touch(GeoPointCollector owner) {
    }

    public LocationManager locationManager;

    public SpeedTestConfig getGeoPointRecord(Context ctx) throws PermissionException {


        context = ctx;
        boolean hasAccess = ContextCompat.checkSelfPermission(holder.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!hasAccess) throw new PermissionException("ACCESS_FINE_LOCATION");

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The true argument limits the list to enabled providers; an empty list leaves
        // bestLocation null.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;

        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);

            // A null best is replaced even by a null fix; after that, only a smaller accuracy
            // radius wins. For example, gps at 20 m, then network at 50 m, keeps gps.
            if (bestLocation == null || l != null && bestLocation.getAccuracy() > l.getAccuracy()) {
                bestLocation = l;
            }
        }

        SpeedTestConfig.Builder siteEntryBuilder = new SpeedTestConfig.Builder();

        // Without a fix the builder's defaults are built, so a non-null config is still returned.
        if (bestLocation != null) {
            ArrayList<Double> points = new ArrayList<>();
            points.add(bestLocation.getLatitude());
            points.add(bestLocation.getLongitude());
            siteEntryBuilder.rate = bestLocation.getAccuracy();
            // The speed is truncated to an int, so 2.9 becomes 2.
            siteEntryBuilder.speed((int)bestLocation.getSpeed());
            siteEntryBuilder.source(bestLocation.getProvider());


            siteEntryBuilder.steps = new DoubleListHolder(points);
        }
        SpeedTestConfig entry = siteEntryBuilder.build();

        return entry;
    }
}
