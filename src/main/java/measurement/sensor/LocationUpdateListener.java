/*
 * Receives Android location callbacks and, for each new fix, packs latitude and longitude into a
 * two-element list and copies accuracy, speed and provider into a SpeedTestConfig builder. It
 * calls GeoPointCollector.touch on the owning collector once per fix, before building the entry.
 * The status and provider callbacks do nothing.
 */
package measurement.sensor;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import app.config2.DoubleListHolder;
import app.config2.SpeedTestConfig;

import java.util.ArrayList;

public class LocationUpdateListener implements LocationListener {
    public final GeoPointCollector owner;

    public LocationUpdateListener(GeoPointCollector owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.v(GeoPointCollector.tag, "onLocationChanged lat=" + location.getLatitude() + " lon=" + location.getLongitude());

        SpeedTestConfig.Builder siteEntryBuilder = new SpeedTestConfig.Builder();
        // The list holds latitude at index 0 and longitude at index 1.
        ArrayList<Double> points = new ArrayList<>();
        points.add(location.getLatitude());
        points.add(location.getLongitude());
        siteEntryBuilder.rate = location.getAccuracy();
        // The int cast truncates toward zero, so a speed of 3.9 m/s is stored as 3.
        siteEntryBuilder.speed = (int)location.getSpeed();
        siteEntryBuilder.source = location.getProvider();

        siteEntryBuilder.steps = new DoubleListHolder(points);

        GeoPointCollector.touch(owner);
        SpeedTestConfig entry = siteEntryBuilder.build();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {


    }
}
