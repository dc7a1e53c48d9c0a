package shared.common.util.icons;

import com.telekom.premiumwifi.R;

/**
 * Venue icons of the hotspot map:
 * community sites show the private-hotspot pin, every other site type the hotspot marker.
 */
public class VenueIcons {

    public static int getIconResource(String siteType) {
        if (siteType != null && siteType.equalsIgnoreCase("community")) {
            return R.drawable.private_hs_pin;
        }
        return R.drawable.marker;
    }
}
