package location.provider;

import com.google.android.gms.location.LocationRequest;

/**
 * LocationPriority option
 */
public enum LocationPriority {

    // Highest possible location request priority.
    // Used for most gps based location request.
    PRIORITY_HIGH_ACCURACY(LocationRequest.PRIORITY_HIGH_ACCURACY),

    //Used when the location request is best effort to get the lat-ln.
    PRIORITY_BALANCED_POWER_ACCURACY(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),

    //No power request priority
    PRIORITY_NO_POWER(LocationRequest.PRIORITY_NO_POWER);

    /**
     * Raw Play services priority constant passed to LocationRequest.setPriority.
     */
    public final int priority;
    LocationPriority(int priority) {
        this.priority = priority;
    }
}
