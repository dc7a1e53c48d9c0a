package lib.core.util.misc;

import android.graphics.PointF;

/**
 * String and geometry helpers of the hotspot finder.
 */
public class HotspotSearchUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * The point reached from center (x = latitude, y = longitude, in degrees) after distance metres
     * on the given bearing (degrees clockwise from north), on a sphere of the earth's mean radius.
     */
    public static PointF offsetPoint(PointF center, double distance, double bearing) {
        double angular = distance / 6371000.0;
        double theta = Math.toRadians(bearing);
        double lat1 = Math.toRadians(center.x);
        double lon1 = Math.toRadians(center.y);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular) + Math.cos(lat1) * Math.sin(angular) * Math.cos(theta));
        double lon2 = lon1 + Math.atan2(Math.sin(theta) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
        PointF result = new PointF();
        result.x = (float) Math.toDegrees(lat2);
        result.y = (float) Math.toDegrees(lon2);
        return result;
    }
}
