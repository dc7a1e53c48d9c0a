/*
 * Holds the fields read from a hotspot's basic and detail responses as strings or string maps, and
 * renders them all in one debug line through toString. The photo map is keyed by photo reference
 * and the hours map by day. The inner period type is tied to an enclosing record, so its instances
 * are created with record.new OpeningPeriod().
 */
package app.location;

import app.util.AppHelpers;

import java.util.HashMap;
import java.util.Map;

public class HotspotGPRecord {
        public String openNow;
        public String detailReference;
        public Map<String, String> photoReferences = new HashMap<String, String>(); // photo reference -> html attributions
        public String formattedAddress;
        public String phone;
        public Map<String, OpeningPeriod> openHours = new HashMap<String, OpeningPeriod>(); // day, open, close
        public String website;
        public String status;

    @Override
    public String toString() {
        StringBuilder builder2 = AppHelpers.wrapStringBuilder("HotspotGPRecord [mIsOpenNow=").append(openNow).
                append(", mDetailReference=").append(detailReference).
                append(", mPhotoReferenceMap=");
        Map<String, String> photoMap = photoReferences;
        // A null map is appended as the text null, e.g. after a basic parse has reset both maps to
        // null.
        String hourMapString = null;
        String photoMapString = null;
        if (photoMap != null) {
            StringBuilder sbuilder = new StringBuilder();
            // HashMap order is unspecified, so entries can come out in any order between runs.
            for (String ref : photoMap.keySet()) {
                AppHelpers.appendThreeStrings(sbuilder, "Reference ", ref, " ");
                sbuilder.append(photoMap.get(ref));
                sbuilder.append("; ");
            }
            photoMapString = sbuilder.toString();
        }
        StringBuilder builder4 = builder2.append(photoMapString).append(", mFormattedAddress=").append(formattedAddress).
                append(", mPhone=").append(phone).
                append(", mOpenHoursMap=");
        Map<String, OpeningPeriod> hourMap = openHours;
        if (hourMap != null) {
            StringBuilder sbuilder = new StringBuilder();
            for (String day : hourMap.keySet()) {
                AppHelpers.appendThreeStrings(sbuilder, "Day ", day, " ");
                OpeningPeriod time = hourMap.get(day);
                sbuilder.append(time.openTime).append(" ");
                sbuilder.append(time.closeTime);
                sbuilder.append("; ");
            }
            hourMapString = sbuilder.toString();
        }
        return AppHelpers.appendTwoStrings(builder4.append(hourMapString).append(", mWebsite=").append(website).
                append(", mStatus="), status, "]");
    }

    /**
     * Non-static inner class; either time may be null when the parser found no close entry or
     * could not read the time.
     */
    public class OpeningPeriod {
        public String openTime;
        public String closeTime;
    }
}
