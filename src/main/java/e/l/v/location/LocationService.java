package e.l.v.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationRequest;

/**
 * Base class for all location services. Both Legacy LocationService and Google Play LocationService are extended
 * from this class. Different location providers should provide their own implementations.
 */
public abstract class LocationService 
{
	// initialize variables
	public LocationManager locationManager;
	// values for internal managed locations
	public String latitude;
	public String longitude;
	// current selected network provider
	public String provider;
	// values for google play location connection
	public long minUpdateTime = 60 * 1000L; // in mili seconds
	/**
	 * Desired update interval of 30 minutes. minUpdateTime (60 s) is the fastest rate the fused
	 * provider may deliver; the legacy service uses only updateInterval.
	 */
	public long updateInterval = 30 * 60 * 1000L; 
	public float minDistance = 0;
	public int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
	// time of most recent location fix, in milliseconds since January 1, 1970
    public long fixTimeMillis = 0L;
    /**
     * -1 means no fix has been received yet. It is only overwritten by a non-null location.
     */
    public float accuracy = -1f; 
    // extras info for omlocationEvent
	public long elapsedRealtimeNanos;
	public double altitude;
	public float bearing;
	public float speed;	

	/**
	 * The following enum allows us to specify the operation 
	 * of some common method (e.g. onLocationChanged()) depending
	 * on the current state of the subclass
	 */
	protected enum Mode{
		NONE,
		MONO,
		ALWAYS
	}

	/**
	 * Stays NONE until registerUpdates sets it, or until onConnected turns it into MONO.
	 */
	public Mode mode = Mode.NONE;

	/**
	 * Creates a new instance of this class.
	 *
	 * @param context The application context.
	 */
	public LocationService(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Get the last known location. This method returns null
	 * when there is no last known location instead of 0, 0
	 * as in getLat() and getLong().
	 *
	 * @return The last known location.
	 */
	public abstract Location getLastLocation(); 

    /**
     * Connects the service.
     */
	public void connect(){
		// default is to do nothing, except in GooglePlayLocationService case
	}

    /**
     * Register for location updates.
     *
     * @param isMonoMode True if an update at a time is desired,
     * false otherwise.
     */
	public abstract void registerUpdates(boolean isMonoMode);

    /**
     * Unregister from receiving location updates.
     */
	public abstract void unregisterUpdates();
	
    /**
     * Stores the latitude of the location rounded
     * to 5 decimal places, or "0" if there is no location.
     *
     * @param location The location to round.
     */
    public void getLat(Location location){       	        
        // Example: 37.4219999 * 100000 = 3742199.99, which rounds to 3742200 and gives "37.422".
        // Trailing zeros are dropped, and a null location gives "0".
        latitude = location != null ? String.valueOf(Math.round(location.getLatitude() * 100000d) / 100000d) : String.valueOf(0);        
    }
    
    /**
     * Stores the longitude of the location rounded
     * to 5 decimal places, or "0" if there is no location.
     *
     * @param location The location to round.
     */
    public void getLong(Location location){        
    	longitude = location != null ? String.valueOf(Math.round(location.getLongitude() * 100000d) / 100000d) : String.valueOf(0);	
    }
}
