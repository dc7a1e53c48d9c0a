/*
 * Stand-in for the phone's geocoder (a host; under Robolectric the name lookup waits for a
 * location service that never answers): a Robolectric shadow of Geocoder's name lookup. It finds
 * the name among the addresses of the hotspot directory's places (FinderServices): a place whose
 * address holds every word of the name gives its coordinates; a name matching none gives no
 * address. It takes the place of Robolectric's own Geocoder shadow, so it keeps that one's other
 * answers: the geocoder is present, and a point (reverse lookup) gives no address. Registered by
 * the start command and the tests that need it.
 */
package stubs.server;

import android.location.Address;
import android.location.Geocoder;

import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowPhoneGeocoder {
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>();
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<String> words = Arrays.asList(name.trim().toLowerCase().split("[\\s,]+"));
        List<Address> found = new ArrayList<>();
        for (JsonObject h : FinderServices.HOTSPOTS) {
            String place = h.get("SiteAddress").getAsString().toLowerCase();
            if (found.size() < maxResults && Arrays.asList(place.split("[\\s,]+")).containsAll(words)) {
                Address a = new Address(Locale.getDefault());
                a.setLatitude(h.get("Latitude").getAsDouble());
                a.setLongitude(h.get("Longitude").getAsDouble());
                found.add(a);
            }
        }
        return found;
    }
}
